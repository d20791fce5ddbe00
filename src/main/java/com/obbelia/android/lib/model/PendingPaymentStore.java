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

    public int getPendingCount() {
        return context.getSharedPreferences(
                "com.obbelia.android.PREFS_PENDING",
                0).getInt("count", 0);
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

    public void addOptinKeyword(String s, String s1) {
        Message message = findPending(s, "optin");
        if (message == null) {
            return;
        }
        (message).sendKeyword(s1);
        PaymentDatabase paymentdatabase = PaymentDatabase.getInstance(context.getApplicationContext());
        SQLiteDatabase sqlitedatabase = paymentdatabase.getDatabase();
        (message).save(sqlitedatabase);
        PaymentDatabase.getInstance(context).closeDatabase();
    }

    public void markConfirmed(String s) {
        Message message = findPending(s, "confirm");
        updateStatus(message, 2);
    }

    public void markFailed(String s) {
        Message message = findPending(s, "error");
        updateStatus(message, 3);
    }

    public Message[] getPendingPayments() {
        SharedPreferences sharedpreferences = context.getSharedPreferences(
                "com.obbelia.android.PREFS_PENDING",
                0);
        int i = sharedpreferences.getInt("count", 0);
        Message messages[] = new Message[i];
        if (i > 0) {
            PaymentDatabase paymentdatabase = PaymentDatabase.getInstance(context.getApplicationContext());
            android.database.sqlite.SQLiteDatabase sqlitedatabase = paymentdatabase.getDatabase();
            for (int j = 0; j < messages.length; j++) {
                String s = (new StringBuilder("id")).append(j).toString();
                messages[j] = (Message.findById(sqlitedatabase, sharedpreferences.getLong(s, -1L)));
            }

            PaymentDatabase.getInstance(context).closeDatabase();
        }
        return messages;
    }

    public void savePendingPayments() {
        PaymentDatabase paymentdatabase = PaymentDatabase.getInstance(context.getApplicationContext());
        android.database.sqlite.SQLiteDatabase sqlitedatabase = paymentdatabase.getDatabase();
        List<Message> list = Message.findNotConfirmed(sqlitedatabase);
        PaymentDatabase.getInstance(context.getApplicationContext()).closeDatabase();
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences(
                "com.obbelia.android.PREFS_PENDING",
                0).edit();
        editor.clear();
        editor.putInt("count", list.size());
        for (int i = 0; i < list.size(); i++) {
            Message message = list.get(i);
            editor.putLong((new StringBuilder("id")).append(String.valueOf(i)).toString(), message.getRowId());
            editor.putString((new StringBuilder("confirm")).append(String.valueOf(i)).toString(), message.makePaymentCode());
            editor.putString((new StringBuilder("error")).append(String.valueOf(i)).toString(), message.makeExtendedCode());
            editor.putString((new StringBuilder("optin")).append(String.valueOf(i)).toString(), message.getOptinMtPattern());
            editor.putString((new StringBuilder("confirm_pattern")).append(String.valueOf(i)).toString(), message.getConfirmPattern());
            editor.putString((new StringBuilder("failed_pattern")).append(String.valueOf(i)).toString(), message.getFailedPattern());
        }
        EditorCommitter.applyEditor(editor);
    }

    private String[] readStrings(String s) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(
                "com.obbelia.android.PREFS_PENDING",
                0);
        String as[] = new String[sharedpreferences.getInt("count", 0)];
        for (int i = 0; i < as.length; i++) {
            String s1 = (new StringBuilder(String.valueOf(s))).append(String.valueOf(i)).toString();
            as[i] = sharedpreferences.getString(s1, null);
        }

        return as;
    }

    private void updateStatus(Message message, int i) {
        if (message != null) {
            DebugLog.logDebug((new StringBuilder("Payment #")).append(message
                    .getRowId()).append(" status changed to ")
                    .append(i).toString());
            PaymentDatabase paymentdatabase = PaymentDatabase.getInstance(context.getApplicationContext());
            android.database.sqlite.SQLiteDatabase sqlitedatabase = paymentdatabase.getDatabase();
            message.setBillingStatus(i);
            message.save(sqlitedatabase);
            message.broadcastCurrentStatus(context);
            PaymentDatabase.getInstance(context.getApplicationContext()).closeDatabase();
        }
    }

    private Message findPending(String s, String s1) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        String[] as = readStrings(s1);
        int i = -1;
        for (int j = 0; j < as.length; j++) {
            if (!s.equals(as[j])) {
                continue;
            }
            i = j;
            break;
        }

        if (i < 0) {
            return null;
        } else {
            String s2 = (new StringBuilder("id")).append(String.valueOf(i)).toString();
            long l = context.getSharedPreferences(
                    "com.obbelia.android.PREFS_PENDING",
                    0).getLong(s2, -1L);
            Message message = Message.findById(PaymentDatabase.getInstance(context.getApplicationContext()).getDatabase(), l);
            PaymentDatabase.getInstance(context).closeDatabase();
            return message;
        }
    }
}
