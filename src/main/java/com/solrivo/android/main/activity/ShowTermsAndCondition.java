/*
 * Builds a scrolling text screen in code, choosing both title and text from one boolean extra.
 */
package com.solrivo.android.main.activity;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bddroid.android.litebangla.R;
import com.solrivo.android.main.utility.AppUtils;

/**
 * Shows the terms and conditions, or the privacy policy when the extra "for_policy" is true.
 */
public class ShowTermsAndCondition extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        // A missing extra counts as false, so the terms are shown.
        boolean policy = getIntent().getBooleanExtra("for_policy", false);
        setTitle(policy ? "Privacy policy" : "Terms and conditions");
        TextView text = new TextView(this);
        text.setId(android.R.id.text1);
        text.setPadding(32, 32, 32, 32);
        text.setText(policy ? R.string.privacy_text : R.string.terms_text);
        // The text is wrapped in a ScrollView so long texts can be scrolled; a ScrollView holds
        // exactly one child.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
