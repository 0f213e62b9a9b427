package com.zalteria.sdk.android.internal.common;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.zalteria.sdk.android.ZKTelephony.ZKPhoneNumberType;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A utility class for phone number converter.
 */
public class ZKPhoneNumberUtil {

    private static final String TAG = "ZKPhoneNumberUtil";
    private static final boolean DBG = false;

    /**
     * This is default region code when user's region-code is empty.(SE means Sweden)
     */
    public static final String DEFAULT_REGION_CODE = "SE";
    /**
     * Loaded on the first getCountryFromPhoneNumber call. It is keyed by the outer plist key, and
     * lookup matches that key against the first character of the bare number. A read failure
     * leaves it null, so loading is tried again on the next call. A parse failure stores a partial
     * or empty map, which is then kept.
     */
    private static HashMap<String,ArrayList<TempPhoneCode>> mSmallRegionsDict = null;

    /**
     * Prepends '+' without checking for an existing prefix, so "0046..." becomes "+0046...".
     */
    public static String addPlusPrefixSimply(String phoneNumber) {
        return "+" + phoneNumber;
    }

    /**
     * Get the country from a phone number.
     *
     * @param phoneNumber
     *            Phone number.
     * @param isLeadingZerosFormat
     *            Flag for the number.
     * @return The country from a phone number
     */
    public static String getCountryFromPhoneNumber(String phoneNumber, boolean isLeadingZerosFormat) {

        // Returns null for null, empty or one-character input. Returns "" when the number cannot
        // be reduced or no prefix matches.
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 2) {
            return null;
        }

        String shortNum;
        if (isLeadingZerosFormat) {
            // This path parses with libphonenumber and gives null for unparseable input. The other
            // path only strips a leading '+' or "00".
            shortNum = toBareFormat(phoneNumber);
        } else {
            shortNum = removePhoneNumberPrefix(phoneNumber);
        }

        if (shortNum == null || shortNum.length() < 2) {
            return "";
        }

        String countryIso = "";

        if (mSmallRegionsDict == null) {
            mSmallRegionsDict = loadPhoneCodesDictionary();
            if(null == mSmallRegionsDict) {
                return "";
            }
        }

        String startStr = String.valueOf(shortNum.charAt(0));// access the first character

        ArrayList<TempPhoneCode> phoneCodes = mSmallRegionsDict.get(startStr);
        int maxLen = 0;

        if (phoneCodes == null) {
            return "";
        }

        String prefix = null;
        // The length test is strict, so on equal lengths the earlier entry is kept. With prefixes
        // "4" and "46", the number "4612..." resolves to the "46" entry.
        for (TempPhoneCode phoneCode : phoneCodes) {
            prefix = phoneCode.phoneNumPrefix;

            // the longest matching prefix wins
            if (shortNum.startsWith(prefix) && prefix.length() > maxLen) {
                maxLen = prefix.length();
                countryIso = phoneCode.countryISO;
            }
        }

