/*
 * Holds one top-up package as plain strings: id, name, description, two prices, currency code,
 * points and bonus percent. Values are set through the constructors or setters and read back
 * unchanged, with no parsing or checks.
 */
package com.zalteria.sdk.android.internal.innerapi.model;

public class TopUpPackage {

    // 套餐价格：String类型
    private String price;

    // 货币简称：String类型
    private String currencyCode;

    // 充值套餐名：String类型
    private String packageName;

    //在google 服务上的价格
    private String priceFromPlay;

    /**
     * Only setDescription sets this; no constructor takes a description, so it stays null until
     * that setter runs.
     */
    private String description;

    private String packageId;

    private String points;
    /**
     * 赠送积分比率
     */
    private String bonusPercent;

    public String getBonusPercent() {
        return bonusPercent;
    }

    public String getCurrencyCode() {
        return this.currencyCode;
    }

    public String getDescription() {
        return description;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getPoints() {
        return points;
    }

    /**
     * Returns the price field, which is kept apart from priceFromPlay; nothing here compares or
     * reconciles the two.
     */
    public String getPriceFromFES() {
        return this.price;
    }

    public String getPriceFromPlay() {
        return this.priceFromPlay;
    }

    public void setBonusPercent(String bonusPercent) {
        this.bonusPercent = bonusPercent;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public void setPriceFromFES(String price) {
        this.price = price;
    }

    public void setPriceFromPlay(String priceFromPlay) {
        this.priceFromPlay = priceFromPlay;
    }

    @Override
    public String toString() {
        // Joins packageId, price, currencyCode, packageName and bonusPercent with " , ", and a
        // null field prints as null. Description, points and priceFromPlay are left out. For
        // example id P1, price 4.99, USD, Basic and 10 give "P1 , 4.99 , USD , Basic , 10".
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(this.packageId);
        strBuilder.append(" , ");
        strBuilder.append(this.price);
        strBuilder.append(" , ");
        strBuilder.append(this.currencyCode);
        strBuilder.append(" , ");
        strBuilder.append(this.packageName);
        strBuilder.append(" , ");
        strBuilder.append(bonusPercent);
        return strBuilder.toString();
    }

	/**
	 * The seven-argument form is the only constructor that sets points.
	 */
	public TopUpPackage(String packageId, String price, String currencyCode,
			String packageName, String priceFromPlay, String bonusPercent, String points) {
		this();
		this.packageId = packageId;
		this.price = price;
		this.currencyCode = currencyCode;
		this.packageName = packageName;
		this.priceFromPlay = priceFromPlay;
		this.bonusPercent = bonusPercent;
		this.points = points;
	}

	public TopUpPackage() {
		super();
	}

    /**
     * Same as the seven-argument constructor but without points, which stays null.
     */
    public TopUpPackage(String packageId, String price, String currencyCode,
                        String packageName, String priceFromPlay, String bonusPercent) {
        this();
        this.packageId = packageId;
        this.price = price;
        this.currencyCode = currencyCode;
        this.packageName = packageName;
        this.priceFromPlay = priceFromPlay;
        this.bonusPercent = bonusPercent;
    }

}
