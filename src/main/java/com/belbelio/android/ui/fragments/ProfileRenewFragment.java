/*
 * Shows the renewal durations on offer for the active profile's number in a list and closes the
 * host activity once a renewal-success local broadcast arrives. The broadcast receiver is
 * registered in onAttach and unregistered in onDetach. onCreateView builds the list and its
 * adapter, then onViewCreated starts the duration request under a progress dialog. The callback
 * dismisses the dialog and, if an activity is still attached, passes the durations to the adapter
 * on the UI thread.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.ui.adapter.ProfileRenewAdapter;
import com.belbelio.android.util.ProgressBarUtil;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;

import java.util.List;

public class ProfileRenewFragment extends BaseFragment {
    /**
     * Action for the local broadcast that makes this fragment finish its activity while it is
     * attached.
     */
    public static final String PROFILE_RENEW_SUCCESSFUL = "profile_renew_successful";

    private ListView mListView;
    private ProfileRenewAdapter mAdapter;
    /**
     * Taken from the "Country" argument on each attach, so the fragment must be given arguments
     * before it is attached or getArguments() returns null here.
     */
    private String mCountry;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PROFILE_RENEW_SUCCESSFUL);
        // Because the instance is retained, a configuration change detaches the fragment and
        // attaches it again, so this registration and the one in onDetach pair up once per host
        // activity.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mProfileRenewSuccessfulBroadcastReceiver, intentFilter);
        mCountry = getArguments().getString("Country");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // Retain this fragment across configuration changes.
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent leaves the root's layout parameters unresolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_profile_renew, null);
        mListView = (ListView) view.findViewById(R.id.list_view);
        // The adapter is created here, before onViewCreated sends the request, so updateDuration
        // always has an adapter to fill.
        mAdapter = new ProfileRenewAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the onAttach registration so the receiver never outlives the attachment.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mProfileRenewSuccessfulBroadcastReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each branch of the callback below dismisses this dialog.
        ProgressBarUtil.showProgressDialog(getActivity());

        InnerAPI.getVykeManager().getVirtualNumberRenewDurations(ZalteriaSDK.getProfileManager().getActiveProfile().getProfileNumber(),new IAVykeModuleManager.GetVirtualNumberRenewCallback() {
            @Override
            public void onResult(final int code, final List<VNDuration> durations) {
                // The result can arrive after the fragment has left its activity; it is then
                // dropped, and only the dialog is dismissed.
                final Activity activity = getActivity();
                if(activity==null){
                    // With no activity for runOnUiThread, the dismissal is posted to the main
                    // looper so the dialog is still touched only on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBarUtil.dismissProgressDialog();
                        }
                    });
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                        updateDuration(durations);
                    }
                });
            }
        });

    }


    private void updateDuration(List<VNDuration> durations)
    {
        // Called only from the callback's UI-thread runnable.
        mAdapter.setDetails(durations);
    }

    private BroadcastReceiver mProfileRenewSuccessfulBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter from onAttach admits only this action, so this check matches it.
            if (intent != null && PROFILE_RENEW_SUCCESSFUL.equals(intent.getAction())) {
                mActivity.finish();
            }
        }
    };

}
