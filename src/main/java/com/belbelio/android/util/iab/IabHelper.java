package com.belbelio.android.util.iab;

import android.content.Context;

import java.util.List;

/**
 * Entry point of the legacy in-app billing flow: setup, then inventory queries.
 * <p>
 * This build carries no client for the store's billing service, so setup always finishes with
 * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. The helper therefore never becomes ready, never
 * returns an inventory and never reports a purchase.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Called once setup has finished, successfully or not.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Called when an inventory query has finished.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    private boolean mSetupDone = false;

    /**
     * @param context         the caller's context
     * @param base64PublicKey the app's store key, used to check the signatures of returned
     *                        purchases; with no billing service no purchase is ever returned
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Reports the result to the listener before returning. There is no billing service to bind
     * to, so the result is always a failure with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE and
     * the helper stays not set up.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = false;
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Queries the store for the owned items and, when querySkuDetails is true, for the details of
     * the given SKUs. Throws IllegalStateException when setup has not succeeded, which in this
     * build is always the case.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }
}
