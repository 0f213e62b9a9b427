/*
 * Implements the IAVykeModuleManager operations for balance, credit bundles, virtual numbers,
 * Google purchase verification, callback and local-access calls, and credit transfer. Most of them
 * validate input, start a new thread, make one blocking WebApiClientV2 request, and turn the HTTP
 * status and JSON "result" field into callback codes. The static parsers (parseBalanceJson,
 * getBundle and the two virtual-number parsers) are shared between the network handlers and the
 * cached reads. The balance JSON is cached in SettingsManager after a successful fetch, and static
 * fields hold the call-through number and the GSM-fallback settings for every instance. Network
 * results reach callbacks on the worker thread, while input validation errors reach them
 * synchronously on the caller's thread.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKGoogleInAppProduct;
import com.zalteria.sdk.android.ZKReturnCode;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.CallLogDAO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields, so every instance, including the one from getInstance, reads and
 * writes the same static state declared in this class.
 */
public class IAVykeModuleManagerImpl implements IAVykeModuleManager {

    private static final String TAG = "IAVykeModuleManagerImpl";

    private static final boolean DBG = false;

    /**
     * Created lazily by the first getInstance call and reused afterwards; nothing in this class
     * resets it.
     */
    private static IAVykeModuleManagerImpl mInstance = null;

    /**
     * Shared by all instances and returned by getCallThroughNumber. It stays null until
     * updateCallThroughNumber gets a 200 response, and after that it can be an empty string if the
     * body carried no usable number.
     */
    private static String mCallThroughNumber = null;

    /**
     * Package-private writer used by the updateCallThroughNumber worker thread; it is the only
     * place in this class that changes the call-through number.
     */
    static void setCallThroughNumber(final String number) {
        mCallThroughNumber = number;
    }

    /**
     * Package-visible alias for getBundle(JSONObject), used for the active bundles in
     * getBundle(int, String, ...); it returns null only for a null object.
     */
    static CreditBundle parseCreditBundle(final JSONObject json) {
        return getBundle(json);
    }

    /**
     * Package-visible alias so that the fresh network body and the cached copy both go through the
     * same parser, with the same side effects on SettingsManager.
     */
    static BalanceInfo toBalanceInfo(final String balanceJson) {
        return parseBalanceJson(balanceJson);
    }

