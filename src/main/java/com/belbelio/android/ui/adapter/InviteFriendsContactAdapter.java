/*
 * Lists contacts from a cursor as rows with checkboxes. Each bind reads the contact through the
 * SDK contacts manager, classifies its number as mobile or not, and caches the result per contact
 * id in a static map shared by all instances. Non-mobile contacts get a disabled checkbox and no
 * click handling. Selection is owned by OnListItemActionsListener: binding asks isSelected, and a
 * click calls onSelected or onRemoved and then rebinds the list.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.belbelio.android.R;
import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaCheckBoxBG;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.HashMap;
import java.util.Map;

public class InviteFriendsContactAdapter extends CursorAdapter {

	/**
	 * Static, so it is shared by every instance and lasts for the life of the process; each
	 * contact id is classified only once.
	 */
	private static Map<Long, Boolean> mLandLineHash = new HashMap<Long, Boolean>();
	private OnListItemActionsListener mActionsListener;
	private ContactImgLoader mContactImgLoader;

	public InviteFriendsContactAdapter(final Context context, Cursor c, boolean autoRequery, OnListItemActionsListener mActionsListener) {
		super(context, c, autoRequery);
		this.mActionsListener = mActionsListener;
	}


	public static interface OnListItemActionsListener {
		void onSelected(long contactId);

		boolean isSelected(long contactId);

		void onRemoved(long contactId);
	}

	/**
	 * A missing entry counts as not a landline, so contacts that have not been classified yet are
	 * treated as mobile.
	 */
	public static boolean isLandLine(long contactId) {
		Boolean isLandline = mLandLineHash.get(contactId);
		if (isLandline != null && isLandline) return true;
		return false;
	}

	/**
	 * bindView only classifies ids that are absent from the map, so a value stored here is not
	 * overwritten by a later bind.
	 */
	public static void setLandLine(long contactId, boolean isLandline) {
		mLandLineHash.put(contactId, isLandline);
	}

	@SuppressLint("InflateParams")
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.invite_friend_row, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ZKContact contact = ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);

		// The cursor projection must place the phone number at column index 3.
		String rawNumber = cursor.getString(3);//Contact Number
		// Any number type other than MOBILE, including an unrecognised type, is stored as a
		// landline.
		if (!mLandLineHash.containsKey(contact.getContactId())) {
			if (InnerAPI.getContactsManager().getPhoneNumberType(rawNumber) != ZKTelephony.ZKPhoneNumberType.MOBILE) {
				mLandLineHash.put(contact.getContactId(), true);
			} else {
				mLandLineHash.put(contact.getContactId(), false);
			}
		}

		TextView tvName = (ZalteriaTextView) view.findViewById(R.id.contact_name);
		CheckBox checkBox = view.findViewById(R.id.select_contact);
		checkBox.setButtonDrawable(new ZalteriaCheckBoxBG(mContext).getDrawable());
		View view_Dim = view.findViewById(R.id.dim_view);
		view_Dim.setVisibility(View.GONE);
		// The checked state comes from the listener on every bind because recycled rows keep their
		// previous row's state.
		if (mActionsListener.isSelected(contact.getContactId())) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}

		tvName.setText(contact.getDisplayName());

		Boolean isLandline = mLandLineHash.get(contact.getContactId());
		// Both listeners are cleared so a view recycled from a mobile row does not keep that row's
		// click handler.
		if (isLandline != null && isLandline) {
			view.setOnClickListener(null);
			checkBox.setOnClickListener(null);
			checkBox.setEnabled(false);
		} else {
			checkBox.setEnabled(true);
			// The row and the checkbox each get their own listener, and both toggle the same
			// contact id.
			view.setOnClickListener(new OnItemClickListener(contact.getContactId(), rawNumber));
			checkBox.setOnClickListener(new OnItemClickListener(contact.getContactId(), rawNumber));
		}
	}

	/**
	 * Toggles this contact's selection through the outer adapter's listener.
	 */
	private class OnItemClickListener implements View.OnClickListener {

		private long mContactId;
		private String mNumber;

		public OnItemClickListener(long contactId, String number) {
			mContactId = contactId;
			mNumber = number;
		}

		@Override
		public void onClick(View v) {

			if (mActionsListener.isSelected(mContactId)) {
				mActionsListener.onRemoved(mContactId);
			} else {
				mActionsListener.onSelected(mContactId);
			}
			// Rebinding makes each checkbox show the selection state the listener now reports.
			notifyDataSetChanged();
		}
	}


}
