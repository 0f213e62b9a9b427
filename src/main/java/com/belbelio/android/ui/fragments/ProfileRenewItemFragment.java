/*
 * Renews the active profile for a fixed duration, paid either from the account balance through the
 * SDK profile manager or by a one-time Google Play purchase. Once the view exists, a BillingClient
 * connects. If setup succeeds, a Google product id was supplied and the payment methods include
 * "IA", the product details are queried, the Google button is shown and owned purchases of that
 * product are checked. Completed purchases, whether fresh or already owned, go to server
 * verification; a zero result leads to consuming the purchase, deleting its local record,
 * broadcasting success and finishing the activity.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.belbelio.android.R;
import com.belbelio.android.controller.Session;
import com.belbelio.android.db.PurchaseDAO;
import com.belbelio.android.db.PurchaseItem;
import com.belbelio.android.db.PurchaseScreenType;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.PaymentMessageType;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;

import java.util.List;

import timber.log.Timber;

/**
 * Must be created with arguments from getBundle, because onAttach reads them without a null check.
 */
public class ProfileRenewItemFragment extends BaseFragment {

    private static final String TAG = ProfileRenewItemFragment.class.getSimpleName();
    /**
     * Constant true, so every Timber.d guarded by it runs.
     */
    private static final boolean DBG = true;

