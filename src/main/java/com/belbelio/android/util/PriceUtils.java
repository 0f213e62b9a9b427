/*
 * Formats numbers as localized plain or currency strings, optionally followed by a per-minute or
 * per-SMS suffix, and schedules a delayed refresh of the user's credit. The float and double
 * versions of getLocalizedValue run the same steps. The shorter overloads forward to them with
 * isRoundUp set to false.
 */
package com.belbelio.android.util;

import android.text.TextUtils;

import com.belbelio.android.R;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Timer;
import java.util.TimerTask;

public class PriceUtils {
	public static final int FRACTION_DIGITS_IN_PRICE_VALUE = 2;
	public static final int FRACTION_DIGITS_IN_CALLING_FEE = 3;
	
	private static final String TAG = PriceUtils.class.getSimpleName();
	private static final boolean DBG = true;
	
	/**
	 * Presentation value
	 */
	public static String getLocalizedValue(float value, int fractionDigits, boolean isCurrency,
			boolean isPriceValue, boolean isRoundUp, String currencyCode, boolean isSMS) {
		// A negative digit count is clamped to 0 before it reaches the formatter.
		if (fractionDigits < 0) fractionDigits = 0;
		String localizedValue = null;
		if (isCurrency) {
			NumberFormat formatter = NumberFormat.getCurrencyInstance();
			// A null or empty code falls back to the default currency code. Currency.getInstance
			// throws IllegalArgumentException for a code it does not recognise.
			Currency currency = Currency.getInstance(TextUtils.isEmpty(currencyCode) ? 
					Utility.getDefaultCurrencyCode() : currencyCode);
			formatter.setCurrency(currency);
			
			// Only the maximum number of fraction digits is set, so the currency's usual minimum
			// still applies. In a US English locale with USD, 1.5 and 3 digits gives "$1.50".
			formatter.setMaximumFractionDigits(fractionDigits);
			localizedValue = formatter.format(value);
		} else {
			NumberFormat formatter = NumberFormat.getInstance();
			formatter.setMaximumFractionDigits(fractionDigits);
			localizedValue = formatter.format(value);
		}
		// The suffix is appended after formatting, so "$0.05" becomes "$0.05" followed by the
		// per-minute or per-SMS string.
		if (isPriceValue) {
			String perCallingString = isSMS ? Utility.getStringResource(R.string.COMMON_per_sms_suffix)
					: Utility.getStringResource(R.string.COMMON_per_minute_suffix);
						
			localizedValue += perCallingString;
		}
		
		return localizedValue;
	}
	
	/**
	 * Calls getUserCreditInfo once on a new timer thread after 3000 ms. Cancelling in finally ends
	 * that timer's thread even if the call throws.
	 */
	public static void updateCreditWithDelay() {
		ZVLog.i(TAG, "updateCreditWithDelay");
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					Utility.getUserCreditInfo();
				} finally {
					timer.cancel();
				}
			}
		};
		timer.schedule(task, 3000);
	}
	
	/**
	 * The same steps as the float version, for double input.
	 */
	public static String getLocalizedValue(double value, int fractionDigits, boolean isCurrency,
			boolean isPriceValue, boolean isRoundUp, String currencyCode, boolean isSMS) {
		if (fractionDigits < 0) fractionDigits = 0;
		String localizedValue = null;
		if (isCurrency) {
			NumberFormat formatter = NumberFormat.getCurrencyInstance();
			Currency currency = Currency.getInstance(TextUtils.isEmpty(currencyCode) ? 
					Utility.getDefaultCurrencyCode() : currencyCode);
			formatter.setCurrency(currency);
			
			formatter.setMaximumFractionDigits(fractionDigits);
			localizedValue = formatter.format(value);
		} else {
			NumberFormat formatter = NumberFormat.getInstance();
			formatter.setMaximumFractionDigits(fractionDigits);
			localizedValue = formatter.format(value);
		}
		if (isPriceValue) {
			String perCallingString = isSMS ? Utility.getStringResource(R.string.COMMON_per_sms_suffix)
					: Utility.getStringResource(R.string.COMMON_per_minute_suffix);
						
			localizedValue += perCallingString;
		}
		
		return localizedValue;
	}
	
	/**
	 * Forwards to the full float overload with isRoundUp set to false.
	 */
	public static String getLocalizedValue(float value, int fractionDigits, boolean isCurrency,
			boolean isPriceValue, String currencyCode, boolean isSMS) {
		return PriceUtils.getLocalizedValue(value, fractionDigits, isCurrency, isPriceValue, 
				false, currencyCode, isSMS);
	}
	
	public static String getLocalizedValue(double value, int fractionDigits, boolean isCurrency,
			boolean isPriceValue, String currencyCode, boolean isSMS) {
		return PriceUtils.getLocalizedValue(value, fractionDigits, isCurrency, isPriceValue, 
				false, currencyCode, isSMS);
	}
}
