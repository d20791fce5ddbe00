package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;
import com.obbelia.android.lib.model.PendingPaymentStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class StatusUpdateServiceTest {
    private PaymentServer server;

    @After
    public void tearDown() {
        server.close();
    }

    private Message pending(SQLiteDatabase db, String userId, String code) {
        Message m = new MessageBuilder(TestSupport.SERVICE_ID, TestSupport.SECRET, 1400000000000L)
                .withUserId(userId).withProduct("Sword", 0).build();
        m.setRequestId(code);
        m.setBillingStatus(1);
        m.save(db);
        server.addPayment(TestSupport.SERVICE_ID, userId, "Sword", code);
        return m;
    }

    /** Runs the alarm's intent as the OS would (service started with it, its worker done); gives its counter. */
    private int runScheduledCheck(ShadowAlarmManager alarms) throws Exception {
        Intent intent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        int counter = intent.getIntExtra("counter", -1);
        final ServiceController<StatusUpdateService> service =
                Robolectric.buildService(StatusUpdateService.class, intent).create().startCommand(0, 1);
        TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        return counter;
    }

    @Test
    public void pendingPaymentsAreCheckedUntilFinal() throws Exception {
        server = TestSupport.startServer();
        Context ctx = RuntimeEnvironment.getApplication();
        String userId = DeviceInfo.getSubscriberIdOrDeviceId(ctx);
        Obbelia.enablePaymentBroadcast(ctx, "test.PAYMENT_PERMISSION");
        final List<Intent> received = new ArrayList<Intent>();
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.obbelia.android.PAYMENT_STATUS_CHANGED"), "test.PAYMENT_PERMISSION", null);

        SQLiteDatabase db = PaymentDatabase.getInstance(ctx).getDatabase();
        pending(db, userId, "1400000000000a1");
        pending(db, userId, "1400000000000a2");
        Message deleted = pending(db, userId, "1400000000000a3");
        // what the payment screen does when it closes
        PendingPaymentStore store = new PendingPaymentStore(ctx);
        store.savePendingPayments();
        StatusUpdateService.scheduleFirstCheck(ctx);
        // a saved pending row deleted before the check
        db.delete("messages", "id = ?", new String[] { String.valueOf(deleted.getRowId()) });
        PaymentDatabase.getInstance(ctx).closeDatabase();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        server.markPaid("1400000000000a1");
        assertEquals(0, runScheduledCheck(alarms));
        assertEquals(1, received.size());
        assertEquals("1400000000000a1", received.get(0).getStringExtra("payment_code"));
        assertEquals(2, received.get(0).getIntExtra("billing_status", -1));
        assertEquals(1, store.getPendingCount());

        server.markFailed("1400000000000a2");
        assertEquals(1, runScheduledCheck(alarms));
        assertEquals(2, received.size());
        assertEquals(3, received.get(1).getIntExtra("billing_status", -1));
        assertEquals(0, store.getPendingCount());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
