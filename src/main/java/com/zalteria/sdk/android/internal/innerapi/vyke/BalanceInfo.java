/*
 * Holds an account balance: tariff name, currency code, numeric and preformatted balance, a list
 * of credit bundles and a USIM flag. The constructor starts the bundle list empty, and
 * getBundleList returns that same list, so callers add bundles to it in place.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import java.util.ArrayList;

public class BalanceInfo {

	private String mTariff;
	private String mCurrency;
	private float mBalance;
	private String mFormattedBalance;
	private ArrayList<CreditBundle> mCreditBundles;
	private boolean isUsim;
	
	public boolean isUsim() {
		return isUsim;
	}

	public void setUsim(boolean isUsim) {
		this.isUsim = isUsim;
	}

	public BalanceInfo(String mTariff, String mCurrency, float mBalance,
			String mFormattedBalance) {
		super();
		this.mTariff = mTariff;
		this.mCurrency = mCurrency;
		this.mBalance = mBalance;
		this.mFormattedBalance = mFormattedBalance;
		this.mCreditBundles = new ArrayList<CreditBundle>();
	}

	public String getTariffName() {
		return mTariff;
	}

	public void setTariffName(String mTariff) {
		this.mTariff = mTariff;
	}

	public String getCurrencyCode() {
		return mCurrency;
	}

	/**
	 * This one-argument overload takes a value and replaces the stored currency code. It is the
	 * only way shown to change the code after construction.
	 */
	public void getCurrencyCode(String mCurrency) {
		this.mCurrency = mCurrency;
	}

	public float getBalanceValue() {
		return mBalance;
	}

	public void setBalanceValue(float mBalance) {
		this.mBalance = mBalance;
	}

	public String getFormattedBalance() {
		return mFormattedBalance;
	}

	public void setFormattedBalance(String mFormattedBalance) {
		this.mFormattedBalance = mFormattedBalance;
	}

	public ArrayList<CreditBundle> getBundleList() {
		return mCreditBundles;
	}

	/**
	 * Replaces the list reference itself; passing null makes getBundleList return null.
	 */
	public void setBundleList(ArrayList<CreditBundle> mCreditBundles) {
		this.mCreditBundles = mCreditBundles;
	}

}
