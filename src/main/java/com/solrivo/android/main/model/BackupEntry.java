package com.solrivo.android.main.model;

import java.io.File;
import java.util.List;

/**
 * One category of a backup: its name, the file it is written to, and its items (the rows of its
 * table; none for the Preference category, which is a copy of the preferences file).
 */
public class BackupEntry {
    private final String name;
    private final File file;
    private final int itemCount;
    private final List<String[]> rows;

    public BackupEntry(String name, File file, int itemCount, List<String[]> rows) {
        this.name = name;
        this.file = file;
        this.itemCount = itemCount;
        this.rows = rows;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public int getItemCount() {
        return itemCount;
    }

    public List<String[]> getRows() {
        return rows;
    }
}
