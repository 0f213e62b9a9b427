/*
 * Lists the payment methods returned by the account manager as one row each, and opens the credits
 * screen for the tapped method. After the view is created it shows a progress dialog and requests
 * the methods. Both callbacks move to the UI thread and dismiss the dialog; on success
 * showPaymentMethods inflates the rows into the container. onResume shows the credit balance bar
 * on the root view.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelio.android.R;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;

import java.util.List;

public class CreditPaymentTypeFragment extends BaseFragment
{
    private LinearLayout mMethodContainer;
    /**
     * Root view kept so onResume can show the credit balance bar on it.
     */
    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_credit_payment_type, null);
        mView = rootView;
        mMethodContainer = rootView.findViewById(R.id.methods_container);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ZalteriaUIUtil.showCreditBalanceBar(mView);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Shown before the request; each callback dismisses it, but only when mActivity is still
        // set.
        ProgressBarUtil.showProgressDialog(getActivity(), true);
        InnerAPI.getAccountManager().getPaymentTypes(new IAAccountManager.GetPaymentMethodCallback()
        {
            @Override
            public void onError(int code, String message)
            {
                // Copied once so the check and the use agree; with no activity the callback does
                // nothing.
                Activity activity = mActivity;
                if (null != activity)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ProgressBarUtil.dismissProgressDialog();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(final List<PaymentMethod> packages)
            {
                Activity activity = mActivity;
                if (null != activity)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ProgressBarUtil.dismissProgressDialog();
                            // Rows are appended without clearing, so the container must start
                            // empty; the request runs once per created view, which gives a fresh
                            // container.
                            showPaymentMethods(packages);
                        }
                    });
                }
            }
        });
    }

    /**
     * Expects a non-null list and a non-null id on each method; rows are added in list order.
     */
    void showPaymentMethods(List<PaymentMethod> list)
    {
        for (int index = 0; index < list.size(); index++)
        {
            PaymentMethod pm = list.get(index);
            // Ids CC, PP, ZEYI and IA map to fixed strings, compared ignoring case, so "pp" takes
            // the PP branch; any other id shows the method's own description.
            View methodView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_credit_payment_type_item, null);
            ((TextView) methodView.findViewById(R.id.payment_method_text)).setText(
                    pm.getId().equalsIgnoreCase("CC") ? Utility
                            .getStringResource(R.string.CREDITS_Top_up_Credit_Debit_text) : pm.getId().equalsIgnoreCase("PP")
                            ? Utility.getStringResource(R.string.CREDITS_Top_up_paypal_text)
                            : pm.getId().equalsIgnoreCase("ZEYI") ? Utility
                            .getStringResource(R.string.CREDITS_Top_up_app_wallet)
                            : pm.getId().equalsIgnoreCase("IA") ? Utility.getStringResource(
                                    R.string.CREDITS_Top_up_google_inapp_purcahse) : pm.getDescription());
            mMethodContainer.addView(methodView);
            // Each row's listener holds its own method, so taps never share one.
            methodView.setOnClickListener(new OnItemClickListener(pm));
        }
    }

    private class OnItemClickListener implements View.OnClickListener
    {
        private PaymentMethod paymentMethod;

        public OnItemClickListener(PaymentMethod pm)
        {
            paymentMethod = pm;
        }

        @Override
        public void onClick(View v)
        {
            // Opens the credits screen with a bundle built from the chosen method; no result is
            // expected back.
            Intent intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_CREDITS_FRAGMENT);
            Bundle bundle = CreditFragment.getBundle(paymentMethod);
            intent.putExtras(bundle);
            startActivity(intent);

        }

    }
}
