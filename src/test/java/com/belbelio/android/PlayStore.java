package com.belbelio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;

import com.google.android.gms.internal.play_billing.zze;
import com.google.android.gms.internal.play_billing.zzg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A Play Store for Robolectric: the billing service the Play Billing library binds to, with the in-app
 * products on sale and the purchases this phone's account owns and has not consumed. Installed, it
 * answers the library's calls in process (the library takes a local interface as is); a purchase stays
 * owned until the app consumes it. Its checkout page is the test: completeCheckout plays the buyer.
 */
final class PlayStore extends Binder implements zze {
    private static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PACKAGE = "com.android.vending";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /** Owned, unconsumed purchases by token: the purchase JSON as Play hands it out. */
    private final Map<String, String> owned = new LinkedHashMap<>();
    /** In-app products on sale, by id: their details JSON. */
    private final Map<String, String> products = new LinkedHashMap<>();
    /** The product whose checkout the app opened last, or null. */
    private String checkout;

    private PlayStore() {
        attachInterface(this, DESCRIPTOR);
    }

    /** Makes the Play Store's billing service present on this phone. */
    static PlayStore install() throws PackageManager.NameNotFoundException {
        PlayStore store = new PlayStore();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION));
        Intent bind = new Intent(ACTION).setPackage(PACKAGE).setComponent(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
        return store;
    }

    /** The account now owns a completed purchase of the product; returns its purchase JSON. */
    synchronized String own(String productId, String token) throws JSONException {
        String json = new JSONObject().put("orderId", "GPA." + token).put("packageName",
                RuntimeEnvironment.getApplication().getPackageName()).put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).put("quantity", 1).put("acknowledged", false).toString();
        owned.put(token, json);
        return json;
    }

    /** Puts an in-app product on sale at a price in micros of the currency, e.g. 5_990_000 "USD". */
    synchronized void sell(String productId, long priceMicros, String currency) throws JSONException {
        String price = String.format(java.util.Locale.ROOT, "%.2f %s", priceMicros / 1e6, currency);
        products.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
                .put("title", productId).put("name", productId).put("description", productId)
                .put("skuDetailsToken", "details-" + productId)
                .put("oneTimePurchaseOfferDetails", new JSONObject().put("formattedPrice", price)
                        .put("priceAmountMicros", priceMicros).put("priceCurrencyCode", currency)).toString());
    }

    /**
     * The buyer pays on the checkout page the app opened (through the library's ProxyBillingActivity):
     * the account owns the product under this token, and the page hands the purchase back.
     */
    void completeCheckout(Activity proxy, String token) throws JSONException {
        String json;
        synchronized (this) {
            if (checkout == null) {
                throw new IllegalStateException("no checkout open");
            }
            json = own(checkout, token);
            checkout = null;
        }
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", "");
        // The system hands the checkout page's result to the activity that started it (request 100).
        ReflectionHelpers.callInstanceMethod(Activity.class, proxy, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, 100),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, result));
    }

    /** Whether the purchase with this token is still owned (not consumed). */
    synchronized boolean owns(String token) {
        return owned.containsKey(token);
    }

    /**
     * Every call that names an owned purchase's token consumes it (consume is the only such call); one
     * that names a product on sale opens its checkout (the buy-intent call). Each answer carries the
     * owned purchases, the details of the products a Bundle argument asks for, and the checkout page.
     */
    private synchronized Bundle answer(Object... args) {
        ArrayList<String> details = new ArrayList<>();
        for (Object a : args) {
            if (a instanceof String) {
                owned.remove(a);
                if (products.containsKey(a)) {
                    checkout = (String) a;
                }
            } else if (a instanceof Bundle && ((Bundle) a).getStringArrayList("ITEM_ID_LIST") != null) {
                for (String id : ((Bundle) a).getStringArrayList("ITEM_ID_LIST")) {
                    if (products.containsKey(id)) {
                        details.add(products.get(id));
                    }
                }
            }
        }
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>(owned.values());
        ArrayList<String> signatures = new ArrayList<>();
        for (String json : data) {
            try {
                items.add(new JSONObject(json).getString("productId"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            signatures.add("");
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putString("DEBUG_MESSAGE", "");
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        b.putStringArrayList("DETAILS_LIST", details);
        Application app = RuntimeEnvironment.getApplication();
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    // Billing support checks: in-app billing is supported.

    @Override
    public int zza(int api, String pkg, String token) {
        answer(token);
        return 0;
    }

    @Override
    public int zzr(int api, String pkg, String type) {
        return 0;
    }

    @Override
    public int zzc(int api, String pkg, String type, Bundle extras) {
        return 0;
    }

    // Queries and consumes: the owned purchases, after any consume the call asks for.

    @Override
    public Bundle zzd(int api, String pkg, String s, Bundle extras) {
        return answer(s, extras);
    }

    @Override
    public Bundle zze(int api, String pkg, String s, Bundle extras) {
        return answer(s, extras);
    }

    @Override
    public Bundle zzf(int api, String pkg, String s1, String s2, String s3) {
        return answer(s1, s2, s3);
    }

    @Override
    public Bundle zzg(int api, String pkg, String s1, String s2, String s3, Bundle extras) {
        return answer(s1, s2, s3, extras);
    }

    @Override
    public Bundle zzh(int api, String pkg, String s1, String s2, Bundle extras) {
        return answer(s1, s2, extras);
    }

    @Override
    public Bundle zzi(int api, String pkg, String s1, String s2) {
        return answer(s1, s2);
    }

    @Override
    public Bundle zzj(int api, String pkg, String s1, String s2, Bundle extras) {
        return answer(s1, s2, extras);
    }

    @Override
    public Bundle zzk(int api, String pkg, String s, Bundle extras) {
        return answer(s, extras);
    }

    @Override
    public Bundle zzl(int api, String pkg, String s, Bundle b1, Bundle b2) {
        return answer(s, b1, b2);
    }

    @Override
    public Bundle zzm(int api, String pkg, String s1, String s2, Bundle extras) {
        return answer(s1, s2, extras);
    }

    @Override
    public void zzn(int api, String pkg, Bundle extras, zzg callback) {
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public String toString() {
        return "PlayStore" + Arrays.toString(owned.keySet().toArray());
    }
}
