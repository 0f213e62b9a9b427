/*
 * Shows a dialog that adds one of a contact's identifiers to a contact list, or removes it from
 * one. onAttach loads the contact from the id in the arguments. onCreateView either selects the
 * contact's only identifier or shows one row per identifier to pick from. Either path leads to
 * addGroupNameView, which shows every list with a tick where the identifier is already a member;
 * tapping a list toggles membership and dismisses. A footer row swaps in a name editor, where
 * Enter creates a new list holding the identifier and Back swaps the footer back. Which of these
 * screens is showing is read from the last child of mDynamicLayout.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belbelio.android.R;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.ZKContactGroup;
import com.zalteria.sdk.android.internal.innerapi.ZKSubItemInContactGroup;

import java.util.ArrayList;
import java.util.List;

public class AddToListDialogFragment extends BaseDialogFragment
{
    /**
     * Callback the host activity must provide; onDetach calls it so the host can refresh after the
     * dialog goes away.
     */
    public interface OnListUpdateListener
    {
        public void onListUpdated();
    }

    private static final String BUNDLE_CONTACT_ID = "contact_id";

    /**
     * Container whose children are replaced as the dialog moves between picking an identifier,
     * picking a list and typing a new list name; the key listener reads its last child to tell
     * which step is showing.
     */
    private LinearLayout mDynamicLayout;

    private ArrayList<ZKContactGroup> mGroupList;

    /**
     * Inflated once and reused; addEditTextFooter and addNewListFooter swap it with mAddNewListRow
     * so only one of the two sits at the bottom.
     */
    private View mEditTextRow;

    private View mAddNewListRow;

    private ZalteriaEditText mNewNameEditText;

    private List<ZKIdentifier> mIdentifiers;

    private ZKContact mZkContact;

    /**
     * The name, number, zalteria flag and identifier id together describe the chosen identifier;
     * they are passed both to the membership lookup and to each new ZKSubItemInContactGroup.
     */
    private String mSelectedName;

    private String mSelectedNumber;

    private boolean mSelectedZalteria;

    private boolean mHasZalteriaUser;

    /**
     * Background for the add-new-list row; addGroupNameView sets it before calling
     * addNewListFooter, depending on whether list rows sit above it.
     */
    private int mFooterDrawableId;

    private long mSelectedIdentifierId;

    /**
     * Used only to delay showing the soft keyboard after the name editor is attached.
     */
    private Handler myHandler = new Handler();

    private OnListUpdateListener mOnListUpdateListener;

    /**
     * Themed icon that getListRow uses in place of free_call_icon.
     */
    private Drawable mThemeDrawable;

    /**
     * Builds one tappable row per identifier, replacing whatever was shown.
     */
    private void addContactNumberRow()
    {
        mDynamicLayout.removeAllViews();

        for (int i = 0; mIdentifiers != null && i < mIdentifiers.size(); i++) {

            final ZKIdentifier identifier = mIdentifiers.get(i);

            // Only the last row hides its divider; with 3 identifiers, rows 0 and 1 keep it and
            // row 2 hides it.
            boolean hasFooter = (i != mIdentifiers.size() - 1);

            View v = getListRow(identifier.getValue(), R.drawable.icon_mobile, 0, 0, hasFooter);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // A row chosen here is always a plain number, so the zalteria flag is cleared
                    // before the view switches to the lists.
                    mSelectedIdentifierId = identifier.getIdentifierId();
                    mSelectedNumber = identifier.getValue();
                    mSelectedZalteria = false;
                    addGroupNameView();
                }
            });

            mDynamicLayout.addView(v);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    private void addEditTextFooter()
    {
        // The editor takes the add row's place at the bottom of the layout.
        mDynamicLayout.removeView(mAddNewListRow);

        if (mEditTextRow == null) {
            mEditTextRow = mLayoutInflator.inflate(R.layout.contact_list_popup_edittext_row, null);
            mNewNameEditText = (ZalteriaEditText) mEditTextRow.findViewById(R.id.contact_list_popup_edittext_row_et);
        }
        // Cleared so a reopened editor does not show the previously typed name.
        mNewNameEditText.setText("");
        mDynamicLayout.addView(mEditTextRow);

        // The keyboard is requested 500 ms later, once the new row is in place; the null-activity
        // check covers the fragment being detached during that wait.
        myHandler.postDelayed(new Runnable() {
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mNewNameEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);

        // Focus is taken at once so the editor already has it when the delayed showSoftInput runs.
        mNewNameEditText.requestFocus();
    }

    /**
     * Reloads all lists on every call, so the ticks reflect current storage each time this view is
     * rebuilt.
     */
    private void addGroupNameView()
    {
        mGroupList = InnerAPI.getContactsManager().getAllContactLists();
        mDynamicLayout.removeAllViews();
        
        // When the list is empty the else branch runs, and the add row becomes the only row.
        if(mGroupList == null || mGroupList.size() != 0){
            for (int i = 0; mGroupList != null && i < mGroupList.size(); i++) {

                final ZKContactGroup zKContactGroup = mGroupList.get(i);
                View v;

                // A row id of 0 or more means the selected identifier is already in this group,
                // which decides the tick and the text color.
                long subItemRid = InnerAPI.getContactsManager().readRowIdOfFirstMatchedItemInContactGroup(
                        zKContactGroup.getGroupId(), mSelectedIdentifierId, mSelectedNumber, mSelectedZalteria);
                String name = Utility.getContactGroupName(zKContactGroup);

                if (subItemRid >= 0) {
                    v = getListRow(name, 0, R.drawable.tick, Utility.getResource().getColor(
                                    R.color.list_item_header_color), true);
                } else {
                    v = getListRow(name, 0, 0, Utility.getResource().getColor(
                            R.color.contact_group_popup_text), true);
                }

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        // Membership is queried again at tap time rather than reusing subItemRid
                        // from when the row was built, then toggled: an existing row is removed,
                        // otherwise a new item is added.
                        long subItemRowId = InnerAPI.getContactsManager().readRowIdOfFirstMatchedItemInContactGroup(
                                zKContactGroup.getGroupId(), mSelectedIdentifierId, mSelectedNumber, mSelectedZalteria);
                        if (subItemRowId >= 0) {
                            InnerAPI.getContactsManager().removeRowFromContactGroup(
                                    subItemRowId);
                        } else {
                            // mZkContact is non-null here, because onCreateView builds these rows
                            // only when it is set.
                            long contactId = mZkContact.getContactId();
                             ZKSubItemInContactGroup subItemInContactGroup = new ZKSubItemInContactGroup(
                                     zKContactGroup.getGroupId(), contactId, mSelectedIdentifierId, mSelectedNumber, mSelectedName, mSelectedZalteria);
                            InnerAPI.getContactsManager().addIdentifierToContactList(subItemInContactGroup);
                        }
                        dismiss();
                    }
                });
                mDynamicLayout.addView(v);
            }

            // With list rows above it, the add row takes a bottom-rounded background; when it
            // stands alone it gets the fully rounded one.
            mFooterDrawableId = R.drawable.bottom_round_white_bg;
            addNewListFooter();
            
        }else{
            mFooterDrawableId = R.drawable.round_corner_white_bg;
            addNewListFooter();
        }

    }

    /**
     * Puts the add-new-list row back in place of the editor, creating it and its click handler the
     * first time only.
     */
    private void addNewListFooter()
    {
        if (mEditTextRow != null) {
            mDynamicLayout.removeView(mEditTextRow);
        }

        if (mAddNewListRow == null) {
            mAddNewListRow = getListRow(Utility.getStringResource(R.string.COMMON_add_new_list), R.drawable.icon_gray_plus, 0, 0, false);
            mAddNewListRow.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    addEditTextFooter();
                }
            });
        }
        // The background is set on every call because mFooterDrawableId can change between calls
        // while the row is reused.
        mAddNewListRow.setBackgroundResource(mFooterDrawableId);
        mDynamicLayout.addView(mAddNewListRow);

    }

    /**
     * Header row for free calls, drawn with a top-rounded background. A tap selects the first
     * identifier whose isZalteria is true; if none has it, the tap does nothing.
     */
    private void addVocaUserNumberHeader()
    {
        View v = getListRow(Utility.getStringResource(R.string.COMMON_free_call), R.drawable.free_call_icon, 0, ThemeUtil.getThemeBaseColor(), true);
        // Top-rounded background so this row looks like the head of the list below it.
        v.setBackgroundResource(R.drawable.top_round_white_normal);

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                for (int i = 0; i < mIdentifiers.size(); i++) {

                    ZKIdentifier ident = mIdentifiers.get(i);
                    if (ident.isZalteria()) {

                        mSelectedIdentifierId = ident.getIdentifierId();
                        mSelectedNumber = ident.getValue();
                        mSelectedZalteria = true;

                        addGroupNameView();
                        break;
                    }
                }
            }
        });

        mDynamicLayout.addView(v);
    }

    /**
     * The contact id travels in the arguments so it survives fragment recreation; onAttach reads
     * it back.
     */
    public static AddToListDialogFragment getFragment(long contactId)
    {
        Bundle b = new Bundle();
        b.putLong(BUNDLE_CONTACT_ID, contactId);
        AddToListDialogFragment fr = new AddToListDialogFragment();
        fr.setArguments(b);
        return fr;
    }

    /**
     * Inflates one dialog row; zero for an icon or color keeps the layout default, and hasFooter
     * false hides the divider view under the row.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    private View getListRow(String tittle, int leftIconId, int rightIconId,
            int textColor, boolean hasFooter)
    {
        View v = mLayoutInflator.inflate(R.layout.contact_list_popup_dialog_row, null);
        ZalteriaTextView tv = (ZalteriaTextView) v.findViewById(R.id.contact_list_popup_dialog_row_nametv);
        if (textColor != 0) {
            tv.setTextColor(textColor);
        }
        tv.setText(tittle);

        if (leftIconId != 0) {
            ImageView im = (ImageView) v.findViewById(R.id.contact_list_popup_dialog_row_leftimagev);
            // The free-call icon is swapped for the themed drawable built in onAttach.
            if (leftIconId == R.drawable.free_call_icon) {
                im.setImageDrawable(mThemeDrawable);
            } else {
                im.setImageResource(leftIconId);
            }
            im.setVisibility(View.VISIBLE);
        }

        if (rightIconId != 0) {
            ImageView im = (ImageView) v.findViewById(R.id.contact_list_popup_dialog_row_rightimagev);
            im.setImageResource(rightIconId);
            im.setVisibility(View.VISIBLE);
        }

        if (hasFooter == false) {
            View footer = v.findViewById(R.id.contact_list_popup_dialog_row_footer_view);
            footer.setVisibility(View.GONE);
            
        }

        return v;
    }

    /**
     * Does nothing until the editor has been inflated; otherwise it hides the keyboard using the
     * editor row's window token.
     */
    private void hideKeyBoard()
    {
        if (mEditTextRow != null) {
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditTextRow.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void setDialogOnKeyListener()
    {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Only ACTION_DOWN is handled, so each key press acts once and not again on
                // release.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // Back closes the new-list editor first, then the dialog
                        case KeyEvent.KEYCODE_BACK: {
                            // If the editor is the last child, Back returns to the add row instead
                            // of closing the dialog.
                            View child = mDynamicLayout.getChildAt(mDynamicLayout.getChildCount() - 1);
                            if (child != null && child == mEditTextRow) {
                                addNewListFooter();
                            } else {
                                dismiss();
                            }
                            return true;
                        }
                        // Confirm creates the new list and adds the selected identifier to it
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER: {
                            // Enter falls through to default handling unless the name editor is
                            // showing.
                            if (mEditTextRow == null || mDynamicLayout.getChildAt(mDynamicLayout.getChildCount() - 1) != mEditTextRow) {
                                return false;
                            }
                            String newContactGroupName = mNewNameEditText.getText().toString();
                            // The id of the newly created group is used directly as the target of
                            // the new item.
                            long contactGroupId = Utility.createContactGroup(newContactGroupName);
                            long contactId = mZkContact.getContactId();
                            ZKSubItemInContactGroup subItemInContactGroup = new ZKSubItemInContactGroup(contactGroupId, contactId,
                                    mSelectedIdentifierId, mSelectedNumber, mSelectedName, mSelectedZalteria);
                            InnerAPI.getContactsManager().addIdentifierToContactList(subItemInContactGroup);
                            // The keyboard is hidden before dismissing so it does not stay up over
                            // the screen underneath.
                            hideKeyBoard();
                            dismiss();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    private void showUpdate() {
        if (mOnListUpdateListener != null) {
            mOnListUpdateListener.onListUpdated();
        }
    }

    /**
     * Missing arguments or an unknown contact dismiss the dialog; with no contact, onCreateView
     * builds no rows. The host must implement OnListUpdateListener, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Bundle b = getArguments();
        if (b == null) {
            dismiss();
            return;
        }

        long contactId = b.getLong(BUNDLE_CONTACT_ID);
        mZkContact = ZalteriaSDK.getContactsManager().readContactByContactId(contactId);
        if (mZkContact == null) {
            dismiss();
        }

        mOnListUpdateListener = (OnListUpdateListener) activity;
        mThemeDrawable =  ThemeUtil.convertThemeDrawable(R.drawable.icon_freephone_white);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Stored before any row is built, because getListRow inflates through this field.
        mLayoutInflator = inflater;

        View v = inflater.inflate(R.layout.contact_popup_dialog_layout, null);
        mDynamicLayout = (LinearLayout)v.findViewById(R.id.contact_popup_dialog_dynamic_layout);

        if (mZkContact != null) {

            mIdentifiers =  ZalteriaSDK.getContactsManager().readIdentifiersOfContact(mZkContact);

            // Stops at the first identifier with isZalteria set.
            for (int i = 0; mIdentifiers != null && i < mIdentifiers.size(); i++) {

                ZKIdentifier ident = mIdentifiers.get(i);
                if (ident.isZalteria()) {
                    mHasZalteriaUser = true;
                    break;
                }
            }

            mSelectedName = mZkContact.getDisplayName();

            // With exactly one identifier the picking step is skipped and mSelectedZalteria keeps
            // its default false; with zero identifiers, addContactNumberRow adds no rows and the
            // layout stays empty.
            if (mIdentifiers != null && mIdentifiers.size() == 1) {
                mSelectedIdentifierId=mIdentifiers.get(0).getIdentifierId();
                mSelectedNumber = mIdentifiers.get(0).getValue();
                addGroupNameView();
            } else {
                addContactNumberRow();
            }
            setDialogOnKeyListener();
        }

        return v;
    }

    /**
     * The host is notified on every detach, whether or not any list changed.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        showUpdate();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The target fragment's onResume is invoked directly so it can reload after the dialog
        // closes.
        if(getTargetFragment() != null) {
            getTargetFragment().onResume();
        }
    }
}
