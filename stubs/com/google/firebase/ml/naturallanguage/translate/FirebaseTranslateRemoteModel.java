/*
 * Replacement for the part of firebase-ml-natural-language that the app calls (no version of it
 * is served): names the translate model of one language.
 */
package com.google.firebase.ml.naturallanguage.translate;

public class FirebaseTranslateRemoteModel {
    private final int language;

    private FirebaseTranslateRemoteModel(int language) {
        this.language = language;
    }

    public String getLanguageCode() {
        return FirebaseTranslateLanguage.languageCodeForLanguage(language);
    }

    @Override public boolean equals(Object o) {
        return o instanceof FirebaseTranslateRemoteModel && ((FirebaseTranslateRemoteModel) o).language == language;
    }

    @Override public int hashCode() {
        return language;
    }

    public static class Builder {
        private final int language;

        public Builder(int language) {
            this.language = language;
        }

        public FirebaseTranslateRemoteModel build() {
            return new FirebaseTranslateRemoteModel(language);
        }
    }
}
