/*
 * Backs a cursor-driven contact picker where the user ticks contacts to build a participant list.
 * For a contact with several usable numbers, the user picks numbers in a popup instead. A flag
 * fixed at construction switches between SMS mode and app-identifier mode. bindView reads each
 * contact from the cursor, finds and caches a number for the row, and wires the checkbox and row
 * listeners unless the contact is already a participant. Both listeners refuse blocked numbers,
 * then either toggle a single-identifier contact directly or open a dialog whose rows toggle one
 * number each. Selection lives in two maps (contact id to chosen identifiers, and number to
 * identifier) that the listeners, dialog rows and public accessors all share, and every change is
 * reported to the OnAdaperItemClicked listener.
 */
package com.belbelio.android.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaCheckBoxBG;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows are rebuilt from the selection maps on every bind. Click handlers therefore change the maps
 * and then call notifyDataSetChanged, rather than relying on the checkbox views, which
 * CursorAdapter reuses across rows.
 */
public class MsgContactSelectionAdapter extends ContactBaseAdapter{

	/**
	 * Host callback for each selection change: onItemAdded carries the display name, number and
	 * contact id, and onItemRemoved carries only the number and contact id.
	 */
	public interface OnAdaperItemClicked{
		public void onItemAdded(String userName,String mobileNumber, long contactId);
		public void onItemRemoved(String mobileNumber, long contactId);
	}
	
	private static final String TAG = MsgContactSelectionAdapter.class.getName();
	private final OnAdaperItemClicked mAdaperItemClicked;
	private final boolean mIsForCreateSMS;

	/**
	 * Row number per contact id. It is stored only when bindView finds a number, so contacts with
	 * none are looked up again on each bind.
	 */
	private final HashMap<Long, String> mMobileNumberCache = new HashMap<Long, String>();
	/**
	 * Display names keyed by contact id. They are filled when a row's checkbox listener is built
	 * and read by getSelectedParticipants.
	 */
	private final HashMap<Long, String> mNameCache = new HashMap<Long, String>();
	// Filtered identifiers of each contact, keyed by contact id
	private final HashMap<Long, ArrayList<ZKIdentifier>> mCachedIdentifiers = new HashMap<Long, ArrayList<ZKIdentifier>>();
	/**
	 * Selected contacts: contact id to the identifiers chosen for it. Presence of a key alone
	 * decides whether bindView ticks the row. The dialog removal path drops the key once its list
	 * empties.
	 */
	private HashMap<Long, ArrayList<ZKIdentifier>> mSelcetedZKConatct = new HashMap<Long, ArrayList<ZKIdentifier>>();
	/**
	 * Chosen numbers keyed by identifier value, used to tick rows in the popup. The click handlers
	 * and removeSelectedConatct keep it in step with mSelcetedZKConatct.
	 */
	private HashMap<String, ZKIdentifier> mSelectedNumber = new HashMap<String, ZKIdentifier>();
	/**
	 * Contacts already in the conversation, keyed by contact id as a decimal string (id 42 is key
	 * "42"). Their rows are shown ticked, locked and dimmed.
	 */
	private HashMap<String, ZKParticipant> mAddedParticipantMap = new HashMap<String, ZKParticipant>();

	/**
	 * listener must be non-null, since every selection change calls it without a check.
	 */
	public MsgContactSelectionAdapter(Context context, Cursor c, boolean autoRequery, OnAdaperItemClicked listener,
			ContactImgLoader contactImgLoader,boolean isForCreateSMS) {
		super(context, c, autoRequery, contactImgLoader);
		mAdaperItemClicked = listener;
		mIsForCreateSMS = isForCreateSMS;
	}

	/**
	 * Returns the contact's identifiers filtered for the current mode and caches them by contact
	 * id. In SMS mode only numbers classed MOBILE are kept; otherwise only Zalteria identifiers are
	 * kept. Null identifiers and empty values are always dropped, so the list can be empty. The
	 * mode is final and the cache is never cleared, so a contact's entry is computed once per
	 * adapter.
	 */
	private ArrayList<ZKIdentifier> getContactIdentifiers(ZKContact contact) {
		ArrayList<ZKIdentifier> filteredIdentifiers;
		if (mCachedIdentifiers.containsKey(contact.getContactId())) {
			filteredIdentifiers = mCachedIdentifiers.get(contact.getContactId());
		} else {
			ArrayList<ZKIdentifier> identifiers = (ArrayList<ZKIdentifier>) ZalteriaSDK.getContactsManager()
					.readIdentifiersOfContact(contact);
			filteredIdentifiers = new ArrayList<ZKIdentifier>();
			for (int i = 0; i < identifiers.size(); i++) {
				ZKIdentifier identifier = identifiers.get(i);
				if(identifier==null){
					continue;
				}
				String value = identifier.getValue();
				if (TextUtils.isEmpty(value)) {
					continue;
				}
                ZKTelephony.ZKPhoneNumberType zKPhoneNumberType = InnerAPI.getContactsManager().getPhoneNumberType(value);
				if(mIsForCreateSMS){
  					if(zKPhoneNumberType==ZKTelephony.ZKPhoneNumberType.MOBILE){
 						filteredIdentifiers.add(identifier);
 					}
 				}else{
 					if (identifier.isZalteria()) {
 						filteredIdentifiers.add(identifier);
 					}
 				}
			}
			mCachedIdentifiers.put(contact.getContactId(), filteredIdentifiers);
		}
		return filteredIdentifiers;
	}

