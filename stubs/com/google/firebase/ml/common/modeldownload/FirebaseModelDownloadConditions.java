/*
 * Replacement for firebase-ml-natural-language (not served): download conditions, none set.
 */
package com.google.firebase.ml.common.modeldownload;

public class FirebaseModelDownloadConditions {
    private FirebaseModelDownloadConditions() {
    }

    public static class Builder {
        public FirebaseModelDownloadConditions build() {
            return new FirebaseModelDownloadConditions();
        }
    }
}
