/*
 * Runs the credit top-up screen, which works in one of two modes chosen by the payment method id
 * passed in the fragment arguments. For "IA" it connects a Play Billing client, asks the backend
 * which in-app products exist, and queries Play for their details. It lists each product that both
 * sides know, launches the billing flow on a tap, and sends each PURCHASED result to the backend
 * for verification before consuming it. Any other id loads top-up packages into a ListView and
 * opens a web view with a checkout URL on selection. Both modes also show the balance, the expiry
 * date and up to three countries with talk time. Lifecycle order matters: onAttach reads the
 * payment method, onCreateView binds every view, and onViewCreated picks the mode; onResume
 * registers the balance receiver, onPause unregisters it, and onDestroyView ends the billing
 * connection.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.belbelio.android.interfaces.ZalteriaCreditInterface;
import com.belbelio.android.model.CreditCountry;
import com.belbelio.android.ui.activity.CreditDetailActivity;
import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.TransactionHistoryActivity;
import com.belbelio.android.ui.adapter.CreditHomeListAdapter;
import com.belbelio.android.ui.adapter.GoogleProductCreditAdapter;
import com.belbelio.android.ui.adapter.GoogleProductItem;
import com.belbelio.android.util.CurrencyUtils;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.PaymentMessageType;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.TimeUtils;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.util.iab.Security;
import com.belbelio.android.widget.TypingProgressBar;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKAccountManager;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKGoogleInAppProduct;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.IAContactsManager;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.innerapi.vyke.VykeRates;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class CreditFragment extends BaseFragment implements ZalteriaCreditInterface, CreditHomeListAdapter.OnCreditAdapterActionListener {

    /**
     * Log tag passed to ZVLog in this class; Timber calls use their own tagging.
     */
    private static final String TAG = "CreditFragment";
    private static final boolean DBG = true;
    /**
     * Key under which getBundle stores the PaymentMethod and onAttach reads it back; both sides
     * must use the same key.
     */
    public static final String BUNDLE_PAYMENT_TYPE = "bundle_payment_type";
    public static final int RC_REQUEST = 100001;
    /**
     * Holds the Play product rows; onViewCreated makes it visible only in the "IA" mode and hides
     * mListView there.
     */
    private RecyclerView recyclerView;
    /**
     * Last balance value taken from Session's BalanceInfo in setUserCredit. It stays 0 until a
     * non-null BalanceInfo is seen, and it feeds both the per-country talk time and the extras
     * sent to CreditDetailActivity.
     */
    private float mAvailableAmount = 0;
    /**
     * Three spinners: the balance, the package or product list, and the top-country price rows.
     * Each is hidden by the code path that fills its area.
     */
    private TypingProgressBar mAvailableAmtProgress, mListProgress, mPackageProgress;
    /**
     * Created in onAttach from the host activity and used later to inflate the per-country rows in
     * updateForTopCallingPrices.
     */
    private LayoutInflater mInflater;
    /**
     * Container for the per-country rows. It starts GONE in onCreateView and is shown only once at
     * least one country list reaches updateForTopCallingPrices.
     */
    private LinearLayout llTopCreditView;
    private LinearLayout llTopBannar;
    /**
     * Adapter for web top-up packages, built in onAttach with this fragment as its listener, so a
     * tapped package arrives in onSelected.
     */
    private CreditHomeListAdapter mHomeListAdapter;
    private ListView mListView;
    /**
     * Read from the arguments in onAttach. Its id decides the mode in onViewCreated and the web
     * view title and the pt parameter in onSelected.
     */
    private PaymentMethod paymentMethod = null;
    /**
     * Stays null in the web mode. It is created in handleGooglePlayPurchase and its connection is
     * ended in onDestroyView.
     */
    private BillingClient billingClient = null;
    /**
     * Listener handed to the BillingClient builder; every launchBillingFlow outcome arrives there.
     */
    private PurchasesUpdatedListenerHelper purchasesUpdatedListenerHelper;
    /**
     * Error text shown when no product is available. onError of the product request can replace
     * its text for the limit case.
     */
    private TextView noPackageErrorTv = null;
    private TextView explanationText = null;
    private ZalteriaTextView mTvExpireDate;
    private ZalteriaTextView mTvAvailableAmount;
    /**
     * Row id returned by PurchaseDAO.initTopUpPurchase when a product is tapped. It is -1 before
     * any tap and is only logged in this class.
     */
    private long purchaseStartedId = -1;
    /**
     * Adapter for the Play product rows; its click handler, set in onCreateView, starts the
     * billing flow.
     */
    private GoogleProductCreditAdapter adapter;


    /**
     * Turns the backend product list into one INAPP query entry per id and asks Play for details.
     * Each returned ProductDetails is paired with every backend product whose id matches it
     * ignoring case. For example, backend ids a, b, c with Play details for a and c give two
     * GoogleProductItems. Ids that Play does not return are left out of the list.
     */
    private void getAvailableProductFromGooglePlay(List<ZKGoogleInAppProduct> inAppProducts) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (int i = 0; i < inAppProducts.size(); i++) {
            QueryProductDetailsParams.Product getReady = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(inAppProducts.get(i).getId())
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            products.add(getReady);
        }

        // With no ids there is nothing to query, so only the list spinner is hidden and no request
        // is made; the onError path of getAvailableSkuIdFromVyke relies on this.
        if (products.size() == 0) {
            mListProgress.setVisibility(View.GONE);
            return;
        }

        ImmutableList<QueryProductDetailsParams.Product> skuList = ImmutableList.copyOf(products);

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(skuList)
                        .build();
        // The response is moved onto the UI thread before any view is touched. If the fragment has
        // no activity by then, the result is dropped and the spinner stays as it was.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<ProductDetails> productDetailsList) {

                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Timber.d("onSkuDetailsResponse() called with: billingResult = [" + billingResult + "], list = [" + inAppProducts + "]");
                                    mListProgress.setVisibility(View.GONE);
                                    // An empty details list means Play knows none of the backend
                                    // ids, so the error text replaces the explanation.
                                    if (productDetailsList.size() > 0) {
                                        noPackageErrorTv.setVisibility(View.GONE);
                                        explanationText.setVisibility(View.VISIBLE);
                                        List<GoogleProductItem> skuDetailsArrayList = new ArrayList<>();
                                        for (int i = 0; i < productDetailsList.size(); i++) {
                                            ProductDetails productDetails = productDetailsList.get(i);
                                            ZVLog.d(TAG, "productDetails vale " + productDetails.toString());

                                            // Matching is by id ignoring case; a backend list that
                                            // repeats an id yields one item per repeat.
                                            for (int j = 0; j < inAppProducts.size(); j++) {
                                                if (productDetails.getProductId().equalsIgnoreCase(inAppProducts.get(j).getId())) {

                                                    skuDetailsArrayList.add(new GoogleProductItem(productDetails, inAppProducts.get(j)));
                                                }
                                            }
                                        }
                                        // Hands the paired items on; updateSkuDetailsInUI sorts
                                        // them, shows them and then checks for purchases left
                                        // unconsumed.
                                        updateSkuDetailsInUI(skuDetailsArrayList);

                                    } else {
                                        noPackageErrorTv.setVisibility(View.VISIBLE);
                                        explanationText.setVisibility(View.GONE);

                                    }
                                }
                            });
                        }
                    }
                });

    }

    /**
     * Asks the backend for the in-app products the user may buy. It is called only after the
     * billing setup reports OK, so the Play query that follows has a connected client. Both
     * callbacks drop the result when the activity is gone or finishing.
     */
    private void getAvailableSkuIdFromVyke() {
        InnerAPI.getVykeManager().getGoogleInAppProducts(new ZKCallbacks.ZKListCallback<ZKGoogleInAppProduct>() {
            @Override
            public void onError(int code, String message) {
                if (mActivity != null && !mActivity.isFinishing()) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Passing an empty list reuses the early return in
                            // getAvailableProductFromGooglePlay to hide the list spinner without
                            // querying Play.
                            getAvailableProductFromGooglePlay(new ArrayList<>());
                            noPackageErrorTv.setVisibility(View.VISIBLE);
                            explanationText.setVisibility(View.GONE);
                            // top-up limit exceeded
                            if (code == 945) {
                                // For any other code the error view keeps the text it already has.
                                noPackageErrorTv.setText(R.string.CREDITS_exceed_limit);
                            }
                            Timber.d("onError() called with: code = [" + code + "], message = [" + message + "]");
                        }
                    });
                }
            }

            @Override
            public void onSuccess(List<ZKGoogleInAppProduct> inAppProducts) {
                // A null list returns at once, so neither the spinner nor the error text changes.
                if (inAppProducts == null) {
                    return;
                }
                if (mActivity != null && !mActivity.isFinishing()) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Timber.d("list Google product list size : %s", inAppProducts.size());
                            getAvailableProductFromGooglePlay(inAppProducts);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the arguments this fragment expects; onAttach reads the PaymentMethod back under
     * BUNDLE_PAYMENT_TYPE.
     */
    public static Bundle getBundle(PaymentMethod _paymentMethod) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_PAYMENT_TYPE, _paymentMethod);
        return bundle;
    }

    /**
     * Clears MainActivityVyke.canHandlePurchase for as long as this fragment is attached; onDetach
     * sets it back to true. It also creates the inflater and the web package adapter before any
     * view exists.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MainActivityVyke.canHandlePurchase = false;
        mInflater = LayoutInflater.from(activity);
        Bundle bundle = getArguments();
        if (bundle != null) {
            paymentMethod = (PaymentMethod) bundle.getSerializable(BUNDLE_PAYMENT_TYPE);
        }
        mHomeListAdapter = new CreditHomeListAdapter(activity, this);
        // paymentMethod is dereferenced here, so the arguments must carry one, as built by
        // getBundle.
        ZVLog.d(TAG, "Credit paymentMethod " + paymentMethod.getId());
    }

    /**
     * Runs after onCreateView, so mListView and recyclerView are already bound. The "IA" check
     * ignores case, and every other id takes the web path.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        explanationText = view.findViewById(R.id.explanation_text);
        if ("IA".equalsIgnoreCase(paymentMethod.getId())) {
            handleGooglePlayPurchase();
            mListView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            explanationText.setVisibility(View.VISIBLE);
        } else {
            handleWebPurchase();
            mListView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            explanationText.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the outcome of each launchBillingFlow call. On OK with a list, it stores each
     * purchase that has a product id through PurchaseDAO, then verifies those in PURCHASED state.
     * An OK result with a null list falls to the generic failure alert, the same as any code other
     * than USER_CANCELED.
     */
    public class PurchasesUpdatedListenerHelper implements PurchasesUpdatedListener {

        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            Timber.d("onPurchasesUpdated %s", billingResult.getResponseCode());
            Timber.d("onPurchasesUpdated %s", billingResult.getDebugMessage());

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                boolean lookingPurchased = false;
                for (Purchase purchase : purchases) {
                    Timber.d("onPurchasesUpdated purchase %s", purchase);
                    // The later steps read getProducts().get(0), so a purchase with no product id
                    // is skipped.
                    if (purchase.getProducts().size() == 0) {
                        continue;
                    }
                    // The stored entry is looked up by the first product id under the TOP_UP
                    // screen type. If none exists, for example when the product was never started
                    // through initTopUpPurchase, nothing is recorded.
                    PurchaseItem purchaseEntity = PurchaseDAO.getInstance().getPurchaseItem(purchase.getProducts().get(0), PurchaseScreenType.TOP_UP);
                    if (purchaseEntity != null) {
                        // consumePurchase deletes this information only after a successful
                        // consume, so it stays while verification or consumption is outstanding.
                        PurchaseDAO.getInstance().insertUnSuccessfulPurchasedProducts(purchaseEntity.getId(), purchase.getPurchaseToken(), purchase.getOriginalJson(), purchase.getSignature(), false, false);
                    }
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // Verification happens for each PURCHASED entry; states such as PENDING
                        // only get recorded above.
                        verifyFromServer(purchase);
                        lookingPurchased = true;
                    }
                }

                // Reached when no purchase in the list was PURCHASED, for example when all are
                // pending or none has a product id. A local broadcast then carries the ordinal of
                // Topup_Pending under PAYMENT_MESSAGE_ID.
                if (!lookingPurchased) {
                    Intent intent = new Intent("ZALTERIA_PAYMENT_MESSAGE_INTENT");
                    intent.putExtra("PAYMENT_MESSAGE_ID", PaymentMessageType.Topup_Pending.ordinal());
                    LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
                }

            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                showAlert(Utility.getStringResource(R.string.PROFILE_failure_from_google_play_user_canceled));
            } else {
                // Handle any other error codes.
                showAlert(Utility.getStringResource(R.string.PROFILE_failure_from_google_play));
            }

        }
    }

    /**
     * Builds the client with pending purchases enabled, which is why the listener has to cope with
     * states other than PURCHASED. Product loading starts only from a successful setup callback. A
     * disconnect is only logged, so no reconnect is attempted here.
     */
    private void handleGooglePlayPurchase() {
        purchasesUpdatedListenerHelper = new PurchasesUpdatedListenerHelper();
        billingClient = BillingClient.newBuilder(requireActivity())
                .setListener(purchasesUpdatedListenerHelper)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                Timber.d("onBillingSetupFinished() called with: billingResult = [" + billingResult + "]");
                // A setup result other than OK skips the product request, so the list spinner
                // stays visible.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Timber.d(TAG, "onBillingSetupFinished: ");
                    getAvailableSkuIdFromVyke();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.d("onBillingServiceDisconnected() called");
            }
        });

    }

    /**
     * Reconciles purchases the user already owns with the products on screen. For each owned
     * purchase, it finds the first shown item whose id equals the purchase's first product
     * ignoring case, and a PURCHASED match goes through verify and consume. Purchases for products
     * not on screen are ignored. After a failed consume the purchase is still owned, so the next
     * product load retries it here.
     */
    private void handleUnConsumedPurchase(List<GoogleProductItem> skuDetailsList) {
        // With no products shown there is nothing to match against, so Play is not queried.
        if (skuDetailsList == null || skuDetailsList.size() == 0) {
            Timber.d("handleUnConsumedPurchase: We dont have product to verify");
            return;
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Timber.d("handleUnConsumedPurchase:getResponseCode %s", billingResult);
                            Timber.d("handleUnConsumedPurchase:getPurchasesList size %s", purchases);
                            // An empty owned list means nothing is waiting to be consumed.
                            if (purchases.size() > 0) {
                                for (int index = 0; index < purchases.size(); index++) {
                                    Purchase purchase = (Purchase) purchases.get(index);
                                    if (purchase != null) {
                                        Timber.d("getUnConsumedPurchase:purchase %s state is %s", purchase.toString(), purchase.getPurchaseState());
                                        for (int count = 0; count < skuDetailsList.size(); count++) {
                                            GoogleProductItem googleProductItem = (GoogleProductItem) skuDetailsList.get(count);
                                            // The size check guards the get(0) that follows; a
                                            // purchase without product ids never matches.
                                            if (purchase.getProducts().size() > 0 && googleProductItem.getProductDetails().getProductId().equalsIgnoreCase((String) purchase.getProducts().get(0))) {
                                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                    verifyFromServer(purchase);
                                                }
                                                // Stops at the first matching item, so one purchase
                                                // is verified at most once per query even if the
                                                // list repeats a product.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }

        });
    }

    /**
     * Web mode: fills mListView with top-up packages priced in the default currency, or a
     * supported fallback from CurrencyUtils. The list returned by the call is rendered at once,
     * and the network callback renders again when it answers. An error leaves whatever the first
     * render showed.
     */
    private void handleWebPurchase() {

        mListView.setAdapter(mHomeListAdapter);

        // The same currency fallback is used for the banner extras in onCreateView and for network
        // prices in getPriceForAllCountries.
        String currencyName = CurrencyUtils.getDefaultCurrencyIfProvidedNotSupported(Utility.getDefaultCurrencyCode());
        List<TopUpPackage> packages = InnerAPI.getAccountManager().getTopUpPackagesFromNetwork(currencyName, new IAAccountManager.GetTopUpPackagesCallback() {
            @Override
            public void onSuccess(final List<TopUpPackage> packages) {

                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList(packages);
                    }
                });

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });

        // Renders the immediately returned packages; updateList sorts this list in place.
        updateList(packages);

    }

    /**
     * Shows a one-button dialog titled with the app name; the button only dismisses it.
     */
    private void showAlert(String alert) {
        DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.APP_name), alert, new ZalteriaDialog.OnPositiveButtonClickListener() {
            @Override
            public void onClick() {

            }
        });
    }

    /**
     * Sends the first product id, the purchase token and the package name to the backend. A result
     * of 0 leads to consumePurchase while the progress dialog stays up; any other result or an
     * error only dismisses the dialog, so the purchase remains owned. A purchase with no product
     * id returns before any dialog is shown.
     */
    private void verifyFromServer(final Purchase purchase) {

        if (purchase.getProducts().size() <= 0) {
            Timber.d("verifyFromServer() Not product id for the  = [" + purchase + "]");
            return;
        }
        ProgressBarUtil.showProgressDialog(mActivity);
        InnerAPI.getVykeManager().verifyGooglePurchase(purchase.getProducts().get(0), purchase.getPurchaseToken(), purchase.getPackageName(), new ZKCallbacks.ZKIntegerCallback() {
            @Override
            public void onError(int code, String message) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Timber.d("VErify server failed code " + code + " message " + message);
                            ProgressBarUtil.dismissProgressDialog();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(final int result) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Timber.d("verifyFromServer result code : %s", result);
                            // Only 0 counts as verified here; every other value leaves the
                            // purchase unconsumed.
                            if (result == 0) {
                                consumePurchase(purchase);
                            } else {
                                ProgressBarUtil.dismissProgressDialog();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Consumes the verified purchase by its token, which frees a consumable in-app product to be
     * bought again. On OK it deletes the stored purchase information and shows the success dialog.
     * Any other code only dismisses the progress dialog, leaving the purchase owned for
     * handleUnConsumedPurchase to retry.
     */
    void consumePurchase(Purchase purchase) {

        if (purchase.getProducts().size() <= 0) {
            Timber.d("consumePurchase() Not product id for the purchase = [" + purchase + "]");
            return;
        }
        ProgressBarUtil.showProgressDialog(requireActivity());
        Timber.d("consumePurchase() called with: purchase = [" + purchase + "]");
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBarUtil.dismissProgressDialog();
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Uses the same token and first product id that were stored when
                                // the purchase arrived in the listener.
                                PurchaseDAO.getInstance().deleteConsumedProductInformation(purchase.getPurchaseToken(), purchase.getProducts().get(0));
                                purchaseSuccessMessage();
                            }
                        }
                    });
                }

            }
        };
        // The result arrives in the listener above, which moves to the UI thread before touching
        // dialogs.
        billingClient.consumeAsync(consumeParams, listener);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ZVLog.d(TAG, "Destroying helper.");

    }

    /**
     * Ends the billing connection together with the view, because every billing callback here
     * updates views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BillingClient client = this.billingClient;
        if (client != null) {
            client.endConnection();
        }
        purchasesUpdatedListenerHelper = null;
    }

    /**
     * Pairs with the registration in onResume, so balance broadcasts are not handled while the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mZalteriaCreditBroadCastReceiver);
    }

    /**
     * Restores the flag cleared in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        MainActivityVyke.canHandlePurchase = true;
    }

    /**
     * Inflates the layout without a parent, binds every view used later, and shows the balance,
     * list and price spinners until their data arrives. It also wires the product tap handler and
     * the banner that opens the credit detail screen.
     */
    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.activity_credits, null);
        mTvAvailableAmount = layout.findViewById(R.id.tv_available_amount);
        noPackageErrorTv = layout.findViewById(R.id.no_package_error);
        mAvailableAmtProgress = layout.findViewById(R.id.avialable_amount_progress);
        mPackageProgress = layout.findViewById(R.id.package_progress);
        mListProgress = layout.findViewById(R.id.list_progress);
        mAvailableAmtProgress.setVisibility(View.VISIBLE);
        mListProgress.setVisibility(View.VISIBLE);
        mTvExpireDate = layout.findViewById(R.id.tv_expire_day);
        mListView = layout.findViewById(R.id.lv_credit_home);
        recyclerView = layout.findViewById(R.id.credit_recyclerview);
        // On a tap, the start of a top-up is recorded for the product id, then the billing flow is
        // launched for that single product. The outcome arrives in PurchasesUpdatedListenerHelper,
        // not here.
        adapter = new GoogleProductCreditAdapter(item -> {
            Timber.d("onItemClicked: %s", item.getProductDetails());
            Timber.d("onItemClicked: %s", item.getZKGoogleInAppProduct());
            purchaseStartedId = PurchaseDAO.getInstance().initTopUpPurchase(item.getProductDetails().getProductId());
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(item.getProductDetails())
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            // launchBillingFlow returns at once; its result code is only logged, and errors
            // surface through the listener.
            BillingResult billingResult =
                    billingClient.launchBillingFlow(requireActivity(), billingFlowParams);

            Timber.d("onItemClicked: responseCode "+billingResult.getResponseCode()+" purchaseStartedId "+ purchaseStartedId);
        });
        recyclerView.setAdapter(adapter);
        llTopCreditView = layout.findViewById(R.id.ll_top_credit_view);
        llTopCreditView.setVisibility(View.GONE);
        mPackageProgress.setVisibility(View.VISIBLE);
        llTopBannar = layout.findViewById(R.id.ll_bannar);
        // Passes the last known balance and the supported currency code to CreditDetailActivity.
        llTopBannar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CreditDetailActivity.class);
                intent.putExtra("INTENT_DATA_AVAILABLE_AMOUNT", mAvailableAmount);
                intent.putExtra("INTENT_DATA_CURRENCY_CODE",CurrencyUtils.getDefaultCurrencyIfProvidedNotSupported(Utility.getDefaultCurrencyCode()));
                mActivity.startActivity(intent);
            }
        });
        return layout;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Re-renders the balance whenever the credit update broadcast registered in onResume arrives,
     * reading the latest values from Session.
     */
    private final BroadcastReceiver mZalteriaCreditBroadCastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final float credit = Session.getInstance().userCreditBalance;
            final String currencyCode = Session.getInstance().userCreditCurrencyCode;
            setUserCredit(credit, currencyCode);
        }
    };

    /**
     * Renders from Session's BalanceInfo on the UI thread, and only while the fragment is added
     * and not being removed. A null BalanceInfo changes nothing and leaves the balance spinner
     * visible.
     */
    @Override
    public void setUserCredit(float credits, final String currencyCode) {
        if ((mActivity != null) && (isAdded() && !isRemoving())) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BalanceInfo balanceInfo = Session.getInstance().balanceInfo;
                    if (balanceInfo != null) {
                        // Kept for the banner extras and for the per-country talk time, which uses
                        // the value current when the rows are built.
                        mAvailableAmount = balanceInfo.getBalanceValue();
                        mAvailableAmtProgress.setVisibility(View.GONE);
                        // With limited/unlimited purchase support enabled, the text reports
                        // whether any bundle was bought instead of a money balance. A non-empty
                        // bundle list gives the unlimited text, and a null or empty one gives the
                        // purchase-required text.
                        if (Utility.getResource().getBoolean(R.bool.SUPPORT_LIMITED_UNLIMITED_PURCHASE)) {
                            if (balanceInfo.getBundleList() != null && balanceInfo.getBundleList().size() != 0) {
                                mTvAvailableAmount.setText(Utility.getStringResource(R.string.BUNDLES_Purchased_unlimited));
                            } else {
                                mTvAvailableAmount.setText(Utility.getStringResource(R.string.EMPTY_Bundle_purchase_required));
                            }
                        } else {
                            mTvAvailableAmount.setText(balanceInfo.getFormattedBalance());
                        }
                    }
                }
            });
        }

    }

    /**
     * Runs the contact-based country lookup on a new background thread. onResume calls this on
     * each resume, so one thread is started per resume.
     */
    private void getCountryInThread() {
        Thread topCountryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                getTopCountries();
            }
        });
        topCountryThread.start();
    }

    /**
     * Sorts the countries with ZalteriaUIUtil.sortAccordingToCount and keeps the first three. With
     * five countries, index reaches 3 on the third one and the loop breaks. A null result stops
     * the chain, so the price spinner stays visible.
     */
    private void getTopCountries() {
        ArrayList<IAContactsManager.TopCountry> topCountries = InnerAPI.getContactsManager().queryTopCountries();
        if (topCountries == null) {
            return;
        }
        ZalteriaUIUtil.sortAccordingToCount(topCountries);
        int index = 1;
        ArrayList<CreditCountry> creditCounties = new ArrayList<>();
        for (IAContactsManager.TopCountry country : topCountries) {
            ZVLog.d(TAG, country.countryCode + " : " + country.contactCount);
            CreditCountry cc = new CreditCountry();
            cc.topCountry = country;
            creditCounties.add(cc);
            // keep at most three countries
            if (index == 3) {
                break;
            }
            index++;
        }
        getPriceForAllCountries(creditCounties);
    }

    /**
     * Prices the chosen countries twice. First it uses locally stored rates in the raw default
     * currency, then it uses network rates in the supported currency. Each successful set calls
     * populatePricesForAllCountries, and the network result replaces the local rows.
     */
    private void getPriceForAllCountries(final ArrayList<CreditCountry> creditCounties) {

        VykeRates rates = InnerAPI.getVykeManager().getCallPricesForAllCountriesLocally(Utility.getDefaultCurrencyCode());
        // Missing local rates are skipped; the network request still runs.
        if (rates != null) {
            populatePricesForAllCountries(rates, creditCounties);
        }

        String currCode = CurrencyUtils.getDefaultCurrencyIfProvidedNotSupported(Utility.getDefaultCurrencyCode());

        ZVLog.d("xxxx", "Show currency in: " + currCode);

        InnerAPI.getVykeManager().getCallPricesForAllCountriesFromNetwork(currCode, new IAVykeModuleManager.GetCallPricesCallback() {
            @Override
            public void onSuccess(final VykeRates rates) {
                // A null network result only hides the price spinner, keeping rows drawn from
                // local rates.
                if (rates != null) {
                    populatePricesForAllCountries(rates, creditCounties);
                } else {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mPackageProgress != null) {
                                    mPackageProgress.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPackageProgress.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Builds up to three priced countries on the UI thread. Each top country is added under its
     * upper-cased code with its rates, which can be null when the code is absent from the rates
     * map. When fewer than three top countries exist, countries from the credit_array resource
     * fill the list. Example: top countries [in] and credit_array [us, gb, ...] give IN, then US
     * and GB if both have rates.
     */
    private void populatePricesForAllCountries(final VykeRates rates, final ArrayList<CreditCountry> topCountries) {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<CreditCountry> listCreditCountries = new ArrayList<>();
                HashMap<String, String> hashMapAddedCountries = new HashMap<>();
                HashMap<String, HashMap<String, Double>> callRates = rates.getRates();
                // Add the top calling countries in the list
                for (int i = 0; i < topCountries.size(); i++) {
                    IAContactsManager.TopCountry topCountry = topCountries.get(i).topCountry;
                    String countryCodeInUpperCase = topCountry.countryCode.toUpperCase();
                    HashMap<String, Double> rateForCountry = callRates.get(countryCodeInUpperCase);
                    CreditCountry ccc = new CreditCountry();
                    ccc.topCountry = topCountry;
                    ccc.rates = rateForCountry;
                    ccc.countryCode = countryCodeInUpperCase;
                    listCreditCountries.add(ccc);
                    hashMapAddedCountries.put(countryCodeInUpperCase, countryCodeInUpperCase);
                }

                // The fill step checks the count of top countries, and the size checks below stop
                // it at three entries in total.
                if (topCountries.size() < 3) {
                    String[] countryCode = Utility.getResource().getStringArray(R.array.credit_array);

                    for (int i = 0; i < countryCode.length; i++) {
                        for (Map.Entry<String, HashMap<String, Double>> entry : callRates.entrySet()) {
                            String key = entry.getKey();
                            key = key.toLowerCase();
                            // Matching ignores case, and a country already added as a top country
                            // is skipped by its upper-cased code; the entry keeps the map key as
                            // its code.
                            if (key.equalsIgnoreCase(countryCode[i].toLowerCase()) && TextUtils.isEmpty(hashMapAddedCountries.get(key.toUpperCase()))) {
                                CreditCountry creditCountry = new CreditCountry();
                                creditCountry.rates = entry.getValue();
                                creditCountry.countryCode = entry.getKey();
                                listCreditCountries.add(creditCountry);
                            }
                            // Ends the scan of the rates map once three entries exist.
                            if (listCreditCountries.size() == 3) {
                                break;
                            }
                        }
                        // Also ends the walk over credit_array, so no country is added past the
                        // third.
                        if (listCreditCountries.size() == 3) {
                            break;
                        }
                    }
                }
                updateForTopCallingPrices(listCreditCountries);
            }
        });
    }

    /**
     * Hides the price spinner, then draws one row per country that has rates. Each row shows a
     * flag, the talk time for mAvailableAmount at the "MOBILE" rate, an arrow and the country
     * name. An empty or null list returns early, leaving the container as it was.
     */
    @SuppressLint("InflateParams")
    private void updateForTopCallingPrices(ArrayList<CreditCountry> listCreditCountries) {

        mPackageProgress.setVisibility(View.GONE);
        if (listCreditCountries == null || listCreditCountries.size() <= 0) {
            return;
        }
        llTopCreditView.setVisibility(View.VISIBLE);
        // This method runs once for local rates and again for network rates, so old rows are
        // cleared first to avoid duplicates.
        llTopCreditView.removeAllViews();
        for (int i = 0; i < listCreditCountries.size(); i++) {
            HashMap<String, Double> rates = listCreditCountries.get(i).rates;
            // Entries with null rates, such as a top country missing from the rates map, get no
            // row but still count toward the three.
            if (rates != null) {
                View itemView = mInflater.inflate(R.layout.credit_home_top_item_row, null);
                ImageView imageView = itemView.findViewById(R.id.img_country_flag);
                ZalteriaTextView tvCountryRemainingAmount = itemView.findViewById(R.id.tv_country_rem_amount);
                ZalteriaTextView tvArrow = itemView.findViewById(R.id.tv_country_arrow);
                ZalteriaTextView tvCountryName = itemView.findViewById(R.id.tv_country_name);
                String code = listCreditCountries.get(i).countryCode;
                int id = Utility.getFlagResource(code);
                imageView.setImageResource(id);
                // A locale with an empty language and only a country lets getDisplayCountry give
                // the name in the device's default locale.
                Locale l = new Locale("", code);
                // Uses the balance at the moment the rows are built; a later balance update does
                // not redraw them.
                tvCountryRemainingAmount.setText(TimeUtils.getTotalTime(mAvailableAmount, rates.get("MOBILE").doubleValue()));
                // Html.fromHtml turns the entity into a right-arrow character.
                tvArrow.setText(Html.fromHtml("&rarr;").toString());
                tvCountryName.setText(l.getDisplayCountry());
                llTopCreditView.addView(itemView);
            }
        }
    }

    /**
     * No items are inflated here even though onCreate turns on the options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    /**
     * Every menu item selection opens the transaction history and is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(mActivity, TransactionHistoryActivity.class));
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored balance is shown first, then a refresh is requested. The receiver registered
        // below re-renders whenever "com.belbelio.update_credit_info" is broadcast. It is unregistered
        // in onPause.
        setUserCredit(Session.getInstance().userCreditBalance, Session.getInstance().userCreditCurrencyCode);
        // The updated balance is expected to come back through the broadcast registered below.
        Utility.getUserCreditInfo();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belbelio.update_credit_info");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mZalteriaCreditBroadCastReceiver, intentFilter);
        // Refreshes the country prices and the expiry date on each resume.
        updateDetails();
    }

    /**
     * Starts the background country lookup and requests the account expiry date. The date is shown
     * only for status 0 with a non-null date, formatted in the device's medium date style after
     * the expires label.
     */
    private void updateDetails() {
        ZKAccountManager acctMgr = ZalteriaSDK.getAccountManager();
        getCountryInThread();
        acctMgr.getExpiryDate(new ZKAccountManager.GetExpireDateCallback() {
            @Override
            public void onResult(int statusCode, final Date expirationTime) {
                if (statusCode == 0 && expirationTime != null) {
                    if (mActivity == null) {
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DateFormat df = android.text.format.DateFormat.getMediumDateFormat(mActivity);
                            String date = Utility.getStringResource(R.string.COMMON_expires) + " " + df.format(expirationTime);
                            mTvExpireDate.setText(date);
                        }
                    });
                }
            }
        });
    }

    /**
     * Hides the list spinner, sorts the packages in place from cheapest to most expensive, and
     * hands them to the web adapter, all on the UI thread.
     */
    private void updateList(final List<TopUpPackage> topUps) {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListProgress.setVisibility(View.GONE);
                Collections.sort(topUps, new TopUpPackageComparator());
                mHomeListAdapter.setPackages(topUps);
            }
        });
    }

    /**
     * Sorts the product items by backend value, shows them, and only then reconciles owned
     * purchases, because that matching needs the shown products. A null list clears the adapter
     * and skips the reconciliation.
     */
    private void updateSkuDetailsInUI(List<GoogleProductItem> skuDetailsList) {
        mListProgress.setVisibility(View.GONE);
        if (skuDetailsList == null) {
            adapter.updateList(new ArrayList<>());
            return;
        }
        Collections.sort(skuDetailsList, new GoogleProductItemComparator());
        adapter.updateList(skuDetailsList);
        handleUnConsumedPurchase(skuDetailsList);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows the success dialog after a consume; pressing the thank-you button requests fresh
     * credit info, which can update the balance through the broadcast receiver.
     */
    private void purchaseSuccessMessage() {
        if (mActivity == null) {
            return;
        }
        DialogUtil.showAlert(mActivity, R.string.PURCHASESUCCESS_payment_success_title,
                StringUtil.formatString(R.string.CREDIT_TOPUP_payment_success, Utility.getStringResource(R.string.APP_name)),
                R.string.COMMON_thank_you, new ZalteriaDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick() {
                        Utility.getUserCreditInfo();
                    }
                });
    }

    /**
     * Returns the result of Security.verifyPurchase for the given public key, purchase JSON and
     * signature.
     */
    public boolean isValidPurchase(String base64PublicKey, String purchaseData, String signature){
        return Security.verifyPurchase(base64PublicKey, purchaseData, signature);
    }

    /**
     * Web mode: asks the backend for a checkout URL for the package. It appends the payment id as
     * pt and android as ua, then opens it in GeneralWebview. The title is picked by id for CC, PP
     * and ZEYI, and otherwise comes from the method's description. An empty URL only dismisses the
     * progress dialog.
     */
    @Override
    public void onSelected(TopUpPackage aPackage) {
        ProgressBarUtil.showProgressDialog(getActivity());
        InnerAPI.getAccountManager().getBuyProductDetailFromNetwork(aPackage.getPackageId(), new IAAccountManager.GetBuyProductDetailCallback() {
            @Override
            public void onSuccess(final String url) {
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                        if (!TextUtils.isEmpty(url)) {
                            Utility.getStringResource(R.string.CREDITS_Top_up_text);
                            String title;
                            if (paymentMethod.getId().equalsIgnoreCase("CC")) {
                                title = Utility.getStringResource(R.string.CREDIT_Title);
                            } else if (paymentMethod.getId().equalsIgnoreCase("PP")) {
                                title = Utility.getStringResource(R.string.CREDITS_Top_up_paypal_text);
                            } else if (paymentMethod.getId().equalsIgnoreCase("ZEYI")) {
                                title = Utility.getStringResource(R.string.CREDITS_DETAIL_app_wallet);
                            } else {
                                title = paymentMethod.getDescription();
                            }
                            // The suffix starts with an ampersand, so the returned URL is expected
                            // to already carry a query; for id PP, a url ending in ?p=7 becomes
                            // ?p=7&pt=PP&ua=android.
                            String finalUrl = url + "&pt=" + paymentMethod.getId() + "&ua=android";
                            ZVLog.d(TAG, "title = " + title);
                            ZVLog.d(TAG, "url = " + finalUrl);

                            Intent i = GeneralWebview.getIntent(finalUrl, title, false, mActivity);
                            startActivity(i);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                ProgressBarUtil.dismissProgressDialog();
            }
        });
    }

    public enum PaymentType {
        CreditCard, Paypal, None
    }

    /**
     * Orders packages by price in ascending order after parsing both price strings as doubles.
     * Example: "9.99" against "10" parses to 9.99 < 10 and returns -1. If either string fails to
     * parse, the raw strings are compared as text, so "abc" against "10" falls back to
     * String.compareTo.
     */
    public class TopUpPackageComparator implements Comparator<TopUpPackage> {

        @Override
        public int compare(TopUpPackage lhs, TopUpPackage rhs) {

            double lhsValue = 0;
            double rhsValue = 0;
            try {
                lhsValue = Double.parseDouble(lhs.getPriceFromFES());
                rhsValue = Double.parseDouble(rhs.getPriceFromFES());
            } catch (Exception e) {
                e.printStackTrace();
                return lhs.getPriceFromFES().compareTo(rhs.getPriceFromFES());
            }

            if (lhsValue < rhsValue) {
                return -1;
            } else if (lhsValue > rhsValue) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Orders product items by the backend value in ascending order; 5 against 20 returns -1. Any
     * exception while reading either value makes the pair compare as equal.
     */
    public class GoogleProductItemComparator implements Comparator<GoogleProductItem> {

        @Override
        public int compare(GoogleProductItem lhs, GoogleProductItem rhs) {
            try {
                double lhsValue = 0;
                double rhsValue = 0;

                lhsValue = lhs.getZKGoogleInAppProduct().getValue();
                rhsValue = rhs.getZKGoogleInAppProduct().getValue();

                if (lhsValue < rhsValue) {
                    return -1;
                } else if (lhsValue > rhsValue) {
                    return 1;
                }
            } catch (Exception e) {

            }
            return 0;
        }
    }

}
