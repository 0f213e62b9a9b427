/*
 * Wraps the server's REST API for the Android SDK: account creation and validation, login, blocked
 * numbers, profiles, bundles, purchases, calls, balance and contact sync. One of the two
 * initializers must run first, because they set the static base URL, domain name and basic-auth
 * string that every request method uses. Most request methods wrap the stored user token as
 * user.auth in a JSON body, post it through ConnectionUtil or NetworkUtility, and return the raw
 * response or a small parsed result. login is the one flow that parses the reply into SIP and XMPP
 * containers and stores them in SettingsManager. Each initializer ends by starting a background
 * migration check that may force a full contact resync and a new login.
 */
package com.zalteria.sdk.android.internal.common.webapi;

import android.os.Build;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZKEnvironment;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.model.SipContainer;
import com.zalteria.sdk.android.internal.common.model.UserContainer;
import com.zalteria.sdk.android.internal.common.model.XmppContainer;
import com.zalteria.sdk.android.internal.common.util.BroadcastUtil;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.contacts.ContactsSyncManager;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle network calls.
 */
public class WebApiClientV2 extends AbstractWebApiClient {

    /**
     * Log tag; initialize uses it to log the computed base URL before the port is appended.
     */
    private static final String TAG = WebApiClientV2.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Counts consecutive 401 or 404 replies to login. It is reset to zero on a 200 reply and when
     * the third failure sends the unauthorized broadcast. Being static, it is shared by every
     * login call in the process, not kept per call.
     */
    private static int mAuthorizedCount = 0;

    // "apiKey:secretKey" used for basic authentication
    private static String BASIC_AUTHENTICATION = "";
    // Domain name
    private static String DOMAIN_NAME = "";
    // Trim domain name
    private static String DOMAIN_TRIM_NAME = "";
    // Base URL
    private static String BASE_URL = "";
    // Is production environment
    public static boolean isProduction;

    /**
     * Returns Build.MANUFACTURER; getBalance uses it in its device string and getDeviceContainer
     * sends it as the platform value.
     */
    private static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Returns Build.DEVICE; the Build.MODEL value comes from getDeviceModelVersion instead, so the
     * two getters do not match their names one to one.
     */
    private static String getDeviceModel() {
        return Build.DEVICE;
    }

    private static String getDeviceModelVersion() {
        return Build.MODEL;
    }

    /**
     * Device id kept by SettingsManager. It is sent as uuid or device_id in many bodies and is
     * also the last path segment of the login URL.
     */
    public static String getDeviceID() {
        return SettingsManager.getInstance().getDeviceID();
    }

    private static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppName() {
        return mAppName;
    }

    public static String getAppVersion() {
        return mAppVersion;
    }

    public static String getDomainName() {
        return DOMAIN_NAME;
    }

    public static String getTrimDomainName() {
        return DOMAIN_TRIM_NAME;
    }

    /**
     * The apiKey:secretKey pair built by the initializers, which every request here passes along.
     * It stays empty until initialize or initializeV1 has run.
     */
    public static String getBasicAuthString() {
        return BASIC_AUTHENTICATION;
    }

    /**
     * Posts the stored token and device id to the blocked-numbers endpoint and turns a successful
     * reply into a list of BlockResponse entries. It never returns null: on a bad token, a
     * transport failure, a non-200 status, a non-zero result or an unparsable body, the caller
     * gets an empty list.
     */
    public static List<BlockResponse> getBlockedNumbers() {
        String url = getUserUrl() + "blockednumbers/get";
        ArrayList<BlockResponse> resList = new ArrayList<BlockResponse>();
        try {

            // The stored user token is JSON text and is sent as a nested object, not as a string.
            // If it is not valid JSON, the constructor throws and the outer catch returns the
            // empty list without any request being made.
            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            jsonObject.put("uuid", getDeviceID());
            // The two false flags and the basic-auth string go unchanged to ConnectionUtil, the
            // same way as in almost every method below. A null response is handled like any other
            // failure.
            NetworkUtility.Response res = ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);
            if (res != null && res.responseCode == 200) {
                String response = res.responseValue;
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // Only result 0 counts as success. A reply without a result key defaults to
                    // -1, so an HTTP 200 without a result still yields an empty list.
                    int result = jsonResponse.optInt("result", -1);
                    if (result == 0) {
                        JSONArray blockedNumbers = jsonResponse.optJSONArray("BlockedNumbers");
                        if (blockedNumbers != null) {
                            for (int i = 0; i < blockedNumbers.length(); i++) {
                                JSONObject numberObject = blockedNumbers.optJSONObject(i);
                                String number = numberObject.optString("CLI");
                                boolean isAppContact = numberObject.optBoolean("IsUser", false);
                                // Entries without a CLI value are dropped, so the list can be
                                // shorter than the server's array. isAppContact defaults to false
                                // when IsUser is absent.
                                if (!TextUtils.isEmpty(number)) {
                                    BlockResponse blockResponse = new BlockResponse();
                                    blockResponse.number = number;
                                    blockResponse.isAppContact = isAppContact;
                                    resList.add(blockResponse);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed response yields an empty list
                }
            }
        } catch (JSONException e) {
            // Invalid user token yields an empty list
        }
        return resList;
    }

    /**
     * Asks the server to block one number. It always returns a BlockResponse, never null.
     * isSuccess stays false unless the server replies with HTTP 200 and result 0, and number is
     * not filled in by this method.
     */
    public static BlockResponse addBlockedNumber(String number) {
        BlockResponse blockResponse = new BlockResponse();

        String url = getUserUrl() + "blockednumbers/add";
        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            jsonObject.put("uuid", getDeviceID());
            // The number goes under the key cli, the same key that removedBlockedNumber uses.
            jsonObject.put("cli", number);
            NetworkUtility.Response res = ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);
            if (res != null && res.responseCode == 200) {
                String response = res.responseValue;
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    int result = jsonResponse.optInt("result", -1);
                    JSONObject numberObject = jsonResponse.optJSONObject("blockedNumber");
                    // IsUser is read from the nested blockedNumber object. When the reply has no
                    // such object, the entry counts as not an app contact.
                    boolean isAppContact = numberObject != null && numberObject.optBoolean("IsUser", false);
                    // isAppContact is set even when result is non-zero, so callers should check
                    // isSuccess before using it.
                    blockResponse.isSuccess = result == 0 ? true : false;
                    blockResponse.isAppContact = isAppContact;
                } catch (JSONException e) {
                    // Malformed response leaves the defaults
                }
            }
        } catch (JSONException e) {
            // Invalid user token leaves the defaults
        }

