/*
 * Holds one top-up record as plain values: amounts in points and in local currency, the bonus,
 * currency codes, payment type, time and a giveaway flag. Only the implicit no-argument
 * constructor exists, so each field stays 0, false or null until its setter runs. The getters
 * return the stored values unchanged.
 */
package com.zalteria.sdk.android.internal.innerapi.model;

/**
 * 充值历史记录
 *
 */
public class TransactionHistory {

    /**
     * 赠送比例
     */
    private double bonus;

    /**
     * 货币简称
     */
    private String currency;

    /**
     * 兑换本地货币成点数
     */
    private double deployedAmount;

    /**
     * Has no description of its own; like the other amounts it is a double, stored and returned
     * exactly as given.
     */
    private double deployedLocalAmount;

    /**
     * 是否为赠送
     */
    private boolean giveaway;

    /**
     * 用户充值价格
     */
    private double localAmount;

    /**
     * 本地货币简称
     */
    private String localCurrency;

    /**
     * 支付类型
     */
    private String psp;

    /**
     * 套餐购买点数
     */
    private double purchasedAmount;

    /**
     * 发起充值的时间
     */
    private String topupTime;

    public double getBonus() {
        return bonus;
    }

    public String getCurrency() {
        return currency;
    }

    public double getDeployedAmount() {
        return deployedAmount;
    }

    public double getDeployedLocalAmount() {
        return deployedLocalAmount;
    }

    public double getLocalAmount() {
        return localAmount;
    }

    public String getLocalCurrency() {
        return localCurrency;
    }

    public String getPsp() {
        return psp;
    }

    public double getPurchasedAmount() {
        return purchasedAmount;
    }

    /**
     * The time is kept as a string in whatever form the setter received; nothing here parses or
     * checks it.
     */
    public String getTopupTime() {
        return topupTime;
    }

    /**
     * The boolean getter uses the is prefix, so JavaBeans-style readers see the property as
     * giveaway.
     */
    public boolean isGiveaway() {
        return giveaway;
    }

    public void setBonus(double bonus) {
        this.bonus = bonus;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDeployedAmount(double deployedAmount) {
        this.deployedAmount = deployedAmount;
    }

    public void setDeployedLocalAmount(double deployedLocalAmount) {
        this.deployedLocalAmount = deployedLocalAmount;
    }

    public void setGiveaway(boolean giveaway) {
        this.giveaway = giveaway;
    }

    public void setLocalAmount(double localAmount) {
        this.localAmount = localAmount;
    }

    public void setLocalCurrency(String localCurrency) {
        this.localCurrency = localCurrency;
    }

    public void setPsp(String psp) {
        this.psp = psp;
    }

    public void setPurchasedAmount(double purchasedAmount) {
        this.purchasedAmount = purchasedAmount;
    }

    public void setTopupTime(String topupTime) {
        this.topupTime = topupTime;
    }
}
