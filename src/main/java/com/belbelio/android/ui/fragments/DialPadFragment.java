/*
 * Runs a dial pad screen. Keypad taps insert characters into a text field, and once two or more
 * characters are entered it looks up matching contacts and a per-minute call price in the
 * background, then shows them in a contact row. Buttons carry integer tags, and onClick,
 * onLongClick, onZarkKeyclick and onZalteriaLongClick switch on those tags to insert digits,
 * delete, open a new-contact screen or start a call. The views are found in initView, so the
 * handlers and updateContactName rely on onViewCreated having run. The contact lookup writes
 * mContactName and isZalteriaMobileNumber, which startCall and onClick later read, and the dialled
 * number is kept in Session so the pad reopens with it.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.controller.Session;
import com.belbelio.android.interfaces.ZalteriaClickTagInterface;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.widget.KeypadlessAutoResizeableKeypad;
import com.belbelio.android.widget.ZalteriaKeypadButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.jaltebex.VykeApplication;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements four listener interfaces so that the keypad buttons, the delete button and the
 * contact row all report back to this one fragment, which tells them apart by their view tags.
 */
public class DialPadFragment extends BaseFragment implements View.OnClickListener, ZalteriaClickTagInterface, ZalteriaKeypadButton.OnZalteriaKeyPadClick, View.OnLongClickListener {

    private static final String TAG = "DialPadFragment";
    private static final boolean IS_DEBUGGING = true;

    private ZalteriaTextView tvContactName, tvAmountPerCall;
    private LinearLayout topView, contactDetailView;
    private ImageView mDeleteButton, imgMobile, imgCountryFlag, addNewContactIcon;

    /**
     * Holds the dialled text; its selection start is the insertion point for keypad input and the
     * position the delete key works from.
     */
    private KeypadlessAutoResizeableKeypad mDialNumbertv;
    /**
     * Set by the latest contact lookup: true when any matching contact is a Zalteria user, false
     * after a lookup with no match. The call tags pass it to startCall.
     */
    private boolean isZalteriaMobileNumber = false;
    /**
     * Last number handed to the call screen by startCall.
     */
    private String mPreviousDialedNumber;

    /**
     * Name text shown for the last matched contacts, null after a lookup with no match; startCall
     * passes it to the call screen.
     */
    private String mContactName = null;

    /**
     * Hides the contact row and clears its name and price, used when the number becomes empty.
     */
    private void emptyDialedDetails() {
        contactDetailView.setVisibility(View.INVISIBLE);
        tvContactName.setText("");
        tvAmountPerCall.setText("");
    }

    private boolean isDigitsEmpty() {
        return mDialNumbertv.length() == 0;
    }

    /**
     * Looks up the keypad string resource, trims it, sends its first character to the SDK
     * telephony as a key press and inserts the whole trimmed string at the cursor. The contact and
     * price lookups then rerun for the new text.
     */
    private void setClickedDigit(int resourceID) {
        String digit = Utility.getStringResource(resourceID);
        if (!TextUtils.isEmpty(digit)) {
            digit = digit.trim();
            char digitChar = digit.charAt(0);
            ZalteriaSDK.getTelephony().keyPadPressed(digitChar);
            mDialNumbertv.getText().insert(mDialNumbertv.getSelectionStart(), digit);
            String dialedNumber = mDialNumbertv.getText().toString();
            updateContactName(dialedNumber);
            // When the cursor sits at the end with nothing selected, the blinking cursor is
            // hidden, since new digits simply append there.
            if (mDialNumbertv.length() == mDialNumbertv.getSelectionStart() && mDialNumbertv.length() == mDialNumbertv.getSelectionEnd()) {
                mDialNumbertv.setCursorVisible(false);
                mDialNumbertv.setFocusable(true);
            }
        }
    }

    /**
     * Tags the view with the given id and routes its clicks to onClick; the four-argument overload
     * below also wires the keypad button inside the container.
     */
    private void setOnClickLisenerForButton(int tag, int layoutId, View view) {
        view.findViewById(layoutId).setTag(tag);
        view.findViewById(layoutId).setOnClickListener(this);
    }