        return blockResponse;
    }

    /**
     * Asks the server to unblock one number. It returns true only for HTTP 200 with result 0; a
     * bad token, a transport failure, another status or an unparsable body all give false.
     */
    public static boolean removedBlockedNumber(String number) {
        String url = getUserUrl() + "blockednumbers/remove";
        boolean isSuccess = false;
        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            jsonObject.put("uuid", getDeviceID());
            jsonObject.put("cli", number);
            NetworkUtility.Response res = ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);
            if (res != null && res.responseCode == 200) {
                String response = res.responseValue;
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    int result = jsonResponse.optInt("result", -1);
                    isSuccess = result == 0 ? true : false;
                } catch (JSONException e) {
                    // Malformed response counts as failure
                }
            }
        } catch (JSONException e) {
            // Invalid user token counts as failure
        }

        return isSuccess;
    }

    /**
     * Plain result holder whose defaults are false and null, so an untouched instance reads as an
     * unsuccessful, non-app-contact result. getBlockedNumbers fills number and isAppContact;
     * addBlockedNumber fills isSuccess and isAppContact.
     */
    public static class BlockResponse {
        public boolean isSuccess = false;
        public boolean isAppContact = false;
        public String number;
    }

    /**
     * Logs the user in and, on success, stores everything later calls need. The method builds the
     * login body, posts it, retries on 401 or 404, parses the SIP and XMPP containers from a 200
     * reply, and only then writes the credentials to SettingsManager. It returns false on any
     * failure and true only after the stored data is written and, if asked, IM and contact sync
     * have been started.
     */
    public static boolean login(String internalNumber,
                                String countryIsoCode,
                                String customer_id,
                                String userToken,
                                String nickName,
                                String emailId,
                                boolean doInitializeIMandSyncContacts) {
        String sipContainerResponse = null;
        // Unlike the other methods, this uses the v1.5 REST path. The customer id and device id
        // are path segments here, so a customer id of 42 gives
        // .../v1.5/rest/<domain>/login/42/<deviceId>.
        String url = getV1Dot5BaseURL() + "login/" + customer_id + "/" + getDeviceID();
        try {
            // The token passed in, not the stored one, is parsed and sent. Invalid JSON is caught
            // below and the method returns false without any request.
            JSONObject userObject = new JSONObject(userToken);
            JSONObject user = new JSONObject();
            user.put("auth", userObject);
            // The internal number is sent as both name and phone_number. Email and nickname are
            // added only when they are non-empty.
            user.put("name", internalNumber);
            user.put("phone_number", internalNumber);

            if (!TextUtils.isEmpty(emailId)) {
                user.put("email", emailId);
            }
            if (!TextUtils.isEmpty(nickName)) {
                user.put("nickname", nickName);
            }
            user.put("country", countryIsoCode);
            JSONObject rest = new JSONObject();
            rest.put("user", user);
            SettingsManager sm = SettingsManager.getInstance();
            sm.getGcmRegistrationId();
            // Adds the nested push, physical, os and app block built by deviceDetailString.
            rest.put("device", deviceDetailString());
            // Posts through NetworkUtility directly, with the basic-auth string, the serialized
            // body and no extra request properties.
            NetworkUtility.Response response = NetworkUtility.getResponse(url,
                    BASIC_AUTHENTICATION, rest.toString(), null, false);

            if (response == null) {
                return false;
            }

            // Only 200, 401 and 404 get special handling. Any other status falls through with
            // sipContainerResponse still null, so the null check after the switch returns false.
            switch (response.responseCode) {
                case 200: {
                    // A successful reply clears the failure count, so a later 401 starts counting
                    // from zero again.
                    mAuthorizedCount = 0;
                    sipContainerResponse = response.responseValue;
                    if (sipContainerResponse == null) {
                        return false;
                    }
                } break;
                case 404:
                // 404 and 401 are handled alike: each increments the shared counter and then
                // either retries or gives up.
                case 401: {
                    if (mAuthorizedCount >= 0) {
                        mAuthorizedCount++;
                    }

                    // Worked trace from zero: the first failure makes the count 1 and retries, the
                    // second makes it 2 and retries, and the third reaches 3, which broadcasts
                    // UserUnAuthorized, resets the count and returns false. That is three requests
                    // in all.
                    if (mAuthorizedCount >= 3) {
                        BroadcastUtil.sendBroadcast(ZKBroadcast.ZKBroadcastType.UserUnAuthorized,
                                "User UnAuthorized");
                        mAuthorizedCount = 0;
                        return false;
                    }
                    // The retry passes the same arguments and runs synchronously on the caller's
                    // thread. Its result becomes this call's result, and the counter bounds how
                    // deep the recursion goes.
                    return WebApiClientV2.login(internalNumber, countryIsoCode, customer_id,
                            userToken, nickName, emailId, doInitializeIMandSyncContacts);
                }

                default: break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }catch (Exception e) {
            // The broad catch also covers runtime failures from the network call, so login reports
            // false instead of throwing.
            e.printStackTrace();
            return false;
        }

        if (sipContainerResponse == null) return false;

        try {
            JSONObject jsonObj = new JSONObject(sipContainerResponse);
            //Sip container processing
            SipContainer sipContainer = getSipInfoV5(jsonObj);
            // Both containers must parse before anything is stored. A reply without a usable voip
            // or im section returns false and leaves SettingsManager as it was.
            if (sipContainer == null) {
                return false;
            }
            //XMPP
            XmppContainer xmppContainer = getImInfo(jsonObj);
            if (xmppContainer == null) {
                return false;
            }
            // Credentials and identity are stored first and setUserLogged(true) comes last, so the
            // logged-in flag is set only after the containers, username, ISO code, token and
            // customer id have been written.
            SettingsManager mSettingsMngr = SettingsManager.getInstance();
            mSettingsMngr.storeSipContainer(sipContainer);
            mSettingsMngr.storeXmppContainer(xmppContainer);
            mSettingsMngr.storeUsername(internalNumber);
            mSettingsMngr.setIsoCode(countryIsoCode);
            mSettingsMngr.setUserToken(userToken);
            mSettingsMngr.setCustomerId(customer_id);
            mSettingsMngr.setUserLogged(true);

            // IM start and contact sync run only when the caller asks for them, after the user is
            // already marked as logged in.
            if (doInitializeIMandSyncContacts) {
                ZKAccountManagerImpl accountManager = ZKAccountManagerImpl.getInstance();
                accountManager.startIMAndSyncContact();
            }

        } catch (JSONException e) {
            // Thrown when the 200 body is not a JSON object; nothing has been stored yet at this
            // point.
            return false;
        }
        return true;
    }

    /**
     * Lenient parser for the voip section of the login reply. Most missing values fall back to
     * empty strings, zeros or values from the user section. It returns null only when voip or
     * voip.sip is absent, and otherwise returns a SipContainer filled from a map of string values.
     */
    private static SipContainer getSipInfoV5(JSONObject jsonObj) {

        JSONObject voipObj = jsonObj.optJSONObject("voip");
        if (voipObj == null) return null;

        String authPassword = voipObj.optString("auth_token");
        String sipUrl = voipObj.optString("user");

        // If the voip section lacks auth_token or user, the auth token falls back to
        // user.auth.token and the SIP user falls back to user.internal. Each one is filled only if
        // it is still empty.
        if (TextUtils.isEmpty(authPassword) || TextUtils.isEmpty(sipUrl)) {
            JSONObject userObj = jsonObj.optJSONObject("user");
            if (userObj != null) {
                if (TextUtils.isEmpty(authPassword)) {
                    JSONObject authObj = userObj.optJSONObject("auth");
                    if (TextUtils.isEmpty(authPassword) && authObj != null) {
                        authPassword = authObj.optString("token");
                    }
                }
                if (TextUtils.isEmpty(sipUrl)) {
                    sipUrl = userObj.optString("internal");
                }
            }
        }

        // A missing domain becomes an empty string, so the stored SIP URL would end in a bare @.
        String domain = voipObj.optString("domain");
        JSONObject sipObj = voipObj.optJSONObject("sip");
        if (sipObj == null) return null;
        // optInt returns 0 for absent or non-numeric local_port, port and register_interval, so
        // those values are stored as the text 0.
        int sipPort = sipObj.optInt("local_port");
        String outboundProxy = sipObj.optString("server");
        int outboundProxyPort = sipObj.optInt("port");
        int registerInterval = sipObj.optInt("register_interval");
        String sipProtocol = sipObj.optString("protocol");
        String stunServers = "";
        // "stun" may be a single entry or an array; always store it as an array string
        Object serverObj = voipObj.opt("stun");
        JSONArray serverArray = null;
        // Worked cases: a stun value of "x" becomes the array text ["x"], an array is stored as
        // its own JSON text, and an absent stun key leaves an empty string.
        if (serverObj != null) {
            if (!(serverObj instanceof JSONArray)) {
                serverArray = new JSONArray();
                serverArray.put(serverObj);
                stunServers = serverArray.toString();
            } else {
                serverArray = voipObj.optJSONArray("stun");
                if (serverArray != null) {
                    stunServers = serverArray.toString();
                }
            }
        }
        // ice and turn are kept as raw JSON text, or as an empty string when absent, for
        // SipContainer to store unchanged.
        JSONObject ice = voipObj.optJSONObject("ice");

        JSONObject rtp = voipObj.optJSONObject("rtp");
        // The RTP port stays 0 when the rtp object is absent.
        int rtpPort = 0;
        if (rtp != null) {
            rtpPort = rtp.optInt("local_port");
        }

        JSONObject turn = voipObj.optJSONObject("turn");

        // Every value is stored as a string keyed by the SipContainerEnum name; numbers go through
        // String.valueOf, so 5060 becomes the text 5060.
        HashMap<String, String> map = new HashMap<String, String>(20);
        map.put(SipContainer.SipContainerEnum.authPassword.toString(), authPassword);
        // The SIP URL is user and domain joined with @; user 1001 and domain d give 1001@d.
        map.put(SipContainer.SipContainerEnum.sipUrl.toString(), sipUrl + "@" + domain);
        map.put(SipContainer.SipContainerEnum.localSipPort.toString(), String.valueOf(sipPort));
        map.put(SipContainer.SipContainerEnum.outboundProxy.toString(), outboundProxy);
        map.put(SipContainer.SipContainerEnum.outboundProxyPort.toString(), String.valueOf(outboundProxyPort));
        map.put(SipContainer.SipContainerEnum.registerInterval.toString(), String.valueOf(registerInterval));
        map.put(SipContainer.SipContainerEnum.sipProtocol.toString(), sipProtocol);
        map.put(SipContainer.SipContainerEnum.stunServer.toString(), stunServers);
        map.put(SipContainer.SipContainerEnum.turnServer.toString(), turn==null?"":turn.toString());
        map.put(SipContainer.SipContainerEnum.iceObject.toString(), ice==null?"":ice.toString());
        map.put(SipContainer.SipContainerEnum.localRtpPort.toString(), String.valueOf(rtpPort));

        SipContainer sipContainer = new SipContainer();
        // The container is built only from the map, so any field not put above keeps whatever
        // default SipContainer gives it.
        sipContainer.updateValuesByMap(map);
        return sipContainer;
    }

    /**
     * Strict parser for the same voip section. Each key is read with a getter that throws, so any
     * absent key or wrong type makes it return null. Unlike getSipInfoV5, it expects stun to be an
     * object with a server string, and it stores neither turn nor ice.
     */
    private static SipContainer getSipInfo(JSONObject jsonObj) {
        try {
            JSONObject voipObj = jsonObj.getJSONObject("voip");

            String authPassword = voipObj.getString("auth_token");
            String sipUrl = voipObj.getString("user");
            String domain = voipObj.getString("domain");

            JSONObject sipObj = voipObj.getJSONObject("sip");
            int sipPort = sipObj.getInt("local_port");
            String outboundProxy = sipObj.getString("server");
            int outboundProxyPort = sipObj.getInt("port");
            int registerInterval = sipObj.getInt("register_interval");
            String sipProtocol = sipObj.getString("protocol");

            JSONObject stunObj = voipObj.getJSONObject("stun");
            String stunServer = stunObj.getString("server");

            JSONObject rtpObj = voipObj.getJSONObject("rtp");
            int rtpPort = rtpObj.getInt("local_port");
            HashMap<String, String> map = new HashMap<String, String>(20);
            map.put(SipContainer.SipContainerEnum.authPassword.toString(), authPassword);
            map.put(SipContainer.SipContainerEnum.sipUrl.toString(), sipUrl + "@" + domain);
            map.put(SipContainer.SipContainerEnum.localSipPort.toString(), String.valueOf(sipPort));
            map.put(SipContainer.SipContainerEnum.outboundProxy.toString(), outboundProxy);
            map.put(SipContainer.SipContainerEnum.outboundProxyPort.toString(), String.valueOf(outboundProxyPort));
            map.put(SipContainer.SipContainerEnum.registerInterval.toString(), String.valueOf(registerInterval));
            map.put(SipContainer.SipContainerEnum.sipProtocol.toString(), sipProtocol);
            map.put(SipContainer.SipContainerEnum.stunServer.toString(), stunServer);
            map.put(SipContainer.SipContainerEnum.localRtpPort.toString(), String.valueOf(rtpPort));

            SipContainer sipContainer = new SipContainer();
            sipContainer.updateValuesByMap(map);
            return sipContainer;
        }catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Strict parser for the im section used by login. It needs auth_token, user and domain, plus
     * an xmpp object with server, port and protocol; any of these absent or of the wrong type
     * returns null, and login then fails.
     */
    private static XmppContainer getImInfo(JSONObject jsonObj) {
        try {
            JSONObject imObj = jsonObj.getJSONObject("im");
            String password = imObj.getString("auth_token");
            String jid = imObj.getString("user");
            String domain = imObj.getString("domain");

            JSONObject xmppObj = imObj.getJSONObject("xmpp");
            String server = xmppObj.getString("server");
            int port = xmppObj.getInt("port");
            String protocol = xmppObj.getString("protocol");
            // fallback_port is the only optional field here and defaults to 443 when the key is
            // absent.
            int fallBackPort = xmppObj.optInt("fallback_port", 443);
            HashMap<String, String> map = new HashMap<String, String>(10);
            // Values go into the container as strings keyed by XmppContainerEnum names, the same
            // way the SIP map is built.
            map.put(XmppContainer.XmppContainerEnum.password.toString(), password);
            map.put(XmppContainer.XmppContainerEnum.jid.toString(), jid);
            map.put(XmppContainer.XmppContainerEnum.domain.toString(), domain);
            map.put(XmppContainer.XmppContainerEnum.server.toString(), server);
            map.put(XmppContainer.XmppContainerEnum.port.toString(), String.valueOf(port));
            map.put(XmppContainer.XmppContainerEnum.protocol.toString(), protocol);
            map.put(XmppContainer.XmppContainerEnum.fallBackPort.toString(), String.valueOf(fallBackPort));

            XmppContainer xmppContainer = new XmppContainer();
            xmppContainer.updateValuesByMap(map);
            return xmppContainer;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts only the token to the bare user URL, with no path suffix, and returns the raw
     * response. It returns null without a request when the stored token is not valid JSON.
     */
    public static NetworkUtility.Response getAllProfile() {
        String url = getUserUrl();

        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);

            return ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }

        return null;
    }

    /**
     * Posts a new profile to the profile base URL. country is always sent, even when the builder
     * returns null for it; the other fields are sent only when they are present.
     */
    public static NetworkUtility.Response createProfile(ZKProfile.ZKProfileBuilder profileBuilder) {

        String url = getProfileBaseUrl();
        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);

            String name = profileBuilder.getProfileName();
            String state = profileBuilder.getState();
            String city = profileBuilder.getCity();

            // name and state are sent only when non-empty. cityID is sent only together with a
            // non-empty city, so a city id without a city name is dropped.
            if (!TextUtils.isEmpty(name)) {
                jsonObject.put("name", name);
            }
            jsonObject.put("country", profileBuilder.getCountry());

            if (!TextUtils.isEmpty(city)) {
                jsonObject.put("city", city);
                jsonObject.put("cityID", profileBuilder.getCityId());
            }

            if (!TextUtils.isEmpty(state)) {
                jsonObject.put("state", state);
            }
            // A negative duration id means none was chosen: 0 is sent, while -1 is left out.
            if (profileBuilder.getDurationId() >= 0) {
                jsonObject.put("durationID", profileBuilder.getDurationId());
            }

            return ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }

        return null;
    }

    /**
     * Sends a single attribute to the profile identified by id. The attribute name becomes the
     * JSON key as given; a null name makes put throw, which is caught and returns null.
     */
    public static NetworkUtility.Response updateProfile(
            String id, String attributeName, String value) {

        String url = getProfileBaseUrl() + id;
        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);

            jsonObject.put(attributeName, value);
            return ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token or attribute name
        }

        return null;
    }

    /**
     * Sends avatar and thumbnail together to the profile URL. A null value for either is dropped
     * from the body by JSONObject.put.
     */
    public static NetworkUtility.Response updateProfileImage(
            String id, String avatar, String thumbAvatar) {

        String url = getProfileBaseUrl() + id;
        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            jsonObject.put("avatar", avatar);
            jsonObject.put("thumbnail", thumbAvatar);
            return ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }

        return null;
    }

    /**
     * Sends the token to the profile's own URL through getPutResponse, not getResponse. The
     * profile id is the only thing that selects which profile is targeted.
     */
    public static NetworkUtility.Response deleteProfile(String profileId) {
        String url = getProfileBaseUrl() + profileId;
        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);

            return ConnectionUtil.getPutResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Posts the token to the user's delete endpoint and returns the raw response; nothing stored
     * locally is cleared here.
     */
    public static NetworkUtility.Response deleteAccount() {
        String url = getUserUrl() + "delete";
        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            return ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Sends store purchase details for server-side verification. ProductID, Token and PackageName
     * are always put. The profile, country, city, duration and VN fields are added only when
     * non-null, so one call shape serves several kinds of purchase.
     */
    public static NetworkUtility.Response verifyGoogleProduct(
            String productId, String productToken, String pkgName,
            String profileName, String countryIso, String cityId, String durationId, String vn) {
        String url = getUserUrl() + "google/verify";
        try {
            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            jsonObject.put("ProductID", productId);
            jsonObject.put("Token", productToken);
            jsonObject.put("PackageName", pkgName);
            if (profileName != null)
                jsonObject.put("ProfileName", profileName);
            if (countryIso != null)
                jsonObject.put("Country", countryIso);
            if (cityId != null)
                jsonObject.put("CityID", cityId);
            if (durationId != null)
                jsonObject.put("DurationID", durationId);
            if (vn != null) {
                jsonObject.put("VN", vn);
            }
            NetworkUtility.Response res = ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);

            return res;
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Same request shape as the other token-only calls; this is the one that prints the stack
     * trace when the token cannot be parsed.
     */
    public static NetworkUtility.Response googleProducts() {
        String url = getUserUrl() + "google/products";
        try {
            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            NetworkUtility.Response res = ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);

            return res;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The amount is sent as the caller's string, without numeric checks, together with the
     * recipient and currency type.
     */
    public static NetworkUtility.Response transferCredit(
            String recipient, String currencyType, String currencyQuantity) {
        String url = getUserUrl() + "transfer";
        try {
            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            jsonObject.put("recipient", recipient);
            jsonObject.put("currency", currencyType);
            jsonObject.put("amount", currencyQuantity);
            NetworkUtility.Response res = ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);

            return res;
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Asks for the bundle areas of one bundle type; the numeric type is sent as a JSON number.
     */
    public static NetworkUtility.Response getBundleAreas(int type) {
        String url = getBundleBaseUrl() + "areas";
        try {
            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            jsonObject.put("type", type);
            return ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Token-only request for the available bundle types.
     */
    public static NetworkUtility.Response getBundleTypes() {
        String url = getBundleBaseUrl() + "types";
        try {
            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            return ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Buys the bundle with the given id, sent under the key id, and returns the raw response.
     */
    public static NetworkUtility.Response buyBundles(String bundleId) {
        String url = getBundleBaseUrl() + "buy";
        try {
            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            jsonObject.put("id", bundleId);
            NetworkUtility.Response res = ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);

            return res;
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Posts to the bundle base URL itself, with no suffix, filtered by type and area id.
     */
    public static NetworkUtility.Response getBundlesForAreas(int type, String areaId) {
        String url = getBundleBaseUrl();
        try {
            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            jsonObject.put("type", type);
            jsonObject.put("area", areaId);
            return ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Requests a number change by PUT to the user resource. The body carries the new number, the
     * validation channel, the code length in digits, the default locale and device details.
     */
    public static NetworkUtility.Response changeMobileNumber(
            String mobileNumber, int digits, boolean isVoiceCall) {
        // Unlike getUserUrl, this URL has no trailing slash: .../v1/rest/<domain>/user/42 for
        // customer id 42.
        String url = getV1BaseURL() + "user/" + SettingsManager.getInstance().getCustomerId();
        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());
            JSONObject user = new JSONObject();
            user.put("phone_number", mobileNumber);
            user.put("auth", auth);
            JSONObject json = new JSONObject();
            json.put("user", user);
            // true asks for voice validation, false for sms; no other channel can be chosen here.
            json.put("validation_type", isVoiceCall ? "voice" : "sms");
            json.put("device_id", getDeviceID());
            json.put("digits", digits);
            json.put("language", Locale.getDefault().toString());
            json.put("device", deviceDetailString());
            return ConnectionUtil.getPutResponse(url, json, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Confirms a number change with the code received. No user token is sent, only the code, its
     * type and device details, and the number is placed in the path.
     */
    public static NetworkUtility.Response changeMobileNumberValidation(
            String mobileNumber, String validationCode, String validationType) {
        String url = getV1BaseURL() + "validate/" + mobileNumber;
        try {
            JSONObject json = new JSONObject();
            json.put("validation_code", validationCode);
            json.put("validation_type", validationType);
            json.put("device", deviceDetailString());
            json.put("device_id", getDeviceID());
            return ConnectionUtil.getResponse(url, json, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Request body could not be built
        }
        return null;
    }

    /**
     * Requests a callback between origin and destination, showing cli to the callee.
     */
    public static NetworkUtility.Response getCallBack(
            String origin, String destination, String cli) {
        String url = getUserUrl() + "call/callback";
        try {
            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("orig", origin);
            json.put("dest", destination);
            json.put("cli", cli);
            user.put("auth", auth);
            json.put("user", user);
            return ConnectionUtil.getResponse(url, json, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Token-only request for the call-through access number.
     */
    public static NetworkUtility.Response getCallThroughNumber() {
        String url = getUserUrl() + "call/callthroughnumber";
        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            JSONObject json = new JSONObject();
            user.put("auth", auth);
            json.put("user", user);
            return ConnectionUtil.getResponse(url, json, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Same as getCallThroughNumber, but with a destination and cli added to the body.
     */
    public static NetworkUtility.Response getCallThrough(String destination, String cli) {
        String url = getUserUrl() + "call/callthrough";
        try {
            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("dest", destination);
            json.put("cli", cli);
            user.put("auth", auth);
            json.put("user", user);
            return ConnectionUtil.getResponse(url, json, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Fetches the balance. The app and device fields are sent only when ZKConfigHelper has an app
     * id; without one, the body holds just the token.
     */
    public static NetworkUtility.Response getBalance() {
        String url = getUserUrl() + "balance";
        try {
            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            JSONObject json = new JSONObject();
            user.put("auth", auth);
            json.put("user", user);

            if (ZKConfigHelper.getInstance().getAppId() != null) {
                String appVersion = getAppVersion();
                String deviceManufacturer = getDeviceManufacturer();
                String deviceModel = getDeviceModel();
                String deviceModelVersion = getDeviceModelVersion();
                String osVersion = getOSVersion();

                json.put("appID", ZKConfigHelper.getInstance().getAppId());
                json.put("appVer", appVersion);
                // Built as DEVICE_OS, a colon, the manufacturer, a dash, Build.DEVICE, a space and
                // Build.MODEL. For manufacturer M, device d and model X this gives <os>:M-d X.
                json.put("device", DEVICE_OS + ":" + deviceManufacturer +
                        "-" + deviceModel + " " + deviceModelVersion);
                // Only the language part of the locale is sent here, for example en, while other
                // calls send the full locale string such as en_US.
                json.put("lang", Locale.getDefault().getLanguage());
                json.put("osVer", osVersion);
            }

            return ConnectionUtil.getResponse(url, json, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Token-only request for the countries that offer virtual numbers.
     */
    public static NetworkUtility.Response getVirtualNumberCountries() {
        String url = getUserUrl() + "vn/countries";
        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            JSONObject json = new JSONObject();
            user.put("auth", auth);
            json.put("user", user);
            return ConnectionUtil.getResponse(url, json, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Asks which renewal durations exist for one virtual number, sent under vn together with the
     * device uuid.
     */
    public static NetworkUtility.Response getVirtualNumberRenew(String performedId) {
        String url = getUserUrl() + "vn/renew/durations";
        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            JSONObject json = new JSONObject();
            user.put("auth", auth);
            json.put("user", user);
            json.put("uuid", getDeviceID());
            json.put("vn", performedId);
            NetworkUtility.Response res = ConnectionUtil.getResponse(url, json, false, false, BASIC_AUTHENTICATION);

            return res;
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Renews a virtual number for the chosen duration; durationId is sent as a JSON number.
     */
    public static NetworkUtility.Response renewProfile(
            String vn, int durationId) {
        String url = getUserUrl() + "vn/renew";
        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            JSONObject json = new JSONObject();
            user.put("auth", auth);
            json.put("user", user);
            json.put("vn", vn);
            json.put("durationID", durationId);
            NetworkUtility.Response res = ConnectionUtil.getResponse(url, json, false, false, BASIC_AUTHENTICATION);

            return res;
        } catch (JSONException e) {
            // Invalid user token
        }
        return null;
    }

    /**
     * Instance method, though it reads only static state. Posts a product id, under the key id, to
     * the products buy endpoint.
     */
    public NetworkUtility.Response getBuyProductDetailById(String bundleId) {
        String url = getUserUrl() + "products/buy";
        try {
            JSONObject auth = new JSONObject(SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject json = new JSONObject();
            json.put("user", user);
            json.put("id", bundleId);

            NetworkUtility.Response res = ConnectionUtil.getResponse(
                    url, json, false, false, BASIC_AUTHENTICATION);

            return res;
        } catch (JSONException e) {
            // Invalid user token
        }

        return null;
    }


    /**
     * Token-only request listing purchasable products.
     */
    public NetworkUtility.Response getAvailableTopUps() {
        String url = getUserUrl() + "products";
        try {

            JSONObject auth = new JSONObject(
                    SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject json = new JSONObject();
            json.put("user", user);
            NetworkUtility.Response res = ConnectionUtil.getResponse(
                    url, json, false, false, BASIC_AUTHENTICATION);

            return res;
        } catch (JSONException e) {
            // Invalid user token
        }

        return null;
    }


    /**
     * Token-only request listing payment methods.
     */
    public NetworkUtility.Response getPaymentTypes() {
        String url = getUserUrl() + "payment/methods";
        try {
            JSONObject auth = new JSONObject(SettingsManager.getInstance().getUserToken());

            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject json = new JSONObject();
            json.put("user", user);
            NetworkUtility.Response res = ConnectionUtil.getResponse(
                    url, json, false, false, BASIC_AUTHENTICATION);

            return res;
        } catch (JSONException e) {
            // Invalid user token
        }

        return null;
    }

    /**
     * All bundle calls share this prefix: the user URL followed by bundle/.
     */
    private static String getBundleBaseUrl() {
        return getUserUrl() + "bundle/";
    }

    private String getABSModuleURL() {
        return BASE_URL + DOMAIN_NAME + "/v2/abs";
    }

    private String getABSModuleV4URL() {
        return BASE_URL + DOMAIN_NAME + "/v4/abs";
    }

    /**
     * Unlike most URLs here, the credits and expiration endpoints do not include the domain name.
     */
    private String getCreditsURL() {
        return BASE_URL + "v3/purchase/getcredits";
    }

    /**
     * Ends with a slash, so callers append a path such as purchase/ directly.
     */
    private String getV3URL() {
        return BASE_URL + DOMAIN_NAME + "/v3/";
    }

    private static String getProfileBaseUrl() {
        return getUserUrl() + "profile/";
    }

    private static String getV1BaseURL() {
        return BASE_URL + "v1/rest/" + DOMAIN_NAME + "/";
    }

    /**
     * Same shape as the v1 URL with v1.5 in the path. login uses it, and doMigrationWork resolves
     * its host.
     */
    private static String getV1Dot5BaseURL() {
        return BASE_URL + "v1.5/rest/" + DOMAIN_NAME + "/";
    }

    private String getExpirationTime() {
        return BASE_URL + "v3/purchase/getexpirationtime";
    }

    /**
     * Reads the customer id from SettingsManager on every call, so URLs follow whatever id is
     * currently stored, including one set by a login that has just run.
     */
    private static String getUserUrl() {
        return getV1BaseURL() + "user/" + SettingsManager.getInstance().getCustomerId() + "/";
    }

    /**
     * The mode comes from ZKConfigHelper's environment flag, not from the isProduction field that
     * the initializers set.
     */
    private String getModeString() {
        String mode;

        mode = ZKConfigHelper.getInstance().isProductionEnv() ? "PRODUCTION" : "SANDBOX";

        return mode;
    }

    /**
     * Builds the nested device description sent as device by login, validation and account calls.
     * Any exception while filling it is swallowed, so callers may get a partly filled object and
     * never an exception.
     */
    private static JSONObject deviceDetailString() {
        SettingsManager sm = SettingsManager.getInstance();
        // The push token is read fresh on each call and labelled with the fixed type gcm.
        String gcmId = sm.getGcmRegistrationId();

        JSONObject deviceDetail = new JSONObject();
        try {
            deviceDetail.put("push",
                    new JSONObject().put("type", "gcm")
                            .put("token", gcmId));
            deviceDetail.put("physical",
                    new JSONObject().put("platform",DEVICE_OS)
                            .put("brand", Build.BRAND)
                            .put("model", Build.MODEL)
                            .put("product", Build.PRODUCT)
                            .put("manufacturer", Build.MANUFACTURER)
                            .put("board", Build.BOARD)
                            .put("device_type", Build.DEVICE));
            deviceDetail.put("os",
                    new JSONObject().put("name", DEVICE_OS)
                            .put("version", Build.VERSION.RELEASE));
            deviceDetail.put("app",
                    new JSONObject().put("name", mAppName)
                            .put("version",mAppVersion));
        } catch (Exception e) {
            // Return whatever could be filled in
        }
        return deviceDetail;
    }

    /**
     * Asks for per-minute rates to all countries. The currency code goes under currencyCode. If
     * the user container cannot be built, the request still goes out with whatever was put before
     * the failure.
     */
    public NetworkUtility.Response getInternationalCallRates(String migrationId, UserContainer userContainer) {
        String method = "getcallpriceperminutetoallcountries";
        String urlString = getV3URL() + "purchase/" + method;
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userContainer", getUserContainer(userContainer));
            jsonData.put("currencyCode", migrationId);
        } catch (JSONException e) {
            // Send whatever could be filled in
        }
        // Unlike the other calls, this passes true as the fourth flag to ConnectionUtil.
        return ConnectionUtil.getResponse(urlString, jsonData, false, true, BASIC_AUTHENTICATION);
    }

    /**
     * Plain GET with basic auth and no user data; it returns whatever JSON ConnectionUtil parses.
     */
    public JSONObject getIdentifyCountryByIpAddress() {
        String urlString = BASE_URL + DOMAIN_NAME + "/v2/signup/identifycountrybyipaddress";
        return ConnectionUtil.httpGetMethod(urlString, BASIC_AUTHENTICATION);
    }

    public JSONObject getSupportedVoiceLanguageList() {
        String urlString = BASE_URL + DOMAIN_NAME + "/v3/signup/getavailablevvlanguages";
        return ConnectionUtil.httpGetMethod(urlString, BASIC_AUTHENTICATION);
    }

    /**
     * Sends no body, only the basic-auth string.
     */
    public NetworkUtility.Response getSupportedCountries() {
        String urlString = BASE_URL + DOMAIN_NAME + "/v2/signup/getsupportedcountries";

        return ConnectionUtil.getResponse(urlString, null, false, false, BASIC_AUTHENTICATION);
    }

    /**
     * Sends a quality rating for one call. It returns true only for HTTP 200; the reply body is
     * not inspected, and a token that fails to parse returns false before any request.
     */
    public boolean sendCallRating(String call_id, int rating) {
        boolean isSuccess = false;
        String customerId = SettingsManager.getInstance().getCustomerId();
        String urlString = getV1BaseURL() + "quality_rating/" + customerId;
        JSONObject jsonData = new JSONObject();
        JSONObject user = new JSONObject();
        // An empty request-property map passed to NetworkUtility, so no extra headers are added.
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject auth = new JSONObject(SettingsManager.getInstance().getUserToken());
            user.put("auth", auth);
            jsonData.put("user", user);
            jsonData.put("call_id", call_id);
            jsonData.put("rating", rating);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        NetworkUtility.Response response = NetworkUtility.getResponse(urlString, BASIC_AUTHENTICATION, jsonData.toString(), map, false);
        if (response == null) {
            return false;
        }

        if (response.responseCode == 200) {
            isSuccess = true;
        }

        return isSuccess;
    }

    private String getAppPackageName() {
        return mAppPackageName;
    }

    /**
     * Posts the prepared address book JSON to the v2 ABS sync endpoint and returns the parsed
     * reply. The body is sent exactly as the caller built it.
     */
    public JSONObject syncAddressBook(JSONObject jsonData, UserContainer userContainer) {
        JSONObject jsonObj = null;
        String urlString = getABSModuleURL() + "/syncaddressbook";

        HashMap<String, String> requestProperties = new HashMap<String, String>();
        requestProperties.put("Content-Encoding", "gzip");
        int length = 0;
        if (jsonData != null)
            length = jsonData.toString().length();
        requestProperties.put("Content-Length", "" + length);

        jsonObj = ConnectionUtil.getJsonFromServer(urlString, BASIC_AUTHENTICATION, jsonData, null, false);
        return jsonObj;
    }

    /**
     * Posts contact data to the v4 ABS endpoint that filters registered users, and returns the
     * parsed reply.
     */
    public JSONObject getListOfPlingmUsers(JSONObject jsonData) {
        JSONObject jsonObj = null;
        String urlString = getABSModuleV4URL() + "/filterregisteredusers";

        HashMap<String, String> requestProperties = new HashMap<String, String>();
        requestProperties.put("Content-Encoding", "gzip");
        int length = 0;
        if (jsonData != null)
            length = jsonData.toString().length();
        requestProperties.put("Content-Length", "" + length);

        jsonObj = ConnectionUtil.getJsonFromServer(urlString, BASIC_AUTHENTICATION, jsonData, null, false);
        return jsonObj;
    }

    /**
     * Builds the legacy userContainer object used by the v3 purchase calls. Only the inner token
     * string is sent, not the whole token JSON.
     */
    private JSONObject getUserContainer(UserContainer userContainer) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("username", userContainer.getUserName());
        jsonObject.put("phoneNumber", userContainer.getPhoneNumber());
        jsonObject.put("type", userContainer.getType());
        jsonObject.put("countryISO", userContainer.getCountryISO());
        // A null token becomes an empty string. Parsing it then throws JSONException, so callers
        // send their body without a userContainer.
        String userToken = userContainer.getUserToken();
        if (userToken == null) {
            userToken = "";
        }
        JSONObject tokenObjc = new JSONObject(userToken);
        // optString yields an empty string when the token JSON has no token key.
        userToken = tokenObjc.optString("token");
        jsonObject.put("userToken", userToken);
        jsonObject.put("password", userContainer.getPassword());
        jsonObject.put("customerId", userContainer.getCustomerId());
        // The customer id is sent under both customerId and userID.
        jsonObject.put("userID", userContainer.getCustomerId());
        return jsonObject;
    }

    /**
     * Sends the user container and currency code to the credits endpoint through the two-argument
     * getJsonFromServer, which takes no basic-auth string here.
     */
    public JSONObject getCredits(String migrationId, UserContainer userContainer) {
        String urlString = getCreditsURL();
        JSONObject jsonData = new JSONObject();

        try {
            jsonData.put("userContainer", getUserContainer(userContainer));
            jsonData.put("currencyCode", migrationId);
        } catch (JSONException e) {
            // Send whatever could be filled in
        }

        return ConnectionUtil.getJsonFromServer(urlString, jsonData);
    }

    /**
     * GET for a nonce under the v1 REST path, with basic auth.
     */
    public JSONObject getNonce() {
        String urlString = getV1BaseURL() + "nonce";
        JSONObject jsonObj = ConnectionUtil.httpGetMethod(urlString, BASIC_AUTHENTICATION);

        return jsonObj;
    }

    /**
     * GET for the server version under the v1 REST path, with basic auth.
     */
    public JSONObject getVersion() {
        String urlString = getV1BaseURL() + "version";
        JSONObject jsonObj =
                ConnectionUtil.httpGetMethod(urlString, BASIC_AUTHENTICATION);

        return jsonObj;
    }

    /**
     * Sends only the user container to the expiration-time endpoint, whose URL comes from the
     * private no-argument overload.
     */
    public JSONObject getExpirationTime(UserContainer userContainer) {
        String urlString = getExpirationTime();
        JSONObject jsonData = null;
        jsonData = new JSONObject();
        try {
            jsonData.put("userContainer", getUserContainer(userContainer));
        } catch (JSONException e) {
            // Send whatever could be filled in
        }

        return ConnectionUtil.getJsonFromServer(urlString, jsonData);
    }

    /**
     * Flat device description for callers that need it; any put failure propagates as
     * JSONException.
     */
    public JSONObject getDeviceContainer() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("platform", getDeviceManufacturer());
        jsonObject.put("model", getDeviceModel());
        jsonObject.put("modelVersion", getDeviceModelVersion());
        jsonObject.put("deviceId", getDeviceID());
        jsonObject.put("OS", DEVICE_OS);
        jsonObject.put("osVersion", getOSVersion());
        return jsonObject;
    }

    /**
     * Starts number validation for a new user by posting to the v1 user endpoint without a user
     * token. The validation type and digit count come from the caller.
     */
    public static NetworkUtility.Response makeCallForValidation(
            String clientApi,
            int digits,
            String publicKey,
            String validationType,
            String name,
            String integrityApiToken,
            String integrityApiError) {
        String url = getV1BaseURL() + "user";
        try {
            JSONObject user = new JSONObject();
            user.put("name", name);
            user.put("phone_number", clientApi);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            jsonObject.put("validation_type", validationType);
            // Exactly one of integrity_token and integrity_error is sent. The token wins whenever
            // it is non-empty; otherwise the error text is sent, and it is dropped too if it is
            // null.
            if (integrityApiToken == null || integrityApiToken.isEmpty()) {
                jsonObject.put("integrity_error", integrityApiError);
            } else {
                jsonObject.put("integrity_token", integrityApiToken);
            }
            jsonObject.put("device", deviceDetailString());
            jsonObject.put("digits", digits);
            jsonObject.put("device_id", getDeviceID());

            NetworkUtility.Response response = ConnectionUtil.getResponse(
                    url, jsonObject, false, false, BASIC_AUTHENTICATION);
            return response;
        } catch (JSONException e) {
            // Request body could not be built
        }
        return null;
    }

    /**
     * Creates an account on the same endpoint as makeCallForValidation, but fixes validation_type
     * to auto and adds the country code and language.
     */
    public static NetworkUtility.Response createAccount(
            String internalNumber,
            String countryIso,
            String name,
            int digits,
            String integrityApiToken,
            String integrityApiError) {
        String url = getV1BaseURL() + "user";
        try {
            JSONObject user = new JSONObject();
            user.put("name", name);
            user.put("phone_number", internalNumber);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            jsonObject.put("digits", digits);
            jsonObject.put("validation_type", "auto");
            jsonObject.put("device_id", getDeviceID());
            jsonObject.put("language", Locale.getDefault().toString());
            jsonObject.put("country_code", countryIso);
            jsonObject.put("device", deviceDetailString());
            // Same rule as in makeCallForValidation: a non-empty integrity token is sent,
            // otherwise the error text.
            if (integrityApiToken == null || integrityApiToken.isEmpty()) {
                jsonObject.put("integrity_error", integrityApiError);
            } else {
                jsonObject.put("integrity_token", integrityApiToken);
            }
            // Always tells the server that the SMS Retriever flow is in use.
            jsonObject.put("use_sms_retriever", true);

            NetworkUtility.Response response = ConnectionUtil.getResponse(
                    url, jsonObject, false, false, BASIC_AUTHENTICATION);
            return response;
        } catch (JSONException e) {
            // Request body could not be built
        }
        return null;
    }

    /**
     * Submits a validation code for the number in the path. It needs no user token, so it can run
     * before login.
     */
    public static NetworkUtility.Response validatingCode(
            String clientApi, String validationCode, String validationType) {
        String url = getV1BaseURL() + "validate/" + clientApi;
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("validation_code", validationCode);
            jsonObject.put("validation_type", validationType);
            jsonObject.put("device", deviceDetailString());
            jsonObject.put("device_id", getDeviceID());

            return ConnectionUtil.getResponse(
                    url, jsonObject, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Request body could not be built
        }
        return null;
    }

    /**
     * Registers an email by PUT to the user's email resource. It uses the customer id and token
     * passed in rather than the stored ones. It returns null when the token cannot be parsed or
     * the request yields no response.
     */
    public static NetworkUtility.Response registerEmail(String email, String phoneNumber, String customerId, int digits, String userToken) {
        String url = getV1BaseURL() + "user/" + customerId + "/email";
        NetworkUtility.Response res = null;
        try {
            JSONObject auth = new JSONObject(userToken);
            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject json = new JSONObject();
            user.put("email", email);
            json.put("user", user);
            json.put("digits", digits);
            json.put("validation_type", "email");
            json.put("device_id", getDeviceID());
            json.put("language", Locale.getDefault().toString());
            json.put("device", deviceDetailString());
            // PUT through ConnectionUtil, like changeMobileNumber, with validation_type fixed to
            // email.
            res = ConnectionUtil.getPutResponse(url, json, false, false, BASIC_AUTHENTICATION);

            return res;
        } catch (JSONException e) {
            // Invalid user token
        }

        return res;
    }

    /**
     * Sets the static URL, domain and auth state from an explicit environment, an optional port,
     * an optional lab host and an optional custom URL. It then starts the migration check. Every
     * request method depends on this or on initialize having run first.
     */
    public static void initializeV1(String domain, String apiKey, String secretKey,
                                    ZKEnvironment zkEnvironment, String portNumber, String labUrl,
                                    String customUrl) {
        String trimmedDomainName = domain;
        // Base-class setup runs before any static field here is assigned.
        AbstractWebApiClient.init();
        // Only Production sets the flag; other environments leave any earlier value of
        // isProduction unchanged.
        if (zkEnvironment == ZKEnvironment.Production) {
            isProduction = true;
        }
        // Cleared first, so a failure later in this method cannot leave a URL from an earlier
        // environment.
        BASE_URL = "";
        DOMAIN_NAME = domain;
        BASIC_AUTHENTICATION = apiKey + ":" + secretKey;

        // The trimmed name is the part before the first dot: a.b.c gives a, and a name without a
        // dot is kept whole.
        if (domain.contains(".")) {
            String[] parts = domain.split("[.]");

            if (parts != null && parts.length > 0) {
                trimmedDomainName = parts[0];
            }
        }
        DOMAIN_TRIM_NAME = trimmedDomainName;

        // A custom URL overrides all environment and domain rules, and portNumber is ignored on
        // this path.
        if(!TextUtils.isEmpty(customUrl)) {
            customUrl = customUrl.toLowerCase();
            String finalUrl = customUrl;
            if(!finalUrl.contains(":")) {
                finalUrl = customUrl + ":443";
            }
            if(!finalUrl.startsWith("http")) {
                finalUrl = "https://" + finalUrl;
            }

            finalUrl = finalUrl + "/";
            BASE_URL = finalUrl;
            // Returns early, so the environment switch below never runs for a custom URL.
            checkForMigration();
            return;
        }

        // Default port; each case below sets it again, and a non-empty portNumber replaces it at
        // the end.
        String urlToAppend = "443";
        // In production, most listed domains and the default case use the production prefix joined
        // to the trimmed domain name on port 443. A few listed domains instead share one fixed
        // host with port 8650, and that host does not include the domain name.
        if (zkEnvironment == ZKEnvironment.Production) {

            switch (domain) {

                case "j685uo3f04ke.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";
                    urlToAppend = "443";
                    break;
                case "fmbd7rrqt43i.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";
                    urlToAppend = "443";
                    break;

                case "iuuz34964v1i.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";
                    urlToAppend = "443";
                    break;
                case "cgdm9iodj5ei.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";
                    urlToAppend = "443";
                    break;

                case "iqz6w9l29twa.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    urlToAppend = "8650";
                    break;

                case "cbrxbrjd4j5p.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";
                    urlToAppend = "443";
                    break;

                case "ot3cbdic4i52.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    urlToAppend = "8650";
                    break;

                case "test.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";

                    urlToAppend = "443";
                    break;
                case "tqvnocfyl9hx.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";

                    urlToAppend = "443";
                    break;
                case "h1cclpfr4v9j.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";

                    urlToAppend = "443";
                    break;
                case "blfkfmne406w.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";

                    urlToAppend = "443";
                    break;
                case "cfjfqez6w8jx.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";

                    urlToAppend = "443";
                    break;
                case "sikgl8zt0jb9.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    urlToAppend = "8650";
                    break;

                case "jcvhzwrekz4v.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    urlToAppend = "8650";
                    break;

                case "e0344hsqgylt.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    urlToAppend = "8650";
                    break;

                default:
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";

                    urlToAppend = "443";
                    break;
            }
        } else {

            // The host label comes from the environment: qa, lab or stage, followed by a dash and
            // the trimmed name. Any other environment uses the bare label stage, which contains no
            // domain part.
            String urlSuffix;
            switch (zkEnvironment) {
                case QA:
                    urlSuffix = "qa-" + trimmedDomainName;
                    break;
                case Lab:
                    urlSuffix = "lab-" + trimmedDomainName;
                    if (!TextUtils.isEmpty(labUrl)) {
                        // A non-empty lab URL replaces the whole label, so the host is built from
                        // labUrl instead of lab- plus the trimmed name.
                        urlSuffix = labUrl;
                    }
                    break;
                case Stage:
                    urlSuffix = "stage-" + trimmedDomainName;
                    break;

                default:
                    urlSuffix = "stage";
                    break;
            }

            // Outside production, most domains use the environment label built above; the same few
            // domains as in production still map to the fixed host on port 8650.
            switch (domain) {

                case "j685uo3f04ke.zalteria.com":
                    BASE_URL = "https://" + "as-" + urlSuffix
                            + ".voip-api.example:";
                    urlToAppend = "443";
                    break;

                case "iuuz34964v1i.zalteria.com":
                    BASE_URL = "https://" + "as-" + urlSuffix
                            + ".voip-api.example:";
                    urlToAppend = "443";
                    break;
                case "cgdm9iodj5ei.zalteria.com":
                    BASE_URL = "https://" + "as-" + urlSuffix
                            + ".voip-api.example:";
                    urlToAppend = "443";
                    break;
                case "cfjfqez6w8jx.zalteria.com":
                    BASE_URL = "https://" + "as-" + urlSuffix
                            + ".voip-api.example:";

                    urlToAppend = "443";
                    break;
                case "h1cclpfr4v9j.zalteria.com":
                    BASE_URL = "https://" + "as-" + urlSuffix
                            + ".voip-api.example:";

                    urlToAppend = "443";
                    break;
                case "fmbd7rrqt43i.zalteria.com":
                    BASE_URL = "https://" + "as-" + urlSuffix
                            + ".voip-api.example:";

                    urlToAppend = "443";
                    break;
                case "blfkfmne406w.zalteria.com":
                    BASE_URL = "https://" + "as-" + urlSuffix
                            + ".voip-api.example:";

                    urlToAppend = "443";
                    break;
                case "iqz6w9l29twa.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    urlToAppend = "8650";
                    break;

                case "cbrxbrjd4j5p.zalteria.com":
                    BASE_URL = "https://" + "as-" + urlSuffix
                            + ".voip-api.example:";
                    urlToAppend = "443";
                    break;

                case "ot3cbdic4i52.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    urlToAppend = "8650";
                    break;

                case "sikgl8zt0jb9.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    urlToAppend = "8650";
                    break;

                case "jcvhzwrekz4v.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    urlToAppend = "8650";
                    break;
                case "e0344hsqgylt.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    urlToAppend = "8650";
                    break;

                case "test.zalteria.com":
                    BASE_URL = "https://" + "as-" + urlSuffix
                            + ".voip-api.example:";

                    urlToAppend = "443";
                    break;
                case "tqvnocfyl9hx.zalteria.com":
                    BASE_URL = "https://" + "as-" + urlSuffix
                            + ".voip-api.example:";

                    urlToAppend = "443";
                    break;
                default:
                    BASE_URL = "https://" + "as-" + urlSuffix
                            + ".voip-api.example:";

                    urlToAppend = "443";
                    break;
            }
        }
        String finalString = !TextUtils.isEmpty(portNumber) ? portNumber : urlToAppend;
        BASE_URL = BASE_URL + finalString + "/";
        // Runs only after BASE_URL is complete, because the migration check resolves a host taken
        // from it.
        checkForMigration();
    }

    /**
     * Older initializer that takes a production flag instead of an environment. It reads the
     * custom URL from ZKConfigHelper and offers no port override or lab host.
     */
    public static void initialize(String domain, String apiKey, String secretKey,
                                  boolean isProduction) {
        String trimmedDomainName = domain;
        AbstractWebApiClient.init();
        // Unlike initializeV1, this sets the flag both ways.
        WebApiClientV2.isProduction = isProduction;
        DOMAIN_NAME = domain;
        BASIC_AUTHENTICATION = apiKey + ":" + secretKey;

        if (domain.contains(".")) {
            String[] parts = domain.split("[.]");

            if (parts != null && parts.length > 0) {
                trimmedDomainName = parts[0];
            }
        }
        DOMAIN_TRIM_NAME = trimmedDomainName;

        String url = "443";
        // The custom URL is used as given, without the lowercasing that initializeV1 applies, and
        // then follows the same port and scheme rules.
        String customUrl = ZKConfigHelper.getInstance().getCustomUrl();
        if(!TextUtils.isEmpty(customUrl)) {
            String finalUrl = customUrl;
            if(!finalUrl.contains(":")) {
                finalUrl = customUrl + ":443";
            }
            if(!finalUrl.startsWith("http")) {
                finalUrl = "https://" + finalUrl;
            }

            finalUrl = finalUrl + "/";
            BASE_URL = finalUrl;
            checkForMigration();
            return;
        }

        // The production branch maps domains the same way as in initializeV1: the production
        // prefix on 443, or the fixed host on 8650.
        if(isProduction) {
            switch (domain) {

                case "j685uo3f04ke.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";
                    url = "443";
                    break;
                case "fmbd7rrqt43i.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";

                    url = "443";
                    break;
                case "iuuz34964v1i.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";
                    url = "443";
                    break;
                case "cgdm9iodj5ei.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";
                    url = "443";
                    break;
                case "iqz6w9l29twa.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    url = "8650";
                    break;
                case "tqvnocfyl9hx.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";

                    url = "443";
                    break;
                case "cbrxbrjd4j5p.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";
                    url = "443";
                    break;
                case "h1cclpfr4v9j.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";

                    url = "443";
                    break;
                case "blfkfmne406w.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";

                    url = "443";
                    break;
                case "ot3cbdic4i52.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    url = "8650";
                    break;
                case "test.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";

                    url = "443";
                    break;
                case "sikgl8zt0jb9.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    url = "8650";
                    break;
                case "jcvhzwrekz4v.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    url = "8650";
                    break;
                case "e0344hsqgylt.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    url = "8650";
                    break;
                default:
                    BASE_URL = "https://" + "as-prod-" + trimmedDomainName
                            + ".voip-api.example:";

                    url = "443";
                    break;
            }
        } else { //Sandbox server
            // The sandbox branch always uses the qa prefix with the trimmed name, except for the
            // domains mapped to the fixed host on 8650.
            switch (domain) {

                case "j685uo3f04ke.zalteria.com":
                    BASE_URL = "https://" + "as-qa-" + trimmedDomainName
                            + ".voip-api.example:";
                    url = "443";
                    break;
                case "iuuz34964v1i.zalteria.com":
                    BASE_URL = "https://" + "as-qa-" + trimmedDomainName
                            + ".voip-api.example:";
                    url = "443";
                    break;
                case "cgdm9iodj5ei.zalteria.com":
                    BASE_URL = "https://" + "as-qa-" + trimmedDomainName
                            + ".voip-api.example:";
                    url = "443";
                    break;
                case "iqz6w9l29twa.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    url = "8650";
                    break;
                case "cbrxbrjd4j5p.zalteria.com":
                    BASE_URL = "https://" + "as-qa-" + trimmedDomainName
                            + ".voip-api.example:";
                    url = "443";
                    break;
                case "h1cclpfr4v9j.zalteria.com":
                    BASE_URL = "https://" + "as-qa-" + trimmedDomainName
                            + ".voip-api.example:";

                    url = "443";
                    break;
                case "blfkfmne406w.zalteria.com":
                    BASE_URL = "https://" + "as-qa-" + trimmedDomainName
                            + ".voip-api.example:";

                    url = "443";
                    break;
                case "ot3cbdic4i52.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    url = "8650";
                    break;
                case "test.zalteria.com":
                    BASE_URL = "https://" + "as-qa-" + trimmedDomainName
                            + ".voip-api.example:";

                    url = "443";
                    break;
                case "tqvnocfyl9hx.zalteria.com":
                    BASE_URL = "https://" + "as-qa-" + trimmedDomainName
                            + ".voip-api.example:";

                    url = "443";
                    break;
                case "sikgl8zt0jb9.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    url = "8650";
                    break;
                case "jcvhzwrekz4v.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    url = "8650";
                    break;
                case "e0344hsqgylt.zalteria.com":
                    BASE_URL = "https://" + "media.partner-voice.example:";
                    url = "8650";
                    break;

                case "cfjfqez6w8jx.zalteria.com":
                    BASE_URL = "https://" + "as-qa-" + trimmedDomainName
                            + ".voip-api.example:";

                    url = "443";
                    break;
                case "fmbd7rrqt43i.zalteria.com":
                    BASE_URL = "https://" + "as-qa-" + trimmedDomainName
                            + ".voip-api.example:";

                    url = "443";
                    break;


                default:
                    BASE_URL = "https://" + "as-qa-" + trimmedDomainName
                            + ".voip-api.example:";

                    url = "443";
                    break;
            }
        }
        // Logged before the port and trailing slash are appended, so the log line ends with a
        // colon.
        ZKLog.d(TAG, "Base url : " + BASE_URL);
        BASE_URL = BASE_URL + url + "/";
        checkForMigration();
    }

    /**
     * Sends invitations to the given contacts; each string in the list becomes one entry of the
     * recipients array.
     */
    public static NetworkUtility.Response invite(List<String> contacts) {
        String url = getUserUrl() + "invite";
        try {
            JSONArray arrayOfContacts = new JSONArray(contacts);
            JSONObject auth = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject user = new JSONObject();
            user.put("auth", auth);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            jsonObject.put("recipients", arrayOfContacts);

            return ConnectionUtil.getResponse(url, jsonObject,
                    false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
            // Invalid user token
        }

        return null;
    }

    /**
     * Wraps the inherited app name and version in a small object.
     */
    private JSONObject getAppContainer() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        String appName = getAppName();
        String appVersion = getAppVersion();

        jsonObject.put("appName", appName);
        jsonObject.put("appVersion", appVersion);

        return jsonObject;
    }

    /**
     * Skips the check for users who still need to register. Otherwise it runs doMigrationWork on a
     * new thread, because that work does a blocking DNS lookup, and calls forceLogin when it
     * reports that a resync was prepared.
     */
    public static void checkForMigration() {
        if (ZKAccountManagerImpl.getInstance().userNeedsRegistration()) {
            // No migration check for users that are not registered yet
            return;
        }
        // A plain new thread is started on every call. Two initializations in a row can therefore
        // run two checks at once, and the completeSync flag is what keeps the resync to one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean accountNeedsLogin = doMigrationWork();
                if (accountNeedsLogin) {
                    ZKAccountManagerImpl.getInstance().forceLogin();
                }
            }
        }).start();
    }

    /**
     * Resolves the host of the v1.5 base URL and compares the resulting address with the
     * configured migration prefix. On a match, it prepares a complete contact sync once, sets
     * completeSync, and returns true so the caller forces a login. It returns false in every other
     * case, including lookup failures.
     */
    public static boolean doMigrationWork() {
        boolean isMigrationWorkDone = false;
        SettingsManager settingsManager = SettingsManager.getInstance();

        // Once completeSync is true, the method does nothing and returns false, so the resync
        // happens at most once per stored setting.
        if (!settingsManager.fetchBoolean("completeSync")) {
            String v1BaseUrl = getV1Dot5BaseURL();

            // Without a migration config the method returns before any network lookup.
            if (ZKConfigHelper.getInstance().getBaseUrlMigration() == null) {
                // No migration config available
                return isMigrationWorkDone;
            }

            URL url;
            try {
                url = new URL(v1BaseUrl);
                // Blocking DNS lookup of the API host; UnknownHostException is caught below and
                // ends the method with false.
                InetAddress inetAddress = InetAddress.getByName(url.getHost());
                if (inetAddress != null) {
                    String currentIp = inetAddress.getHostAddress();
                    if (!TextUtils.isEmpty(currentIp)) {
                        if (ZKConfigHelper.getInstance().getBaseUrlMigration() != null
                                && ZKConfigHelper.getInstance().getBaseUrlMigration().hasMigration()) {
                            String migrationIpAddress =
                                    ZKConfigHelper.getInstance().getBaseUrlMigration().toUrl();
                            // The match is a prefix test on the address text, so the configured
                            // value may be a full address or its leading part. completeSync is
                            // checked again so a run that has already set it does not prepare a
                            // second sync.
                            if (!TextUtils.isEmpty(migrationIpAddress)
                                    && currentIp.startsWith(migrationIpAddress)
                                    && !settingsManager.fetchBoolean("completeSync")) {
                                // Server host now resolves to the migration address: resync all contacts once
                                ContactsSyncManager.getInstance().prepareForCompleteContactSync();
                                // Stored right after preparing the sync, so later calls stop at
                                // the first check in this method.
                                settingsManager.commitBoolean("completeSync", true);
                                isMigrationWorkDone = true;
                            }
                        }

                        // The resolved address is saved on each successful lookup, whether or not
                        // it matched.
                        settingsManager.saveString("current_ip", currentIp);
                    }
                }
            } catch (UnknownHostException e) {
                // Lookup and URL failures are only printed; the method still returns false and no
                // login is forced.
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return isMigrationWorkDone;
    }
}
