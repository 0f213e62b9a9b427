/*
 * Shared constants: delays in milliseconds, intent and bundle keys, store prefixes that need a
 * package name appended, and query fragments for the payment webpage.
 */
package com.belbelio.android.util;

public class Constant {

	/**
	 * 3 * 1000 = 3000 ms, three seconds.
	 */
	public static final long DELAY_TO_GET_PRICE_AFER_CALL = 3 * 1000;
	public static final String DEFAULT_LANGUAGE_CODE = "en";
	public static final String DEFAULT_CURRENCT_CODE = "GBP";
	public static final String REFERENCE_PURCHASE_CODE = "com.nasp.plingm.topup.0";
	/**
	 * 2 * 60 * 1000 = 120000 ms, two minutes.
	 */
	public static final long PENDING_INVITE_RETRY_TIME = 2*60*1000;
	public static final String PROFILE_DURATION_KEY_FOR_MONTH = "M";
	public static final String ZALTERIA_PAYMENT_MESSAGE_INTENT = "ZALTERIA_PAYMENT_MESSAGE_INTENT";
	public static final String PAYMENT_MESSAGE_ID = "PAYMENT_MESSAGE_ID";
	/**
	 * A package name is appended after the trailing "id=" to form the full address; the next
	 * constant works the same way.
	 */
	public static final String OPEN_APP_IN_BROWSER = "https://play.google.com/store/apps/details?id=";
	public static final String OPEN_APP_IN_GOOGLE_PLAY_APP = "market://details?id=";
	public static final String PLAY_STORE = "Play Store";
	public static final String ZALTERIA_THEME_INTENT = "zalteria_theme_intent";
	public static final String ZALTERIA_THEME_ID = "zalteria_theme_id";
	public static final String BUNDLE_DATA_CONTACT_ID = "bundle_data_contact_id";

	public static final String PAYMENT_WEBPAGE_PREFIX_UA = "&ua=android";
	public static final String PAYMENT_WEBPAGE_PREFIX_PT = "&pt=";
	/**
	 * Expands to "&pt=CC&ua=android". The voucher and PayPal variants differ only in the
	 * two-letter pt code.
	 */
	public static final String PAYMENT_WEBPAGE_PREFIX_CREDITCARD = PAYMENT_WEBPAGE_PREFIX_PT + "CC" + PAYMENT_WEBPAGE_PREFIX_UA;
	public static final String PAYMENT_WEBPAGE_PREFIX_CREDITCARD_PT_VALUE = "CC";
	public static final String PAYMENT_WEBPAGE_PREFIX_VOUCHER = PAYMENT_WEBPAGE_PREFIX_PT + "VR" + PAYMENT_WEBPAGE_PREFIX_UA;
	public static final String PAYMENT_WEBPAGE_PREFIX_VOUCHER_PT = "VR";
	public static final String PAYMENT_WEBPAGE_PREFIX_PAYPAL = PAYMENT_WEBPAGE_PREFIX_PT + "PP" + PAYMENT_WEBPAGE_PREFIX_UA;
	public static final String PAYMENT_WEBPAGE_PREFIX_PAYPAL_PT = "PP";
}
