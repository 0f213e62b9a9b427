/*
 * Turns JSON responses from the server into model objects: status codes, error messages,
 * countries, languages, SIP and XMPP settings, plus a reflective mapper into any class. Most
 * parsers first take the response's content object and read from it, and they mostly report absent
 * or malformed data by returning null, a default country or 9999. The instance holds only constant
 * keys, so calls on one parser don't affect each other.
 */
package com.zalteria.sdk.android.internal.common.webapi;

import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.model.SipContainer;
import com.zalteria.sdk.android.internal.common.model.XmppContainer;
import com.zalteria.sdk.android.model.Country;
import com.zalteria.sdk.android.model.Language;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has pure APIs to parse FE response. Please don't store any
 * attributes in this class, otherwise, data would be messed.
 */
public class FEResponseParser {

    private static final String TAG = "FEResponseParser";
    private static final boolean DBG = false;

    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String ADDRESSBOOK_NUMBER = "number";
    public static final String ADDRESSBOOK = "addressBook";
    public static final String ADDRESSBOOK_AVATAR = "avatar";
    public static final String ADDRESSBOOK_OTHERCAPABILITIES = "capOther";
    public static final String ADDRESSBOOK_SAME_RESELLER = "capSame";
    public static final String ADDRESSBOOK_REFER_ID = "referId";
    public static final String MISSEDCALL_PROFILE_NUMBER = "profileNumber";
    public static final String MISSEDCALL_ORIGINATING_NUMBER = "originatingNumber";
    public static final String MISSEDCALL_CALL_ID = "call_id";
    public static final String MISSEDCALL_CALL_TIME = "callTime";

    /**
     * Returned by getStatusCode when no readable status code is present, and the starting value of
     * getStatusCodeInString.
     */
    public static final Integer APP_INTERNAL_ERROR = 9999;

    private final String STATUS_CODE = "statusCode";
    private final String CONTENT = "content";
    private final String COUNTRIES = "countries";
    private final String ERROR_MESSAGE = "errorMessage";

    private final String COUNTRY_CONTAINER = "countryContainer";
    private final String COUNTRY = "country";
    private final String COUNTRY_CONTAINER_COUNTRY_NAME = "countryName";
    private final String COUNTRY_CONTAINER_COUNTRY_CODE = "countryCode";
    private final String COUNTRY_CONTAINER_COUNTRY_ISO_CODE = "countryISOCode";


    private final String SIP_CONTAINER = "sipContainer";
    private final String XMPP_CONTAINER = "xmppContainer";


