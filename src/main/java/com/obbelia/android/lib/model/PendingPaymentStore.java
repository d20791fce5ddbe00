/*
 * Mirrors the payments the database reports as not confirmed into a private SharedPreferences
 * file, so incoming codes and patterns can be matched without a query. savePendingPayments writes
 * a fresh snapshot, and the getters read it back by position. markConfirmed, markFailed and
 * addOptinKeyword find a message by matching a code against one stored column, load its row by the
 * id stored at the same index, and save the change to the database.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obbelia.android.EditorCommitter;
import com.obbelia.android.DebugLog;
import com.obbelia.android.PaymentDatabase;

import java.util.List;

public class PendingPaymentStore {

    private Context context;

    public PendingPaymentStore(Context context) {
        this.context = context;
    }

    /**
     * Reads the count written by the last savePendingPayments, or 0 if nothing was ever saved.
     */
    public int getPendingCount() {
        return context.getSharedPreferences(
                "com.obbelia.android.PREFS_PENDING",
                Context.MODE_PRIVATE).getInt("count", 0);
    }

    public String[] getConfirmMessages() {
        return readStrings("confirm");
    }

    public String[] getErrorMessages() {
        return readStrings("error");
    }

    public String[] getConfirmPatterns() {
        return readStrings("confirm_pattern");
    }

    public String[] getFailedPatterns() {
        return readStrings("failed_pattern");
    }

    public String[] getOptinMessages() {
        return readStrings("optin");
    }

    /**
     * optinPattern is matched only against the stored opt-in entries. With no match, or an empty
     * pattern, nothing is written to the database.
     */
    public void addOptinKeyword(String optinPattern, String smsBody) {
        Message message = findPending(optinPattern, "optin");
        if (message == null) {
            return;
        }
        message.sendKeyword(smsBody);
        PaymentDatabase paymentDatabase = PaymentDatabase.getInstance(context.getApplicationContext());
        SQLiteDatabase db = paymentDatabase.getDatabase();
        message.save(db);
        PaymentDatabase.getInstance(context).closeDatabase();
    }

    /**
     * Looks the code up among the stored payment codes. When it is found, writes status 2 and
     * broadcasts it; an unknown or empty code is ignored.
     */
    public void markConfirmed(String paymentCode) {
        Message message = findPending(paymentCode, "confirm");
        updateStatus(message, 2);
    }

    /**
     * Works like markConfirmed, but matches the extended codes stored under "error" and writes
     * status 3.
     */
    public void markFailed(String failureCode) {
        Message message = findPending(failureCode, "error");
        updateStatus(message, 3);
    }

    /**
     * Returns one entry per stored index, each loaded by its saved row id, with -1 used when an id
     * key is absent. The database is opened only when count is above zero, so an empty snapshot
     * yields an empty array.
     */
    public Message[] getPendingPayments() {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obbelia.android.PREFS_PENDING",
                Context.MODE_PRIVATE);
        int count = prefs.getInt("count", 0);
        Message messages[] = new Message[count];
        if (count > 0) {
            PaymentDatabase paymentDatabase = PaymentDatabase.getInstance(context.getApplicationContext());
            SQLiteDatabase db = paymentDatabase.getDatabase();
            for (int i = 0; i < messages.length; i++) {
                String key = "id" + i;
                messages[i] = Message.findById(db, prefs.getLong(key, -1L));
            }

            PaymentDatabase.getInstance(context).closeDatabase();
        }
        return messages;
    }

    public void savePendingPayments() {
        PaymentDatabase paymentDatabase = PaymentDatabase.getInstance(context.getApplicationContext());
        SQLiteDatabase db = paymentDatabase.getDatabase();
        List<Message> list = Message.findNotConfirmed(db);
        // The database is closed before the preferences are written; only the loaded list is used
        // after this.
        PaymentDatabase.getInstance(context.getApplicationContext()).closeDatabase();
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "com.obbelia.android.PREFS_PENDING",
                Context.MODE_PRIVATE).edit();
        // clear drops keys left by a longer earlier snapshot, so only the current list's indexes
        // remain.
        editor.clear();
        editor.putInt("count", list.size());
        // Every column is stored under its prefix plus the list index; the second message, for
        // example, gets id1, confirm1, error1, optin1, confirm_pattern1 and failed_pattern1.
        for (int i = 0; i < list.size(); i++) {
            Message message = list.get(i);
            editor.putLong("id" + i, message.getRowId());
            editor.putString("confirm" + i, message.makePaymentCode());
            editor.putString("error" + i, message.makeExtendedCode());
            editor.putString("optin" + i, message.getOptinMtPattern());
            editor.putString("confirm_pattern" + i, message.getConfirmPattern());
            editor.putString("failed_pattern" + i, message.getFailedPattern());
        }
        EditorCommitter.applyEditor(editor);
    }

    /**
     * Builds an array of length count from the keys prefix0, prefix1 and so on, and an absent key
     * reads as null. For example, count 2 with prefix "confirm" reads confirm0 and confirm1.
     */
    private String[] readStrings(String prefix) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.obbelia.android.PREFS_PENDING",
                Context.MODE_PRIVATE);
        String values[] = new String[prefs.getInt("count", 0)];
        for (int i = 0; i < values.length; i++) {
            String key = prefix + i;
            values[i] = prefs.getString(key, null);
        }

        return values;
    }

    /**
     * A null message, which findPending returns when nothing matches, makes this a no-op. The new
     * status is saved to the database before it is broadcast.
     */
    private void updateStatus(Message message, int status) {
        if (message != null) {
            DebugLog.logDebug("Payment #" + message
                    .getRowId() + " status changed to "
                    + status);
            PaymentDatabase paymentDatabase = PaymentDatabase.getInstance(context.getApplicationContext());
            SQLiteDatabase db = paymentDatabase.getDatabase();
            message.setBillingStatus(status);
            message.save(db);
            message.broadcastCurrentStatus(context);
            PaymentDatabase.getInstance(context.getApplicationContext()).closeDatabase();
        }
    }

    /**
     * Returns null for an empty code or when nothing matches. The first equal entry wins, and its
     * index selects the id key: a match at index 1 loads the row stored under id1, and if confirm0
     * and confirm1 are both "A", the row under id0 is used.
     */
    private Message findPending(String code, String prefix) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        String[] codes = readStrings(prefix);
        int index = -1;
        for (int i = 0; i < codes.length; i++) {
            if (!code.equals(codes[i])) {
                continue;
            }
            index = i;
            break;
        }

        if (index < 0) {
            return null;
        } else {
            String key = "id" + index;
            long rowId = context.getSharedPreferences(
                    "com.obbelia.android.PREFS_PENDING",
                    Context.MODE_PRIVATE).getLong(key, -1L);
            Message message = Message.findById(PaymentDatabase.getInstance(context.getApplicationContext()).getDatabase(), rowId);
            PaymentDatabase.getInstance(context).closeDatabase();
            return message;
        }
    }
}
