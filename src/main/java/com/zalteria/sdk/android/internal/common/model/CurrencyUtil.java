/*
 * Provides a fixed catalogue of 24 currencies as four static parallel lists. One index gives a
 * currency's "(ISO) name" label, ISO code, symbol and cent symbol. A public map from the same ISO
 * codes to float values is also filled once at class load. The lists start empty and are filled by
 * initHardCodedCurrencies, either from the constructor or lazily from any getter that finds its
 * list empty. swapCurrencyList moves a row across all four lists at once, so callers can reorder
 * currencies while every index still refers to one currency.
 */
package com.zalteria.sdk.android.internal.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class  CurrencyUtil {
    /**
     * Starts empty, and the first getter call or constructor fills it. Refilling assigns a new
     * list object rather than clearing this one.
     */
    private static ArrayList<String> CURRENCY_LIST_ISO = new ArrayList<String>();
    private static ArrayList<String> CURRENCY_LIST_FULL = new ArrayList<String>();
    private static ArrayList<String> CURRENCY_LIST_SYMBOL = new ArrayList<String>();
    private static ArrayList<String> CURRENCY_LIST_CENT_SYMBOL = new ArrayList<String>();
    /**
     * Keyed by ISO code and covering the same 24 codes as CURRENCY_LIST_ISO. It is a HashMap, so
     * its order says nothing about list positions. It is public and mutable.
     */
    public static final Map<String, Float> NeapCapCurrencyValues = new HashMap<>();


    static {
        // Runs once at class load, independently of initHardCodedCurrencies, so the map is ready
        // even while the lists are still empty.
        NeapCapCurrencyValues.put("USD", 2f);
        NeapCapCurrencyValues.put("EUR", 1.5f);
        NeapCapCurrencyValues.put("AUD", 2f);
        NeapCapCurrencyValues.put("INR", 100f);
        NeapCapCurrencyValues.put("NOK", 10f);
        NeapCapCurrencyValues.put("GBP", 1.5f);
        NeapCapCurrencyValues.put("CAD", 2f);
        NeapCapCurrencyValues.put("CNY", 10f);
        NeapCapCurrencyValues.put("NZD", 2f);
        NeapCapCurrencyValues.put("DKK", 10f);
        NeapCapCurrencyValues.put("HKD", 12f);
        NeapCapCurrencyValues.put("IDR", 15100f);
        NeapCapCurrencyValues.put("ILS", 10f);
        NeapCapCurrencyValues.put("JPY", 150f);
        NeapCapCurrencyValues.put("ZAR", 15f);
        NeapCapCurrencyValues.put("CHF", 1.5f);
        NeapCapCurrencyValues.put("MXN", 20f);
        NeapCapCurrencyValues.put("RUB", 50f);
        NeapCapCurrencyValues.put("SAR", 6f);
        NeapCapCurrencyValues.put("SGD", 2f);
        NeapCapCurrencyValues.put("SEK", 10f);
        NeapCapCurrencyValues.put("TWD", 50f);
        NeapCapCurrencyValues.put("TRY", 3f);
        NeapCapCurrencyValues.put("AED", 6f);
    }
    /**
     * Every construction refills all four lists in default order, discarding earlier
     * swapCurrencyList moves. Lists handed out before keep their old contents, because fresh
     * objects are assigned.
     */
    public CurrencyUtil() {
        CurrencyUtil.initHardCodedCurrencies();
    }

    /**
     * Position must lie in 0..23, or ArrayList.get throws IndexOutOfBoundsException. For example,
     * 0 gives "¢", matching "USD" at the same index of the ISO list.
     */
    public static String getCurrencyCentSymbolAt(int position) {
        // An empty list triggers a full refill of all four lists, not just this one.
        if (CURRENCY_LIST_CENT_SYMBOL == null || CURRENCY_LIST_CENT_SYMBOL.size() == 0) {
            initHardCodedCurrencies();
        }
        return CURRENCY_LIST_CENT_SYMBOL.get(position);
    }

    /**
     * Returns a list of currency names with short form of the names
     *
     * @return ArrayList of full name of the currencies
     */
    public static ArrayList<String> getCurrencyListFullList() {
        if (CURRENCY_LIST_FULL == null || CURRENCY_LIST_FULL.size() == 0) {
            CurrencyUtil.initHardCodedCurrencies();
        }
        // Returns the shared list itself, so later swaps show up in it, and edits by the caller
        // change what every other caller sees.
        return CURRENCY_LIST_FULL;
    }

    /**
     * Returns the list of currencies in ISO standard format
     *
     * @return ArrayList of supported currencies in ISO format
     */
    public static ArrayList<String> getCurrencyListISOList() {
        if (CURRENCY_LIST_ISO == null || CURRENCY_LIST_ISO.size() == 0) {
            CurrencyUtil.initHardCodedCurrencies();
        }
        // Follows the same lazy fill and shared-reference rule as the full-name list. Index i here
        // names the currency whose symbol and cent symbol sit at index i of the other lists.
        return CURRENCY_LIST_ISO;
    }

    /**
     * Symbols repeat: positions 0, 2 and 5 all give "$". A symbol therefore cannot be mapped back
     * to one currency, so pair it with the ISO list by index.
     */
    public static String getCurrencySymbolAt(int position) {
        if (CURRENCY_LIST_SYMBOL == null || CURRENCY_LIST_SYMBOL.size() == 0) {
            initHardCodedCurrencies();
        }
        return CURRENCY_LIST_SYMBOL.get(position);
    }

    /**
     * Fills all currency lists; entries at the same index belong to the same currency
     */
    private static void initHardCodedCurrencies() {
        // New lists are assigned instead of clearing the old ones, so references returned earlier
        // by the getters are left untouched.
        CurrencyUtil.CURRENCY_LIST_FULL = new ArrayList<String>();
        CurrencyUtil.CURRENCY_LIST_ISO = new ArrayList<String>();
        CurrencyUtil.CURRENCY_LIST_SYMBOL = new ArrayList<String>();
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL = new ArrayList<String>();

        // Labels follow the form "(ISO) Name", as in "(USD) US Dollar". The ISO part must match
        // CURRENCY_LIST_ISO at the same index.
        CurrencyUtil.CURRENCY_LIST_FULL.add("(USD)" + " " + "US Dollar");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(EUR)" + " " + "Euro");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(AUD)" + " " + "Australian Dollar");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(INR)" + " " + "Indian Rupee");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(NOK)" + " " + "Norwegian Krone");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(CAD)" + " " + "Canadian Dollar");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(CNY)" + " " + "Yuan Renminbi");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(NZD)" + " " + "New Zealand Dollar");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(DKK)" + " " + "Danish Krone");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(HKD)" + " " + "Hong Kong Dollar");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(IDR)" + " " + "Rupiah");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(ILS)" + " " + "New Israeli Sheqel");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(JPY)" + " " + "Yen");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(ZAR)" + " " + "Rand");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(CHF)" + " " + "Swiss Franc");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(MXN)" + " " + "Mexican Peso");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(RUB)" + " " + "Russian Ruble");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(SAR)" + " " + "Saudi Riyal");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(SGD)" + " " + "Singapore Dollar");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(SEK)" + " " + "Swedish Krona");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(TWD)" + " " + "New Taiwan Dollar");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(TRY)" + " " + "Turkish Lira");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(AED)" + " " + "UAE Dirham");
        CurrencyUtil.CURRENCY_LIST_FULL.add("(GBP)" + " " + "Pound Sterling");
        CurrencyUtil.CURRENCY_LIST_ISO.add("USD");
        CurrencyUtil.CURRENCY_LIST_ISO.add("EUR");
        CurrencyUtil.CURRENCY_LIST_ISO.add("AUD");
        CurrencyUtil.CURRENCY_LIST_ISO.add("INR");
        CurrencyUtil.CURRENCY_LIST_ISO.add("NOK");
        CurrencyUtil.CURRENCY_LIST_ISO.add("CAD");
        CurrencyUtil.CURRENCY_LIST_ISO.add("CNY");
        CurrencyUtil.CURRENCY_LIST_ISO.add("NZD");
        CurrencyUtil.CURRENCY_LIST_ISO.add("DKK");
        CurrencyUtil.CURRENCY_LIST_ISO.add("HKD");
        CurrencyUtil.CURRENCY_LIST_ISO.add("IDR");
        CurrencyUtil.CURRENCY_LIST_ISO.add("ILS");
        CurrencyUtil.CURRENCY_LIST_ISO.add("JPY");
        CurrencyUtil.CURRENCY_LIST_ISO.add("ZAR");
        CurrencyUtil.CURRENCY_LIST_ISO.add("CHF");
        CurrencyUtil.CURRENCY_LIST_ISO.add("MXN");
        CurrencyUtil.CURRENCY_LIST_ISO.add("RUB");
        CurrencyUtil.CURRENCY_LIST_ISO.add("SAR");
        CurrencyUtil.CURRENCY_LIST_ISO.add("SGD");
        CurrencyUtil.CURRENCY_LIST_ISO.add("SEK");
        CurrencyUtil.CURRENCY_LIST_ISO.add("TWD");
        CurrencyUtil.CURRENCY_LIST_ISO.add("TRY");
        CurrencyUtil.CURRENCY_LIST_ISO.add("AED");
        CurrencyUtil.CURRENCY_LIST_ISO.add("GBP");

        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("$");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("€");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("$");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("₹");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("kr");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("$");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("¥");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("$");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("kr");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("$");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("Rp");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("₪");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("¥");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("R");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("CHF");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("$");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("руб.");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("﷼");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("$");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("kr");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("NT$");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("TR");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("د.إ");
        CurrencyUtil.CURRENCY_LIST_SYMBOL.add("£");

        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("¢");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("¢");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("AU¢");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("p");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("øre");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("CA¢");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("角");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("NZ¢");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("Øre");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("Cent");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("Sen");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("ag");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("sen");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("ZAC");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("CHC");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("MX¢");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("коп.");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("SAH");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("SG¢");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("öre");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("NT¢");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("Kr");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("AEF");
        CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL.add("p");
    }

    /**
     * Swap items at index of position1 and position2
     *
     * @param position1
     * @param position2
     */
    public static void swapCurrencyList(int position1, int position2) {
        swapRows(CurrencyUtil.CURRENCY_LIST_FULL, position1, position2);
        swapRows(CurrencyUtil.CURRENCY_LIST_ISO, position1, position2);
        swapRows(CurrencyUtil.CURRENCY_LIST_SYMBOL, position1, position2);
        swapRows(CurrencyUtil.CURRENCY_LIST_CENT_SYMBOL, position1, position2);
    }

    /**
     * Holding the first value in temp lets the two set calls exchange the entries. Equal positions
     * leave the list unchanged.
     */
    private static void swapRows(ArrayList<String> list, int position1, int position2) {
        String temp = list.get(position1);
        list.set(position1, list.get(position2));
        list.set(position2, temp);
    }
}
