/*
 * Replacement for firebase-ml-natural-language (not served): a fixed table of languages; a
 * language's id is its place in the table.
 */
package com.google.firebase.ml.naturallanguage.translate;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public final class FirebaseTranslateLanguage {
    private static final String[] CODES = {"ar", "bn", "de", "en", "es", "fr", "hi", "id", "it", "ja",
            "ko", "ms", "nl", "pt", "ru", "ta", "th", "tr", "ur", "zh"};

    private FirebaseTranslateLanguage() {
    }

    public static Set<Integer> getAllLanguages() {
        Set<Integer> ids = new TreeSet<>();
        for (int i = 0; i < CODES.length; i++) ids.add(i);
        return ids;
    }

    public static String languageCodeForLanguage(int language) {
        return language >= 0 && language < CODES.length ? CODES[language] : "";
    }

    /** The id of a language code, or null for a code the table lacks. */
    public static Integer languageForLanguageCode(String code) {
        int i = Arrays.asList(CODES).indexOf(code);
        return i < 0 ? null : i;
    }
}
