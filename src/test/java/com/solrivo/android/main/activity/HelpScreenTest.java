/*
 * Tests the troubleshooting screen: database repair, the speech data installer intent, the
 * feedback mail, the app info, terms and privacy screens, and how back and up leave it. Launched
 * intents are taken one at a time from the screen's shadow with next(), and the info screens are
 * built from those intents so their text1 view can be checked.
 */
package com.solrivo.android.main.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;
import com.solrivo.android.main.database.DatabaseManager;
import com.solrivo.android.main.utility.*;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {
    /**
     * JUnit creates a new test instance for each method, so every test gets a fresh screen.
     */
    private final TroubleShootActivity help = Robolectric.setupActivity(TroubleShootActivity.class);

    private Intent next() {
        return shadowOf(help).getNextStartedActivity();
    }

    private static String shown(Class<? extends Activity> screen, Intent intent) {
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        // Each info screen is expected to show its text in android.R.id.text1.
        return ((TextView) a.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void repairKeepsTheDataThenOpensAppDetails() {
        AppUtils.getDatabaseManager(help).insertHistory("hello", "hola", false);
        // Repair runs in the background; the test waits until it opens this package's app details
        // page, then checks the CLEAR DATA toast and that the history row survived.
        help.onDBFixedCLick(null);
        Host.idleUntil(() -> shadowOf(help).peekNextStartedActivity() != null);
        Intent details = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + help.getPackageName(), details.getDataString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("CLEAR DATA"));
        assertEquals(1, AppUtils.getDatabaseManager(help).readAll(DatabaseManager.TABLE_HISTORY).size());
    }

    @Test
    public void repairRebuildsACorruptedDatabase() throws Exception {
        DatabaseManager db = AppUtils.getDatabaseManager(help);
        db.insertHistory("a", "b", true);
        db.close();
        // Overwriting the closed database file with 8192 zero bytes corrupts it; repairDatabase
        // must return true and leave an empty, working database.
        Files.write(help.getDatabasePath(DatabaseManager.DATABASE_NAME).toPath(), new byte[8192]);
        assertTrue(AppUtils.repairDatabase(help, db));
        db.insertHistory("c", "d", false);
        assertEquals(1, db.readAll(DatabaseManager.TABLE_HISTORY).size());
    }

    @Test
    public void speechDataIntentAndNoInstallerIsOnlyLogged() {
        help.onLanguageClick(null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, next().getAction());
        // With checkActivities on, an intent that no activity resolves is not started, so the
        // second click launches nothing and the test expects no exception.
        shadowOf(help.getApplication()).checkActivities(true);
        help.onLanguageClick(null);
        assertNull(next());
    }

    @Test
    public void feedbackMailsTheFeedbackAddress() {
        help.sendFeedBack(null);
        // Feedback goes through a chooser whose wrapped ACTION_SENDTO intent carries a bare
        // "mailto:" URI, the address and the subject.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(Constants.FEEDBACK_EMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Dictionary", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void appInfoTermsAndPolicyScreens() {
        help.onAppInfoClick(null);
        assertTrue(shown(ActivityHelpAndFeedBack.class, next()).matches("Dictionary\\nVersion 1.0"));
        help.onTosClick(null);
        assertTrue(shown(ShowTermsAndCondition.class, next()).startsWith("Terms"));
        help.onPrivacyPoliciy(null);
        assertTrue(shown(ShowTermsAndCondition.class, next()).startsWith("Privacy"));
    }

    @Test
    public void backAndUpLeaveAsOpened() {
        // A normal back press only finishes the screen; opened with ACTION_VIEW, Up also starts
        // TranslationActivity.
        help.onBackPressed();
        assertTrue(help.isFinishing());
        assertNull(next());
        TroubleShootActivity fromOutside = Robolectric.buildActivity(TroubleShootActivity.class,
                new Intent(Intent.ACTION_VIEW)).setup().get();
        fromOutside.onOptionsItemSelected(null);
        assertTrue(fromOutside.isFinishing());
        assertEquals(TranslationActivity.class.getName(),
                shadowOf(fromOutside).getNextStartedActivity().getComponent().getClassName());
    }
}
