package com.belbelio.android.util.iab;

import com.belbelio.android.db.PurchaseScreenType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored in-app purchase: the purchase JSON as the store signed it, its signature, and the
 * app's own consumed and verified flags. The order id, SKU and token are read from the JSON.
 */
public class PurchaseExtended {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;
    private final boolean mConsumed;
    private final boolean mVerified;
    private PurchaseScreenType mScreen;

    /**
     * Throws JSONException when the purchase data is missing or is not a JSON object, so rows
     * without data (pending orders) never become purchases.
     */
    public PurchaseExtended(String purchaseData, String signature, boolean consumed, boolean verified) throws JSONException {
        if (purchaseData == null) {
            throw new JSONException("No purchase data");
        }
        JSONObject o = new JSONObject(purchaseData);
        mOriginalJson = purchaseData;
        mSignature = signature;
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("token", o.optString("purchaseToken"));
        mConsumed = consumed;
        mVerified = verified;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isConsumed() {
        return mConsumed;
    }

    public boolean isVerified() {
        return mVerified;
    }

    /**
     * The screen the order was started from.
     */
    public void setScreen(PurchaseScreenType screen) {
        mScreen = screen;
    }
}
