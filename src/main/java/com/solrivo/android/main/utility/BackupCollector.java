package com.solrivo.android.main.utility;

import android.content.Context;
import android.preference.PreferenceManager;

import com.solrivo.android.main.data.AppSettings;
import com.solrivo.android.main.database.DatabaseManager;
import com.solrivo.android.main.model.BackupEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Gathers the checked backup categories. Each category with items becomes an entry whose file is
 * root/NAME/NAME_TIME.backup; checked categories without items are named by getMissingItems.
 */
public class BackupCollector {
    public static final String[] NAMES = {"History", "Favorite", "Log View", "Preference", "User Word"};
    /** The table behind each of NAMES; the Preference category has none. */
    public static final String[] TABLES = {DatabaseManager.TABLE_HISTORY, DatabaseManager.TABLE_FAVORITE,
            DatabaseManager.TABLE_LOG, null, DatabaseManager.TABLE_USER_WORD};
    public static final String EXTENSION = ".backup";

    private final List<BackupEntry> entries = new ArrayList<>();
    private final StringBuilder missing = new StringBuilder();

    public BackupCollector(String root, AppSettings settings, Context context, boolean favorite, boolean history,
                           boolean log, boolean preference, boolean userAdded) {
        boolean[] checked = {history, favorite, log, preference, userAdded};
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        DatabaseManager db = new DatabaseManager(context.getApplicationContext());
        for (int i = 0; i < NAMES.length; i++) {
            if (!checked[i]) continue;
            File file = new File(root + File.separator + NAMES[i], NAMES[i] + "_" + time + EXTENSION);
            List<String[]> rows = TABLES[i] == null ? null : db.readAll(TABLES[i]);
            int count = rows == null ? PreferenceManager.getDefaultSharedPreferences(context).getAll().size() : rows.size();
            if (count > 0) entries.add(new BackupEntry(NAMES[i], file, count, rows));
            else missing.append(NAMES[i]).append(",");
        }
        db.close();
    }

    public List<BackupEntry> getEntries() {
        return entries;
    }

    /** The checked categories that have no item, each followed by a comma; empty when none. */
    public String getMissingItems() {
        return missing.toString();
    }

    /** The category a backup file holds, from its name, or null for a file of no backup kind. */
    public static String kindOf(File file) {
        String name = file.getName();
        if (!name.endsWith(EXTENSION)) return null;
        for (String kind : NAMES)
            if (name.startsWith(kind + "_")) return kind;
        return null;
    }
}
