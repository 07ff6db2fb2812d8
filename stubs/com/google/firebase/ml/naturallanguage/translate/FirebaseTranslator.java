/*
 * Replacement for firebase-ml-natural-language (not served). No served package translates, so
 * translate is a stand-in: the input marked with both languages, once both models are here.
 */
package com.google.firebase.ml.naturallanguage.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions;
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager;

public class FirebaseTranslator {
    private final FirebaseTranslateRemoteModel source;
    private final FirebaseTranslateRemoteModel target;

    public FirebaseTranslator(FirebaseTranslatorOptions options) {
        source = new FirebaseTranslateRemoteModel.Builder(options.source).build();
        target = new FirebaseTranslateRemoteModel.Builder(options.target).build();
    }

    /** Downloads whichever of the two models is missing; fails as the first failed download does. */
    public Task<Void> downloadModelIfNeeded() {
        FirebaseModelManager manager = FirebaseModelManager.getInstance();
        for (FirebaseTranslateRemoteModel model : new FirebaseTranslateRemoteModel[]{source, target}) {
            if (manager.isDownloaded(model)) continue;
            Task<Void> task = manager.download(model, new FirebaseModelDownloadConditions.Builder().build());
            if (!task.isSuccessful()) return task;
        }
        return Tasks.forResult(null);
    }

    public Task<String> translate(String text) {
        FirebaseModelManager manager = FirebaseModelManager.getInstance();
        if (!manager.isDownloaded(source) || !manager.isDownloaded(target))
            return Tasks.forException(new IllegalStateException("Translate model not downloaded"));
        return Tasks.forResult("[" + source.getLanguageCode() + "→" + target.getLanguageCode() + "] " + text);
    }

    /** Nothing to release here. */
    public void close() {
    }
}
