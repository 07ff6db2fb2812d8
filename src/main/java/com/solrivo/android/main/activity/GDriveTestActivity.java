/*
 * Subclasses get two hooks: onSetupExtras, called right after super.onCreate, and onViewReady,
 * called from setContentView once the layout is inflated. They then call connectToDrive. A saved
 * token connects at once; otherwise the account chooser's result comes back in onActivityResult,
 * which asks the AccountManager for a token asynchronously. That request either ends in
 * onDriveConnected or in a failure dialog.
 */
package com.solrivo.android.main.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bddroid.android.litebangla.R;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.solrivo.android.main.utility.Prefs;

/**
 * Base of the screens that reach Google Drive. connectToDrive picks the Google account, gets its
 * Drive token from the AccountManager (kept under preference b47), builds driveService and then
 * calls onDriveConnected. The Drive server's root URL is the system property "drive.rootUrl",
 * Google's by default.
 */
public abstract class GDriveTestActivity extends AppCompatActivity {
    /** The account chooser's request code, apart from the 100-102 that subclasses use. */
    static final int REQUEST_ACCOUNT = 103;
    /**
     * The AccountManager token type for a Google OAuth2 scope is "oauth2:" followed by the scope;
     * the DRIVE_FILE scope limits access to files this app created or opened.
     */
    static final String DRIVE_TOKEN_TYPE = "oauth2:" + DriveScopes.DRIVE_FILE;

    /**
     * Null until a token is found; it is always assigned before onDriveConnected runs.
     */
    protected Drive driveService;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSetupExtras();
    }

    @Override public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only this overload triggers onViewReady; the content frame holds the just-inflated
        // layout.
        onViewReady(findViewById(android.R.id.content));
    }

    public void showPopup(View v) {
    }

    /** Reads what the screen was started with, right after it is created. */
    protected void onSetupExtras() {
    }

    /** Called once the screen's layout is in place. */
    protected void onViewReady(View rootView) {
    }

    /**
     * Runs on the main thread in both paths, since getAuthToken is given a null handler.
     */
    protected abstract void onDriveConnected();

    public void notifyUser(String text) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton("OK", null).show();
    }

    public static Drive createDriveService(Context context, final String token) {
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), new HttpRequestInitializer() {
            @Override public void initialize(HttpRequest request) {
                // The token is fixed when the service is built, so every request sends that same
                // token.
                request.getHeaders().setAuthorization("Bearer " + token);
            }
        }).setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                .setApplicationName(context.getString(R.string.app_name)).build();
    }

    protected void connectToDrive() {
        // Key b47 is shared with onActivityResult, which writes it; a stored token skips the
        // chooser entirely.
        String token = Prefs.getString(this, "b47", null);
        if (token != null) {
            driveService = createDriveService(this, token);
            onDriveConnected();
            return;
        }
        // Only Google accounts are offered; the chosen one returns through onActivityResult with
        // REQUEST_ACCOUNT.
        startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null), REQUEST_ACCOUNT);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or missing data ends here silently, without a token and without
        // onDriveConnected.
        if (requestCode != REQUEST_ACCOUNT || resultCode != RESULT_OK || data == null) return;
        Account account = new Account(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME),
                data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        // Passing the activity lets the AccountManager show the consent screen itself when the
        // user must approve the scope.
        AccountManager.get(this).getAuthToken(account, DRIVE_TOKEN_TYPE, null, this, new AccountManagerCallback<Bundle>() {
            @Override public void run(AccountManagerFuture<Bundle> future) {
                try {
                    // getResult throws when the user declines or the authenticator or network
                    // fails; the catch below turns that into the dialog.
                    String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    // The token is saved first, so later connectToDrive calls reuse it.
                    Prefs.putString(GDriveTestActivity.this, "b47", token);
                    driveService = createDriveService(GDriveTestActivity.this, token);
                    onDriveConnected();
                } catch (Exception e) {
                    Log.e("GDriveTestActivity", "no Drive token", e);
                    notifyUser("Could not sign in to Google Drive");
                }
            }
        }, null);
    }
}
