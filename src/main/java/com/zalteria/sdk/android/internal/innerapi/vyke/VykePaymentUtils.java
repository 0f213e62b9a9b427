/*
 * Looks up call rates per country for a currency and delivers them through callbacks. Rates come
 * from three sources: a static in-memory map keyed by currency, a JSON copy held by
 * VykeSettingManger, or a network request through WebApiClientV2. parseCallRatesList turns either
 * JSON source into VykeRates. When the map lacks the currency, the public lookups answer at once
 * from the stored copy, which may be null. A background thread then fetches from the network,
 * stores the body, caches a successful parse and reports again. Per-number queries first resolve
 * the number's country and type with ZKPhoneNumberUtil and pass on only that country's prices.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZKReturnCode;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.main.ThreadsManager;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话费率查询相关的工具方法
 */
public class VykePaymentUtils {

	/**
	 * 国家的基本费率
	 */
	private static HashMap<String, VykeRates> mDestinationRateCache = new HashMap<String, VykeRates>() {
		// Only containsKey, get and put are overridden to lock on the map itself. A containsKey
		// followed by a get is two separate locked calls, so another thread may put between them.
		@Override
		public synchronized boolean containsKey(Object key) {
			return super.containsKey(key);
		}

		@Override
		public synchronized VykeRates get(Object key) {
			return super.get(key);
		}

		@Override
		public synchronized VykeRates put(String key, VykeRates value) {
			return super.put(key, value);
		}
	};

	protected static final boolean DBG = false;
	protected static final String TAG = "VykePaymentUtils";

	/**
	 * 手机中国家的基本费率
	 */
	static HashMap getDestinationRateCache() {
		// Returns the live static map keyed by currency code. A network response that parses to
		// nothing is not stored in it.
		return mDestinationRateCache;
	}

	/**
	 * 查询给定的电话号码的通话价格信息
	 */
	static void dispatchPhoneNumberPriceQuery(String phoneNumber,
			String currency,
			IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback callback) {
		doQueryPhoneNumberPriceInBG(phoneNumber, currency, callback);
	}

	/**
	 * 拿到基本的费率
	 */
	static VykeRates fetchCallPrices(String currency,
			IAVykeModuleManager.GetCallPricesCallback callback) {
		// Passes the callback straight through. A null callback suppresses every success and error
		// report, leaving only the return value.
		return readPricesFromNetwork(currency, callback);
	}

	/**
	 * 获取到的基本费率通知给应用层
	 */
	static void notifyPriceUpdate(
			IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback callback,
			VykeRates vykeRates, String phoneNumberCountry,
			boolean isUserCountry, ZKTelephony.ZKPhoneNumberType phoneNumberType,
			String number) {
		sendPriceUpdateCallback(callback, vykeRates, phoneNumberCountry,
				isUserCountry, phoneNumberType, number);
	}

	/**
	 * 查询给定的电话号码的通话价格信息功能的启动代码:在异步线程上完成
	 */
	private static void doQueryPhoneNumberPriceInBG(final String phoneNumber,
			final String currency,
			final IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback callback) {
		// Both inputs are required; an empty one ends the query with error code 100 and no price
		// callback.
		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(currency)) {
			callback.onError(100, ZKReturnCode.getCodeText(100));
			return;
		}

		ZKPhoneNumberUtil.PhoneNumberDetailInfo phoneNumberDetailInfo = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();
		ZKPhoneNumberUtil.toLeadingPlugsFormatAndGetCountryISO(phoneNumber,
				phoneNumberDetailInfo);

		final String countryISO;
		final ZKTelephony.ZKPhoneNumberType numberType;

		// An unparseable number falls back to the user's own country and the UNKNOWN type, so it
		// is priced like a local call. For example, an invalid input with user ISO GB is priced
		// from the GB entry.
		if (!phoneNumberDetailInfo.isValid) {
			countryISO = SettingsManager.getInstance().getIsoCode();
			numberType = ZKTelephony.ZKPhoneNumberType.UNKNOWN;
		} else {
			countryISO = phoneNumberDetailInfo.countryISO;
			numberType = phoneNumberDetailInfo.numberType;
		}
		// This is true whenever the fallback ran, since both sides then come from the same
		// setting.
		final boolean isUserCountry = countryISO.equals(SettingsManager
				.getInstance().getIsoCode());
		VykeRates callPricesForAllCountriesLocally;

