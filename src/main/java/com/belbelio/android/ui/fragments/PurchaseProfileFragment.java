package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import com.belbelio.android.db.PurchaseDAO;
import com.belbelio.android.db.PurchaseItem;
import com.belbelio.android.db.PurchaseScreenType;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.ProfileCityActivity;
import com.belbelio.android.ui.activity.ProfileCountryActivity;
import com.belbelio.android.ui.activity.ProfileDurationActivity;
import com.belbelio.android.ui.activity.ProfilePurcahseRenameActivity;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.PaymentMessageType;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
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
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Each purchase path reads the selection fields (country, state, city, duration, amount and
 * profile name) at the moment it runs, not when the purchase was started. onAttach reads the
 * arguments and turns off purchase handling in the main activity. onViewCreated binds the views
 * and starts the country fetch and the billing connection. onDestroyView ends the billing
 * connection, and onDetach turns purchase handling back on.
 */
public class PurchaseProfileFragment extends BaseFragment {

    /**
     * used to pass the information either the purchase is done for free or purchase
     */
    public static final String BUNDLE_KEY_IS_FOR_FREE = "isForFree";

    /**
     * used to indicate that the purchase should be made using only the google play option
     */
    public static final String BUNDLE_KEY_IS_FOR_GOOGLE_ONLY_PURCHASE = "onlyGooglePurchase";

    private static final String TAG = "PurchaseProfileFragment";
    private static final boolean DBG = true;
    /**
     * These keys are used by onSaveInstanceState and onViewStateRestored to save and restore the
     * current selection.
     */
    private static final String KEY_SELECTED_COUNTRY = "selected_country";
    private static final String KEY_SELECTED_DURATION = "selected_duration";
    private static final String KEY_SELECTED_AMOUNT = "selected_amount";
    private static final String KEY_COUNTRY_LIST = "country_list";
    private static final String KEY_SELECTED_STATE = "selected_state";
    private static final String KEY_SELECTED_CITY = "selected_city";
    private static final int IN_SUFFICIENT_BALANCE = 920;
    /**
     * Compared with the SDK error code in OnPurchaseProfileListener.onError. Any code other than
     * this one and USAGE_EXCEEDED gets the generic confirmation dialog.
     */
    private static final int NUMBER_UNAVAILABLE = 943;
    private static final int USAGE_EXCEEDED = 945;

    private RelativeLayout rootView;
    private LinearLayout profileNameLayout;

    private LinearLayout mStateLayout;

    private LinearLayout mCityLayout;
    private LinearLayout mDurationLayout;

    private ZalteriaTextView profileNameView;
    private ZalteriaTextView mCountryTv;
    private ZalteriaTextView mStateTv;

    private ZalteriaTextView mCityTv;
    private ZalteriaTextView mDurationTv;

    private ZalteriaTextView mAmountTv;

    private View mStateLayoutLine;

    private View mCityLayoutLine;
    private View mDurationLine;

    private ZalteriaButton mPurchaseButton;

    private ZalteriaButton mGooglePurchaseButton;

    /**
     * Filled by goGetVirtualNumberCountries and passed to the country picker. It stays null until
     * the SDK answers.
     */
    private ArrayList<VNCountry> mCountries;
    /**
     * Every purchase path needs this. It is set only through setCountry, which ignores null, so
     * once it is set it is never cleared.
     */
    private VNCountry mSelectedCountry;
    private VNStateCity mSelectedState;

    private VNStateCity mSelectedCity;
    private VNDuration mSelectedDuration;
    /**
     * The text shown in the amount view: the upper-cased "free" string for free profiles,
     * otherwise the price of the selected duration.
     */
    private String mSelectedAmount;
    /**
     * Starts empty and is filled by updateAutoProfileName or setName. Both purchase buttons refuse
     * a name that is blank after trimming, and verifyFromServer fills it in when it is exactly
     * empty.
     */
    private String profileName = "";

    /**
     * Cleared the first time an automatic name is built.
     */
    private boolean isFirstTime = true;
    /**
     * Set by setName. Once it is true, updateAutoProfileName stops replacing the name the user
     * chose when the country changes.
     */
    private boolean isUpdated = false;
    // User used for free Virtual number.
    private boolean mIsForFree;
    /**
     * Copied from the arguments in onAttach and read once in onViewCreated to hide the credit
     * button.
     */
    private boolean mIsForGoogleOnlyPurcahse = false;

    /**
     * Row id returned by PurchaseDAO.initNewProfilePurchase when a Google billing flow starts. It
     * stays -1 until then and is only logged here.
     */
    private long purchaseStartedId = -1;

