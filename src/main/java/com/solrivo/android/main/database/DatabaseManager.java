package com.solrivo.android.main.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: translation history, favourites, viewed words (log) and words the user
 * added, in text columns that are unique together, so a restored row already there is skipped.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "dictionary.db";
    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_FAVORITE = "favorite";
    public static final String TABLE_LOG = "log_view";
    public static final String TABLE_USER_WORD = "user_word";

    private static final String[][] TABLES = {
            {TABLE_HISTORY, "input", "output", "from_second", "created"},
            {TABLE_FAVORITE, "word", "created"},
            {TABLE_LOG, "word", "created"},
            {TABLE_USER_WORD, "word", "meaning"},
    };

    private final Context context;

    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            String[] columns = columns(table[0]);
            for (String column : columns)
                sql.append(", ").append(column).append(" TEXT");
            sql.append(", UNIQUE (").append(String.join(", ", columns)).append("))");
            db.execSQL(sql.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /** The data columns of a table, without the id; null for a table this database lacks. */
    public static String[] columns(String table) {
        for (String[] t : TABLES)
            if (t[0].equals(table)) {
                String[] columns = new String[t.length - 1];
                System.arraycopy(t, 1, columns, 0, columns.length);
                return columns;
            }
        return null;
    }

    /** Stores one translation; fromSecond is true when the input was typed on the second side. */
    public long insertHistory(String input, String output, boolean fromSecond) {
        return getWritableDatabase().insert(TABLE_HISTORY, null, values(TABLE_HISTORY,
                new String[]{input, output, fromSecond ? "1" : "0", String.valueOf(System.currentTimeMillis())}));
    }

    /** Every row of a table in insertion order, as its data column values. */
    public List<String[]> readAll(String table) {
        List<String[]> rows = new ArrayList<>();
        String[] columns = columns(table);
        Cursor c = getReadableDatabase().query(table, columns, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = c.getString(i);
                rows.add(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /** Adds the rows in one transaction, skipping those already present. */
    public void insertAll(String table, List<String[]> rows) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String[] row : rows)
                db.insertWithOnConflict(table, null, values(table, row), SQLiteDatabase.CONFLICT_IGNORE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static ContentValues values(String table, String[] row) {
        String[] columns = columns(table);
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i++)
            values.put(columns[i], row[i]);
        return values;
    }

    /**
     * Checks the database file. A sound one gets its indexes rebuilt and its free space reclaimed;
     * one that fails the check, or can't be opened, is rebuilt empty. True when usable afterwards.
     */
    public synchronized boolean repair() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.rawQuery("PRAGMA integrity_check", null);
            boolean ok = c.moveToFirst() && "ok".equalsIgnoreCase(c.getString(0));
            c.close();
            if (ok) {
                db.execSQL("REINDEX");
                db.execSQL("VACUUM");
                return true;
            }
        } catch (SQLiteException e) {
            Log.e("DatabaseManager", "database cannot be read, rebuilding it", e);
        }
        close();
        context.deleteDatabase(DATABASE_NAME);
        try {
            getWritableDatabase();
            return true;
        } catch (SQLiteException e) {
            Log.e("DatabaseManager", "database could not be rebuilt", e);
            return false;
        }
    }
}
