/*
 * Replacement for firebase-ml-natural-language (not served): one language's model.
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
