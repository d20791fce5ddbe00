package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.obbelia.android.lib.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class ObbeliaTest {
    private PaymentServer server;
    private Context ctx;
    private String userId;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        ctx = RuntimeEnvironment.getApplication();
        userId = DeviceInfo.getSubscriberIdOrDeviceId(ctx);
        server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "", ""));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void nonConsumableIsBoughtOnlyOnceTheServerConfirmsIt() {
        String product = HexEncoder.encode("Sword");
        server.addPayment(TestSupport.SERVICE_ID, userId, product, "1400000000000a7");

        assertEquals(0, Obbelia.getNonConsumablePaymentStatus(ctx, TestSupport.SERVICE_ID, TestSupport.SECRET, product));
        server.markPaid("1400000000000a7");
        assertEquals(2, Obbelia.getNonConsumablePaymentStatus(ctx, TestSupport.SERVICE_ID, TestSupport.SECRET, product));
        assertEquals(0, Obbelia.getNonConsumablePaymentStatus(ctx, TestSupport.SERVICE_ID, TestSupport.SECRET, HexEncoder.encode("Shield")));
    }

    @Test
    public void purchaseHistoryIsMergedIntoTheLocalTable() {
        server.receiveSms("12345", "KW " + TestSupport.SERVICE_ID + " " + userId + " null Sword 1400000000000a1 PC1");
        server.markPaid("1400000000000a1");

        List<PaymentResponse> history = Obbelia.getPurchaseHistory(ctx, 2000);
        assertEquals(1, history.size());
        assertEquals("1400000000000a1", history.get(0).getPaymentCode());
        assertEquals(2, history.get(0).getBillingStatus());
        assertEquals("0.99", history.get(0).getPriceAmount());
        // a payment already stored is not added again
        assertEquals(1, Obbelia.getPurchaseHistory(ctx, 2000).size());
    }

    @Test
    public void statusBroadcastGoesOutOnlyWhileEnabledWithItsPermission() {
        final List<Intent> received = new ArrayList<Intent>();
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.obbelia.android.PAYMENT_STATUS_CHANGED"), "test.PAYMENT_PERMISSION", null);

        Message.broadcastStatusUpdate(ctx, 2, TestSupport.SERVICE_ID, "p");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());

        Obbelia.enablePaymentBroadcast(ctx, "test.PAYMENT_PERMISSION");
        Message.broadcastStatusUpdate(ctx, 2, TestSupport.SERVICE_ID, "p");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(2, received.get(0).getIntExtra("billing_status", -1));
    }
}
