/*
 * Describes a country that offers numbers: its ISO code, a free flag, a message, and lists of
 * state or city areas and purchasable durations. The constructor fills the three scalar fields
 * through their setters and starts both lists empty. The getters return those same lists, so
 * callers fill them in place. Because the class is Serializable, the list elements must be
 * serializable too.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import java.io.Serializable;
import java.util.ArrayList;

public class VNCountry implements Serializable {

	/**
	 * 手机号码所在区域
	 * 
	 */
	private ArrayList<VNStateCity> states;

	/**
	 * 手机号码可以购买的时间段
	 * 
	 */
	private ArrayList<VNDuration> durations;

	/**
	 * 国家的iso编码
	 * 
	 */
	private String code;

	/**
	 * 国家的是否是免费的
	 * 
	 */
	private boolean isFreeVN;

	/**
	 * 返回的信息
	 * 
	 */
	private String message;

	/**
	 * @param code
	 *            国家的iso编码
	 * @param isFreeVN
	 *            是否是免费的
	 * @param message
	 *            返回的信息
	 */
	public VNCountry(String code, boolean isFreeVN, String message) {
		super();
		this.setCode(code);
		this.setIsFreeVN(isFreeVN);
		this.setMessage(message);

		this.states = new ArrayList<VNStateCity>();
		this.durations = new ArrayList<VNDuration>();
	}

	public String getCode() {
		return code;
	}

	public ArrayList<VNDuration> getDurations() {
		return durations;
	}

	public String getMessage() {
		return message;
	}

	public ArrayList<VNStateCity> getStates() {
		return states;
	}

	public boolean isFreeVN() {
		return isFreeVN;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDurations(ArrayList<VNDuration> durations) {
		this.durations = durations;
	}

	public void setIsFreeVN(boolean isFreeVN) {
		this.isFreeVN = isFreeVN;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Swaps the list reference; passing null makes getStates return null.
	 */
	public void setStates(ArrayList<VNStateCity> states) {
		this.states = states;
	}

}
