package com.solrivo.android.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.solrivo.android.main.database.DatabaseManager;
import com.solrivo.android.main.utility.AppUtils;
import com.solrivo.android.main.utility.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {
    private final TroubleShootActivity help = Robolectric.setupActivity(TroubleShootActivity.class);

    private Intent next() {
        return shadowOf(help).getNextStartedActivity();
    }

    @Test
    public void repairKeepsTheDataThenOpensAppDetails() {
        AppUtils.getDatabaseManager(help).insertHistory("hello", "hola", false);
        help.onDBFixedCLick(null);
        Host.idleUntil(() -> shadowOf(help).peekNextStartedActivity() != null);
        Intent details = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + help.getPackageName(), details.getDataString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("CLEAR DATA"));
        assertEquals(1, AppUtils.getDatabaseManager(help).count(DatabaseManager.TABLE_HISTORY));
    }

    @Test
    public void repairRebuildsACorruptedDatabase() throws Exception {
        DatabaseManager db = AppUtils.getDatabaseManager(help);
        db.insertHistory("a", "b", true);
        db.close();
        File file = help.getDatabasePath(DatabaseManager.DATABASE_NAME);
        byte[] junk = new byte[8192];
        Arrays.fill(junk, (byte) 7);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(junk);
        }
        assertTrue(AppUtils.repairDatabase(help, db));
        db.insertHistory("c", "d", false);
        assertEquals(1, db.count(DatabaseManager.TABLE_HISTORY));
    }

    @Test
    public void speechDataIntentAndNoInstallerIsOnlyLogged() {
        help.onLanguageClick(null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, next().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        help.onLanguageClick(null);
        assertNull(next());
    }

    @Test
    public void feedbackMailsTheFeedbackAddress() {
        help.sendFeedBack(null);
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(Constants.FEEDBACK_EMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Dictionary", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void appInfoShowsNameAndVersion() {
        help.onAppInfoClick(null);
        Intent intent = next();
        assertEquals(ActivityHelpAndFeedBack.class.getName(), intent.getComponent().getClassName());
        assertTrue(text(Robolectric.buildActivity(ActivityHelpAndFeedBack.class, intent).setup().get())
                .matches("Dictionary\\nVersion .+"));
    }

    @Test
    public void termsAndPolicyShowDifferentTexts() {
        help.onTosClick(null);
        Intent terms = next();
        help.onPrivacyPoliciy(null);
        Intent policy = next();
        assertFalse(terms.getBooleanExtra("for_policy", false));
        String termsText = text(Robolectric.buildActivity(ShowTermsAndCondition.class, terms).setup().get());
        String policyText = text(Robolectric.buildActivity(ShowTermsAndCondition.class, policy).setup().get());
        assertTrue(termsText.startsWith("Terms"));
        assertTrue(policyText.startsWith("Privacy"));
    }

    private static String text(android.app.Activity screen) {
        return ((TextView) screen.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void backAndUpLeaveAsOpened() {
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
