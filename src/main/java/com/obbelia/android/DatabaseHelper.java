/*
 * Builds the schema from numbered SQL resources found under AppResources' resource path. A fresh
 * database runs every script from 001 up to DATABASE_VERSION. An upgrade runs only the scripts
 * above the old version, in ascending order. Each script is split into statements on ';' and
 * executed one statement at a time.
 */
package com.obbelia.android;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates and upgrades the database by running the numbered SQL scripts.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Contains the database version that used in onUpgrade method
     */
    private static final int DATABASE_VERSION = 6;
    /**
     * Name of the database file
     */
    private static final String DATABASE_NAME = "obbelia.db";

    /**
     * Holds the application context rather than the caller's, so the helper keeps no reference to
     * a shorter-lived context.
     */
    private Context context;

    protected DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creation reuses the upgrade path from version 0, running 001.sql through 006.sql.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // %03d pads the version to three digits, so an upgrade from 4 to 6 runs 005.sql and then
        // 006.sql.
        for(int version = oldVersion + 1; version <= newVersion; ++version) {
            try {
                executeScript(context, db, String.format(AppResources.getResourcePath() + "scripts/%03d.sql", version));
            } catch (Exception e) {
                ObbeliaLog.warnWithException("Unexpected exception while database upgrading from "
                        + oldVersion + " to "
                        + newVersion, e);
                // A failed or missing script rolls the whole create or upgrade back, so the
                // version stays and the scripts run again on the next open.
                throw new SQLException("Database script " + version + " failed", e);
            }
        }
    }

    // statements in the script are separated by ';'
    private void executeScript(Context context, SQLiteDatabase db, String scriptLocator) throws IOException {
        InputStream stream = AppResources.openResource(context, scriptLocator);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
        int next;
        try {
            while ((next = stream.read()) != -1) {
                // Bytes are compared one at a time. This works because ';' is a single ASCII byte
                // that never occurs inside a multi-byte UTF-8 sequence, so each statement is
                // decoded whole. Every ';' splits, including one inside a string literal, and text
                // after the last ';' is never executed.
                if ((char) next == ';') {
                    db.execSQL(buffer.toString("utf-8"));
                    buffer.reset();
                } else {
                    buffer.write(next);
                }
            }
        } finally {
            // The stream is closed even when a statement fails and execSQL throws.
            stream.close();
        }
    }
}
