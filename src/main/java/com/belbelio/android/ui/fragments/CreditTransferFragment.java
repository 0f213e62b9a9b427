/*
 * Lets the user send credit from their balance to a contact whose name and number arrive as
 * fragment arguments built by getBundle. onAttach reads those arguments and fixes the currency
 * from the session balance or a default code, so it must run before onViewCreated, which reads
 * mSelectedName and mDefaultCurrency while binding views. Each change to the amount field updates
 * a label that shows the currency symbol followed by the typed amount. The transfer button runs
 * validateAndTransfer, which checks contact, amount and balance, then either offers a purchase
 * screen or, after confirmation, calls the transfer API. On success, updateBalance refreshes
 * credit info and closes the screens through a local broadcast.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.CurrencyUtils;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;

import java.util.Currency;

public class CreditTransferFragment extends BaseFragment {
    private RelativeLayout mCreditTransferToLayout;

    private ZalteriaEditText mCreditTransferAmount;

    private ZalteriaTextView mSentToContactName;
    private ZalteriaTextView mAmount;

    private String mSelectedName;
    private String mSelectedNumber;

    /**
     * ISO currency code used for the transfer call and, uppercased, to build mDefaultCurrency; set
     * once in onAttach.
     */
    private String mCurrencyCode;

    private Currency mDefaultCurrency;

    private View mView;

    private ZalteriaButton mTransferButton;
    public static final String INTENT_FILTER_SELECT_CONTACT = "intent_select_contact";
    /**
     * getBundle writes these keys and onAttach reads them, so changing either value changes both
     * sides together.
     */
    public static final String INTENT_SELECTED_CONTACT_NAME = "name";
    public static final String INTENT_SELECTED_CONTACT_NUMBER = "number";

    /**
     * A null or empty name or number stored here later makes validateAndTransfer show the contact
     * toast, since TextUtils.isEmpty treats null as empty.
     */
    public static Bundle getBundle(String name, String number) {
        Bundle results = new Bundle();
        results.putString(INTENT_SELECTED_CONTACT_NAME, name);
        results.putString(INTENT_SELECTED_CONTACT_NUMBER, number);
        return results;
    }

    /**
     * Sends a local broadcast with the same action string as the success dialog in updateBalance,
     * so any receiver registered for it in this process is told to close.
     */
    private void closeContactSelectionScreen() {
        Intent intent = new Intent("intent_filter_close_screen");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Joins the symbol and the raw field text without parsing, so the label shows exactly what was
     * typed: symbol "€" and input "12.5" give "€12.5", and an empty field shows the symbol alone.
     * The symbol depends on the default locale.
     */
    private void updateAmount() {
        String textToDisplay = mDefaultCurrency.getSymbol() + mCreditTransferAmount.getText().toString();
        mAmount.setText(textToDisplay);
    }

    /**
     * Runs from the transfer success callback, which may arrive off the main thread, so all UI
     * work is posted to it. If the fragment is already detached there is no activity to host the
     * alert, so only the progress dialog is dismissed and credit info refreshed.
     */
    private void updateBalance() {
        final Activity activity = getActivity();
        if (activity == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ProgressBarUtil.dismissProgressDialog();
                    Utility.getUserCreditInfo();
                }
            });
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBarUtil.dismissProgressDialog();
                Utility.getUserCreditInfo();
                DialogUtil.showAlert(activity, R.string.CREDITS_Successfull_transfer_msg, new ZalteriaDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick() {
                        // Broadcasts the close action before finishing, so the contact-selection
                        // screen and this one both go away on OK.
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("intent_filter_close_screen"));
                        activity.finish();
                    }
                });
            }
        });
    }

    private void validateAndTransfer() {

        // Both name and number are required; if either is missing, control skips to the contact
        // toast at the end.
        if (!TextUtils.isEmpty(mSelectedName) && !TextUtils.isEmpty(mSelectedNumber)) {
            final String amount = mCreditTransferAmount.getText().toString();

            if (TextUtils.isEmpty(amount)) {
                Toast.makeText(getActivity(), R.string.CREDITS_TRANSFER_validate_amount, Toast.LENGTH_SHORT).show();
                return;
            }

            // A null balanceInfo makes insufficient false, so the balance check is skipped and the
            // confirmation is offered.
            BalanceInfo balanceInfo = Session.getInstance().balanceInfo;
            boolean insufficient;
            // Parsing sits inside the try so non-numeric input such as "abc" or "." shows the
            // amount toast instead of throwing. With balance 5.0 and input "7.5", 5.0 < 7.5 picks
            // the buy-credit branch.
            try {
                insufficient = balanceInfo != null && balanceInfo.getBalanceValue() < Float.parseFloat(amount);
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), R.string.CREDITS_TRANSFER_validate_amount, Toast.LENGTH_SHORT).show();
                return;
            }
            if (insufficient) {
                // Insufficient balance: offer to buy more credit
                DialogUtil.showAlert(getActivity(),
                        Utility.getStringResource(R.string.BUNDLES_Insufficient_balance_msg),
                        Utility.getStringResource(R.string.COMMON_Buy),
                        new ZalteriaDialog.OnPositiveButtonClickListener() {
                            @Override
                            public void onClick() {
                                // Opens the payment-type screen, broadcasts the close action for
                                // contact selection, then finishes this activity.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_CREDIT_PAYMENT_TYPE);
                                        startActivity(intent);
                                        closeContactSelectionScreen();
                                        getActivity().finish();
                                    }
                                });
                            }
                        }, Utility.getStringResource(R.string.COMMON_cancel), null);
            } else {
                // The API call happens only after OK here; the cancel button has a null listener
                // and just dismisses the dialog.
                DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.CREDITS_Credit_from_acount_msg), Utility.getStringResource(R.string.COMMON_ok),
                        new ZalteriaDialog.OnPositiveButtonClickListener() {
                            @Override
                            public void onClick() {
                                // Shown before the async call; every callback path below dismisses
                                // it on the main looper.
                                ProgressBarUtil.showProgressDialog(getActivity());
                                // The amount is sent as the typed string, not the parsed float, so
                                // "07.50" goes out unchanged.
                                InnerAPI.getVykeManager().transferCredit(mSelectedNumber, mCurrencyCode, amount, new ZKCallbacks.ZKCommonCallback() {
                                    @Override
                                    public void onError(int code, String reason) {
                                        // Same detached handling as updateBalance: the progress
                                        // dialog is dismissed but no error alert is shown.
                                        final Activity activity = getActivity();
                                        if (activity == null) {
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
                                                DialogUtil.showAlert(activity, R.string.COMMON_Error_occured);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess() {
                                        // Credit info refresh and the success alert happen in
                                        // updateBalance, which handles thread switching itself.
                                        updateBalance();
                                    }
                                });
                            }
                        }, Utility.getStringResource(R.string.COMMON_cancel), null);
            }
        } else {
            Toast.makeText(getActivity(), R.string.CREDITS_TRANSFER_validate_contact, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Currency.getInstance throws IllegalArgumentException for codes outside ISO 4217; uppercasing
     * lets a lower-case code such as "eur" resolve.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle data = getArguments();
        if (data != null) {
            mSelectedName = data.getString(INTENT_SELECTED_CONTACT_NAME);
            mSelectedNumber = data.getString(INTENT_SELECTED_CONTACT_NUMBER);
        }
        BalanceInfo balanceInfo = Session.getInstance().balanceInfo;
        if (balanceInfo != null) {
            mCurrencyCode = balanceInfo.getCurrencyCode();
        } else {
            // Without a session balance, the code comes from Utility's default code passed through
            // CurrencyUtils.
            mCurrencyCode = CurrencyUtils.getDefaultCurrencyIfProvidedNotSupported(Utility.getDefaultCurrencyCode());
        }

        mDefaultCurrency = Currency.getInstance(mCurrencyCode.toUpperCase());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_credit_transfer, null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on mView set in onViewCreated, which the fragment lifecycle runs before onResume.
        ZalteriaUIUtil.showCreditBalanceBar(mView);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so onResume can find the credit balance bar inside this layout.
        mView = view;
        mCreditTransferToLayout = (RelativeLayout) view.findViewById(R.id.credit_transfer_to_layout);
        mSentToContactName = (ZalteriaTextView) view.findViewById(R.id.credit_transfer_to);
        // Uses the name read in onAttach; a null name leaves the field blank.
        mSentToContactName.setText(mSelectedName);
        mAmount = (ZalteriaTextView) view.findViewById(R.id.amount);
        ZalteriaTextView currencyText = (ZalteriaTextView) view.findViewById(R.id.currency);
        currencyText.setText(mDefaultCurrency.getSymbol());
        mCreditTransferAmount = (ZalteriaEditText) view.findViewById(R.id.credit_transfer_amount);
        mTransferButton = (ZalteriaButton) view.findViewById(R.id.transfer_button);

        // Builds a flat drawable from the button colour resource and applies it as the transfer
        // button background; mActivity comes from BaseFragment.
        ZalteriaColorButton coloredBackground = new ZalteriaColorButton(mActivity, mActivity.getResources().getColor(
                R.color.color_button_color));

        Utility.setBackground(mTransferButton, coloredBackground.getFlatDrawable());

        mCreditTransferToLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndTransfer();
            }
        });

        mCreditTransferAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refreshes the label on every edit, so it tracks the field keystroke by
                // keystroke.
                updateAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Initial call so the label shows the symbol, and any text already in the field, before
        // the first edit.
        updateAmount();
    }
}