        return countryIso;
    }

    /**
     * Get the phone number type from a phone number.
     *
     * @param phoneNumber
     *            The phone number.
     * @return Will be one of {@link ZKPhoneNumberType},
     *         also will be {@link ZKPhoneNumberType#UNKNOWN} if any
     *         error exists.
     */
    public static ZKPhoneNumberType getPhoneNumberType(String phoneNumber) {

        if(TextUtils.isEmpty(phoneNumber)){
            return ZKPhoneNumberType.UNKNOWN;
        }

        // Used as the default region for numbers written without '+'. If it is empty,
        // libphonenumber accepts only numbers in international form.
        String regionCode = SettingsManager.getInstance().getIsoCode();
        PhoneNumber zZPhoneNumberObj = null;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            zZPhoneNumberObj = util.parse(phoneNumber, regionCode);
            util.format(zZPhoneNumberObj, PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return ZKPhoneNumberType.UNKNOWN;
        }

        PhoneNumberType numberType = PhoneNumberUtil.getInstance().getNumberType(zZPhoneNumberObj);
        // MOBILE, FIXED_LINE_OR_MOBILE, PERSONAL_NUMBER and VOIP all map to MOBILE, and only
        // FIXED_LINE maps to LANDLINE. innerConvertFormat uses the same mapping, so keep the two
        // in step.
        if(numberType == PhoneNumberType.MOBILE
                || numberType == PhoneNumberType.FIXED_LINE_OR_MOBILE
                || numberType == PhoneNumberType.PERSONAL_NUMBER
                || numberType == PhoneNumberType.VOIP) {
            return ZKPhoneNumberType.MOBILE;
        } else if(numberType == PhoneNumberType.FIXED_LINE) {
            return ZKPhoneNumberType.LANDLINE;
        }

        // For country codes on the configured ignore list, an otherwise unknown number counts as
        // mobile when at least 5 characters remain. replace removes every occurrence of the code
        // digits, and the '+' is counted. For example, code 46 turns "+46123465" into "+1235",
        // which has length 5 and gives MOBILE.
        if(null != zZPhoneNumberObj) {  // not null
            int countryCode = zZPhoneNumberObj.getCountryCode();

            if(ZKConfigHelper.getInstance().getIgnoreCountryCodeForVerification().contains(countryCode)) {
                String phoneSection = phoneNumber.replace("" + countryCode, "");
                if(phoneSection != null && phoneSection.length() >= 5) {
                    // At least 4-5 length for phone
                    return ZKPhoneNumberType.MOBILE;
                }
                return ZKPhoneNumberType.UNKNOWN;
            }
        }
        return ZKPhoneNumberType.UNKNOWN;
    }

    /**
     * Get Region Code Of Phone Number;
     */
    public static String getRegionCodeOfPhoneNumber(String phoneNum) {

        // Null input throws, while empty input returns null.
        if(phoneNum == null){
            throw new IllegalArgumentException();
        }

        if(phoneNum.length() == 0){
            return null;
        }

        String userIsoCode = SettingsManager.getInstance().getIsoCode();
        if(TextUtils.isEmpty(userIsoCode)){
            userIsoCode = DEFAULT_REGION_CODE;
        }

        // The type check parses with the raw settings ISO code, not the SE fallback. A
        // national-form number with no ISO code set therefore returns null here.
        ZKPhoneNumberType zkPhoneNumType = getPhoneNumberType(phoneNum);
        if(ZKPhoneNumberType.UNKNOWN == zkPhoneNumType){
            return null;
        }

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        PhoneNumber zZPhoneNumberObj = null;
        try {
            zZPhoneNumberObj = util.parse(phoneNum, userIsoCode);
        } catch (NumberParseException e) {
            return null;
        }
        return PhoneNumberUtil.getInstance().getRegionCodeForNumber(zZPhoneNumberObj);
    }

    /**
     * Parses with userIso as the default region, formats the result to E.164, fills detailInfo
     * when one is given, then rewrites the leading '+' according to toFormat. Returns null for
     * empty input, an empty ISO code or a parse failure.
     */
    private static String innerConvertFormat(String srcNumber, String userIso, PhoneNumFormats toFormat, PhoneNumberDetailInfo detailInfo, boolean isSystemMatched) {

        if(TextUtils.isEmpty(srcNumber) || TextUtils.isEmpty(userIso)) {
            return null;
        }

        String rawNumber = PhoneNumberUtils.stripSeparators(srcNumber);

        String e164Number;
        PhoneNumber zZPhoneNumberObj = null;
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();

        try {
            zZPhoneNumberObj = util.parse(rawNumber, userIso);
            e164Number = util.format(zZPhoneNumberObj, PhoneNumberFormat.E164);
        } catch (NumberParseException e) {

            if(null != detailInfo) {
                detailInfo.isValid = false;
            }
            return null;
        }

        if(TextUtils.isEmpty(e164Number)) {
            if(null != detailInfo) {
                detailInfo.isValid = false;
            }
            return null;
        }

        PhoneNumberType numberType = PhoneNumberUtil.getInstance().getNumberType(zZPhoneNumberObj);

        ZKPhoneNumberType zkPhoneNumType;
        if(numberType == PhoneNumberType.MOBILE
                || numberType == PhoneNumberType.FIXED_LINE_OR_MOBILE
                || numberType == PhoneNumberType.PERSONAL_NUMBER
                || numberType == PhoneNumberType.VOIP) {
            zkPhoneNumType = ZKPhoneNumberType.MOBILE;
        } else if(numberType == PhoneNumberType.FIXED_LINE) {
            zkPhoneNumType = ZKPhoneNumberType.LANDLINE;
        } else {
            zkPhoneNumType = ZKPhoneNumberType.UNKNOWN;
        }

        if(null != detailInfo) {
            detailInfo.isValid = true;
            detailInfo.phoneNumber = e164Number;
            detailInfo.numberType = zkPhoneNumType;

            String region = PhoneNumberUtil.getInstance().getRegionCodeForNumber(zZPhoneNumberObj);

            // If region is empty, then set flag isvalid = false
            if (TextUtils.isEmpty(region)) {
                detailInfo.isValid = false;
                detailInfo.countryISO = "";
                detailInfo.countOfPotentialCountryISO = 0;
            } else {
                detailInfo.countryISO = region;
                detailInfo.countOfPotentialCountryISO = 1;
            }
        }

        // E.164 output always starts with '+'. For "+4612345678", LEADING_ZEROS gives
        // "004612345678", BARE gives "4612345678" and LEADING_PLUGS leaves it unchanged.
        switch (toFormat) {
            case LEADING_ZEROS: {
                String tmp = e164Number.substring(1); // remove '+' character
                StringBuilder strBuilder = new StringBuilder(512);
                strBuilder.append("00");
                strBuilder.append(tmp);
                e164Number = strBuilder.toString();
                break;
            }

            case BARE: {
                e164Number = e164Number.substring(1); // remove '+' character
                break;
            }

            // Falls through to default, which keeps the E.164 string.
            case LEADING_PLUGS: {
            }

            default: {
                break;
            }
        }

        // Overwrites the E.164 value stored above, so phoneNumber always matches the returned
        // format.
        if(null != detailInfo) {
            detailInfo.phoneNumber = e164Number;
        }
        return e164Number;
    }

    /**
     * Reads the whole plist into memory, then SAX-parses it. Returns null only on a read error; a
     * parse error yields a partial or empty map.
     */
    private static HashMap<String,ArrayList<TempPhoneCode>> loadPhoneCodesDictionary() {
        String buffStr;

        try (InputStream inStream = ResFileBroker.getPhoneNumberPListInputStream();
             BufferedReader br = new BufferedReader(new InputStreamReader(inStream))) {
            StringBuffer sBuffer = new StringBuffer();
            String line = null;

            while ((line = br.readLine()) != null) {
                sBuffer.append(line);
                sBuffer.append("\n");
            }
            buffStr = sBuffer.toString();
        } catch (IOException e) {
            return null;
        }

        PlistParserHandler phoneContryCodeXmlHandler = new PlistParserHandler(buffStr);
        buffStr = null;

        return phoneContryCodeXmlHandler.getParsedCountryList();
    }

    /**
     * To remove prefix '+' or '00' in the phone number
     *
     * @param srcStr
     *            Phone number to be removed the prefix
     * @return Format of phone number.
     */
    public static String removePhoneNumberPrefix(String srcStr) {
        // Removes at most one prefix, so "+00..." loses only the '+'.
        if (null == srcStr) {
            return "";
        }

        if (srcStr.startsWith("+")) {
            return srcStr.substring(1);
        }

        if (srcStr.startsWith("00")) {
            return srcStr.substring(2);
        }

        return srcStr;
    }

    /**
     * To convert phone number to bare format
     *
     * @param phoneNumber
     *            Phone number
     * @return Format of phone number.
     */
    public static String toBareFormat(String phoneNumber) {
        return toBareFormat(phoneNumber, false);
    }

    /**
     * Returns false when details is null; otherwise returns details.isValid after conversion.
     */
    public static boolean toBareFormatWithResult(String phoneNumber, PhoneNumberDetailInfo details) {

        if(null == details) {
            return false;
        }

        ZKPhoneNumberUtil.innerConvertFormat(phoneNumber, PhoneNumFormats.BARE, details, false);

        return details.isValid;
    }

    public static String toLeadingPlugsFormatAndGetCountryISO(String phoneNumber, PhoneNumberDetailInfo details) {
        return innerConvertFormat(phoneNumber, PhoneNumFormats.LEADING_PLUGS, details, false);
    }

    /**
     * Convert the given phone number to a constant leading-plugs formatted string.
     *
     * <pre>
     * Formatting rules:
     * 1. remove all separators, characters other than numbers
     * 2. add leading-plugs('+') on the very front
     * </pre>
     *
     * @param phoneNumber
     *            a string formatted phone-number
     * @return null: if given string is invalid otherwise a string formatted in leading-plugs.
     */
    public static String toLeadingPlusFormat(String phoneNumber) {
        return innerConvertFormat(phoneNumber, PhoneNumFormats.LEADING_PLUGS, null, false);
    }

    /**
     * Convert the given phone number to a constant leading-zeros formatted string.
     *
     * <pre>
     * Formatting rules:
     * 1. remove all separators, characters other than numbers
     * 2. add leading-zeros('00') on the very front
     * </pre>
     *
     * @param phoneNumber
     *            a string formatted phone-number
     * @return null: if given string is invalid otherwise a string formatted in leading-zeros.
     */
    public static String toLeadingZerosFormat(String phoneNumber) {
        return innerConvertFormat(phoneNumber, PhoneNumFormats.LEADING_ZEROS, null, false);
    }

    public static String toBareFormat(String phoneNumber, boolean isSystemMatched) {
        phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
        return innerConvertFormat(phoneNumber, PhoneNumFormats.BARE, null, isSystemMatched);
    }

    public static boolean toBareFormatWithResult(String phoneNumber, String userIso, PhoneNumberDetailInfo details) {

        if(null == details) {
            return false;
        }

        ZKPhoneNumberUtil.innerConvertFormat(phoneNumber, userIso, PhoneNumFormats.BARE, details, false);
        return details.isValid;
    }

    /**
     * The region falls back from the settings ISO code, to the region found from the username's
     * prefix, to DEFAULT_REGION_CODE. An empty result from the username lookup is not replaced by
     * SE, and it makes the conversion return null.
     */
    private static String innerConvertFormat(String srcNumber, PhoneNumFormats toFormat, PhoneNumberDetailInfo detailInfo, boolean isSystemMatched) {
        // if the user's iso code is unknown,
        // let's get it from the username's phone-number.

        String userIso = SettingsManager.getInstance().getIsoCode();
        if(TextUtils.isEmpty(userIso)) {
            userIso = getCountryFromPhoneNumber(SettingsManager.getInstance().getUsername(), false);
            if(null == userIso) {
                userIso = DEFAULT_REGION_CODE;
            }
        }
        return innerConvertFormat(srcNumber, userIso, toFormat, detailInfo, isSystemMatched);
    }

    /**
     * On failure only isValid is written, so a reused instance keeps its earlier number, ISO code
     * and type. countOfPotentialCountryISO is only ever set to 0 or 1.
     */
    public static class PhoneNumberDetailInfo {
        public boolean isValid;
        public String phoneNumber;
        public String countryISO;

        // to confirm how many potential region codes
        public int countOfPotentialCountryISO;

        public ZKPhoneNumberType numberType;

        /**
         * numberType is left out of this text.
         */
        @Override
        public String toString() {
            StringBuilder strBuilder = new StringBuilder(512);
            strBuilder.append("isValid: ");
            strBuilder.append(this.isValid);
            strBuilder.append("\n");

            strBuilder.append("phoneNumber: ");
            strBuilder.append(this.phoneNumber);
            strBuilder.append("\n");

            strBuilder.append("countryISO: ");
            strBuilder.append(this.countryISO);
            strBuilder.append("\n");

            strBuilder.append("countOfPotentialRegionCode: ");
            strBuilder.append(this.countOfPotentialCountryISO);
            return strBuilder.toString();
        }
    }

    /**
     * LEADING_PLUGS means a leading '+'.
     */
    private enum PhoneNumFormats {
        LEADING_ZEROS, LEADING_PLUGS, BARE
    }

    /**
     * XML Parse handler
     */
    private static class PlistParserHandler extends DefaultHandler {

        private boolean dict = false;
        private boolean key = false;
        private boolean string = false;
        private StringBuilder buf = null;
        private TempPhoneCode country = null;
        private final HashMap<String,ArrayList<TempPhoneCode>> mainList;
        private ArrayList<TempPhoneCode> countryList;
        private String dictId;
        private int dictCount;

        public PlistParserHandler(String inStr) {
            dictId = null;
            dictCount = 0;
            countryList = new ArrayList<>();
            mainList = new HashMap<>();

            try {
                final SAXParserFactory spf = SAXParserFactory.newInstance();

                spf.setValidating(false);
                spf.setNamespaceAware(true);

                final SAXParser sp = spf.newSAXParser();
                XMLReader config = sp.getXMLReader();

                config.setContentHandler(this);

                InputSource inSource = new InputSource();
                inSource.setEncoding("UTF-8");
                inSource.setCharacterStream(new StringReader(inStr));

                config.parse(inSource);

            } catch (IOException e) {
            } catch (ParserConfigurationException e) {
            } catch (SAXException e) {
            }
        }

        /**
         * For set the Elemen value.
         *
         * @param elementVal
         *            element of the plist file.
         */
        private void setElementValues(StringBuilder elementVal) {
            // Runs on every end element with the text collected since the last start element. The
            // flags decide which field, if any, receives that text.
            if (dict) {
                if (key) {
                    country.phoneNumPrefix = (new String(elementVal)).trim();
                } else if (string) {
                    country.countryISO = (new String(elementVal)).trim();
                }
            } else if (key) {
                dictId = (new String(elementVal)).trim();
            }
        }

        /**
         * Handle the xml content.
         *
         * @param ch
         *            Xml content.
         */
        public void characters(char[] ch, int start, int length) {
            // buf stays null until the first start element, so text before it is dropped.
            if (buf != null) {
                for (int i = start; i < (start + length); i++) {
                    buf.append(ch[i]);
                }
            }
        }

        /**
         * Handle the XML end element.
         *
         * @param uri
         *            element uri
         * @param localName
         *            local name
         * @param qName
         *            q name
         * @exception SAXException
         *                If an error occurs.
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            // Values are stored before the flags below are cleared, so the flags still describe
            // the element being closed.
            setElementValues(buf);

            if (localName.equals("dict") ) {
                if( dict ) {
                    dict = false;

                    // A nested dict with no preceding outer key is not stored. Its entries stay in
                    // countryList and are merged into the next bucket.
                    if (!TextUtils.isEmpty(dictId)) {
                        mainList.put(dictId, countryList);
                        countryList = new ArrayList<>();
                    }
                }
            } else if (localName.equals("key")) {
                key = false;
            } else if (localName.equals("string")) {
                // Every closing string appends the current object, so duplicate prefixes are all
                // kept.
                countryList.add(country);
                string = false;
            }
        }

        /**
         * When the main element endes
         *
         * @return The list of the country.
         */
        public HashMap<String,ArrayList<TempPhoneCode>> getParsedCountryList() {
            return mainList;
        }

        /**
         * When go to the begin of the xml file.
         */
        @Override
        public void startDocument() throws SAXException {
            // Gives setElementValues an object to write into before any bucket key is seen.
            country = new TempPhoneCode();
        }

        /**
         * When go to the next line.
         *
         * @param uri
         *            uri
         * @param localName
         *            name
         * @param qName
         *            q name
         * @param attts
         *            atts
         * @exception SAXException
         *                If an error occurs.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attts) throws SAXException {

            buf = new StringBuilder();

            if (localName.equals("dict")) {
                // The first dict is the root. Any later dict is treated as a bucket of prefix
                // entries.
                if( 0==dictCount ) {
                    // root
                    ++dictCount;
                } else {
                    dict = true;
                }
            } else if (localName.equals("key")) {
                if (dict) {
                    // A fresh object for each key inside a bucket keeps list entries from sharing
                    // one instance.
                    country = new TempPhoneCode();
                }
                key = true;
            } else if (localName.equals("string")) {
                string = true;
            }
        }

        /**
         * When go to the end of the file.
         *
         * @exception SAXException
         *                If an error occurs.
         */
        @Override
        public void endDocument() throws SAXException {
        }
    }

    /**
     * This class is for the country from a phone number.
     */
    private static class TempPhoneCode {

        /**
         * Country ISO.
         */
        public String countryISO;

        /**
         * The phone number prefix.
         */
        public String phoneNumPrefix;

        TempPhoneCode() {
        }
    }

}
