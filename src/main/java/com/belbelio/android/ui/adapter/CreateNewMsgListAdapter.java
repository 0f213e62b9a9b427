/*
 * Backs a contact picker for a new message, where each cursor row is a contact that can add one or
 * more mobile numbers to the recipient set. bindView reads the contact and ticks its checkbox from
 * the static selection maps. It installs the row and checkbox click listeners only when it finds a
 * number to show. A click either toggles a single-number contact at once or opens a popup of its
 * numbers, whose rows add or remove one number at a time. Each change updates mSelcetedZKConatct
 * and mSelectedNumber together and reports through OnAdaperItemClicked, and
 * getSelectedParticipants later turns the selection into participants named from mNameCache.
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

public class CreateNewMsgListAdapter extends ContactBaseAdapter {
    private static final String TAG = CreateNewMsgListAdapter.class.getName();
    /**
     * Static, so the selection is shared by every instance and outlives any one adapter until
     * clearList runs. It maps a contact id to the identifiers chosen for that contact.
     */
    private static HashMap<Long, ArrayList<ZKIdentifier>> mSelcetedZKConatct = new HashMap<Long, ArrayList<ZKIdentifier>>();
    /**
     * Static index of chosen numbers keyed by the number text, which the popup reads to tick its
     * rows. It must stay in step with mSelcetedZKConatct, so each add or remove path below touches
     * both maps.
     */
    private static HashMap<String, ZKIdentifier> mSelectedNumber = new HashMap<String, ZKIdentifier>();
    /**
     * Per-adapter cache of the number that made a row clickable. Only non-empty numbers are
     * stored, so a contact without one is read from the SDK again on every bind.
     */
    private HashMap<Long, String> mMobileNumberCache = new HashMap<Long, String>();
    /**
     * Filled when an OnCheckBoxCheckListener is built and read by getSelectedParticipants for
     * display names.
     */
    private HashMap<Long, String> mNameCache = new HashMap<Long, String>();
    private HashMap<Long, ArrayList<ZKIdentifier>> mCachedIdentifiers = new HashMap<Long, ArrayList<ZKIdentifier>>();

    private OnAdaperItemClicked mAdaperItemClicked;
    /**
     * Picks the filters used: isSameReseller in getContactIdentifiers and isZalteria in bindView.
     */
    private boolean mIsForZalteriaContact;

    public CreateNewMsgListAdapter(Context context, Cursor c, boolean autoRequery, OnAdaperItemClicked listener, ContactImgLoader imageLoader,
                                   boolean isForZalteriaContact) {
        super(context, c, autoRequery, imageLoader);
        mAdaperItemClicked = listener;
        mIsForZalteriaContact = isForZalteriaContact;
    }

    /**
     * Resets the shared selection for all instances; the per-adapter caches are kept.
     */
    public static void clearList() {
        mSelcetedZKConatct.clear();
        mSelectedNumber.clear();
    }

    /**
     * Returns the contact's non-empty MOBILE identifiers, cached by contact id. With
     * mIsForZalteriaContact set, only those where isSameReseller() is true are kept. The result can
     * be empty, and an empty result is cached too.
     */
    private ArrayList<ZKIdentifier> getContactIdentifiers(ZKContact zkContact) {
        ArrayList<ZKIdentifier> contactIdentifiers = null;
        if (mCachedIdentifiers.containsKey(zkContact.getContactId())) {
            contactIdentifiers = mCachedIdentifiers.get(zkContact.getContactId());
        } else {
            // The cast needs the returned list to be an ArrayList; any other List type throws
            // ClassCastException here.
            ArrayList<ZKIdentifier> identfiers = (ArrayList<ZKIdentifier>) ZalteriaSDK.getContactsManager().readIdentifiersOfContact(zkContact);
            ArrayList<ZKIdentifier> identifierVector = new ArrayList<ZKIdentifier>();
            for (int index = 0; index < identfiers.size(); index++) {
                ZKIdentifier identifier = identfiers.get(index);
                if (identifier != null) {
                    String identifierValue = identifier.getValue();
                    if (!TextUtils.isEmpty(identifierValue) && ((mIsForZalteriaContact && identifier.isSameReseller()) || !mIsForZalteriaContact)) {
                        if (InnerAPI.getContactsManager().getPhoneNumberType(identifierValue) == ZKTelephony.ZKPhoneNumberType.MOBILE) {
                            identifierVector.add(identifier);
                        }
                    }
                }
            }
            mCachedIdentifiers.put(zkContact.getContactId(), identifierVector);
            contactIdentifiers = identifierVector;
        }
        return contactIdentifiers;
    }

    /**
     * Opens a title-less popup listing contactIdentifiers, closed by back or by a touch outside.
     * requestWindowFeature has to come before setContentView, because Android rejects window
     * features once content is set, and dialog.findViewById finds the list only after the content
     * view is in place.
     */
    private void showDialog(ArrayList<ZKIdentifier> contactIdentifiers, ZKContact zKContact, CheckBox checkBox) {
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dialogView = inflater.inflate(R.layout.multi_number_contact_selection_list_row, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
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
        DialogListAdapter adapter = new DialogListAdapter(dialog, contactIdentifiers, zKContact, checkBox);
        listView.setAdapter(adapter);
        dialog.show();
    }

    /**
     * Popup rows: one per identifier, ticked when its number is in mSelectedNumber, and each tap
     * toggles that number for the contact and updates the contact's list checkbox.
     */
    private class DialogListAdapter extends BaseAdapter {

        ArrayList<ZKIdentifier> mIdentifiers;
        private ZKContact mZKContact;
        private CheckBox mCheckBox;
        private Dialog mDialog;

        public DialogListAdapter(Dialog dialog, ArrayList<ZKIdentifier> contactIdentifiers, ZKContact zKContact, CheckBox checkBox) {
            mIdentifiers = contactIdentifiers;
            mZKContact = zKContact;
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
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // A fresh row is inflated on every call, so convertView is not reused.
            View rowView = inflater.inflate(R.layout.number_selection_row, null);
            ZKIdentifier identifier = mIdentifiers.get(position);
            TextView rowTextView = (TextView) rowView.findViewById(R.id.profile_name);
            ImageView rowSelection = (ImageView) rowView.findViewById(R.id.selected_item);
            rowTextView.setText(identifier.getValue());
            if (mSelectedNumber.containsKey(identifier.getValue()))
                rowSelection.setVisibility(View.VISIBLE);
            else
                rowSelection.setVisibility(View.GONE);
            rowView.setOnClickListener(new RowClickListener(identifier, mZKContact));
            return rowView;
        }

        class RowClickListener implements View.OnClickListener {

            ZKIdentifier mIdentifier;
            ZKContact mContact;

            public RowClickListener(ZKIdentifier identifier, ZKContact contact) {
                mIdentifier = identifier;
                mContact = contact;
            }

            @Override
            public void onClick(View v) {
                String number = mIdentifier.getValue();
                // An empty number cannot be a key in mSelectedNumber, so such a tap changes
                // nothing.
                if (TextUtils.isEmpty(number)) {
                    return;
                }

                // A ticked number is being deselected: it is dropped from the number index and
                // from the contact's list.
                if (mSelectedNumber.containsKey(number)) {
                    mSelectedNumber.remove(number);
                    ArrayList<ZKIdentifier> identifiers = mSelcetedZKConatct.get(mZKContact.getContactId());
                    if (identifiers != null) {
                        for (int index = 0; index < identifiers.size(); index++) {
                            // Matches by identifier id rather than by value, since the list holds
                            // identifier objects.
                            if (identifiers.get(index).getIdentifierId() == mIdentifier.getIdentifierId()) {
                                identifiers.remove(index);
                            }
                        }
                        // When the last number goes, the contact entry is dropped and the checkbox
                        // cleared, so getSelctedNoOfParticipants stops counting it. Otherwise the
                        // shortened list is put back and the box stays ticked.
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
                    // The listener hears of the removal in all three branches.
                    mAdaperItemClicked.onItemRemoved(number, mZKContact.getContactId());
                } else {
                    // Adding appends to the contact's existing list or starts one. Choosing two of
                    // three numbers leaves one map entry whose list has size 2.
                    ArrayList<ZKIdentifier> identifiers = mSelcetedZKConatct.get(mZKContact.getContactId());
                    if (identifiers == null)
                        identifiers = new ArrayList<ZKIdentifier>();
                    identifiers.add(mIdentifier);
                    mSelectedNumber.put(number, mIdentifier);
                    mSelcetedZKConatct.put(mZKContact.getContactId(), identifiers);
                    mCheckBox.setChecked(true);
                    mAdaperItemClicked.onItemAdded(mZKContact.getDisplayName(), number, mZKContact.getContactId());

                }
                // showDialog always passes its dialog, so a tap closes the popup after one change.
                if (mDialog != null)
                    mDialog.dismiss();
                else
                    notifyDataSetChanged();
            }
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Passed to loadImage along with the view.
        int position = cursor.getPosition();
        ZKContact zkContact = ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);
        // Returns before any view is touched when the cursor row yields no contact.
        if (zkContact == null)
            return;
        ZalteriaTextView nameText = (ZalteriaTextView) view.findViewById(R.id.contact_name);
        BezelImageView contactImage = (BezelImageView) view.findViewById(R.id.contactImage);
        CheckBox iscontactSelected = (CheckBox) view.findViewById(R.id.select_contact);
        // A new drawable is built on every bind.
        iscontactSelected.setButtonDrawable(new ZalteriaCheckBoxBG(mContext).getDrawable());
        View hidingView = view.findViewById(R.id.dim_view);
        hidingView.setVisibility(View.GONE);
        loadImage(zkContact, contactImage, position);
        // The checked state comes from the static map on every bind, so a recycled view or a
        // rebind after notifyDataSetChanged shows the current selection rather than what its last
        // click set.
        if (mSelcetedZKConatct.containsKey(zkContact.getContactId())) {
            iscontactSelected.setChecked(true);
        } else {
            iscontactSelected.setChecked(false);
        }
        // A cached number skips the SDK read and goes straight to wiring the listeners.
        String contactNumber = mMobileNumberCache.get(zkContact.getContactId());
        if (!TextUtils.isEmpty(contactNumber)) {
            updateCheckBox(iscontactSelected, zkContact, contactNumber, view);
        } else {
            // Takes the first non-null identifier. With mIsForZalteriaContact set, it takes the first
            // where isZalteria() is true. This filter differs from getContactIdentifiers, which uses
            // isSameReseller() and keeps only MOBILE numbers.
            List<ZKIdentifier> allIdentifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(zkContact);
            // A null or empty identifier list leaves the row and its checkbox unclickable.
            if (allIdentifiers != null && allIdentifiers.size() > 0) {
                String mobileNumber = null;
                for (int index = 0; index < allIdentifiers.size(); index++) {
                    ZKIdentifier identifier = allIdentifiers.get(index);
                    if (identifier != null) {
                        if (!mIsForZalteriaContact) {
                            mobileNumber = identifier.getValue();
                            break;
                        } else {
                            if (identifier.isZalteria()) {
                                mobileNumber = identifier.getValue();
                                break;
                            } else {
                                continue;
                            }
                        }

                    }
                }
                // Only a non-empty value is cached and makes the row selectable.
                if (!TextUtils.isEmpty(mobileNumber)) {
                    mMobileNumberCache.put(zkContact.getContactId(), mobileNumber);
                    updateCheckBox(iscontactSelected, zkContact, mobileNumber, view);
                } else {
                    iscontactSelected.setClickable(false);
                    view.setClickable(false);
                }
            } else {
                iscontactSelected.setClickable(false);
                view.setClickable(false);
            }
        }
        nameText.setText(zkContact.getDisplayName());
    }

    /**
     * Listeners are rebuilt on each bind so they hold this row's contact; a recycled view would
     * otherwise act on the previous one. Building OnCheckBoxCheckListener also records the display
     * name in mNameCache.
     */
    private void updateCheckBox(CheckBox iscontactSelected, ZKContact zkContact, String contactNumber, View view) {
        iscontactSelected.setClickable(true);
        iscontactSelected.setOnClickListener(new OnCheckBoxCheckListener(iscontactSelected, zkContact, contactNumber));
        view.setOnClickListener(new ViewClickListener(iscontactSelected, zkContact, contactNumber));
    }

    /**
     * Handles a tap on the row body. The checkbox has not toggled, so its current state tells
     * whether the tap selects or deselects.
     */
    public class ViewClickListener implements View.OnClickListener {
        CheckBox mCheckBox;
        ZKContact mZkContact;
        String mMobileNumber;

        ViewClickListener(CheckBox checkBox, ZKContact zkContact, String mobileNumber) {
            mCheckBox = checkBox;
            mZkContact = zkContact;
            mMobileNumber = mobileNumber;
        }

        @Override
        public void onClick(View view) {
            ZVLog.d(TAG, "onClick");
            ArrayList<ZKIdentifier> identifiers = getContactIdentifiers(mZkContact);
            // Unchecked, so this selects. With exactly one mobile number the contact is stored
            // directly, and the setChecked(false) is replaced when notifyDataSetChanged rebinds
            // the row and ticks it from the map. Any other count, zero included, opens the popup
            // instead.
            if (!mCheckBox.isChecked()) {
                ZVLog.d(TAG, "identifiers.size() false : " + identifiers.size());
                if (identifiers.size() == 1) {
                    // Stores the list returned by getContactIdentifiers.
                    mSelcetedZKConatct.put(mZkContact.getContactId(), identifiers);
                    mCheckBox.setChecked(false);
                    mAdaperItemClicked.onItemAdded(mZkContact.getDisplayName(), identifiers.get(0).getValue(), mZkContact.getContactId());
                    mSelectedNumber.put(identifiers.get(0).getValue(), identifiers.get(0));

                } else {
                    showDialog(identifiers, mZkContact, mCheckBox);
                }
            } else {
                ZVLog.d(TAG, "identifiers.size() true : " + identifiers.size());
                // Checked with a single number: the contact entry and its number are removed
                // together.
                if (identifiers.size() == 1) {
                    mSelcetedZKConatct.remove(mZkContact.getContactId());
                    mCheckBox.setChecked(true);
                    mAdaperItemClicked.onItemRemoved(identifiers.get(0).getValue(), mZkContact.getContactId());
                    mSelectedNumber.remove(identifiers.get(0).getValue());
                } else {
                    showDialog(identifiers, mZkContact, mCheckBox);
                }
            }
            // Rebinds the visible rows so their checkboxes reflect the updated maps.
            notifyDataSetChanged();
        }

    }

    /**
     * Handles a tap on the checkbox itself. Android toggles a CheckBox before onClick runs, so
     * isChecked gives the new state: true means the user just ticked it.
     */
    public class OnCheckBoxCheckListener implements View.OnClickListener {
        CheckBox mCheckBox;
        ZKContact mZkContact;
        String mMobileNumber;

        OnCheckBoxCheckListener(CheckBox checkBox, ZKContact zkContact, String mobileNumber) {
            mCheckBox = checkBox;
            mZkContact = zkContact;
            mMobileNumber = mobileNumber;
            // Keeps the first name cached for this contact id.
            if (!mNameCache.containsKey(mZkContact.getContactId()))
                mNameCache.put(mZkContact.getContactId(), mZkContact.getDisplayName());
        }

        @Override
        public void onClick(View view) {
            ArrayList<ZKIdentifier> identifiers = getContactIdentifiers(mZkContact);
            if (((CheckBox) view).isChecked()) {
                if (identifiers.size() == 1) {
                    mSelcetedZKConatct.put(mZkContact.getContactId(), identifiers);
                    mCheckBox.setChecked(false);
                    mAdaperItemClicked.onItemAdded(mZkContact.getDisplayName(), identifiers.get(0).getValue(), mZkContact.getContactId());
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
     * Counts contacts, not numbers: a contact with two chosen numbers counts 1 here but yields 2
     * participants from getSelectedParticipants.
     */
    public int getSelctedNoOfParticipants() {
        return mSelcetedZKConatct.size();
    }

    /**
     * Builds one participant per non-null chosen identifier, carrying the contact id, the number
     * and the name from mNameCache, which is null for an id never cached. Order follows HashMap
     * iteration, which is not defined.
     */
    public ArrayList<ZKParticipant> getSelectedParticipants() {
        ArrayList<ZKParticipant> participants = new ArrayList<ZKParticipant>();
        for (Map.Entry<Long, ArrayList<ZKIdentifier>> entry : mSelcetedZKConatct.entrySet()) {
            long id = entry.getKey();
            if (entry.getValue() == null)
                continue;
            ArrayList<ZKIdentifier> identifiers = entry.getValue();
            if (identifiers == null)
                continue;
            ZVLog.d(TAG, "identifiers.size() : " + identifiers.size());
            for (int index = 0; index < identifiers.size(); index++) {
                ZKIdentifier identifier = identifiers.get(index);
                if (identifier != null) {
                    ZKParticipant participant = new ZKParticipant();
                    participant.setContactId(id);
                    participant.setDisplayName(mNameCache.get(id));
                    participant.setMobileNumber(identifier.getValue());
                    ZVLog.d(TAG, "No : " + identifier.getValue() + " Name : " + mNameCache.get(id));
                    participants.add(participant);
                }
            }
        }
        return participants;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater layoutFactory = LayoutInflater.from(context);
        // Inflates without a parent; bindView fills in the row.
        return layoutFactory.inflate(R.layout.msg_select_contact_row, null);
    }

    /**
     * Removes the contact-id entry and that contact's chosen numbers from mSelectedNumber, so the
     * popup no longer ticks them.
     */
    public void removeSelectedConatct(long conatctId) {
        ArrayList<ZKIdentifier> identifiers = mSelcetedZKConatct.remove(conatctId);
        if (identifiers != null) {
            for (ZKIdentifier identifier : identifiers)
                mSelectedNumber.remove(identifier.getValue());
        }
        notifyDataSetChanged();
    }

    /**
     * Called on each add or remove from a row, checkbox or popup; onItemAdded gets the display
     * name, number and contact id.
     */
    public interface OnAdaperItemClicked {
        public void onItemAdded(String name, String number, long id);

        public void onItemRemoved(String number, long id);
    }

}