    // In case we don't get any info about country, we set the default country
    private Country getParsedCountryContainer(JSONObject jsonResponse) {
        // Returns null when content or countryContainer is absent; the default country is used
        // only when countryISOCode is missing or empty. If countryCode is missing, getString
        // throws and the blank Country created below is returned.
        Country country = null;
        try {
            JSONObject content;
            content = getContent(jsonResponse);
            if (content == null)
                return null;

            JSONObject countryContainerObj = content
                    .optJSONObject(COUNTRY_CONTAINER);
            if (countryContainerObj == null)
                return null;

            country = new Country();

            String countryCode = countryContainerObj
                    .optString(COUNTRY_CONTAINER_COUNTRY_ISO_CODE);

            if (!TextUtils.isEmpty(countryCode)) {
                country.setIsdCode(countryContainerObj
                        .getString(COUNTRY_CONTAINER_COUNTRY_CODE));

                country.setCountryCode(countryCode);

                // The name is derived locally from the ISO code in the device's default language,
                // e.g. DE gives Germany on an English device.
                country.setName(new Locale("", countryCode).getDisplayCountry());
            } else {
                country = Country.getDefaultCountry();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return country;
    }

    public JSONObject getContent(JSONObject jsonResponse) throws JSONException {
        // optJSONObject returns null when content is missing or is not an object, so callers test
        // for null; a null response throws NullPointerException.
        return jsonResponse.optJSONObject((CONTENT));
    }

    public JSONArray getContentArray(JSONObject jsonResponse)
            throws JSONException {
        return jsonResponse.optJSONArray((CONTENT));
    }

    public JSONArray getCountriesArray(JSONObject jsonResponse)
            throws JSONException {
        return jsonResponse.optJSONArray(COUNTRIES);
    }

    public Country getIdentifyCountryByIpAddressContent(JSONObject jsonResponse) {
        return getParsedCountryContainer(jsonResponse);
    }

    public int getStatusCode(JSONObject jsonResponse) {
        int code = APP_INTERNAL_ERROR;

        try {
            // getInt throws when the response has no status code, so
            // APP_INTERNAL_ERROR (9999) is returned in such cases
            code = jsonResponse.getInt(STATUS_CODE);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (code != 0) {
            parseErrorMessage(jsonResponse);
        }

        return code;
    }

    public String getStatusCodeInString(JSONObject jsonResponse) {
        // This default survives only if reading throws, for example on a null response; a numeric
        // statusCode becomes its decimal text, so 0 gives 0.
        String code = "" + APP_INTERNAL_ERROR;
        try {

            // optString returns an empty string when the status code is missing
            code = jsonResponse.optString(STATUS_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return code;
    }

    public ArrayList<Country> getSupportedCountries(JSONObject jsonResponse) {
        // Returns null when the response, its content or the country array is missing; an empty
        // array gives an empty list.
        if (jsonResponse == null) {
            return null;
        }

        ArrayList<Country> listOfCountries = new ArrayList<Country>();

        try {
            JSONObject content = getContent(jsonResponse);
            if (content == null)
                return null;

            JSONArray countryArray = content.optJSONArray(COUNTRY);
            if (countryArray == null)
                return null;

            for (int i = 0; i < countryArray.length(); ++i) {
                JSONObject countryJsonObject = countryArray.optJSONObject(i);
                // Entries that are not objects are skipped, and missing fields become empty
                // strings through optString.
                if (countryJsonObject != null) {
                    Country country = new Country();

                    country.setName(countryJsonObject
                            .optString(COUNTRY_CONTAINER_COUNTRY_NAME));

                    country.setIsdCode(countryJsonObject
                            .optString(COUNTRY_CONTAINER_COUNTRY_CODE));

                    country.setCountryCode(countryJsonObject
                            .optString(COUNTRY_CONTAINER_COUNTRY_ISO_CODE));

                    listOfCountries.add(country);
                }
            }

        } catch (JSONException e) {
            return null;
        }

        return listOfCountries;
    }

    public ArrayList<Language> getSupportedLanguagesVV(JSONObject jsonResponse) {

        if (jsonResponse == null)
            return null;
        ArrayList<Language> listOfLanguages = null;
        try {
            // A fresh parser behaves the same as this one, since no state is kept.
            FEResponseParser parser = new FEResponseParser();
            listOfLanguages = null;
            // Only status 0 produces a list; a missing status (9999) or any other code gives null.
            if (parser.getStatusCode(jsonResponse) == 0) {
                listOfLanguages = new ArrayList<Language>();
                JSONArray languages = parser.getContent(jsonResponse)
                        .getJSONArray("languageList");
                for (int i = 0; i < languages.length(); i++) {
                    Language currentLanguage = new Language();
                    // getString turns an object element into its JSON text, so each entry may be
                    // an object or a JSON string, and it is parsed again here.
                    JSONObject languageObject = new JSONObject(
                            languages.getString(i));
                    String languageName = languageObject.getString("name");
                    currentLanguage.setLanguageCode(languageObject
                            .getString("code"));
                    currentLanguage.setLanguageName(languageName);
                    listOfLanguages.add(currentLanguage);
                }
            }
        } catch (Exception e) {
            // A missing content, languageList, name or code drops the whole list, not just the one
            // entry.
            listOfLanguages = null;
        }
        return listOfLanguages;
    }

    public String parseErrorMessage(JSONObject response) {
        String errorMessage = null;

        try {
            // Null when errorMessage is absent or the response is null.
            errorMessage = response.getString(ERROR_MESSAGE);
        } catch (Exception e) {

        }
        return errorMessage;
    }

    public SipContainer parseSipInfo(JSONObject responseObj) {
        try {
            JSONObject sipContent = getContent(responseObj);
            if (sipContent == null)
                return null;
            JSONObject jSipContainerObj = sipContent.getJSONObject(
                    SIP_CONTAINER);
            if (jSipContainerObj == null)
                return null;
            SipContainer sipContainer = new SipContainer();
            // Each key the container lists must be present; a missing sipContainer or a missing
            // key makes getJSONObject or getString throw, which is logged and gives null, so the
            // result is all or nothing.
            ArrayList<String> keys = sipContainer.getKeys();
            HashMap<String, String> map = new HashMap<String, String>(keys.size());
            for (String key : keys) {
                String value = jSipContainerObj.getString(key);
                map.put(key, value);
            }
            sipContainer.updateValuesByMap(map);
            return sipContainer;
        } catch (JSONException e) {
            ZKLog.e(TAG, "failed in get sip info: " + e.toString());
        }
        return null;
    }

    public XmppContainer parseXmppInfo(JSONObject responseObj) {
        try {
            JSONObject xmppContent = getContent(responseObj);
            if (xmppContent == null)
                return null;
            JSONObject jXmppContainerObj = xmppContent.getJSONObject(
                    XMPP_CONTAINER);
            if (jXmppContainerObj == null)
                return null;
            XmppContainer xmppContainer = new XmppContainer();
            // Follows the same all-or-nothing rule as parseSipInfo: a missing xmppContainer or key
            // is logged and gives null.
            ArrayList<String> keys = xmppContainer.getKeys();
            HashMap<String, String> map = new HashMap<String, String>(keys.size());
            for (String key : keys) {
                String value = jXmppContainerObj.getString(key);
                map.put(key, value);
            }
            xmppContainer.updateValuesByMap(map);
            return xmppContainer;
        } catch (JSONException e) {
            ZKLog.e(TAG, "failed in get xmpp info: " + e.toString());
        }
        return null;
    }

    public static <T> T mapJsonToObject(JSONObject jObj, Class<T> clazz) {
        try {
            // Needs an accessible no-argument constructor; otherwise InstantiationException or
            // IllegalAccessException is caught and null is returned.
            T t = clazz.newInstance();
            // Only fields declared on clazz itself are filled, not inherited ones, each from the
            // JSON key equal to its name; absent keys leave the field untouched.
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                Object obj = jObj.opt(field.getName());
                if (obj == null) {
                    continue;

                }
                if (obj instanceof JSONArray) {
                    // Arrays become an ArrayList of raw elements, so nested objects stay
                    // JSONObject and the field must accept an ArrayList.
                    ArrayList<Object> objArrList = new ArrayList<Object>();
                    JSONArray jsonArray = (JSONArray) obj;
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        objArrList.add(jsonArray.opt(i));
                    }
                    field.setAccessible(true);
                    field.set(t, objArrList);
                } else {
                    field.setAccessible(true);
                    // Values are set as org.json produced them; a type that does not fit the
                    // field, such as a String for an int field or JSONObject.NULL for a primitive,
                    // throws IllegalArgumentException and the whole mapping returns null.
                    field.set(t, obj);
                }
            }
            return t;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

}
