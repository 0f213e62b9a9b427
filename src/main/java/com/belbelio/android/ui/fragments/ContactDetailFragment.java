/*
 * Shows one address-book contact: a header with photo, blurred cover and name, one row per phone
 * identifier with call and SMS prices, a top button row for a free call and message or for an
 * invite, and a block toggle. onAttach loads the contact from the id in the arguments and works
 * out the cover height, and onViewCreated sets up the fixed parts of the layout. Each onResume
 * reloads the email, identifiers, photo and profile names, and asks for a price for every
 * identifier. The price callbacks fill mCachedPrices; once every query has answered,
 * populateContactRow rebuilds the rows on the UI thread. The click handlers then read that shared
 * state, and the block listener and campaign broadcast receiver are registered in onResume and
 * removed in onPause.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.controller.InvitationAndRewardsController;
import com.belbelio.android.controller.Session;
import com.belbelio.android.model.Call;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.InviteFriendDialogActivity;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.util.Blur;
import com.belbelio.android.util.CurrencyUtils;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaAutoResizeTextView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.jaltebex.VykeApplication;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.ZKContactGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the click listener for the free call, message and add-to-list views wired in
 * initLayout. It is also the SDK block-state listener, so the block button and any pending call
 * react to block changes made anywhere.
 */
public class ContactDetailFragment extends BaseFragment implements
        View.OnClickListener, ZKIMManager.ZKBlockStateChangeListener {

	// Tag for logging.
	private static final String TAG = ContactDetailFragment.class
			.getSimpleName();
	private static final boolean DBG = true;

	// Bundle key which contain contact id.
	private static final String BUNDLE_DATA_CONTACT_ID = "contact_id";

	// Request code for the edit contact screen.
	private static final int REQUEST_CODE_EDIT_CONTACT = 1;

	// User Contact
	private ZKContact mContact;
	/**
	 * Identifiers of mContact, reread by updateContactNumber on each resume. Row building, price
	 * queries, the free call and message target and the block toggle all read this list.
	 */
	private List<ZKIdentifier> mIdentifiers;

	private LinearLayout mDynamicLayout;
	private LinearLayout mTopButtonLayout;
	private LinearLayout mFreeCallLayout;
	private LinearLayout mMessageLayout;
	private View mDividerView;

	private ZalteriaRoundImageView mUserImageV;
	private ZalteriaAutoResizeTextView mContactNameTv;
	private ZalteriaTextView mContactDescTv;
	private ZalteriaTextView mCallTextView;
	private ImageView callImage;

	private ZalteriaButton mIniviteButton;

	private ImageView mCoverImageView;

	/**
	 * Price details keyed by the phone number each price callback reports, cleared at the start of
	 * every price query. Rows and invite choices look entries up by identifier value, so a number
	 * without an answer simply has no entry.
	 */
	private final HashMap<String, ZalteriaPhoneNumberDetails> mCachedPrices = new HashMap<String, ContactDetailFragment.ZalteriaPhoneNumberDetails>();
	private String mEmailString;
	private ArrayList<ZKContactGroup> mGroupList;
	private ZKProfile mCurrentProfile;

	private ZalteriaButton blockContactButton;
	/**
	 * Index of the first Zalteria identifier seen by populateContactRow, or -1 until one is seen.
	 * getIdentifier checks it against the current list before using it.
	 */
	private int mZalteriaNumberPosition = -1;
	/**
	 * Number of price callbacks, successes and errors alike, received since the last query
	 * started. Compared with the identifier count to decide when the rows can be built.
	 */
	private int updatedCount = 0;
	/**
	 * Cover image height in pixels, computed in onAttach from the screen width and applied in
	 * initLayout.
	 */
	private int mImageHeight;

	/**
	 * Set by populateContactRow for a non-Zalteria contact when the only invite channel is email.
	 * In that case the message button is hidden.
	 */
	private boolean mInviteOnlyByEmail = false;
	private boolean mInviteOnlyBySMS = false;

	private LinearLayout.LayoutParams mCoverImageParam;

	/**
	 * Number used for invites. It starts as the first identifier's value on each price query, and
	 * populateContactRow can switch it to a non-landline number.
	 */
	private String contactPhoneNumber;

	/**
	 * This flag and the two fields below remember a call that was refused because its number was
	 * blocked. blockStatusChanged places that call once the number is reported unblocked.
	 */
	private boolean isPreviousActionPSTN = false;
	private String previousActionPhoneNumber = null;
	private String previousActionName = null;

	/**
	 * Price and type data for one phone number, built from one successful price callback.
	 */
	class ZalteriaPhoneNumberDetails {
		String country;
		String currency;
		String denomination;
		String phoneNumber;
		/**
		 * Per-minute price before multiplication. It is -1 when the callback had no price map,
		 * which makes getNewRowLayout show no price. It stays 0 when the map lacks the matching
		 * key.
		 */
		double price;
		/**
		 * Per-SMS price. It is null when the map has no SMS entry, in which case no SMS price is
		 * shown, and -1 when there was no map at all.
		 */
		Double smsPrice;
		Float cbPrice;
		boolean isUserCountry;
		ZKTelephony.ZKPhoneNumberType phoneType;
		/**
		 * Factor applied to both prices before display. It also decides the currency position and
		 * the decimal count in getNewRowLayout.
		 */
		int multiplicant;
	}

	/**
	 * Reads the contact's first email address off the UI thread. The result only lands in
	 * mEmailString in onPostExecute, so it is still null until the task finishes.
	 */
	private class GetEmailAsyncTask extends AsyncTask<Void, Void, String> {
		private final long mContactId;

		public GetEmailAsyncTask(long contactId) {
			mContactId = contactId;
		}

		@Override
		protected String doInBackground(Void... params) {
			String email = null;
			ContentResolver cr = VykeApplication.getApplication()
					.getContentResolver();
			// Asks for email rows whose contact id matches, passing the id as a selection
			// argument. Only the first row's DATA column is used.
			Cursor emailCursor = cr.query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
					new String[] { String.valueOf(mContactId) }, null);
			// A null cursor or an empty result leaves the email as null. The cursor is closed
			// whenever one was returned.
			if (emailCursor != null) {
				if (emailCursor.getCount() > 0) {
					emailCursor.moveToPosition(0);
					int emailIndex = emailCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
					email = emailCursor.getString(emailIndex);
				}
				emailCursor.close();
			}
			return email;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread. populateContactRow and onClick read this value through their
			// emailExist checks.
			mEmailString = result;
		}
	}

	/**
	 * Switches the top button row into invite mode when the campaign update broadcast arrives.
	 * listernBroadcast registers it only between onResume and onPause.
	 */
	BroadcastReceiver mZalteriaBroadCastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.belbelio.campaign.update"))
				updateForCampaign();
		}
	};

	/**
	 * Builds the arguments this fragment expects. onAttach reads the id back and finishes the host
	 * activity when the arguments are missing.
	 */
	public static Bundle getBundle(long contactId) {
		Bundle b = new Bundle();
		b.putLong(BUNDLE_DATA_CONTACT_ID, contactId);
		return b;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Bundle bundle = getArguments();

		// Without arguments or a readable contact the fragment cannot show anything, so the host
		// activity is finished and the setup below is skipped.
		if (bundle == null) {
			mActivity.finish();
			return;
		}

		final long contactId = bundle.getLong(BUNDLE_DATA_CONTACT_ID);
		mContact = ZalteriaSDK.getContactsManager().readContactByContactId(
				contactId);

		if (mContact == null) {
			mActivity.finish();
			return;
		}

		/*
		 * Measure the image size for getting the ratio.
		 */
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		// The cover height is a fraction of the screen width. A phone gets a third, for example
		// 1080 px wide gives 360 px. A tablet gets a quarter in portrait and a sixth in landscape.
		// This is recomputed on each attach.
		mImageHeight = displayMetrics.widthPixels / 3;
		if (ZalteriaUIUtil.isTablet(getActivity())) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				mImageHeight = displayMetrics.widthPixels / 4;
			else
				mImageHeight = displayMetrics.widthPixels / 6;
		}
		// The active profile decides the invite button text, the Zalteria button layout and
		// whether SMS chats are allowed from a row.
		mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The instance is retained across configuration changes, so fields such as mContact and
		// mCachedPrices outlive the recreated views.
		setRetainInstance(true);
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for getNewRowLayout, which inflates the rows later, after the price queries finish.
		mLayoutInflater = inflater;
		return inflater.inflate(R.layout.contact_detail_layout, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initLayout(view);
	}

	/**
	 * Inflates one identifier row with its number, type icon and formatted prices, and wires its
	 * call and message actions. It returns null for a null identifier or an empty value, and
	 * populateContactRow skips such rows.
	 */
	@SuppressLint("InflateParams")
	private View getNewRowLayout(final ZKIdentifier identifier,
			boolean showTopDivider) {
		if (identifier == null || TextUtils.isEmpty(identifier.getValue())) {
			return null;
		}

		View createdRow = mLayoutInflater.inflate(
				R.layout.contact_detail_row_new, null);

		// Find views.
		ZalteriaTextView numberText = (ZalteriaTextView) createdRow
				.findViewById(R.id.contact_detail_row_number_textview);
		ZalteriaTextView numberTypeText = (ZalteriaTextView) createdRow
				.findViewById(R.id.contact_detail_row_number_type_textview);
		ImageView typeIconImageView = (ImageView) createdRow
				.findViewById(R.id.contact_detail_row_imv);
		ZalteriaTextView mContactCallPrice = (ZalteriaTextView) createdRow
				.findViewById(R.id.call_price);
		ZalteriaTextView mContactMsgPrice = (ZalteriaTextView) createdRow
				.findViewById(R.id.msg_price);
		LinearLayout mFreeCallLayout = (LinearLayout)createdRow.findViewById(R.id.imgFreeCallLayout);
		LinearLayout mMessageLayout = (LinearLayout)createdRow.findViewById(R.id.imgMessageLayout);
		ImageView mFreeCall = (ImageView) createdRow.findViewById(R.id.imgFreeCall);
		ImageView mMessage = (ImageView) createdRow.findViewById(R.id.imgMessage);
		
		Drawable msgDrawable = ThemeUtil.convertThemeDrawable(
				R.drawable.ic_contact_msg_icon, Utility.getColorResource(R.color.call_msg_icon_color));
		
		Drawable callDrawable = ThemeUtil.convertThemeDrawable(
				R.drawable.icon_free_call_green_dash, Utility.getColorResource(R.color.call_msg_icon_color));

		mFreeCall.setImageDrawable(callDrawable);
		mMessage.setImageDrawable(msgDrawable);
		
		// set click listener to free call layout
		mFreeCallLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Activity activity = getActivity();
				if(activity == null)
					return;
				
				// Calls the row's number as a PSTN call, using the name currently shown in the
				// header.
				makeCall(identifier.getValue(), mContactNameTv.getText().toString(), true);
			}
		});
		
		// set click listener to message layout
		mMessageLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Activity activity = getActivity();
				if(activity == null)
					return;
				
				boolean isOutgoingPSTNEnabled = Utility.getResource().getBoolean(R.bool.SIM_PROFILE__pstn__enable);
				// An SMS chat is created only when the profile is not a SIM profile or outgoing
				// PSTN is enabled. The chat opens in the detail pane in dual-pane mode and as a
				// separate conversation screen otherwise.
				if (mCurrentProfile == null || !mCurrentProfile.isSimProfile()
						|| isOutgoingPSTNEnabled) {
					String suggestedProfileId = mCurrentProfile.getProfileId();	
					long chatId = Utility.createChatForSMS(mContact.getContactId(),
							mContactNameTv.getText().toString(), identifier.getValue(), suggestedProfileId);
					if (Utility.checkErrorForChatId(chatId, activity)) return;
					
					if(activity instanceof MainMenuItemsActivity && ((MainMenuItemsActivity) activity).isDualPane()){
						((MainMenuItemsActivity)activity).showChatConversationInDetailPane(chatId, true, false, false, true);
					}else {
						ZalteriaUIUtil.startConversationActivity(activity, chatId, true, false, false);
					}
				}else{
					String appName = Utility.getStringResource(R.string.APP_name);
					String alertMessage = Utility.getStringResource(R.string.SIM_PROFILE__pstn__not_supported_and_user_dont_have_vn);
					
					// The alert text depends on whether any non-SIM profile exists. In both cases
					// the app name is inserted into the text.
					ArrayList<ZKProfile> registeredWithHVNProfiles =  ZalteriaSDK.getProfileManager().getAllNonSimProfile();

					if(registeredWithHVNProfiles != null && registeredWithHVNProfiles.size() > 0)
						alertMessage = Utility.getStringResource(R.string.SIM_PROFILE__pstn__not_supported_and_user_has_vn);

					DialogUtil.showAlert(mActivity, Utility.getStringResource(R.string.APP_name),
							String.format(alertMessage, appName), Utility.getStringResource(R.string.COMMON_ok), null, null, null);
				}
			}
		});
		
		// Without cached details the row shows the unknown type and no prices. Otherwise the type
		// label and icon come from the cached phone type.
		ZalteriaPhoneNumberDetails numberDetails = mCachedPrices.get(identifier.getValue());
		numberText.setVisibility(View.VISIBLE);
		String formText = "";
		String freeMsgCountText = "";
		
		if (numberDetails != null) {
			ZKTelephony.ZKPhoneNumberType phoneType = numberDetails.phoneType;
			String typeString = Utility
					.getStringResource(R.string.COMMON_phone_type_unknown);
			if (phoneType == ZKTelephony.ZKPhoneNumberType.MOBILE) {
				typeString = Utility
						.getStringResource(R.string.COMMON_phone_type_mobile);
			} else if (phoneType == ZKTelephony.ZKPhoneNumberType.LANDLINE) {
				typeString = Utility
						.getStringResource(R.string.COMMON_phone_type_landline);
			}

			numberTypeText.setText(typeString);
			typeIconImageView.setImageResource(Utility.getMobileNumberTypeResourse(numberDetails.phoneType));
			
			double usdPrice = numberDetails.price;
			Double usdSmsPrice = numberDetails.smsPrice;
			// Prices are formatted only when both the price and the multiplicant are non-negative.
			// This keeps the -1 "no price map" marker from ever being displayed.
			if (usdPrice >= 0 && numberDetails.multiplicant >= 0) {
				String denomination = "";
				String suffix = "";
				boolean found = false;
				int decimalCount = 1;

				String[] preCountryCodes = Utility.getResource()
						.getStringArray(R.array.postCountryCodes);

				// A currency listed in postCountryCodes gets its denomination as a suffix after
				// the number.
				for (int i=0; i<preCountryCodes.length; i++) {
					if(preCountryCodes[i].equalsIgnoreCase(numberDetails.currency))
					{
						found = true;
						suffix = numberDetails.denomination;
						break;
					}
				}

				// The denomination is placed before the price only when the
				// multiplicant is at most one.
				if (numberDetails.multiplicant <= 1) {
					// With a multiplicant of at most one, a currency listed in preCountryCodes
					// gets its denomination as a prefix before the number. Both a prefix and a
					// suffix can end up set.
					preCountryCodes = Utility.getResource().getStringArray(
							R.array.preCountryCodes);

					found = false;
					for (int i = 0; i < preCountryCodes.length; i++) {
						if (preCountryCodes[i]
								.equalsIgnoreCase(numberDetails.currency)) {
							found = true;
							denomination = numberDetails.denomination;
							break;
						}
					}
				}

				// A currency in neither list still shows its denomination, placed after the
				// number.
				if (suffix.equalsIgnoreCase("")
						&& denomination.equalsIgnoreCase(""))
					suffix = numberDetails.denomination;

				// Check if double express need with two decimals and anything
				// other than fixed one decimal format.
				String[] twoDecimalCodes = Utility.getResource()
						.getStringArray(R.array.twoDecimalCountryCodes);

				// Two decimals are used only for currencies in twoDecimalCountryCodes and only
				// while the multiplicant is at most one. Every other case uses one decimal.
				found = false;
				for (int i = 0; i < twoDecimalCodes.length; i++) {
					if (twoDecimalCodes[i]
							.equalsIgnoreCase(numberDetails.currency)) {
						found = true;
						decimalCount = 2;
						break;
					}
				}

				if (!found || numberDetails.multiplicant > 1)
					decimalCount = 1;

				// For example, price 0.05, multiplicant 1, a currency in both the pre list and the
				// two-decimal list, and denomination D give "D0.05" followed by the per-minute
				// suffix. The product is rounded by formatNumberWitDecimalCount, then reformatted
				// with the same number of decimals.
				formText = denomination
						+ String.format(
								"%." + decimalCount + "f",
								Float.valueOf(Utility
										.formatNumberWitDecimalCount(
												usdPrice
														* numberDetails.multiplicant,
												decimalCount))) + suffix
						+ Utility.getStringResource(R.string.COMMON_per_minute_suffix);

				// The SMS text uses the same prefix, suffix and decimal count as the call price,
				// but with the per-SMS suffix.
				if(null != usdSmsPrice)
					freeMsgCountText = denomination
							+ String.format(
									"%." + decimalCount + "f",
									Float.valueOf(Utility
											.formatNumberWitDecimalCount(
													usdSmsPrice.doubleValue()
															* numberDetails.multiplicant,
													decimalCount))) + suffix
							+ Utility.getStringResource(R.string.COMMON_per_sms_suffix);
			}
		} else {
			numberTypeText
					.setText(Utility
							.getStringResource(R.string.COMMON_phone_type_unknown));
			typeIconImageView
					.setImageResource(Utility.getMobileNumberTypeResourse(null));
		}

		numberText.setText(identifier.getValue());
		if (TextUtils.isEmpty(formText)) {
			mContactCallPrice.setText("");
		} else {
			mContactCallPrice.setText(formText);
		}
		
		if(TextUtils.isEmpty(freeMsgCountText)){
			mContactMsgPrice.setText("");
		}else{
			mContactMsgPrice.setText(freeMsgCountText);
		}

		// The caller passes false only for the first row, so every later row keeps its top
		// divider.
		if (!showTopDivider) {
			View divider = createdRow
					.findViewById(R.id.contact_detail_row_divider_view);
			divider.setVisibility(View.GONE);
		}

		// A tap anywhere on the row places the same PSTN call as the free call icon.
		createdRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Activity activity = getActivity();
				if(activity == null)
					return;

				makeCall(identifier.getValue(), mContactNameTv.getText().toString(), true);
			}
		});

		return createdRow;
	}

	/**
	 * Places a call unless the number is blocked. For a blocked number it asks for confirmation;
	 * on OK it remembers the call and requests an unblock, and blockStatusChanged completes the
	 * call when the unblock is reported. An empty number does nothing.
	 */
	private void makeCall(final String phoneInfo, final String contactName, final boolean isPSTN) {
		if(TextUtils.isEmpty(phoneInfo))
			return;

		boolean isBlocked = ZalteriaSDK.getIMManager().isPhoneNumberBlocked(phoneInfo);
		if (isBlocked){	
			// Remember the call so it is placed once the number is unblocked.
			DialogUtil.showAlert(getActivity(),
					Utility.getStringResource(R.string.BLOCK_list_unblock_title),
					Utility.getStringResource(R.string.BLOCK_contact_action_alert),
					Utility.getStringResource(R.string.COMMON_ok),
					() -> {
						previousActionPhoneNumber = phoneInfo;
						previousActionName = contactName;
						isPreviousActionPSTN = isPSTN;
						ZalteriaSDK.getIMManager().unblockUserPhoneNumber(phoneInfo);
					}, Utility.getStringResource(R.string.COMMON_cancel), null);
		}
		else {
			// isPSTN is true for the row actions and false for the Zalteria free call in onClick.
			Utility.moveToCallScreen(mActivity, phoneInfo, contactName, isPSTN, null);
		}
	}

	private void loadImage() {
		// Each call starts a new task. The result is applied only if the fragment is still
		// attached when it finishes.
		new LoadImageTask(mContact).execute();
	}

	/**
	 * Decodes the contact photo off the UI thread and sets the round avatar and a blurred copy as
	 * the cover.
	 */
	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private ZKContact contact;

		public LoadImageTask(ZKContact contact) {
			this.contact = contact;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			InputStream input = null;
			Bitmap bitmap = null;
			try {
				// The first attempt passes false. Any exception is swallowed, leaving the bitmap
				// null so that the second attempt, which passes true, runs.
				input = Utility.getImageFromContactBookAsStream(contact.getContactId(), false);
				if (input != null) {
					bitmap = BitmapFactory.decodeStream(input);
				}
			} catch (Exception ex) {
				// Do nothing
			} finally {
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if( bitmap == null){
				input = Utility.getImageFromContactBookAsStream(contact.getContactId(), true);
				if (input != null) {
					try {
						bitmap = BitmapFactory.decodeStream(input);
					} finally {
						try {
							input.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The task can outlive the fragment, so views are touched only while it is still added
			// and not being removed.
			if( getActivity() != null && isAdded() && !isRemoving()){
				if (result != null) {
					mUserImageV.setVisibility(View.VISIBLE);
					mUserImageV.setImageBitmap(result);
					mContactNameTv.setPadding(16, 0, 16, 0);
					/*
					 * Blur the image and set it to back cover.
					 */
					Bitmap blurredImage = Blur.fastblur(getActivity(), result,
							22);
					// A blurred copy of the photo fills the cover area behind the name.
					mCoverImageView.setImageBitmap(blurredImage);
				} else {
					// With no photo, the avatar draws a placeholder with a bordered outline, the
					// name gets extra top padding, and the cover gets a fixed vertical two-colour
					// gradient.
					mUserImageV.drawRoundChar("E_M_P_T_Y");
					mUserImageV
					.setBorderColor(Utility
							.getColorResource(R.color.empty_image_char_border_color));
					mUserImageV.setBorderWidth(3f);
					mUserImageV.setVisibility(View.VISIBLE);
					mContactNameTv.setPadding(16, 16, 16, 0);
					mCoverImageView.setVisibility(View.VISIBLE);
					GradientDrawable shape = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { 0x5f000000, 0x1affffff });
					shape.setCornerRadius(0);
					mCoverImageView.setBackgroundDrawable(shape);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		ZVLog.d(TAG, "onActivityResult : " + requestCode + " resultCode : "
				+ resultCode);

		// Only the edit-contact result is handled. An id of -1 finishes the host activity;
		// otherwise the contact is reread. onResume, which follows on return, rebuilds the rows
		// from it.
		switch (requestCode) {
		case REQUEST_CODE_EDIT_CONTACT:
			if (resultCode == Activity.RESULT_OK) {
				final long contactId = data.getLongExtra(
						"bundle_data_contact_id", -1);
				ZVLog.d(TAG, "contactId : " + contactId);
				if (contactId == -1) {
					mActivity.finish();
				} else {
					mContact = ZalteriaSDK
							.getContactsManager().readContactByContactId(
									contactId);
					if (mContact != null)
						ZVLog.d(TAG, "mContact : " + mContact.getContactId());

				}
			}
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;
		default:
			// Home finishes the activity, and any other item with order 0 opens the edit screen.
			// Every selection is reported as consumed.
			if (item.getOrder() == 0)
				moveToEditContact();
			break;
		}
		return true;
	}

	/**
	 * Binds the views and sets the parts of the layout that do not depend on prices: button
	 * backgrounds, invite text, the free call and message layout for Zalteria contacts, and the
	 * cover size. It finishes the activity when the contact is missing.
	 */
	private void initLayout(View v) {
		final Activity activity = mActivity;
		if(activity == null)
			return;
		
		if (mContact == null) {
			activity.finish();
			return;
		}

		mDynamicLayout = (LinearLayout) v
				.findViewById(R.id.contact_detail_dynamic_layout);
		mTopButtonLayout = (LinearLayout) v
				.findViewById(R.id.contact_detail_green_btn_layout);
		ZalteriaColorButton colorDrawableTOP = new ZalteriaColorButton(mActivity);
		Utility.setBackground(mTopButtonLayout, colorDrawableTOP.getDrawable());

		mCoverImageView = (ImageView) v
				.findViewById(R.id.contact_detail__cover_img);
		mUserImageV = (ZalteriaRoundImageView) v
				.findViewById(R.id.contact_detail_ContactImage);
		mUserImageV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				/*
				 * Move to edit screen when user click on image.
				 */
				moveToEditContact();
			}
		});
		
		// Outside the Vyke app the avatar gets a dark border and the buttons get coloured
		// backgrounds. Inside it the call and message icons are hidden instead.
		if(!Utility.isVykeApp()){
			mUserImageV
			.setBorderColor(Utility.getResource().getColor(R.color.black_40));
		}
		mContactNameTv = (ZalteriaAutoResizeTextView) v
				.findViewById(R.id.contact_detail_contact_nametv);
		mContactDescTv = (ZalteriaTextView) v
				.findViewById(R.id.contact_detail_contact_descriptiontv);
		mFreeCallLayout = (LinearLayout) v
				.findViewById(R.id.contact_detail_freecall_layout);
		mMessageLayout = (LinearLayout) v
				.findViewById(R.id.contact_detail_message_layout);
		callImage = (ImageView) v.findViewById(R.id.call_button);
		ImageView messageIcon = (ImageView) v.findViewById(R.id.message_icon);
		
		if(!Utility.isVykeApp()){
			final ZalteriaColorButton colorDrawableMiddle = new ZalteriaColorButton(
					mActivity);
			colorDrawableMiddle.setRightRound();
			Utility.setBackground(mMessageLayout,
					colorDrawableMiddle.getDrawable());
			
			callImage.setImageDrawable(ThemeUtil
					.getWhiteDrawable(R.drawable.icon_freephone_white));
		}else{
			callImage.setVisibility(View.GONE);
			messageIcon.setVisibility(View.GONE);
		}
		
		mDividerView = v.findViewById(R.id.contact_detail_message_layout_divider);

		mCallTextView = (ZalteriaTextView) v.findViewById(R.id.call_textview);
		blockContactButton = (ZalteriaButton) v.findViewById(R.id.contact_detail_block_btn);
		
		ZalteriaColorButton colorDrawable = new ZalteriaColorButton(getActivity(), Utility.getColorResource(R.color.contact_block_button_color));
		blockContactButton.setTextColor(Utility.getColorResource(R.color.contact_block_button_text_color));
		Utility.setBackground(blockContactButton, colorDrawable.getDrawable());
		mIniviteButton = (ZalteriaButton) v.findViewById(R.id.contact_detail_invite);
		mIniviteButton.setVisibility(View.GONE);
		
		colorDrawable = new ZalteriaColorButton(getActivity(), Utility.getColorResource(R.color.contact_details_button_color));
		
		Utility.setBackground(mIniviteButton, colorDrawable.getDrawable());
		// On a SIM profile the invite button invites contacts to the app by name. Otherwise it
		// offers to share the user's own number.
		if (mCurrentProfile.isSimProfile())
			mIniviteButton.setText(String.format(
					Utility.getStringResource(R.string.COMMON_Invite_contacts_to_app),
					Utility.getAppName()));
		else
			mIniviteButton.setText(Utility.getStringResource(R.string.COMMON_ShareMy_Number));
		// A Zalteria contact on a SIM profile with the same reseller gets both the free call and
		// message buttons, with the call button rounded on the left. With a different reseller
		// only the call button remains, rounded on both sides. Every other case switches to invite
		// mode and hides the top button row.
		if (mContact.isZalteriaUser()) {
			if (mCurrentProfile.isSimProfile()){
				// set free call layout if user has same reseller.
				if (mContact.isSameReseller()){
					if(!Utility.isVykeApp()){
						ZalteriaColorButton colorDrawableCenter = new ZalteriaColorButton(mActivity);
						colorDrawableCenter.setLeftRound();
						Utility.setBackground(mFreeCallLayout,
								colorDrawableCenter.getDrawable());
					}
				} else {
					mMessageLayout.setVisibility(View.GONE);
					mDividerView.setVisibility(View.GONE);
					if(!Utility.isVykeApp()){
						ZalteriaColorButton colorDrawableBothRound = new ZalteriaColorButton(mActivity);
						Utility.setBackground(mFreeCallLayout, colorDrawableBothRound.getDrawable());
					}
				}
			}else{
				// Update campaign for non sim user.
				updateForCampaign();
				v.findViewById(R.id.number_top_divider).setVisibility(View.VISIBLE);
				mTopButtonLayout.setVisibility(View.GONE);
			}
		} else {
			// Update campaign.
			updateForCampaign();
			v.findViewById(R.id.number_top_divider).setVisibility(View.VISIBLE);
			mTopButtonLayout.setVisibility(View.GONE);
		}
		
		// The cover's existing layout params are reused, with mImageHeight as the height and full
		// width.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCoverImageView
				.getLayoutParams();
		mCoverImageParam = params;
		params.height = mImageHeight;
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		mCoverImageView.setLayoutParams(params);
		colorDrawable = new ZalteriaColorButton(VykeApplication.getApplication(), Utility.getColorResource(R.color.contact_details_button_color));
		ZalteriaButton mAddToListBtn = (ZalteriaButton) v.findViewById(R.id.contact_detail_addtolist_btn);
		Utility.setBackground(mAddToListBtn, colorDrawable.getDrawable());
		mAddToListBtn.setText(Utility.getStringResource(R.string.CONTACT_DETAIL_assign_to_profile));
		
		// These clicks go to onClick, which tells the three views apart by id.
		mFreeCallLayout.setOnClickListener(this);
		mAddToListBtn.setOnClickListener(this);
		mMessageLayout.setOnClickListener(this);

	}

	/**
	 * Opens the edit screen in the detail pane in dual-pane mode. Otherwise it starts the edit
	 * activity for a result, which onActivityResult handles with REQUEST_CODE_EDIT_CONTACT.
	 */
	private void moveToEditContact() {
		if( mActivity instanceof MainMenuItemsActivity
				&& ((MainMenuItemsActivity) mActivity).isDualPane()) {
			((MainMenuItemsActivity) mActivity).showContactEditInDetailPane(mContact);
		}else{
			Intent intent = new Intent(
					mActivity,
					Session.getInstance().getScreenResolver()
							.getScreen(DefaultScreenResolver.ID_EDIT_CONTACT_ACTIVITY));
			intent.putExtras(EditContactFragment.getBundle(mContact.getContactId()));
			startActivityForResult(intent, REQUEST_CODE_EDIT_CONTACT);
		}

	}
	
	/**
	 * Turns the top row into an invite action. It hides the call icon, hides the message button
	 * and divider, shows the invite button that opens the invite dialog, and sets the label to the
	 * rewards text when invitation rewards exist.
	 */
	private void updateForCampaign() {
		callImage.setVisibility(View.GONE);
		if (InvitationAndRewardsController.hasInvitationRewards())
			mCallTextView.setText(Utility.getStringResource(R.string.CONTACTDETAILS_invite_and_get_award));
		else
			mCallTextView.setText(StringUtil.formatString(R.string.MENU_invite_to, Utility.getStringResource(R.string.APP_name)));
		mMessageLayout.setVisibility(View.GONE);
		mDividerView.setVisibility(View.GONE);
		mIniviteButton.setVisibility(View.VISIBLE);
		mIniviteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ZalteriaUIUtil.openInvieFriendDialog(getActivity(), false, mContact);
			}
		});
	}

	/**
	 * Reloads the identifiers. A contact with none finishes the host activity, since nothing could
	 * be shown or called.
	 */
	private void updateContactNumber() {
		mIdentifiers = ZalteriaSDK.getContactsManager()
				.readIdentifiersOfContact(mContact);
		if (mIdentifiers == null || mIdentifiers.size() == 0)
			if (mActivity != null) {
				mActivity.finish();
			}
	}

	/**
	 * Rebuilds all identifier rows and, for a non-Zalteria contact, picks the invite number and
	 * channel. It runs on the UI thread after every price callback has answered, so mCachedPrices
	 * is as complete as it will get.
	 */
	private void populateContactRow() {
		if (mContact == null) {
			getActivity().finish();
			return;
		}
		
		// Rows are removed first because this runs again on every resume.
		if( mDynamicLayout != null)
			mDynamicLayout.removeAllViews();
		mContactNameTv.setText(mContact.getDisplayName());

		for (int i = 0; mIdentifiers != null && i < mIdentifiers.size(); i++) {
			ZKIdentifier identifier = mIdentifiers.get(i);
			if(identifier != null){
				if(identifier.isZalteria()){
					// Keeps the index of the first Zalteria identifier so getIdentifier can reach it
					// directly. -1 means none has been seen yet.
					if(mZalteriaNumberPosition < 0)
						mZalteriaNumberPosition = i;
				}
				
				// For an index inside the list this is true except for i = 0, so only the first
				// row loses its top divider.
				boolean showTopDivider = i != mIdentifiers.size() && i != 0;
				View row = getNewRowLayout(identifier, showTopDivider);
				if (row != null)
					mDynamicLayout.addView(row);
			}
		}
		// Show number according to its position and hide top and simple call
		// button.
		if (!mContact.isZalteriaUser()) {
			// The choice starts from contactPhoneNumber, which is the first identifier unless
			// changed here earlier.
			ZalteriaPhoneNumberDetails numberDetails = mCachedPrices
					.get(contactPhoneNumber);
			boolean isMobile = false;
			// Email counts as a channel only when a mail account is configured and an address has
			// already been loaded.
			boolean emailExist = Utility.isMailConfigured(mActivity)
					&& !TextUtils.isEmpty(mEmailString);

			boolean hideTopButton = false;
			if (numberDetails != null) {
				isMobile = (numberDetails.phoneType == ZKTelephony.ZKPhoneNumberType.MOBILE);
				// If the first number is not mobile, the loop takes the first other number with
				// price data whose type is anything but landline, and makes it the invite number.
				if (!isMobile) {
					for (int i = 0; i < mIdentifiers.size(); i++) {
						ZKIdentifier identifier = mIdentifiers.get(i);
						if (identifier != null) {
							String value = identifier.getValue();
							if (!TextUtils.isEmpty(value)
									&& !value.contains(contactPhoneNumber)) {
								ZalteriaPhoneNumberDetails psNumberDetails = mCachedPrices
										.get(value);
								if (psNumberDetails != null) {
									if(psNumberDetails.phoneType != ZKTelephony.ZKPhoneNumberType.LANDLINE)
										isMobile = true;
									if (isMobile) {
										contactPhoneNumber = value;
										break;
									}
								}
							}
						}
					}
				}

				// The outcomes are: a mobile number without email means SMS only; mobile with
				// email sets neither flag; no mobile number with email means email only; and
				// neither channel hides the top buttons.
				if (isMobile) {
					if (!emailExist) {
						mInviteOnlyBySMS = true;
					}

				} else {
					if (emailExist) {
						mInviteOnlyByEmail = true;
					} else {
						hideTopButton = true;
					}
				}
			} else {
				if (emailExist) {
					mInviteOnlyByEmail = true;
				} else {
					hideTopButton = true;
				}
			}

			if (hideTopButton)
				mTopButtonLayout.setVisibility(View.GONE);

			// Email-only invites hide the message button. SMS-only leaves it visible.
			if (mInviteOnlyByEmail || mInviteOnlyBySMS) {
				if (mInviteOnlyByEmail) {
					mMessageLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Handles the free call, message and add-to-list views. It does nothing without an activity
	 * and finishes the activity when the contact is missing.
	 */
	@Override
	public void onClick(View v) {
		final FragmentActivity activity = getActivity();
		if(activity == null)
			return;
		
		if (mContact == null) {
			activity.finish();
			return;
		}

		 // A non-Zalteria contact gets an invite instead of a call, chosen from the cached type of
		 // contactPhoneNumber and whether an email is available.
		 if (v.getId() == R.id.contact_detail_freecall_layout) {
			ZVLog.d(TAG, "Click button - Free Call.");
			boolean show_sharemynumber = false;
			boolean show_no_mobile_num = false;
			if (mContact.isZalteriaUser()) {			
				ZKIdentifier identifier = getIdentifier();
				// Zalteria users are called on their Zalteria number with isPSTN false, so it is not a
				// PSTN call. Nothing happens if the contact has no Zalteria identifier.
				if(identifier != null && identifier.isZalteria()){
					makeCall(identifier.getValue(), mContact.getDisplayName(), false);	
				}
			} else {

				boolean isMobile = false;
				ZalteriaPhoneNumberDetails numberDetails = mCachedPrices
						.get(contactPhoneNumber);
				// With invitation rewards only a mobile number qualifies, and it opens the invite
				// dialog activity. Anything else shows the no-mobile alert.
				if (InvitationAndRewardsController.hasInvitationRewards()) {
					if (numberDetails != null) {
						isMobile = (numberDetails.phoneType == ZKTelephony.ZKPhoneNumberType.MOBILE);
						if (isMobile) {
							inviteViaSMS(true);
						} else {
							show_no_mobile_num = true;
						}
					} else {
						show_no_mobile_num = true;
					}
				} else {
					boolean emailExist = Utility.isMailConfigured(activity)
							&& !TextUtils.isEmpty(mEmailString);
					if (numberDetails != null) {
						isMobile = (numberDetails.phoneType == ZKTelephony.ZKPhoneNumberType.MOBILE);
						if (isMobile) {
							// A mobile number with email offers both channels through the share
							// dialog. Without email the SMS app is opened directly.
							if (emailExist) {
								FragmentTransaction fragTransaction = activity
										.getSupportFragmentManager()
										.beginTransaction();
								ShareContactDialogFragment shareContactDialogFragment = new ShareContactDialogFragment();
								shareContactDialogFragment
										.setArguments(ShareContactDialogFragment
												.getBundle(contactPhoneNumber,
														isMobile,
														mEmailString));
								shareContactDialogFragment.show(fragTransaction,
										ShareContactDialogFragment.class
												.getName());
							} else
								inviteViaSMS(false);
						} else {
							if (emailExist) {
								show_sharemynumber = true;
							} else {
								show_no_mobile_num = true;
							}
						}
					} else {
						if (emailExist) {
							show_sharemynumber = true;
						} else {
							show_no_mobile_num = true;
						}
					}
				}
				// The two flags are mutually exclusive in the branches above. If neither is set,
				// an invite screen was already opened or nothing applies.
				if(show_no_mobile_num == true){
					// show alert box, no mobile number to invite.
					DialogUtil
						.showAlert(
								activity,
								Utility.getStringResource(R.string.ERROR_no_mobile_title),
								Utility.getStringResource(R.string.ERROR_no_mobile_body),
								Utility.getStringResource(R.string.COMMON_ok), null,
								null, null);
				}
				else if (show_sharemynumber == true){
					// open email client to send email.
					Utility.sendMail(
                            new String[]{""},
                            Utility.getStringResource(R.string.EMAILINVITE_subject),
                            Utility.getStringResource(R.string.EMAILINVITE_body), mActivity);
				}	
			}
		}
		// Code for message button clicked
		else if(v.getId() == R.id.contact_detail_message_layout){
				ZVLog.d(TAG, "Click button - Free Message.");
			ZKIdentifier identifier = getIdentifier();
			// Messaging uses the same Zalteria identifier as the free call, and does nothing when
			// the contact has none.
			if(identifier != null && identifier.isZalteria()){
				Utility.moveToMsgScreen(getActivity(), mContact.getContactId(), mContact.getDisplayName(), identifier.getValue());
			}
		} // Assign to Profile Button Clicked
		else if (v.getId() == R.id.contact_detail_addtolist_btn ) {
			ZVLog.d(TAG, "Click button - Add to list.");
			// The dialog gets this fragment as its target with request code 1.
			FragmentTransaction fragTransaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			AssignToProfileDialogFragment assignToProfileDialogFragment = AssignToProfileDialogFragment.getFragment(mContact.getContactId());
			assignToProfileDialogFragment.setTargetFragment(ContactDetailFragment.this,
					1);
			assignToProfileDialogFragment.show(fragTransaction,
					AssignToProfileDialogFragment.class.getName());
		}
	}
	
	/**
	 * True opens the invite dialog activity for contactPhoneNumber. False opens an SMS composer
	 * for it with the invite text already filled in.
	 */
	private void inviteViaSMS(boolean showInviteDailog)
	{
		if (showInviteDailog ) {
			Intent in = new Intent(mActivity, InviteFriendDialogActivity.class);
			in.putExtras(InviteFriendsDialogFragment.getBundle(true, contactPhoneNumber));
			mActivity.startActivity(in);
		} else {
			String formatNumber = "";
			// A null number gives an smsto URI with no recipient.
			if(contactPhoneNumber != null)
				formatNumber = Uri.encode(contactPhoneNumber);
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("smsto:"+formatNumber));
			intent.putExtra("sms_body", Utility.getStringResource(R.string.SMSINVITE_body));
			// The intent is started only if some app resolves it, so a device without an SMS app
			// does nothing instead of throwing.
			if (intent.resolveActivity(mActivity.getPackageManager()) != null)
		        startActivity(intent);
		}
	}
	
	/**
	 * Reloads everything on each resume. updateContactNumber must run before
	 * queryPricesForIdentifiers and updateBlockState, since both read the identifiers it loads.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mContact != null) {
			ZVLog.d(TAG, "onResume id not null");
			updateEmailInBackground();
			updateContactNumber();
			loadImage();
			// The rows are not built here. They appear once the last price callback reaches
			// checkAndUpdateContactDetails.
			queryPricesForIdentifiers();
			setProfileName();
			listernBroadcast(true);
			updateBlockState();
		} else {
			ZVLog.d(TAG, "onResume id null");
			getActivity().finish();
		}
		// Registered even when the contact is missing, which keeps it paired with the unregister
		// in onPause.
		ZalteriaSDK.getIMManager().registerBlockStateListener(this);
	}

	@Override
	public void onPause() {
		// Receivers are removed here, so campaign updates and block changes are ignored while
		// paused.
		super.onPause();
		listernBroadcast(false);
		ZalteriaSDK.getIMManager().unregisterBlockStateListener(this);
	}

	/**
	 * Prefers the remembered Zalteria position if it is still in range and still a Zalteria number,
	 * otherwise takes the first Zalteria identifier. Returns null when there is none.
	 */
	private ZKIdentifier getIdentifier(){
		ZKIdentifier identifier = null;
		List<ZKIdentifier> allIdentifiers = mIdentifiers;
		int position = mZalteriaNumberPosition;

		if(allIdentifiers != null && allIdentifiers.size() > 0) {
			if(position >= 0 && position < allIdentifiers.size())
				identifier = allIdentifiers.get(position);

			if(identifier == null || !identifier.isZalteria()) {
				for (ZKIdentifier id : allIdentifiers) {
					if(id.isZalteria()){
						identifier = id;
						break;
					}
				}
			}
		}

		return identifier;
	}

	/**
	 * The same receiver instance is registered and unregistered with the local broadcast manager.
	 * This does nothing while there is no activity.
	 */
	private void listernBroadcast(boolean register) {
		if( mActivity == null)
			return;
		if (register) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.belbelio.campaign.update");
			LocalBroadcastManager.getInstance(mActivity)
					.registerReceiver(mZalteriaBroadCastReceiver, filter);
		} else {
			LocalBroadcastManager.getInstance(mActivity)
					.unregisterReceiver(mZalteriaBroadCastReceiver);
		}
	}

	private void updateEmailInBackground() {
		/*
		 * Load email address in background.
		 */
		new GetEmailAsyncTask(mContact.getContactId()).execute();
	}

	/**
	 * Starts one price query per identifier after resetting the counter, the cache and the invite
	 * number. Each query ends in exactly one call to checkAndUpdateContactDetails, which builds
	 * the rows once all have answered.
	 */
	private void queryPricesForIdentifiers(){
		updatedCount = 0;
		mCachedPrices.clear();
		contactPhoneNumber = null;
		ZalteriaSDK.getAccountManager();
		// Network mode 2 prefers the credit back prices when they are available.
		final int credtBackMode = ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0);
		// The success path picks the landline or the mobile price by phone type. In network mode 2
		// it prefers the CB_ key when present and falls back to the plain key otherwise.
		final IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback priceCallback = new IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback() {
			@Override
			public void onSuccess(HashMap<String, Double> priceMap,
					String countryName, boolean isUserCountry,
					ZKTelephony.ZKPhoneNumberType phoneType, String currency,
					String phoneNumber, int multiplicant, String denomination) {
				ZalteriaPhoneNumberDetails details = new ZalteriaPhoneNumberDetails();
				try {
					// A null map stores -1 for both prices, which getNewRowLayout treats as "no
					// price".
					if (priceMap != null) {
                        if (phoneType == ZKTelephony.ZKPhoneNumberType.LANDLINE) {
                            if (credtBackMode == 2
                                    && priceMap.containsKey("CB_FIXED"))
                                details.price = priceMap
                                        .get("CB_FIXED").doubleValue();
                            else if (priceMap.containsKey("FIXED"))
                                details.price = priceMap
                                        .get("FIXED").doubleValue();
                        } else {
                            if (credtBackMode == 2
                                    && priceMap.containsKey("CB_MOBILE"))
                                details.price = priceMap
                                        .get("CB_MOBILE").doubleValue();
                            else if (priceMap.containsKey("MOBILE"))
                                details.price = priceMap
                                        .get("MOBILE").doubleValue();
                        }

						if (priceMap.containsKey("SMS"))
							details.smsPrice = priceMap.get("SMS");
					} else {
						details.price = -1;
						details.smsPrice = -1d;
					}
					details.country = countryName;
					details.currency = currency;
					details.isUserCountry = isUserCountry;
					details.phoneNumber = phoneNumber;
					details.phoneType = phoneType;
					details.multiplicant = multiplicant;
					details.denomination = denomination;
					// Entries are keyed by the number the callback reports, which is what later
					// lookups by identifier value must match.
					mCachedPrices.put(phoneNumber, details);
					ZVLog.d(TAG, "details.phoneNumber "+details.phoneNumber);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Called after the try block, so the count advances even when storing the details
				// failed.
				checkAndUpdateContactDetails();	
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				// Errors count toward the total as well, so one failed number does not block the
				// rows for the others.
				checkAndUpdateContactDetails();
			}
		};

		// The user's default currency, replaced by a supported default when it is not supported.
		String currencyCode = Utility
				.getDefaultCurrencyCode();
		currencyCode = CurrencyUtils
				.getDefaultCurrencyIfProvidedNotSupported(currencyCode);
		if (mIdentifiers != null) {
			for (ZKIdentifier zkIdentifier : mIdentifiers) {
				String zalteriaNumber = zkIdentifier.getValue();
				// The first identifier becomes the initial invite number.
				if(contactPhoneNumber == null)
					contactPhoneNumber = zalteriaNumber;
				InnerAPI.getVykeManager().queryCallPriceForPhoneNumber(zalteriaNumber,
						currencyCode, priceCallback);
			}
		} else {
			if(mActivity != null) {
				mActivity.finish();
			}
		}
	}

	/**
	 * Counts one finished price query. When the count reaches the identifier count, for example
	 * the third answer out of three, the rows are built on the UI thread so the view work runs
	 * there.
	 */
	private void checkAndUpdateContactDetails(){
		updatedCount++;
		ZVLog.d(TAG, "current count "+updatedCount+" total count "+mIdentifiers.size());
		if(mIdentifiers != null && updatedCount >= mIdentifiers.size()) {
			if(mActivity == null)
				return;

			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					populateContactRow();	
				}
			});
		}
	}

	@Override
	public void blockStatusChanged(String phoneNumber, boolean status) {
		// An unblock matching the remembered number places the refused call. Clearing the number
		// stops a later unblock from calling it again.
		if (status == false
				&& phoneNumber.equalsIgnoreCase(previousActionPhoneNumber)) {
			Utility.moveToCallScreen(mActivity, previousActionPhoneNumber, previousActionName,
					isPreviousActionPSTN, null);
			previousActionPhoneNumber = null;
		}

		updateBlockState();
	}

	@Override
	public void unblockedAllNumbers() {
		updateBlockState();
	}
	
	/**
	 * Shows the block button as "unblock" if any identifier is blocked and as "block" otherwise.
	 * With no identifiers the button is hidden.
	 */
	private void updateBlockState(){
		if (mIdentifiers == null || mIdentifiers.size() == 0) {
			blockContactButton.setVisibility(View.GONE);
			return;
		}
		
		boolean isNumberBlocked = false;
		// The loop stops at the first blocked number, so one blocked identifier is enough to label
		// the whole contact as blocked.
		for (int i = 0; i < mIdentifiers.size(); i++) {
			ZKIdentifier identifier = mIdentifiers.get(i);
			isNumberBlocked = ZalteriaSDK.getIMManager().isPhoneNumberBlocked(identifier.getValue());
			if (isNumberBlocked) {
				break;
			}
		}

		blockContactButton.setVisibility(View.VISIBLE);
		blockContactButton.setText(Utility.getStringResource(isNumberBlocked ? R.string.CONVERSATION_unblock_contact_btn : R.string.CONVERSATION_block_contact_btn));
		// The label state is captured when the listener is set, so a click acts on the state that
		// was shown.
		final boolean finalIsBlockedValue = isNumberBlocked;
		blockContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIdentifiers == null)
					return;
				
				// The number of an ongoing call is left untouched.
				String callNumber = null;
				Call call = ZalteriaCallManager.getInstance().getCurrentCall();
				if (call != null) {
					callNumber = InnerAPI.getContactsManager().toBareFormat(
							call.mobileNumber);
				}

				// An unblock click unblocks every blocked identifier, and a block click blocks
				// every unblocked one. Empty values are skipped.
				for (int i = 0; i < mIdentifiers.size(); i++) {
					ZKIdentifier identifier = mIdentifiers.get(i);
					
					if (identifier != null) {
						String phoneNumber = identifier.getValue();
						if(TextUtils.isEmpty(phoneNumber))
							continue;

						String phoneFormatString = InnerAPI
								.getContactsManager().toBareFormat(
										phoneNumber);

						// Both numbers are in bare format, so the ongoing call's number is
						// recognised even if it is written differently.
						if(callNumber != null && callNumber.equalsIgnoreCase(phoneFormatString))
							continue;
						
						boolean blocked = ZalteriaSDK.getIMManager().isPhoneNumberBlocked(phoneNumber);

						if (finalIsBlockedValue) {
							if (blocked) {
								ZalteriaSDK.getIMManager().unblockUserPhoneNumber(phoneNumber);
							}
						} else {
							if (!blocked) {
								ZalteriaSDK.getIMManager().blockUserPhoneNumber(phoneNumber);
							}
						}
					}
				}

				// Refreshes the label and listener after the changes.
				updateBlockState();
			}
		});
	}
	
	/**
	 * Shows the contact's group names joined by ", " in the description view, or hides the view
	 * when there are none. It finishes the activity when the contact is missing.
	 */
	public void setGroupName(){
		if (mContact == null) {
			getActivity().finish();
			return;
		}
		
		// The contact id is cast to int for this lookup.
		mGroupList = InnerAPI.getContactsManager().getListsForContact(
				(int) mContact.getContactId());
		if (mContactDescTv != null && mGroupList != null) {
			String desc = "";
			for (int i = 0; mGroupList != null && i < mGroupList.size(); i++) {
				desc = desc + Utility.getContactGroupName(mGroupList.get(i));
				if (i != mGroupList.size() - 1)
					desc = desc + ", ";
			}
			if (TextUtils.isEmpty(desc))
				mContactDescTv.setVisibility(View.GONE);
			else {
				mContactDescTv.setText(desc);
				mContactDescTv.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Shows the contact's profile names in the same description view that setGroupName writes, so
	 * whichever runs last wins. The view is hidden when there is no text.
	 */
	public void setProfileName(){
		if (mContact == null)
			return;

		ArrayList<String> profiles = ZalteriaSDK.getProfileManager()
				.getAllProfileNamesForContact(mContact.getContactId());
		String desc = "";
		// Empty names are skipped. A separator follows every name except the one at the last
		// index.
		for (int i = 0; profiles != null && i < profiles.size(); i++) {
            String name = profiles.get(i);
            if (!TextUtils.isEmpty(name)) {
                desc += name;
                if (i != profiles.size() - 1)
                        desc += ", ";
            }
		}
		if (TextUtils.isEmpty(desc))
			mContactDescTv.setVisibility(View.GONE);
		else {
			mContactDescTv.setText(desc);
			mContactDescTv.setVisibility(View.VISIBLE);
		}
	}
}
