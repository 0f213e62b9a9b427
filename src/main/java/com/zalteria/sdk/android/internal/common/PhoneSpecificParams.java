/*
 * Supplies per-device audio settings: a mode, mic and speaker levels, and an echo-cancel option. A
 * two-level static map keys them by Build.MANUFACTURER and then by Build.MODEL, and the static
 * initializer fills it once. Each getter turns a null build value into "", does both lookups, and
 * returns one field of the matching Params. If the manufacturer or the model has no entry, the
 * getter returns a fixed default instead. Keys match exactly and case-sensitively, so a
 * manufacturer reported as "Samsung" would get the defaults.
 */
package com.zalteria.sdk.android.internal.common;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class PhoneSpecificParams {
	private static final boolean DBG = false;
    private static final String TAG = "PhoneSpecificParams";
    
    /**
     * The outer key is the manufacturer and the inner key is the model. The map is written only in
     * the static initializer, which finishes before any getter can run, and is only read after
     * that.
     */
    private static final Map<String, Map<String, Params>> modelParamMap = new HashMap<>();
    
    /**
     * For example, manufacturer "samsung" with model "GT-I9500" returns "1.5", while "GT-I9300" or
     * any unlisted model returns "1.0".
     */
    public static String getAudioMicLevel() {
        String manufacturer = Build.MANUFACTURER;
        // No entry uses an empty key, so a null manufacturer or model always falls through to the
        // default.
        if (null == manufacturer) {
        	manufacturer = "";
        }
        
        String model = Build.MODEL;
        if (null == model) {
        	model = "";
        }
        
        Map<String, Params> map = modelParamMap.get(manufacturer);
        if (null != map) {
            Params param = map.get(model);
            
            if (null != param) {
                return param.mMicLevel;
            }
        }
        
        // not found, return a default value
        return "1.0";
    }
    
    /**
     * For example, "samsung"/"GT-I9300" gives 2, "Sony Ericsson"/"LT15i" gives 0, and any unlisted
     * device gives 3.
     */
    public static int getAudioMode() {
    	String manufacturer = Build.MANUFACTURER;
        if (null == manufacturer) {
        	manufacturer = "";
        }
        
        String model = Build.MODEL;
        if (null == model) {
        	model = "";
        }
        
        Map<String, Params> map = modelParamMap.get(manufacturer);
        if (null != map) {
            Params param = map.get(model);
            
            if (null != param) {
                return param.mMode;
            }
        }
        
        // not found, return a default value
        return 3;
    }
    
    /**
     * Every entry in the table stores "1.0" as its speaker level, the same as the default, so this
     * returns "1.0" on every device.
     */
    public static String getAudioSpeakerLevel() {
        String manufacturer = Build.MANUFACTURER;
        if (null == manufacturer) {
        	manufacturer = "";
        }
        
        String model = Build.MODEL;
        if (null == model) {
        	model = "";
        }
        
        Map<String, Params> map = modelParamMap.get(manufacturer);
        if (null != map) {
            Params param = map.get(model);
            
            if (null != param) {
                return param.mSpeakerLevel;
            }
        }
        
        // not found, return a default value
        return "1.0";
    }
    
    /**
     * For example, "samsung"/"GT-S5360" gives "3", "GT-I9300" gives "1", and an unlisted device
     * gives the default "1".
     */
    public static String getEchoCancelOption() {
        String manufacturer = Build.MANUFACTURER;
        if (null == manufacturer) {
        	manufacturer = "";
        }
        
        String model = Build.MODEL;
        if (null == model) {
        	model = "";
        }
        
        Map<String, Params> map = modelParamMap.get(manufacturer);
        if (null != map) {
            Params param = map.get(model);
            
            if (null != param) {
                return param.mEchoCancelOption;
            }
        }
        
        // not found, return a default value
        return "1";
    }
    
   static {
    	// Several model keys share one Params instance, and Params fields are public and mutable.
    	// Changing a field on an entry would therefore change it for every model that shares that
    	// instance.
    	Map<String, Params> paramMap = null;
    	Params paramValue = null;
    	// samsung
    	paramMap = new HashMap<>();
        // Arguments in order: mode, mic level, speaker level, echo-cancel option.
        paramValue = new Params(2, "1.0", "1.0", "3");
        paramMap.put("GT-S5360", paramValue);
        // Galaxy S3
        paramValue = new Params(2, "1.0", "1.0", "1");
        paramMap.put("GT-I9300", paramValue);
        // Samsung Galaxy S II - I9100
        paramValue = new Params(2, "1.0", "1.0", "1");
        paramMap.put("GT-I9100", paramValue);
        // Samsung Galaxy S II - I9100P
        paramValue = new Params(2, "1.0", "1.0", "1");
        paramMap.put("GT-I9100P", paramValue);
        // Samsung Galaxy S II - I9100T
        paramValue = new Params(2, "1.0", "1.0", "1");
        paramMap.put("GT-I9100T", paramValue);
        paramValue = new Params(2, "1.0", "1.0", "1");
        paramMap.put("GT-I9210", paramValue);
        paramValue = new Params(2, "1.0", "1.0", "1");
        paramMap.put("GT-I9210T", paramValue);
        paramValue = new Params(2, "1.0", "1.0", "1");
        paramMap.put("SGH-T989", paramValue);
        paramValue = new Params(2, "1.0", "1.0", "1");
        paramMap.put("SPH-D700", paramValue);
        paramValue = new Params(2, "1.0", "1.0", "1");
        paramMap.put("SPH-D710", paramValue);
        paramValue = new Params(2, "1.0", "1.0", "1");
        paramMap.put("SAMSUNG-SGH-I727", paramValue);
        paramValue = new Params(2, "1.0", "1.0", "1");
        paramMap.put("SAMSUNG-SGH-I777", paramValue);
        // Galaxy S III variants
        paramValue = new Params(2, "1.0", "1.0", "1");
        // This single instance serves the fifteen model keys that follow.
        paramMap.put("SAMSUNG-SGH-I747", paramValue);
        paramMap.put("SCH-I535", paramValue);
        paramMap.put("SCH-R530M", paramValue);
        paramMap.put("SCH-R530U", paramValue);
        paramMap.put("SGH-I747", paramValue);
        paramMap.put("SGH-I747M", paramValue);
        paramMap.put("SGH-T999", paramValue);
        paramMap.put("SGH-T999L", paramValue);
        paramMap.put("SGH-T999V", paramValue);
        paramMap.put("SHV-E210K", paramValue);
        paramMap.put("SHV-E210S", paramValue);
        paramMap.put("SPH-L710", paramValue);
        paramMap.put("GT-I9300T", paramValue);
        paramMap.put("GT-I9305", paramValue);
        paramMap.put("GT-I9305T", paramValue);
        // Galaxy S III mini
        paramValue = new Params(2, "1.0", "1.0", "3");
        paramMap.put("GT-I8190", paramValue);
        paramMap.put("GT-I8190N", paramValue);
        // Galaxy S IV
        paramValue = new Params(3, "1.5", "1.0", "1");
        paramMap.put("GT-I9500", paramValue);
        paramMap.put("GT-I9505", paramValue);
        paramMap.put("GT-I9506", paramValue);
        paramMap.put("GT-I9505G", paramValue);
        paramMap.put("SCH-I545", paramValue);
        paramMap.put("SAMSUNG-SGH-I337", paramValue);
        paramMap.put("SGH-M919", paramValue);
        paramMap.put("SPH-L720", paramValue);
        paramMap.put("SAMSUNG-SGH-I537", paramValue);
        paramMap.put("SGH-I337M", paramValue);
        // Galaxy SIV mini
        paramValue = new Params(3, "1.0", "1.0", "1");
        paramMap.put("GT-I9190", paramValue);
        paramMap.put("GT-I9195", paramValue);
        // A new instance with the same values as the Galaxy S IV group, shared only by the two
        // keys below.
        paramValue = new Params(3, "1.5", "1.0", "1");
        paramMap.put("SM-N9005", paramValue);
        paramMap.put("SM-N900V", paramValue);
        
        // The manufacturer key is lowercase and must equal Build.MANUFACTURER exactly.
        modelParamMap.put("samsung", paramMap);
        
        // Sony Ericsson
        paramMap = new HashMap<>();
        paramValue = new Params(0, "1.0", "1.0", "3");
        paramMap.put("LT15i", paramValue);
        // The key includes the space, because Build.MANUFACTURER is compared as the whole string.
        modelParamMap.put("Sony Ericsson", paramMap);
    }
    
    /**
     * Holds one device's settings. The mode is an int, while the three levels are stored as
     * strings and returned by the getters without parsing.
     */
    private static class Params {
        public int         mMode;
        public String      mMicLevel;
        public String      mSpeakerLevel;
        public String      mEchoCancelOption;
        
        public Params(int mode, String micLevel, String speakerLevel, String echoCancelOption) {
            mMode = mode;
            mMicLevel = micLevel;
            mSpeakerLevel = speakerLevel;
            mEchoCancelOption = echoCancelOption;
        }
    }
}
