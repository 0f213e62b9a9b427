/*
 * Shows a dialog listing the numbers of the called contact that carry a Zalteria identifier, with
 * a free-call button and a cancel button. The arguments built by getBundle are read in onAttach,
 * which also creates the adapter so that onCreateView can bind it before any data arrives. Once
 * the view exists, onViewCreated asks the SDK in the background for contacts matching the called
 * number. onGotContacts filters their identifiers on the UI thread and hands the list to the
 * adapter. Choosing the free button or a row opens the call screen and dismisses the dialog, and
 * onDetach then tells the host activity.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that offers the free numbers found for the called contact. The host activity must
 * implement ZalteriaDialogCancelListener, because onDetach casts it without a check.
 */
public class FreeCallFailDialogFragment extends DialogFragment {
    /**
     * The constant INTENT_PHONE_NUMBER.
     */
    private static final String INTENT_PHONE_NUMBER = "phone_number";
    /**
     * The constant INTENT_NAME.
     */
    private static final String INTENT_NAME = "name";
    /**
     * The Host activity.
     */
    private Activity mActivity;
    /**
     * The M list view.
     */
    private ListView mListView;
    /**
     * The B btn cancel.
     */
    private ZalteriaButton btnCancel;
    /**
     * The Called number.
     */
    private String calledNumber;
    /**
     * The M calle name.
     */
    private String mCalleName;
    /**
     * The M dialog list adapter.
     */
    private DialogListAdapter mDialogListAdapter;

    /**
     * Gets bundle.
     *
     * @param phoneNumber the phone number
     * @param name        the name
     * @return the bundle
     */
    public static Bundle getBundle(final String phoneNumber,
                                   final String name) {
        // Both keys are read back in onAttach; a null number leaves calledNumber null, so
        // onViewCreated makes no lookup and the list stays empty.
        final Bundle msgBundle = new Bundle();
        msgBundle.putString(INTENT_PHONE_NUMBER, phoneNumber);
        msgBundle.putString(INTENT_NAME, name);

        return msgBundle;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The adapter is built here rather than in onCreateView because onCreateView sets it on
        // the list view; with no arguments both strings stay null.
        mActivity = activity;
        final Bundle bundle = getArguments();
        if (bundle != null) {
            calledNumber = bundle.getString(INTENT_PHONE_NUMBER);
            mCalleName = bundle.getString(INTENT_NAME);
        }
        mDialogListAdapter = new DialogListAdapter(mActivity);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, so it is done in onCreate;
        // STYLE_NO_TITLE drops the dialog's title bar.
        setShowsDialog(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflated with a null parent because the DialogFragment places the view in its own
        // window; layout params on the XML root are therefore not applied.
        final View view = inflater.inflate(R.layout.free_call_fail_dialog,
                null);
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setAdapter(mDialogListAdapter);
        btnCancel = (ZalteriaButton) view.findViewById(R.id.btnCancel);
        final ZalteriaButton btnFree = (ZalteriaButton) view.findViewById(R.id.btnFree);
        btnFree.setText(Utility
                .getStringResource(R.string.COMMON_call_type_voca_free));
        Drawable drawable = new ZalteriaColorButton(mActivity).getDrawable();
        Utility.setBackground(btnFree, drawable);

        btnFree.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The free button calls the original calledNumber with false as the fourth
                // argument, while a list row calls its own number with true; both pass the same
                // callee name.
                Utility.moveToCallScreen(mActivity, calledNumber,
                        mCalleName, false, null);
                // Dismissing removes the fragment, which leads to onDetach and so to the host's
                // onFinishDialog.
                FreeCallFailDialogFragment.this.dismiss();
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View view) {
                FreeCallFailDialogFragment.this.dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((ZalteriaDialogCancelListener) mActivity).onFinishDialog();
    }

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lookup needs a non-empty number; without one no request is made and only the free
        // and cancel buttons are useful.
        if (!TextUtils.isEmpty(calledNumber)) {
            ZalteriaSDK.getContactsManager()
                    .getContactsMatchingPhoneNumberInBackground(
                            calledNumber,
                            new ZKCallbacks.ZKListCallback<ZKContact>() {

                                @Override
                                public void onError(final int errorCode,
                                                    final String errorMessage) {

                                }

                                @Override
                                public void onSuccess(
                                        final List<ZKContact> result) {
                                    // onGotContacts moves to the UI thread itself, so this
                                    // callback may arrive on any thread.
                                    onGotContacts(result);
                                }
                            });
        }
    }

