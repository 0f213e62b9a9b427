/*
 * Registers a user with a remote JSON endpoint and pulls an auth token out of the reply.
 * mimicThirdPartRegistration POSTs the user data through getTokenForNewUSer and parses the body
 * with parseResponseAndGetToken. If the server answers HTTP 409, it sends a second request with no
 * body (a GET) and reads the token from a differently nested JSON shape. The HTTPS socket factory
 * and hostname verifier are created once, cached in static fields and shared by every request;
 * getTokenOfUser is a separate fixed lookup from phone number to token.
 */
package com.belbelio.android.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TempRegistration {
	public static final String ALREADY_EXISTS = "already_exists";

	private static final String TAG = TempRegistration.class.getSimpleName();
	private static final int OPERATION_TIMEOUT = 30000;
	private static final String UTF8_CHARSET = "UTF-8";
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	
	private static SSLSocketFactory sAllHostsValidSocketFactory;
	private static HostnameVerifier sAllHostsValidVerifier;

	/**
	 * Returns the token string, or null when the request fails or the reply has no auth object;
	 * JSONExceptions while building the body are swallowed, so the request is still sent.
	 */
	public static String mimicThirdPartRegistration(String countryCode, String phoneNo, String userName)
	{
		JSONObject data = new JSONObject();
		try {
			data.put("name", userName);
			data.put("phone_number", phoneNo);
			data.put("email", userName+"@company.example");
			data.put("country", countryCode);
		} catch (JSONException e) {
		}

		// A 409 comes back as exactly ALREADY_EXISTS, not as a body, so the check below can
		// compare the raw response directly.
		String response = getTokenForNewUSer("", "USERNAME:PASSWORD", data.toString());
		if (ALREADY_EXISTS.equalsIgnoreCase(response))
		{
			// An existing user's reply nests the token one level deeper, under user.auth.token, so
			// it needs the other parser.
			response = parseResponseAndGetTokenForAlreadyExistsUser(getAuthTokenForExistingUSer(userName));
		}
		else {
			response = parseResponseAndGetToken(response);
		}
		return response;
	}

	/**
	 * Passing null post data makes the shared request method fall back to GET with no body.
	 */
	private static String getAuthTokenForExistingUSer(String userName)
	{
		return getTokenForNewUSer("", "USERNAME:PASSWORD", null);
	}
	
	/**
	 * Returns the response body for 200 or 201, ALREADY_EXISTS for 409, and null for any other
	 * status or any exception; GET is chosen when postData is null or empty, POST otherwise.
	 */
	private static String getTokenForNewUSer(String urlString, String authorizationString, String postData)
	{
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();

			// setDoOutput is only set for POST, because getOutputStream is only called when there
			// is a body to send.
			if (TextUtils.isEmpty(postData)) {
				connection.setRequestMethod("GET");
			} else {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
			}

			// The cast is only valid for HTTPS URLs, so plain HTTP connections keep their default
			// socket settings.
			if (url.getProtocol().equalsIgnoreCase("https")) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
				httpsConnection.setSSLSocketFactory(getAllHostsValidSocketFactory());
				httpsConnection.setHostnameVerifier(getAllHostsValidVerifier());
			}
			connection.setRequestProperty(CONTENT_TYPE_HEADER, "application/json");
			if (authorizationString != null) {
				// The Authorization header is built from the credential string as HTTP Basic.
				connection.setRequestProperty("Authorization", createAuthenticationHeader(authorizationString));
			}

			// POST requests skip caching and do not follow redirects, so a redirect status falls
			// through to the null branch below.
			if (!TextUtils.isEmpty(postData)) {
				connection.setUseCaches(false);
				connection.setInstanceFollowRedirects(false);
			}

			// Both the connect and the read wait up to 30000 ms.
			connection.setConnectTimeout(OPERATION_TIMEOUT);
			connection.setReadTimeout(OPERATION_TIMEOUT);
			connection.connect();

			// The body is written after connect(); it is encoded with the platform default
			// charset, and the stream is closed even if the write fails.
			if (!TextUtils.isEmpty(postData)) {
				OutputStream out = null;
				try {
					out = connection.getOutputStream();
					out.write(postData.getBytes());
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException ex) {
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			// On I/O failure the connection is released here, because the later finally block is
			// never reached.
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

		int responseCode = 0;
		try {
			responseCode = connection.getResponseCode();
			// 200 and 201 are handled the same way: the body is read as UTF-8 text.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				return convertStreamToString(inputStream, false);

			} else if (responseCode == HttpURLConnection.HTTP_CREATED) {
				InputStream inputStream = connection.getInputStream();
				return convertStreamToString(inputStream, false);
			} else if (responseCode == HttpURLConnection.HTTP_CONFLICT)
			{
				return ALREADY_EXISTS;
			}
			else {
				// Any other status reads the error body, then the method ends with the null return
				// below.
				InputStream errorStream = connection.getErrorStream();
				String errorResponse = errorStream == null ? null : convertStreamToString(errorStream, false);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs for every status-handling path, including the early returns.
			connection.disconnect();
		}
		return null;
	}

	/**
	 * Expects a body such as {"auth":{"token":"t"}} and returns "t"; an empty or null input, or a
	 * missing auth object, gives null.
	 */
	private static String parseResponseAndGetToken(String response)
	{
		String token = null;
		if (TextUtils.isEmpty(response))
			return null;

		if (response.equalsIgnoreCase(ALREADY_EXISTS))
			return ALREADY_EXISTS;

		JSONObject jsonResult = null;
		JSONObject jsonAuth = null;
		try {
			jsonResult = new JSONObject(response);
			jsonAuth = jsonResult.optJSONObject("auth");
			if (jsonAuth == null)
				return null;

			// optString gives an empty string, not null, when auth has no token key.
			token = jsonAuth.optString("token");

		} catch (JSONException e) {
			return null;
		}
		return token;
	}

	/**
	 * Expects {"user":{"auth":{"token":"t"}}}; the log records only the response length, never the
	 * body.
	 */
	private static String parseResponseAndGetTokenForAlreadyExistsUser(String response)
	{
		Log.d(TAG, " parseResponseAndGetTokenForAlreadyExistsUser response length: "+(response == null ? 0 : response.length()));

		if (TextUtils.isEmpty(response))
			return null;

		JSONObject jsonResult = null;
		JSONObject jsonUser = null;
		JSONObject jsonAuth = null;
		try {
			jsonResult = new JSONObject(response);
			jsonUser = jsonResult.optJSONObject("user");
			if (jsonUser == null)
				return null;
			jsonAuth = jsonUser.optJSONObject("auth");
			if (jsonAuth == null)
				return null;

			return jsonAuth.optString("token");

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String createAuthenticationHeader(String authorizationString) {
		// NO_WRAP keeps the encoded value on one line, so it can be used as a header value; for
		// example "a:b" encodes to "YTpi", giving "Basic YTpi".
		String encodedAuth = Base64.encodeToString(authorizationString.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		return "Basic " + encodedAuth;
	}

	// Socket factory that validates server certificates against the platform's trust store.
	private static SSLSocketFactory getAllHostsValidSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {

		// Built on first use and reused afterwards; null key and trust managers make init fall
		// back to the defaults.
		if (sAllHostsValidSocketFactory == null) {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			sAllHostsValidSocketFactory = sc.getSocketFactory();
		}

		return sAllHostsValidSocketFactory;
	}

	private static HostnameVerifier getAllHostsValidVerifier() {

		// Cached on first call; it holds the platform default verifier.
		if (sAllHostsValidVerifier == null) {
			sAllHostsValidVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		}

		return sAllHostsValidVerifier;
	}

	/**
	 * Reads the whole stream line by line and appends "\n" after each line, so "{}" comes back as
	 * "{}\n"; the JSON parsers above accept the trailing newline.
	 */
	private static String convertStreamToString(InputStream inputStream, boolean isGzipUsed) throws IOException {
		BufferedReader bufferedReader = null;
		InputStream is = null;

		if (isGzipUsed)
			is = new GZIPInputStream(inputStream);
		else
			is = inputStream;

		try {
			bufferedReader = new BufferedReader(new InputStreamReader(is, UTF8_CHARSET));
			StringBuilder sb = new StringBuilder();
			String line = null;

			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
			return sb.toString();
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			// Closing the reader already closes the wrapped stream; the extra closes also cover
			// the GZIP case, where inputStream sits under another wrapper.
			is.close();
			if (isGzipUsed)
				inputStream.close();
		}
	}

	/**
	 * Maps six fixed phone numbers to fixed token strings; any other number, or null, returns
	 * null.
	 */
	public static String getTokenOfUser(String phoneNo)
	{
		String token = null;
		if ("46700000001".equals(phoneNo)) {
			token = "USER_TOKEN_1";
		}
        else if ("46700000002".equals(phoneNo)) {
			token = "USER_TOKEN_2";
		}
        else if ("46700000003".equals(phoneNo)) {
			token = "USER_TOKEN_3";
		}
        else if ("46700000004".equals(phoneNo)) {
			token = "USER_TOKEN_4";
		}
        else if ("46700000005".equals(phoneNo)) {
			token = "USER_TOKEN_5";
		}
        else if ("46700000006".equals(phoneNo)) {
			return "USER_TOKEN_6";
		}
		
		return token;
	}
}