    /**
     * Returns the balance parsed from the cached JSON at once and, in parallel, starts a thread
     * that fetches the current balance and reports it through the callback. The returned value
     * therefore comes from an earlier successful fetch, or is null if nothing was cached. With a
     * null callback, no fetch starts and null is returned even when a cache exists.
     */
    public static BalanceInfo getBalanceInBackground(final GetCreditCallback callback) {

        if (callback == null) {
            return null;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                // Blocking network call, which is why all of this work runs on its own thread
                // rather than the caller's.
                NetworkUtility.Response response = WebApiClientV2.getBalance();

                if (response != null) {

                    int code = response.responseCode;

                    // Only a 200 body is parsed. Every other status is handed to the callback as
                    // is, with no balance.
                    if (code == 200) {

                        String balanceJson = response.responseValue;

                        // An empty body, or one the parser rejects, reports 107 and leaves the
                        // cache alone, so a bad response never replaces the last good balance
                        // text.
                        if (TextUtils.isEmpty(balanceJson)) {
                            callback.onResult(107, null);
                            return;
                        }

                        BalanceInfo balance = toBalanceInfo(balanceJson);

                        if (balance == null) {
                            callback.onResult(107, null);
                            return;
                        }

                        // The raw text is cached, not the object, and only after it parsed, so
                        // getCachedBalance re-parses text that is known to be valid.
                        SettingsManager.getInstance().setBalanceJson(balanceJson);

                        // Success passes the HTTP status, 200, together with the parsed balance.
                        callback.onResult(code, balance);
                        return;

                    } else if (code == 400) {
                        // 400, 500 and any other status all end the same way: the status code with
                        // a null balance.
                        callback.onResult(code, null);
                        return;
                    } else if (code == 500) {
                        callback.onResult(code, null);
                        return;
                    } else {
                        callback.onResult(code, null);
                        return;
                    }
                }
                // Reached only when there was no response object at all, which is reported as 107.
                callback.onResult(107, null);
            }
        }, "read credit").start();

        // Runs on the caller's thread while the fetch thread may already be running. The two are
        // not ordered, so this can read the cache either before or after the new text is stored.
        return parseBalanceJson(SettingsManager.getInstance().getBalanceJson());
    }

    /**
     * Lazy singleton accessor; the first caller creates the instance that every later call
     * returns.
     */
    public static IAVykeModuleManagerImpl getInstance() {
        if (mInstance == null) {
            mInstance = new IAVykeModuleManagerImpl();
        }
        return mInstance;
    }

    /**
     * Builds a BalanceInfo from the balance JSON. On every call, including cache reads, it also
     * stores the emailVerified flag and the email in SettingsManager. Missing strings read as
     * empty, missing booleans as false, and a missing balance as NaN from optDouble, narrowed to
     * float. Only empty input, or text that is not a JSON object, yields null.
     */
    private static BalanceInfo parseBalanceJson(String balanceJson) {

        if (TextUtils.isEmpty(balanceJson)) {
            return null;
        }

        BalanceInfo balance = null;

        try {
            JSONObject bigJson = new JSONObject(balanceJson);

            String tariff = bigJson.optString("tariff");        // BalanceInfo:       tariff
            String currency = bigJson.optString("currency");    // BalanceInfo:       currency
            double credit = bigJson.optDouble("balance");       // BalanceInfo:       balance
            String credit_string = bigJson.optString("formatted");
            boolean isUsim = bigJson.optBoolean("isUsim");
            boolean emailVerified = bigJson.optBoolean("emailVerified");
            String email = bigJson.optString("email");

            // The formatted string is stored exactly as sent, next to the numeric credit; nothing
            // here checks that the two agree.
            balance = new BalanceInfo(tariff, currency, (float) credit, credit_string);

            SettingsManager.getInstance().setIsEmailVerified(emailVerified);
            SettingsManager.getInstance().setVerifiedEmail(email);

            balance.setUsim(isUsim);
            // The bundle list is set only when this array has entries; otherwise BalanceInfo keeps
            // whatever its constructor set.
            JSONArray bundles = bigJson.optJSONArray("bundles");

            if (bundles != null && bundles.length() > 0) {
                ArrayList<CreditBundle> bundleList = new ArrayList<CreditBundle>();

                for (int i = 0; i < bundles.length(); i++) {
                    JSONObject ob = bundles.optJSONObject(i);

                    // Elements that are not objects are skipped, so one bad element does not drop
                    // the rest of the list.
                    if (ob == null) {
                        continue;
                    }

                    CreditBundle bundle = getBundle(ob);
                    if (bundle == null) {
                        continue;
                    }

                    // If Data and SMS + Call in the same bundle!
                    if (bundle.getType() == 3) {

                        // A type 3 bundle becomes three list entries, so each allowance shows on
                        // its own: an SMS-only copy, a data-only copy, and the original trimmed to
                        // its minutes. For example, minutes 100, sms 50 and data "1GB" become (0
                        // min, 50 sms), (0 min, 0 sms, data 1GB) and (100 min, 0 sms, empty data).
                        // The copies share the original's areas but, unlike the split in
                        // getBundle(int, ...), take no expiry or name.
                        CreditBundle smsbundle = new CreditBundle(0, bundle.getSms(),
                                bundle.getType());
                        smsbundle.setOriginalSMS(bundle.getOriginalSMS());
                        smsbundle.setAreas(bundle.getAreas());
                        bundleList.add(smsbundle);

                        CreditBundle databundle = new CreditBundle(0, 0,
                                bundle.getType());
                        databundle.setOriginalData(bundle.getOriginalData());
                        databundle.setData(bundle.getData());
                        databundle.setAreas(bundle.getAreas());
                        bundleList.add(databundle);

                        // SMS and data are cleared on the original only after both copies have
                        // read them; doing this earlier would give the copies zero values.
                        bundle.setSms(0);
                        bundle.setData("");
                        bundleList.add(bundle);
                    } else {
                        // Every other bundle type is added unchanged, as one entry.
                        bundleList.add(bundle);
                    }
                }

                balance.setBundleList(bundleList);
            }

        } catch (JSONException e) {
            // Only the top-level JSONObject constructor can throw here, because the opt getters
            // return defaults instead, so balance is still null when this runs.
            e.printStackTrace();
        }

        return balance;
    }

    /**
     * Parses the virtual-number country list into VNCountry objects with nested states, cities and
     * durations. It returns null for empty input, for text that is not a JSON object, and when the
     * countries array is missing or empty. Otherwise it returns one entry per object element, and
     * an entry may carry neither states nor durations.
     */
    public static ArrayList<VNCountry> parseVirtualNumberCountries(String vnCountriesJason) {

        if (TextUtils.isEmpty(vnCountriesJason)) {
            return null;
        }

        ArrayList<VNCountry> vnCountries = null;
        try {

            JSONObject rootJson = new JSONObject(vnCountriesJason);

            JSONArray countries = rootJson.optJSONArray("countries");

            if (countries != null && countries.length() > 0) {
                vnCountries = new ArrayList<VNCountry>();

                for (int i = 0; i < countries.length(); i++) {
                    JSONObject countryInfo = countries.optJSONObject(i);

                    // Elements that are not objects are skipped, so the returned list can be
                    // shorter than the JSON array.
                    if (countryInfo != null) {

                        String code = countryInfo.optString("code");
                        boolean freeVN = countryInfo.optBoolean("freeVN");
                        JSONArray states = countryInfo.optJSONArray("states");
                        JSONArray durations = countryInfo.optJSONArray("durations");
                        String msg = countryInfo.optString("msg");

                        VNCountry vnCountry = new VNCountry(code, freeVN, msg);

                        // States are attached only when the array has entries. Each state is built
                        // with the State category and can carry a sub-list of cities.
                        if (states != null && states.length() > 0) {
                            ArrayList<VNStateCity> stateCityList = new ArrayList<VNStateCity>();

                            for (int j = 0; j < states.length(); j++) {
                                JSONObject stateInfo = states.optJSONObject(j);
                                if (stateInfo != null) {
                                    String state_code = stateInfo.optString("code");
                                    String state_name = stateInfo.optString("name");

                                    VNStateCity state = new VNStateCity(state_code, state_name,
                                            VNStateCity.Category.State);

                                    // Cities hang under their state as sub-items rather than
                                    // directly under the country.
                                    JSONArray cities = stateInfo.optJSONArray("cities");

                                    if (cities != null && cities.length() > 0) {

                                        ArrayList<VNStateCity> cityList = new ArrayList<VNStateCity>();

                                        for (int k = 0; k < cities.length(); k++) {
                                            JSONObject cityInfo = cities.optJSONObject(k);

                                            if (cityInfo != null) {
                                                String city_code = cityInfo.optString("code");
                                                String city_name = cityInfo.optString("name");
                                                // A city without an id field gets 0 from optInt.
                                                int city_id = cityInfo.optInt("id");

                                                VNStateCity city = new VNStateCity(city_code,
                                                        city_name,
                                                        VNStateCity.Category.City);
                                                city.setId(city_id);
                                                cityList.add(city);
                                            }
                                        }
                                        state.setSubItem(cityList);
                                    }

                                    // A state is added even when it has no cities, in which case
                                    // it gets no sub-item list.
                                    stateCityList.add(state);
                                }

                            }
                            vnCountry.setStates(stateCityList);
                        }

                        // Duration entries use the same fields as
                        // parseVirtualNumberRenewDurations: id, length, unit, price and the in-app
                        // product id.
                        if (durations != null && durations.length() > 0) {
                            ArrayList<VNDuration> durationList = new ArrayList<VNDuration>();

                            for (int j = 0; j < durations.length(); j++) {

                                JSONObject durationInfo = durations.optJSONObject(j);

                                if (durationInfo != null) {
                                    int id = durationInfo.optInt("id");
                                    int duration = durationInfo.optInt("duration");
                                    String unit = durationInfo.optString("unit");
                                    String price = durationInfo.optString("price");
                                    String iapid = durationInfo.optString("iapid");

                                    VNDuration vnDuration = new VNDuration(id, duration,
                                            unit,
                                            price, iapid);

                                    durationList.add(vnDuration);
                                }
                            }

                            vnCountry.setDurations(durationList);
                        }

                        // The country is added whether or not any states or durations were
                        // attached.
                        vnCountries.add(vnCountry);

                    }

                }

            }

        } catch (JSONException e) {
            // Malformed top-level JSON throws away any partial list and returns null, the same
            // result as empty input.
            return null;
        }

        return vnCountries;
    }

    /**
     * Parses the renewal durations offered for a number. Unlike parseVirtualNumberCountries, it
     * never returns null: empty input, malformed JSON and a missing durations array all give an
     * empty list. Callers therefore cannot tell those cases apart from a server that offered no
     * durations.
     */
    public static ArrayList<VNDuration> parseVirtualNumberRenewDurations(String jsonStr) {

        ArrayList<VNDuration> durations = new ArrayList<VNDuration>();

        if (TextUtils.isEmpty(jsonStr)) {
            return durations;
        }

        try {
            JSONObject rootJson = new JSONObject(jsonStr);
            JSONArray durationsArray = rootJson.optJSONArray("durations");

            if (durationsArray != null && durationsArray.length() > 0) {
                for (int i = 0; i < durationsArray.length(); i++) {
                    JSONObject durationInfo = durationsArray.optJSONObject(i);

                    // Elements that are not objects are skipped; missing numeric fields read as 0
                    // and missing strings as empty.
                    if (durationInfo != null) {
                        int id = durationInfo.optInt("id");
                        int duration = durationInfo.optInt("duration");
                        String unit = durationInfo.optString("unit");
                        String price = durationInfo.optString("price");
                        String iapid = durationInfo.optString("iapid");

                        VNDuration durationItem = new VNDuration(id, duration,
                                unit,
                                price, iapid);

                        durations.add(durationItem);
                    }
                }
            }

        } catch (JSONException e) {
        }

        return durations;
    }

    /**
     * This method buy the specific bundle by a bundle Id, for more information about bundle see the
     * documentation. This method is a asynchronous method, the result will be returned with a
     * callback {@code ZKCommonCallback}. The notice is that the whole logic is work on the non-main
     * thread.
     * 
     * @param bundleId The id of the bundle you want to buy, see the documentation.
     * @param callback A callback for the result.
     * 
     * @see #getBundleType(GetBundleTypeCallback)
     * @see #getBundleArea(int, GetBundleAreaCallback)
     * @see #getBundle(int, String, GetBundleCallback)
     */
    @Override
    public void buyBundle(final String bundleId, final ZKCallbacks.ZKCommonCallback callback) {

        // Without a callback, no request is made at all, because the result would have nowhere to
        // go.
        if (callback == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                NetworkUtility.Response response = WebApiClientV2.buyBundles(bundleId);

                if (response != null) {

                    int code = response.responseCode;

                    // The server may send business errors with HTTP 422, so a 422 body is parsed
                    // for a result field in the same way as a 200 body.
                    if (code == 200 || code == 422) {

                        String resultJson = response.responseValue;

                        // On 422 the JSON may come back in the error message rather than in the
                        // response value, so that text is used before giving up.
                        if (TextUtils.isEmpty(resultJson) && code == 422) {
                            resultJson = response.errorMessage;
                        }

                        if (TextUtils.isEmpty(resultJson)) {
                            callback.onError(107, null);
                            return;
                        }

                        try {
                            JSONObject ob = new JSONObject(resultJson);
                            // optInt returns 0 when "result" is missing or not numeric, and the
                            // switch below treats 0 as success.
                            int errorCode = ob.optInt("result");

                            // 0 is success; 920 and 990 are passed through with fixed messages;
                            // any other result is reported as 107.
                            switch (errorCode) {
                                case 0:
                                    callback.onSuccess();
                                    break;

                                case 920:
                                    callback.onError(920, "Insufficient credit");
                                    break;

                                case 990:
                                    callback.onError(990, "Invalid product id");
                                    break;

                                default:
                                    callback.onError(107, null);
                                    break;
                            }

                        } catch (JSONException e) {
                            // A body that is not a JSON object is reported as 107, the same as an
                            // unknown result.
                            callback.onError(107, null);
                        }

                    } else if (code == 400) {
                        // Statuses other than 200 and 422 reach onError as the status itself, with
                        // no message.
                        callback.onError(code, null);
                    } else if (code == 500) {
                        callback.onError(code, null);
                    } else if (code == 422) {
                        callback.onError(code, null);
                    } else {
                        callback.onError(code, null);
                    }
                } else {
                    // A missing response object is reported as 107.
                    callback.onError(107, null);
                }
            }
        }, "bundle").start();
    }

    /**
     * Reads the static flag written by setMakeGSMCallWhileNoConnection; it is false until that
     * method is called.
     */
    public boolean canMakeGSMCallWhileNoConnection() {
        return mCanMakeGSMCall;
    }

    @Override
    public void getBalance(GetCreditCallback callback) {
        // The cached balance returned by getBalanceInBackground is dropped here, so the caller
        // gets only the fresh result through the callback.
        getBalanceInBackground(callback);
    }

    /**
     * Get bundle information.
     * 
     * @param bundleType The bundle type, see {@link #getBundleType(GetBundleTypeCallback)}.
     * @param area The area should be one of the areas which returned by
     *            {@code #getBundleArea(int, GetBundleAreaCallback)}.
     * @param callback The callback for get the result.
     * 
     * @see #getBundleType(GetBundleTypeCallback)
     * @see #getBundleArea(int, GetBundleAreaCallback)
     * @see #buyBundle(String, ZKCallbacks.ZKCommonCallback)
     * 
     */
    @Override
    public void getBundle(final int bundleType, final String area, final GetBundleCallback callback) {

        // A null callback means no request is made.
        if (callback == null) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                // One request returns both the bundles offered for this type and area and the
                // user's active bundles.
                NetworkUtility.Response response = WebApiClientV2.getBundlesForAreas(bundleType,
                        area);

                if (response != null) {

                    int code = response.responseCode;

                    if (code == 200) {
                        String jsonResult = response.responseValue;

                        // A 200 response is parsed without an emptiness check, so an unusable body
                        // ends in the JSONException branch and reports 107.
                        try {
                            JSONObject ob = new JSONObject(jsonResult);

                            // Result 0 builds the two lists; 980 and 986 are passed through; any
                            // other value reports 107.
                            int errorCode = ob.optInt("result");
                            switch (errorCode) {
                                case 0:
                                    JSONArray buns = ob.optJSONArray("bundles");
                                    JSONArray balance = ob.optJSONArray("balance");

                                    // Each list stays null when its array is missing or empty, so
                                    // a success code can come with one or both lists null.
                                    ArrayList<CreditBundle> bundleList = null;
                                    ArrayList<CreditBundle> activeList = null;

                                    if (buns != null && buns.length() > 0) {

                                        bundleList = new ArrayList<CreditBundle>();

                                        for (int i = 0; i < buns.length(); i++) {
                                            JSONObject ba = buns.optJSONObject(i);

                                            if (ba != null) {
                                                // Offered bundles are built from their own fields
                                                // here (id, price, unit, validity) and not through
                                                // getBundle(JSONObject), which reads expiry and
                                                // original amounts instead.
                                                String id = ba.optString("id");
                                                String price = ba.optString("price");
                                                String unit = ba.optString("unit");
                                                int minute = ba.optInt("minutes");
                                                int sms = ba.optInt("sms");
                                                String data = ba.optString("data");
                                                int type = ba.optInt("type");
                                                int validity = ba.optInt("validity");

                                                CreditBundle bundle = new CreditBundle(minute, sms,
                                                        type);
                                                bundle.setData(data);
                                                bundle.setId(id);
                                                bundle.setPrice(price);
                                                bundle.setUnit(unit);
                                                bundle.setValidity(validity);

                                                bundleList.add(bundle);
                                            }
                                        }
                                    }

                                    // The balance array holds the active bundles, which are parsed
                                    // with the same helper that parseBalanceJson uses.
                                    if (balance != null && balance.length() > 0) {
                                        activeList = new ArrayList<CreditBundle>();

                                        for (int i = 0; i < balance.length(); i++) {
                                            JSONObject bb = balance.optJSONObject(i);

                                            if (bb != null) {
                                                CreditBundle bundle = parseCreditBundle(bb);
                                                if (bundle != null) {

                                                    // If Data and SMS + Call in the same bundle!
                                                    if (bundle.getType() == 3) {

                                                        // Same three-way split of type 3 bundles as in
                                                        // parseBalanceJson, except that each copy also takes
                                                        // the original's expiry and name, so it can be shown
                                                        // on its own.
                                                        CreditBundle smsbundle = new CreditBundle(0,
                                                                bundle.getSms(), bundle.getType());
                                                        smsbundle.setOriginalSMS(bundle.getOriginalSMS());
                                                        smsbundle.setAreas(bundle.getAreas());
                                                        smsbundle.setExpiry(bundle.getExpiry());
                                                        smsbundle.setName(bundle.getName());
                                                        activeList.add(smsbundle);

                                                        CreditBundle databundle = new CreditBundle(0,
                                                                0, bundle.getType());
                                                        databundle.setOriginalData(bundle.getOriginalData());
                                                        databundle.setData(bundle.getData());
                                                        databundle.setAreas(bundle.getAreas());
                                                        databundle.setExpiry(bundle.getExpiry());
                                                        databundle.setName(bundle.getName());
                                                        activeList.add(databundle);

                                                        // The original keeps only its minutes once the
                                                        // copies have taken the SMS and data values.
                                                        bundle.setSms(0);
                                                        bundle.setData("");
                                                        activeList.add(bundle);
                                                    } else {
                                                        activeList.add(bundle);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The success code is the HTTP status, 200, not the result
                                    // field, and both lists are passed even if they are null.
                                    callback.onResult(code, bundleList, activeList);

                                    return;

                                case 980:
                                    callback.onResult(980, null,
                                            null);
                                    break;

                                case 986:
                                    callback.onResult(986,
                                            null, null);
                                    break;

                                default:
                                    callback.onResult(107, null,
                                            null);
                                    break;
                            }
                        } catch (JSONException e) {
                            // Malformed JSON in a 200 body is reported as 107 with both lists
                            // null.
                            callback.onResult(107, null, null);
                        }

                    } else if (code == 400) {
                        // Non-200 statuses are passed through with null lists.
                        callback.onResult(code, null, null);
                    } else if (code == 500) {
                        callback.onResult(code, null, null);
                    } else {
                        callback.onResult(code, null, null);
                    }
                } else {
                    // A missing response object is reported as 107.
                    callback.onResult(107, null, null);
                }
            }
        }, "bundle").start();
    }

    /**
     * Get the bundle available areas. Because bundle is divide into different types, so the areas
     * for each type is different.
     * 
     * @param bundleType The bundle type, see {@link #getBundleType(GetBundleTypeCallback)}.
     * @param callback A callback for get the result.
     * 
     * @see #getBundle(int, String, GetBundleCallback)
     * @see #getBundleType(GetBundleTypeCallback)
     * @see #buyBundle(String, ZKCallbacks.ZKCommonCallback)
     */
    @Override
    public void getBundleArea(final int bundleType, final GetBundleAreaCallback callback) {

        // A null callback means no request is made.
        if (callback == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                NetworkUtility.Response response = WebApiClientV2.getBundleAreas(bundleType);

                if (response != null) {
                    int code = response.responseCode;

                    if (code == 200) {
                        String jsonStr = response.responseValue;

                        try {
                            JSONObject ob = new JSONObject(jsonStr);

                            // Success needs result 0 and a non-empty areas array. Result 0 with no
                            // areas goes to the 107 branch rather than giving an empty list.
                            int errorCode = ob.optInt("result");
                            JSONArray areas = ob.optJSONArray("areas");

                            if (errorCode == 0
                                    && areas != null && areas.length() > 0) {

                                List<String> areaList = new ArrayList<String>();

                                for (int i = 0; i < areas.length(); i++) {
                                    JSONObject bundle = areas.optJSONObject(i);
                                    if (bundle != null) {
                                        // optString never returns null, so an entry without an
                                        // area field is added as an empty string.
                                        String area = bundle.optString("area");
                                        if (area != null) {
                                            areaList.add(area);
                                        }
                                    }
                                }

                                // The success code is the HTTP status, 200.
                                callback.onResult(code, areaList);

                            } else if (errorCode == 980) {
                                // 980 is the only result code, apart from 0, that is passed
                                // through; every other result is reported as 107.
                                callback.onResult(980, null);
                            } else {
                                callback.onResult(107, null);
                            }

                        } catch (JSONException e) {
                            callback.onResult(107, null);
                        }
                    } else if (code == 400) {
                        callback.onResult(code, null);
                    } else if (code == 500) {
                        callback.onResult(code, null);
                    } else if (code == 0) {
                        // A status of 0 is reported as 103, whereas the other non-200 statuses are
                        // passed through unchanged.
                        callback.onResult(103, null);
                    } else {
                        callback.onResult(code, null);
                    }
                } else {
                    // A missing response object is reported as 107.
                    callback.onResult(107, null);
                }
            }
        }, "bundle_type").start();
    }

    /**
     * Get available bundle type.
     * 
     * @param callback The callback for get result.
     * 
     * @see #getBundle(int, String, GetBundleCallback)
     * @see #buyBundle(String, ZKCallbacks.ZKCommonCallback)
     * @see #getBundleArea(int, GetBundleAreaCallback)
     */
    @Override
    public void getBundleType(final GetBundleTypeCallback callback) {

        // A null callback means no request is made.
        if (callback == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                NetworkUtility.Response response = WebApiClientV2.getBundleTypes();

                if (response != null) {
                    int code = response.responseCode;

                    if (code == 200) {
                        String jsonStr = response.responseValue;

                        try {
                            JSONObject ob = new JSONObject(jsonStr);

                            int errorCode = ob.optInt("result");
                            JSONArray types = ob.optJSONArray("types");

                            // As with the areas, result 0 with an empty types array is reported as
                            // 107 and not as an empty array.
                            if (errorCode == 0
                                    && types != null && types.length() > 0) {
                                int[] buns = new int[types.length()];
                                for (int i = 0; i < types.length(); i++) {
                                    // A non-numeric entry becomes 0 from optInt, so the int array
                                    // always has the same length as the JSON array.
                                    buns[i] = types.optInt(i);
                                }

                                // The success code is the HTTP status, 200, together with the type
                                // ids.
                                callback.onResult(code, buns);
                            } else {
                                callback.onResult(107, null);
                            }

                        } catch (JSONException e) {
                            // Malformed JSON in a 200 body is reported as 107.
                            callback.onResult(107, null);
                        }
                    } else if (code == 400) {
                        callback.onResult(code, null);
                    } else if (code == 500) {
                        callback.onResult(code, null);
                    } else {
                        callback.onResult(code, null);
                    }
                } else {
                    callback.onResult(107, null);
                }
            }
        }, "bundle_type").start();
    }

    @Override
    public BalanceInfo getCachedBalance() {
        // Re-parses the cached text on every call, so it also rewrites the email settings each
        // time. It returns null when nothing is cached or the cached text does not parse.
        return parseBalanceJson(SettingsManager.getInstance().getBalanceJson());
    }

    @Override
    public void getCallPricesForAllCountriesFromNetwork(String outCurrency, GetCallPricesCallback callback) {
        // Delegates entirely to VykePaymentUtils, with no caching or thread handling added in this
        // class.
        VykePaymentUtils.getCallPricesForAllCountries(outCurrency, callback);
    }

    @Override
    public VykeRates getCallPricesForAllCountriesLocally(String outCurrency) {
        // Local lookup that also delegates to VykePaymentUtils; it makes no request from this
        // class.
        return VykePaymentUtils.getCallPricesForAllCountriesLocally(outCurrency);
    }

    @Override
    public String getCallThroughNumber() {
        // Returns the value last stored by updateCallThroughNumber, or null if no 200 response has
        // been handled yet.
        return mCallThroughNumber;
    }

    /**
     * Delay in milliseconds, 3000 by default, changed by setGSMCallDelayTimeWhileNoConnection; it
     * is static, so every instance shares it.
     */
    private static int mGSMCallDelayTime = 3 * 1000;

    /**
     * Feature flag read by canMakeGSMCallWhileNoConnection; false until it is set explicitly.
     */
    private static boolean mCanMakeGSMCall = false;

    public int getDelayTimeToMakeGSMCall() {
        // Neither this getter nor its setter checks the range, so a zero or negative value stored
        // earlier is returned as it is.
        return mGSMCallDelayTime;
    }

    /**
     * This method can be use to get the google in-app products, like free calls products, etc.
     * This is a asynchronous method, the all of logic is work on a non-main thread. The result will
     * be return by {@code ZKListCallback}, when this return error, the get GooglePrice callback
     * maybe return a 'null'.
     * 
     * @param callback A callback for get the result.
     */
    @Override
    public void getGoogleInAppProducts(final ZKCallbacks.ZKListCallback<ZKGoogleInAppProduct> callback) {

        // A null callback means no request is made.
        if (callback == null) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                NetworkUtility.Response response = WebApiClientV2.googleProducts();

                if (response != null) {
                    int code = response.responseCode;

                    if (code == 200) {

                        String googleProductsJson = response.responseValue;

                        // An empty 200 body reports the 200 status itself through onError, whereas
                        // a missing or empty products array reports 107.
                        if (TextUtils.isEmpty(googleProductsJson)) {
                            callback.onError(code, null);
                            return;
                        }

                        try {
                            JSONObject bigJson = new JSONObject(googleProductsJson);

                            JSONArray jsonArray = bigJson.optJSONArray("products");

                            if (jsonArray == null || jsonArray.length() == 0) {
                                callback.onError(107, null);
                                return;
                            }

                            List<ZKGoogleInAppProduct> tempResultList =
                                    new ArrayList<ZKGoogleInAppProduct>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);

                                // One product is created per array element, in array order.
                                ZKGoogleInAppProduct product = new ZKGoogleInAppProduct();
                                product.setId(jsonObject.optString("id"));
                                product.setCurrency(jsonObject.optString("currency"));
                                // value defaults to 0 when it is missing or not numeric; id and
                                // currency default to empty strings.
                                product.setValue(jsonObject.optDouble("value", 0d));

                                tempResultList.add(product);
                            }

                            // The list is passed to onSuccess only after every element has been
                            // read, so the callback never sees a partial list.
                            callback.onSuccess(tempResultList);
                            return;

                        } catch (JSONException e) {
                            callback.onError(107, null);
                            return;
                        }

                    } else if (code == 422) {

                        // For 422 the server's JSON error text carries the real result code.
                        String errorString = response.errorMessage;

                        if (TextUtils.isEmpty(errorString)) {
                            callback.onError(107, null);
                            return;
                        } else {

                            try {
                                JSONObject errorJson = new JSONObject(errorString);
                                // -1 marks an error body without a result field, which is then
                                // reported as 107.
                                int actual = errorJson.optInt("result", -1);

                                if (actual == -1) {
                                    callback.onError(107, null);
                                } else {
                                    // Any result present in the error body is passed through; for
                                    // example, a body whose result is 5 reports 5.
                                    callback.onError(actual, null);
                                }
                            } catch (JSONException e) {
                                // An error message that is not a JSON object is reported as 107.
                                callback.onError(107, null);
                            }
                        }

                    } else {
                        // Every other status, including 400 and 500, is reported as 107 here,
                        // unlike most methods in this class, which pass the status through.
                        callback.onError(107, null);
                        return;
                    }

                } else {
                    callback.onError(107, null);
                    return;
                }

            }
        }, "update_profile").start();
    }

    @Override
    public void getVirtualNumberCountries(final GetVirtualNumberCallback callback) {

        // A null callback means no request is made.
        if (callback == null) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                NetworkUtility.Response response = WebApiClientV2.getVirtualNumberCountries();

                if (response != null) {
                    int code = response.responseCode;

                    if (code == 200) {

                        String jsonStr = response.responseValue;

                        if (TextUtils.isEmpty(jsonStr)) {

                            callback.onResult(107, null);
                            return;

                        } else {

                            // The parser can still return null for a body without countries or
                            // with malformed JSON, so a 200 code may come with a null list.
                            ArrayList<VNCountry> vnCountries = parseVirtualNumberCountries(jsonStr);

                            callback.onResult(code, vnCountries);
                            return;
                        }

                    } else if (code == 400) {

                        // 400, 500 and other non-422 statuses go through onResult with a null
                        // list.
                        callback.onResult(code, null);
                        return;

                    } else if (code == 422) {

                        // 422 is the only status reported through onError; every other outcome
                        // uses onResult.
                        String errorMsg = response.errorMessage;

                        // Starts as 422, so an empty or unparsable error message still reports
                        // 422. A message that parses but has no result field reports 0, because 0
                        // is the optInt default given here.
                        int errorCode = code;
                        
                        if (!TextUtils.isEmpty(errorMsg)) {
                            
                            try {
                                errorCode = new JSONObject(errorMsg).optInt("result", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        
                        callback.onError(errorCode, null);

                        return;

                    } else if (code == 500) {
                        callback.onResult(code, null);
                        return;
                    } else {
                        callback.onResult(code, null);
                        return;
                    }
                } else {
                    // A missing response object is reported as 107 through onResult.
                    callback.onResult(107, null);
                    return;
                }
            }
        }, "getVirtualNumberCountries").start();
    }

    @Override
    public void getVirtualNumberRenewDurations(final String number, final GetVirtualNumberRenewCallback callback) {

        // A null callback means no request is made.
        if (callback == null) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                NetworkUtility.Response response = WebApiClientV2.getVirtualNumberRenew(number);

                if (response != null) {
                    int code = response.responseCode;

                    if (code == 200) {

                        String vnJson = response.responseValue;

                        if (TextUtils.isEmpty(vnJson)) {

                            callback.onResult(107, null);
                            return;

                        } else {
                            // The renew parser never returns null, so a 200 result always comes
                            // with a list, which may be empty.
                            ArrayList<VNDuration> durations = parseVirtualNumberRenewDurations(vnJson);

                            callback.onResult(code, durations);
                            return;
                        }

                    } else if (code == 400) {
                        callback.onResult(code, null);
                        return;
                    } else if (code == 500) {
                        callback.onResult(code, null);
                        return;
                    } else {
                        // Non-200 statuses are passed through with a null list.
                        callback.onResult(code, null);
                        return;
                    }
                } else {
                    // A missing response object is reported as 107.
                    callback.onResult(107, null);
                    return;
                }
            }
        }, "getVirtualNumberCountries").start();
    }

    @Override
    public Cursor queryCallLogs(long timeMilliseconds) {
        // Passes -1 as the page size; the two-argument overload forwards the caller's page size to
        // the same DAO method.
        return CallLogDAO.getInstance().getCallLogsCursor(timeMilliseconds, -1);
    }

    @Override
    public void queryCallPriceForPhoneNumber(String outCurrency,
            String phoneNumber,
            QueryCallPriceForPhoneNumberCallback callback) {
        // Delegates to VykePaymentUtils; no validation of the currency or number is done here.
        VykePaymentUtils.queryCallPriceForPhoneNumber(outCurrency, phoneNumber, callback);
    }

    /**
     * Set the delay time to judge if able to make a gsm call through vyke while there is no
     * connection.
     * 
     * @param delayTime The delay time, in millisecond.
     */
    @Override
    public void setGSMCallDelayTimeWhileNoConnection(int delayTime) {
        // Stored without validation in the static field read by getDelayTimeToMakeGSMCall, so the
        // change applies to every instance.
        mGSMCallDelayTime = delayTime;
    }

    /**
     * Set the flag about the feature 'make gsm call while no network connection'.
     * 
     * @param canMakeCall {@code True} for enable the feature, {@code False} for disable.
     */
    @Override
    public void setMakeGSMCallWhileNoConnection(boolean canMakeCall) {
        // Stored in the static field read by canMakeGSMCallWhileNoConnection, so it applies to
        // every instance.
        mCanMakeGSMCall = canMakeCall;
    }

    /**
     * This method is used by user who want set up an call back by a destination phone number. This
     * method is asynchronous, all of the logic is work on a non-main thread. The result would be
     * return by callback {@code ZKCommonCallback}'s method, {@code onSuccess} or {@code onError}.
     * 
     * @param destinationNumber A destination phone number.
     * @param origin The origin passed along with the call back request.
     * @param callback Get the callback result.
     */
    @Override
    public void setUpCallbackCallWithDestination(final String destinationNumber,
            final String origin,
            final ZKCallbacks.ZKCommonCallback callback) {

        // A null callback returns before validation, so invalid input is then silently ignored.
        if (callback == null) {
            return;
        }

        // Validation runs on the caller's thread, so these errors reach the callback
        // synchronously, before any thread starts.
        if (TextUtils.isEmpty(destinationNumber)) {
            callback.onError(102, ZKReturnCode.getCodeText(102));
            return;
        }

        ZKPhoneNumberUtil.PhoneNumberDetailInfo tmpInfo = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();

        // The destination is converted to bare form first. A number that fails conversion is
        // rejected with the same 102 as an empty one.
        if (!ZKPhoneNumberUtil.toBareFormatWithResult(destinationNumber, tmpInfo)) {
            callback.onError(102, ZKReturnCode.getCodeText(102));
            return;
        }

        final String number = tmpInfo.phoneNumber;

        // Conversion can succeed yet leave an empty number; that case is reported separately as
        // 107.
        if (TextUtils.isEmpty(number)) {
            callback.onError(107, "destination nember is empty");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The registered number is read on the worker thread, after validation, and sent
                // along with the origin and the converted destination.
                final String myNumber = ZKAccountManagerImpl.getInstance()
                        .getRegisteredPhoneNumber();
                NetworkUtility.Response response = WebApiClientV2
                        .getCallBack(origin, number, myNumber);
                if (response != null) {
                    // A 200 body must be non-empty, parse, and carry result 0 to count as success;
                    // every other 200 body reports 107.
                    if (response.responseCode == 200) {
                        String resultJson = response.responseValue;
                        if (TextUtils.isEmpty(resultJson)) {
                            callback.onError(107, "Intended error.");
                            return;
                        }

                        try {
                            JSONObject obj = new JSONObject(resultJson);

                            int errorCode = obj.optInt("result");

                            if (errorCode == 0) {
                                callback.onSuccess();
                            } else {
                                callback.onError(107, "Intended error.");
                            }

                        } catch (JSONException e) {
                            callback.onError(107, "Intended error.");
                        }
                    } else {
                        // Any non-200 status is passed through together with the server's error
                        // message.
                        callback.onError(response.responseCode, response.errorMessage);
                    }
                } else {
                    // A missing response object is reported as 107.
                    callback.onError(107, "Intended error.");
                }
            }
        }).start();
    }

    /**
     * This method is used by user want make a local access call by a destination phone number. This
     * method is asynchronous, all of the logic is work on a non-main thread. The result would be
     * return by callback {@code ZKCommonCallback}'s method, {@code onSuccess} or {@code onError}.
     * 
     * @param destinationNumber A destination phone number.
     * @param fromVNNumber A vyke virtual number which you owned.
     * @param callback Get the callback result.
     */
    @Override
    public void setUpLocalAccessCallWithDestination(final String destinationNumber,
            final String fromVNNumber,
            final ZKCallbacks.ZKCommonCallback callback) {

        // A null callback returns before validation, so invalid input is then silently ignored.
        if (callback == null) {
            return;
        }

        // Same synchronous checks and number conversion as setUpCallbackCallWithDestination.
        if (TextUtils.isEmpty(destinationNumber)) {
            callback.onError(102, ZKReturnCode.getCodeText(102));
            return;
        }

        ZKPhoneNumberUtil.PhoneNumberDetailInfo tmpInfo = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();

        if (!ZKPhoneNumberUtil.toBareFormatWithResult(destinationNumber, tmpInfo)) {
            callback.onError(102, ZKReturnCode.getCodeText(102));
            return;
        }

        final String number = tmpInfo.phoneNumber;

        if (TextUtils.isEmpty(number)) {
            callback.onError(107, "destination nember is empty");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Unlike the callback variant, this sends the caller-supplied virtual number and
                // does not read the registered number; fromVNNumber is not checked in this method.
                NetworkUtility.Response response = WebApiClientV2.getCallThrough(number,
                        fromVNNumber);

                if (response != null) {
                    int status = response.responseCode;

                    // 200 is judged by the result field; 400 and 500 get fixed messages; any other
                    // status passes the server's error message through.
                    switch (status) {
                        case 200:
                            String resultJson = response.responseValue;

                            if (TextUtils.isEmpty(resultJson)) {
                                callback.onError(107, "Intended error.");
                                return;
                            }

                            try {
                                JSONObject obj = new JSONObject(resultJson);

                                int errorCode = obj.optInt("result");

                                if (errorCode == 0) {
                                    callback.onSuccess();
                                } else {
                                    callback.onError(107,
                                            "Intended error.");
                                }

                            } catch (JSONException e) {
                                callback.onError(107,
                                        "Intended error.");
                            }
                            // break leaves the switch after a 200 has been handled, so no other
                            // case runs.
                            break;

                        case 400:
                            callback.onError(status, "Malformed URI/Parameters");
                            break;

                        case 500:
                            callback.onError(status, "Internal server error");
                            break;

                        default:
                            String errorMsg = response.errorMessage;
                            callback.onError(status, errorMsg);
                            break;
                    }

                } else {
                    // A missing response object is reported as 107.
                    callback.onError(107, "Intended error.");
                }
            }
        }).start();
    }

    /**
     * Transfer credit to a other account. This method is asynchronous, all of the logic will be
     * work on a non-main thread. Use a callback {@code ZKCommonCallback} to get the result.
     * 
     * @param targetNumber The phone number of the target.
     * @param currency The currency of the credit. you can get a {@code BalanceInfo} object by
     *            calling method {@code getBalance(GetCreditCallback)}, and call the method
     *            {@code BalanceInfo#getCurrency} to get the the balance currency.
     * @param amount The amount of this transfer credit.
     * @param callback A callback to get the result about request.
     * @see #getBalance(GetCreditCallback)
     */
    @Override
    public void transferCredit(final String targetNumber, final String currency,
            final String amount, final ZKCallbacks.ZKCommonCallback callback) {

        // A null callback means nothing is checked or sent.
        if (callback == null) {
            return;
        }

        // All three inputs must be non-empty before anything else runs. The amount is sent as the
        // given string, with no numeric check.
        if (TextUtils.isEmpty(targetNumber)
                || TextUtils.isEmpty(currency) || TextUtils.isEmpty(amount)) {
            callback.onError(100, ZKReturnCode.getCodeText(100));
            return;
        }

        // Uses the plain conversion, which signals failure with an empty result instead of the
        // boolean used by the call set-up methods.
        final String number = ZKPhoneNumberUtil.toBareFormat(targetNumber);

        if (TextUtils.isEmpty(number)) {
            callback.onError(102, ZKReturnCode.getCodeText(102));
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                // The bare number, currency and amount are sent together in one request.
                NetworkUtility.Response response = WebApiClientV2.transferCredit(number, currency,
                        amount);

                if (response != null) {
                    int status = response.responseCode;

                    switch (status) {
                        case 200:
                            String resultJson = response.responseValue;

                            // Failures with a 200 status use 101 rather than the 107 used
                            // elsewhere in this class; a missing response is reported as 101 too.
                            if (TextUtils.isEmpty(resultJson)) {
                                callback.onError(101, null);
                                return;
                            }

                            JSONObject obj;
                            try {
                                obj = new JSONObject(resultJson);

                                int errorCode = obj.optInt("result");

                                // Only result 0 counts as success; a missing result field also
                                // reads as 0 from optInt.
                                if (errorCode == 0) {
                                    callback.onSuccess();
                                    return;
                                }

                                callback.onError(101, null);
                                return;

                            } catch (JSONException e) {
                                callback.onError(101, null);
                                return;
                            }

                        // Non-200 statuses are passed through with no message.
                        case 400:
                            callback.onError(status, null);
                            return;

                        case 500:
                            callback.onError(status, null);
                            return;

                        default:
                            callback.onError(status, null);
                            return;
                    }

                } else {
                    callback.onError(101, null);
                    return;
                }
            }
        }, "Transfer").start();
    }

    /**
     * Update the call-through number, This method is asynchronous, all of the logic is work on a
     * non-main thread.
     */
    @Override
    public void updateCallThroughNumber() {

        // Fire-and-forget: there is no callback, and a missing response or a non-200 status leaves
        // the stored number unchanged.
        new Thread(new Runnable() {

            @Override
            public void run() {

                NetworkUtility.Response response = WebApiClientV2.getCallThroughNumber();

                if (response != null) {

                    int code = response.responseCode;

                    // The condition holds only for a status of exactly 200; any other status
                    // leaves the stored number as it was.
                    if (code == 200 && code <= 207) {
                        // SETUP: set call through number.
                        String number = "";

                        String resultJson = response.responseValue;

                        if (!TextUtils.isEmpty(resultJson)) {

                            try {
                                JSONObject ob = new JSONObject(resultJson);
                                // A body without a number field, like an empty or unparsable body,
                                // stores an empty string, so every 200 response replaces the
                                // previous value.
                                number = ob.optString("number");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        setCallThroughNumber(number);
                    }
                }
            }
        }, "read credit").start();
    }

    /**
     * Can be used when user buy a google product, this method will verify a google in-product
     * status. This is a asynchronous method, you can use a callback {@code ZKIntegerCallback} to
     * get the result. On a successful verification all profiles are synchronized.
     * 
     * @param productId The product's id.
     * @param purchaseToken A token user generate when purchase that google product.
     * @param packageName The package's name of your application.
     * @param profileName The alternate name which can be used as sender name.
     * @param country The country ISO code.
     * @param city The city name string.
     * @param duration The subscription duration id.
     * @param virtualNumber The virtual number if user want to renew one.
     * @param callback A callback to get the result.
     */
    @Override
    public void verifyGooglePurchase(final String productId,
            final String purchaseToken,
            final String packageName,
            final String profileName,
            final String country,
            final String city,
            final String duration,
            final String virtualNumber,
            final ZKCallbacks.ZKIntegerCallback callback) {

        // A null callback means no request is made.
        if (callback == null) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                // All eight values go in one request; the four-argument overload sends null for
                // the profile, location, duration and virtual-number fields.
                NetworkUtility.Response response = WebApiClientV2.verifyGoogleProduct(productId,
                        purchaseToken, packageName, profileName,
                        country, city, duration, virtualNumber);
                if (response != null) {
                    int code = response.responseCode;

                    if (code == 200) {

                        String resultJson = response.responseValue;

                        if (TextUtils.isEmpty(resultJson)) {
                            // An empty 200 body passes 200 to onError.
                            callback.onError(code, null);
                            return;
                        }

                        try {
                            JSONObject ob = new JSONObject(resultJson);

                            // -1 stands for a missing result field. Every result value, not just
                            // 0, is reported through onSuccess, so callers must check it.
                            int result = ob.optInt("result", -1);
                            callback.onSuccess(result);

                            // Profiles are synced only on result 0, and only after the callback
                            // has returned, on the same worker thread.
                            if (result == 0) {
                                ZKProfileManagerImpl.getInstance().syncAllProfiles();
                            }

                        } catch (JSONException e) {
                            callback.onError(107, null);
                        }
                    } else {
                        // Every non-200 status is reported as 107.
                        callback.onError(107, null);
                    }
                } else {
                    callback.onError(107, null);
                }
            }
        }).start();
    }

    @Override
    public Cursor queryCallLogs(long timeMilliseconds, int pageSize) {
        // Same DAO query as the one-argument overload, but with the caller's page size.
        return CallLogDAO.getInstance().getCallLogsCursor(timeMilliseconds, pageSize);
    }

    /**
     * Builds a CreditBundle from an active-bundle object: current and original minutes, SMS and
     * data, plus name, expiry and areas. It returns null only for a null object; missing numbers
     * read as 0 and missing strings as empty.
     */
    private static CreditBundle getBundle(JSONObject ob) {

        if (ob == null) {
            return null;
        }

        String name = ob.optString("name");
        String expiry = ob.optString("expiry");
        int minute = ob.optInt("minutes");
        int sms = ob.optInt("sms");
        String data = ob.optString("data");
        int originalminute = ob.optInt("originalMinutes");
        int type = ob.optInt("type");
        int originalsms = ob.optInt("originalSMS");
        String originaldata = ob.optString("originalData");

        CreditBundle bundle = new CreditBundle(minute, sms, type);
        bundle.setExpiry(expiry);
        bundle.setName(name);
        bundle.setOriginalMinutes(originalminute);
        bundle.setOriginalSMS(originalsms);
        bundle.setData(data);
        bundle.setOriginalData(originaldata);

        // Areas are set only when the array has entries. Elements that are not objects are
        // skipped, and an entry without an area field adds an empty string.
        JSONArray areas = ob.optJSONArray("areas");
        if (areas != null && areas.length() > 0) {
            ArrayList<String> areaArray = new ArrayList<String>();
            for (int i = 0; i < areas.length(); i++) {
                JSONObject ar = areas.optJSONObject(i);
                if (ar != null) {
                    String area = ar.optString("area");
                    areaArray.add(area);
                }
            }

            bundle.setAreas(areaArray);
        }

        return bundle;
    }

    /**
     * Can be used when user buy a google product, this method will verify a google in-product
     * status. This is a asynchronous method, you can use a callback {@code ZKIntegerCallback} to
     * get the result.
     * 
     * @param productId The product's id.
     * @param purchaseToken A token user generate when purchase that google product.
     * @param packageName The package's name of your application.
     * @param callback A callback to get the result.
     */
    @Override
    public void verifyGooglePurchase(final String productId,
            final String purchaseToken,
            final String packageName,
            final ZKCallbacks.ZKIntegerCallback callback) {
        // Forwards to the full overload with null profile name, country, city, duration and
        // virtual number, so a purchase verified this way also triggers the profile sync on result
        // 0.
        verifyGooglePurchase(productId, purchaseToken, packageName, null, null, null, null,
                null,
                callback);
    }

}
