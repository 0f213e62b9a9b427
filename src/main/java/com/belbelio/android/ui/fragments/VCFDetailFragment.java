/*
 * Shows a vCard file as a contact screen. The screen has the contact's name, photo or a letter
 * avatar, and one row per mobile number with call and SMS prices and buttons to call or open an
 * SMS chat. onAttach reads the file path from the arguments and parses the contact and its numbers
 * before any view exists. onViewCreated fills the header and starts one asynchronous price query
 * per number; the answers fill mCachedPrices, and rows are built only once the count of answers
 * reaches the number count. The save button hands the file to the system, first showing an alert
 * when a number already matches a device contact.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.belbelio.android.R;
import com.belbelio.android.model.VCFContact;
import com.belbelio.android.util.Blur;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.PriceUtils;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.VCFUtil;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaAutoResizeTextView;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VCFDetailFragment extends BaseFragment {

    /**
     * Key under which getBundle stores the vCard path and onAttach reads it back.
     */
    public static final String INTENT_FILE_PATH = "file_path";

    /**
     * Parsed contact; when VCFUtil returns null, onViewCreated leaves the name, image and rows
     * unfilled.
     */
    private VCFContact mVcfContact;
    private ZalteriaAutoResizeTextView mContactNameTv;
    private LinearLayout mDynamicLayout;
    private ImageView mCoverImageView;
    private ZalteriaRoundImageView mUserImageV;
    private ZKProfile mCurrentProfile;
    /**
     * Cover height in pixels, a third of the screen width by integer division; for example a
     * 1080-pixel-wide screen gives 360.
     */
    private int mImageHeight;
    private LinearLayout.LayoutParams mCoverImageParam;
    private LayoutInflater mLayoutInflater;
    private ActionListener mActionListener;
    /**
     * First number in the list, captured while checking contacts or querying prices; reset to null
     * at the start of each price query.
     */
    private String contactPhoneNumber;
    /**
     * The contact's own mobileNumbers list, not a copy; stays null when no contact was parsed,
     * which suppresses queries and rows.
     */
    private ArrayList<String> mNumbers = null;
    private String mFilePath;
    /**
     * Number of price callbacks, success or error, received in the current query round.
     */
    private int updatedCount = 0;
    /**
     * Price details keyed by the number string the price service returns, while getNewRowLayout
     * looks them up by the number as listed in the vCard.
     */
    private HashMap<String, ZalteriaPhoneNumberDetails> mCachedPrices = new HashMap<>();
    /**
     * True when a number matched a device contact; set during the price query and overwritten by
     * isContactsAlreadyExists, it decides whether saving first shows the duplicate alert.
     */
    private boolean mIsExists = false;

    /**
     * The host activity must implement this, because onAttach casts it; forceFinish is used for an
     * empty path and for the close button.
     */
    public interface ActionListener {
        void forceFinish();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Integer division drops any remainder, so a width of 1081 still gives 360.
        mImageHeight = (displayMetrics.widthPixels / 3);
        mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();

        Bundle bundle = getArguments();
        if (bundle != null) {
            mFilePath = bundle.getString(INTENT_FILE_PATH);
        }
        // A host activity that does not implement ActionListener makes this cast throw
        // ClassCastException.
        mActionListener = (ActionListener) activity;

        // forceFinish does not stop this method, so VCFUtil is still called with the empty or null
        // path.
        if (TextUtils.isEmpty(mFilePath)) {
            mActionListener.forceFinish();
        }
        mLayoutInflater = LayoutInflater.from(activity);
        mVcfContact = VCFUtil.getContactDetails(mFilePath);
        if (mVcfContact != null) {
            mNumbers = mVcfContact.mobileNumbers;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vcf_detail_fragment, null);
        mCoverImageView = (ImageView) view.findViewById(R.id.contact_detail__cover_img);
        mUserImageV = (ZalteriaRoundImageView) view.findViewById(R.id.contact_detail_ContactImage);
        mContactNameTv = (ZalteriaAutoResizeTextView) view.findViewById(R.id.contact_detail_contact_nametv);
        mDynamicLayout = (LinearLayout) view.findViewById(R.id.contact_detail_dynamic_layout);
        ImageButton closeBtn = (ImageButton) view.findViewById(R.id.close_btn);
        Drawable drawable = ThemeUtil.convertThemeDrawable(
                R.drawable.ic_close, Utility.getColorResource(R.color.menu_icon_color));
        closeBtn.setImageDrawable(drawable);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActionListener.forceFinish();
            }
        });

        ImageButton saveBtn = (ImageButton) view.findViewById(R.id.save_btn);
        drawable = ThemeUtil.convertThemeDrawable(
                R.drawable.ic_save, Utility.getColorResource(R.color.menu_icon_color));
        saveBtn.setImageDrawable(drawable);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a match already known, the alert's OK still saves. Otherwise the lookup
                // runs again and saves only if some number is missing from contacts. When every
                // number matches, the tap only sets mIsExists, so the next tap shows the alert.
                // With no numbers nothing happens.
                if (mIsExists) {
                    DialogUtil.showAlert(mActivity, R.string.COMMON_ALERT_oops,
                            R.string.VCARDIMPORT_contact_already_exists, R.string.COMMON_ok, new ZalteriaDialog.OnPositiveButtonClickListener() {
                                @Override
                                public void onClick() {
                                    saveContact();
                                }
                            }, R.string.COMMON_cancel, null);
                } else if (!isContactsAlreadyExists()) {
                    saveContact();
                }
            }
        });


        // Forces the cover to full width and a third of the screen width in height; the cast
        // requires the cover's parent to be a LinearLayout.
        mCoverImageParam = (LinearLayout.LayoutParams) mCoverImageView.getLayoutParams();
        mCoverImageParam.height = mImageHeight;
        mCoverImageParam.width = LinearLayout.LayoutParams.MATCH_PARENT;
        mCoverImageView.setLayoutParams(mCoverImageParam);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the arguments bundle this fragment expects; it must be set as the arguments before
     * attach, since onAttach reads it there.
     */
    public static Bundle getBundle(String filePath) {
        Bundle bundle = new Bundle();
        bundle.putString(INTENT_FILE_PATH, filePath);

        return bundle;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mVcfContact != null) {
            mContactNameTv.setText(mVcfContact.name);
            loadImage(mVcfContact.photo);
            // Besides fetching prices, this pass also sets mIsExists, which the save button relies
            // on.
            queryPricesForIdentifiers();
        }

    }

    /**
     * Returns false as soon as a number is found that is not yet in the contacts,
     * true if all numbers already exist or there are no numbers.
     */
    private boolean isContactsAlreadyExists() {
        if (mNumbers != null) {
            for (String number : mNumbers) {
                if (contactPhoneNumber == null) {
                    contactPhoneNumber = number;
                }
                // Each lookup overwrites mIsExists, so a false return leaves it false and the save
                // goes ahead without an alert, while a full pass leaves it true.
                mIsExists = isContactExists(mActivity, number);
                if (!mIsExists) {
                    return false;
                }
            }
        } else {
            return true;
        }

        return true;
    }

    /**
     * With a photo, the decoded bitmap fills the round view and a blurred copy with radius 22
     * becomes the cover. Without one, initials from the name are drawn with a white 3-pixel border
     * over a gradient cover.
     */
    private void loadImage(String base64str) {
        Bitmap bitmap = null;

        if (base64str != null) {
            // Undecodable image bytes make decodeByteArray return null,
            // which falls through to the letter avatar.
            try {
                byte[] decodedBytes = Base64.decode(base64str, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            } catch (IllegalArgumentException e) {
                bitmap = null;
            }
        }
        if (bitmap != null) {
            mUserImageV.setVisibility(View.VISIBLE);
            mUserImageV.setImageBitmap(bitmap);
            // Padding is in raw pixels; only the letter-avatar branch adds top padding.
            mContactNameTv.setPadding(16, 0, 16, 0);

            //Blur
            Bitmap bluredBitMap = Blur.fastblur(getActivity(), bitmap, 22);
            mCoverImageView.setImageBitmap(bluredBitMap);
        } else {
            String charTitle = StringUtil.generateAbbreviation(mVcfContact.name);
            mUserImageV.setTextSize((int) Utility.convertSpToPixel(24), false);
            mUserImageV.drawRoundChar(charTitle);
            mUserImageV.setBorderColor(Utility.getColorResource(R.color.white));
            mUserImageV.setBorderWidth(3);
            mUserImageV.setVisibility(View.VISIBLE);
            mContactNameTv.setPadding(16, 16, 16, 0);
            mCoverImageView.setVisibility(View.VISIBLE);

            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x5F000000, 0x1AFFFFFF});
            gradient.setCornerRadius(0f);
            mCoverImageView.setBackgroundDrawable(gradient);
        }
    }

    /**
     * Always passes null as the last argument to the call screen helper; rows call this with
     * showCallScreen true.
     */
    private void makeCall(String numberToCall, String nickName, boolean showCallScreen) {
        Utility.moveToCallScreen(getActivity(), numberToCall, nickName, showCallScreen, null);
    }

    /**
     * Builds one number row; the call and message listeners capture this number, and the type and
     * price text come from mCachedPrices as filled by the price callbacks.
     */
    private View getNewRowLayout(final String number, boolean addDivider) {

        View rowView = mLayoutInflater.inflate(R.layout.contact_detail_row_new, null);

        ZalteriaTextView phoneNumberTv = (ZalteriaTextView) rowView.findViewById(R.id.contact_detail_row_number_textview);
        TextView phoneTypeTV = (ZalteriaTextView) rowView.findViewById(R.id.contact_detail_row_number_type_textview);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.contact_detail_row_imv);
        TextView callPriceTv = (ZalteriaTextView) rowView.findViewById(R.id.call_price);
        TextView msgPriceTv = (ZalteriaTextView) rowView.findViewById(R.id.msg_price);

        ImageView freeCallIcon = (ImageView) rowView.findViewById(R.id.imgFreeCall);
        ImageView msgIcon = (ImageView) rowView.findViewById(R.id.imgMessage);

        Drawable msgDrwable = ThemeUtil.convertThemeDrawable(
                R.drawable.ic_contact_msg_icon, Utility.getColorResource(R.color.call_msg_icon_color));
        freeCallIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.icon_free_call_green_dash,
                Utility.getColorResource(R.color.call_msg_icon_color)));
        msgIcon.setImageDrawable(msgDrwable);

        LinearLayout imgFreeCallLayout = (LinearLayout) rowView.findViewById(R.id.imgFreeCallLayout);
        LinearLayout imgMessageLayout = (LinearLayout) rowView.findViewById(R.id.imgMessageLayout);
        imgFreeCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can arrive after the fragment is detached, when there is no activity to
                // start a call from.
                if (getActivity() == null) {
                    return;
                }
                makeCall(number, mContactNameTv.getText().toString(), true);
            }
        });
        imgMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // Uses the profile that was active at attach time, not at click time.
                String selectedProfileId = mCurrentProfile.getProfileId();

                long resultIdentifier = Utility.createChatForSMS(-1,
                        mContactNameTv.getText().toString(), number, selectedProfileId);
                // The conversation opens only when checkErrorForChatId returns false for the new
                // chat id.
                if (!Utility.checkErrorForChatId(resultIdentifier, activity)) {
                    ZalteriaUIUtil.startConversationActivity(activity, resultIdentifier, true, false, false);
                }
            }
        });

        phoneNumberTv.setVisibility(View.VISIBLE);
        // Null when the query failed, when building its details threw, or when the service
        // returned the number in a different form; the row then shows the unknown type and no
        // prices.
        ZalteriaPhoneNumberDetails priceData = mCachedPrices.get(number);

        String price = "";
        String smsPrice = "";
        if (priceData != null) {
            phoneTypeTV.setText(Utility.capitalizeFirstChar(priceData.phoneType + ""));
            imageView.setImageResource(Utility.getMobileNumberTypeResourse(
                    priceData.phoneType));

            double rate = priceData.price;
            Double smsRate = priceData.smsPrice;
            // A price of -1 marks a reply without a rates map, and a negative multiplicant also
            // leaves both price texts empty; a rates map lacking the matching key leaves price at
            // 0, which is shown.
            if (rate >= 0 && priceData.multiplicant >= 0) {
                // A multiplicant above 1 scales the rate and prints one decimal with the
                // denomination. For example, a rate of 0.025 with multiplicant 100 gives 2.5
                // before formatNumber, followed by the per-minute suffix.
                if (priceData.multiplicant > 1) {
                    price = ""+String.format("%.1f", Utility.formatNumber(rate * priceData.multiplicant)) + priceData.denomination +
                            Utility.getStringResource(R.string.COMMON_per_minute_suffix);
                    // smsPrice stays null when the rates map had no SMS entry, leaving the message
                    // price blank.
                    if (smsRate != null) {
                        smsPrice = ""+String.format("%.1f", Utility.formatNumber(smsRate * priceData.multiplicant)) + priceData.denomination +
                                Utility.getStringResource(R.string.COMMON_per_sms_suffix);
                    }
                } else {
                    // A multiplicant of 0 or 1 uses the currency-aware formatting instead. The
                    // last flag is false for the call price and true for the SMS price.
                    price = PriceUtils.getLocalizedValue(
                            Utility.formatNumber(rate), 1, true, true, priceData.currency, false);
                    if (smsRate != null) {
                        smsPrice = PriceUtils.getLocalizedValue(
                                Utility.formatNumber(smsRate), 1, true, true, priceData.currency, true);
                    }
                }
            }
        } else {
            phoneTypeTV.setText(Utility.getStringResource(R.string.COMMON_phone_type_unknown));

            imageView.setImageResource(Utility.getMobileNumberTypeResourse(
                    null));
        }

        phoneNumberTv.setText(number);
        if (TextUtils.isEmpty(price)) {
            callPriceTv.setText("");
        } else {
            callPriceTv.setText(price);
        }

        if (TextUtils.isEmpty(smsPrice)) {
            msgPriceTv.setText("");
        } else {
            msgPriceTv.setText(smsPrice);
        }

        // populateContactRow passes false only for the first row, so the divider is hidden there.
        if (!addDivider) {
            View divider = rowView.findViewById(R.id.contact_detail_row_divider_view);
            divider.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Clears existing rows first, so rebuilding after a new query does not duplicate them.
     */
    private void populateContactRow() {
        if (mDynamicLayout != null) {
            mDynamicLayout.removeAllViews();
        }
        int i = 0;
        while (mNumbers != null && i < mNumbers.size()) {
            View rowlayout;
            // Inside the loop i never equals the size, so only index 0 takes the else branch; with
            // three numbers, the first row has no divider and the second and third do.
            if (i != mNumbers.size() && i != 0) {
                rowlayout = getNewRowLayout(mNumbers.get(i), true);
            } else {
                rowlayout = getNewRowLayout(mNumbers.get(i), false);
            }
            mDynamicLayout.addView(rowlayout);
            i++;
        }
    }

    /**
     * One price answer per number. price defaults to 0 when the rates map lacks the matching key
     * and is -1 when no rates map came back, and smsPrice is null when there is no SMS rate.
     */
    class ZalteriaPhoneNumberDetails {
        double price;
        Double smsPrice;
        String country;
        String currency;
        boolean isUserCountry;
        ZKTelephony.ZKPhoneNumberType phoneType;
        String phoneNumber;
        int multiplicant;
        String denomination;
    }

    /**
     * Rows are built only once the number of price callbacks, success or error, equals the number
     * count. They are added on the UI thread, whatever thread delivers the callback.
     */
    private void onPriceAnswered() {
        updatedCount++;
        // The count is compared only for equality, so rows appear just once per query round, and
        // never if a callback does not arrive.
        if (mNumbers != null && updatedCount == mNumbers.size()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateContactRow();
                }
            });
        }
    }

    /**
     * Resets the round's counter, cache and first number, then sends one query per number, all
     * sharing one callback.
     */
    private void queryPricesForIdentifiers() {
        updatedCount = 0;
        mCachedPrices.clear();
        contactPhoneNumber = null;
        // Read once per query from preferences with default 0; a value of 2 makes the callback
        // prefer the CB_FIXED and CB_MOBILE rates when present.
        final int networkMode = ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0);
        IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback callback = new IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback() {

            @Override
            public void onError(int errorCode, String errorMessage) {
                onPriceAnswered();
            }

            @Override
            public void onSuccess(HashMap<String, Double> rates, String country,
                                  boolean isLocalCountry, ZKTelephony.ZKPhoneNumberType phoneType, String currency,
                                  String retNumber, int multiplicants, String denominations) {
                ZalteriaPhoneNumberDetails details = new ZalteriaPhoneNumberDetails();

                try {
                    if (rates != null) {
                        // Landlines take fixed-line rates; every other type, including null, takes
                        // mobile rates.
                        if (phoneType == ZKTelephony.ZKPhoneNumberType.LANDLINE) {
                            if (networkMode == 2 && rates.containsKey("CB_FIXED")) {
                                // The Double is unboxed here, so a key mapped to null throws
                                // NullPointerException, which the catch below absorbs, leaving
                                // that number without details.
                                details.price = rates.get("CB_FIXED");
                            } else if (rates.containsKey("FIXED")) {
                                details.price = rates.get("FIXED");
                            }
                        } else {
                            if (networkMode == 2 && rates.containsKey("CB_MOBILE")) {
                                details.price = rates.get("CB_MOBILE");
                            } else if (rates.containsKey("MOBILE")) {
                                details.price = rates.get("MOBILE");
                            }
                        }

                        if (rates.containsKey("SMS")) {
                            details.smsPrice = rates.get("SMS");
                        }
                    } else {
                        details.price = -1;
                        details.smsPrice = -1d;
                    }

                    details.country = country;
                    details.currency = currency;
                    details.isUserCountry = isLocalCountry;
                    details.phoneNumber = retNumber;
                    details.phoneType = phoneType;
                    details.multiplicant = multiplicants;
                    details.denomination = denominations;

                    // Keyed by the returned number, so a reply for a number in another format
                    // lands under a key no row looks up.
                    mCachedPrices.put(retNumber, details);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A success whose details failed to build still counts.
                onPriceAnswered();
            }
        };

        String defaultCurrencyCode = Utility.getDefaultCurrencyCode();
        // With a null or empty list no query is sent, so onPriceAnswered never runs and no rows
        // are built.
        if (mNumbers != null)
            for (String number : mNumbers) {
                if (contactPhoneNumber == null) {
                    contactPhoneNumber = number;
                }

                // Once a match is found, the remaining numbers are not looked up again.
                if (!mIsExists) {
                    mIsExists = isContactExists(mActivity, number);
                }

                // Every number is priced in the device's default currency; callbacks may arrive on
                // any thread.
                InnerAPI.getVykeManager().queryCallPriceForPhoneNumber(number, defaultCurrencyCode, callback);
            }
    }

    private void saveContact() {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        String extension = "vcf";
        // The mime type for the vcf extension lets the system pick which app opens the file.
        String mimeType = MimeTypeMap.
                getSingleton().getMimeTypeFromExtension(extension);
        File file = new File(mFilePath);
        // When the file is gone the tap does nothing; otherwise the system opens the vCard by its
        // mime type, read through the app's FileProvider (a file:// Uri throws on Android 7+).
        if (file.exists()) {
            // The authority is the package name plus .provider, and it must match the FileProvider
            // declared for the app, or getUriForFile throws IllegalArgumentException.
            intent.setDataAndType(FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".provider", file), mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Throws ActivityNotFoundException when no installed app handles the intent.
            mActivity.startActivity(intent);
        }
    }

    /**
     * PhoneLookup's filter Uri matches the number the way the contacts provider compares phone
     * numbers, and any returned row counts as existing; reading it needs the contacts permission,
     * without which the query throws SecurityException.
     */
    public boolean isContactExists(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }
}
