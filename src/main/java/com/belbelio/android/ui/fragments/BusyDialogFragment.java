/*
 * Lists the busy_list string array as quoted rows. Tapping a row sends that text through
 * Utility.sendMessage to the name and number taken from the fragment arguments, then dismisses.
 * Arguments are read and the adapter is built in onAttach, so both exist before onCreateView
 * attaches the adapter to the list. Cancel only dismisses, and either way onDetach then reports to
 * the host.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;

/**
 * Dialog offering canned replies to a busy call. The host activity must implement
 * ZalteriaBusyDialogCancelListener.
 */
public class BusyDialogFragment extends DialogFragment {
    private static final String INTENT_NAME = "name";
    private static final String INTENT_PHONE_NUMBER = "phone_number";

    private DialogListAdapter mDialogListAdapter;
    private Activity mActivity;
    private String mCalledNumber;
    private String mName;
    private ListView mListView;
    private Button btnCancel;

    /**
     * Uses the same keys that onAttach reads, so this bundle is meant to be the fragment's
     * arguments.
     */
    public static Bundle getBundle(String phoneNumber, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(INTENT_PHONE_NUMBER, phoneNumber);
        bundle.putString(INTENT_NAME, name);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        Bundle bundle = getArguments();
        // With no arguments, the number and name stay null and are passed on as null when a reply
        // is sent.
        if (bundle != null) {
            mCalledNumber = bundle.getString(INTENT_PHONE_NUMBER);
            mName = bundle.getString(INTENT_NAME);
        }
        String[] list = Utility.getResource().getStringArray(R.array.busy_list);
        // Rows follow the order of the string array resource.
        mDialogListAdapter = new DialogListAdapter(mActivity, list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(true);
        // Theme 0 keeps the default dialog theme and drops only the title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_screen_busy_dialog, null);
        mListView = view.findViewById(R.id.listView);
        mListView.setAdapter(mDialogListAdapter);
        btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on every detach, including after dismiss(). A host that does not implement
     * ZalteriaBusyDialogCancelListener throws ClassCastException here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((ZalteriaBusyDialogCancelListener) mActivity).onFinishDialog();
    }

    //client need to implement the busy dialog cancel

    private class DialogListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private String[] mList;

        public DialogListAdapter(Context context, String[] message) {
            this.mList = message;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList.length;
        }

        @Override
        public Object getItem(int i) {
            return mList[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A recycled row reuses the ViewHolder kept in its tag, which saves a findViewById on
            // each bind.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = mInflater.inflate(R.layout.dialog_list_item, null);
                viewHolder.title = (TextView) view.findViewById(R.id.title);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            String message = mList[i];
            // Shows the text in curly quotes, for example Busy becomes “Busy”; the text that gets
            // sent is the bare string.
            viewHolder.title.setText("“" + message + "”");
            // A new listener is set on each bind because a recycled row may now show a different
            // message.
            view.setOnClickListener(new ViewClicklistener(message));
            return view;
        }

        class ViewHolder {
            TextView title;
        }

        private class ViewClicklistener implements View.OnClickListener {

            private String mMessage;

            public ViewClicklistener(String message) {
                this.mMessage = message;
            }

            @Override
            public void onClick(View view) {

                // Sends the unquoted message to the stored number and name, then dismisses; the
                // dismissal leads to the host's onFinishDialog through onDetach.
                Utility.sendMessage(getDialogActivity(BusyDialogFragment.this), -1L, getName(BusyDialogFragment.this), getCalledNumber(BusyDialogFragment.this), mMessage, false);
                dismiss();
            }
        }
    }

    /**
     * Static accessors let the nested click listener read the outer fragment's private fields.
     */
    static Activity getDialogActivity(BusyDialogFragment dialogFragment) {
        return dialogFragment.mActivity;
    }

    static String getCalledNumber(BusyDialogFragment dialogFragment) {
        return dialogFragment.mCalledNumber;
    }

    static String getName(BusyDialogFragment dialogFragment) {
        return dialogFragment.mName;
    }

    public interface ZalteriaBusyDialogCancelListener//client has to implement the busy dialog cancel
    {
        /**
         * Called from onDetach, whether the dialog was cancelled or a reply was sent.
         */
        void onFinishDialog();

    }



}