    /**
     * Logs the text after each edit; the other two callbacks do nothing.
     */
    private final TextWatcher mProfileNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            ZVLog.d("MMM", "autoProfileName afterTextChanged " + s.toString());
        }
    };

    /**
     * Created again each time handleGooglePlayPurchase runs and dropped in onDestroyView; the
     * BillingClient delivers billing flow results to it.
     */
    private PurchasesUpdatedListenerHelper purchasesUpdatedListenerHelper;
    /**
     * Stays null until handleGooglePlayPurchase builds it, which needs an attached activity.
     * Product queries, purchase queries, consumption and launching the flow all go through it.
     */
    private BillingClient billingClient = null;
    /**
     * The Play product for the current duration. updateDuration and each new product query reset
     * it to null, and it is set only when Play returns a product whose id matches the duration's
     * Google purchase id. The Google button does nothing while it is null.
     */
    private ProductDetails productDetails = null;
    /**
     * True only after billing setup finished with OK, and false again after a disconnect.
     * updateDuration uses it to decide whether to refresh the Google button right away.
     */
    private boolean isBillingConnected = false;

    /**
     * Credit or free purchase. The name must be non-empty and a country chosen, otherwise nothing
     * happens and no message is shown. A trimmed name that matches an existing profile gets an
     * alert instead. The profile request is built with OnPurchaseProfileListener as its callback,
     * which reports the outcome and dismisses the progress dialog shown here.
     */
    private void doPurchaseProfile() {
        if (getActivity() == null) {
            return;
        }
        if (!TextUtils.isEmpty(profileName) && mSelectedCountry != null) {
            if (Utility.isDuplicateProfileName(profileName.trim())) {
                DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.RENAME_Duplicate_profile_name_msg));
                return;
            }

            ZKProfile.ZKProfileBuilder builder = new ZKProfile.ZKProfileBuilder(profileName);
            if (mSelectedCity != null) {
                builder.setCity(mSelectedCity.getName());
                builder.setCityId(mSelectedCity.getId());
            }
            if (mSelectedState != null) {
                builder.setCity(mSelectedState.getName());
            }
            builder.setCountry(mSelectedCountry.getCode());
            builder.setCallback(new OnPurchaseProfileListener());
            // Free profiles carry no duration id. A paid profile without a duration returns before
            // build(), so no request is made and no progress dialog appears.
            if (!mIsForFree) {
                if (mSelectedDuration == null) {
                    return;
                }
                builder.setDurationId(mSelectedDuration.getId());
            }
            builder.build();

            // Shown only after build(). Both callbacks of OnPurchaseProfileListener dismiss it.
            ProgressBarUtil.showProgressDialog(getActivity());

        }
    }

    /**
     * Method is used to get the available product from google play
     */
    private void getAvailableProductFromGooglePlay() {
        // Clearing the product first means the Google button cannot buy the product of an earlier
        // duration while this query is still running.
        productDetails = null;

        // mSelectedDuration is non-null here because updateGooglePurchaseButton checks it before
        // the payment-type lookup that leads here. A duration without a Google id makes no query,
        // so the Google button stays hidden.
        if (TextUtils.isEmpty(mSelectedDuration.getGooglePurchaseId()))
            return;

        Timber.d("mSelectedDuration.getGooglePurchaseId()%s", mSelectedDuration.getGooglePurchaseId());


        // A single INAPP (one-time, consumable) product whose id comes from the selected duration.
        ImmutableList<QueryProductDetailsParams.Product> productList =
                ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(mSelectedDuration.getGooglePurchaseId())
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // The response arrives off the main thread, so the result is handled in a Runnable on the
        // UI thread, which also touches the views.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                // mActivity comes from BaseFragment. When it is null the fragment is detached and
                // the response is dropped.
                final Activity mActivity = PurchaseProfileFragment.this.mActivity;
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Timber.d("onSkuDetailsResponse() called with: billingResult = [" + billingResult + "], productDetailsList = [" + list + "]");

                            // The first returned product whose id matches the current duration's
                            // Google id (ignoring case) is stored and the Google button is shown.
                            // If no product matches, the button stays hidden and productDetails
                            // stays null.
                            if (list.size() > 0) {
                                for (int i = 0; i < list.size(); i++) {
                                    ProductDetails productDetails = list.get(i);
                                    if (productDetails != null &&
                                            productDetails.getProductId().equalsIgnoreCase(mSelectedDuration.getGooglePurchaseId())) {
                                        PurchaseProfileFragment.this.productDetails = productDetails;

                                        mGooglePurchaseButton.setVisibility(View.VISIBLE);
                                        // Once the product is known, any purchase of it that the
                                        // user already owns but that has not been consumed is sent
                                        // for server verification.
                                        handleUnConsumedPurchase(PurchaseProfileFragment.this.productDetails);
                                        return;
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
     * Arguments for the Google-only mode. BUNDLE_KEY_IS_FOR_FREE is absent, so onAttach reads it
     * as false.
     */
    public static Bundle getGoogleOnlyPurchaseBundle() {
        Bundle rv = new Bundle();
        rv.putBoolean(PurchaseProfileFragment.BUNDLE_KEY_IS_FOR_GOOGLE_ONLY_PURCHASE, true);
        return rv;
    }

    /**
     * Arguments for the normal mode. onAttach reads the flag, though setCountry later replaces it
     * with the chosen country's free flag.
     */
    public static Bundle getPurchaseBundle(boolean isForFree) {
        Bundle result = new Bundle();
        result.putBoolean(BUNDLE_KEY_IS_FOR_FREE, isForFree);
        return result;
    }

    /**
     * Shows the progress dialog and asks the SDK for the countries that offer virtual numbers. On
     * success the list is stored for the country picker; on error an alert is shown that closes
     * the screen. Both callbacks switch to the UI thread and dismiss the dialog.
     */
    private void goGetVirtualNumberCountries() {
        if (getActivity() == null) {
            return;
        }
        ProgressBarUtil.showProgressDialog(getActivity());

        // Get virtual number countries.
        InnerAPI.getVykeManager().getVirtualNumberCountries(new IAVykeModuleManager.GetVirtualNumberCallback() {
            @Override
            public void onResult(int i, final List<VNCountry> categories) {
                final Activity activity = mActivity;
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                        // The cast assumes the SDK returns an ArrayList. The list is only stored
                        // here; no country is selected from it in this callback.
                        mCountries = (ArrayList<VNCountry>) categories;
                    }
                });
            }

            @Override
            public void onError(final int code, String s) {
                final Activity activity = mActivity;
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                        if (getActivity() == null) {
                            return;
                        }

                        // Error 945, the same value as USAGE_EXCEEDED, gets the number-unavailable
                        // text and any other code gets the generic service text. In both cases
                        // tapping OK finishes the host activity.
                        if (code == 945) {
                            DialogUtil.showAlert(getActivity(),
                                    R.string.ERROR_service_number_unavailable_text,
                                    new ZalteriaDialog.OnPositiveButtonClickListener() {
                                        @Override
                                        public void onClick() {
                                            getActivity().finish();
                                        }
                                    });

                        } else {
                            DialogUtil.showAlert(getActivity(),
                                    R.string.ERROR_service_unavailable_text,
                                    new ZalteriaDialog.OnPositiveButtonClickListener() {
                                        @Override
                                        public void onClick() {
                                            getActivity().finish();
                                        }
                                    });
                        }
                    }
                });

            }
        });
    }

    /**
     * method is used to get the google purchase IAP enabled or not
     */
    private void enableDisableIAP() {
        // Asks the server for the allowed payment methods. A null or empty list, an error or a
        // missing activity leaves the Google button hidden, because updateGooglePurchaseButton hid
        // it before calling here.
        InnerAPI.getAccountManager().getPaymentTypes(new IAAccountManager.GetPaymentMethodCallback() {
            @Override
            public void onSuccess(final List<PaymentMethod> packages) {
                if (packages == null || packages.size() == 0) {
                    return;
                }
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < packages.size(); i++) {
                            // A payment method with id "IA" (ignoring case) allows Google in-app
                            // purchase. The Play product is queried once on the first match.
                            if (packages.get(i).getId().equalsIgnoreCase("IA")) {
                                getAvailableProductFromGooglePlay();
                                break;
                            }
                        }
                    }
                });

            }

            @Override
            public void onError(int code, String s) {
            }
        });
    }

    /**
     * creates and initializes the billing client and updates
     * the appropriate listener for the other cases
     */
    private void handleGooglePlayPurchase() {
        if (getActivity() == null) {
            return;
        }

        //create the listeners for the client
        purchasesUpdatedListenerHelper = new PurchasesUpdatedListenerHelper();
        //init the billing client
        billingClient = BillingClient.newBuilder(requireActivity())
                .setListener(purchasesUpdatedListenerHelper)
                .enablePendingPurchases()
                .build();

        //connect to google play for the billing client
        billingClient.startConnection(new BillingClientStateListener() {
            // Only clears the flag; nothing here reconnects. After this, updateDuration no longer
            // refreshes the Google button.
            @Override
            public void onBillingServiceDisconnected() {
                isBillingConnected = false;
                Timber.d("onBillingServiceDisconnected() called");
            }

            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                Timber.d("onBillingSetupFinished() called with: billingResult = [" + billingResult + "]");
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a successful setup marks billing as connected. The Google button is
                        // then refreshed for a duration that may have been chosen before the
                        // connection was ready.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            isBillingConnected = true;
                            updateGooglePurchaseButton();
                        }
                    }
                });

            }
        });
    }

    /**
     * this is used to verify any unconsumed purchase of the product
     * and then verifies the purchase from the server
     */
    private void handleUnConsumedPurchase(final ProductDetails productDetails) {
        // Nothing to match against when no product is known, so no purchase query is made.
        if (productDetails == null) {
            Timber.d("handleUnConsumedPurchase: We dont have product to verify");
            return;
        }
        // Lists the INAPP purchases the user owns, which still includes purchases that were paid
        // for but never consumed.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull final BillingResult billingResult, @NonNull final List<Purchase> list) {
                final Activity activity = mActivity;
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Timber.d("handleUnConsumedPurchase:getResponseCode %s", billingResult.getResponseCode());
                        Timber.d("handleUnConsumedPurchase:getPurchasesList size %s", list.size());

                        if (list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                Purchase purchase = list.get(i);
                                if (purchase == null) {
                                    continue;
                                }
                                Timber.d("getUnConsumedPurchase:purchase %s state is %s", purchase.toString(), purchase.getPurchaseState());
                                //check if the purchase product id matches the product id that we created
                                if (purchase.getProducts().size() > 0 &&
                                        productDetails.getProductId().equalsIgnoreCase(purchase.getProducts().get(0))) {
                                    if (purchase.getPurchaseState() == 1) {
                                        verifyFromServer(purchase);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts the Google Play flow. It needs mSelectedCountry, mSelectedDuration and productDetails
     * set; the click handler checks the product and the country. Ids are turned into strings, so a
     * duration id of 7 becomes "7", and the city id stays null when no city is chosen. The outcome
     * arrives later in PurchasesUpdatedListenerHelper.
     */
    private void purchaseProfileFromGoogle() {

        String countryCode = mSelectedCountry.getCode();
        String duration = "" + mSelectedDuration.getId();
        String cityId = null;
        if (mSelectedCity != null) {
            cityId = "" + mSelectedCity.getId();
        }

        //add intialise the purchase process in the internal db
        purchaseStartedId = PurchaseDAO.getInstance().initNewProfilePurchase(productDetails.getProductId(),
                profileName, countryCode, cityId, duration);

        Timber.d("onItemClicked: %s", productDetails.getProductId());

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        //start the purchase activity from google play
        BillingResult billingResult = billingClient.launchBillingFlow(requireActivity(), billingFlowParams);

        Timber.d("onItemClicked: responseCode " + billingResult.getResponseCode() + " purchaseStartedId " + purchaseStartedId);
    }

    /**
     * Despite the parameter names, passing true hides the row and its divider; see
     * setStateVisibility and setCityVisibility.
     */
    private void setCityStateVisibility(boolean setStateInVisible, boolean setCityInVisible) {
        setStateVisibility(setStateInVisible);
        setCityVisibility(setCityInVisible);
    }

    /**
     * true hides the city row and its divider, false shows them. selectedCity passes city == null,
     * so clearing the city hides the row.
     */
    private void setCityVisibility(boolean visible) {
        mCityLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        mCityLayoutLine.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Same rule as setCityVisibility: true hides the state row and its divider.
     */
    private void setStateVisibility(boolean visible) {
        mStateLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        mStateLayoutLine.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Alert with the app name as title and a button that only dismisses it. Nothing is shown when
     * the fragment is detached.
     */
    private void showAlert(String message) {
        if (getActivity() == null) {
            return;
        }
        DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.APP_name), message,
                new ZalteriaDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick() {
                    }
                });
    }

    /**
     * method is used to verify from the server using the google play purchase information
     * if the verification is fine it will consume the item from google play
     */
    private void verifyFromServer(final Purchase purchase) {
        // A purchase with no product id cannot be matched or verified, so the method returns
        // before any progress dialog is shown.
        if (purchase.getProducts().size() <= 0) {
            Timber.d("verifyFromServer() Not product id for the  = [" + purchase + "]");
            return;
        }
        if (getActivity() != null) {
            ProgressBarUtil.showProgressDialog(requireActivity());
        }

        Timber.d("purchase json value %s", purchase.getOriginalJson());

        // Country, duration and city come from the current selection, so mSelectedCountry and
        // mSelectedDuration must be set when this runs.
        String countryCode = mSelectedCountry.getCode();
        String duration = "" + mSelectedDuration.getId();
        String cityId = null;
        if (mSelectedCity != null) {
            cityId = "" + mSelectedCity.getId();
        }

        // Looks up the row stored by purchaseProfileFromGoogle, using the first product id and the
        // new-profile screen type.
        PurchaseItem item = PurchaseDAO.getInstance().getPurchaseItem(purchase.getProducts().get(0), PurchaseScreenType.NEW_PROFILE);

        // Only an exactly empty name is replaced: first by the stored name, otherwise by
        // "No-Name-" plus the country code, for example "No-Name-US". The result is kept in
        // profileName for later calls.
        if ("".equalsIgnoreCase(profileName)) {
            if (item != null) {
                profileName = item.getProfileName();
            } else {
                profileName = "No-Name-" + countryCode;
            }
        }


        // Sends the product id, purchase token, package name and the profile details so the server
        // can check the Google purchase and create the profile.
        InnerAPI.getVykeManager().verifyGooglePurchase(purchase.getProducts().get(0),
                purchase.getPurchaseToken(),
                purchase.getPackageName(),
                profileName,
                countryCode,
                cityId,
                duration,
                null, new ZKCallbacks.ZKIntegerCallback() {
                    @Override
                    public void onSuccess(final int result) {
                        final Activity activity = mActivity;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Timber.d("Result is %s", result);
                                    // Result 0 means the server accepted the purchase. The
                                    // progress dialog stays up while consumePurchase runs. Any
                                    // other result, like onError, dismisses it and shows the
                                    // verification failure; the purchase stays unconsumed, so
                                    // handleUnConsumedPurchase can send it again later.
                                    if (result == 0) {
                                        consumePurchase(purchase);
                                    } else {
                                        ProgressBarUtil.dismissProgressDialog();
                                        showAlert(Utility.getStringResource(R.string.PROFILE_failure_from_verification));
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int hiddenError, String message) {
                        final Activity activity = mActivity;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressBarUtil.dismissProgressDialog();
                                    showAlert(Utility.getStringResource(R.string.PROFILE_failure_from_verification));

                                }
                            });
                        }
                    }
                });

    }

    /**
     * used to consume the purchase once verified it from the billing client
     */
    void consumePurchase(final Purchase purchase) {

        // A purchase without a product id is not consumed, because the database cleanup needs that
        // id.
        if (purchase.getProducts().size() <= 0) {
            Timber.d("consumePurchase() Not product id for the purchase = [" + purchase + "]");
            return;
        }

        // Usually the dialog from verifyFromServer is still showing; the consume response
        // dismisses it whatever the outcome.
        if (getActivity() != null) {
            ProgressBarUtil.showProgressDialog(requireActivity());
        }
        Timber.d("consumePurchase() called with: purchase = [" + purchase + "]");
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                // Runs on whatever thread the billing library calls back on, and dismisses the
                // dialog before checking the result.
                ProgressBarUtil.dismissProgressDialog();
                Timber.d("billingResult.getResponseCode() %s", billingResult.getResponseCode());
                // Only a successful consume removes the stored purchase row, increments the
                // EXPORT_OPTION_TYPE preference (for example 2 becomes 3) and closes the host
                // activity. Any other code leaves the purchase owned and the screen open, with no
                // message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    PurchaseDAO.getInstance().deleteConsumedProductInformation(purchase.getPurchaseToken(), purchase.getProducts().get(0));
                    int optionPos = ZalteriaPreferenceUtil.getInstance().getIntValue("EXPORT_OPTION_TYPE", 0);
                    optionPos += 1;
                    ZalteriaPreferenceUtil.getInstance().setIntValue("EXPORT_OPTION_TYPE", optionPos);
                    // we are done
                    final Activity activity = mActivity;
                    if (activity != null) {
                        activity.finish();
                    }
                    Timber.d("onConsumeResponse() called with: billingResult = [" + billingResult + "], purchaseToken = [" + s + "]");
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);

    }

    /**
     * Builds a name such as "US 3" from the selected country code and how many profiles already
     * use that country. It does nothing once the user has renamed the profile through setName.
     */
    private void updateAutoProfileName() {
        if (isUpdated)
            return;
        String code = mSelectedCountry.getCode();
        if (mSelectedCountry == null || code == null) {
            return;
        }
        if (isFirstTime) {
            isFirstTime = false;
        }
        String countryName = code;
        int phoneNumberCount = 1;

        List<ZKProfile> zkProfileList = ZalteriaSDK.getProfileManager().getAllProfile();

        // SIM profiles are skipped. Each other profile whose country equals the code (ignoring
        // case) adds one to a count that starts at 1, so two existing US profiles give "US 3" and
        // none gives "US 1".
        for (ZKProfile zkProfile : zkProfileList) {
            if (zkProfile.isSimProfile()) {
                continue;
            }
            if (zkProfile.getCountry().equalsIgnoreCase(code)) {
                phoneNumberCount++;
            }
        }

        // The code GB is shown as UK, so the first British profile is named "UK 1".
        if (countryName.equalsIgnoreCase("GB")) {
            countryName = "UK";
        }

        profileName = countryName + " " + phoneNumberCount;
        profileNameView.setText(profileName);

    }

    /**
     * Called whenever the duration or the free mode changes. It clears the Play product, so the
     * Google button must find its product again, and updates the duration and amount text.
     */
    private void updateDuration() {
        productDetails = null;

        // With no duration, the duration text is cleared, and so is the amount unless the profile
        // is free, where the free label is kept. The Google button is not refreshed in this case.
        if (mSelectedDuration == null) {
            mDurationTv.setText("");
            if (!mIsForFree) {
                mAmountTv.setText("");
            }
            return;
        }
        mSelectedAmount = mIsForFree ? Utility.getStringResource(R.string.CREDITS_free).toUpperCase()
                : mSelectedDuration.getPrice();

        String unit;

        // A unit of "M" (trimmed, ignoring case) means months; any other unit, including empty,
        // means days. The singular form is used only for 1, so 3 with unit "m" shows "3" followed
        // by the plural month string.
        if (TextUtils.isEmpty(mSelectedDuration.getUnit()) || !"M".equalsIgnoreCase(mSelectedDuration.getUnit().trim())) {
            unit = mSelectedDuration.getDuration() == 1 ? Utility.getStringResource(R.string.COMMON_Day) : Utility.getStringResource(R.string.COMMON_Days);

        } else {
            unit = mSelectedDuration.getDuration() == 1 ? Utility.getStringResource(R.string.COMMON_Month) : Utility.getStringResource(R.string.COMMON_Months);

        }
        mDurationTv.setText(mSelectedDuration.getDuration() + " " + unit);


        mAmountTv.setText(mSelectedAmount);

        //if we have reached this place it means that
        //we have had a choice made about the duration change
        //so check the status of the iap
        if (!isBillingConnected) {
            return;
        }
        updateGooglePurchaseButton();

    }

    /**
     * Free mode hides the duration row, its divider and the Google button, renames the credit
     * button and shows the free amount. Paid mode shows the duration row and lets updateDuration
     * work out the amount and the Google button.
     */
    private void updateDurationVisibility() {
        if (mIsForFree) {
            mDurationLine.setVisibility(View.GONE);
            mGooglePurchaseButton.setVisibility(View.GONE);
            mDurationLayout.setVisibility(View.GONE);
            mPurchaseButton.setText(Utility.getStringResource(R.string.CREATE_PROFILE_Get_number_text));
            mSelectedAmount = Utility.getStringResource(R.string.CREDITS_free).toUpperCase();
            mAmountTv.setText(mSelectedAmount);
        } else {
            mDurationLine.setVisibility(View.VISIBLE);
            mDurationLayout.setVisibility(View.VISIBLE);
            mPurchaseButton.setText(Utility.getStringResource(R.string.PROFILE_Purchase_with_credit_text));
            updateDuration();
        }
    }

    /**
     * The button is hidden first and shown again only when the product query finds a match:
     * updateGooglePurchaseButton, then enableDisableIAP, then getAvailableProductFromGooglePlay,
     * then the product response. A duration without a Google id stops the chain here.
     */
    private void updateGooglePurchaseButton() {
        mGooglePurchaseButton.setVisibility(View.GONE);
        if (mSelectedDuration == null || TextUtils.isEmpty(mSelectedDuration.getGooglePurchaseId())) {
            return;
        }
        //check if iap is enabled

        enableDisableIAP();

    }

    /**
     * Selects the first entry of mCountries, its first state, that state's first sub-item as the
     * city, and the country's first duration. It returns at once when a country is already
     * selected, for example after a restore. A country without states hides both rows. A null or
     * empty list shows the service alert and closes the host activity.
     */
    private void updateInitialSetup() {
        if (mSelectedCountry != null) {
            return;
        }
        if (mCountries != null && mCountries.size() > 0) {
            VNCountry country = mCountries.get(0);
            for (VNCountry vnCountry : mCountries) {
                if (vnCountry.getCode().equalsIgnoreCase("GB")) {
                    break;
                }
            }
            if (country != null) {
                setCountry(country);
                VNStateCity state = null;
                if (country.getStates() != null && country.getStates().size() > 0) {
                    VNStateCity subVNStateCity = null;
                    state = country.getStates().get(0);
                    selectedState(state);
                    if (state.getSubItem() != null && state.getSubItem().size() > 0) {
                        subVNStateCity = state.getSubItem().get(0);
                    }
                    selectedCity(subVNStateCity);
                } else {
                    setCityStateVisibility(true, true);
                }
                VNDuration duration = null;
                if (country.getDurations() != null && country.getDurations().size() > 0) {
                    duration = country.getDurations().get(0);
                }
                setDuration(duration);
            } else {
                setCityStateVisibility(true, true);
            }

        } else {
            if (getActivity() == null) {
                return;
            }

            DialogUtil.showAlert(getActivity(), R.string.ERROR_service_unavailable_text, new ZalteriaDialog.OnPositiveButtonClickListener() {
                @Override
                public void onClick() {
                    getActivity().finish();
                }
            });
        }
    }

    /**
     * Both buttons are enabled only when a country and a duration are set and the name is not
     * blank after trimming. The duration rule applies in free mode too.
     */
    private void updatePurchaseButton() {
        boolean isButtonDisabled = (mSelectedCountry == null) || (mSelectedDuration == null);
        isButtonDisabled = isButtonDisabled || mSelectedCountry == null || profileName == null ||
                profileName.trim().isEmpty() || profileName.isEmpty();
        mPurchaseButton.setEnabled(!isButtonDisabled);
        mGooglePurchaseButton.setEnabled(!isButtonDisabled);
    }

    /**
     * When there are no arguments, both flags keep their defaults; a missing key reads as false.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // By setting this property, prevent in-app purchase to be done.
        MainActivityVyke.canHandlePurchase = false;

        Bundle args = getArguments();
        if (args != null) {
            mIsForFree = args.getBoolean(BUNDLE_KEY_IS_FOR_FREE, false);
            mIsForGoogleOnlyPurcahse = args.getBoolean(BUNDLE_KEY_IS_FOR_GOOGLE_ONLY_PURCHASE, false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so mCountries, the selection
        // and the billing client outlive the view, which is rebuilt each time.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without the container as parent, so the layout is not attached here; the
        // fragment manager adds the returned view.
        return inflater.inflate(R.layout.fragment_purchase_profile, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the billing connection opened in onViewCreated. handleGooglePlayPurchase builds a
        // new client the next time the view is created.
        billingClient.endConnection();
        purchasesUpdatedListenerHelper = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // By setting this property, in-app purchase can be handled again.
        MainActivityVyke.canHandlePurchase = true;
    }

    /**
     * Every selection is saved as a Serializable, including the amount string; onViewStateRestored
     * reads these back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putSerializable(KEY_SELECTED_COUNTRY, mSelectedCountry);
        outState.putSerializable(KEY_SELECTED_STATE, mSelectedState);
        outState.putSerializable(KEY_SELECTED_CITY, mSelectedCity);
        outState.putSerializable(KEY_SELECTED_DURATION, mSelectedDuration);
        outState.putSerializable(KEY_SELECTED_AMOUNT, mSelectedAmount);
        super.onSaveInstanceState(outState);
    }

    /**
     * Binds the views and sets the click handlers. Pickers are started from the activity, so their
     * results (request codes 1001 country, 1002 state or city, 1003 duration, 1004 rename) go to
     * the activity rather than to this fragment.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCountryTv = (ZalteriaTextView) view.findViewById(R.id.country);
        mCityTv = (ZalteriaTextView) view.findViewById(R.id.city);
        mStateTv = (ZalteriaTextView) view.findViewById(R.id.state);
        mDurationTv = (ZalteriaTextView) view.findViewById(R.id.duration);
        mAmountTv = (ZalteriaTextView) view.findViewById(R.id.amount);
        profileNameView = (ZalteriaTextView) view.findViewById(R.id.profile_name_new);
        mPurchaseButton = (ZalteriaButton) view.findViewById(R.id.purchase_button);
        mGooglePurchaseButton = (ZalteriaButton) view.findViewById(R.id.google_purchase_button);

        // Both buttons start disabled until a selection makes updatePurchaseButton enable them.
        mPurchaseButton.setEnabled(false);
        mGooglePurchaseButton.setEnabled(false);

        mCityLayout = (LinearLayout) view.findViewById(R.id.city_layout);
        mCityLayoutLine = view.findViewById(R.id.city_layout_line);
        // The city and state rows start hidden; selectedState and selectedCity show them once a
        // value is chosen.
        mCityLayout.setVisibility(View.GONE);
        mCityLayoutLine.setVisibility(View.GONE);

        mStateLayout = (LinearLayout) view.findViewById(R.id.state_layout);
        mStateLayoutLine = view.findViewById(R.id.state_layout_line);
        mStateLayout.setVisibility(View.GONE);
        mStateLayoutLine.setVisibility(View.GONE);

        ZalteriaColorButton drawableButton = new ZalteriaColorButton(mActivity, Utility.getColorResource(R.color.color_button_color));
        Utility.setBackground(mPurchaseButton, drawableButton.getFlatDrawable());
        Utility.setBackground(mGooglePurchaseButton, drawableButton.getFlatDrawable());

        LinearLayout countryLayout = (LinearLayout) view.findViewById(R.id.country_layout);
        mDurationLayout = (LinearLayout) view.findViewById(R.id.duration_layout);

        mDurationLine = view.findViewById(R.id.duration_divider);

        rootView = (RelativeLayout) view.findViewById(R.id.rootView);


        profileNameLayout = (LinearLayout) view.findViewById(R.id.profile_layout);
        profileNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ProfilePurcahseRenameActivity.class);
                intent.putExtra("name", profileName);
                mActivity.startActivityForResult(intent, 1004);
            }
        });
        // Applies the free mode read from the arguments before any country is chosen; setCountry
        // applies it again with the country's own flag.
        updateDurationVisibility();
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), ProfileCountryActivity.class);
                intent.putExtras(ProfileCountryFragment.getProfileCountryBundle(mCountries, mSelectedCountry, null, null));
                getActivity().startActivityForResult(intent, 1001);
            }
        });


        mStateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                //check if we have a country and the country has a sub list of states
                if (mSelectedCountry != null && mSelectedCountry.getStates() != null && mSelectedCountry.getStates().size() > 0) {
                    Intent intent = new Intent(getActivity(), ProfileCityActivity.class);
                    intent.putExtras(ProfileCityFragment.getCategoryBundle(mSelectedCountry.getStates(), mSelectedState, mSelectedCity, VNStateCity.Category.State.ordinal(), mSelectedCountry));
                    getActivity().startActivityForResult(intent, 1002);
                }
            }
        });
        mCityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                // The city picker needs a selected state with sub-items. It uses the same request
                // code 1002 as the state picker, with the City category to tell the two apart.
                if (mSelectedCountry != null && mSelectedState != null && mSelectedState.getSubItem() != null && mSelectedState.getSubItem().size() > 0) {
                    Intent intent = new Intent(getActivity(), ProfileCityActivity.class);
                    intent.putExtras(ProfileCityFragment.getCategoryBundle(mSelectedState.getSubItem(), mSelectedState, mSelectedCity, VNStateCity.Category.City.ordinal(), mSelectedCountry));
                    getActivity().startActivityForResult(intent, 1002);
                }
            }
        });

        mDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                // Removes durations with the same id, keeping the first one, so ids [3, 3, 7]
                // become [3, 7]. The map serves only as a set of seen ids.
                if (mSelectedCountry != null && mSelectedCountry.getDurations() != null) {
                    Intent intent = new Intent(getActivity(), ProfileDurationActivity.class);
                    HashMap<Object, Object> hashMap = new HashMap<>();
                    ArrayList<VNDuration> vnDurationList = new ArrayList<>();
                    for (int i = 0; i < mSelectedCountry.getDurations().size(); i++) {
                        VNDuration vnDuration = mSelectedCountry.getDurations().get(i);
                        if (!hashMap.containsKey(vnDuration.getId())) {
                            vnDurationList.add(vnDuration);
                            hashMap.put(vnDuration.getId(), vnDuration.getId());
                        }
                    }
                    intent.putExtras(ProfileDurationFragment.getProfileBundle(mSelectedDuration, vnDurationList));
                    intent.putExtra("duration_key", mSelectedDuration);
                    getActivity().startActivityForResult(intent, 1003);
                }
            }
        });

        // In Google-only mode the credit button is hidden; it still keeps its click handler.
        if (mIsForGoogleOnlyPurcahse) {
            mPurchaseButton.setVisibility(View.GONE);
        }

        mPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                // A name that is blank after trimming gets an alert and stops here. profileName
                // starts as "" so it is non-null.
                if (PurchaseProfileFragment.this.profileName.trim().isEmpty()) {
                    DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.CREATE_PROFILE_Empty_name), Utility.getStringResource(R.string.COMMON_ok),
                            new ZalteriaDialog.OnPositiveButtonClickListener() {
                                @Override
                                public void onClick() {
                                }
                            },
                            Utility.getStringResource(R.string.COMMON_cancel), null);
                    return;
                }
                // A free profile is requested without confirmation. A paid one first shows a
                // confirmation, with special text for country codes "ca" and "us"; the US text
                // also changes the title and uses an Accept button. Confirming calls
                // doPurchaseProfile.
                if (mIsForFree) {
                    doPurchaseProfile();
                } else {
                    String alertMsg = Utility.getStringResource(R.string.PURCHASE_PROFILE_confirmation_msg);
                    String title = Utility.getStringResource(R.string.APP_name);
                    String message = Utility.getStringResource(R.string.COMMON_ok);
                    if (mSelectedCountry != null) {
                        if (mSelectedCountry.getCode().equalsIgnoreCase("ca")) {
                            alertMsg = Utility.getStringResource(R.string.PURCHASE_PROFILE_CANADA_alert);
                        } else if (mSelectedCountry.getCode().equalsIgnoreCase("us")) {
                            alertMsg = Utility.getStringResource(R.string.PURCHASE_PROFILE_US_alert);
                            title = Utility.getStringResource(R.string.PURCHASE_PROFILE_important_information);
                            message = Utility.getStringResource(R.string.COMMON_accept);
                        }
                    }

                    DialogUtil.showAlert(getActivity(), title, alertMsg, message,
                            new ZalteriaDialog.OnPositiveButtonClickListener() {
                                @Override
                                public void onClick() {
                                    doPurchaseProfile();
                                }
                            }, Utility.getStringResource(R.string.COMMON_cancel), null);
                }
            }
        });

        mGooglePurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                if (PurchaseProfileFragment.this.profileName.trim().isEmpty()) {
                    DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.CREATE_PROFILE_Empty_name), Utility.getStringResource(R.string.COMMON_ok),
                            new ZalteriaDialog.OnPositiveButtonClickListener() {
                                @Override
                                public void onClick() {
                                }
                            },
                            Utility.getStringResource(R.string.COMMON_cancel), null);
                    return;
                }
                //validate the information
                if (productDetails == null || mSelectedCountry == null) {
                    return;
                }

                //now check if we have duplicate name
                if (Utility.isDuplicateProfileName(profileName.trim())) {
                    DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.RENAME_Duplicate_profile_name_msg));
                    return;
                }

                String title = Utility.getStringResource(R.string.APP_name);
                String buttonMsg = Utility.getStringResource(R.string.COMMON_ok);
                String alertMessage = null;
                if (mSelectedCountry != null) {
                    if (mSelectedCountry.getCode().equalsIgnoreCase("ca")) {
                        alertMessage = Utility.getStringResource(R.string.PURCHASE_PROFILE_CANADA_alert);
                    } else if (mSelectedCountry.getCode().equalsIgnoreCase("us")) {
                        alertMessage = Utility.getStringResource(R.string.PURCHASE_PROFILE_US_alert);
                        title = Utility.getStringResource(R.string.PURCHASE_PROFILE_important_information);
                        buttonMsg = Utility.getStringResource(R.string.COMMON_accept);
                    }
                }

                // Unlike the credit path, countries other than Canada and the US go straight to
                // the billing flow without a confirmation.
                if (alertMessage == null) {
                    //make purchase from google
                    purchaseProfileFromGoogle();
                } else {
                    DialogUtil.showAlert(getActivity(), title, alertMessage, buttonMsg, new ZalteriaDialog.OnPositiveButtonClickListener() {
                        @Override
                        public void onClick() {
                            purchaseProfileFromGoogle();
                        }
                    }, Utility.getStringResource(R.string.COMMON_cancel), null);
                }
            }
        });

        // Runs on every view creation: the country list is fetched again and a new billing client
        // is connected.
        goGetVirtualNumberCountries();
        handleGooglePlayPurchase();
    }

    /**
     * Restores the selection in order: country, state, city, then duration. setCountry first
     * resets the free mode, the auto name and the duration row, and setDuration then recomputes
     * the amount and the Google button, which can replace the restored amount text.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mSelectedAmount = savedInstanceState.getString(KEY_SELECTED_AMOUNT);
            Serializable item = savedInstanceState.getSerializable(KEY_SELECTED_COUNTRY);
            if (item != null && item instanceof VNCountry) {
                VNCountry vnCountry = (VNCountry) item;
                setCountry(vnCountry);
            }
            item = savedInstanceState.getSerializable(KEY_SELECTED_STATE);
            if (item != null && item instanceof VNStateCity) {
                VNStateCity vnState = (VNStateCity) item;
                selectedState(vnState);
            }

            item = savedInstanceState.getSerializable(KEY_SELECTED_CITY);
            if (item != null && item instanceof VNStateCity) {
                VNStateCity vnCity = (VNStateCity) item;
                selectedCity(vnCity);
            }

            item = savedInstanceState.getSerializable(KEY_SELECTED_DURATION);
            if (item != null && item instanceof VNDuration) {
                VNDuration vnDuration = (VNDuration) item;
                setDuration(vnDuration);
            }
        }
    }

    /**
     * A null city hides the city row. mSelectedCity is cleared, but the old city text stays in the
     * hidden view.
     */
    public void selectedCity(VNStateCity vnStateCity) {
        setCityVisibility(vnStateCity == null);
        setCity(vnStateCity);

    }

    /**
     * Same rule as selectedCity: a null state hides the state row and clears mSelectedState.
     */
    public void selectedState(VNStateCity vnState) {
        setStateVisibility(vnState == null);
        setState(vnState);
    }

    /**
     * Stores the value even when it is null, but changes the text only for a non-null city.
     */
    public void setCity(VNStateCity vnState2) {
        mSelectedCity = vnState2;
        if (vnState2 != null) {
            mCityTv.setText(vnState2.getName());
        }
    }

    /**
     * Ignores null. The country's own free flag replaces the one from the arguments. A Locale with
     * an empty language and the code as its region turns "US" into its display name in the default
     * locale, for example "United States". The state, city and duration are not reset here.
     */
    public void setCountry(VNCountry vnCountry) {
        if (vnCountry == null) {
            return;
        }
        mSelectedCountry = vnCountry;
        mIsForFree = vnCountry.isFreeVN();
        Locale locale = new Locale("", mSelectedCountry.getCode());
        mCountryTv.setText(locale.getDisplayCountry());

        updateDurationVisibility();
        updateAutoProfileName();

        rootView.invalidate();
        updatePurchaseButton();
    }

    /**
     * Null is allowed: it clears the duration text and disables both buttons through
     * updatePurchaseButton.
     */
    public void setDuration(VNDuration vnDuration) {
        mSelectedDuration = vnDuration;
        updateDuration();
        updatePurchaseButton();
    }

    /**
     * A name that matches the current one (ignoring case) changes nothing and does not set
     * isUpdated; for example "us 1" after "US 1" is ignored. Any other name turns off automatic
     * naming from then on.
     */
    public void setName(String name) {
        if (profileName.equalsIgnoreCase(name))
            return;
        isUpdated = true;
        profileName = name;
        profileNameView.setText(name);
        updatePurchaseButton();
    }

    /**
     * Stores the value even when it is null, but changes the text only for a non-null state.
     */
    public void setState(VNStateCity vnState) {
        mSelectedState = vnState;
        if (vnState != null) {
            mStateTv.setText(vnState.getName());
        }
    }

    /**
     * Receives the result of the billing flow started by purchaseProfileFromGoogle and handles it
     * on the UI thread. Results that arrive after the fragment is detached are dropped.
     */
    public class PurchasesUpdatedListenerHelper implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> list) {
            Timber.d("onPurchasesUpdated() called with: billingResult = [" + billingResult + "], purchases = [" + list + "]");
            Timber.d("onPurchasesUpdated: %s", billingResult.getResponseCode());
            if (PurchaseProfileFragment.this.getActivity() == null) {
                return;
            }
            PurchaseProfileFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With OK and a list, each purchase that has a product id is recorded against
                    // its stored PurchaseItem with its token, JSON and signature, both flags
                    // false. Each purchase in the PURCHASED state is verified.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {

                        boolean isPurchaseSuccessful = false;
                        for (Purchase purchase : list) {
                            Timber.d("onPurchasesUpdated:with Ok %s", purchase.toString());
                            if (purchase.getProducts().size() == 0) {
                                continue;
                            }
                            //add the purchase in the db
                            PurchaseItem purchaseItem = PurchaseDAO.getInstance().getPurchaseItem(purchase.getProducts().get(0),
                                    PurchaseScreenType.NEW_PROFILE);

                            if (purchaseItem != null) {
                                PurchaseDAO.getInstance().insertUnSuccessfulPurchasedProducts(purchaseItem.getId(),
                                        purchase.getPurchaseToken(), purchase.getOriginalJson(),
                                        purchase.getSignature(), false, false);
                            }

                            //in case where the purchase is complete, verify it
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                verifyFromServer(purchase);
                                isPurchaseSuccessful = true;
                            }
                        }
                        if (getActivity() == null)
                            return;
                        // When no purchase in the list was in the PURCHASED state, for example
                        // when it is still pending, the main screen is told the payment is pending
                        // and the host activity closes.
                        if (!isPurchaseSuccessful) {
                            //notify the main screen that the payment is pending
                            Intent intent = new Intent("ZALTERIA_PAYMENT_MESSAGE_INTENT");
                            intent.putExtra("PAYMENT_MESSAGE_ID", PaymentMessageType.VN_Pending.ordinal());
                            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
                            requireActivity().finish();
                        }

                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        //inform the user that the purchase has been cancelled
                        Timber.d("onPurchasesUpdated: BillingClient.BillingResponseCode.USER_CANCELED");
                        showAlert(Utility.getStringResource(R.string.PROFILE_failure_from_google_play_user_canceled));
                    } else {
                        //inform the user that the purchase has failed
                        Timber.d("onPurchasesUpdated: Failure");
                        showAlert(Utility.getStringResource(R.string.PROFILE_failure_from_google_play));
                    }
                }
            });
        }
    }

    /**
     * Got the result of purchase profile. Handle the error code if any.
     */
    private class OnPurchaseProfileListener implements ZKCallbacks.ZKCommonCallback {

        /**
         * Reports a failed credit or free purchase. The progress dialog from doPurchaseProfile is
         * dismissed before the alert for the error code is shown.
         */
        @Override
        public void onError(final int code, String s) {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressBarUtil.dismissProgressDialog();
                    switch (code) {
                        case NUMBER_UNAVAILABLE:
                            DialogUtil.showAlert(mActivity, Utility.getStringResource(R.string.CREATE_PROFILE_Area_unavailable));
                            break;
                        case USAGE_EXCEEDED:
                            DialogUtil.showAlert(mActivity, Utility.getStringResource(R.string.CREATE_PROFILE_Usage_exceeded_msg));
                            break;
                        default:
                            ZalteriaUIUtil.purchaseConfirmationDialogWithOk(mActivity);
                            break;
                    }
                }
            });
        }

        @Override
        public void onSuccess() {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressBarUtil.dismissProgressDialog();
                    Utility.getUserCreditInfo();
                    if (mIsForFree) {
                        DialogUtil.showAlert(mActivity, Utility.getStringResource(R.string.CREATE_PROFILE_Free_vn_msg),
                                new ZalteriaDialog.OnPositiveButtonClickListener() {
                                    @Override
                                    public void onClick() {
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                    }
                                });
                    } else {
                        //notify the main screen that the payment succeeded
                        Intent intent = new Intent("ZALTERIA_PAYMENT_MESSAGE_INTENT");
                        intent.putExtra("PAYMENT_MESSAGE_ID", PaymentMessageType.VN_Success.ordinal());
                        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
                        if (getActivity() == null)
                            return;
                        getActivity().finish();
                    }
                }
            });
        }
    }
}
