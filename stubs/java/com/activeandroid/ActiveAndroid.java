// A stand-in for the ORM library's entry point, written from the app's callers: a small ORM on the
// platform's SQLite.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens the database. A model's table is created on the first use of its class, so no model list
 * is declared anywhere.
 */
public final class ActiveAndroid {
    public static final String DATABASE_NAME = "Application.db";

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    /**
     * Tables known to exist in the open database.
     */
    private static final Set<String> sCreatedTables =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    private ActiveAndroid() {
    }

    /**
     * @param loggingEnabled statement logging, which this stand-in does not do (the app passes
     *                       false).
     */
    public static synchronized void initialize(Context context, boolean loggingEnabled) {
        if (sHelper != null) {
            sHelper.close();
        }
        sContext = context.getApplicationContext();
        sCreatedTables.clear();
        sHelper = new SQLiteOpenHelper(sContext, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on the first use of their model.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Without write-ahead logging each commit lands in the database file itself, which is
        // what a backup copies.
        sHelper.setWriteAheadLoggingEnabled(false);
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The database, with the given table created if this is its first use. No lock is held around
     * the creation (IF NOT EXISTS makes a repeat harmless), so it cannot wait on another thread's
     * transaction while that thread waits on it.
     */
    public static SQLiteDatabase getDatabase(TableInfo table) {
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (!sCreatedTables.contains(table.name)) {
            db.execSQL(table.createSql);
            sCreatedTables.add(table.name);
        }
        return db;
    }

    /**
     * Transactions nest: the outermost one commits only if every level was marked successful.
     */
    public static void beginTransaction() {
        sHelper.getWritableDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        sHelper.getWritableDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        sHelper.getWritableDatabase().endTransaction();
    }
}
