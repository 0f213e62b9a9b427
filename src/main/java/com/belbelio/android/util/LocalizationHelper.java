package com.belbelio.android.util;

import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.HashMap;
import java.util.Locale;

public class LocalizationHelper {
	
	/**
	 * For example, zh_TW yields "zh-Hant", while de_DE is not mapped and yields "de".
	 */
	public static String getISO639LanguageCode() {
	    // Some locales map to a region or script specific code; otherwise
	    // the plain language code of the locale is used.
		Locale theLocale = ZalteriaSDK.getApplicationContext().getResources().getConfiguration().locale;
	    // Locale.toString gives "en_GB" with an underscore, matching the map keys. A locale with a
	    // variant or script gives a longer string and falls back to the plain language.
	    String language = theLocale.toString();
	    language = getMappedLanguageCode(language);
	    if (language != null) {
	        // This locale has a mapped code
	        return language;
	    }
	    else {
	        String twoLetterCode = theLocale.getLanguage();
	        if (twoLetterCode != null && twoLetterCode.length() > 0) {
	            return twoLetterCode;
	        }
	    }
	    // default to english just to be sure
	    return "en";
	}
	
	private static String getMappedLanguageCode(String localeString) {
	    if (localeString == null || localeString.length() == 0) {
	        return null;
	    }
	    // Built lazily on first lookup.
	    if (mLanguageMaps == null) {
	        innerFillCodes();
	    }
	    return mLanguageMaps.get(localeString);
	}
	
	private static HashMap<String, String> mLanguageMaps;
	
	private static void innerFillCodes() {
	    HashMap<String, String> languageMapping = new HashMap<String, String>();
	    languageMapping.put("en_AU", "en-AU");
	    languageMapping.put("en_GB", "en-GB");
	    languageMapping.put("en_CA", "en-CA");
	    languageMapping.put("es_MX", "es-MX");
	    languageMapping.put("fr_CA", "fr-CA");
	    languageMapping.put("pt_BR", "pt-BR");
	    languageMapping.put("zh_CN", "zh-Hans");
	    languageMapping.put("zh_HK", "zh-HK");
	    languageMapping.put("zh_TW", "zh-Hant");
	    // Assigned only after every entry is added, so a non-null map is always complete.
	    mLanguageMaps = languageMapping;
	}
}
