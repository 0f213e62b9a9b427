package com.zalteria.sdk.android.internal.common.webapi;

import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.NetworkUtility.Response;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionUtil {
    private static final String TAG = "ConnectionUtil";
    private static final boolean DBG = false;
    private static final boolean VDBG_CONTENT = false;

    /**
     * All three timeouts are 60,000 ms (60 seconds).
     */
    public static final int TIMEOUT_TCP_CONNECTION = 1000 * 60;
    public static final int TIMEOUT_CONN_MGR_CONNECTION = 1000 * 60;
    public static final int TIMEOUT_SOCKET_CONNECTION = 1000 * 60;

    /**
     * Connects to server by invoking GET method and returns response content in
     * Json format.
     *
     * @param url   Specifies URL to server.
     * @return Returns <code>JSONObject</code> and returns <code>null</code>
     * when response code is not
     * <code>HttpStatus.SC_OK</code>.
     */
    public static JSONObject httpGetMethod(String url) {
        // Authenticates with WebApiClientV2's basic auth string, read at call time.
        return httpGetMethod(url, WebApiClientV2.getBasicAuthString());
    }

    /**
     * Connects to server by invoking GET method and returns response content in
     * Json format.
     *
     * @param url       Specifies URL to server.
     * @param basicAuth Specifies user for which basicAuth should be used.
     * @return Returns <code>JSONObject</code> and returns <code>null</code>
     * when response code is not
     * <code>HttpStatus.SC_OK</code>.
     */
    public static JSONObject httpGetMethod(String url, String basicAuth) {
        // No body is sent, and the unicode and SSL-toggle flags are off.
        return getJsonFromServer(url, null, false, false, basicAuth);
    }

    /**
     * @param url       Specifies URL to server.
     * @param params    Specifies JSON body sent to the server.
     * @return Returns <code>JSONObject</code> and returns <code>null</code>
     * when response code is not
     * <code>HttpStatus.SC_OK</code>.
     */
    public static JSONObject getJsonFromServer(String url, JSONObject params, boolean isUnicode, boolean isToggleSSL) {
        return getJsonFromServer(url, params, isUnicode, isToggleSSL, WebApiClientV2.getBasicAuthString());
    }

    public static JSONObject getJsonFromServer(String url,
                                               JSONObject params, String basicAuth) {
        return getJsonFromServer(url, params, false, false, basicAuth);
    }

    /**
     * @param url    Specifies URL to server.
     * @param params Specifies JSON body sent to the server.
     * @return Returns <code>JSONObject</code> and returns <code>null</code>
     * when response code is not
     * <code>HttpStatus.SC_OK</code>.
     */
    public static JSONObject getJsonFromServer(String url, JSONObject params) {
        return getJsonFromServer(url, params, false, false);
    }

    /**
     * Returns null for a null response, any status other than 200, a null body, or a body that is
     * not a JSON object, so callers cannot tell these cases apart.
     */
    public static JSONObject getJsonFromServer(String url,
                                               JSONObject jsonObj, boolean isUnicode, boolean isToggleSSL,
                                               String basicAuth) {

        // A null jsonObj sends no body.
        String jsonBody = jsonObj != null ? jsonObj.toString() : null;

        Response response = NetworkUtility.getResponse(url, basicAuth, jsonBody, null, isToggleSSL);
        if (response != null && response.responseCode == 200) {
            if (response.responseValue != null) {
                try {
                    return new JSONObject(response.responseValue);
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public static JSONObject getJsonFromServer(String url, String basicAuth,
                                               JSONObject jsonObj, HashMap<String, String> headerFieldMap,
                                               boolean isToggleSSL) {

        String jsonBody = jsonObj != null ? jsonObj.toString() : null;

        // Same rules as the overload above, but the caller can add header fields.
        Response response = NetworkUtility.getResponse(url, basicAuth, jsonBody, headerFieldMap, isToggleSSL);
        if (response != null && response.responseCode == 200) {
            if (response.responseValue != null) {
                try {
                    return new JSONObject(response.responseValue);
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the raw Response, so callers can see status codes other than 200.
     */
    public static Response getResponse(String url, JSONObject jsonObj,
                                       boolean isUnicode, boolean isToggleSSL, String basicAuth) {
        String jsonBody = jsonObj != null ? jsonObj.toString() : null;
        return NetworkUtility.getResponse(url, basicAuth, jsonBody, null, isToggleSSL);
    }

    public static Response getPutResponse(String url, JSONObject jsonObject,
                                          boolean isUnicode,
                                          boolean isToggleSSL, String basicAuth) {
        String jsonBody = jsonObject != null ? jsonObject.toString() : null;

        return NetworkUtility.getPutResponse(url, basicAuth, jsonBody, null, isToggleSSL);
    }

    /**
     * params must not be null. Asks for HTML instead of JSON and turns the SSL toggle on. Returns
     * the body only on status 200, otherwise null.
     */
    public static String httpPostMethodForHtmlResponse(String url, JSONObject params) {

        HashMap<String, String> headerFieldMap = new HashMap<String, String>();

        headerFieldMap.put("Accept", "text/html");

        Response response = NetworkUtility.getResponse(url, WebApiClientV2.getBasicAuthString(), params.toString(), headerFieldMap, true);

        if (response != null && response.responseCode == 200) {
            return response.responseValue;
        }
        return null;
    }


    public static String getC2DMMethod(String url, String host,
                                       String basicAuth) {

        HashMap<String, String> headerFieldMap = new HashMap<String, String>();
        // Sends the given host as the Host header, which may differ from the host in the URL.
        headerFieldMap.put("Host", host);

        Response response = NetworkUtility.getResponse(url, basicAuth, null, headerFieldMap, false);

        if (response != null && response.responseCode == 200) {

            return response.responseValue;
        }
        return null;
    }

}
