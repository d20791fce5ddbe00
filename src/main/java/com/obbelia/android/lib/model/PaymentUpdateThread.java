package com.obbelia.android.lib.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * Saves a message off the caller's thread.
 */
class PaymentUpdateThread extends Thread {
    private final Message message;
    private final SQLiteDatabase database;

    PaymentUpdateThread(Message message, SQLiteDatabase database) {
        this.message = message;
        this.database = database;
    }

    @Override
    public void run() {
        synchronized (message) {
            message.save(database);
        }
    }
}