    /**
     * On got contacts.
     *
     * @param contacts the contacts
     */
    public void onGotContacts(final List<ZKContact> contacts) {
        // Posting to the UI thread is needed because setNumbers calls notifyDataSetChanged, which
        // must run on the main thread; mActivity comes from onAttach.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty result skips setNumbers, so the adapter keeps its earlier list,
                // which starts out empty.
                if (contacts != null && contacts.size() > 0) {
                    final ArrayList<String> numbers = new ArrayList<String>();
                    for (int i = 0; i < contacts.size(); i++) {
                        final ZKContact contact = contacts.get(i);
                        // Only numbers from Zalteria users are kept: identifiers flagged isZalteria with
                        // a non-empty value. Duplicates are not removed. Two contacts sharing one
                        // identifier give two rows.
                        if (contact.isZalteriaUser()) {
                            final List<ZKIdentifier> identifiers = ZalteriaSDK
                                    .getContactsManager()
                                    .readIdentifiersOfContact(contact);
                            // Identifiers are read synchronously inside this UI-thread runnable,
                            // one contact at a time.
                            if (identifiers != null && identifiers.size() > 0) {

                                for (int j = 0; j < identifiers.size(); j++) {
                                    final ZKIdentifier identifier = identifiers
                                            .get(j);
                                    if (identifier != null
                                            && identifier.isZalteria()) {
                                        final String number = identifier
                                                .getValue();
                                        if (!TextUtils.isEmpty(number)) {
                                            numbers.add(number);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The built list replaces the adapter's list. For example, two Zalteria users
                    // with one flagged, non-empty identifier each give a list of size 2 and two
                    // rows.
                    mDialogListAdapter.setNumbers(numbers);
                }
            }
        });

    }

    /**
     * The interface Zalteria dialog cancel listener.
     */
    public interface ZalteriaDialogCancelListener {
        /**
         * On finish dialog.
         */
        void onFinishDialog();
    }

    /**
     * The type Dialog list adapter.
     */
    private class DialogListAdapter extends BaseAdapter {
        /**
         * Built from the host activity passed in onAttach and reused for every row.
         */
        private LayoutInflater mInflater;
        /**
         * The Numbers.
         */
        private ArrayList<String> numbers = new ArrayList<String>();

        /**
         * Instantiates a new Dialog list adapter.
         *
         * @param context the context
         */
        public DialogListAdapter(final Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Zero until setNumbers runs, so the list shows nothing until the background lookup
            // succeeds with at least one contact.
            return numbers.size();
        }

        @Override
        public Object getItem(final int pos) {
            return numbers.get(pos);
        }

        @Override
        public long getItemId(final int pos) {
            return pos;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int pos, View convertView, final ViewGroup parent) {
            final ViewHolder holder;
            // Recycled rows carry their ViewHolder in the tag, so findViewById runs once per
            // inflated row and not on every bind.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.dialog_free_list_item,
                        null);

                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.imbBtnIcon = (ImageButton) convertView
                        .findViewById(R.id.imbBtnIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final int count = getCount();
            // The background depends on position. With count 1 the single row gets the
            // left-padding drawable. With count 3, row 0 gets top, row 2 gets bottom and row 1
            // gets the plain color. The count == 1 test must come first because a single row is
            // both first and last.
            if (count == 1) {
                holder.imbBtnIcon
                        .setBackgroundResource(R.drawable.alert_free_list_item_left_padding);
            } else if (pos == 0) {
                holder.imbBtnIcon
                        .setBackgroundResource(R.drawable.alert_free_list_item_top_padding);

            } else if (pos == count - 1) {
                holder.imbBtnIcon
                        .setBackgroundResource(R.drawable.alert_free_list_item_bottom_padding);

            } else {

                holder.imbBtnIcon
                        .setBackgroundResource(R.color.call_fail_alert_free_list_image_bg);
            }
            // Setting a background resource may replace the view's padding with the drawable's
            // own, so the fixed 10-pixel top and bottom padding is applied after it on every bind.
            holder.imbBtnIcon.setPadding(0, 10, 0, 10);
            holder.title.setText(numbers.get(pos));
            // A fresh listener is attached on each bind, holding this row's number, so a recycled
            // view never dials the number it showed before.
            convertView.setOnClickListener(new OnItemClickListener(numbers
                    .get(pos)));

            return convertView;
        }

        /**
         * Sets numbers.
         *
         * @param numbers the numbers
         */
        public void setNumbers(final ArrayList<String> numbers) {
            // Keeps the caller's list itself, not a copy; notifyDataSetChanged makes the ListView
            // query getCount and getView again.
            this.numbers = numbers;
            notifyDataSetChanged();
        }

        /**
         * The type View holder.
         */
        class ViewHolder {
            /**
             * The Title.
             */
            TextView title;
            /**
             * The Imb btn icon.
             */
            ImageButton imbBtnIcon;
        }

        /**
         * The type On item click listener.
         */
        private class OnItemClickListener implements OnClickListener {

            /**
             * The empty default is always overwritten by the constructor with the row's number.
             */
            private String mNumber = "";

            /**
             * Instantiates a new On item click listener.
             *
             * @param number the number
             */
            public OnItemClickListener(final String number) {
                mNumber = number;
            }

            @Override
            public void onClick(final View v) {
                // Dials the number chosen in the row, not calledNumber, while keeping the original
                // callee's name.
                Utility.moveToCallScreen(mActivity, mNumber,
                        mCalleName, true, null);
                FreeCallFailDialogFragment.this.dismiss();
            }
        }
    }
}
