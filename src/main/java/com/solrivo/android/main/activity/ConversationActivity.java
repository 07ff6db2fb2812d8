/*
 * Reads the whole history table once and shows each translation as an arrow for its direction,
 * then the input and output.
 */
package com.solrivo.android.main.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.solrivo.android.main.database.DatabaseManager;
import com.solrivo.android.main.utility.AppUtils;
import com.solrivo.android.main.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation history: each stored translation, newest first, with its direction.
 */
public class ConversationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        DatabaseManager db = AppUtils.getDatabaseManager(this);
        List<String> lines = new ArrayList<>();
        for (String[] row : db.readAll(DatabaseManager.TABLE_HISTORY))
            lines.add(0, ("1".equals(row[2]) ? "◀ " : "▶ ") + row[0] + "\n" + row[1]);
        // The rows are already copied into lines, so the database can be closed before the list is
        // set.
        db.close();
        Utils.setListContent(this, lines, null);
    }
}
