/*
 * Keeps one process-wide Session whose public fields hold UI and credit state that callers read
 * and write directly, and resolves screen and theme helpers by class name.
 */
package com.belbelio.android.controller;

import com.belbelio.android.R;
import com.belbelio.android.model.CreditCountry;
import com.belbelio.android.ui.IScreenResolver;
import com.belbelio.android.ui.IThemeGetter;
import com.belbelio.android.util.Utility;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static volatile Session instance;
	/**
	 * Starts true, so the first check after startup reports a credit change.
	 */
	private boolean isUserCreditChanged = true;

	public boolean isAppRunning;
	public float userCreditBalance;
	public String userCreditCurrencyCode;
	public String message = "";

	public String finalValue = "";

	public long homeScreenGroupID;
	public String previouslyDialledNumber;

	public String mVykeBalanceformatted;
	public String mVykeBalanceTariff;

	public ArrayList<CreditCountry> creditCountriesList;

	public List<TopUpPackage> creditTopUpList;
	public BalanceInfo balanceInfo;
	private long mCurrentContactId;

	private Session() {
		// nothing to do for now
	}

	/**
	 * Double-checked locking: the volatile field lets the unlocked first check see a fully built
	 * instance, and the second check under the lock stops two threads from each creating one.
	 */
	public static Session getInstance() {
		if (instance == null) {
			synchronized (Session.class) {
				if (instance == null) {
					instance = new Session();
				}
			}
		}
		return instance;
	}

	/**
	 * On each call, instantiates the class named by a string resource through its no-argument
	 * constructor; any failure, including a missing class or a failed cast, returns null.
	 */
	public IScreenResolver getScreenResolver() {
		try {
			Class<?> cls = Class.forName(Utility.getStringResource(R.string.class_screen_resolver));
			return (IScreenResolver)cls.newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	public IThemeGetter getThemeGetter() {
		try {
			Class<?> cls = Class.forName(Utility.getStringResource(R.string.class_theme_getter));
			return (IThemeGetter)cls.newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isUserCreditChanged() {
		return isUserCreditChanged;
	}

	public void setUserCreditChanged(boolean isUserCreditChanged) {
		this.isUserCreditChanged = isUserCreditChanged;
	}
}
