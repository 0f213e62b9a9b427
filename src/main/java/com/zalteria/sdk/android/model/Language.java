package com.zalteria.sdk.android.model;

/**
 * A language offered for voice validation calls: its code and its display name.
 */
public class Language {

    private String languageCode;
    private String languageName;

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }
}
