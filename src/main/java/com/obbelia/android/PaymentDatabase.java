/*
 * Keeps one process-wide instance that hands out the helper's writable database and counts open
 * callers. Every getDatabase must therefore be paired with one closeDatabase. The helper is closed
 * only when the count returns to zero.
 */
package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Shared database access that counts open connections.
 */
public class PaymentDatabase {

    private static volatile PaymentDatabase instance;
    private static Object lock = new Object();

    private volatile int connections;
    private DatabaseHelper helper;

    private PaymentDatabase(Context context) {
        helper = new DatabaseHelper(context);
        connections = 0;
    }

    public static PaymentDatabase getInstance(Context context) {
        // Double-checked creation: the volatile instance lets threads skip the lock once the
        // instance is set. The resource path is restored first, because the helper's scripts are
        // located through it.
        if(instance == null) {
            synchronized(lock) {
                if(instance == null) {
                    AppResources.restoreResourcePath(context);
                    instance = new PaymentDatabase(context);
                }
            }
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        synchronized (lock) {
            // The count changes under the same lock as in closeDatabase, so an open and a close
            // cannot interleave.
            ++connections;
            DebugLog.logDebug("openDatabase: dbConnections: " + connections);
            return helper.getWritableDatabase();
        }
    }

    public void closeDatabase() {
        if (helper == null) {
            DebugLog.logInfo("dbHelper = null @ closeDatabase(), nothing to close");
            return;
        }

        synchronized (lock) {
            --connections;
            DebugLog.logDebug("closeDatabase: dbConnections: " + connections);
            // E.g. two callers open, making the count 2. The first close leaves 1 and the database
            // stays open; the second leaves 0 and closes the helper.
            if (connections == 0) {
                DebugLog.logDebug("closeDatabase: dbHelper closed");
                helper.close();
            }
        }
    }

}