	/**
	 * Lists one contact's usable identifiers in the popup. Each row toggles one number and writes
	 * straight into the outer adapter's selection maps and the row's checkbox.
	 */
	private class DialogListAdapter extends BaseAdapter {

		ArrayList<ZKIdentifier> mIdentifiers;
		private final ZKContact mZKContact;
		private final CheckBox mCheckBox;
		private final Dialog mDialog;

		class RowClickListener implements View.OnClickListener {

			ZKIdentifier mIdentifier;
			ZKContact mContact;

			public RowClickListener(ZKIdentifier identifier, ZKContact contact) {
				mIdentifier = identifier;
				mContact = contact;
			}

			@Override
			public void onClick(View v) {
				String mobileNo = mIdentifier.getValue();
				if (TextUtils.isEmpty(mobileNo)) {
					return;
				}
				// A number already chosen is deselected: it leaves mSelectedNumber, and its
				// identifier is removed by id from the contact's list. Once no number remains, the
				// contact entry is dropped and the box cleared.
				if (mSelectedNumber.containsKey(mobileNo)) {
					mSelectedNumber.remove(mobileNo);
					ArrayList<ZKIdentifier> identifiers = mSelcetedZKConatct.get(mZKContact.getContactId());
					if (identifiers != null) {
						for (int index = 0; index < identifiers.size(); index++) {
							if (identifiers.get(index).getIdentifierId() == mIdentifier.getIdentifierId()) {
								identifiers.remove(index);
							}
						}
						if (identifiers.size() == 0) {
							mSelcetedZKConatct.remove(mZKContact.getContactId());
							mCheckBox.setChecked(false);
						} else {
							mSelcetedZKConatct.put(mZKContact.getContactId(), identifiers);
							mCheckBox.setChecked(true);
						}
					} else {
						mCheckBox.setChecked(false);
					}
					mAdaperItemClicked.onItemRemoved(mobileNo, mZKContact.getContactId());
				} else {
					// Otherwise the number is appended to the contact's list, which is created on
					// the first pick. For example, picking two of three numbers leaves a
					// two-element list and two keys in mSelectedNumber.
					ArrayList<ZKIdentifier> identifiers = mSelcetedZKConatct.get(mZKContact.getContactId());
					if (identifiers == null) {
						identifiers = new ArrayList<ZKIdentifier>();
					}
					identifiers.add(mIdentifier);
					mSelectedNumber.put(mobileNo, mIdentifier);
					mSelcetedZKConatct.put(mZKContact.getContactId(), identifiers);
					mCheckBox.setChecked(true);
					mAdaperItemClicked.onItemAdded(mZKContact.getDisplayName(),mobileNo, mZKContact.getContactId());

				}
				// showDialog always passes a dialog, so a pick closes the popup. Without one, only
				// this popup list would refresh, because the unqualified call resolves to
				// DialogListAdapter's own method.
				if (mDialog != null) {
					mDialog.dismiss();
				} else {
					notifyDataSetChanged();
				}
			}

		}

		public DialogListAdapter(Dialog dialog,ArrayList<ZKIdentifier> identifiers, ZKContact contact, CheckBox checkBox) {
			mIdentifiers = identifiers;
			mZKContact = contact;
			mCheckBox = checkBox;
			mDialog = dialog;
		}

		@Override
		public int getCount() {
			return mIdentifiers.size();
		}

