/*
 * Refreshes the stored default currency code from the local currency that Google Play reports for
 * one in-app product. updateCurrency throttles requests through a static timestamp and builds a
 * new instance, whose constructor starts billing setup. The setup callback queries details for
 * that product, and the inventory callback compares their currency with the saved preference. Only
 * when they differ is the code saved in upper case and credit info requested again.
 */
package com.belbelio.android.util;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.belbelio.android.util.iab.IabHelper;
import com.belbelio.android.util.iab.IabResult;
import com.belbelio.android.util.iab.Inventory;
import com.belbelio.android.util.iab.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class GetPlayCurrencyCodeUtil {
    private static final String TAG = GetPlayCurrencyCodeUtil.class.getSimpleName();

    /**
     * Elapsed-realtime stamp of the last triggered read; it starts at zero, so the first call
     * triggers once the device has been up longer than the interval.
     */
    private static long sPrevTsTriggerReadFromGooglePlay;

    // Minimum elapsed time between two reads from Google Play
    private static final long INTERVAL_START_READ_FROM_GOOGLE_PLAY_MS = 6 * (60 * 1000);

    // SKU for our topup product
    static final String SKU_TOPUP = "com.nasp.plingm.topup.0";
    public static final String BASE64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    // Stuff for In App Billing read from Google Play about current local currency
    // The helper object
    private IabHelper mHelper;
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                return;
            }
            if (inventory.hasDetails(SKU_TOPUP)) {
                SkuDetails skuDetails = inventory.getSkuDetails(SKU_TOPUP);

                if (skuDetails != null) {
                    String currencyCode = skuDetails.getCurrencyCode();
                    if (!TextUtils.isEmpty(currencyCode)) {
                        // The comparison ignores case, so a saved code that differs only in case
                        // triggers neither a save nor a credit refresh.
                        if (!currencyCode.equalsIgnoreCase(ZalteriaPreferenceUtil.getInstance().getStringValue("default_currency_code", null))) {
                            Utility.setDefaultCurrencyCode(currencyCode.toUpperCase());
                            Utility.getUserCreditInfo();
                        }
                    }
                }
            }
        }
    };

    public GetPlayCurrencyCodeUtil(Context context) {
        mHelper = new IabHelper(context, BASE64EncodedPublicKey);
        // start setup in-app billing helper
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess())
                    return;
                if (mHelper == null) {
                    return;
                }
                List<String> sSkus;
                // Query the in-app SKUs for available items
                sSkus = new ArrayList<String>();
                sSkus.add(SKU_TOPUP);
                try {
                    // The result arrives in mGotInventoryListener; the true flag asks for product
                    // details, which carry the currency code.
                    mHelper.queryInventoryAsync(true, sSkus, mGotInventoryListener);
                } catch (IllegalStateException e) {
                    // do not care about this, just do not update currency
                }
            }
        });
    }

    public static void updateCurrency(Context context) {
        long ts = SystemClock.elapsedRealtime();
        // Example: with the last trigger at 1,000,000 ms, a call at 1,300,000 ms is skipped
        // because 1,360,000 is not below it, while a call at 1,400,000 ms proceeds and becomes the
        // new stamp.
        if (sPrevTsTriggerReadFromGooglePlay + INTERVAL_START_READ_FROM_GOOGLE_PLAY_MS < ts) {
            sPrevTsTriggerReadFromGooglePlay = ts;
            new GetPlayCurrencyCodeUtil(context);
        }
    }

}
