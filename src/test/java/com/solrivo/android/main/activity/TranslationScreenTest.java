/*
 * Drives the translation screen under Robolectric through model downloads, language choice,
 * two-way translation, voice input, speech output and language deletion, then checks views, saved
 * settings and history. Translation and downloads go through the replacement translate library, so
 * a result reads like "[en→bn] text" and a download fails when there is no active network. The
 * helpers wait with Host.idleUntil for a view state to appear instead of asserting right after a
 * click, since the screen may update after the click returns.
 */
package com.solrivo.android.main.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import com.bddroid.android.litebangla.R;
import com.solrivo.android.main.utility.AppUtils;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class TranslationScreenTest {
    /**
     * Built anew for each test, since JUnit makes a new test instance per method, and Robolectric
     * clears shared preferences between tests, which is where the downloaded models are recorded.
     */
    private final TranslationActivity a = Host.openTranslation();

    private String text(int id) {
        return Host.text(a, id);
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void download(int button) {
        a.findViewById(button).performClick();
        // Returns only once the progress bar is hidden, so callers see the buttons after the
        // download has ended, the failing one in failedDownloadKeepsTheButton included.
        Host.idleUntil(() -> !shown(R.id.progress_bar));
    }

    private void type(int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void opensWithLabelsAndDownloadButtonsThatDownloadingHides() {
        assertEquals("English", text(R.id.tv_first_language));
        download(R.id.btn_download_first_language);
        // Only the first language's model was fetched, so only its button hides and the second
        // keeps its own.
        assertFalse(shown(R.id.btn_download_first_language));
        assertTrue(shown(R.id.btn_download_second_language));
    }

    @Test
    public void failedDownloadKeepsTheButton() {
        // With no active network the model manager fails the download, so the button must stay
        // visible.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        download(R.id.btn_download_second_language);
        assertTrue(shown(R.id.btn_download_second_language));
    }

    @Test
    public void choosingALanguageSavesAndRelabels() {
        a.findViewById(R.id.tv_second_language).performClick();
        Host.answer(a, 5, true);
        // The choice is saved at once, while the new label is only checked after idling.
        assertEquals("fr", AppUtils.getSecondLanguageCode(a, a.languages));
        Host.idleUntil(() -> text(R.id.tv_second_language).equals("French"));
    }

    @Test
    public void translatesBothWaysStoresAndSpeaks() {
        download(R.id.btn_download_first_language);
        download(R.id.btn_download_second_language);
        ((CompoundButton) a.findViewById(R.id.cb_auto_speak)).setChecked(true);
        // The expected result has no outer spaces and a single inner space, so this checks that
        // the input is trimmed and collapsed before it reaches the translator, which returns text
        // as given.
        type(R.id.first_language, " good  morning ");
        a.onFirstTranslationClick(null);
        Host.idleUntil(() -> text(R.id.second_language).equals("[en→bn] good morning"));
        // Auto speak is on, so the translation must also be spoken by the second side's engine.
        assertEquals("[en→bn] good morning", shadowOf(a.secondTts).getLastSpokenText());
        type(R.id.second_language, "hello");
        a.onSecondTranslationClick(null);
        Host.idleUntil(() -> text(R.id.first_language).equals("[bn→en] hello"));
        // Both translations must be written to the history table; the wait covers writes that
        // finish after the text shows.
        Host.idleUntil(() -> AppUtils.getDatabaseManager(a).readAll("history").size() == 2);

        a.onHistoryClick(null);
        // The intent started by the history click is used to build the conversation screen
        // directly.
        ListView list = Robolectric.buildActivity(ConversationActivity.class, shadowOf(a).getNextStartedActivity())
                .setup().get().findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        // Either row may hold the second-side pair, written as the ◀-marked input above its
        // translation.
        assertTrue(Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)).contains("◀ hello\n[bn→en] hello"));
    }

    @Test
    public void missingModelOffersTheDownloadAndEmptyInputTranslatesToNothing() {
        type(R.id.first_language, "hi");
        a.onFirstTranslationClick(null);
        // Nothing is downloaded yet, so the translate click must prompt; after the answer the
        // first download button goes away and no translation is written.
        Host.answer(a, -1, true);
        Host.idleUntil(() -> !shown(R.id.btn_download_first_language));
        assertEquals("", text(R.id.second_language));
        download(R.id.btn_download_second_language);
        type(R.id.second_language, "x");
        // Input of spaces alone must clear the other box rather than translate, even with both
        // models now present.
        type(R.id.first_language, "  ");
        a.onFirstTranslationClick(null);
        Host.idleUntil(() -> text(R.id.second_language).isEmpty());
    }

    @Test
    public void voiceInputAsksPermissionThenFillsThatSide() {
        a.onSecondVoiceInputClick(null);
        // Request code 2 belongs to the second side's voice click, and no recognizer intent is
        // sent before the permission is granted.
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting code 2 starts listening for the second side, whose box shows the prompt.
        a.onRequestPermissionsResult(2, new String[0], new int[]{0});
        assertEquals("Speak Bangla", text(R.id.second_language));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("ami")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // The recognized words fill only the second box; the first stays empty.
        assertEquals("ami", text(R.id.second_language));
        assertEquals("", text(R.id.first_language));
        // With the language list cleared, the first voice click must leave the earlier result
        // untouched and not throw.
        a.languages = null;
        a.onFirstVoiceInputClick(null);
        assertEquals("ami", text(R.id.second_language));
    }

    @Test
    public void speakButtonsReadTheirSide() {
        type(R.id.first_language, "one");
        type(R.id.second_language, "two");
        // Each speak button reads its own box through its own engine, firstTts or secondTts.
        a.onFirstSpeakClick(null);
        a.onSecondSpeakClick(null);
        assertEquals("one", shadowOf(a.firstTts).getLastSpokenText());
        assertEquals("two", shadowOf(a.secondTts).getLastSpokenText());
    }

    @Test
    public void deletingADownloadedLanguageRemovesItsModelAndRow() {
        download(R.id.btn_download_first_language);
        download(R.id.btn_download_second_language);
        a.showPopup(a.findViewById(R.id.first_language));
        a.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.id_delete_language));
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.language_list);
        // A RecyclerView creates no rows until it is measured and laid out, so the dialog's list
        // is sized by hand here.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        rows.layout(0, 0, 480, 800);
        assertEquals(2, rows.getChildCount());
        // Deleting row 0 leaves only en, so bn is the first row.
        rows.getChildAt(0).findViewById(R.id.btn_delete_language).performClick();
        Host.idleUntil(() -> a.languageAdapter.getItemCount() == 1);
        assertEquals("en", a.languageAdapter.getItem(0).getCode());
        assertEquals(Arrays.asList("en"), a.downloadedLanguages.getValue());
        // The second language's model is gone, so its download button returns.
        assertTrue(shown(R.id.btn_download_second_language));
    }
}
