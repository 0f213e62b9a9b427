/*
 * Pairs a destination type with its price, stored as a float. getPrice widens the float to double,
 * so 0.1f reads back as about 0.10000000149 rather than 0.1.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

/**
 * 此类描述了不同通话方式的价格
 */

public class VykePrice{

	private String destinationType; //通话方式
	private float price; //通话方式对应的价格
	public VykePrice(String destinationType, float price) {
		super();
		this.setPrice(price);
		this.setDestinationType(destinationType);
	}
	public String getDestinationType() {
		return destinationType;
	}
	public double getPrice() {
		return price;
	}
	public void setDestinationType(String destinationType) {
		this.destinationType = destinationType;
	}
	public void setPrice(float price) {
		this.price = price;
	}

}
