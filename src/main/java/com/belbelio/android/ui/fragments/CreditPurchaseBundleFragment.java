/*
 * Shows the credit bundles of one type for one country area that can be bought, next to the
 * bundles the user already holds. The arguments built by getBundle are read in onAttach, and
 * onCreateView uses them to set the title and flag. onViewCreated then makes one asynchronous
 * getBundle request. Its callback moves to the UI thread, closes the progress dialog, and fills
 * two areas: a button for each bundle on sale and a list of held balances. Tapping a bundle button
 * asks for confirmation and calls buyBundle. On success, the hosting activity is finished with
 * result code 2.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.belbelio.android.R;
import com.belbelio.android.ui.adapter.BuyBundleBalanceAdapter;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreditPurchaseBundleFragment extends BaseFragment {
    /**
     * Argument keys shared by getBundle, which writes them, and onAttach, which reads them back.
     */
    public static final String INTENT_KEY_BUNDLE_TYPE = "bundle_type";
    public static final String INTENT_KEY_BUNDLE_AREA = "area";
    /*
     * Views
     */
    private ZalteriaTextView mBundleName, mBundleValidity;
    private ImageView mCountryFlag;
    private LinearLayout mBundleLayout, mEmptyLayout;
    private ListView mListView;
    private BuyBundleBalanceAdapter mAdapter;
    private LayoutInflater mLayoutInflater;
    private View mView;

    /*
     * Data
     */
    private int mBundleType;
    private String mArea;

    /**
     * Builds the fragment arguments. onCreateView treats type 0 as minutes, 1 as SMS, 2 as data
     * and any other value as combined bundles, and uses area as a country code.
     */
    public static Bundle getBundle(int bundleType, String area) {
        Bundle bundle = new Bundle();
        bundle.putInt(INTENT_KEY_BUNDLE_TYPE, bundleType);
        bundle.putSerializable(INTENT_KEY_BUNDLE_AREA, area);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle arguments;
        // With no arguments, mBundleType keeps its default of 0 and mArea stays null.
        if ((arguments = getArguments()) != null) {
            mBundleType = arguments.getInt(INTENT_KEY_BUNDLE_TYPE, 0);
            mArea = arguments.getString(INTENT_KEY_BUNDLE_AREA);
        }
        // The adapter is created here so that onCreateView can attach it to the list straight
        // after inflation.
        mLayoutInflater = LayoutInflater.from(activity);
        mAdapter = new BuyBundleBalanceAdapter(activity);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bundle_purchase, null);
        mView = view;
        mCountryFlag = view.findViewById(R.id.img_country_flag);
        mBundleName = view.findViewById(R.id.bundle_name);
        mBundleValidity = view.findViewById(R.id.bundle_validity);
        mBundleLayout = view.findViewById(R.id.bundle_layout);
        mEmptyLayout = view.findViewById(R.id.empty_view);
        mListView = view.findViewById(R.id.list_view);
        mListView.setAdapter(mAdapter);
        mBundleValidity.setText("");
        // A Locale with an empty language and the area as its region lets getDisplayCountry return
        // the country name in the device language, for example area "GB" gives "United Kingdom" on
        // an English device.
        Locale l = new Locale("", mArea);
        // The title string is chosen by bundle type; any type other than 0, 1 or 2 gets the
        // combined-bundles wording.
        if (mBundleType == 0) {
            mBundleName.setText(StringUtil.formatString(R.string.BUNDLES_No_of_minutes_bundles, l.getDisplayCountry()));
        } else if (mBundleType == 1) {
            mBundleName.setText(StringUtil.formatString(R.string.BUNDLES_No_of_sms_bundles, l.getDisplayCountry()));
        } else if (mBundleType == 2) {
            mBundleName.setText(StringUtil.formatString(R.string.BUNDLES_No_of_data_bundles, l.getDisplayCountry()));
        } else {
            mBundleName.setText(StringUtil.formatString(R.string.BUNDLES_No_of_combined_bundles, l.getDisplayCountry()));
        }
        // The flag resource is looked up by the lower-cased area code, so "GB" is looked up as
        // "gb".
        mCountryFlag.setImageResource(Utility.getFlagResource(mArea.toLowerCase()));
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The credit balance bar is refreshed on every resume, so it reflects any change made
        // while the screen was in the background.
        ZalteriaUIUtil.showCreditBalanceBar(mView);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Update bundle and balance
        ProgressBarUtil.showProgressDialog(mActivity);
        updateScreen(false);
    }

    /**
     * Requests the bundles on sale and the held balances for the current type and area in a single
     * call. When isFromBalance is true, a balance-debit notice is shown before the result is
     * handled.
     */
    private void updateScreen(boolean isFromBalance) {
        InnerAPI.getVykeManager().getBundle(mBundleType, mArea, new IAVykeModuleManager.GetBundleCallback() {

            @Override
            public void onResult(final int code, final List<CreditBundle> bundle, final List<CreditBundle> balance) {
                // The callback can arrive after the fragment has been detached; in that case
                // getActivity is null and the result is dropped.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBarUtil.dismissProgressDialog();
                            if (isFromBalance) {
                                showMessage(Utility.getStringResource(R.string.BUNDLES_Balance_debit_from_msg));
                            }
                            // Code 200 fills both areas, 980 and 986 report a bad type or area
                            // code, and every other code gets the generic error message.
                            if (code == 200) {
                                //Update bundle
                                updateBundle(bundle);
                                //Update balance
                                updateBalance(balance);
                            } else if (code == 980) {
                                //Invalid type
                                showMessage("Invalid type");
                            } else if (code == 986) {
                                //Invalid area code
                                showMessage("Invalid Area code");
                            } else {
                                showMessage(Utility.getStringResource(R.string.COMMON_Error_occured));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Clearing the old rows first keeps a repeated call from stacking duplicate buttons. The
     * validity line comes from the first bundle only. A unit of "D", in any case, selects days and
     * any other unit selects months, so validity 30 with unit "d" is formatted with 30 and the
     * Days string.
     */
    private void updateBundle(List<CreditBundle> bundle) {
        mBundleLayout.removeAllViews();
        if (bundle != null && bundle.size() > 0) {
            String days = Utility.getStringResource(R.string.BUNDLES_No_of_valid_days_in_bundle_android);
            days = String.format(days, bundle.get(0).getValidity(), bundle.get(0).getUnit().equalsIgnoreCase("D") ? Utility.getStringResource(R.string.COMMON_Days) : Utility.getStringResource(R.string.COMMON_Months));
            mBundleValidity.setText(days);
            for (int i = 0; i < bundle.size(); i++) {
                final CreditBundle b = bundle.get(i);
                // Type 3 entries are balances, not purchasable bundles
                if (b.getType() != 3) {
                    View view = mLayoutInflater.inflate(R.layout.row_fragment_bundle, null);
                    ZalteriaButton rootView = view.findViewById(R.id.bundle_btn);
                    Utility.setBackground(rootView, new ZalteriaColorButton(mActivity, mActivity.getResources().getColor(R.color.green_button_color)).getFlatDrawable());
                    String value = "";
                    // Type 0 shows minutes and type 1 shows SMS. Every other type that reaches
                    // this point shows the data amount, and each option shows its price.
                    if (b.getType() == 0){
                        value = String.format(Utility.getStringResource(R.string.BUNDLES_Add_minutes_for_price), b.getMinutes(), b.getPrice());
                    } else if (b.getType() == 1) {
                        value = String.format(Utility.getStringResource(R.string.BUNDLES_Add_sms_for_price), b.getSms(), b.getPrice());
                    } else {
                        value = String.format(Utility.getStringResource(R.string.BUNDLES_Add_data_for_price), b.getData(), b.getPrice());
                    }
                    rootView.setText(value);
                    // Each button gets its own listener holding that bundle's id, so a tap buys
                    // exactly the bundle shown on the button.
                    rootView.setOnClickListener(new OnViewItemClickListener(b.getId()));
                    mBundleLayout.addView(view);
                }
            }
        }
    }

    /**
     * Handles a tap on a bundle button by asking for confirmation, then buying the stored bundle
     * id through buyBundle.
     */
    private class OnViewItemClickListener implements View.OnClickListener {
        private final String mId;

        public OnViewItemClickListener(String id) {
            this.mId = id;
        }

        @Override
        public void onClick(View view) {
            DialogUtil.showAlert(
                    getActivity(),
                    Utility.getStringResource(R.string.BUNDLES_Balance_debit_from_msg),
                    Utility.getStringResource(R.string.COMMON_ok),
                    new ZalteriaDialog.OnPositiveButtonClickListener() {
                        @Override
                        public void onClick() {
                            // The fragment may have been detached between showing the dialog and
                            // the OK press; in that case nothing is bought.
                            if (getActivity() == null){
                                return;
                            }
                            ProgressBarUtil.showProgressDialog(mActivity);
                            InnerAPI.getVykeManager().buyBundle(mId, new ZKCallbacks.ZKCommonCallback() {
                                @Override
                                public void onSuccess() {
                                    // The SDK callback is moved onto the UI thread before it
                                    // touches dialogs or the activity.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateBalance();
                                        }
                                    });
                                }

                                @Override
                                public void onError(final int code, String desc) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressBarUtil.dismissProgressDialog();
                                            // Code 920 opens the insufficient-balance purchase
                                            // dialog; any other failure code shows the generic
                                            // error.
                                            if (code == 920) {
                                                ZalteriaUIUtil.purchaseConfirmationDialog(R.string.BUNDLES_Insufficient_balance_msg, mActivity, false);
                                            } else {
                                                showMessage(Utility.getStringResource(R.string.COMMON_Error_occured));
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    },
                    Utility.getStringResource(R.string.COMMON_cancel),
                    null);
        }
    }

    /**
     * Runs after a successful purchase. It closes the progress dialog and refreshes the user
     * credit info, then finishes the host activity with result code 2 so the caller can tell that
     * a bundle was bought.
     */
    private void updateBalance() {
        ProgressBarUtil.dismissProgressDialog();
        Utility.getUserCreditInfo();
        getActivity().setResult(2);
        getActivity().finish();
    }

    /**
     * A non-empty balance list is shown in the ListView and hides the empty view. A null or empty
     * list shows the empty view instead.
     */
    private void updateBalance(List<CreditBundle> bundleBalance) {
        if (bundleBalance != null && bundleBalance.size() != 0) {
            mEmptyLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAdapter.setValues((ArrayList<CreditBundle>) bundleBalance);
        } else {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing once the fragment is detached. Both dialog buttons only close the alert.
     */
    public void showMessage(String msg) {
        if (getActivity() == null){
            return;
        }
        DialogUtil.showAlert(
                getActivity(),
                msg,
                Utility.getStringResource(R.string.COMMON_ok),
                new ZalteriaDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick() {
                    }
                },
                Utility.getStringResource(R.string.COMMON_cancel),
                new ZalteriaDialog.OnNegativeButtonClickListener() {
                    @Override
                    public void onClick() {
                    }
                });
    }
}