		@Override
		public Object getItem(int position) {
			return mIdentifiers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated for every position and convertView is ignored, so each row
			// gets a fresh listener bound to its own identifier.
			View mylayout = LayoutInflater.from(mContext).inflate(R.layout.number_selection_row, null);

			ZKIdentifier identifier = mIdentifiers.get(position);

			TextView bothMobileNumber = (TextView) mylayout.findViewById(R.id.profile_name);
			ImageView selectedImg = (ImageView) mylayout.findViewById(R.id.selected_item);
			bothMobileNumber.setText(identifier.getValue());

			// The tick follows mSelectedNumber, which matches by the number's text rather than by
			// identifier id.
			if (mSelectedNumber.containsKey(identifier.getValue())) {
				selectedImg.setVisibility(View.VISIBLE);
			} else {
				selectedImg.setVisibility(View.GONE);
			}
			mylayout.setOnClickListener(new RowClickListener(identifier, mZKContact));

			return mylayout;
		}
	}

	/**
	 * An empty list means the contact has nothing usable in the current mode, so an alert replaces
	 * the popup. The popup does not block: the caller's notifyDataSetChanged runs right after
	 * show, and picks are applied later by the row clicks.
	 */
	private void showDialog(ArrayList<ZKIdentifier> allMobileNumber, ZKContact contact, CheckBox checkBox) {
		
		if (allMobileNumber.size() == 0 || allMobileNumber.isEmpty()) {
			DialogUtil.showAlert(mContext, R.string.ALERT_couldnt_create_conversation);
			return;
		}
		final Dialog dialog = new Dialog(mContext);
		View layout = LayoutInflater.from(mContext).inflate(R.layout.multi_number_contact_selection_list_row, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}

		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});

		ListView listView = (ListView) dialog.findViewById(R.id.dialoglist);
		listView.setAdapter(new DialogListAdapter(dialog, allMobileNumber, contact, checkBox));
		dialog.show();
				
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// When the cursor yields no contact, the view is left untouched, so a reused view keeps
		// whatever the previous bind set.
		ZKContact contact = ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);
		if (contact == null) {
			return;
		}

		ZalteriaTextView userName = (ZalteriaTextView) view.findViewById(R.id.contact_name);
		BezelImageView contactImage = (BezelImageView) view.findViewById(R.id.contactImage);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.select_contact);
		checkBox.setButtonDrawable(new ZalteriaCheckBoxBG(mContext).getDrawable());
		
		View blockUIView = view.findViewById(R.id.dim_view);

		loadImage(contact, contactImage, cursor.getPosition());

		// Tick state comes only from mSelcetedZKConatct, so any box change made by a handler is
		// overwritten on the next bind.
		checkBox.setChecked(mSelcetedZKConatct.containsKey(contact.getContactId()));

		// The row number is the first non-null identifier, or in SMS mode the first one from the
		// same reseller. It is used only for the blocked-number check; the selection itself uses
		// getContactIdentifiers.
		String mobileNo = mMobileNumberCache.get(contact.getContactId());
		if (TextUtils.isEmpty(mobileNo)) {
			List<ZKIdentifier> identifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact);
			if (identifiers != null && identifiers.size() > 0) {
				String convID = null;
				for (int index = 0; index < identifiers.size(); index++) {
					ZKIdentifier identifier = identifiers.get(index);
					if (identifier != null) {
						if(mIsForCreateSMS){
							if (identifier.isSameReseller()) {
								convID = identifier.getValue();
								break;
							}
						} else {
							convID = identifier.getValue();
							break;
						}
					}
				}
				// With no usable number, the row is made inert. The dim view stays hidden, so the
				// row is not drawn as disabled.
				if (TextUtils.isEmpty(convID)) {
					checkBox.setClickable(false);
					view.setOnClickListener(null);
					blockUIView.setVisibility(View.GONE);
				} else {
					mMobileNumberCache.put(contact.getContactId(), convID);
					updateCheckBox(checkBox, contact, convID, blockUIView, view);
				}
			} else {
				checkBox.setClickable(false);
				view.setOnClickListener(null);
				blockUIView.setVisibility(View.GONE);
			}
		} else {
			updateCheckBox(checkBox, contact, mobileNo, blockUIView, view);
		}
		userName.setText(contact.getDisplayName());
	}

	/**
	 * Contacts not yet in the conversation get new listeners for this contact and number,
	 * replacing any left on a reused view. Added contacts are forced ticked, unclickable and
	 * dimmed; their old listeners stay, but clickability is off.
	 */
	private void updateCheckBox(CheckBox checkBox, ZKContact contact,String mobileNumber, View blockUIView, View contactRow) {
		if (!mAddedParticipantMap.containsKey(""+contact.getContactId())) {
			checkBox.setClickable(true);
			checkBox.setOnClickListener(new OnCheckBoxCheckListener(checkBox,contact,mobileNumber));
			contactRow.setOnClickListener(new ViewClickListener(checkBox, contact,mobileNumber));
			blockUIView.setVisibility(View.GONE);
		} else {
			checkBox.setChecked(true);
			checkBox.setClickable(false);
			contactRow.setClickable(false);
			blockUIView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		return LayoutInflater.from(context).inflate(R.layout.msg_select_contact_row, null);
	}

	/**
	 * Counts contacts, not numbers: one contact with two chosen numbers counts as 1.
	 */
	public int getSelctedNoOfParticipants() {
		return mSelcetedZKConatct.size();
	}

	/**
	 * Returns the live map, so any change the caller makes alters the selection directly.
	 */
	public HashMap<String, ZKIdentifier> getSelectedNumber() {
		return mSelectedNumber;
	}

	/**
	 * Builds one participant per chosen identifier, so a contact with two chosen numbers yields
	 * two participants sharing its id and name. The name is null for a contact whose checkbox
	 * listener was never built.
	 */
	public ArrayList<ZKParticipant> getSelectedParticipants() {
		ArrayList<ZKParticipant> participants = new ArrayList<ZKParticipant>();
		for (Map.Entry<Long, ArrayList<ZKIdentifier>> entry : mSelcetedZKConatct.entrySet()) {
			long contactId = entry.getKey();
			if(entry.getValue()==null){
				continue;
			}
			ArrayList<ZKIdentifier> identifiers = entry.getValue();
			if(identifiers==null){
				continue;
			}
			ZVLog.d(TAG, "identifiers.size() : "+identifiers.size());
			for (int i = 0; i < identifiers.size(); i++) {
				ZKIdentifier identifier = identifiers.get(i);
				if(identifier==null){
					continue;
				}
				ZKParticipant participant = new ZKParticipant();
				participant.setContactId(contactId);
				participant.setDisplayName(mNameCache.get(contactId));
				participant.setMobileNumber(identifier.getValue());
				ZVLog.d(TAG, "No : "+identifier.getValue()+" Name : "+mNameCache.get(contactId));
				
				participants.add(participant);
			}
		}
		return participants;
	}
	
	/**
	 * Null is replaced by an empty map. The rebind then locks every row whose contact id, as a
	 * string, is a key.
	 */
	public void setAddedParticipants(HashMap<String, ZKParticipant> addedParticipants) {
		mAddedParticipantMap = addedParticipants;
		if (mAddedParticipantMap == null) {
			mAddedParticipantMap = new HashMap<String, ZKParticipant>();
		}
		notifyDataSetChanged();
	}

	/**
	 * Handles clicks on the checkbox itself. The box has already toggled when onClick runs, so
	 * isChecked true means the user is ticking it.
	 */
	public class OnCheckBoxCheckListener implements View.OnClickListener{

		CheckBox mCheckBox;
		ZKContact mZkContact;
		String mMobileNumber;

		/**
		 * Building the listener records the contact's display name for getSelectedParticipants.
		 * The first name stored for an id is kept.
		 */
		OnCheckBoxCheckListener(CheckBox checkBox,ZKContact contact,String mobileNumber) {
			mCheckBox = checkBox;
			mZkContact = contact;
			mMobileNumber = mobileNumber;
			if (!mNameCache.containsKey(mZkContact.getContactId())) {
				mNameCache.put(mZkContact.getContactId(), mZkContact.getDisplayName());
			}
  		}

		@Override
		public void onClick(View v){
		  	
			// A blocked number stops the click and offers to unblock it. The selection is
			// unchanged either way, so the user must click again after unblocking.
			if (ZalteriaSDK.getIMManager().isPhoneNumberBlocked(mMobileNumber)) {
				DialogUtil.showAlert(mContext, Utility.getStringResource(R.string.BLOCK_list_unblock_title),
						Utility.getStringResource(R.string.BLOCK_contact_action_alert),
						Utility.getStringResource(R.string.COMMON_ok),
						() -> ZalteriaSDK.getIMManager().unblockUserPhoneNumber(mMobileNumber),
						Utility.getStringResource(R.string.COMMON_cancel), null);
				return;
			}
 			ArrayList<ZKIdentifier> identifiers = getContactIdentifiers(mZkContact);
			// A single usable identifier is toggled here directly; zero or several go to
			// showDialog, which alerts on zero. The setChecked calls only hold until the rebind,
			// where bindView resets the box from mSelcetedZKConatct.
			if (((CheckBox) v).isChecked()) {
				// checked
  				if (identifiers.size() == 1) {
					// The stored value is the cached filtered list itself, not a copy, so the
					// selection and mCachedIdentifiers share one list object.
					mSelcetedZKConatct.put(mZkContact.getContactId(), identifiers);
					mCheckBox.setChecked(false);
					mAdaperItemClicked.onItemAdded(mZkContact.getDisplayName(),identifiers.get(0).getValue(), mZkContact.getContactId());
					mSelectedNumber.put(identifiers.get(0).getValue(), identifiers.get(0));
				} else {
					showDialog(identifiers, mZkContact, mCheckBox);
				}
			} else {
 				if (identifiers.size() == 1) {
					mSelcetedZKConatct.remove(mZkContact.getContactId());
					mCheckBox.setChecked(true);
					mAdaperItemClicked.onItemRemoved(identifiers.get(0).getValue(), mZkContact.getContactId());
					mSelectedNumber.remove(identifiers.get(0).getValue());
				} else {
					showDialog(identifiers, mZkContact, mCheckBox);
				}
			}
			notifyDataSetChanged();
 		}
   	}


	/**
	 * Handles clicks on the row body. The row does not toggle the box first, so an unticked box
	 * here means the user is adding the contact.
	 */
	public class ViewClickListener implements View.OnClickListener{

		CheckBox mCheckBox;
		ZKContact mZkContact;
		String mMobileNumber;

 		ViewClickListener(CheckBox checkBox,ZKContact contact,String mobileNumber) {
			mCheckBox = checkBox;
			mZkContact = contact;
			mMobileNumber = mobileNumber;
  		}

		@Override
		public void onClick(View v) {
			ZVLog.d(TAG, "onClick");
			
			if (ZalteriaSDK.getIMManager().isPhoneNumberBlocked(mMobileNumber)) {
				DialogUtil.showAlert(mContext, Utility.getStringResource(R.string.BLOCK_list_unblock_title),
						Utility.getStringResource(R.string.BLOCK_contact_action_alert),
						Utility.getStringResource(R.string.COMMON_ok),
						() -> ZalteriaSDK.getIMManager().unblockUserPhoneNumber(mMobileNumber),
						Utility.getStringResource(R.string.COMMON_cancel), null);
				return;
			}

			// Same single-versus-popup split as the checkbox listener, with the add and remove
			// cases swapped to match the untoggled box.
			ArrayList<ZKIdentifier> identifiers = getContactIdentifiers(mZkContact);
			if (!mCheckBox.isChecked()) {
				if (identifiers.size() == 1) {
					mSelcetedZKConatct.put(mZkContact.getContactId(), identifiers);
					mCheckBox.setChecked(false);
					mAdaperItemClicked.onItemAdded(mZkContact.getDisplayName(),identifiers.get(0).getValue(), mZkContact.getContactId());
					mSelectedNumber.put(identifiers.get(0).getValue(), identifiers.get(0));
				} else {
					showDialog(identifiers, mZkContact, mCheckBox);
				}
			} else {
				// checked
				if (identifiers.size() == 1) {
					mSelcetedZKConatct.remove(mZkContact.getContactId());
					mCheckBox.setChecked(true);
					mAdaperItemClicked.onItemRemoved(identifiers.get(0).getValue(), mZkContact.getContactId());
					mSelectedNumber.remove(identifiers.get(0).getValue());
				} else {
					showDialog(identifiers, mZkContact, mCheckBox);
				}
			}
 			notifyDataSetChanged();
		}
		
	}

	/**
	 * The value is used as a contact id key. The contact's chosen numbers are dropped from
	 * mSelectedNumber too, so the dialog no longer ticks them.
	 */
	public void removeSelectedConatct(long eventId) {
		// An id not in the map changes nothing but triggers the refresh. The host listener is not
		// called here, unlike in the click paths.
		ArrayList<ZKIdentifier> identifiers = mSelcetedZKConatct.remove(eventId);
		if (identifiers != null) {
			for (ZKIdentifier identifier : identifiers) {
				mSelectedNumber.remove(identifier.getValue());
			}
		}
		notifyDataSetChanged();
	}

	public HashMap<Long, ArrayList<ZKIdentifier>> getSelectedZKContact() {
		return mSelcetedZKConatct;
	}

	/**
	 * Neither this setter nor setSelectedNumber refreshes the list, and nothing links the two
	 * maps, so visible ticks change only on the next bind. Both must stay non-null, since bind,
	 * click and getter code use them without a check.
	 */
	public void setSelectedZKContact(HashMap<Long, ArrayList<ZKIdentifier>> zkContacts) {
		mSelcetedZKConatct = zkContacts;

	}

	public void setSelectedNumber(HashMap<String, ZKIdentifier> selectedNumbers) {
		mSelectedNumber = selectedNumbers;

	}
}
