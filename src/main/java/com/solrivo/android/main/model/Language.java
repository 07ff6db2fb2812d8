package com.solrivo.android.main.model;

import java.util.Locale;

/**
 * A translate language, known by its ISO code; the name shown is the locale's display name.
 */
public class Language {
    private final String code;

    public Language(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return new Locale(code).getDisplayName();
    }
}
