/*
 * Describes one credit bundle: id, name, unit, validity, price, expiry, a numeric type, areas, and
 * current minutes, SMS and data next to their original figures. The constructor sets minutes, sms
 * and type and starts areas as an empty list. Every other field stays 0 or null until its setter
 * runs.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import java.util.ArrayList;

/**
 * 套餐相关信息
 */
public class CreditBundle {

    private String id;
    private String name;
    private String unit;

    private int validity;
    private int minutes;

    /**
     * The original figures are stored separately from minutes, sms and data, and no code here
     * derives one set from the other.
     */
    private int originalMinutes;
    private int originalSMS;
    /**
     * Data amounts are strings, while minutes and SMS are ints; nothing here converts or checks
     * them.
     */
    private String data;

    private String originalData;

    private String price;
    private String expiry;
    /**
     * This is a plain int with no values defined here; it is set and read back as given.
     */
    private int type;
    private int sms;
    private ArrayList<String> areas;

    public CreditBundle(int minutes, int sms, int type) {

        this.minutes = minutes;
        this.type = type;
        this.sms = sms;
        this.areas = new ArrayList<String>();

    }

    /**
     * Returns the live list, so additions through it change this bundle. setAreas swaps the list
     * reference instead.
     */
    public ArrayList<String> getAreas() {
        return areas;
    }

    public String getData() {
        return data;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getId() {
        return id;
    }

    public int getMinutes() {
        return minutes;
    }

    public String getName() {
        return name;
    }

    public String getOriginalData() {
        return originalData;
    }

    public int getOriginalMinutes() {
        return originalMinutes;
    }

    public int getOriginalSMS() {
        return originalSMS;
    }

    public String getPrice() {
        return price;
    }

    public int getSms() {
        return sms;
    }

    public int getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    public int getValidity() {
        return validity;
    }

    public void setAreas(ArrayList<String> areas) {
        this.areas = areas;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOriginalData(String originalData) {
        this.originalData = originalData;
    }

    public void setOriginalMinutes(int originalMinutes) {
        this.originalMinutes = originalMinutes;
    }

    public void setOriginalSMS(int originalSMS) {
        this.originalSMS = originalSMS;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSms(int sms) {
        this.sms = sms;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

}
