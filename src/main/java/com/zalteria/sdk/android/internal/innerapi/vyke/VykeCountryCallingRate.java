/*
 * Extends CountryCallingRate with a country ISO code and a list of VykePrice entries. The
 * constructor sets the code and starts the list empty, and getPrices returns that same list for
 * in-place additions.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import com.zalteria.sdk.android.model.CountryCallingRate;

import java.util.ArrayList;

/**
 * 此类将国家的iso编码和 {@link VykePrice}关联起来
 */

public class VykeCountryCallingRate extends CountryCallingRate {
	
		private String countryISOCode; //国家的iso编码
		private ArrayList<VykePrice> prices; //vyke通话价格集合


		public VykeCountryCallingRate(String countryISOCode) {
			super();
			this.countryISOCode = countryISOCode;
			this.prices = new ArrayList<VykePrice>();
		}
		public String getCountryISOCode() {
			return countryISOCode;
		}
		public ArrayList<VykePrice> getPrices() {
			return prices;
		}
		public void setCountryISOCode(String countryISOCode) {
			this.countryISOCode = countryISOCode;
		}
		public void setPrices(ArrayList<VykePrice> prices) {
			this.prices = prices;
		}
	
}
