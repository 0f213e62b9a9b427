/*
 * Fetches payment and account data for the SDK on background threads, reports it through
 * callbacks, and keeps an in-memory cache of per-country call rates for each currency. A
 * call-price query goes from queryCallPriceForPhoneNumber through an executor to
 * doQueryPhoneNumberPriceInBG. That method answers from the RAM cache, else from the database
 * copy, else waits on a network refresh run by checkTimeAndUpdateCache. The shared static lists
 * and the rate cache are guarded by the PaymentUtils class lock. The credit, expiry,
 * payment-method, top-up and product calls each start a thread, parse JSON and answer through
 * their callback, and the credit and expiry calls also return a stored value at once. Invitation
 * helpers pass contact lists to inviteUsers and record pending items through
 * PendingInvitationItemDAO, and the award methods send in-app broadcasts.
 */
package com.zalteria.sdk.android.internal.common;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKAccountManager;
import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKReturnCode;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.webapi.FEResponseParser;
import com.zalteria.sdk.android.internal.common.webapi.FEReturnCode;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;
import com.zalteria.sdk.android.internal.innerapi.model.PendingInvitationItem;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;
import com.zalteria.sdk.android.internal.innerapi.model.TransactionHistory;
import com.zalteria.sdk.android.internal.main.ThreadsManager;
import com.zalteria.sdk.android.internal.main.dao.DestinationRatesDAO;
import com.zalteria.sdk.android.internal.main.dao.PendingInvitationItemDAO;
import com.zalteria.sdk.android.model.CountryCallingRate;
import com.zalteria.sdk.android.model.CreditInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentUtils {

    protected static final String TAG = "PaymentUtils";

    /**
     * Maps a currency code to a map from country ISO code to that country's rates. Entries are
     * replaced whole by readDestinationRatesFromDbAndCacheToRAM, and every read and write in this
     * class is done while holding the PaymentUtils class lock.
     */
    private static HashMap<String, HashMap<String, CountryCallingRate>> mDestinationRateCache = new HashMap<String, HashMap<String, CountryCallingRate>>();

    protected static final boolean DBG = false;


    /**
     * Currencies whose rates were already refreshed, or claimed for a refresh, in this process. A
     * later call without a callback for such a currency starts no network request. Guarded by the
     * PaymentUtils class lock.
     */
    private static ArrayList<String> mIsCurrentCurrencyCachedInLocalSession = new ArrayList<String>();

    /**
     * Currencies whose network refresh is running. A further request for one of them only
     * registers its observer, and the running thread answers it.
     */
    private static ArrayList<String> mIsFetchingCurrency = new ArrayList<String>();

    /**
     * Callbacks waiting for a refresh, held weakly so a pending query does not keep its caller
     * reachable. This list stays index-aligned with mCurrencyObserverRequests, and every change in
     * this class touches both lists together under the class lock.
     */
    private static ArrayList<java.lang.ref.WeakReference<com.zalteria.sdk.android.ZKAccountManager.QueryCallPriceForPhoneNumberCallback>> mCurrenyObservers =
            new ArrayList<java.lang.ref.WeakReference<com.zalteria.sdk.android.ZKAccountManager.QueryCallPriceForPhoneNumberCallback>>();

    /**
     * Request details {num, currency, showPrices, phoneInfo} of each observer, at the same index.
     */
    private static ArrayList<Object[]> mCurrencyObserverRequests = new ArrayList<Object[]>();

    /**
     * Returns the live list, not a copy. Callers must hold the PaymentUtils class lock while using
     * it, as checkTimeAndUpdateCache does. The same holds for the two getters below.
     */
    static ArrayList getCurrencyObservers() {
        return mCurrenyObservers;
    }

    static ArrayList getCurrencyCachedInSession() {
        return mIsCurrentCurrencyCachedInLocalSession;
    }

    static ArrayList getFetchingCurrencies() {
        return mIsFetchingCurrency;
    }

    /**
     * Refreshes a currency's rates from the network on a new thread and afterwards answers the
     * callbacks waiting for that currency. A null callback means the caller was already answered
     * from the cache, so the refresh then runs only if the currency is not yet in the session
     * list. A non-null callback is queued as an observer. If a fetch for that currency is already
     * running, this thread stops there and the running fetch answers the observer. Whether to
     * fetch depends only on the session and fetching lists.
     */
    private static void checkTimeAndUpdateCache(final String num, final String currency,
                                                final ZKAccountManager.QueryCallPriceForPhoneNumberCallback callback,
                                                final boolean showPricesIfIncompletePhoneNumber,
                                                final ZKPhoneNumberUtil.PhoneNumberDetailInfo phoneInfo) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // This first critical section decides whether this thread fetches. Claiming the
                // currency in mIsFetchingCurrency before releasing the lock keeps two threads from
                // fetching the same currency at once.
                synchronized (PaymentUtils.class) {
                    if (callback == null) {
                        // Example: two cache-hit queries for the same currency both pass null. The
                        // first adds the currency here and fetches; the second finds it and
                        // returns without a request.
                        if(getCurrencyCachedInSession().contains(currency)) {
                            return;
                        }
                        else {
                            getCurrencyCachedInSession().add(currency);
                        }
                    } else {
                        // The callback is queued even when a fetch is already running, so the
                        // running thread picks it up in its second critical section.
                        getCurrencyObservers().add(new java.lang.ref.WeakReference<com.zalteria.sdk.android.ZKAccountManager.QueryCallPriceForPhoneNumberCallback>(callback));
                        mCurrencyObserverRequests.add(new Object[] {num, currency, showPricesIfIncompletePhoneNumber, phoneInfo});
                    }

                    if(getFetchingCurrencies().contains(currency)) {
                        return;
                    }

                    getFetchingCurrencies().add(currency);
                }
                // Update cache first
                PaymentUtils.refreshDestinationRates(currency);
                // The network call runs outside the lock, so other queries can read the cache
                // meanwhile. Its return value is not checked, so a failed refresh still marks the
                // currency as cached and answers observers from whatever the RAM cache holds,
                // which may give an empty rate list.
                ArrayList<java.lang.ref.WeakReference<com.zalteria.sdk.android.ZKAccountManager.QueryCallPriceForPhoneNumberCallback>> answered =
                        new ArrayList<java.lang.ref.WeakReference<com.zalteria.sdk.android.ZKAccountManager.QueryCallPriceForPhoneNumberCallback>>();
                ArrayList<Object[]> answeredRequests = new ArrayList<Object[]>();
                synchronized (PaymentUtils.class) {
                    // Removing the currency from the fetching list and adding it to the session
                    // list in one locked step means a callback-less call arriving after this point
                    // sees the currency as done.
                    getFetchingCurrencies().remove(currency);
                    getCurrencyCachedInSession().add(currency);
                    // Observers of this currency are taken out under the lock so each is answered once.
                    for (int i = mCurrenyObservers.size() - 1; i >= 0; i--) {
                        // Walking backwards keeps lower indices valid after each remove, so the
                        // two parallel lists stay aligned. Observers of other currencies remain
                        // queued for their own fetch.
                        if (currency.equals(mCurrencyObserverRequests.get(i)[1])) {
                            answered.add(mCurrenyObservers.remove(i));
                            answeredRequests.add(mCurrencyObserverRequests.remove(i));
                        }
                    }
                }

                // apply cache
                for (int i = 0; i < answered.size(); i++) {
                    // Each observer is answered with its own request. A collected reference gives
                    // null, which updateCallBack ignores.
                    Object[] request = answeredRequests.get(i);
                    // Callbacks run outside the lock on this fetch thread. Each gets its own
                    // number and phone info, together with the currency just fetched.
                    PaymentUtils.notifyCallPriceCallback((String) request[0], currency, answered.get(i).get(), (Boolean) request[2], (ZKPhoneNumberUtil.PhoneNumberDetailInfo) request[3]);
                }
            }
        }
        ).start();

    }

    /**
     * Package-level entry that runs the query on the calling thread. queryCallPriceForPhoneNumber
     * is the path that moves it onto the executor.
     */
    static void queryPhoneNumberPrice(final String phoneNumber, final String currency, final ZKAccountManager.QueryCallPriceForPhoneNumberCallback callback, final boolean showPriceIfIncompletingNumber) {
        doQueryPhoneNumberPriceInBG(phoneNumber, currency, callback, showPriceIfIncompletingNumber);
    }


    /**
     * Resolves the price in three tiers. If rates are in RAM, or can be loaded from the database,
     * the callback is answered at once and a callback-less refresh follows. Otherwise the callback
     * waits for the network refresh. Example: the first query for a currency with an empty
     * database gives retCode 0, so the callback is answered only after checkTimeAndUpdateCache
     * fetches. The callback must be non-null, because both error branches call it directly.
     */
    private static void doQueryPhoneNumberPriceInBG(final String phoneNumber, final String currency, final ZKAccountManager.QueryCallPriceForPhoneNumberCallback callback, final boolean showPriceIfIncompletingNumber) {
        // check param validation


        if( TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(currency)) {
            // An empty number or currency is rejected with code 100 before any parsing.
            callback.onError(100, ZKReturnCode.getCodeText(100));
            return;
        }

        ZKPhoneNumberUtil.PhoneNumberDetailInfo phoneInfo = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();
        // Fills phoneInfo with the country ISO, number type and validity that updateCallBack later
        // uses to pick rates.
        ZKPhoneNumberUtil.toLeadingPlugsFormatAndGetCountryISO(phoneNumber, phoneInfo);

        if (!phoneInfo.isValid) {
            callback.onError(100, ZKReturnCode.getCodeText(100));
            return;
        }

        boolean isCurrencyInRam;
        // The lock covers only the lookup. The database read that may follow runs unlocked, and
        // its result is put into the cache under the lock again.
        synchronized (PaymentUtils.class) {
            isCurrencyInRam = mDestinationRateCache.containsKey(currency);
        }
        if (!isCurrencyInRam) {
            int retCode = readDestinationRatesFromDbAndCacheToRAM(currency);
            // A count of zero, meaning the database had no rates for this currency, sends the
            // query down the network path with the callback queued.
            if (retCode <= 0) {
                // query server
                checkTimeAndUpdateCache(phoneNumber, currency, callback, showPriceIfIncompletingNumber, phoneInfo);
                return;
            } else {
                updateCallBack(phoneNumber, currency, callback, showPriceIfIncompletingNumber, phoneInfo);
                checkTimeAndUpdateCache(phoneNumber, currency, null, showPriceIfIncompletingNumber, phoneInfo);
                return;
            }
        } else {
            updateCallBack(phoneNumber, currency, callback, showPriceIfIncompletingNumber, phoneInfo);
            checkTimeAndUpdateCache(phoneNumber, currency, null, showPriceIfIncompletingNumber, phoneInfo);
            return;
        }
    }

    /**
     * Returns the number of countries cached after the refresh, or 0 when the network or database
     * step yields nothing.
     */
    static int refreshDestinationRates(String currency) {
        return readDestinationRatesFromNetworkAndCacheToRAM(currency);
    }

    /**
     * Forwarder used by the fetch thread to answer a queued observer; updateCallBack ignores a
     * null callback.
     */
    static void notifyCallPriceCallback(final String num, final String currency,
                                        final com.zalteria.sdk.android.ZKAccountManager.QueryCallPriceForPhoneNumberCallback callback,
                                        final boolean showPricesIfIncompletePhoneNumber,
                                        final ZKPhoneNumberUtil.PhoneNumberDetailInfo phoneInfo) {
        updateCallBack(num, currency, callback, showPricesIfIncompletePhoneNumber, phoneInfo);
    }

    /**
     * Looks up a product by id on a new thread and reports its url through the callback; the
     * return value is always null. Success needs HTTP 200, a non-empty body and a JSON result
     * field of 0. Every other outcome, including a null response or a JSON parse error, calls
     * onError with code 107 and the same message. Callbacks run on the worker thread.
     */
    public static String getBuyProductDetailFromNetwork(
            final String id,
            final IAAccountManager.GetBuyProductDetailCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                NetworkUtility.Response response = new WebApiClientV2().getBuyProductDetailById(id);

                if (response == null) {
                    callback.onError(107, "Intended error.");
                    return;
                }
                int responseCode = response.responseCode;
                if (responseCode == 200) {
                    String ret = response.responseValue;
                    if (TextUtils.isEmpty(ret)) {
                        callback.onError(107, "Intended error.");
                        return;
                    } else {
                        try {
                            JSONObject json = new JSONObject(ret);
                            int result = json.optInt("result");
                            if (result == 0) {
                                String value = json.optString("url");
                                if (value != null) {
                                    callback.onSuccess(value);
                                } else {
                                    callback.onError(107, "Intended error.");
                                }
                            } else {
                                callback.onError(107, "Intended error.");
                            }
                            return;
                        } catch (JSONException e) {
                            callback.onError(107, "Intended error.");
                            return;
                        }
                    }

                } else if (responseCode == 400) {
                    callback.onError(107, "Intended error.");
                    return;
                } else if (responseCode == 500) {
                    callback.onError(107, "Intended error.");
                    return;
                } else {
                    callback.onError(107, "Intended error.");
                }
            }
        }).start();
        return null;
    }

    /**
     * JSON keys of each product object in the top-up response read by getTopUpPackagesFromNetwork.
     */
    private static final String PRODUCT_ID = "id";
    private static final String DESCRIPTION = "description";
    private static final String CURRENCY = "currency";
    private static final String VALUE = "value";

    /**
     * Returns the last stored balance at once and refreshes it on a background thread. A null
     * context, currency or callback returns null with no thread started and no callback called.
     * The stored value comes back with a timestamp of 0, unlike a fresh value, which carries the
     * current time. Any failure gives onResult(101, null).
     */
    public static CreditInfo getCreditInBackground(final Context context, final String currencyCode, final ZKAccountManager.GetCreditCallback callback) {

        if (context == null) {
            return null;
        } else if (currencyCode == null) {
            return null;
        } else if (callback == null) {
            return null;
        }

        new Thread(new Runnable() {
            public void run() {
                CreditInfo ret = null;
                WebApiClientV2 webApiClientV2 = new WebApiClientV2();
                // getCredits returns already-parsed JSON. A null object, or one whose string form
                // is empty, counts as a failure and leaves ret null.
                JSONObject jsonObj = webApiClientV2.getCredits(currencyCode, SettingsManager.getInstance().getUserContainer());
                if (jsonObj == null || TextUtils.isEmpty(jsonObj.toString())) {
                    ret = null;
                } else {
                    FEResponseParser parser = new FEResponseParser();
                    int statusCode = parser.getStatusCode(jsonObj);
                    // Here the numeric status must be 0, while the expiry call and parseTopUps
                    // compare the string form with 0000.
                    if (statusCode == 0) {

                        // get credits content, might more then one
                        try {
                            // Scans every credit entry and keeps one whose credit is non-empty and
                            // whose currency equals the requested code; if several match, the last
                            // one wins. Example: entries USD 5.00 and EUR 3.00 with currencyCode
                            // EUR give credit 3.00.
                            JSONArray arrayOfCredits = parser.getContentArray(jsonObj);
                            for (int i = 0; i < arrayOfCredits.length(); i++) {
                                JSONObject oneCredit = arrayOfCredits.getJSONObject(i);
                                // getString throws for a missing key. The catch then ends the
                                // scan, keeping any match found before the bad entry.
                                String creditValue = oneCredit.getString(CRDEITS);
                                String currencyOfCredit = oneCredit.getString(CURRENCY_CODE);
                                if (!TextUtils.isEmpty(creditValue) && TextUtils.equals(currencyCode, currencyOfCredit)) {
                                    long timeNow = System.currentTimeMillis();
                                    ret = new CreditInfo(creditValue, currencyCode, timeNow);
                                }
                            }
                        } catch (JSONException e) {
                            // nothing to do
                        }

                    }
                    if (ret == null) {
                        statusCode = FEReturnCode.HTTP_CONNECTION_ERROR_CODE;
                    }
                }
                // Storing before the callback means the fallback read at the end of a later call
                // already returns this value.
                if (ret != null) {
                    SettingsManager settingsManager = SettingsManager.getInstance();
                    settingsManager.storeBalanceCurrency(ret.getCurrencyCode());
                    settingsManager.storeBalanceValue(String.valueOf(ret.getCredit()));
                    callback.onResult(0, ret);
                } else {
                    callback.onResult(101, null);
                }
            }
        }, "read credit").start();

        // return old credit value
        String oldCreditValue = SettingsManager.getInstance().retriveBalanceValue();
        String oldCreditCurrency = SettingsManager.getInstance().retriveBalanceCurrency();
        // Both stored parts must be non-empty for a fallback. Otherwise the caller gets null and
        // must wait for the callback.
        if (!TextUtils.isEmpty(oldCreditCurrency) && !TextUtils.isEmpty(oldCreditValue)) {
            return new CreditInfo(oldCreditValue, oldCreditCurrency, 0L);
        }

        return null;
    }

    /**
     * Returns the stored expiry date at once and fetches a fresh one on a background thread; the
     * context is only checked for null. A status string of 0000 leads to parsing
     * content.expirationTime, and the connection-error status gives code 104. A null response,
     * another status, a missing field or an unparsable date gives code 101. A parsed date is
     * stored before onResult(0, date).
     */
    public static Date getExpireTimeInBackground(Context context, final ZKAccountManager.GetExpireDateCallback callback) {

        if (context == null) {
            return null;
        } else if (callback == null) {
            return null;
        }

        new Thread(new Runnable() {
            public void run() {
                Date result = null;
                WebApiClientV2 webApiClientV2 = new WebApiClientV2();
                JSONObject jsonObj = webApiClientV2.getExpirationTime(SettingsManager.getInstance().getUserContainer());
                String ret = null;
                if (jsonObj == null) {
                    callback.onResult(101, null);
                    return;
                } else if (TextUtils.isEmpty(jsonObj.toString())) {
                    ret = null;
                } else {
                    FEResponseParser parser = new FEResponseParser();

                    String statusCode = parser.getStatusCodeInString(jsonObj);
                    if (statusCode.equals("0000")) {
                        try {
                            JSONObject jsonContent = parser.getContent(jsonObj);
                            ret = jsonContent.getString(EXPIRATION_TIME);
                        } catch (JSONException e) {
                            ret = null;
                            callback.onResult(101, null);
                            return;
                        }
                    } else if (statusCode.equals(FEReturnCode.S_HTTP_CONNECTION_ERROR_CODE)) {
                        // Get expire time fail
                        callback.onResult(104, null);
                        return;
                    }

                }
                if (ret != null) {
                    // The text is read as year-month-day hour:minute:second in the device's
                    // default locale and, as SimpleDateFormat does, in its default time zone.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    try {
                        result = dateFormat.parse(ret);
                    } catch (ParseException e) {
                        result = null;
                        callback.onResult(101, null);
                        return;
                    }

                    // bingo, got valid data, store it
                    SettingsManager.getInstance().storeBalanceExpireDate(result);

                    callback.onResult(0, result);
                } else {
                    callback.onResult(101, null);
                }
            }
        }, "read expire date").start();

        // return old date
        return SettingsManager.getInstance().retriveBalanceExpireDate();
    }

    /**
     * Key of the payment-method array in the getPaymentTypes response.
     */
    private static final String METHODS = "methods";

    /**
     * Fetches payment methods on a new thread; the callback must be non-null. HTTP 200 with a body
     * that has no methods array gives an empty list to onSuccess. Each array element becomes a
     * PaymentMethod from its id and description, read with optString so missing keys become empty
     * strings. A null response, a non-200 status, an empty body or unparsable JSON each give
     * onError with code 107.
     */
    public static void getPaymentTypes(final IAAccountManager.GetPaymentMethodCallback callback) {


        new Thread(new Runnable() {
            public void run() {
                WebApiClientV2 webApiClientV2 = new WebApiClientV2();
                NetworkUtility.Response response = webApiClientV2.getPaymentTypes();
                if (response == null) {
                    callback.onError(107, "Intended error.");
                    return;
                }

                if (response.responseCode == 200) {
                    String ret = response.responseValue;
                    if (TextUtils.isEmpty(ret)) {
                        callback.onError(107, "Intended error.");
                    } else {
                        ArrayList<PaymentMethod> arrayList = new ArrayList<PaymentMethod>();

                        try {
                            JSONObject json = new JSONObject(ret);
                            JSONArray methodArray = json.optJSONArray(METHODS);

                            if (methodArray == null) {
                                callback.onSuccess(arrayList);
                                return;
                            }

                            for (int i = 0; i < methodArray.length(); i++) {
                                JSONObject jsonObject = methodArray.optJSONObject(i);
                                String id = jsonObject.optString("id");
                                String description = jsonObject.optString("description");

                                PaymentMethod paymentMethod = new PaymentMethod(id, description);
                                arrayList.add(paymentMethod);
                            }

                            callback.onSuccess(arrayList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(107, "Intended error.");
                        }

                    }
                } else {
                    callback.onError(107, "Intended error.");
                }
            }
        }).start();
    }

    /**
     * Fetches top-up products on a new thread and returns an empty list at once; the real list
     * arrives only through the callback. An empty currency gives an empty onSuccess without a
     * request. The currency is not passed to getAvailableTopUps.
     */
    public static ArrayList<com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage> getTopUpPackagesFromNetwork(
            final String currency, final IAAccountManager.GetTopUpPackagesCallback callback) {

        new Thread(new Runnable() {
            public void run() {

                if (TextUtils.isEmpty(currency)) {
                    callback.onSuccess(new ArrayList<TopUpPackage>(0));
                    return;
                }

                WebApiClientV2 webApiClientV2 = new WebApiClientV2();
                NetworkUtility.Response response = webApiClientV2.getAvailableTopUps();
                if (response == null) {
                    callback.onError(107, "Intended error.");
                    return;
                }

                if (response.responseCode == 200) {
                    String ret = response.responseValue;
                    if (TextUtils.isEmpty(ret)) {
                        callback.onError(107, "Intended error.");
                    } else {

                        try {
                            JSONObject json = new JSONObject(ret);

                            // Success needs result 0 and a products array. getString throws for
                            // any missing key, so one incomplete product turns the whole response
                            // into onError 107.
                            int result = json.optInt("result");
                            if (result == 0) {
                                JSONArray jsonArray = json.optJSONArray("products");
                                if (jsonArray != null) {
                                    int length = jsonArray.length();
                                    ArrayList<TopUpPackage> arrayList = new ArrayList<TopUpPackage>(length);
                                    for (int i = 0; i < length; i++) {
                                        JSONObject oneProduct = jsonArray.getJSONObject(i);
                                        String id = oneProduct.getString(PRODUCT_ID);
                                        String description = oneProduct.getString(DESCRIPTION);
                                        // This local shadows the method's currency argument, so
                                        // setCurrencyCode stores each product's own currency.
                                        String currency = oneProduct.getString(CURRENCY);
                                        String valueString = oneProduct.getString(VALUE);

                                        TopUpPackage topUpPackage = new TopUpPackage();
                                        topUpPackage.setPackageId(id);
                                        topUpPackage.setDescription(description);
                                        topUpPackage.setCurrencyCode(currency);
                                        topUpPackage.setPriceFromFES(valueString);

                                        arrayList.add(topUpPackage);
                                    }
                                    callback.onSuccess(arrayList);
                                } else {
                                    callback.onError(107, "Intended error.");
                                }
                            } else {
                                callback.onError(107, "Intended error.");
                            }
                        } catch (JSONException e) {
                            callback.onError(107, "Intended error.");
                        }
                    }
                } else {
                    callback.onError(107, "Intended error.");
                }
            }
        }, "read top_ups").start();

        // This immediate return carries no data; callers read the packages from onSuccess.
        return new ArrayList<com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage>();
    }

    /**
     * Returns the transaction history cached in SettingsManager synchronously. No request is made
     * here and the callback is not called.
     */
    public static ArrayList<TransactionHistory> getZalteriaTransactionHistory(int pageIndex,  ZKCallbacks.ZKGenericCallback<ArrayList<TransactionHistory>> callback) {
        return PaymentUtils.innerGetTransactionHistory(callback);
    }

    private static ArrayList<TransactionHistory> innerGetTransactionHistory(final ZKCallbacks.ZKGenericCallback<ArrayList<TransactionHistory>> callback) {
        return SettingsManager.getInstance().getTransactionHistoryCache();
    }

    /**
     * Sends the comma-separated contacts of a stored pending item and updates the item by the
     * outcome: removal on success, a count update on error. A null item or empty contacts does
     * nothing. Example: contacts "," splits into no elements, since String.split drops trailing
     * empty strings, so the size check returns without touching the DAO.
     */
    public static void inviteMultipleUsers(final PendingInvitationItem pendingInvitationItem) {
        if (null == pendingInvitationItem || TextUtils.isEmpty(pendingInvitationItem.contacts)) {
            return;
        }

        String[] contactsArray = pendingInvitationItem.contacts.split(",");
        if (contactsArray == null) {
            PendingInvitationItemDAO.getInstance().removeContacts(pendingInvitationItem.id);
            return;
        }

        List<String> arrayList = new ArrayList<String>(Arrays.asList(contactsArray));
        if (arrayList.size() == 0) {
            return;
        }

        inviteUsers(arrayList, new ZKCallbacks.ZKCommonCallback() {
            @Override
            public void onSuccess() {
                PendingInvitationItemDAO.getInstance().removeContacts(pendingInvitationItem.id);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                PendingInvitationItemDAO.getInstance().updateCount(pendingInvitationItem.id);
            }
        });
    }

    /**
     * Does nothing for a null or empty list; otherwise it starts a thread named invite.
     */
    private static void inviteUsers(final List<String> friends, final ZKCallbacks.ZKCommonCallback callback) {
        if (friends == null || friends.size() <= 0) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                // No invitation request is sent and the callback is not invoked.
            }
        }, "invite").start();
    }

    /**
     * Sends an in-app broadcast carrying the AwardDetailUpdated type through InAppBroadcastHelper
     * with the SDK application context. The cast makes the Parcelable overload of putExtra the one
     * chosen, so receivers read the type back as a Parcelable extra.
     */
    public static void onAwardDetailUpdated() {
        Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        intent.putExtra(
                "broadcastType",
                (Parcelable) ZKBroadcast.ZKBroadcastType.AwardDetailUpdated);
        InAppBroadcastHelper.sendInAppBroadcast(
                ZalteriaSDK.getApplicationContext(), intent);
    }

    /**
     * Works like onAwardDetailUpdated but uses the AwardReceived type and puts the given text
     * under param_award_text. An empty or null text sends nothing.
     */
    public static void onAwardReceived(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        intent.putExtra(
                "broadcastType",
                (Parcelable) ZKBroadcast.ZKBroadcastType.AwardReceived);
        intent.putExtra("param_award_text", address);
        InAppBroadcastHelper.sendInAppBroadcast(
                ZalteriaSDK.getApplicationContext(), intent);
    }

    /**
     * JSON keys read by parseTopUps, getCreditInBackground and getExpireTimeInBackground.
     */
    private static final String PRICE = "price";
    private static final String PACKAGE_ID = "packageId";
    private static final String PACKAGE_NAME = "packageName";
    private static final String CURRENCY_CODE = "currencyCode";
    private static final String EXPIRATION_TIME = "expirationTime";
    private static final String CRDEITS = "credits";
    private static final String BONUS_PERCENT = "bonusPercent";


    /**
     * Turns a rates response into one CountryCallingRate per country. Each country has a
     * countryISOCode and a prices array whose entries carry destinationType and price. FIXED fills
     * the landline rate and MOBILE the mobile rate, matched ignoring case. Null input, or any JSON
     * or number error, returns null, so one bad entry discards the whole list; an empty string
     * form gives an empty list.
     */
    private static ArrayList<CountryCallingRate> parseCallRatesList(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        ArrayList<CountryCallingRate> ret = new ArrayList<CountryCallingRate>();

        if (!TextUtils.isEmpty(jsonObject.toString())) {
            FEResponseParser parser = new FEResponseParser();
            JSONArray countryCallRatesArray = null, pricesArray = null ;

            try {
                countryCallRatesArray = parser.getCountriesArray(jsonObject);
                int countryCount = countryCallRatesArray.length();

                for (int aIndex = 0 ; aIndex < countryCount; aIndex++) {
                    CountryCallingRate countryCallingRate = new CountryCallingRate();

                    JSONObject onePair = countryCallRatesArray.getJSONObject(aIndex);
                    String countryCode = onePair.getString("countryISOCode");
                    boolean hasLandline = false, hasMobile = false;

                    pricesArray = onePair.getJSONArray("prices");

                    int eachPriceSize = pricesArray.length();
                    String priceInString = "";

                    countryCallingRate.setCountryCode(countryCode);

                    // A later entry of the same destination type overwrites the rate set by an
                    // earlier one.
                    for (int bIndex = 0 ; bIndex < eachPriceSize ; bIndex++ ) {
                        JSONObject eachPriceItem = pricesArray.getJSONObject(bIndex);

                        String destination = eachPriceItem.getString("destinationType");
                        if ("FIXED".equalsIgnoreCase(destination)) {
                            priceInString = eachPriceItem.getString("price");
                            // Float.parseFloat throws NumberFormatException for a non-numeric
                            // price, which the catch below turns into a null result.
                            countryCallingRate.setRateLandline(Float.parseFloat(priceInString));
                            hasLandline = true;
                        }else if("MOBILE".equalsIgnoreCase(destination)) {
                            priceInString = eachPriceItem.getString("price");
                            countryCallingRate.setRateMobile(Float.parseFloat(priceInString));
                            hasMobile = true;
                        }
                    }

                    // Countries lacking either rate are left out. For example, a country with only
                    // a FIXED price of 0.05 never reaches the cache, so queries for it get an
                    // empty rate list.
                    if ( hasLandline && hasMobile) {
                        ret.add(countryCallingRate);
                    }
                }
            } catch (JSONException e) {
                ret = null;
                e.printStackTrace();
            } catch (NumberFormatException e) {
                ret = null;
                e.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * Builds top-up packages from a response whose status string is 0000, keeping only entries
     * whose currencyCode equals the given code exactly. Null input, an empty string form, another
     * status or a missing content array returns null. A missing currencyCode in any entry, or a
     * missing field in a matching entry, throws JSONException to the caller.
     */
    private static ArrayList<com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage> parseTopUps(final String currencyCode, final JSONObject jsonObject) throws JSONException {

        if (jsonObject == null) {
            return null;
        }

        ArrayList<com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage> ret = null;

        if (TextUtils.isEmpty(jsonObject.toString())) {
            ret = null;
        } else {
            FEResponseParser parser = new FEResponseParser();
            String statusCode = parser.getStatusCodeInString(jsonObject);
            if ("0000".equals(statusCode)) {
                JSONArray packageArray = parser.getContentArray(jsonObject);

                if (packageArray == null) {
                    return null;
                }

                int packageArrayLength = packageArray.length();

                // Capacity is the full array length, even though entries in other currencies are
                // skipped.
                ret = new ArrayList<com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage> (packageArrayLength);

                for (int i = 0 ; i < packageArrayLength ; i++) {
                    JSONObject oneObject = packageArray.getJSONObject(i);
                    String currencyInData = oneObject.getString(CURRENCY_CODE);
                    if (currencyInData.equals(currencyCode)) {
                        String price = oneObject.getString(PRICE);
                        String packageId = oneObject.getString(PACKAGE_ID);
                        String packageName = oneObject.getString(PACKAGE_NAME);
                        String bonusPercent = oneObject.getString(BONUS_PERCENT);

                        TopUpPackage packageObject =  new TopUpPackage();
                        packageObject.setPriceFromFES(price);
                        packageObject.setPackageName(packageName);
                        packageObject.setCurrencyCode(currencyInData);
                        packageObject.setPackageId(packageId);
                        packageObject.setBonusPercent(bonusPercent);

                        ret.add(packageObject);
                    }
                }

            }
        }
        return ret;
    }

    /**
     * Public entry for call-price queries. A null callback ends the call with nothing done.
     * Otherwise the query runs on the shared executor, so its database and parsing work stays off
     * the caller's thread. The callback is then invoked either on that executor thread or on a
     * refresh thread started by checkTimeAndUpdateCache.
     */
    public static void queryCallPriceForPhoneNumber(final String phoneNumber, final String currencyCode, final ZKAccountManager.QueryCallPriceForPhoneNumberCallback callback, final boolean showPricesForIncompletePhoneNumber) {

        if(callback == null) {
            return;
        }

        ThreadsManager.getExecService().submit(new Runnable() {
            @Override
            public void run() {
                PaymentUtils.queryPhoneNumberPrice(phoneNumber, currencyCode, callback, showPricesForIncompletePhoneNumber);
            }
        });

    }

    /**
     * Reads the stored rates for one currency straight from DestinationRatesDAO, without touching
     * the RAM cache.
     */
    public static ArrayList<CountryCallingRate> readDestinationRatesFromDB(String currency) {
        return DestinationRatesDAO.getInstance().getCallingRates(currency);
    }

    /**
     * Loads a currency's stored rates into the RAM cache, keyed by country ISO code, and returns
     * the number of distinct countries. For duplicate codes the last entry is kept, so two rows
     * for one country count once. An empty or null result returns 0 and leaves any cached map for
     * the currency in place; otherwise the new map replaces the old one whole.
     */
    private static int readDestinationRatesFromDbAndCacheToRAM(String currency) {
        // Cache the currency's rates from the database in memory
        ArrayList<CountryCallingRate> currencyRates = readDestinationRatesFromDB(currency);
        if (currencyRates == null || currencyRates.size() <= 0) {
            return 0;
        } else {
            HashMap<String, CountryCallingRate> ratesHashMap = new HashMap<String, CountryCallingRate>(currencyRates.size());
            for (CountryCallingRate countryCallingRate : currencyRates) {
                ratesHashMap.put(countryCallingRate.getCountryCode(), countryCallingRate);
            }

            synchronized (PaymentUtils.class) {
                mDestinationRateCache.put(currency, ratesHashMap);
            }

            return ratesHashMap.size();
        }
    }

    /**
     * Fetches rates from the network and hands them to the DAO. On a positive DAO result it
     * reloads them from the database, so the RAM cache mirrors the stored rows; otherwise it
     * returns 0 and leaves the RAM cache untouched.
     */
    private static int readDestinationRatesFromNetworkAndCacheToRAM(String currency) {
        ArrayList<CountryCallingRate> currencyRates = readPricesFromNetwork(currency);

        int retCode = DestinationRatesDAO.getInstance().updateOrInsertDestinationRates(currency, currencyRates);
        if (retCode > 0) {
            return readDestinationRatesFromDbAndCacheToRAM(currency);
        } else {
            return 0;
        }
    }

    /**
     * Requests rates for the currency along with the user container. Only HTTP 200 with a
     * non-empty body is parsed. Any other outcome ends as null, and so does a body that is not a
     * JSON object, since parseCallRatesList returns null for null input.
     */
    private static ArrayList<CountryCallingRate> readPricesFromNetwork(String currency) {
        Context mContext;
        ArrayList<CountryCallingRate> currencyRates = null;
        mContext = ZalteriaSDK.getApplicationContext();

        NetworkUtility.Response response = new WebApiClientV2().getInternationalCallRates(currency, SettingsManager.getInstance().getUserContainer());
        if (response != null && response.responseCode == 200) {
            //Get Response Data here
            String ret = response.responseValue;
            if (TextUtils.isEmpty(ret)) {
                currencyRates = null;
            } else {
                JSONObject object;
                try {
                    object = new JSONObject(ret);
                } catch (JSONException e) {
                    object = null;
                }
                currencyRates = parseCallRatesList(object);
            }
        }

        return currencyRates;
    }

    /**
     * Answers one callback from the RAM cache; a null callback returns at once. Rates are given
     * only if the currency is cached and has the number's country; otherwise the list is empty.
     * MOBILE and LANDLINE give one rate each. UNKNOWN gives both, sorted ascending, only when
     * showPricesForIncompletePhoneNumber is set: mobile 0.12 and landline 0.05 give [0.05, 0.12].
     * Without the flag the list stays empty. onSuccess also gets the country ISO and whether it
     * equals the stored ISO code.
     */
    private static void updateCallBack(String num, String currency,
                                       com.zalteria.sdk.android.ZKAccountManager.QueryCallPriceForPhoneNumberCallback callback,
                                       boolean showPricesForIncompletePhoneNumber,
                                       ZKPhoneNumberUtil.PhoneNumberDetailInfo phnInfo) {

        if (callback == null) {
            return;
        }
        boolean isFromLocalCountry = phnInfo.countryISO.equals(SettingsManager.getInstance().getIsoCode());
        ArrayList<Float> rateList;

        HashMap<String, CountryCallingRate> ratesHash;
        synchronized (PaymentUtils.class) {
            ratesHash = mDestinationRateCache.get(currency);
        }
        if (ratesHash != null && ratesHash.containsKey(phnInfo.countryISO)) {
            rateList = new ArrayList<Float>(2);
            CountryCallingRate rate = ratesHash.get(phnInfo.countryISO);
            if (rate != null) {
                switch (phnInfo.numberType) {
                    case UNKNOWN:
                        if (showPricesForIncompletePhoneNumber) {
                            rateList.add(rate.getRateMobile());
                            rateList.add(rate.getRateLandline());
                            Collections.sort(rateList);
                        }
                        break;
                    case MOBILE:
                        rateList.add(rate.getRateMobile());
                        break;
                    case LANDLINE:
                        rateList.add(rate.getRateLandline());
                        break;
                    default:
                        break;
                }
            }
        } else {
            rateList = new ArrayList<Float>(0);
        }
        callback.onSuccess(rateList, phnInfo.countryISO, isFromLocalCountry, phnInfo.numberType, currency, num);
    }

    /**
     * Normalises each number with toBareFormat, drops those that come out empty, and invites the
     * rest. On error the numbers are saved as one comma-joined pending item, so [111, 222] becomes
     * "111,222", with no trailing comma after the last. Success does nothing.
     */
    public static void inviteMultipleUsers(final List<String> allNumbers) {
        if (allNumbers == null || allNumbers.isEmpty()) {
            return;
        }

        final List<String> newPhoneNumbers = new ArrayList<String>(allNumbers.size());
        for (String number : allNumbers) {
            String newNum = ZKPhoneNumberUtil.toBareFormat(number);
            if (!TextUtils.isEmpty(newNum)) {
                newPhoneNumbers.add(newNum);
            }
        }

        if (newPhoneNumbers.isEmpty()) {
            return;
        }

        ZKCallbacks.ZKCommonCallback commonCallback = new ZKCallbacks.ZKCommonCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                PendingInvitationItemDAO pendingInvitationItemDAO = PendingInvitationItemDAO.getInstance();
                StringBuilder sb = new StringBuilder();
                int totalSize = newPhoneNumbers.size();
                for (int i = 0; i < totalSize; ++i) {
                    sb.append(newPhoneNumbers.get(i));
                    if (i < (totalSize - 1)) {
                        sb.append(",");
                    }
                }
                pendingInvitationItemDAO.insertNumbers(sb.toString());
            }
        };

        inviteUsers(newPhoneNumbers, commonCallback);
    }
}
