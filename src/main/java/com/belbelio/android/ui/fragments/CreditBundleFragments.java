/*
 * Shows the user's credit bundles from the cached balance and offers buttons to buy minute, SMS or
 * data bundles. onCreateView wires each buy button to a country-selection screen, tagged with its
 * bundle type. The data button starts hidden and is shown once a cached balance reports a USIM.
 * updateBundleList rebuilds the rows from that cached balance on every onResume, and again when
 * the purchase screen (request code 1) returns result code 2. Tapping a row that carries an area
 * opens the purchase screen for that bundle's type and first area.
 */
package com.belbelio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;

import java.util.ArrayList;
import java.util.Locale;

public class CreditBundleFragments extends BaseFragment
{
    private ZalteriaButton mBuyMinButton;
    private ZalteriaButton mBuySMSButton;
    private ZalteriaButton mBuyDataButton;
    /**
     * Receives one inflated row per bundle; it sits inside mBundleView, which is shown in place of
     * mEmptyBundleView when there is at least one bundle.
     */
    private LinearLayout mBundleList;
    private LinearLayout mBundleView;
    /**
     * Root view kept so onResume can show the credit balance bar on it.
     */
    private View mView;
    private ZalteriaTextView mEmptyBundleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_credit_bundle_main, null);
        mView = rootView;
        mBuySMSButton = rootView.findViewById(R.id.buy_sms_button);
        mBuyMinButton = rootView.findViewById(R.id.buy_min_button);
        mBuyDataButton = rootView.findViewById(R.id.buy_data_button);
        // Hidden by default; updateBundleList only ever sets it VISIBLE, so once a USIM balance is
        // seen it stays shown for the life of this view.
        mBuyDataButton.setVisibility(View.GONE);
        mBundleList = (LinearLayout) rootView.findViewById(R.id.bundle_list);
        mBundleView = (LinearLayout) rootView.findViewById(R.id.bundles_view);
        mEmptyBundleView = rootView.findViewById(R.id.empty_bundle_view);
        // Each button gets its drawable from its own fresh ZalteriaColorButton, so no two buttons
        // take it from the same instance.
        ZalteriaColorButton colorButton = new ZalteriaColorButton(mActivity, mActivity.getResources().getColor(R.color.color_button_color));
        Utility.setBackground(mBuySMSButton, colorButton.getFlatDrawable());
        colorButton = new ZalteriaColorButton(mActivity, mActivity.getResources().getColor(R.color.color_button_color));
        Utility.setBackground(mBuyMinButton, colorButton.getFlatDrawable());
        colorButton = new ZalteriaColorButton(mActivity, mActivity.getResources().getColor(R.color.color_button_color));
        Utility.setBackground(mBuyDataButton, colorButton.getFlatDrawable());
        // Bundle types: 0 = minutes, 1 = SMS, 2 = data
        mBuySMSButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCountryView(1);
            }
        });
        mBuyMinButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                openCountryView(0);
            }
        });
        mBuyDataButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                openCountryView(2);
            }
        });

        return rootView;
    }

    /**
     * Captures the type and first area when a row is built, so each row opens the purchase screen
     * for its own bundle rather than whatever the loop last saw.
     */
    class OnBundleClickListener implements View.OnClickListener
    {
        private String mBundleAre;
        private int mBundleType;

        public OnBundleClickListener(int bundleType, String bundleAre)
        {
            mBundleType = bundleType;
            mBundleAre = bundleAre;
        }

        @Override
        public void onClick(View v)
        {
            gotoBundleTransfer(mBundleType, mBundleAre);
        }

    }

    /**
     * Started for a result with request code 1; onActivityResult refreshes the list only for that
     * code paired with result code 2.
     */
    private void gotoBundleTransfer(int bundleType, String bundleAre)
    {
        Intent intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_CREDIT_BUNDLE_PURCHASE);
        intent.putExtras(CreditPurchaseBundleFragment.getBundle(bundleType, bundleAre));
        startActivityForResult(intent, 1);
    }


    /**
     * Started without a result, so any change made from the country screen reaches this list
     * through the refresh in onResume.
     */
    private void openCountryView(int bundleType)
    {
        Intent intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_CREDIT_BUNDLE_COUNTRY);
        intent.putExtras(CreditBundleCountryFragment.getBundle(bundleType));
        startActivity(intent);
    }

    /**
     * Reads only the cached balance and makes no request; a null balance and a null or empty
     * bundle list both end in the empty view.
     */
    private void updateBundleList()
    {
        BalanceInfo balanceInfo = InnerAPI.getVykeManager().getCachedBalance();
        if (null != balanceInfo)
        {
            ArrayList<CreditBundle> bundles = balanceInfo.getBundleList();
            if (balanceInfo.isUsim())
            {
                mBuyDataButton.setVisibility(View.VISIBLE);
            }
            if (null != bundles && bundles.size() > 0)
            {
                mEmptyBundleView.setVisibility(View.GONE);
                mBundleView.setVisibility(View.VISIBLE);
                // Old rows are removed first because this runs on every resume and after
                // purchases; without it each call would append a duplicate set.
                mBundleList.removeAllViews();
                for (int i = 0; i < bundles.size(); i++)
                {
                    CreditBundle aBundle = bundles.get(i);
                    // Null entries produce no row at all.
                    if (null != aBundle)
                    {
                        View view = LayoutInflater.from(getActivity()).inflate(R.layout.row_name_with_right_arrow, null);
                        TextView nameTV = (TextView) view.findViewById(R.id.name);
                        String bundleText = "";
                        // A formatted label needs a non-empty first area; otherwise the else
                        // branch falls back on the bundle's name.
                        if (null != aBundle.getAreas() && aBundle.getAreas().size() > 0 && !TextUtils.isEmpty(aBundle.getAreas().get(0)))
                        {
                            // The area is used as a region code with no language, so
                            // getDisplayCountry gives the country name in the default locale, e.g.
                            // "FR" gives "France" on an English device.
                            Locale locale = new Locale("", aBundle.getAreas().get(0));
                            // Each known type picks a format string and passes the country name
                            // first and the original amount second, e.g. type 1 fills
                            // BUNDLES_Total_sms with the country name and getOriginalSMS().
                            if (aBundle.getType() == 0)
                            {
                                String bundle = Utility.getStringResource(R.string.BUNDLES_Total_minutes);
                                bundleText = String.format(bundle, locale.getDisplayCountry(), aBundle.getOriginalMinutes());
                            }
                            else if (aBundle.getType() == 1)
                            {
                                String bundle = Utility.getStringResource(R.string.BUNDLES_Total_sms);
                                bundleText = String.format(bundle, locale.getDisplayCountry(), aBundle.getOriginalSMS());

                            }
                            else if (aBundle.getType() == 2)
                            {
                                String bundle = Utility.getStringResource(R.string.BUNDLES_Total_data);
                                bundleText = String.format(bundle, locale.getDisplayCountry(), aBundle.getOriginalData());
                            }
                            else
                            {
                                // For any other type the first remaining amount that is present
                                // wins, in the order minutes, SMS, data; if none is, bundleText
                                // stays "".
                                if (aBundle.getMinutes() > 0)
                                {
                                    String bundle = Utility.getStringResource(R.string.BUNDLES_Total_minutes);
                                    bundleText = String.format(bundle, locale.getDisplayCountry(), aBundle.getOriginalMinutes());
                                }
                                else if (aBundle.getSms() > 0)
                                {
                                    String bundle = Utility.getStringResource(R.string.BUNDLES_Total_sms);
                                    bundleText = String.format(bundle, locale.getDisplayCountry(), aBundle.getOriginalSMS());
                                }
                                else if (!TextUtils.isEmpty(aBundle.getData()))
                                {
                                    String bundle = Utility.getStringResource(R.string.BUNDLES_Total_data);
                                    bundleText = String.format(bundle, locale.getDisplayCountry(), aBundle.getOriginalData());
                                }
                            }
                        }
                        else
                        {
                            bundleText = aBundle.getName();
                        }

                        nameTV.setText(bundleText);
                        view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                        // Only the list size is checked here, not the first entry's text, so a row
                        // labelled by name because its first area was empty still gets a listener
                        // carrying that area.
                        if (null != aBundle.getAreas() && aBundle.getAreas().size() > 0)
                        {
                            view.setOnClickListener(new OnBundleClickListener(aBundle.getType(), aBundle.getAreas().get(0)));
                        }
                        else
                        {
                            // The row is freshly inflated, so this just leaves it with no click
                            // action.
                            view.setOnClickListener(null);
                        }
                        mBundleList.addView(view);
                    }
                }
            }
            else
            {
                mEmptyBundleView.setVisibility(View.VISIBLE);
                mBundleView.setVisibility(View.GONE);
            }
        }
        else
        {
            mEmptyBundleView.setVisibility(View.VISIBLE);
            mBundleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the purchase screen from gotoBundleTransfer; any other code or result
        // leaves the list until the next resume.
        if (1 == requestCode && 2 == resultCode)
        {
            updateBundleList();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The bar is shown before the list rebuild, both on each return to this screen.
        ZalteriaUIUtil.showCreditBalanceBar(mView);
        updateBundleList();
    }
}
