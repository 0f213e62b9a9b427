/*
 * Binds rows of a contacts cursor to row views, reading each row as an international or regular
 * contact depending on the screen passed at construction. newView inflates the row layout and
 * caches its child views in a ViewHolder set as the view's tag. bindView then resets the recycled
 * row, decides which call and message controls show from the contact and the active profile, and
 * attaches click handlers. Taps are forwarded to the ContactItemSelectedListener, which first gets
 * a chance to close an already opened item. In dual-pane mode the adapter tracks the last selected
 * contact id and redraws so the matching row appears selected.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.fragments.SubContactFragment;
import com.belbelio.android.util.MenuHelper;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.jaltebex.VykeApplication;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.ZKIntlContact;

public class ContactsListAdapter extends CursorAdapter {
	/**
	 * Read once in the constructor and reused for every row bound afterwards.
	 */
	private ZKProfile mCurrentProfile;
	private Activity mActivity;
	private SubContactFragment.CONTACT_SCREEN mCurrentScreen;
	private ContactItemSelectedListener mSelectedListener;
	private boolean mIsListMoving;

	/**
	 * Stays false unless the host is a MainMenuItemsActivity reporting dual pane; when false,
	 * bindView clears selection on every row.
	 */
	private boolean mIsDualPane = false;
	/**
	 * -1 means no contact is selected; bindView compares each row's contact id against this value.
	 */
	private long mLastSelectedContactID = -1;

	/**
	 * Both tinted drawables are built once per adapter and shared by every row that newView
	 * creates.
	 */
	private final Drawable mMsgIconDrawable = ThemeUtil.convertThemeDrawable(
			R.drawable.icon_message, Utility.getColorResource(R.color.call_msg_icon_color));
	private final Drawable mCallIconDrawable = ThemeUtil.convertThemeDrawable(
			R.drawable.icon_free_call_green_dash,
			Utility.getColorResource(R.color.call_msg_icon_color));

	public interface ContactItemSelectedListener {
		public void makeFreeCalls(ZKContact zkContact);

		public void sendMessage(ZKContact zkContact);

		public void openDeatilPage(ZKContact zkContact);

		public boolean hasOpenedItem();

		public void closeOpenedItem();

		public void updateList();
	}

	public ContactsListAdapter(final Activity activity, Cursor cursor,
			boolean autoRequery,
			SubContactFragment.CONTACT_SCREEN currentScreen,
			ContactItemSelectedListener selectedListener) {
		super(activity, cursor, autoRequery);
		mCurrentScreen = currentScreen;
		mActivity = activity;
		mSelectedListener = selectedListener;
		mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
		if (mActivity instanceof MainMenuItemsActivity) {
			mIsDualPane = ((MainMenuItemsActivity) mActivity).isDualPane();
		}
	}

	private boolean isListMoving() {
		return mIsListMoving;
	}

	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {
		ZVLog.d("MM", "bindView");

		final ZKContact contact;
		// International rows are read through the inner API, giving a ZKIntlContact, which the
		// delete handler below checks for.
		if (mCurrentScreen == SubContactFragment.CONTACT_SCREEN.INTERNATIONAL) {
			contact = InnerAPI.getContactsManager().readIntlContactFromCursor(cursor);
		} else {
			contact = ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);
		}
		final ViewHolder holder = (ViewHolder) view.getTag();

		// Rows are recycled, so these elements are reset on each bind; nothing later in bindView
		// shows them again.
		holder.contactImage.setImageBitmap(null);
		holder.contactImage.setVisibility(View.GONE);
		holder.amoutTextView.setVisibility(View.GONE);
		holder.imgMobileLayout.setVisibility(View.GONE);
		holder.mobileImV.setVisibility(View.GONE);

		// Call and message buttons appear only for Zalteria users on a SIM profile, and messaging
		// also needs the same reseller. A null profile hides both.
		if (contact.isZalteriaUser()) {
			if (mCurrentProfile != null && mCurrentProfile.isSimProfile()) {
				holder.imgFreeCallLayout.setVisibility(View.VISIBLE);

				if (!contact.isSameReseller()) {
					holder.imgMessageLayout.setVisibility(View.GONE);
				} else {
					holder.imgMessageLayout.setVisibility(View.VISIBLE);
				}

			} else {
				holder.imgMessageLayout.setVisibility(View.GONE);
				holder.imgFreeCallLayout.setVisibility(View.GONE);
			}

		} else {
			holder.imgMessageLayout.setVisibility(View.GONE);
			holder.imgFreeCallLayout.setVisibility(View.GONE);
		}

		// Listeners are replaced on every bind so a recycled row's taps act on the contact it now
		// shows, not the one it showed before.
		holder.imgFreeCallLayout.setOnClickListener(new OnRowItemClickListener(SubContactFragment.ROW_ITEM.FREE, contact));
		holder.imgMessageLayout.setOnClickListener(new OnRowItemClickListener(SubContactFragment.ROW_ITEM.MESSAGE, contact));
		holder.conDetailLayout.setOnClickListener(new OnRowItemClickListener(SubContactFragment.ROW_ITEM.DETAIL, contact));
		holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectedListener.closeOpenedItem();
				// For international contacts the tap only closes the opened item; other contacts
				// are deleted by id through the content resolver and the listener is asked to
				// refresh the list.
				if (!(contact instanceof ZKIntlContact)) {
					ContentResolver resolver = VykeApplication.getApplication()
							.getContentResolver();
					Utility.deleteContact(resolver, contact.getContactId());
					mSelectedListener.updateList();

				}
			}
		});

		holder.tvContactName.setText(contact.getDisplayName());

		// For example, with mLastSelectedContactID 42, the row for contact 42 gets all four
		// layouts selected and every other row gets them deselected.
		if (mIsDualPane) {
			holder.conDetailLayout.setSelected(mLastSelectedContactID == contact
					.getContactId());
			holder.imgFreeCallLayout.setSelected(mLastSelectedContactID == contact
					.getContactId());
			holder.imgMessageLayout.setSelected(mLastSelectedContactID == contact
					.getContactId());
			holder.imgMobileLayout.setSelected(mLastSelectedContactID == contact
					.getContactId());
		} else {
			holder.conDetailLayout.setSelected(false);
			holder.imgFreeCallLayout.setSelected(false);
			holder.imgMessageLayout.setSelected(false);
			holder.imgMobileLayout.setSelected(false);
		}
	}

	public void listMoving() {
		mIsListMoving = true;
	}

	public void listMovingStoped() {
		mIsListMoving = false;
	}

	@SuppressLint("InflateParams")
    @Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent, so the root's layout params from the parent are not applied;
		// the annotation above silences that lint warning.
		View contactView = LayoutInflater.from(context).inflate(
				R.layout.contact_screen_group_row, null);
		ViewHolder holder = new ViewHolder();

		holder.freeIcon = (ImageView) contactView.findViewById(R.id.imgFreeCall);
		// The call icon is set visible once here; bindView toggles only its containing layout.
		holder.freeIcon.setVisibility(View.VISIBLE);
		holder.freeIcon.setImageDrawable(mCallIconDrawable);
		holder.freeMsgIcon = (ImageView) contactView.findViewById(R.id.imgMessage);
		holder.freeMsgIcon.setImageDrawable(mMsgIconDrawable);
		holder.amoutTextView = (TextView) contactView
				.findViewById(R.id.tvAmountPerCall);
		holder.tvContactName = (TextView) contactView
				.findViewById(R.id.tvContactName);
		holder.contactImage = (ImageView) contactView
				.findViewById(R.id.contactImage);
		holder.mobileImV = (ImageView) contactView.findViewById(R.id.imgMobile);
		holder.imgMessageLayout = (LinearLayout) contactView
				.findViewById(R.id.imgMessageLayout);
		holder.imgFreeCallLayout = (LinearLayout) contactView
				.findViewById(R.id.imgFreeCallLayout);
		holder.imgMobileLayout = (LinearLayout)contactView.findViewById(R.id.imgMobileLayout);
		holder.deleteLayout = (LinearLayout) contactView
				.findViewById(R.id.delete_btn_container);
		holder.conDetailLayout = (LinearLayout) contactView
				.findViewById(R.id.contactdetaillayout);
		
		// bindView reads this tag back and casts it, so it relies on each row view having been
		// created by this method.
		contactView.setTag(holder);
		return contactView;
	}

	/**
	 * Redraws only when the id changes; for example, setting 42 twice in a row triggers one
	 * notifyDataSetChanged.
	 */
	public void setLastSelectedContactId(long lastSelectedId) {
		long oldId = mLastSelectedContactID;
		mLastSelectedContactID = lastSelectedId;
		if (oldId != mLastSelectedContactID) {
			notifyDataSetChanged();
		}
	}

	static class ViewHolder {

		ImageView contactImage;
		ImageView freeIcon, freeMsgIcon, mobileImV;
		TextView tvContactName;
		TextView amoutTextView;
		TextView freeCallText;
		LinearLayout imgMessageLayout;
		LinearLayout imgFreeCallLayout;
		LinearLayout imgMobileLayout;
		LinearLayout deleteLayout;
		LinearLayout conDetailLayout;
	}

	/**
	 * Holds the contact and the tapped control captured when the row was bound, so the action runs
	 * on that contact.
	 */
	private class OnRowItemClickListener implements View.OnClickListener {
		private ZKContact mContact;
		private SubContactFragment.ROW_ITEM mItem;

		public OnRowItemClickListener(SubContactFragment.ROW_ITEM item, ZKContact contact) {
			mItem = item;
			mContact = contact;
		}

		@Override
		public void onClick(View v) {

			// When an item is open, a tap only closes it and runs no action; the user must tap
			// again to act.
			if (mSelectedListener.hasOpenedItem()) {
				mSelectedListener.closeOpenedItem();
			} else {
				switch (mItem) {
				// A free call leaves the selected id unchanged, unlike message and detail.
				case FREE:

					mSelectedListener.makeFreeCalls(mContact);

					break;
				case MESSAGE:
					mSelectedListener.sendMessage(mContact);
					// In dual pane the message or detail view opens beside the list, so the tapped
					// contact becomes the highlighted row.
					if (mIsDualPane) {
						mLastSelectedContactID = mContact.getContactId();
						notifyDataSetChanged();
					}
					break;

				case DETAIL:
					mSelectedListener.openDeatilPage(mContact);
					if (mIsDualPane) {
						mLastSelectedContactID = mContact.getContactId();
						notifyDataSetChanged();
					}
					break;
				case MORE:
					// Shows the contact's menu anchored to the tapped view.
					MenuHelper.INSTANCE.contactListMenuHelper(v, mContact);
					break;
				}
			}
		}
	}
}