		// On a cache miss the caller gets the stored copy now, which may be null, and a background
		// fetch follows. That second callback fires only when the network parse yields rates.
		if (!mDestinationRateCache.containsKey(currency)) {
			callPricesForAllCountriesLocally = getCallPricesForAllCountriesLocally(currency);
			new Thread(new Runnable() {
				@Override
				public void run() {
					VykeRates fetchCallPrices = fetchCallPrices(currency, null);
					if (null != fetchCallPrices) {
						notifyPriceUpdate(callback, fetchCallPrices,
								countryISO, isUserCountry, numberType,
								phoneNumber);
					}
				}
			}).start();
		} else {
			// On a cache hit the callback runs once and no network request is made.
			callPricesForAllCountriesLocally = mDestinationRateCache
					.get(currency);
		}
		// Runs on the current thread, so on a miss it may arrive before or after the fetch
		// thread's callback.
		sendPriceUpdateCallback(callback, callPricesForAllCountriesLocally,
				countryISO, isUserCountry, numberType, phoneNumber);
		// 网络费率拿到后会再回调一次
	}

	/**
	 * 拿到所有国家的费率,包括基本费率
	 */
	public static void getCallPricesForAllCountries(final String currency,
			final IAVykeModuleManager.GetCallPricesCallback callback) {
		// An empty currency ends at once with error code 100 on the caller's thread; all other
		// work runs on the named thread below.
		if (TextUtils.isEmpty(currency)) {
			callback.onError(100, ZKReturnCode.getCodeText(100));
			return;
		}
		Runnable o = new Runnable() {
			@Override
			public void run() {
				VykeRates callPricesForAllCountriesLocally;

				// On a miss, onSuccess first gets the stored rates, possibly null. The network
				// result then comes through the wrapper, and it may be an onError after that
				// onSuccess.
				if (!getDestinationRateCache()
						.containsKey(currency)) {
					callPricesForAllCountriesLocally = getCallPricesForAllCountriesLocally(currency);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The wrapper forwards results unchanged, including an onSuccess with
							// null when the body fails to parse.
							fetchCallPrices(currency,
									new IAVykeModuleManager.GetCallPricesCallback() {
										@Override
										public void onError(int result,
												String message) {
											if (null != callback) {
												callback.onError(result,
														message);
											}
										}

										@Override
										public void onSuccess(
												VykeRates vykeRates) {
											if (null != callback) {
												callback.onSuccess(vykeRates);
											}
										}
									});
						}
					}).start();
				} else {
					callPricesForAllCountriesLocally = (VykeRates) getDestinationRateCache()
							.get(currency);
				}

				if (null != callback) {
					callback.onSuccess(callPricesForAllCountriesLocally);
				}
			}
		};
		Thread thread = new Thread(o, "Reading calling prices");
		thread.start();
	}

	/**
	 * 本地获取所有的国家费率
	 * <p>
	 * 先查缓存，缓存中没有时从本地保存的数据中解析，以{@code currency}为key
	 */
	public static VykeRates getCallPricesForAllCountriesLocally(String currency) {
		// A hit returns the shared cached object itself, not a copy.
		if (mDestinationRateCache.containsKey(currency)) {
			return mDestinationRateCache.get(currency);
		} else {
			// A miss parses the stored JSON on every call; only a network fetch ever puts into the
			// cache.
			String callingRatesJSON = VykeSettingManger.getInstance()
					.getRates(currency);

			if (!TextUtils.isEmpty(callingRatesJSON)) {

				JSONObject callRatesJSON = null;
				// Malformed stored text leaves callRatesJSON null, which parseCallRatesList turns
				// into a null result.
				try {
					callRatesJSON = new JSONObject(callingRatesJSON);
				} catch (JSONException e) {

				}

				return parseCallRatesList(callRatesJSON);

			}
			return null;
		}
	}

	/**
	 * 解析基本费率列表
	 */
	private static VykeRates parseCallRatesList(JSONObject callingJSON) {
		if (callingJSON == null) {
			return null;
		}

		// The opt readers give an empty string or 0 when a key is absent, so a missing
		// multiplicant becomes 0.
		String currencyCode = callingJSON
				.optString("currencyCode");
		String denomination = callingJSON.optString("denomination");
		int multiplicant = callingJSON.optInt("multiplicant");

		VykeRates finalRates = new VykeRates(currencyCode, denomination,
				multiplicant);

		try {

			// getJSONArray throws when countries is absent or not an array. The catch below then
			// returns an object with no countries rather than null.
			JSONArray countriesPrices = callingJSON
					.getJSONArray("countries");

			// An empty countries array gives null, unlike a missing one.
			if (countriesPrices == null || countriesPrices.length() <= 0) {
				return null;
			}

			for (int i = 0; i < countriesPrices.length(); i++) {

				JSONObject countryObj = countriesPrices.optJSONObject(i);

				if (countryObj != null) {

					String countryISOCode = countryObj
							.optString("countryISOCode");
					JSONArray prices = countryObj
							.optJSONArray("prices");

					// Countries without prices are left out of the result entirely.
					if (prices != null && prices.length() > 0) {

						HashMap<String, Float> priceList = new HashMap<String, Float>();
						HashMap<String, Double> doublePrice=new HashMap<String, Double>();
						for (int j = 0; j < prices.length(); j++) {

							JSONObject priceObj = prices.optJSONObject(j);

							if (priceObj != null) {
								// For example, {countryISOCode: GB, prices: [{destinationType:
								// mobile, price: 0.05}]} yields GB -> {mobile: 0.05}. A repeated
								// destinationType keeps the last price, and a missing price reads
								// as NaN.
								String destinationType = priceObj
										.optString("destinationType");
								float price = (float) priceObj
										.optDouble("price");
								double doublevalue=priceObj.optDouble("price");
								doublePrice.put(destinationType, doublevalue);
								
								priceList.put(destinationType, price);
							}
						}
						// A repeated countryISOCode replaces the earlier country's map.
						finalRates.getRates().put(countryISOCode,
								doublePrice);
					}
				}
			}
		} catch (JSONException e) {

			// Countries parsed before the error are kept in the returned rates.
			e.printStackTrace();
		}

		return finalRates;
	}

	/**
	 * 根据号码计算每个电话号码的通话费率
	 */
	public static void queryCallPriceForPhoneNumber(final String phoneNumber,
			final String currency,
			final IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback callback) {
		// With no callback nothing is submitted, since the result would have nowhere to go.
		if (callback == null) {
			return;
		}
		// Runs on the shared executor; a cache miss there starts one more thread for the network
		// fetch.
		ThreadsManager.getExecService().submit(new Runnable() {
			@Override
			public void run() {
				/**
				 * 在异步线程上计算费率,拿回结果后再通过回调机制通知给应用层
				 */
				VykePaymentUtils.dispatchPhoneNumberPriceQuery(phoneNumber,
						currency, callback);
			}
		});
	}

	/**
	 * 获取所有国家的费率
	 * <p>
	 * 拿到数据后保存到本地并放入缓存
	 */
	private static VykeRates readPricesFromNetwork(String currency,
			IAVykeModuleManager.GetCallPricesCallback uiCallback) {
		ZalteriaSDK.getApplicationContext();

		WebApiClientV2 client = new WebApiClientV2();
		// This is a blocking request on whichever thread calls this method; the shown callers run
		// it on a newly started thread.
		NetworkUtility.Response safeHttpResponse = client
				.getInternationalCallRates(currency, SettingsManager.getInstance()
						.getUserContainer());

		if (safeHttpResponse != null) {

			int responseCode = safeHttpResponse.responseCode;

			if (responseCode == HttpURLConnection.HTTP_OK) {

				String responseText = safeHttpResponse.responseValue;
				VykeRates vykeRates;

				// An empty body reports error 100 with an empty message and leaves both the stored
				// copy and the cache untouched.
				if (TextUtils.isEmpty(responseText)) {
					if (uiCallback != null) {
						uiCallback.onError(100, "");
					}
					return null;
				}

				// 先将新的费率保存到本地
				VykeSettingManger.getInstance().storeRates(currency,
						responseText);

				// The raw body is stored before this parse, so text that fails to parse still
				// replaces the earlier stored copy.
				JSONObject ratesJSON = null;

				try {
					ratesJSON = new JSONObject(responseText);
				} catch (JSONException e) {

				}

				vykeRates = parseCallRatesList(ratesJSON);

				// Cached only when the parse gave rates, so a later lookup for this currency
				// fetches again.
				if (vykeRates != null) {
					mDestinationRateCache.put(currency, vykeRates);
				}
				// onSuccess is called even when parsing gave null, so listeners must accept a null
				// VykeRates.
				if (null != uiCallback) {
					uiCallback.onSuccess(vykeRates);
				}

				return vykeRates;
			} else {
				// Non-200 codes go to onError as received, with their text from ZKReturnCode.
				if (uiCallback != null) {
					uiCallback.onError(responseCode,
							ZKReturnCode.getCodeText(responseCode));
				}
			}
		} else {
			// A missing response object is reported as code 100.
			if (uiCallback != null) {
				uiCallback.onError(100, ZKReturnCode.getCodeText(100));
			}
		}

		return null;
	}

	/**
	 * 费率更新成功后通过回调通知到应用层
	 */
	private static void sendPriceUpdateCallback(
			IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback callback,
			VykeRates vykeRates, String countryISO, boolean isUserCountry,
			ZKTelephony.ZKPhoneNumberType phoneNumberType, String phoneNumber) {

		String currencyCode;
		String denomination;
		int multiplicant;
		HashMap<String, Double> destinationPriceList = new HashMap<String, Double>();

		if (vykeRates == null) {
			destinationPriceList = new HashMap<String, Double>();
		} else {
			// If the rates lack this country, the map is null, not empty. For example, rates
			// holding only GB, looked up for FR, give null.
			destinationPriceList = (HashMap<String, Double>) vykeRates.getRates().get(countryISO);
		}

		if (vykeRates != null) {
			currencyCode = vykeRates.getCurrencyCode();
			multiplicant = vykeRates.getMultiplicant();
			denomination = vykeRates.getDenomination();
		} else {
			// These are placeholders when no rates exist. Multiplicant -1 differs from the 0 that
			// a parse of a missing key yields.
			currencyCode = "";
			denomination = "";
			multiplicant = -1;
		}

		// This always reports through onSuccess, even with no rates; errors for a number query
		// come only from the empty-input check.
		callback.onSuccess(destinationPriceList, countryISO, isUserCountry,
				phoneNumberType, currencyCode, phoneNumber, multiplicant,
				denomination);
	}
}
