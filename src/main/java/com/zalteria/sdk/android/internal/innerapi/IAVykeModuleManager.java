package com.zalteria.sdk.android.internal.innerapi;

import android.database.Cursor;

import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKGoogleInAppProduct;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;
import com.zalteria.sdk.android.internal.innerapi.vyke.VykeRates;

import java.util.HashMap;
import java.util.List;

/**
 * InnerAPI.getVykeManager returns IAVykeModuleManagerImpl as this interface.
 */
@SuppressWarnings("WeakerAccess")
public interface IAVykeModuleManager {

    /**
     * Reports through the callback. The local variant below returns VykeRates directly for the
     * same currency code.
     */
    void getCallPricesForAllCountriesFromNetwork(final String userCurrencyCode, final GetCallPricesCallback callback);

    VykeRates getCallPricesForAllCountriesLocally(final String userCurrencyCode);

    /**
     * Get cached or synced balancing info.
     */
    BalanceInfo getCachedBalance();

    /**
     * Asynchronous. getCachedBalance returns the last cached or synced value without a network
     * round trip.
     */
    void getBalance(GetCreditCallback callback);

    /**
     * Get Bundle list
     */
    void getBundle(int customerCurrencyId, String customerCode, GetBundleCallback callback);

    void getBundleArea(int customerCurrencyId, GetBundleAreaCallback callback);

    void getBundleType(GetBundleTypeCallback callback);


    /**
     * Get all countries available for buying a virtual number.
     *
     * @param callback callback receiving the result
     */
    void getVirtualNumberCountries(GetVirtualNumberCallback callback);


    /**
     * Get the renew durations of the given number
     *
     * @param virtualNumber the virtual number
     * @param callback      callback receiving the result
     */
    void getVirtualNumberRenewDurations(String virtualNumber, GetVirtualNumberRenewCallback callback);

    /**
     * Overloaded. The longer form also passes the package name, payment reference, currency IDs
     * and amount, all as strings.
     */
    void verifyGooglePurchase(String orderID, String productID, String purchaseToken, ZKCallbacks.ZKIntegerCallback callback);

    void verifyGooglePurchase(String orderId, String bundleId, String purchaseToken,
                              String packageName, String paymentRefId, String ccyId, String amount,
                              String accountCurrencyId, ZKCallbacks.ZKIntegerCallback callback);

    void buyBundle(String orderID, ZKCallbacks.ZKCommonCallback callback);

    /**
     * Sets up a callback call.
     *
     * @param from     phone number you want to setup a call from
     * @param to       phone number you want to setup a call to
     * @param callback callback receiving the result
     */
    void setUpCallbackCallWithDestination(String from, String to, ZKCallbacks.ZKCommonCallback callback);

    /**
     * Sets up a local access call.
     *
     * @param from     phone number you want to setup a call from
     * @param to       phone number you want to setup a call to
     * @param callback callback receiving the result
     */
    void setUpLocalAccessCallWithDestination(String from, String to, ZKCallbacks.ZKCommonCallback callback);

    void transferCredit( String sourcerCustomer,String fromAccountPIN,String transferAmount, ZKCallbacks.ZKCommonCallback callback);

    /**
     * Get Google in APP products of the current app.
     */
    void getGoogleInAppProducts(ZKCallbacks.ZKListCallback<ZKGoogleInAppProduct> googleInAppProducts);

    String getCallThroughNumber();

    void updateCallThroughNumber();

    void setGSMCallDelayTimeWhileNoConnection(int second);

    void setMakeGSMCallWhileNoConnection(boolean yesOrNo);

    void queryCallPriceForPhoneNumber(String pnumber, String homeCountryCode, QueryCallPriceForPhoneNumberCallback callback);

    /**
     * Selects by date. The second overload selects by contact ID and count. The caller must close
     * either cursor.
     */
    Cursor queryCallLogs(long beforeDate);
    Cursor queryCallLogs(long contactId, int count);


    /**
     * onSuccess carries the prices map, the user currency code, a flag for whether the result came
     * from Vyke, the number type, the country name and ISO2 code, a duration in seconds and a
     * preformatted price string.
     */
    interface QueryCallPriceForPhoneNumberCallback {
        void onSuccess(HashMap<String, Double> prices, String userCurrencyCode, boolean successFromVyke,
                       ZKTelephony.ZKPhoneNumberType numberType, String countryName, String countryIso2Code,
                       int durationInSecond, String priceString);

        void onError(int errorCode, String errorDesc);
    }

    interface GetCallPricesCallback {
        void onSuccess(VykeRates rates);

        void onError(int errorCode, String errorDesc);
    }

    //Balance callback
    interface GetCreditCallback {
        void onResult(int errorCode, BalanceInfo balance);
    }

    //Bundle
    interface GetBundleCallback {

        /**
         * Delivers two lists, one from the server and one local, in that order.
         */
        void onResult(int errorCode, List<CreditBundle> serverList, List<CreditBundle> localList);
    }

    interface GetBundleAreaCallback {

        void onResult(int errorCode, List<String> areaList);
    }

    interface GetBundleTypeCallback {

        void onResult(int errorCode, int[] typeArray);
    }

    //virtual number
    interface GetVirtualNumberCallback {

        void onResult(int errorCode, List<VNCountry> list);

        /**
         * @param errorCode error code
         * @param otherInfo detailed information of the error
         */
        void onError(int errorCode, String otherInfo);
    }

    interface GetVirtualNumberRenewCallback {

        void onResult(int errorCode, List<VNDuration> durationList);
    }
}
