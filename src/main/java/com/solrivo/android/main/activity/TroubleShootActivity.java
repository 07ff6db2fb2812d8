/*
 * Runs a help and troubleshooting screen with a native ad that follows the activity lifecycle. It
 * repairs the database on a background thread and then opens the app settings page with a hint
 * about clearing data. It also offers the text-to-speech data installer, a feedback email and the
 * help, terms and privacy screens. Back and the action bar's up button both finish here and go
 * back through AppUtils.navigateBack.
 */
package com.solrivo.android.main.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bddroid.android.litebangla.R;
import com.solrivo.android.main.ads.AdConfig;
import com.solrivo.android.main.ads.NativeAdManager;
import com.solrivo.android.main.utility.AppUtils;
import com.solrivo.android.main.utility.Constants;

public class TroubleShootActivity extends AppCompatActivity {
    private NativeAdManager adBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble_shoot);
        try{
            // If there is no action bar, the null result throws; the exception is caught and the
            // screen opens without an up button.
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(Exception e){
            e.printStackTrace();
        }
        AppUtils.applyFullScreen(this);

        AppUtils.applyScreenSettings(this);
        adBanner = new NativeAdManager(this, AdConfig.getInstance(),new Handler(), findViewById(R.id.templateContainer));
    }
    @Override
    protected  void onResume (){
        super.onResume();
        try {
            adBanner.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected  void onPause (){
        try {
            adBanner.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        // The default back handling runs first, then AppUtils.navigateBack is given the intent
        // that opened this screen.
        super.onBackPressed();
        AppUtils.navigateBack(getIntent(),TroubleShootActivity.this);
    }

    /**
     * The repair runs off the main thread, and only afterwards does it return to the UI thread to
     * open the settings page and show the hint.
     */
    public void onDBFixedCLick(View view)
    {
        //show what is going on and warn the user to wait
        AppUtils.showMessage(this, "Please wait a while.....");

        //start a new thread to do the job
        new Thread(new Runnable() {
            @Override
            public void run() {
                //repair the database
                AppUtils.repairDatabase(TroubleShootActivity.this, AppUtils.getDatabaseManager(TroubleShootActivity.this));
                //back to ui thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppUtils.openAppSettings(TroubleShootActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //tell the user how to clear app data
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            AppUtils.showToast(TroubleShootActivity.this, "If you do not see CLEAR DATA, then please click on Storage Button to reveal CLEAR DATA option", Toast.LENGTH_LONG);
                        }
                    }
                });
            }
        }).start();
    }
    public void onLanguageClick(View view)
    {
        try {
            AppUtils.showToast(this, "Please install language data if data already not installed", Toast.LENGTH_LONG);
            Intent intent = new Intent();
            // Asks the installed speech engine to install language data. If no activity handles
            // this action, the ActivityNotFoundException is caught and nothing opens.
            intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up button, finishes the screen and goes back.
        finish();
        AppUtils.navigateBack(getIntent(),TroubleShootActivity.this);
        return true;
    }
    @Override
    protected void onDestroy() {
        if (adBanner!=null) {
            adBanner.destroy();
        }
        super.onDestroy();
    }
    public void sendFeedBack(View view) {
        AppUtils.sendEmail(this, Constants.FEEDBACK_EMAIL,getString(R.string.app_name),"");
    }
    public void onAppInfoClick(View view) {
        startActivity(new Intent(TroubleShootActivity.this, ActivityHelpAndFeedBack.class));
    }
    public void onTosClick(View view) {
        Intent intent = new Intent(TroubleShootActivity.this, ShowTermsAndCondition.class);
        startActivity(intent);
    }
    public void onPrivacyPoliciy(View view) {
        Intent intent = new Intent(TroubleShootActivity.this, ShowTermsAndCondition.class);
        // Opens the same screen as the terms click, with the for_policy extra set to true to tell
        // the two apart.
        intent.putExtra("for_policy", true);
        startActivity(intent);
    }
}
