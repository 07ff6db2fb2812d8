/*
 * Replacement for the part of firebase-ml-natural-language that the app calls (no version of it
 * is served). Download conditions: the app asks for none beyond the defaults.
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
