package com.zalteria.sdk.android.internal.innerapi.vyke;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A state, or a city within a state, where a virtual number can be bought. States come from the
 * "states" array of a country in the virtual-number country list and carry their cities as sub
 * items; cities also carry the numeric id the purchase request sends. Serializable, like
 * VNCountry, so it can travel in intents and saved state.
 */
public class VNStateCity implements Serializable {

	/**
	 * Passed between screens by ordinal, so the order of the constants must stay as it is.
	 */
	public enum Category {
		State,
		City
	}

	private final String code;
	private final String name;
	private final Category category;
	private int id;
	private ArrayList<VNStateCity> subItem;

	public VNStateCity(String code, String name, Category category) {
		this.code = code;
		this.name = name;
		this.category = category;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the city id from the server, 0 for states and for cities without one
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the cities of a state, or null when it has none
	 */
	public ArrayList<VNStateCity> getSubItem() {
		return subItem;
	}

	public void setSubItem(ArrayList<VNStateCity> subItem) {
		this.subItem = subItem;
	}
}
