/*
 * Plain in-memory holder for one row of the purchase table, filled field by field by
 * PurchaseDAO.getPurchaseItemFromCursor; its accessors do no checks or conversion.
 */
package com.belbelio.android.db;

public class PurchaseItem {

	/**
	 * The row's _id, the key that deletePurchase and getPurchaseItem(long) take.
	 */
	private long id;
	/**
	 * NULL for pending rows until insertUnSuccessfulPurchasedProducts writes it.
	 */
	private String purchaseToken;
	private String purchaseData;
	private String purchaseSignature;
	/**
	 * Both flags come from INTEGER columns in which only 1 means true.
	 */
	private boolean isConsumed;
	private boolean isVerified;

	/**
	 * Set for every kind of purchase, and it is the value the pending-row lookup matches on.
	 */
	private String productId;
	private String profileName;
	private String countryCode;
	private String cityId;
	private String durationId;
	/**
	 * Set only for renewals; new-profile and top-up rows store NULL.
	 */
	private String profileNumber;
	private String orderId;

	/**
	 * Kept as the raw string read from a VARCHAR column.
	 */
	private String purchaseTime;
	/**
	 * Decoded from the stored ordinal, so it depends on PurchaseScreenType's declaration order.
	 */
	private PurchaseScreenType purchaseScreenType;
	/**
	 * Raw integer from the table; rows created by initPurchaseFlow start at 0.
	 */
	private int purchaseState;

	public String getCityId() {
		return cityId;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getDurationId() {
		return durationId;
	}

	public long getId() {
		return id;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getProductId() {
		return productId;
	}

	public String getProfileName() {
		return profileName;
	}

	public String getProfileNumber() {
		return profileNumber;
	}

	public String getPurchaseData() {
		return purchaseData;
	}

	public PurchaseScreenType getPurchaseScreenType() {
		return purchaseScreenType;
	}

	public String getPurchaseSignature() {
		return purchaseSignature;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getPurchaseTime() {
		return purchaseTime;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public boolean isConsumed() {
		return isConsumed;
	}

	public boolean isVerified() {
		return isVerified;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setConsumed(boolean isConsumed) {
		this.isConsumed = isConsumed;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setDurationId(String durationId) {
		this.durationId = durationId;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setProfileNumber(String profileNumber) {
		this.profileNumber = profileNumber;
	}

	public void setPurchaseData(String purchaseData) {
		this.purchaseData = purchaseData;
	}

	public void setPurchaseScreenType(PurchaseScreenType purchaseScreenType) {
		this.purchaseScreenType = purchaseScreenType;
	}

	public void setPurchaseSignature(String purchaseSignature) {
		this.purchaseSignature = purchaseSignature;
	}

	public void setPurchaseState(int purchaseState) {
		this.purchaseState = purchaseState;
	}

	public void setPurchaseTime(String purchaseTime) {
		this.purchaseTime = purchaseTime;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}
}
