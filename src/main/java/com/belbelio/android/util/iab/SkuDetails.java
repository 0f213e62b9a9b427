package com.belbelio.android.util.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one product, read from the JSON the billing service returns for it.
 */
public class SkuDetails {

    private final String mSku;
    private final String mCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mCurrencyCode = o.optString("price_currency_code");
    }

    String getSku() {
        return mSku;
    }

    /**
     * ISO 4217 code of the price's currency, for example "EUR"; empty when the store sent none.
     */
    public String getCurrencyCode() {
        return mCurrencyCode;
    }
}
