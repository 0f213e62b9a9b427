/*
 * Holds one purchasable period: an id, a length with its unit, a price string and the
 * googlePurchaseId used to buy it. It is Serializable so it can sit inside VNCountry's list. The
 * constructor simply routes each argument through its setter.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import java.io.Serializable;

public class VNDuration implements Serializable {

	private int id;
	private int duration;
	private String unit;
	private String price;
	private String googlePurchaseId;

	public VNDuration(int id, int duration, String unit, String price,
			String googlePurchaseId) {
		setId(id);
		setDuration(duration);
		setUnit(unit);
		setPrice(price);
		setGooglePurchaseId(googlePurchaseId);
	}

	public int getDuration() {
		return duration;
	}

	public String getGooglePurchaseId() {
		return googlePurchaseId;
	}

	public int getId() {
		return id;
	}

	public String getPrice() {
		return price;
	}

	public String getUnit() {
		return unit;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setGooglePurchaseId(String googlePurchaseId) {
		this.googlePurchaseId = googlePurchaseId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

}