    /**
     * Each key is written by getBundle and read back in onAttach.
     */
    private static final String KEY_MONTH = "month";
    private static final String KEY_PRICE = "price";
    private static final String KEY_UNIT = "unit";
    private static final String KEY_DURATION_ID = "duration_id";
    private static final String KEY_GOOGLE_PRODUCT_ID = "google_product_id";
    /**
     * A count in the unit given by mUnit: months when the unit is "M", otherwise days.
     */
    private int mMonth;
    private String mPrice;
    private String mUnit;
    private String googleProductId;
    private ZalteriaButton mGooglePurchaseButton;
    /**
     * Passed as an int to renewProfile, and as a decimal string to the local purchase record and
     * to server verification.
     */
    private int mDurationId;
    /**
     * Built in handleGooglePlayPurchase from onViewCreated and released in onDestroyView, so a new
     * client exists for each view instance.
     */
    private BillingClient billingClient = null;
    private View rootView;
    private PurchasesUpdatedListenerHelper purchasesUpdatedListenerHelper;
    /**
     * Set only when a product details query returns a matching id; purchaseGoogleItem does nothing
     * while this is null.
     */
    private ProductDetails productDetails = null;
    private boolean isBillingConnected = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The flag stays false while this fragment is attached and is set back to true in
        // onDetach.
        MainActivityVyke.canHandlePurchase = false;
        // A missing arguments bundle throws here, so getBundle must have been applied first.
        Bundle bundle = getArguments();
        mMonth = bundle.getInt(KEY_MONTH);
        mPrice = bundle.getString(KEY_PRICE);
        googleProductId = bundle.getString(KEY_GOOGLE_PRODUCT_ID);
        mDurationId = bundle.getInt(KEY_DURATION_ID);
        mUnit = bundle.getString(KEY_UNIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields survive configuration changes, and onAttach re-reads the same arguments each time
        // the fragment attaches.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View customPurchaseView = inflater.inflate(R.layout.fragment_rew_profile_item, null);
        rootView = customPurchaseView.findViewById(R.id.root_view);
        ZalteriaTextView item = (ZalteriaTextView) customPurchaseView.findViewById(R.id.item);
        ZalteriaTextView priceView = (ZalteriaTextView) customPurchaseView.findViewById(R.id.price);
        ZalteriaButton purchaseButton = (ZalteriaButton) customPurchaseView.findViewById(R.id.purchase_button);
        mGooglePurchaseButton = (ZalteriaButton) customPurchaseView.findViewById(R.id.google_purchase_button);
        String unit;
        // The unit is trimmed and compared case-insensitively, so "m " counts as months. With
        // mUnit "M" and mMonth 3 the plural month string is used; with a null or empty unit and
        // mMonth 1 the singular day string is used.
        if (!TextUtils.isEmpty(mUnit) && "M".equalsIgnoreCase(mUnit.trim())) {
            unit = mMonth == 1 ? Utility.getStringResource(R.string.COMMON_Month) : Utility.getStringResource(R.string.COMMON_Months);
        } else {
            unit = mMonth == 1 ? Utility.getStringResource(R.string.COMMON_Day) : Utility.getStringResource(R.string.COMMON_Days);
        }


        // Builds "<count> <unit> - <price>", for example "3 <months string> - <price>", while the
        // price alone goes in its own view.
        item.setText(mMonth + " " + unit + " - " + mPrice);
        priceView.setText(mPrice);
        int color = mActivity.getResources().getColor(R.color.renew_profile_btn_color);
        ZalteriaColorButton pushBtnColor = new ZalteriaColorButton(mActivity, color);
        Utility.setBackground(purchaseButton, pushBtnColor.getFlatDrawable());
        Utility.setBackground(mGooglePurchaseButton, pushBtnColor.getFlatDrawable());

        // Stays hidden until a product details query finds the configured product.
        mGooglePurchaseButton.setVisibility(View.GONE);
        // The balance button goes through the balance check and confirmation dialog, not Google
        // Play.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndDoRenew();

            }
        });
        mGooglePurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseGoogleItem();

            }
        });
        return customPurchaseView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the Play connection held by this view's client; onViewCreated builds a fresh
        // client if the view is created again.
        billingClient.endConnection();
        // Drops the listener reference along with the closed client.
        purchasesUpdatedListenerHelper = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainActivityVyke.canHandlePurchase = true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Billing setup starts only after the view exists, because its callbacks show or hide
        // mGooglePurchaseButton.
        handleGooglePlayPurchase();
    }

    /**
     * Packs renewal parameters under the keys onAttach reads. The literal "duration_id" equals
     * KEY_DURATION_ID, so both puts write one entry with the same value.
     */
    public static Bundle getBundle(int month, String price, int durationId, String durationUnit, String googleProductId) {
        Bundle args = new Bundle();
        args.putInt(KEY_MONTH, month);
        args.putString(KEY_PRICE, price);
        args.putString(KEY_UNIT, durationUnit);
        args.putInt("duration_id", durationId);
        args.putInt(KEY_DURATION_ID, durationId);
        args.putString(KEY_GOOGLE_PRODUCT_ID, googleProductId);
        return args;
    }

    /**
     * The balance decides the path. A positive balance opens the deduction confirmation. Zero or a
     * negative balance shows an insufficient-balance alert whose OK does nothing. A missing
     * balance still opens the confirmation, so the renew call itself decides.
     */
    private void checkAndDoRenew() {
        BalanceInfo balanceInfo = Session.getInstance().balanceInfo;
        if (balanceInfo != null) {
            if (balanceInfo.getBalanceValue() > 0) {
                // require to show amount deduct alert
                showAmountDeductionAlert();
            } else {
                // insufficient balance
                String message = Utility.getStringResource(R.string.CREATE_PROFILE_InsufficientBalance);
                DialogUtil.showAlert(getActivity(), message, new ZalteriaDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick() {
                    }
                });
            }
        } else {
            // balance info is not available
            showAmountDeductionAlert();
        }
    }

    /**
     * Connects to Play Billing. Purchase results from launchBillingFlow are delivered to
     * PurchasesUpdatedListenerHelper, set as the client listener here.
     */
    private void handleGooglePlayPurchase() {
        purchasesUpdatedListenerHelper = new PurchasesUpdatedListenerHelper();
        // enablePendingPurchases lets purchases in the PENDING state reach the listener, where
        // they are recorded but not verified.
        billingClient = BillingClient.newBuilder(requireActivity()).setListener(purchasesUpdatedListenerHelper).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (DBG)
                    Timber.d("onBillingSetupFinished() called with: billingResult = [" + billingResult + "]");
                // Only an OK setup continues to the payment-method and product lookups; any other
                // code leaves the Google button hidden.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isBillingConnected = true;
                    updateGooglePurchaseButton();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isBillingConnected = false;
                if (DBG)
                    Timber.d("onBillingServiceDisconnected() called");
            }
        });
    }

    /**
     * Clears productDetails first, so a failed or empty query leaves no stale product that
     * purchaseGoogleItem could buy.
     */
    private void getAvailableProductFromGooglePlay() {
        productDetails = null;
        if (TextUtils.isEmpty(googleProductId)) {
            return;
        }
        // A single product of type INAPP, which must be consumed before it can be bought again.
        ImmutableList<QueryProductDetailsParams.Product> productListing =
                ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(googleProductId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productListing)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<ProductDetails> productDetailsList) {
                        // The result is used only while mActivity is non-null, because the button
                        // update runs on that activity's UI thread.
                        Activity activity = mActivity;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (DBG)
                                        Timber.d("onSkuDetailsResponse() called with: billingResult = [" + billingResult + "], productDetailsList = [" + productDetailsList + "]");
                                    // An empty list leaves the button hidden and productDetails
                                    // null.
                                    if (productDetailsList.size() > 0) {
                                        for (int index = 0; index < productDetailsList.size(); index++) {
                                            ProductDetails detail = productDetailsList.get(index);
                                            // Ids are compared case-insensitively; the first match
                                            // is kept, the button is shown and owned purchases are
                                            // checked.
                                            if (detail != null && detail.getProductId().equalsIgnoreCase(googleProductId)) {
                                                productDetails = detail;
                                                mGooglePurchaseButton.setVisibility(View.VISIBLE);
                                                handleUnConsumedPurchase(productDetails);
                                                break;
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * Finds an owned but unconsumed purchase of this product. Play keeps an INAPP purchase owned
     * until it is consumed, so a purchase whose verification or consumption never finished is sent
     * to verification again here.
     */
    private void handleUnConsumedPurchase(ProductDetails productDetails) {
        if (productDetails == null) {
            if (DBG)
                Timber.d("handleUnConsumedPurchase: We dont have product to verify");
            return;
        }
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        Activity activity = mActivity;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (DBG)
                                        Timber.d("handleUnConsumedPurchase:getResponseCode %s", billingResult.getResponseCode());
                                    if (DBG)
                                        Timber.d("handleUnConsumedPurchase:getPurchasesList size %s", list.size());
                                    // An empty list means nothing is owned and nothing more
                                    // happens.
                                    if (list.size() > 0) {
                                        for (int loop = 0; loop < list.size(); loop++) {
                                            Purchase purchase = list.get(loop);
                                            if (purchase != null) {
                                                if (DBG)
                                                    Timber.d("getUnConsumedPurchase:purchase %s state is %s", purchase.toString(), purchase.getPurchaseState());
                                                // Only the first product id of each purchase is
                                                // compared. The loop stops at the first match
                                                // whatever its state, so a PENDING match is skipped
                                                // without verification.
                                                if (purchase.getProducts().size() > 0 && productDetails.getProductId().equalsIgnoreCase(purchase.getProducts().get(0))) {
                                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                        verifyFromServer(purchase);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            });

                        }
                    }
                }
        );
    }

    /**
     * Pays from balance: shows progress and asks the SDK to renew the active profile's number for
     * mDurationId; both callbacks dismiss the progress on the UI thread.
     */
    private void doRenewProfile() {
        ProgressBarUtil.showProgressDialog(getActivity());

        ZKProfile zkProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        // getActiveProfile must return a profile here, since its number is read without a null
        // check.
        ZalteriaSDK.getProfileManager().renewProfile(mDurationId, zkProfile.getProfileNumber(), new ZKCallbacks.ZKCommonCallback() {
            @Override
            public void onError(final int errorCode, final String errorMessage) {
                // getActivity() is used unchecked, so the callback expects the fragment still to
                // be attached.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // show error message
                        ProgressBarUtil.dismissProgressDialog();
                        // On any error code, a confirmation dialog is shown instead of the error
                        // message.
                        ZalteriaUIUtil.purchaseConfirmationDialogWithOk(mActivity);
                    }
                });
            }

            @Override
            public void onSuccess() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // refresh user credit info
                        Utility.getUserCreditInfo();
                        ProgressBarUtil.dismissProgressDialog();
                        // notify listeners and close screen
                        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("profile_renew_successful"));
                        Intent inAppMessageIntent = new Intent("ZALTERIA_PAYMENT_MESSAGE_INTENT");
                        // The enum ordinal is sent, so receivers must decode with the same
                        // PaymentMessageType order; reordering that enum changes the message
                        // shown.
                        inAppMessageIntent.putExtra("PAYMENT_MESSAGE_ID", PaymentMessageType.VN_Renew_Success.ordinal());
                        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(inAppMessageIntent);
                        mActivity.finish();

                    }
                });
            }
        });
    }

    /**
     * Receives results of launchBillingFlow. OK with a list records and processes each purchase;
     * USER_CANCELED and every other code show different failure alerts.
     */
    public class PurchasesUpdatedListenerHelper implements PurchasesUpdatedListener {

        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                boolean isPurchaseSuccessFulPurchased = false;
                for (Purchase purchase : list) {
                    // Purchases with no product id are skipped entirely: not recorded, not
                    // verified.
                    if (purchase.getProducts().size() == 0) {
                        continue;
                    }
                    // Looks up the RENEW_PROFILE record for the first product id, which
                    // initRenewProfilePurchase creates before launching the flow. Token, JSON and
                    // signature are stored with both flags false; consumePurchase deletes this
                    // entry after a successful consume.
                    PurchaseItem item = PurchaseDAO.getInstance().getPurchaseItem(purchase.getProducts().get(0), PurchaseScreenType.RENEW_PROFILE);
                    if (item != null) {
                        PurchaseDAO.getInstance().insertUnSuccessfulPurchasedProducts(item.getId(), purchase.getPurchaseToken(), purchase.getOriginalJson(), purchase.getSignature(), false, false);

                    }
                    if (DBG)
                        Timber.d("PurchasesUpdatedListenerHelper Purchase state %s json %s", purchase.getPurchaseState(), purchase.getOriginalJson());

                    // Only PURCHASED purchases are verified now; PENDING ones are only recorded
                    // and logged.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        verifyFromServer(purchase);
                        isPurchaseSuccessFulPurchased = true;
                    }
                }
                // When no purchase in the list was PURCHASED, including an empty list or all
                // PENDING, the pending-renewal message is broadcast instead.
                if (!isPurchaseSuccessFulPurchased) {
                    Intent inAppMessageIntent = new Intent("ZALTERIA_PAYMENT_MESSAGE_INTENT");
                    inAppMessageIntent.putExtra("PAYMENT_MESSAGE_ID", PaymentMessageType.VN_Renew_Pending.ordinal());
                    LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(inAppMessageIntent);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                showAlert(Utility.getStringResource(R.string.PROFILE_failure_from_google_play_user_canceled));
            } else {
                showAlert(Utility.getStringResource(R.string.PROFILE_failure_from_google_play));
            }
        }
    }

    /**
     * Starts a Google Play purchase of the looked-up product. A local record holding the profile
     * name, country, city, duration id and profile number is created first; the outcome arrives in
     * PurchasesUpdatedListenerHelper.
     */
    private void purchaseGoogleItem() {
        if (productDetails == null) {
            return;
        }
        ZKProfile zkProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        String profileName = zkProfile.getProfileName();
        String countryCode = zkProfile.getCountry();
        String cityCode = zkProfile.getCity();
        String duration_id = mDurationId + "";
        // The returned id is only logged.
        long purchaseStartedId = PurchaseDAO.getInstance().initRenewProfilePurchase(productDetails.getProductId(), profileName, countryCode, cityCode, duration_id, zkProfile.getProfileNumber());
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // The launch response code is only logged; failures to launch show no alert here.
        BillingResult result = billingClient.launchBillingFlow(requireActivity(), billingFlowParams);
        int responseCode = result.getResponseCode();
        Timber.d("onItemClicked: responseCode " + responseCode + " purchaseStartedId " + purchaseStartedId);

    }

    /**
     * Information-only alert titled with the app name; its OK handler does nothing.
     */
    private void showAlert(String message) {
        DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.APP_name), message, new ZalteriaDialog.OnPositiveButtonClickListener() {
            @Override
            public void onClick() {
            }
        });
    }

    /**
     * OK starts doRenewProfile; Cancel has a null listener and only closes the dialog.
     */
    private void showAmountDeductionAlert() {
        String message = Utility.getStringResource(R.string.PURCHASE_PROFILE_confirmation_msg);
        DialogUtil.showAlert(getActivity(), message, Utility.getStringResource(R.string.COMMON_ok), new ZalteriaDialog.OnPositiveButtonClickListener() {
            @Override
            public void onClick() {
                doRenewProfile();
            }
        }, Utility.getStringResource(R.string.COMMON_cancel), null);
    }

    private void updateGooglePurchaseButton() {

        // Hidden first, so the button reappears only after the payment-method check and product
        // lookup succeed.
        mGooglePurchaseButton.setVisibility(View.GONE);
        if (TextUtils.isEmpty(googleProductId)) {
            return;
        }
        enableDisableIAP();
    }

    /**
     * Asks the account manager for payment methods and looks up the Play product only when one has
     * the id "IA", compared case-insensitively. A null or empty list, or an error, leaves the
     * button hidden.
     */
    private void enableDisableIAP() {
        InnerAPI.getAccountManager().getPaymentTypes(new IAAccountManager.GetPaymentMethodCallback() {
            @Override
            public void onSuccess(List<PaymentMethod> paymentMethodList) {
                if (paymentMethodList != null && paymentMethodList.size() != 0) {
                    for (int loop = 0; loop < paymentMethodList.size(); loop++) {
                        if (paymentMethodList.get(loop).getId().equalsIgnoreCase("IA")) {
                            getAvailableProductFromGooglePlay();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }

    /**
     * Verifies a purchase with the server using its first product id, token, package name and the
     * active profile's fields plus mDurationId. A result of 0 goes on to consumption; any other
     * value or an error dismisses the progress and shows the verification failure alert.
     */
    private void verifyFromServer(final Purchase purchase) {
        if (purchase.getProducts().size() <= 0) {
            if (DBG)
                Timber.d("verifyFromServer() Not product id for the  = [" + purchase + "]");
            return;
        }
        // Stays visible through verification and consumption; the consume listener or a failure
        // path dismisses it.
        ProgressBarUtil.showProgressDialog(mActivity);
        if (DBG)
            Timber.d("purchase Original json%s", purchase.getOriginalJson());
        ZKProfile zkProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        String profileName = zkProfile.getProfileName();
        String countryCode = zkProfile.getCountry();
        String cityCode = zkProfile.getCity();
        String duration_id = mDurationId + "";
        InnerAPI.getVykeManager().verifyGooglePurchase(purchase.getProducts().get(0), purchase.getPurchaseToken(), purchase.getPackageName(), profileName, countryCode, cityCode, duration_id, zkProfile.getProfileNumber(), new ZKCallbacks.ZKIntegerCallback() {
            @Override
            public void onError(final int errorCode, String errorMessage) {
                // Callbacks are dropped when mActivity is null, leaving the purchase unconsumed
                // for handleUnConsumedPurchase to find again.
                Activity activity = mActivity;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBarUtil.dismissProgressDialog();
                            showAlert(Utility.getStringResource(R.string.RENEW_PROFILE_failure_from_verification));
                        }
                    });

                }
            }

            @Override
            public void onSuccess(final int result) {
                Activity activity = mActivity;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only 0 counts as verified; for example a result of 1 shows the
                            // failure alert, and the purchase stays owned.
                            if (result == 0) {
                                consumePurchase(purchase);
                            } else {
                                ProgressBarUtil.dismissProgressDialog();
                                showAlert(Utility.getStringResource(R.string.RENEW_PROFILE_failure_from_verification));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Consumes a verified purchase so the INAPP product can be bought again, then cleans up. A
     * purchase without product ids is ignored; a non-OK consume only dismisses the progress, and
     * the purchase stays owned for the next unconsumed-purchase check.
     */
    void consumePurchase(Purchase purchase) {
        if (purchase.getProducts().size() <= 0) {
            if (DBG)
                Timber.d("consumePurchase() Not product id for the purchase = [" + purchase + "]");
            return;
        }
        if (DBG)
            Timber.d("consumePurchase() called with: purchase = [" + purchase + "]");
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Dismissed for every response code, ending the progress shown in
                // verifyFromServer.
                ProgressBarUtil.dismissProgressDialog();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Removes the local record stored by the update listener, matched by token and
                    // first product id.
                    PurchaseDAO.getInstance().deleteConsumedProductInformation(purchase.getPurchaseToken(), purchase.getProducts().get(0));
                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("profile_renew_successful"));
                    // Reads the counter with default 0 and stores it plus one, for example 2
                    // becomes 3, on every successful consume.
                    int exportOptionType = ZalteriaPreferenceUtil.getInstance().getIntValue("EXPORT_OPTION_TYPE", 0);
                    ZalteriaPreferenceUtil.getInstance().setIntValue("EXPORT_OPTION_TYPE", ++exportOptionType);

                    // Closes the host activity only on a successful consume; other codes leave the
                    // screen open.
                    mActivity.finish();
                    if (DBG)
                        Timber.d("onConsumeResponse() called with: billingResult = [" + billingResult + "], purchaseToken = [" + purchaseToken + "]");

                }


            }
        };
        billingClient.consumeAsync(consumeParams, listener);

    }
}
