/*
 * Runs a two-way translation screen. Each side has its own text view, speech recognizer intent and
 * TextToSpeech engine. Spoken or typed text on one side is translated on the device by a Firebase
 * ML Kit model, shown on the other side, saved to the history database and, if auto-speak is
 * checked, read aloud. onCreate starts a background thread that builds the language list, queries
 * the downloaded models and creates both engines; their init callbacks then set up each side. The
 * isFirstLanguageInput field is set before every recognition or translation, and the shared
 * listeners use it to pick which view gets the text. downloadedLanguages gates translation and is
 * refreshed after every download, deletion or language change.
 */
package com.solrivo.android.main.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bddroid.android.litebangla.R;
import com.github.zagum.speechrecognitionview.RecognitionProgressView;
import com.github.zagum.speechrecognitionview.adapters.RecognitionListenerAdapter;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions;
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.app.ThemeManager;
import com.rey.material.app.Dialog;
import com.rey.material.widget.CheckBox;
import com.solrivo.android.main.adapter.LanguageAdapter;
import com.solrivo.android.main.ads.AdConfig;
import com.solrivo.android.main.ads.NativeAdManager;
import com.solrivo.android.main.ads.admob.InterstitialAdManager;
import com.solrivo.android.main.database.DatabaseManager;
import com.solrivo.android.main.listener.DialogCallback;
import com.solrivo.android.main.model.Language;
import com.solrivo.android.main.utility.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements the popup menu listener so that items from showPopup reach onMenuItemClick.
 */