    /**
     * Validates the dialled text and opens the call screen. In order: empty text returns silently,
     * spaces are removed, an invalid number shows an alert, a number whose prefix is not in the
     * supported_number array shows a toast, and an existing call blocks with a toast.
     * isNetworkModeCall is passed on to the call screen.
     */
    private void startCall(boolean isNetworkModeCall , boolean isZalteriaUser) {

        String dialedNumber = mDialNumbertv.getText().toString();

        if (TextUtils.isEmpty(dialedNumber)) {
            return;
        } else {
            // Spaces are removed before validation, so "12 34" is checked and dialled as "1234".
            dialedNumber = dialedNumber.replace(" ", "").trim();
        }

        if (!Utility.isValidPhoneNumber(dialedNumber)) {
            DialogUtil.showAlert(mActivity, Utility.getStringResource(R.string.CALLING_Invalid_phone_number_msg));
            return;
        }

        // The prefix check runs only when the array has entries; with an empty array any number
        // that passed validation goes on to the call step.
        String[] supportedMobileCodes = VykeApplication.getApplication().getResources().getStringArray(R.array.supported_number);

        if (supportedMobileCodes != null && supportedMobileCodes.length > 0) {

            boolean callSupported = false;

            String tempPhone = dialedNumber;

            // Strips a leading "00", or else one leading "+" or "0", so the number can be matched
            // against the supported codes by prefix. For example, "+12345" and "0012345" become
            // "12345", which matches a code "12".
            if (tempPhone.startsWith("00")) {
                tempPhone = tempPhone.substring(2);
            } else if (tempPhone.startsWith("+") || tempPhone.startsWith("0")) {
                tempPhone = tempPhone.substring(1);
            }

            // A number that is only a prefix, such as "+", would become empty here, and the method
            // returns with just a log line and no message to the user.
            if (TextUtils.isEmpty(tempPhone.trim())) {
                ZVLog.d(TAG, dialedNumber + " is empty after trim the prefix + or 0 or 00");
                return;
            }

            // The first non-empty code that prefixes the stripped number wins. Empty entries are
            // skipped, because startsWith("") would match every number.
            for (String code : supportedMobileCodes) {
                if (!TextUtils.isEmpty(code) && tempPhone.startsWith(code)) {
                    callSupported = true;
                    ZVLog.d(TAG, dialedNumber + " Matched with " + code);
                    break;
                }
            }

            if (!callSupported) {
                ZVLog.d(TAG, "Call not supported for the number " + dialedNumber);
                Toast.makeText(mActivity, R.string.UNABLE_TO_CALL_number_message, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        ZalteriaCallManager zalteriaCallManager = ZalteriaCallManager.getInstance();

        if (zalteriaCallManager.isInCall()) {
            // A second call is not allowed while a call already exists.
            Toast.makeText(mActivity, "Secondary call is not supported", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(dialedNumber)) {
            // Storing the number in Session lets initView restore it when the dial pad is created
            // again.
            mPreviousDialedNumber = dialedNumber;
            Session.getInstance().previouslyDialledNumber = dialedNumber;
            // The callback finishes the hosting activity only when the call screen reports success
            // and the network_mode preference is 0; in other modes the activity is not finished
            // here.
            Utility.moveToCallScreen(mActivity, dialedNumber, mContactName, isNetworkModeCall, success -> {
                // Finish Dial Pad screen
                if (success && ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0) == 0) {
                    mActivity.finish();
                }
            });
            return;
        }

        if (!TextUtils.isEmpty(mPreviousDialedNumber)) {
            mDialNumbertv.setText(mPreviousDialedNumber);
        }
    }

    /**
     * Opens the new-contact activity resolved through the session's screen resolver, passing the
     * current text as the phone number; does nothing when the text is empty.
     */
    private void startNewContactFragment() {
        String phoneNumber = mDialNumbertv.getText().toString();
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent(mActivity, Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_NEW_CONTACT_ACTIVITY));
            intent.putExtras(NewContactFragment.getExtraBundle(phoneNumber));
            startActivity(intent);
        }
    }

    /**
     * Refreshes the delete button, then, for text of two or more characters, shows the contact row
     * and starts both the price query and the background contact search. One character or empty
     * text hides the row, so for "4" nothing is queried but for "44" both lookups run. Contact
     * results reach onGotContacts; search errors are ignored and leave the row as it was.
     */
    private void updateContactName(String phoneNumber) {
        updateDeleteButton();
        if (!TextUtils.isEmpty(phoneNumber)) {
            if (phoneNumber.length() >= 2) {
                contactDetailView.setVisibility(View.VISIBLE);
                updatePriceForDialNumber(phoneNumber);
                ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumberInBackground(phoneNumber, new ZKCallbacks.ZKListCallback<ZKContact>() {
                    @Override
                    public void onSuccess(List<ZKContact> list) {
                        onGotContacts(list);
                    }

                    @Override
                    public void onError(int codeId, String description) {

                    }
                });
            } else {
                contactDetailView.setVisibility(View.INVISIBLE);
            }
        } else {
            contactDetailView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the button's space in the layout, so showing and hiding it does not move the
     * other views.
     */
    private void updateDeleteButton() {
        if (TextUtils.isEmpty(mDialNumbertv.getText().toString())) {
            mDeleteButton.setVisibility(View.INVISIBLE);
        } else {
            mDeleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolves the region of the number to a flag and, when a flag exists, asks the SDK for
     * per-minute prices in the default currency. The answer is formatted on the UI thread into a
     * "country - price" label with the per-minute suffix in tvAmountPerCall.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updatePriceForDialNumber(final String phoneNumber) {

        if (!TextUtils.isEmpty(phoneNumber)) {

            final String countryISO = InnerAPI.getAccountManager().getRegionCodeOfPhoneNumber(phoneNumber);
            int countryResID = Utility.getFlagResource(countryISO);

            // No flag found.Skip .
            if (countryResID == R.drawable.unknown) {
                // The price is cleared as well, so an earlier number's rate does not stay next to
                // a number whose region has no flag.
                imgCountryFlag.setBackground(null);
                imgCountryFlag.setVisibility(View.GONE);
                tvAmountPerCall.setText("");
                return;
            }

            imgCountryFlag.setImageResource(countryResID);
            imgCountryFlag.setVisibility(View.VISIBLE);
            // read the network mode
            final int networkMode = ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0);

            // The mode is read once before the query and captured by the callback, so the price
            // chosen follows the mode at query time.
            InnerAPI.getVykeManager().queryCallPriceForPhoneNumber(phoneNumber, Utility.getDefaultCurrencyCode(), new IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback() {
                @Override
                public void onSuccess(final HashMap<String, Double> hashMap, final String countryCode, boolean flag, final ZKTelephony.ZKPhoneNumberType phoneNumberType, final String currency, String decimalSeparator, final int multiplier, final String currencySymbol) {

                    // The fragment may be detached by the time the price arrives; with no activity
                    // the result is dropped.
                    if(mActivity == null)
                        return;

                    if (hashMap == null) {
                        tvAmountPerCall.setText("");
                        return;
                    }

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Prices are keyed by number type: landlines use FIXED and all other
                            // types MOBILE, and in network mode 2 the CB_ variant is preferred
                            // when present. For example, a mobile number in mode 2 with only
                            // MOBILE in the map uses MOBILE.
                            double callPrice = 0;
                            if (phoneNumberType == ZKTelephony.ZKPhoneNumberType.LANDLINE) {
                                if (networkMode == 2 && hashMap.containsKey("CB_FIXED")) {
                                    callPrice = hashMap.get("CB_FIXED");
                                } else if (hashMap.containsKey("FIXED")) {
                                    callPrice = hashMap.get("FIXED");

                                }
                            } else {
                                if (networkMode == 2 && hashMap.containsKey("CB_MOBILE")) {
                                    callPrice = hashMap.get("CB_MOBILE");
                                } else if (hashMap.containsKey("MOBILE")) {
                                    callPrice = hashMap.get("MOBILE");
                                }
                            }


                            // A missing key leaves the price at 0, which is shown as an empty
                            // label rather than as a free call.
                            if (callPrice == 0) {
                                tvAmountPerCall.setText("");
                                return ;
                            }

                            // currencyMenu is the symbol placed after the amount and
                            // preCurrencyCode the one placed before it.
                            String currencyMenu = "";

                            String[] currencyPostCodeArray = Utility.getResource().getStringArray(R.array.postCountryCodes);
                            String preCurrencyCode = "";
                            boolean isPreCurrency = false;
                            // Only with a multiplier below 2 can the symbol go before the amount,
                            // and only when the currency is listed in preCountryCodes; otherwise
                            // preCurrencyCode stays empty.
                            if (multiplier < 2) {
                                String[] currencyPreCodeArray = Utility.getResource().getStringArray(R.array.preCountryCodes);
                                for (int i = 0; i < currencyPreCodeArray.length; i++) {
                                    if (currencyPreCodeArray[i].equalsIgnoreCase(currency)) {
                                        isPreCurrency = true;
                                        preCurrencyCode = currencySymbol;
                                        break;
                                    }
                                }
                                if (!isPreCurrency) {
                                    preCurrencyCode = currencyMenu;
                                }
                            }

                            // A currency listed in postCountryCodes gets its symbol after the
                            // amount.
                            for (int i = 0; i < currencyPostCodeArray.length; i++) {
                                if (currencyPostCodeArray[i].equalsIgnoreCase(currency)) {
                                    currencyMenu = currencySymbol;
                                    break;
                                }
                            }

                            // check for both precurrency and postcurrency
                            if (currencyMenu.equalsIgnoreCase("") && preCurrencyCode.equalsIgnoreCase("")) {
                                // If neither list placed the symbol, it goes after the amount by
                                // default.
                                currencyMenu = currencySymbol;
                            }

                            // One decimal place by default; two only when the multiplier is below
                            // 2 and the currency is in twoDecimalCountryCodes.
                            int decimalSepratorCount = 1;

                            if (multiplier < 2) {
                                String[] currencyDecimalArray = Utility.getResource().getStringArray(R.array.twoDecimalCountryCodes);
                                for (int i = 0; i < currencyDecimalArray.length; i++) {
                                    if (currencyDecimalArray[i].equalsIgnoreCase(currency)) {
                                        decimalSepratorCount = 2;
                                        break;
                                    }
                                }
                            }

                            // For example, a price of 0.05 with multiplier 1, for a currency in
                            // preCountryCodes and twoDecimalCountryCodes with symbol S, gives
                            // "S0.05" plus the per-minute suffix if the helper returns 0.05.
                            // String.format uses the default locale, so the decimal separator
                            // follows the device locale.
                            float price = Utility.formatNumberWitDecimalCount(callPrice * multiplier, decimalSepratorCount);
                            StringBuilder builder = new StringBuilder();
                            String format = String.format("%." + decimalSepratorCount + "f", price);
                            builder.append(preCurrencyCode);
                            builder.append(format);
                            builder.append(currencyMenu);
                            // if country code is identified then show the country name
                            String countryName = "";
                            if (!TextUtils.isEmpty(countryCode)) {
                                // A Locale built from only a country code yields that country's
                                // name in the default display language; with no code the label
                                // starts with " - ".
                                Locale locale = new Locale("", countryCode);
                                countryName = locale.getDisplayCountry();
                            }

                            builder.append(Utility.getStringResource(R.string.COMMON_per_minute_suffix));
                            String valueToSet;
                            valueToSet = countryName + " - " + builder.toString();
                            tvAmountPerCall.setText(valueToSet);
                        }
                    });
                }

                @Override
                public void onError(int reason, String description) {
                }
            });
        }
    }

    /**
     * Handles clicks from the delete button, the tagged key containers and the contact row. A view
     * without a tag returns early. Tag 15 starts a non-network call, 16 a network call with the
     * lookup's Zalteria flag, 28 a network call with the flag false, 27 opens the new-contact
     * screen, and 12 deletes.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onClick(View v) {

        int tag;
        try {
            tag = (Integer) v.getTag();
        } catch (NullPointerException e) {
            return;
        }

        switch (tag) {

            case 15: {
                startCall(false , isZalteriaMobileNumber);
                break;
            }

            case 27: {
                startNewContactFragment();
                break;
            }

            // delete key
            case 12 :{

                // Deletes the character left of the cursor. For "1234" with the cursor at 2, left
                // is "1" and right "34", the text becomes "134" and the cursor moves to 1. With
                // the cursor at 0 nothing is removed.
                String number = mDialNumbertv.getText().toString();
                int cursorPosition = mDialNumbertv.getSelectionStart();

                if (number.length() >= 1) {
                    if (mDialNumbertv.getSelectionStart() > 0) {
                        String leftNumber = number.substring(0, mDialNumbertv.getSelectionStart() - 1);
                        String rightNumber = number.substring(mDialNumbertv.getSelectionStart());
                        mDialNumbertv.setText(leftNumber + rightNumber);
                        if (cursorPosition > 0) {
                            // setText replaces the text and its selection, so the position saved
                            // beforehand, minus one, is applied again.
                            mDialNumbertv.setSelection(cursorPosition - 1);
                        }
                        number = mDialNumbertv.getText().toString();
                        if (TextUtils.isEmpty(number)) {
                            // hide number
                            emptyDialedDetails();
                        } else {
                            // process with rest of the digits
                            updateContactName(number);
                        }
                    }
                }
                updateDeleteButton();
                break;
            }

            case 16: {
                startCall(true , isZalteriaMobileNumber);
                break;
            }

            case 28: {
                startCall(true , false);
                break;
            }
        }
    }

    /**
     * Registers the fragment for options menu callbacks before the base class runs its own setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZVLog.d(TAG, "onCreateView");
        mLayoutInflater = inflater;
        // Inflated with no parent; the fragment framework attaches the returned view to its
        // container.
        return inflater.inflate(R.layout.dialpad_fragment_layout, null);
    }

    /**
     * Receives contact search results and posts the row update to the UI thread. A non-empty list
     * names the contact and tags the row 28; an empty or null list shows the new-contact label and
     * tags the row 27. onClick and onZarkKeyclick read that tag to decide what a tap on the row
     * does.
     */
    public void onGotContacts(final List<ZKContact> zkContactList) {
        if(mActivity == null)
            return;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (zkContactList != null && zkContactList.size() > 0) {
                    // The number counts as a Zalteria number if any matching contact is a Zalteria user,
                    // not only the first.
                    boolean isZalteriaUser = false;
                    for (int i = 0; i < zkContactList.size(); i++) {
                        if (zkContactList.get(i).isZalteriaUser()) {
                            isZalteriaUser = true;
                            break;
                        }
                    }
                    String contactName = "";
                    // One match shows its display name; more show the first name with a count, so
                    // three matches whose first name is "A" read "A and 2 others".
                    if (zkContactList.size() == 1) {
                        contactName = zkContactList.get(0).getDisplayName();
                    } else {
                        contactName = zkContactList.get(0).getDisplayName() + " and " + (zkContactList.size() - 1) + " others";
                    }
                    if (contactName != null) {
                        contactName = contactName.trim();
                    }
                    tvContactName.setText(contactName);
                    mContactName = contactName;
                    addNewContactIcon.setVisibility(View.INVISIBLE);
                    // Tag 28 routes a tap on the contact row to onClick, which starts a network
                    // call with isZalteriaUser false. Tag 27 routes it to the new-contact screen
                    // instead.
                    contactDetailView.setTag(28);
                    isZalteriaMobileNumber = isZalteriaUser;
                    imgMobile.setVisibility(View.VISIBLE);
                }
                // show blank view
                else {
                    // With no match, the Zalteria flag and the name from an earlier lookup are
                    // cleared so a stale name is not passed to the call screen.
                    isZalteriaMobileNumber = false;
                    mContactName = null;
                    // A boolean resource decides whether the add icon is shown; when hidden it is
                    // GONE and takes no space.
                    if (getResources().getBoolean(R.bool.dialpad_add_new_icon_visible)) {
                        addNewContactIcon.setVisibility(View.VISIBLE);
                    } else {
                        addNewContactIcon.setVisibility(View.GONE);
                    }
                    tvContactName.setText(Utility.getStringResource(R.string.COMMON_new_contact));
                    contactDetailView.setTag(27);
                    imgMobile.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * A long press on the delete key clears the whole number and the contact row; other tags
     * return false, so the event is not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        int tag;
        try {
            tag = (Integer) v.getTag();
        } catch (NullPointerException e) {
            return false;
        }

        switch (tag) {

            // delete key
            case 12 :{
                mDialNumbertv.setText("");
                emptyDialedDetails();
                updateDeleteButton();
                return true;
            }
        }
        return false;
    }

    /**
     * Reruns the lookups for the current text on each resume, so the name and price are fetched
     * again; before the view exists the field is null and nothing happens.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mDialNumbertv != null) {
            String val = mDialNumbertv.getText().toString();
            updateContactName(val);
        }
    }

    /**
     * initView needs the inflated view, so all view lookups happen here, after onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * Finds the views, wires their listeners and restores the number kept in Session. mActivity
     * must already be set, since its window's soft input mode is changed here.
     */
    private void initView(View view) {

        topView = (LinearLayout) view.findViewById(R.id.top_view);
        // Tapping or long-pressing the area above the keypad shows the cursor and focuses the
        // field only when it is empty; the long press is consumed only in that case.
        topView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isDigitsEmpty()) {
                    mDialNumbertv.setCursorVisible(true);
                    mDialNumbertv.requestFocus();
                    return true;
                }
                return false;
            }
        });
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDigitsEmpty()) {
                    mDialNumbertv.setCursorVisible(true);
                    mDialNumbertv.requestFocus();
                }
            }
        });
        mDialNumbertv = (KeypadlessAutoResizeableKeypad) view.findViewById(R.id.dialnumbertv);
        mDialNumbertv.setCursorVisible(true);
        mDialNumbertv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDigitsEmpty()) {
                    mDialNumbertv.setCursorVisible(true);
                }
            }
        });

        // The system keyboard is kept hidden, so focusing the field does not raise it over the
        // on-screen keypad.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mDialNumbertv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Runs after every text change, including setText from delete, clear and restore, so
            // the delete button stays in step with the text and the cursor hides once the field
            // empties.
            @Override
            public void afterTextChanged(Editable s) {
                if (isDigitsEmpty()) {
                    mDialNumbertv.setCursorVisible(false);
                }
                updateDeleteButton();
            }
        });


        mDialNumbertv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false lets the field's own long-press handling still run after the
                // cursor is shown.
                mDialNumbertv.setCursorVisible(true);
                return false;
            }
        });

        // A paste does not go through the keypad, so the lookups are started here for the
        // resulting text; empty text is ignored.
        mDialNumbertv.setOnEditTextActionListener(new KeypadlessAutoResizeableKeypad.OnEditTextActionListener() {
            @Override
            public void onPaste() {
                String pasteText = mDialNumbertv.getText().toString();
                if (TextUtils.isEmpty(pasteText)) {
                    return;
                }
                updateContactName(pasteText);
            }
        });

        contactDetailView = (LinearLayout) view.findViewById(R.id.contact_detail_view);
        contactDetailView.setOnClickListener(this);
        tvContactName = (ZalteriaTextView) view.findViewById(R.id.tvContactName);
        imgCountryFlag = (ImageView) view.findViewById(R.id.imgCountryFlag);
        imgMobile = (ImageView) view.findViewById(R.id.imgMobile);
        tvAmountPerCall = (ZalteriaTextView) view.findViewById(R.id.tvAmountPerCall);
        addNewContactIcon = (ImageView) view.findViewById(R.id.addNewContactIcon);

        // The row starts hidden until updateContactName sees at least two characters.
        contactDetailView.setVisibility(View.INVISIBLE);

        // tags 0-9 are digits, 10 is star, 11 is hash, 14 starts a call
        setOnClickLisenerForButton(0, R.id.dialpad_keyboard_digit_zero, view, R.id.btnZero);
        setOnClickLisenerForButton(1, R.id.dialpad_keyboard_digit_one, view, R.id.btnOne);
        setOnClickLisenerForButton(2, R.id.dialpad_keyboard_digit_two, view, R.id.btnTwo);
        setOnClickLisenerForButton(3, R.id.dialpad_keyboard_digit_three, view, R.id.btnThree);
        setOnClickLisenerForButton(4, R.id.dialpad_keyboard_digit_four, view, R.id.btnFour);
        setOnClickLisenerForButton(5, R.id.dialpad_keyboard_digit_five, view, R.id.btnFive);
        setOnClickLisenerForButton(6, R.id.dialpad_keyboard_digit_six, view, R.id.btnSix);
        setOnClickLisenerForButton(7, R.id.dialpad_keyboard_digit_seven, view, R.id.btnSeven);
        setOnClickLisenerForButton(8, R.id.dialpad_keyboard_digit_eight, view, R.id.btnEight);
        setOnClickLisenerForButton(9, R.id.dialpad_keyboard_digit_nine, view, R.id.btnNine);
        setOnClickLisenerForButton(10, R.id.dialpad_keyboard_star, view, R.id.dialpad_keyboard_star_imgv);
        setOnClickLisenerForButton(11, R.id.dialpad_keyboard_hash, view, R.id.dialpad_keyboard_hash_tv);
        setOnClickLisenerForButton(14, R.id.dialpad_keyboard_start_call, view, R.id.dialpad_keyboard_voip_call_imv);

        // The delete key is tagged 12 and uses this fragment for both click and long click,
        // reaching the delete cases in onClick and onLongClick.
        mDeleteButton = (ImageView) view.findViewById(R.id.dialpad_keyboard_delete_number);
        mDeleteButton.setTag(12);
        mDeleteButton.setOnClickListener(this);
        mDeleteButton.setOnLongClickListener(this);

        // The delete icon drawable is built by ThemeUtil from the delete icon and the cancel
        // colour resource.
        final Drawable iconDrawable = ThemeUtil.convertThemeDrawable(R.drawable.dial_pad_key_delete,
                Utility.getColorResource(R.color.dialpad_keyboard_cancel_icon_color));
        mDeleteButton.setImageDrawable(iconDrawable);


        // A number dialled earlier in the session is put back and its contact and price are looked
        // up again.
        if (Session.getInstance().previouslyDialledNumber != null) {
            mDialNumbertv.setText(Session.getInstance().previouslyDialledNumber);
            updateContactName(Session.getInstance().previouslyDialledNumber);
        }

    }

    /**
     * Tags the key container and routes its clicks to onClick, then hands the container and this
     * fragment, as its key listener, to the keypad button inside it. The tag set on the container
     * is what the key handlers switch on.
     */
    private void setOnClickLisenerForButton(int tag, int layoutId, View view, int textId) {
        View v = view.findViewById(layoutId);
        v.setTag(tag);
        view.findViewById(layoutId).setOnClickListener(this);
        ZalteriaKeypadButton zalteriaKeypadButton = (ZalteriaKeypadButton) view.findViewById(textId);
        zalteriaKeypadButton.setParentView(v, this);
    }

    /**
     * Hides the system keyboard for the field's window, but only if it was shown implicitly;
     * without an activity it does nothing.
     */
    private void hideKeyBoard() {
        if (mActivity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mDialNumbertv.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Handles keypad button events; only events with isTouch true act. Tags 0 to 11 insert their
     * character, 13 opens the new-contact screen only while the row is tagged 27 (no match), 15
     * starts a non-network call, and 14 and 16 a network call.
     */
    @Override
    public void onZarkKeyclick(View view, boolean isTouch) {
        int tag;
        try {
            tag = (Integer) view.getTag();
        } catch (NullPointerException e) {
            return;
        }
        if (isTouch) {
            switch (tag) {

                case 0: {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_zero);
                    break;
                }
                case 1 : {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_one);
                    break;
                }
                case 2 : {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_two);
                    break;
                }
                case 3 : {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_three);
                    break;
                }
                case 4 : {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_four);
                    break;
                }
                case 5 : {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_five);
                    break;
                }
                case 6 : {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_six);
                    break;
                }
                case 7 : {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_seven);
                    break;
                }
                case 8 : {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_eight);
                    break;
                }
                case 9 : {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_nine);
                    break;
                }
                case 10: {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_star);
                    break;
                }
                case 11: {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_hash);
                    break;
                }
                case 13: {
                    Object tagObject = contactDetailView.getTag();
                    if (tagObject instanceof Integer && (Integer) tagObject == 27) {
                        startNewContactFragment();
                    }
                    break;
                }
                case 15: {
                    startCall(false , isZalteriaMobileNumber);
                    break;
                }

                case 14:
                case 16: {
                    startCall(true , isZalteriaMobileNumber);
                    break;
                }
            }
        }
    }

    /**
     * Long-press events from keypad buttons. For the delete tag, the TextWatcher hides the delete
     * button once the text is cleared.
     */
    @Override
    public void onZalteriaLongClick(View view) {
        int tag;
        try {
            tag = (Integer) view.getTag();
        } catch (NullPointerException e) {
            return;
        }

        switch (tag) {

            // delete key
            case 12: {
                mDialNumbertv.setText("");
                emptyDialedDetails();
                break;
            }

            // long press on zero inserts "+"
            case 0: {
                // The telephony still receives '0' as the key press while the field gets "+", and
                // unlike setClickedDigit no contact lookup runs.
                ZalteriaSDK.getTelephony().keyPadPressed('0');
                mDialNumbertv.getText().insert(mDialNumbertv.getSelectionStart(), "+");
                updateDeleteButton();
                break;
            }
        }
    }
}
