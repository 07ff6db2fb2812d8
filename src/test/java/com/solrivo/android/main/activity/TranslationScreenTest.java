package com.solrivo.android.main.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import com.bddroid.android.litebangla.R;
import com.rey.material.widget.CheckBox;
import com.solrivo.android.main.utility.AppUtils;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class TranslationScreenTest {
    private final TranslationActivity a = Host.openTranslation();

    private TextView view(int id) {
        return a.findViewById(id);
    }

    private void download(int button) {
        a.findViewById(button).performClick();
        Host.idleUntil(() -> a.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void opensWithLabelsAndDownloadButtonsThatDownloadingHides() {
        assertEquals("English", view(R.id.tv_first_language).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_download_second_language).getVisibility());
        download(R.id.btn_download_first_language);
        assertEquals(View.GONE, a.findViewById(R.id.btn_download_first_language).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_download_second_language).getVisibility());
    }

    @Test
    public void failedDownloadKeepsTheButton() {
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        download(R.id.btn_download_second_language);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_download_second_language).getVisibility());
    }

    @Test
    public void choosingALanguageSavesAndRelabels() {
        view(R.id.tv_second_language).performClick();
        Host.answer(a, 5, true);
        assertEquals("fr", AppUtils.getSecondLanguageCode(a, a.languages));
        Host.idleUntil(() -> view(R.id.tv_second_language).getText().toString().equals("French"));
    }

    @Test
    public void translatesBothWaysStoresAndSpeaks() {
        download(R.id.btn_download_first_language);
        download(R.id.btn_download_second_language);
        ((CheckBox) a.findViewById(R.id.cb_auto_speak)).setChecked(true);
        view(R.id.first_language).setText(" good  morning ");
        a.onFirstTranslationClick(null);
        Host.idleUntil(() -> view(R.id.second_language).length() > 0);
        assertEquals("[en→bn] good morning", view(R.id.second_language).getText().toString());
        assertEquals("[en→bn] good morning", shadowOf(a.secondTts).getLastSpokenText());

        view(R.id.second_language).setText("hello");
        a.onSecondTranslationClick(null);
        Host.idleUntil(() -> view(R.id.first_language).getText().toString().equals("[bn→en] hello"));
        Host.idleUntil(() -> AppUtils.getDatabaseManager(a).count("history") == 2);

        a.onHistoryClick(null);
        ConversationActivity history = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        ListView list = history.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        assertTrue(Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)).contains("◀ hello\n[bn→en] hello"));
    }

    @Test
    public void missingModelOffersTheDownload() {
        view(R.id.first_language).setText("hi");
        a.onFirstTranslationClick(null);
        assertEquals(0, view(R.id.second_language).length());
        Host.answer(a, -1, true);
        Host.idleUntil(() -> a.findViewById(R.id.btn_download_first_language).getVisibility() == View.GONE);
    }

    @Test
    public void voiceInputAsksPermissionThenFillsThatSide() {
        a.onSecondVoiceInputClick(null);
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Speak Bangla", view(R.id.second_language).getText().toString());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("ami")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertEquals("ami", view(R.id.second_language).getText().toString());
        assertEquals("", view(R.id.first_language).getText().toString());
    }

    @Test
    public void speakButtonsReadTheirSide() {
        view(R.id.first_language).setText("one");
        view(R.id.second_language).setText("two");
        a.onFirstSpeakClick(null);
        assertEquals("one", shadowOf(a.firstTts).getLastSpokenText());
        a.onSecondSpeakClick(null);
        assertEquals("two", shadowOf(a.secondTts).getLastSpokenText());
    }

    @Test
    public void deletingADownloadedLanguageRemovesItsModelAndRow() {
        download(R.id.btn_download_first_language);
        download(R.id.btn_download_second_language);
        a.showPopup(a.findViewById(R.id.first_language));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        a.onMenuItemClick(popup.getMenu().findItem(R.id.id_delete_language));
        assertNotNull(ShadowDialog.getLatestDialog());
        RecyclerView rows = layout();
        assertEquals(2, rows.getAdapter().getItemCount());
        ((ViewGroup) rows.getChildAt(0)).findViewById(R.id.btn_delete_language).performClick();
        Host.idleUntil(() -> a.languageAdapter.getItemCount() == 1);
        assertEquals("en", a.languageAdapter.getItem(0).getCode());
        assertEquals(Arrays.asList("en"), a.downloadedLanguages.getValue());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_download_second_language).getVisibility());
    }

    private static RecyclerView layout() {
        RecyclerView rv = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.language_list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 480, 800);
        return rv;
    }
}
