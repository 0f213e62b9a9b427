/*
 * Binds each call-log cursor row to a recent-call row view. bindView reads a ZKCallLog from the
 * cursor, and getRecentRow fills in the call-type label and icon, the name, the optional number,
 * the sub-call count and three click handlers. Contact data for each number comes from the phone's
 * contacts provider and is kept in mCacheDeatils until clearCache is called. Every click handler
 * first asks the listener whether an item is open and, if so, only closes it.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.util.MenuHelper;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.TimeUtils;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKCallHistoryManager;
import com.zalteria.sdk.android.ZKCallLog;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.HashMap;

public class RecentCallListAdapter extends ContactBaseAdapter {

    /**
     * Keyed by the raw call-log value (getValue), not the normalized one. Entries are added in
     * getRecentRow and removed only by clearCache, so contact edits made after a lookup are not
     * shown until the cache is cleared.
     */
    private HashMap<String, CustomDetail> mCacheDeatils = new HashMap<String, CustomDetail>();

    /**
     * Built once in the constructor and tinted with the free-call colour. FREE rows reuse these
     * drawables, while other rows use the untinted resources.
     */
    private Drawable mIncomingThemeDrawable;

    private Drawable mOutGoingThemeDrawable;

    private final LayoutInflater mLayoutInflater;

    private final ZKCallHistoryManager mCallHistoryManager;

    /**
     * Host callbacks. hasOpenedItem and closeOpenedItem let each click in this adapter dismiss an
     * open item instead of acting on the tap.
     */
    public interface RecentCallItemSelectedListener {

        void makeCall(String num, String name, boolean isPstn);

        void moveToSMS(long contactId, String name, String phoneNumber);
        
        void moveToChat(long contactId, String name, String phoneNumber);

        void moveToNewContact(String number);

        boolean hasOpenedItem();

        void closeOpenedItem();

        void updateList();
    }

    private Context mContext;

    private RecentCallItemSelectedListener mSelectedListener;

    public RecentCallListAdapter(Context context, Cursor cursor, boolean hasBatchUpdate, RecentCallItemSelectedListener listener,
            ContactImgLoader contactImageLoader) {
        super(context, cursor, hasBatchUpdate, contactImageLoader);
        mContext = context;
        mOutGoingThemeDrawable = ThemeUtil.convertThemeDrawable(R.drawable.icon_outgoing, Utility.getColorResource(R.color.recent_call_free_color));

        mIncomingThemeDrawable = ThemeUtil.convertThemeDrawable(R.drawable.icon_incoming, Utility.getColorResource(R.color.recent_call_free_color));

        mCallHistoryManager = ZalteriaSDK.getCallHistoryManager();
        mSelectedListener = listener;
        mLayoutInflater = LayoutInflater.from((mContext));
    }

    /**
     * Result of a contact lookup. id is -1 when the number matches no contact.
     * hasMoreMultipleNumber is set when the matched contact has more than one phone row.
     */
    private class CustomDetail {
        boolean hasMoreMultipleNumber;

        long id;

        String name;

    }

    /**
     * The row is inflated with no parent, and the annotation silences the lint warning about that.
     */
    @SuppressLint("InflateParams")
    private View getListRow() {
        return mLayoutInflater.inflate(R.layout.recent_call_row, null);
    }

    private View.OnClickListener getRowOnClickListener(final Context context) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSelectedListener.hasOpenedItem()) {
                    mSelectedListener.closeOpenedItem();
                    return;
                }
                // The tag is the ZKCallLog set on the row in getRecentRow. The call goes to the
                // normalized number, and PSTN-ness is taken from the log's destination type.
                ZKCallLog callLog = (ZKCallLog) v.getTag();
                boolean isPSTN = callLog.getDestinationType().isPSTN();
                final String dial_no = callLog.getNormalizedValue();
                mSelectedListener.makeCall(dial_no, callLog.getDisplayName(), isPSTN);

            }
        };

    }

    /**
     * Returns null for an empty number, a missing context or missing contacts-read permission.
     * Otherwise it runs a PhoneLookup query and, on a match, a second query over the contact's
     * phone rows.
     */
    private CustomDetail getContactDetails(String number) {

        if (TextUtils.isEmpty(number) || mContext == null) {
            return null;
        }

        if (!PermissionUtil.hasContactsReadPermission(mContext)) {
            return null;
        }

        String[] phoneLookupProjection = { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };

        // Uri.encode escapes the number so characters such as + or # stay inside the filter path
        // segment.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        if (contactUri == null) {
            return null;
        }
        CustomDetail cd = new CustomDetail();
        cd.hasMoreMultipleNumber = false;
        Cursor cursor = mContext.getContentResolver().query(contactUri, phoneLookupProjection, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            cd = new CustomDetail();
            // _ID is read as a string and parsed to a long. The column index is resolved by name
            // from the lookup projection.
            cd.id = Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
            cd.name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER };

            // This counts every phone row of the matched contact. For example, a contact with a
            // mobile and a work number gives a count of 2, which sets the flag so the row shows
            // which of the numbers was called.
            Cursor emails = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(cd.id) }, null);

            if (emails != null) {
                if (emails.getCount() > 1) {
                    cd.hasMoreMultipleNumber = true;

                }
                emails.close();
            }

        } else {
            cd.id = -1;
        }
        // The lookup cursor is closed on both the match and no-match paths.
        if (cursor != null) {
            cursor.close();
        }
        return cd;
    }

    /**
     * Fills a possibly recycled row. Every view whose state depends on the log is set on each
     * bind, so nothing from a previous row carries over.
     */
    private void getRecentRow(View v, final ZKCallLog result, final Context context, final Cursor cursor) {

        BezelImageView profileicon = (BezelImageView) v.findViewById(R.id.recent_call_row_contactimv);
        View recentCallRow = (LinearLayout) v.findViewById(R.id.recent_call_main_row);

        View deleteBtnContainer = (LinearLayout) v.findViewById(R.id.delete_btn_container);

        TextView tv_name = (ZalteriaTextView) v.findViewById(R.id.recent_call_row_contact_name_tv);
        ZalteriaTextView tv_time = (ZalteriaTextView) v.findViewById(R.id.recent_call_row_call_count_tv);
        TextView call_type = (ZalteriaTextView) v.findViewById(R.id.recent_call_row_calltypetv);
        ZalteriaTextView tv_number = (ZalteriaTextView) v.findViewById(R.id.recent_call_row_number_tv);
        ImageView imageView = (ImageView) v.findViewById(R.id.recent_call_row_calltypeimv);

        TextView tv_date = (ZalteriaTextView) v.findViewById(R.id.recent_call_row_calldatetv);
        LinearLayout addInfoLayout = (LinearLayout) v.findViewById(R.id.recent_call_rowadd_contact_layout);

        // The row click listener reads this tag back to place the call.
        recentCallRow.setTag(result);
        recentCallRow.setOnClickListener(getRowOnClickListener(context));
        tv_date.setText(TimeUtils.formatTimeStampString(context, result.getTimestamp()));
        if (result.getDestinationType() == ZKTelephony.CallDestinationType.FREE) {

            call_type.setText(Utility.getStringResource(R.string.COMMON_call_type_voca_free));
            call_type.setTextColor(Utility.getColorResource(R.color.recent_call_free_color));

            if (result.getType() == ZKCallLog.CallLogType.OUTGOING) {
                imageView.setImageDrawable(mOutGoingThemeDrawable);
            } else {
                imageView.setImageDrawable(mIncomingThemeDrawable);
            }
        } else {
            // For a non-FREE destination, the enum name is shown with its first character
            // capitalized, in the normal text colour.
            call_type.setText(Utility.capitalizeFirstChar(result.getDestinationType().toString()));
            call_type.setTextColor((Utility.getResource().getColor(R.color.text_color)));

            if (result.getType() == ZKCallLog.CallLogType.OUTGOING) {
                imageView.setImageResource(R.drawable.icon_outgoing);
            } else {
                imageView.setImageResource(R.drawable.icon_incoming);
            }
        }
        // On a cache miss, the provider is queried once and the result is stored under the same
        // raw value.
        CustomDetail cd = mCacheDeatils.get(result.getValue());

        if (cd == null) {
            cd = getContactDetails(result.getValue());
            mCacheDeatils.put(result.getValue(), cd);
        }

        ImageView infoImage = (ImageView) addInfoLayout.findViewById(R.id.recent_call_row_call_add_info_imv);
        infoImage.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.info_icon, Utility.getColorResource(R.color.recent_add_call_icon_color)));
        // The number view is hidden and cleared on every bind. A recycled row that showed a number
        // for a multi-number contact would otherwise keep showing it.
        infoImage.setVisibility(View.VISIBLE);
        tv_number.setVisibility(View.GONE);
        tv_number.setText("");
        // The info button's click handler dials from this tag.
        addInfoLayout.setTag(result.getNormalizedValue());

        // No permission, no match or an empty number: the SDK's display name is shown and
        // loadImage gets -1 instead of a contact id.
        if (cd == null || cd.id < 1) {

            tv_name.setText(result.getDisplayName());
            loadImage(-1, profileicon, cursor.getPosition());

        } else {

            final String name = cd.name;
            if (!TextUtils.isEmpty(name)) {
                tv_name.setText(name);
            } else {
                tv_name.setText(result.getDisplayName());
            }

            // The called number is shown only when the contact has several numbers, to tell them
            // apart.
            if (cd.hasMoreMultipleNumber) {
                tv_number.setVisibility(View.VISIBLE);
                tv_number.setText(result.getValue());
            }
            loadImage(cd.id, profileicon, cursor.getPosition());
        }

        // An effectively final copy lets the anonymous listener below capture the lookup result.
        final CustomDetail finalCustomDetail = cd;
        addInfoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSelectedListener.hasOpenedItem()) {
                    mSelectedListener.closeOpenedItem();
                } else {
                    if (v.getTag() == null)
                        return;
                    final String dial_no = v.getTag().toString();

                    // Unknown numbers get the plain recent-call menu. Known contacts get the
                    // contact menu, which is passed true as its boolean when the call was not
                    // FREE.
                    if (finalCustomDetail == null || finalCustomDetail.id < 1) {

                    	MenuHelper.INSTANCE.recentCallMenuHelper(
                                v,
                                dial_no,
                                mSelectedListener
                        );
                    } else {
                        MenuHelper.INSTANCE.recentCallWithContactMenuHelper(
                                v,
                                finalCustomDetail.id,
                                finalCustomDetail.name,
                                dial_no,
                                result.getDestinationType() != ZKTelephony.CallDestinationType.FREE,
                                mSelectedListener
                        );

                    }
                }
            }
        });
        // The colour is reset for non-missed calls because the row may be recycled from a missed
        // one.
        if (result.getType() == ZKCallLog.CallLogType.MISSED) {
            tv_name.setTextColor(Utility.getResource().getColor(R.color.alert_red_text_color));
        } else {
            tv_name.setTextColor(Utility.getResource().getColor(R.color.text_color));
        }

        // Grouped logs show their count. For example, 3 sub-logs give "(3)", and a single log
        // hides the view.
        if (result.getNumberOfSubCallLog() > 1) {
            tv_time.setVisibility(View.VISIBLE);
            tv_time.setText("(" + result.getNumberOfSubCallLog() + ")");
        } else {
            tv_time.setVisibility(View.GONE);
        }

        deleteBtnContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The open item is closed first, then the log is deleted through the SDK, then the
                // host reloads the list.
                mSelectedListener.closeOpenedItem();
                ZalteriaSDK.getCallHistoryManager().deleteCallLog(result);
                mSelectedListener.updateList();

            }
        });
    }

    @Override
    public void bindView(View v, Context context, final Cursor cursor) {

        final ZKCallLog result = mCallHistoryManager.readCallLogFromCursor(cursor);
        // When the cursor row can't be read as a call log, the view is left untouched.
        if (result == null) {
            return;
        }

        getRecentRow(v, result, mContext, cursor);
    }

    /**
     * Drops all cached lookups so the next binds query the contacts provider again.
     */
    public void clearCache() {
        mCacheDeatils.clear();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        return getListRow();

    }

}
