/*
 * Lists every non-SIM profile, marking with a tick those that already contain the contact whose id
 * came in the arguments. Tapping a profile adds the contact to it or removes it, based on
 * membership at the time the row was shown, then dismisses. onAttach captures the contact id and
 * the host listener; onCreateView fills AssignListAdapter. Detaching notifies the host, and
 * dismissal calls the target fragment's onResume.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.R;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;

public class AssignToProfileDialogFragment extends BaseDialogFragment {

    public interface OnAssignToProfileListener {
        public void onProfileListUpdated();
    }

    private static final String BUNDLE_CONTACT_ID = "contact_id";

    /**
     * Stays 0 when the fragment has no arguments.
     */
    private long mContactId;

    private OnAssignToProfileListener mAssignToProfileListener;

    public static AssignToProfileDialogFragment getFragment(long contactId) {
        Bundle b = new Bundle();
        b.putLong(BUNDLE_CONTACT_ID, contactId);
        AssignToProfileDialogFragment fr = new AssignToProfileDialogFragment();
        fr.setArguments(b);
        return fr;
    }

    private void showUpdate() {
        if (mAssignToProfileListener != null) {
            mAssignToProfileListener.onProfileListUpdated();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle b = getArguments();
        if (b != null)
            mContactId = b.getLong(BUNDLE_CONTACT_ID);
        // The host activity must implement OnAssignToProfileListener, or this cast throws
        // ClassCastException.
        mAssignToProfileListener = (OnAssignToProfileListener) activity;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflator = inflater;

        View v = inflater.inflate(R.layout.dialog_fragment_add_contact_to_profile, null);
        ListView lv = (ListView) v.findViewById(R.id.list_view);
        AssignListAdapter adapter = new AssignListAdapter();
        lv.setAdapter(adapter);
        // setProfiles calls notifyDataSetChanged, so filling the adapter after attaching it still
        // refreshes the list.
        adapter.setProfiles(ZalteriaSDK.getProfileManager().getAllNonSimProfile());

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        showUpdate();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getTargetFragment() != null) {
            getTargetFragment().onResume();
        }
    }

    private class AssignListAdapter extends BaseAdapter {

        private ArrayList<ZKProfile> mProfiles = new ArrayList<ZKProfile>();

        /**
         * Taken from the activity when the adapter is built in onCreateView, while the fragment is
         * attached.
         */
        private LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());

        public AssignListAdapter() {
        }

        @Override
        public int getCount() {
            return mProfiles.size();
        }

        @Override
        public Object getItem(int position) {
            return mProfiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id; the rows have no other stable key.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final ZKProfile mZkProfile = mProfiles.get(position);
            // A recycled row is reused, and its text, tick, color and click listener are all reset
            // below so it shows nothing stale from its previous profile.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.row_assign_contact_to_profile_list, null);
            }
            final TextView nameView = (TextView) view.findViewById(R.id.profile_name);
            final ImageView selectedView = (ImageView) view.findViewById(R.id.selected_item);
            nameView.setText(mZkProfile.getProfileName());

            // Membership is queried from the profile manager each time a row is bound.
            boolean exists = ZalteriaSDK.getProfileManager().isContactInProfile(mZkProfile, mContactId);

            if (exists) {
                selectedView.setVisibility(View.VISIBLE);
                nameView.setTextColor(getActivity().getResources().getColor(R.color.list_item_header_color));
            } else {
                selectedView.setVisibility(View.GONE);
                nameView.setTextColor(getActivity().getResources().getColor(R.color.contact_group_popup_text));
            }
            // The listener captures exists as it was at bind time, and the click acts on that
            // value.
            view.setOnClickListener(new OnItemClickListener(mZkProfile, exists));

            return view;
        }

        /**
         * A null or empty argument leaves the adapter empty.
         */
        public void setProfiles(ArrayList<ZKProfile> zkProfiles) {
            mProfiles.clear();
            if (zkProfiles != null && zkProfiles.size() > 0) {
                mProfiles.addAll(zkProfiles);
            }
            notifyDataSetChanged();
        }

        private class OnItemClickListener implements View.OnClickListener {
            private ZKProfile mZkProfile;
            private boolean mIsExists;

            public OnItemClickListener(ZKProfile profile, boolean exists) {
                mZkProfile = profile;
                mIsExists = exists;
            }

            @Override
            public void onClick(View v) {
                if (mIsExists) {
                    ZalteriaSDK.getProfileManager().removeContactFromProfile(mZkProfile, mContactId);
                } else {
                    ZalteriaSDK.getProfileManager().addContactToProfile(mZkProfile, mContactId);
                }
                // The dialog is dismissed first; the list refresh that follows only matters if the
                // view is still visible.
                dismiss();
                notifyDataSetChanged();
            }
        }
    }

}
