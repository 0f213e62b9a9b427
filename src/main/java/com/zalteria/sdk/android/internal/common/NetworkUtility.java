package com.zalteria.sdk.android.internal.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;
import androidx.core.os.LocaleListCompat;

import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.util.BroadcastUtil;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class NetworkUtility {
    private static final String TAG = "NetworkUtility";
    private static final boolean DBG = false;
    private static final String EXTERNAL_SERVER_FOR_PING_TEST = "http://m.google.com";
    private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";

    // timeout used for connection.
    private static final int CONNECTION_TIMEOUT = 10 * 1000;

    // timeout used for operation.
    private static final int OPERATION_TIMEOUT = 30 * 1000;

    private static final String CONTENT_TYPE_HEADER = "Content-Type";

    private static final String UTF8_CHARSET = "UTF-8";

    /**
     * Method to get all data from the server and change it to string.
     *
     * @param input        InputStream to be converted.
     * @param isCompressed True if compression enabled in headers, False otherwise.
     * @return data
     */
    private static String convertStreamToString(InputStream input, boolean isCompressed)
            throws IOException {
        if (input == null) {
            // A missing stream yields an empty string, never null.
            return "";
        }
        // decompress if the stream is gzip encoded.
        InputStream inputStreamUpdated;
        if (isCompressed) {
            inputStreamUpdated = new GZIPInputStream(input);
        } else {
            inputStreamUpdated = input;
        }

        BufferedReader readerArray = null;
        try {
            // to read data using Readers.
            readerArray =
                    new BufferedReader(new InputStreamReader(inputStreamUpdated, "UTF-8"));
            String lineValue;
            StringBuilder builderValue = new StringBuilder();

            /*
             * Data is appended in lines and each line is separated from one
             * another by "\n".
             */
            while ((lineValue = readerArray.readLine()) != null) {
                // Every line, the last one included, gets a trailing "\n", and "\r\n" endings
                // become "\n". For example, "a\r\nb" becomes "a\nb\n".
                builderValue.append(lineValue).append("\n");
            }

            return builderValue.toString();
        } finally {
            if (readerArray != null)
                readerArray.close();
            inputStreamUpdated.close();
            // When the stream was wrapped for gzip, the raw stream is closed as well.
            if (isCompressed)
                input.close();
        }
    }

    /**
     * Method to create the Authentication Header data.
     *
     * @param auth authentication data.
     * @return Authentication header string.
     */
    private static String createAuthenticationHeader(String auth) {

        // Uses the URL-safe Base64 alphabet ('-' and '_') with padding and no line breaks. For
        // example, "user:pw" becomes "Basic dXNlcjpwdw==".
        return "Basic " + Base64.encodeToString(auth.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static NetworkInfo getActivityNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }

        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return null;
        }

        return cm.getActiveNetworkInfo();
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        if (context == null) {
            return null;
        }

        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /***
     * Returns the name of the current active network
     *
     * @param context A valid context object is necessary to get connectivity system service.
     * @return The type name of the active network, or null if context is null or there is no
     * active network.
     */

    public static String getCurrentNetworkMode(Context context) {
        if (context == null) {
            return null;
        }

        String networkType = null;
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return null;
        }

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) {
            return null;
        }

        networkType = networkInfo.getTypeName();
        return networkType;

    }

    /**
     * Method to get HTTP response object.
     *
     * @param spec        URL
     * @param attachments credentials for the Basic Authorization header.
     * @param bodyData    body data.
     * @param headers     additional request headers.
     * @return HttpURLConnection object.
     */
    public static HttpURLConnection getHttpUrlConnection(String spec, String attachments,
                                                         String bodyData, HashMap<String, String> headers) {
        HttpURLConnection connectionNew = null;

        try {
            // create Connection to the server.
            URL url = new URL(spec);

            // open connection to the server using the URL.
            connectionNew = (HttpURLConnection) url.openConnection();

            // set proper HTTP operations POST/GET.
            if (TextUtils.isEmpty(bodyData)) {
                // A null or empty body means GET. Any other body means POST with output enabled.
                connectionNew.setRequestMethod("GET");
            } else {
                connectionNew.setDoOutput(true);
                connectionNew.setRequestMethod("POST");
            }

            connectionNew.setRequestProperty(CONTENT_TYPE_HEADER, "application/json");
            connectionNew.setRequestProperty("Accept-Charset", "utf-8");
            connectionNew.setRequestProperty("Accept", "application/json");
            // The value looks like "en-US;q=1" on API 24 and above, or "en;q=1" below that.
            connectionNew.setRequestProperty("Accept-Language", getLanguage() + ";q=1");
            connectionNew.setRequestProperty("Device-ID", WebApiClientV2.getDeviceID());
            connectionNew.setRequestProperty("user-agent", getUserAgent());
            connectionNew.setRequestProperty("App-Ver", WebApiClientV2.getAppVersion());
            connectionNew.setRequestProperty("App-ID",
                    ZKConfigHelper.getInstance().getAppId());
            // Caller headers are applied after the defaults, so they replace any default with the
            // same name, such as "Accept". The Authorization header is set afterwards and wins
            // over a caller-supplied one.
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connectionNew.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // create authentication header value
            if (attachments != null) {
                String auth =
                        createAuthenticationHeader(attachments);
                connectionNew.setRequestProperty("Authorization", auth);
            }

            // disable caches and redirects if there is a body
            if (!TextUtils.isEmpty(bodyData)) {
                // Caching is turned off and redirects are not followed only when a body is sent. A
                // GET keeps the connection defaults.
                connectionNew.setUseCaches(false);
                connectionNew.setInstanceFollowRedirects(false);
            }

            // Connect and read both use OPERATION_TIMEOUT, which is 30,000 ms.
            connectionNew.setConnectTimeout(OPERATION_TIMEOUT);
            connectionNew.setReadTimeout(OPERATION_TIMEOUT);
            connectionNew.connect();
            if (TextUtils.isEmpty(bodyData)) {
                return connectionNew;
            } else {
                OutputStream writerData = null;
                try {
                    writerData = connectionNew.getOutputStream();
                    // getBytes() uses the platform default charset, which is UTF-8 on Android.
                    writerData.write(bodyData.getBytes());
                } finally {
                    if (writerData != null) {
                        try {
                            writerData.close();
                        } catch (IOException ioe) {
                            // ignore
                        }
                    }
                }
            }
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
        } catch (SSLHandshakeException e2) {
            // Only TLS handshake and peer-verification failures broadcast TLSConnectionFailed.
            // Every other failure is just printed.
            showTLSError();
        } catch (SSLPeerUnverifiedException e) {
            showTLSError();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        }

        // After a caught failure the connection object is still returned, even though it may never
        // have connected. The result is null only if the URL could not be created or opened.
        // Callers find out about the failure when they read the response.
        return connectionNew;
    }

    private static String getLanguage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            List<Locale> locales = getPreferredLocaleList();
            if (locales == null || locales.size() == 0) {
                return Locale.getDefault().getLanguage();
            } else {
                // The first preferred locale is sent as a BCP 47 tag.
                return locales.get(0).toLanguageTag();
            }
        } else {
            return Locale.getDefault().getLanguage();
        }
    }

    /***
     * Returns the networkType from a given NetworkInfo object. NetworkType can only be one of the
     * enum values of {@link ZalteriaNetworkType}
     *
     * @param context A valid context object is necessary to get telephony system service.
     * @param info    {@link NetworkInfo} object associated with the current connection state.
     * @return A enum value {@link ZalteriaNetworkType} . ZalteriaNetworkType.TYPE_NONE if context or info
     * is null.
     */

    public static ZalteriaNetworkType getNetworkTypefromInfo(Context context, NetworkInfo info) {

        // GPRS is the fallback. It covers mobile networks without READ_PHONE_STATE and any
        // connection type not listed below.
        ZalteriaNetworkType zalteriaNetworkType = ZalteriaNetworkType.TYPE_GPRS;
        if (context == null || info == null) {
            return ZalteriaNetworkType.TYPE_NONE;
        }

        //If Handset is connected to any Wifi Network, the networkType is Wifi.
        //If connected to a mobile network and READ_PHONE_STATE permissions are granted,
        //TelephonyManager's getNetworkType function is called to return the exact network type.
        //If permissions are not granted, the network type will be GPRS
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                zalteriaNetworkType = ZalteriaNetworkType.TYPE_WIFI;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                // The permission is checked on the SDK application context, not on the context
                // passed in.
                if (PermissionHelper.hasReadPhoneStatePermission(ZalteriaSDK
                        .getApplicationContext())) {
                    int subType = ((TelephonyManager) context.getSystemService
                            (Context.TELEPHONY_SERVICE)).getNetworkType();

                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            zalteriaNetworkType = ZalteriaNetworkType.TYPE_GPRS;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            zalteriaNetworkType = ZalteriaNetworkType.TYPE_EDGE;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            zalteriaNetworkType = ZalteriaNetworkType.TYPE_4G;
                            break;
                        // Every other subtype, including unknown ones, is reported as 3G.
                        default:
                            zalteriaNetworkType = ZalteriaNetworkType.TYPE_3G;
                            break;
                    }

                }
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                zalteriaNetworkType = ZalteriaNetworkType.TYPE_ETHERNET;
                break;
            default:
                zalteriaNetworkType = ZalteriaNetworkType.TYPE_GPRS;
                break;
        }

        return zalteriaNetworkType;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static List<Locale> getPreferredLocaleList() {
        // Uses the adjusted default list, so the process default locale comes first.
        LocaleListCompat localeListCompat = LocaleListCompat.getAdjustedDefault();
        List<Locale> locales = new ArrayList<>();
        for (int i = 0; i < localeListCompat.size(); i++) {
            locales.add(localeListCompat.get(i));
        }
        return locales;
    }

    public static HttpURLConnection getPutHttpUrlConnection(String spec, String attachments,
                                                            String bodyData, HashMap<String, String> headers) {
        HttpURLConnection connectionNew = null;

        try {
            // create Connection to the server.
            URL url = new URL(spec);

            // open connection to the server using the URL.
            connectionNew = (HttpURLConnection) url.openConnection();

            // Unlike the POST/GET path, TLS failures here are not broadcast. They land in the
            // IOException branch.
            connectionNew.setRequestMethod("PUT");
            connectionNew.setRequestProperty(CONTENT_TYPE_HEADER, "application/json");

            connectionNew.setRequestProperty("Accept-Charset", "utf-8");
            connectionNew.setRequestProperty("Accept", "application/json");
            connectionNew.setRequestProperty("Accept-Language", getLanguage() + ";q=1");
            connectionNew.setRequestProperty("Device-ID", WebApiClientV2.getDeviceID());
            connectionNew.setRequestProperty("user-agent", getUserAgent());
            connectionNew.setRequestProperty("App-Ver", WebApiClientV2.getAppVersion());
            connectionNew.setRequestProperty("App-ID",
                    ZKConfigHelper.getInstance().getAppId());

            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connectionNew.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // create authentication header value
            if (attachments != null) {
                String auth =
                        createAuthenticationHeader(attachments);
                connectionNew.setRequestProperty("Authorization", auth);
            }

            // disable caches and redirects if there is a body
            if (!TextUtils.isEmpty(bodyData)) {
                connectionNew.setDoOutput(true);
                connectionNew.setUseCaches(false);
                connectionNew.setInstanceFollowRedirects(false);
            }

            connectionNew.setConnectTimeout(OPERATION_TIMEOUT);
            connectionNew.setReadTimeout(OPERATION_TIMEOUT);
            connectionNew.connect();

            if (TextUtils.isEmpty(bodyData)) {
                return connectionNew;
            } else {
                OutputStream writerData = null;
                try {
                    writerData = connectionNew.getOutputStream();
                    writerData.write(bodyData.getBytes());
                } finally {
                    if (writerData != null) {
                        try {
                            writerData.close();
                        } catch (IOException ioe) {
                            // ignore
                        }
                    }
                }
            }
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        }

        return connectionNew;
    }

    public static Response getPutResponse(String spec, String userId,
                                          String bodyData, HashMap<String, String> headers, boolean isCompressed) {
        Response response = new Response();
        if (headers == null) {
            headers = new HashMap<>();
        }

        if (isCompressed) {
            // This adds to the caller's map, so the caller's headers change. Responses are later
            // gunzipped based on this flag alone, whatever Content-Encoding the server returns.
            headers.put(ACCEPT_ENCODING_HEADER, "gzip");
        }

        HttpURLConnection urlConnection = getPutHttpUrlConnection(spec, userId,
                bodyData, headers);
        if (urlConnection == null) {
            return response;
        }

        try {

            // send request and get the result.
            response.responseCode = urlConnection.getResponseCode();

            // Here 200, 201 and 202 count as success. getResponse() accepts only 200 and 201.
            if (response.responseCode == 200
                    || response.responseCode == 201 ||
                    response.responseCode == 202) {

                // A success body goes to responseValue. Any other status puts the error stream in
                // errorMessage and leaves responseValue null.
                response.responseValue = convertStreamToString(
                        urlConnection.getInputStream(), isCompressed);
            } else {
                // methods will fail if request is not valid.
                response.errorMessage = convertStreamToString(
                        urlConnection.getErrorStream(), isCompressed);

            }
        } catch (IOException e) {
            // the default response is returned on failure
        }

        return response;
    }

    public static class Response {
        //This response code is an artificial code. Don't take it, if response indicates that exception occurred
        //while connecting to server. So, initializing it internal server error and when any success return
        // updating success value.
        public int responseCode = 500;
        public String responseValue;
        public String errorMessage;
    }

    /***
     * possible network types as per ZalteriaSDK
     */
    public enum ZalteriaNetworkType {
        TYPE_NONE,
        TYPE_UNKNOWN,
        TYPE_WIFI,
        TYPE_ETHERNET,
        TYPE_GPRS,
        TYPE_EDGE,
        TYPE_3G,
        TYPE_4G
    }

    public static Response getResponse(String spec, String authUser, String bodyData) {
        HashMap<String, String> headers = new HashMap<>();
        // This short form always asks for JSON and never requests gzip.
        headers.put("Accept", "application/json");
        return getResponse(spec, authUser, bodyData, headers, false);
    }

    /**
     * Method to get the response of the HTTP operation.
     *
     * @param spec         URL to be connected.
     * @param authUser     authentication details.
     * @param bodyData     body to be sent (NULL if method is GET).
     * @param headers      additional request headers.
     * @param isCompressed Enable or disable compression.
     * @return Response object
     */
    public static Response getResponse(String spec, String authUser, String bodyData,
                                       HashMap<String, String> headers, boolean isCompressed) {
        Response response = new Response();
        if (headers == null) {
            headers = new HashMap<>();
        }

        if (isCompressed) {
            headers.put(ACCEPT_ENCODING_HEADER, "gzip");
        }

        HttpURLConnection urlConnection = getHttpUrlConnection(spec, authUser,
                bodyData, headers);
        if (urlConnection == null) {
            return response;
        }

        try {

            // send request and get the result.
            response.responseCode = urlConnection.getResponseCode();

            boolean gzipped = isCompressed
                    && "gzip".equalsIgnoreCase(urlConnection.getContentEncoding());
            if (response.responseCode == 200
                    || response.responseCode == 201) {

                response.responseValue = convertStreamToString(
                        urlConnection.getInputStream(), gzipped);
            } else {
                // methods will fail if request is not valid.
                response.errorMessage = convertStreamToString(
                        urlConnection.getErrorStream(), gzipped);

            }

        } catch (MalformedURLException e2) {
            // the default response is returned on failure
        } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
            // A TLS failure raised while reading the response is reported as 525. Other I/O
            // failures keep the default 500.
            response.responseCode = 525;
        } catch (IOException e2) {
            // the default response is returned on failure
        }

        return response;
    }

    private static void showTLSError() {
        ZKBroadcast.ZKBroadcastType broadcastType = ZKBroadcast.ZKBroadcastType.TLSConnectionFailed;
        BroadcastUtil.sendBroadcast(broadcastType, "TLS Error");
    }

    private static String getUserAgent() {
        return WebApiClientV2.getAppName() + "/" + WebApiClientV2.getAppVersion();
    }

    /**
     * Pings an external server to check that the network is actually reachable.
     * If the response code is anything other than 200, pinging the external server
     * is considered unsuccessful.
     *
     * @return A value of true means ping to external server is successful, false otherwise.
     */
    private static boolean innerPingExternalServer() {
        try {
            // Unauthenticated GET with no body. Only an exact 200 counts as reachable.
            Response response = getResponse(EXTERNAL_SERVER_FOR_PING_TEST, null, null);
            if (response == null) return false;
            if (response.responseCode == 200) {
                return true;
            }
        } catch (Exception e) {
            // Any unexpected exception during the ping counts as unreachable and is never thrown
            // to the caller.
            return false;
        }

        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return false;
        }

        return isNetworkConnected(cm.getActiveNetworkInfo());
    }

    /**
     * Method to check whetherNetwork is connected or not.
     *
     * @return True if Network is connected, False otherwise.
     */
    public static boolean isNetworkConnected() {
        return isNetworkConnected(ZalteriaSDK.getApplicationContext());
    }

    /**
     * Method to check whether Network is connected or not.
     *
     * @param info NetworkInfo object.
     * @return True if network is connected, False otherwise.
     */
    public static boolean isNetworkConnected(NetworkInfo info) {
        // info will be null if network is down.
        if (info == null) {
            return false;
        }

        // A network that is still connecting also counts as connected.
        if (info.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNetworkConnectedAndAvailable(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting()) {
            // The ping runs a blocking HTTP request, so this must not be called on the main
            // thread. Android rejects network access there.
            return innerPingExternalServer();
        }

        return false;
    }

    public static boolean isWifiConnectedAndAvailable(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return false;
        }

        // Only the Wi-Fi network state is checked before the ping.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.isConnected()) {
            return innerPingExternalServer();
        }

        return false;
    }
}
