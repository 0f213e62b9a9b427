/*
 * Lists the countries available for one credit bundle type and opens the purchase screen for the
 * country tapped. onAttach takes the bundle type from the arguments, then onViewCreated requests
 * the bundle areas and the callback fills the adapter on the UI thread. When the purchase screen
 * closes with result 2, this activity passes that result on and finishes.
 */
package com.belbelio.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belbelio.android.R;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.adapter.CreditBundleCountryAdapter;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment listing the countries available for a credit bundle type.
 */
public class CreditBundleCountryFragment extends BaseFragment
        implements CreditBundleCountryAdapter.OnCreditCountryClickListener {

    public static final String INTENT_KEY_BUNDLE_TYPE = "bundleType";
    
    /**
     * Stays 0 when no arguments are given.
     */
    private int mBundleType = 0;
    private View mView;
    private ListView mListView;
    private CreditBundleCountryAdapter mAdapter;

    public static Bundle getBundle(int bundleType) {
        Bundle bundle = new Bundle();
        bundle.putInt(INTENT_KEY_BUNDLE_TYPE, bundleType);
        return bundle;
    }

    private void updateBundle() {
        ProgressBarUtil.showProgressDialog(mActivity);

        // The dialog shown above is dismissed in the callback whatever the result code.
        InnerAPI.getVykeManager().getBundleArea(mBundleType, new IAVykeModuleManager.GetBundleAreaCallback() {

            @Override
            public void onResult(final int code, final List<String> bundleAreas) {
                // Without an activity all UI work is skipped, including dismissing the dialog.
                if (mActivity == null) {
                    return;
                }
                // The callback may arrive off the main thread, so adapter and dialog work is
                // posted to it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                        // A code of 200 with a non-empty list replaces the adapter values, while
                        // an empty or null list leaves them as they were; 980 is passed over
                        // silently and any other code shows an error alert.
                        if (code == 200) {
                            if (bundleAreas != null && bundleAreas.size() > 0) {
                                mAdapter.setValues((ArrayList<String>) bundleAreas);
                            }
                        } else if (code != 980) {
                            DialogUtil.showAlert(getActivity(), R.string.COMMON_Error_occured);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the purchase screen started in onItemClick.
        if (requestCode == 1) {
            if (resultCode == 2) {
                getActivity().setResult(2);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        Bundle args = getArguments();
        if (args != null) {
            mBundleType = args.getInt(INTENT_KEY_BUNDLE_TYPE, 0);
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View view = inflater.inflate(R.layout.fragment_bundle_country, null);
        mView = view;
        mListView = (ListView) view.findViewById(R.id.list_view);

        mAdapter = new CreditBundleCountryAdapter(getActivity(), this);
        mListView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onItemClick(String countryName) {
        // Passes the bundle type together with the chosen country to the purchase screen; its
        // result comes back to onActivityResult under request code 1.
        Intent intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_CREDIT_BUNDLE_PURCHASE);
        intent.putExtras(CreditPurchaseBundleFragment.getBundle(mBundleType, countryName));
        startActivityForResult(intent, 1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shown again on each resume, including on return from the purchase screen.
        ZalteriaUIUtil.showCreditBalanceBar(mView);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so mAdapter exists by the time the result arrives.
        updateBundle();
    }
}