public class TranslationActivity extends AppCompatActivity
        implements PopupMenu.OnMenuItemClickListener{
    /**
     * Recognizer intent for the first side, built by setupFirstLanguage; it stays null until the
     * first engine's init callback or a language change has run.
     */
    private Intent firstIntent;
    private Intent secondIntent;
    TextView secondLanguageView,firstLanguageView;
    ProgressBar progressBar;
    RecognitionProgressView recognitionView;
    TextToSpeech secondTts;
    TextToSpeech firstTts;
    /**
     * Each map holds a fixed utterance id for one engine and is passed unchanged to every speak
     * call on that engine.
     */
    HashMap<String, String> firstUtteranceParams;
    HashMap<String, String> secondUtteranceParams;
    List<Language> languages;
    LanguageAdapter languageAdapter;
    Handler handler;
    /**
     * Holds the sorted codes of the translate models on the device; its value is null until the
     * first successful refresh.
     */
    MutableLiveData<List<String>> downloadedLanguages = new MutableLiveData<>();
    private FirebaseModelManager modelManager;
    DatabaseManager databaseManager;
    private NativeAdManager adView;
    private String tag = this.getClass().getSimpleName();
    /**
     * True when the input is on the first side, so recognized text goes to the first view and the
     * translation goes to the second.
     */
    boolean isFirstLanguageInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        AppUtils.prepareWindow(this);
        AppUtils.applyFullScreen(this);
        AppUtils.applyScreenSettings(this);
        // If the theme has no action bar, getSupportActionBar returns null; the exception is
        // caught and the screen still opens.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_speech_translation);
        handler = new Handler();
        progressBar = findViewById(R.id.progress_bar);
        firstLanguageView = findViewById(R.id.first_language);
        secondLanguageView = findViewById(R.id.second_language);

        // The five colors and five maximum bar heights in dp pair up by index, one pair for each
        // bar of the recognition animation.
        int[] colors = {
                ContextCompat.getColor(this, R.color.color1),
                ContextCompat.getColor(this, R.color.color2),
                ContextCompat.getColor(this, R.color.color3),
                ContextCompat.getColor(this, R.color.color4),
                ContextCompat.getColor(this, R.color.color5)
        };
        int[] heights = {20, 24, 18, 23, 16};

        recognitionView = findViewById(R.id.recognition_view);
        recognitionView.setColors(colors);
        recognitionView.setBarMaxHeightsInDp(heights);
        recognitionView.b();
        recognitionView.c();
        recognitionView.d();
        recognitionView.e();
        recognitionView.play();

        //region Collection of Background Tasks
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Firebase is initialized before the model manager instance is fetched and used by
                // refreshDownloadedLanguages.
                FirebaseApp.initializeApp(TranslationActivity.this);
                databaseManager=  AppUtils.getDatabaseManager(TranslationActivity.this);
                modelManager = FirebaseModelManager.getInstance();
                languages = loadSupportedLanguages();
                refreshDownloadedLanguages();
                firstUtteranceParams = new HashMap<>();
                firstUtteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId1");
                secondUtteranceParams = new HashMap<>();
                secondUtteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId2");
                // Each engine's init listener calls the matching setup method, which fills that
                // side's label, recognizer intent and speech locale.
                firstTts = new TextToSpeech(TranslationActivity.this, new TtsInitListener(true));
                secondTts = new TextToSpeech(TranslationActivity.this, new TtsInitListener(false));
            }
        }).start();

        //endregion

        //region Speech Recognition Setup
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        // The recognizer sends its events to recognitionView, which drives the animation; the
        // adapter set on it next handles the text.
        speechRecognizer.setRecognitionListener(recognitionView);
        recognitionView.setRecognitionListener(new RecognitionListenerAdapter() {
            @Override
            public void onError(int error) {
                // Each error code is mapped to a message that is only logged; the user sees
                // nothing.
                super.onError(error);
                String message;
                switch (error) {
                    case SpeechRecognizer.ERROR_AUDIO:
                        message = "Error: Audio";
                        break;
                    case SpeechRecognizer.ERROR_CLIENT:
                        message = "Error: Client";
                        break;
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                        message = "Error: No permission";
                        break;
                    case SpeechRecognizer.ERROR_NETWORK:
                        message = "Error: Network";
                        break;
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                        message = "Error: Network timeout";
                        break;
                    case SpeechRecognizer.ERROR_NO_MATCH:
                        message = "Error: No match";
                        break;
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                        message = "Error: Recognizer busy";
                        break;
                    case SpeechRecognizer.ERROR_SERVER:
                        message = "Error: Server";
                        break;
                    case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        message = "No speech input";
                        break;
                    default:
                        message = "Please try again";
                }
                Log.e(tag, message);
            }
            @Override
            public void onPartialResults(Bundle partialResults) {
                // Partial results arrive because createRecognizerIntent asks for them, so the
                // active input view updates while the user speaks.
                if (partialResults != null) {
                    String spokenText;
                    List<String> results = partialResults
                            .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (results == null || results.size() == 0) {
                        return;
                    }
                    // Only the first candidate is used, matching EXTRA_MAX_RESULTS of 1.
                    spokenText = results.get(0);
                    if (isFirstLanguageInput)
                        firstLanguageView.setText(spokenText);
                    else
                        secondLanguageView.setText(spokenText);
                }
            }
            @Override
            public void onResults(Bundle results) {
                String spokenText;
                // Process results
                List<String> resultsList = results
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // The final result overwrites the partial text in the input view; translation is
                // not started here and waits for a translate click.
                if (resultsList != null && resultsList.size() >= 1) {
                    spokenText = resultsList.get(0);
                    if (isFirstLanguageInput)
                        firstLanguageView.setText(spokenText);
                    else
                        secondLanguageView.setText(spokenText);
                }
            }
        });
        //endregion
        translationListener = new OnCompleteListener<String>() {
            // Shared by every translation, and routed by isFirstLanguageInput, which translateText
            // sets just before the request.
            @Override
            public void onComplete(Task<String> task) {
                String resultText;
                // On failure the exception message is written into the output view, the side
                // opposite the input.
                if (!task.isSuccessful()) {
                    Exception e = task.getException();
                    // Translation or model download failure.
                    if(isFirstLanguageInput)
                        secondLanguageView.setText(e.getMessage());
                    else
                        firstLanguageView.setText(e.getMessage());
                } else {
                    final TranslationResult result = new TranslationResult(task.getResult());
                    if(isFirstLanguageInput){
                        resultText = result.text;
                        // The history insert runs on its own thread and is given the input view;
                        // it reads that view's text itself.
                        new Thread(new TranslationResultInserter(firstLanguageView, resultText)).start();
                        if(secondLanguageView!=null) {
                            secondLanguageView.setVisibility(View.VISIBLE);
                            secondLanguageView.setText(resultText);
                        }
                        // When auto-speak is checked, the result is spoken by the output side's
                        // engine. For example, first-side input is shown in the second view and
                        // spoken by secondTts.
                        CheckBox cbAutoSpeak = findViewById(R.id.cb_auto_speak);
                        if(cbAutoSpeak.isChecked()) {
                            speakText(resultText, secondTts, secondUtteranceParams);
                        }
                    }else {
                        resultText = result.text;
                        new Thread(new TranslationResultInserter(secondLanguageView, resultText)).start();
                        if(firstLanguageView!=null) {
                            firstLanguageView.setVisibility(View.VISIBLE);
                            firstLanguageView.setText(resultText);
                        }
                        CheckBox cbAutoSpeak = findViewById(R.id.cb_auto_speak);
                        if(cbAutoSpeak.isChecked()) {
                            speakText(resultText, firstTts, firstUtteranceParams);
                        }
                    }
                }
            }
        };
        // The native ad is attached to the template container and follows the resume, pause and
        // destroy calls below.
        adView = new NativeAdManager(this, AdConfig.getInstance(), new Handler(), findViewById(R.id.templateContainer));
    }

    /**
     * Takes a Firebase translate language constant, as returned by languageForLanguageCode.
     */
    private static FirebaseTranslateRemoteModel buildRemoteModel(Integer language) {
        return new FirebaseTranslateRemoteModel.Builder(language).build();
    }

    /**
     * Shows the progress bar, turns a language code into a model and downloads it with no download
     * conditions set on the builder.
     */
    final void downloadModel(String languageCode) {
        AppUtils.hideKeyboard(this,firstLanguageView);
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        FirebaseTranslateRemoteModel model = buildRemoteModel(FirebaseTranslateLanguage.languageForLanguageCode(languageCode));
        FirebaseModelDownloadConditions conditions = new FirebaseModelDownloadConditions.Builder()
                .build();
        modelManager.download(model, conditions)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    // The complete listener fires on both success and failure, so the download
                    // buttons and adapter are refreshed either way.
                    @Override
                    public void onComplete(Task<Void> task) {
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        refreshDownloadedLanguages();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    // The failure and success listeners only hide the progress bar again, which
                    // onComplete also does.
                    @Override
                    public void onFailure(Exception e) {
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Updates the {@link #downloadedLanguages} list with the language codes of the translate models
     * downloaded to the device, then refreshes the download buttons and the language adapter.
     */
    final void refreshDownloadedLanguages() {
        modelManager.getDownloadedModels(FirebaseTranslateRemoteModel.class)
                .addOnSuccessListener(new OnSuccessListener<Set<FirebaseTranslateRemoteModel>>() {
                    @Override
                    public void onSuccess(Set<FirebaseTranslateRemoteModel> translateRemoteModels) {
                        List<String> output = new ArrayList<>(translateRemoteModels.size());
                        for (FirebaseTranslateRemoteModel model : translateRemoteModels) {
                            String language = model.getLanguageCode();
                            output.add(language);
                        }
                        // Sorting keeps the stored codes in alphabetical order no matter what
                        // order the model set has.
                        Collections.sort(output);
                        downloadedLanguages.setValue(output);
                        // Update button UI with current state of downloaded models
                        updateDownloadButton(AppUtils.getFirstLanguageCode(TranslationActivity.this,languages), findViewById(R.id.btn_download_first_language));
                        updateDownloadButton(AppUtils.getSecondLanguageCode(TranslationActivity.this,languages), findViewById(R.id.btn_download_second_language));

                        // The adapter exists only once the delete-language dialog has been opened.
                        if(languageAdapter!=null)
                            languageAdapter.setLanguages(getDownloadedLanguages());
                    }
                });
    }

    /**
     * Click handler that downloads the model for the first side's saved language.
     */
    public void onDownloadFirstLanguage(View view)
    {
        downloadModel(AppUtils.getFirstLanguageCode(this,languages));
    }

    public void onDownloadSecondLanguage(View view)
    {
        downloadModel(AppUtils.getSecondLanguageCode(this,languages));
    }

    /**
     * Asks to download the missing model named by text. Confirming starts downloadModel, and
     * cancelling shows a short message instead.
     */
    private void showOfflineDataDialog(final String text, final String languageCode)
    {
        AppUtils.showConfirmDialog(this, "Offline Data Not Available", "Offline language data not available.\nYou need to download offline " + text + " data to translate",
                "Download", "CANCEL", new DialogCallback() {
                    @Override
                    public void onPositive() {
                        downloadModel(languageCode);
                    }
                    @Override
                    public void onNegative() {
                        AppUtils.showMessage(TranslationActivity.this,text + " not available, please download language model");
                    }
                });
    }

    /**
     * Hides the download button when the code is already downloaded and shows it otherwise. It
     * expects downloadedLanguages to hold a value.
     */
    private void updateDownloadButton(String item, View view)
    {
        if (downloadedLanguages.getValue().contains(item))
            view.setVisibility(View.GONE);
        else
            view.setVisibility(View.VISIBLE);
    }

    /**
     * Stops any speech before shutdown so the engine is released. A null engine, one never
     * created, is skipped.
     */
    private static void shutdownSpeech(TextToSpeech speech) {
        try {
            if (speech != null) {
                speech.stop();
                speech.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently until the background thread has built the language list.
     */
    public void onFirstVoiceInputClick(View view)
    {
        if(languages == null)
            return;
        // If the permission is missing, a request is made and the click ends;
        // onRequestPermissionsResult repeats it once permission is granted.
        if (ensureRecordPermission(MY_PERMISSIONS_RECORD_AUDIO_1)) return;
        // First side: the second view is cleared, the first view shows the "Speak" prompt, and
        // recognized text then replaces that prompt.
        startVoiceInput(secondLanguageView, true, languages.get(AppUtils.getFirstLanguageIndex(this, languages)).getName(), firstLanguageView, firstIntent);
    }

    /**
     * Returns true when a permission request was made, telling the caller to stop; returns false
     * when recording is already allowed.
     */
    private boolean ensureRecordPermission(int requestCode)
    {
        // Check Record audio permission.
        int status = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // Ask for the permission; the click is repeated once it is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    requestCode);
            return true;
        }
        return false;
    }

    public void onSecondVoiceInputClick(View view)
    {
        if(languages == null)
            return;
        if (ensureRecordPermission(MY_PERMISSIONS_RECORD_AUDIO_2)) return;
        startVoiceInput(firstLanguageView, false, languages.get(AppUtils.getSecondLanguageIndex(this, languages)).getName(), secondLanguageView, secondIntent);
    }

    private OnCompleteListener<String> translationListener;
    private SpeechRecognizer speechRecognizer = null;

    /**
     * editText is the output view that gets cleared, and promptView is the input view that will
     * receive the recognized text.
     */
    private void startVoiceInput(TextView editText, boolean isFirstLanguageInput, String inputLanguage, TextView promptView, Intent intent)
    {
        AppUtils.hideKeyboard(this,getCurrentFocus());
        // Clear input text
        editText.setText("");
        // Indicate input language to other side
        this.isFirstLanguageInput = isFirstLanguageInput;
        promptView.setText("Speak " + inputLanguage);
        // Exceptions from startListening, including those from a null intent, are caught and
        // printed.
        try {
            speechRecognizer.startListening(intent);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each request code records which side's click to repeat after permission is granted.
     */
    private static final int MY_PERMISSIONS_RECORD_AUDIO_1 = 1;
    private static final int MY_PERMISSIONS_RECORD_AUDIO_2 = 2;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since exactly one permission is requested.
        if(grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == MY_PERMISSIONS_RECORD_AUDIO_1) {
                onFirstVoiceInputClick(null);
            }

            if (requestCode == MY_PERMISSIONS_RECORD_AUDIO_2) {
                onSecondVoiceInputClick(null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected  void onResume (){
        //region Of AdView
        super.onResume();
        try {
            adView.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //endregion
    }

    /**
     * The ad is paused before super.onPause.
     */
    @Override
    protected  void onPause (){
        //region Of AdView
        try {
            adView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //endregion
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both engines, the recognizer and the ad are released; each release is guarded so that
        // one failure does not skip the others.
        shutdownSpeech(firstTts);
        shutdownSpeech(secondTts);

        try {
            if (speechRecognizer!=null)
                speechRecognizer.destroy();
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        if(adView!=null)
            adView.destroy();
    }

    @Override
    public void onBackPressed() {
        try {
            // An interstitial ad is attempted first; any failure is printed and the back press
            // still goes ahead.
            InterstitialAdManager.getInstance().showAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * Builds a free-form recognition intent for one language code, with partial results on and a
     * single candidate. For example, "es" makes the recognizer listen for Spanish.
     */
    private static Intent createRecognizerIntent(String languageCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        return intent;
    }

    /**
     * Second side: the second view's text is translated from the second language into the first.
     */
    public void onSecondTranslationClick(View view)
    {
        if(languages == null)
            return;
        translateText(false, secondLanguageView, languages.get(AppUtils.getSecondLanguageIndex(this, languages)), languages.get(AppUtils.getFirstLanguageIndex(this,languages)));
    }

    public void onFirstTranslationClick(View view){
        if(languages == null)
            return;
        translateText(true, firstLanguageView, languages.get(AppUtils.getFirstLanguageIndex(this,languages)), languages.get(AppUtils.getSecondLanguageIndex(this, languages)));
    }

    /**
     * Checks the source model first, then the target, and shows the download dialog for the first
     * one missing. Only when both are downloaded does it start the translation.
     */
    final void translateText(final boolean isFirstLanguageInput, TextView textView, final Language source, final Language target)
    {
        AppUtils.hideKeyboard(this,getCurrentFocus());
        if (downloadedLanguages == null || source == null || target == null)
            return;
        else if (downloadedLanguages.getValue() == null)
            return;
        else if (!downloadedLanguages.getValue().contains(source.getCode()))
        {
            showOfflineDataDialog(source.getName(), source.getCode());
            return;
        }
        else if (!downloadedLanguages.getValue().contains(target.getCode()))
        {
            showOfflineDataDialog(target.getName(), target.getCode());
            return;
        }

        // The flag is set before the request so that translationListener routes the result to the
        // right view.
        this.isFirstLanguageInput = isFirstLanguageInput;

        // After trimming, each pair of spaces becomes one in a single pass, so a run of four
        // spaces becomes two, not one.
        String inputText = textView.getText().toString().trim().replace( "  ", " ");
        translate(inputText, source.getCode(), target.getCode()).addOnCompleteListener(translationListener);
    }

    /**
     * Direction 1 means the first language and direction 0 the second, in showLanguageDialog.
     */
    public void onFirstLanguageSettingsClick(View view)
    {
        AppUtils.hideKeyboard(this,getCurrentFocus());
        showLanguageDialog(1);
    }
    public void onSecondLanguageSettingsClick(View view)
    {
        AppUtils.hideKeyboard(this,getCurrentFocus());
        showLanguageDialog(0);
    }

    /**
     * The light and dark builders differ only in style; 0 from ThemeManager is taken as the light
     * theme.
     */
    private void showLanguageDialog(final int direction)
    {
        if(languages == null)
            return;
        SimpleDialog.Builder builder;
        boolean isLightTheme = ThemeManager.getInstance().getCurrentTheme() == 0;
        if (isLightTheme)
            builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
                @Override
                public void onPositiveActionClicked(DialogFragment dialog) {
                    super.onPositiveActionClicked(dialog);
                    // On OK, the chosen index is saved as that side's language code, the side is
                    // set up again (label, intent and speech locale), and the download buttons are
                    // refreshed.
                    int which = getSelectedIndex();
                    switch(direction)
                    {
                        case 1:
                            AppUtils.saveFirstLanguageCode(TranslationActivity.this,languages.get(which).getCode());
                            setupFirstLanguage();
                            refreshDownloadedLanguages();
                            break;
                        case 0:
                            AppUtils.saveSecondLanguageCode(TranslationActivity.this,languages.get(which).getCode());
                            setupSecondLanguage();
                            refreshDownloadedLanguages();
                            break;
                    }
                }
                @Override
                public void onNegativeActionClicked(DialogFragment dialog) {
                    super.onNegativeActionClicked(dialog);
                }
            };
        else
            builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                @Override
                public void onPositiveActionClicked(DialogFragment dialog) {
                    super.onPositiveActionClicked(dialog);
                    int which = getSelectedIndex();
                    switch(direction)
                    {
                        case 1:
                            AppUtils.saveFirstLanguageCode(TranslationActivity.this,languages.get(which).getCode());
                            setupFirstLanguage();
                            refreshDownloadedLanguages();
                            break;
                        case 0:
                            AppUtils.saveSecondLanguageCode(TranslationActivity.this,languages.get(which).getCode());
                            setupSecondLanguage();
                            refreshDownloadedLanguages();
                            break;
                    }
                }
                @Override
                public void onNegativeActionClicked(DialogFragment dialog) {
                    super.onNegativeActionClicked(dialog);
                }
            };
        // Lists every supported language by name, with that side's current language preselected.
        switch(direction)
        {
            case 1:
                String[] languageArr1 = new String[languages.size()];
                for(int i= 0; i < languages.size(); i++)
                    languageArr1[i] = languages.get(i).getName();
                builder.items(languageArr1, AppUtils.getFirstLanguageIndex(TranslationActivity.this, languages)).title("Set Language").positiveAction("OK").negativeAction("CANCEL");
                break;
            case 0:
                String[] languageArr = new String[languages.size()];
                for(int i= 0; i < languages.size(); i++)
                    languageArr[i] = languages.get(i).getName();
                builder.items(languageArr, AppUtils.getSecondLanguageIndex(this, languages)).title("Set Language").positiveAction("OK").negativeAction("CANCEL");
                break;
        }

        // If showing the dialog fails, the exception is printed and no dialog appears.
        DialogFragment dialogFragment = DialogFragment.newInstance(builder);
        try {
            dialogFragment.show(getSupportFragmentManager(), null);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called from the engine's init callback and from the language dialog. setTextOnUi posts the
     * label to the UI thread whatever thread calls this, and the locale is set on a new thread.
     */
    private void setupSecondLanguage()
    {
        TextView et = findViewById(R.id.tv_second_language);
        setTextOnUi(et, languages.get(AppUtils.getSecondLanguageIndex(this, languages)).getName());
        secondIntent = createRecognizerIntent(AppUtils.getSecondLanguageCode(this, languages));
        new Thread(new TTSInitialiserThread(false)).start();
    }

    private void setupFirstLanguage()
    {
        TextView et = findViewById(R.id.tv_first_language);
        setTextOnUi(et, languages.get(AppUtils.getFirstLanguageIndex(this, languages)).getName());
        firstIntent = createRecognizerIntent(AppUtils.getFirstLanguageCode(this,languages));
        new Thread(new TTSInitialiserThread(true)).start();
    }

    private void setTextOnUi(final TextView tv, final String text)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                tv.setText(text);
            }
        });
    }

    public void onSecondSpeakClick(View view)
    {
        AppUtils.hideKeyboard(this,getCurrentFocus());
        speakText(secondLanguageView.getText().toString(), secondTts, secondUtteranceParams);
    }
    public void onFirstSpeakClick(View view)
    {
        AppUtils.hideKeyboard(this,getCurrentFocus());
        speakText(firstLanguageView.getText().toString(), firstTts, firstUtteranceParams);
    }

    /**
     * QUEUE_FLUSH drops any speech still queued on that engine. Calls made before the engine
     * exists are ignored.
     */
    private static void speakText(String text, TextToSpeech speech, HashMap<String, String> utteranceParams)
    {
        if(speech == null) return;
        speech.speak(text, TextToSpeech.QUEUE_FLUSH, utteranceParams);
    }

    public void onHistoryClick(View view)
    {
        Intent intent = new Intent(TranslationActivity.this, ConversationActivity.class);
        startActivity(intent);
    }

    /**
     * Wraps each Firebase translate language as a Language by its code, in the order
     * getAllLanguages returns.
     */
    static List<Language> loadSupportedLanguages() {
        // Create a list of supported languages
        List<Language> allLanguages = new ArrayList<>();
        for (Integer code : FirebaseTranslateLanguage.getAllLanguages()) {
            Language lang = new Language(FirebaseTranslateLanguage.languageCodeForLanguage(code));
            allLanguages.add(lang);
        }

        return allLanguages;
    }

    private Task<String> translate(final String text, String sourceCode, String targetCode) {
        // Null codes or empty text give an already-finished task with an empty string, so the
        // listener gets a success with empty text.
        if(sourceCode == null || targetCode == null || text == null || text.isEmpty())
            return Tasks.forResult("");
        final int sourceLanguage = FirebaseTranslateLanguage.languageForLanguageCode(sourceCode);
        int targetLanguage = FirebaseTranslateLanguage.languageForLanguageCode(targetCode);
        FirebaseTranslatorOptions options =
                new FirebaseTranslatorOptions.Builder()
                        .setSourceLanguage(sourceLanguage)
                        .setTargetLanguage(targetLanguage)
                        .build();
        final FirebaseTranslator translator =
                FirebaseNaturalLanguage.getInstance().getTranslator(options);
        // Make sure the model is available before translating
        return translator
                .downloadModelIfNeeded()
                .continueWithTask(new Continuation<Void, Task<String>>() {
                    @Override
                    public Task<String> then(Task<Void> task) throws Exception {
                        if (task.isSuccessful()) {
                            return translator.translate(text);
                        } else {
                            Exception e = task.getException();
                            // A failed task with no exception gets one built from the app's error
                            // caption, so the listener always has a message to show.
                            if(e == null)
                                e = new Exception(getApplication().getString(R.string.errorCaption));
                            return Tasks.forException(e);
                        }
                    }
                }).addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // The translator is closed once the chained task finishes, whether it
                        // succeeded or failed.
                        translator.close();
                    }
                });
    }

    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(this,R.style.AppCompatAlertDialogStyle), v);
        popup.setOnMenuItemClickListener(this);
        popup.getMenuInflater().inflate(R.menu.translation_langauge, popup.getMenu());
        try {
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The history item opens the conversation screen, and the delete item opens a dialog of
        // downloaded languages. Any other item finishes the activity and returns false.
        if(item.getItemId() == R.id.id_history)
        {
            Intent intent = new Intent(TranslationActivity.this, ConversationActivity.class);
            startActivity(intent);
            return true;
        }
        else if(item.getItemId() == R.id.id_delete_language)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            View rootView = inflater.inflate(R.layout.recycler_view_layout, null);

            Dialog dialog = AppUtils.createDialog(TranslationActivity.this,rootView);

            RecyclerView languageRv = (RecyclerView)rootView;

            languageRv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            languageRv.addItemDecoration(new DividerItemDecoration(languageRv.getContext(), LinearLayoutManager.VERTICAL));

            List<Language> source = getDownloadedLanguages();

            // The adapter is kept in a field so that refreshDownloadedLanguages and
            // onDeleteLanguageClick can reach it.
            languageRv.setAdapter(languageAdapter = new LanguageAdapter(source, this));
            try {
                dialog.contentView(rootView).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        finish();
        return false;
    }

    /**
     * Keeps the order of the languages list and returns only entries whose code is in
     * downloadedLanguages. That list must already hold a value.
     */
    private List<Language> getDownloadedLanguages()
    {
        List<Language> source = new ArrayList<>();
        for(int i=0;i<languages.size();i++)
            if(downloadedLanguages.getValue().contains(languages.get(i).getCode()))
                source.add(languages.get(i));
        return source;
    }

    public void onDeleteLanguageClick(View view)
    {
        // The row position is read from the clicked view's tag, then looked up in the current
        // adapter.
        int position = (Integer)view.getTag();
        Language removedItem = languageAdapter.getItem(position);
        FirebaseTranslateRemoteModel model = buildRemoteModel(FirebaseTranslateLanguage.languageForLanguageCode(removedItem.getCode()));
        modelManager.deleteDownloadedModel(model)
                .addOnCompleteListener(new DeleteModelListener());
    }

    /**
     * Applies the selected language to its text-to-speech engine.
     */
    private final class TTSInitialiserThread implements Runnable
    {
        boolean first;

        public TTSInitialiserThread(boolean first)
        {
            this.first = first;
        }

        /**
         * An engine not yet created is skipped. The locale is built from the saved language code
         * alone, with no country.
         */
        public void run() {
            if(first) {
                if (firstTts != null)
                    firstTts.setLanguage(new Locale(AppUtils.getFirstLanguageCode(TranslationActivity.this, languages)));
            }
            else if (secondTts != null)
                secondTts.setLanguage(new Locale(AppUtils.getSecondLanguageCode(TranslationActivity.this, languages)));
        }
    }

    private final class TtsInitListener implements TextToSpeech.OnInitListener {
        boolean first;
        public TtsInitListener(boolean first)
        {
            this.first = first;
        }
        @Override
        public void onInit(int status) {
            // The init status is not checked; the matching side is set up either way.
            if(first)
                setupFirstLanguage();
            else
                setupSecondLanguage();
        }
    }

    private static final class TranslationResult {
        final String text;
        final Exception error;
        TranslationResult(final String text) {
            this.text = text;
            this.error = null;
        }
    }

    /**
     * Stores a finished translation in the conversation history.
     */
    private final class TranslationResultInserter implements Runnable
    {
        /**
         * view is the input side of the translation, and its text is read when the thread runs.
         */
        TextView view;
        String text;

        public TranslationResultInserter(TextView view, String text)
        {
            this.view = view;
            this.text = text;
        }

        public void run() {
            if (databaseManager != null)
                databaseManager.insertHistory(view.getText().toString(), text, !firstLanguageView.equals(view));
        }
    }

    /**
     * Refreshes the downloaded languages once a model has been deleted.
     */
    private final class DeleteModelListener implements OnCompleteListener<Void> {
        @Override
        public void onComplete(Task<Void> task) {
            // The downloaded list and buttons are refreshed only after a successful deletion.
            if (task.isSuccessful()) {
                refreshDownloadedLanguages();
            }
        }
    }
}
