/*
 * Replacement for firebase-ml-natural-language (not served): a translator's two languages.
 */
package com.google.firebase.ml.naturallanguage.translate;

public class FirebaseTranslatorOptions {
    final int source;
    final int target;

    private FirebaseTranslatorOptions(int source, int target) {
        this.source = source;
        this.target = target;
    }

    public static class Builder {
        private int source;
        private int target;

        public Builder setSourceLanguage(int language) {
            source = language;
            return this;
        }

        public Builder setTargetLanguage(int language) {
            target = language;
            return this;
        }

        public FirebaseTranslatorOptions build() {
            return new FirebaseTranslatorOptions(source, target);
        }
    }
}
