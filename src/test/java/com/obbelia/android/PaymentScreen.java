package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.PaymentServer;

/**
 * Test rule playing the operating system's, the user's and the server's part around the payment
 * screen: starts the server stand-in, creates the ObbeliaService the activity binds to, hands it the
 * started intent, delivers SMS, taps and reads dialogs, and records the payment status broadcasts
 * (enabled with a test permission unless already enabled).
 */
public final class PaymentScreen extends ExternalResource {
    private static final String PERMISSION = "test.PAYMENT_PERMISSION";
    public PaymentServer server;
    public Application app;
    public ServiceController<ObbeliaService> service;
    public final List<Integer> broadcasts = new ArrayList<Integer>();

    @Override
    protected void before() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ObbeliaService.class).create();
        // the SMS manager outlives a test
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObbeliaService.class),
                service.get().onBind(null));
        if (!Obbelia.isPaymentBroadcastEnabled(app)) {
            Obbelia.enablePaymentBroadcast(app, PERMISSION);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getIntExtra("billing_status", -1));
            }
        }, new IntentFilter("com.obbelia.android.PAYMENT_STATUS_CHANGED"),
                app.getSharedPreferences("com.obbelia.android.PREFS", 0).getString("broadcast_permission", null), null);
    }

    @Override
    protected void after() {
        service.destroy();
        server.close();
    }

    public ObbeliaActivity start(Intent intent) {
        return Robolectric.buildActivity(ObbeliaActivity.class, intent).setup().get();
    }

    /** The app's part: asks to buy the product of the test service. */
    public ObbeliaActivity start(String productName, String displayString) {
        return start(new PaymentRequestBuilder().setService(TestSupport.SERVICE_ID, TestSupport.SECRET)
                .setProductName(productName).setDisplayString(displayString).build().toIntent(app));
    }

    /** Waits for the managed dialog to show and returns it. */
    public static Dialog shown(final ObbeliaActivity activity, final int id) throws Exception {
        TestSupport.waitFor(() -> shadowOf(activity).getDialogById(id) != null && shadowOf(activity).getDialogById(id).isShowing());
        return shadowOf(activity).getDialogById(id);
    }

    /** startService: the started intent goes to the bound instance. */
    public void deliverStartedService() {
        Intent started;
        do { // Robolectric records the bind intent among the started ones
            started = shadowOf(app).getNextStartedService();
        } while (!started.hasExtra("com.obbelia.android.extra.SERVICE"));
        assertEquals(ObbeliaService.class.getName(), started.getComponent().getClassName());
        service.get().onStartCommand(started, 0, 1);
    }

    public static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    public static void pressBack(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Waits for the activity to end and checks its result and the status broadcast. */
    public void assertResult(ObbeliaActivity activity, int resultCode, int status) throws Exception {
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        assertEquals(status, shadowOf(activity).getResultIntent().getIntExtra(ObbeliaActivity.RESULT_BILLINGSTATUS, -1));
        assertTrue(broadcasts.toString(), broadcasts.contains(status));
    }

    /** The telephony stack's part: an incoming SMS arrives as SMS_RECEIVED. */
    public void deliverSms(String from, String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu(from, text)}).putExtra("format", "3gpp");
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        app.sendOrderedBroadcast(sms, null);
    }

    /** A GSM SMS-DELIVER PDU in UCS-2, without service centre. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0);
        pdu.write(0x08);
        byte[] time = {0x52, 0x10, 0x10, 0, 0, 0, 0};
        pdu.write(time, 0, time.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
