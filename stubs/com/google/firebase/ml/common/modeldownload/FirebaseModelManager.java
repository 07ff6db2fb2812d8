/*
 * Replacement for firebase-ml-natural-language (not served). Keeps the set of translate models
 * on the device in the preferences of the FirebaseApp's context; a download needs a network, as
 * the real one does. No model data is fetched: a downloaded model is a record.
 */
package com.google.firebase.ml.common.modeldownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel;

import java.util.HashSet;
import java.util.Set;

public class FirebaseModelManager {
    private static final FirebaseModelManager INSTANCE = new FirebaseModelManager();
    private static final String KEY = "downloaded_translate_models";

    private FirebaseModelManager() {
    }

    public static FirebaseModelManager getInstance() {
        return INSTANCE;
    }

    private static Context context() {
        return FirebaseApp.getInstance().getApplicationContext();
    }

    private static SharedPreferences store() {
        return context().getSharedPreferences("firebase_ml_models", Context.MODE_PRIVATE);
    }

    private static Set<String> codes() {
        return new HashSet<>(store().getStringSet(KEY, new HashSet<String>()));
    }

    public synchronized boolean isDownloaded(FirebaseTranslateRemoteModel model) {
        return codes().contains(model.getLanguageCode());
    }

    /**
     * The conditions argument is ignored and the record is written at once, so the returned task
     * is already complete; the library downloads in the background and waits for the requested
     * conditions, such as Wi-Fi only.
     */
    public synchronized Task<Void> download(FirebaseTranslateRemoteModel model, FirebaseModelDownloadConditions conditions) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected())
            return Tasks.forException(new Exception("No network connection: the " + model.getLanguageCode() + " model was not downloaded"));
        Set<String> codes = codes();
        codes.add(model.getLanguageCode());
        store().edit().putStringSet(KEY, codes).commit();
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends FirebaseTranslateRemoteModel> Task<Set<T>> getDownloadedModels(Class<T> type) {
        Set<T> models = new HashSet<>();
        for (String code : codes())
            models.add((T) new FirebaseTranslateRemoteModel.Builder(
                    com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage.languageForLanguageCode(code)).build());
        return Tasks.forResult(models);
    }

    public synchronized Task<Void> deleteDownloadedModel(FirebaseTranslateRemoteModel model) {
        Set<String> codes = codes();
        codes.remove(model.getLanguageCode());
        store().edit().putStringSet(KEY, codes).commit();
        return Tasks.forResult(null);
    }
}
