package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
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
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import stubs.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class ObbeliaActivityTest {
    private static final String PERMISSION = "test.PAYMENT_PERMISSION";
    private PaymentServer server;
    private Application app;
    private ServiceController<ObbeliaService> serviceController;
    private final List<Integer> broadcasts = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // the SMS manager outlives a test
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // the operating system's part: create the service the activity binds to
        serviceController = Robolectric.buildService(ObbeliaService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObbeliaService.class),
                serviceController.get().onBind(null));
        Obbelia.enablePaymentBroadcast(app, PERMISSION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getIntExtra("billing_status", -1));
            }
        }, new IntentFilter("com.obbelia.android.PAYMENT_STATUS_CHANGED"), PERMISSION, null);
    }

    @After
    public void tearDown() {
        serviceController.destroy();
        server.close();
    }

    private ObbeliaActivity start() {
        Intent intent = new PaymentRequestBuilder().setService(TestSupport.SERVICE_ID, TestSupport.SECRET)
                .setProductName("Sword").setDisplayString("A sharp sword").build().toIntent(app);
        return Robolectric.buildActivity(ObbeliaActivity.class, intent).setup().get();
    }

    /** Waits for the managed dialog to show and returns it. */
    private Dialog shown(final ObbeliaActivity activity, final int id) throws Exception {
        TestSupport.waitFor(() -> shadowOf(activity).getDialogById(id) != null && shadowOf(activity).getDialogById(id).isShowing());
        return shadowOf(activity).getDialogById(id);
    }

    /** The operating system's part of startService: the started intent goes to the bound instance. */
    private void deliverStartedService() {
        Intent started;
        do { // Robolectric records the bind intent among the started ones
            started = shadowOf(app).getNextStartedService();
        } while (!started.hasExtra("com.obbelia.android.extra.SERVICE"));
        assertEquals(ObbeliaService.class.getName(), started.getComponent().getClassName());
        serviceController.get().onStartCommand(started, 0, 1);
    }

    private static boolean showsText(View view, String text) {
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

    private static void pressBack(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void assertResult(ObbeliaActivity activity, int resultCode, int status) throws Exception {
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        assertEquals(status, shadowOf(activity).getResultIntent().getIntExtra(ObbeliaActivity.RESULT_BILLINGSTATUS, -1));
        assertTrue(broadcasts.toString(), broadcasts.contains(status));
    }

    /** Accepts the payment dialog and returns the SMS sent, after handing it to the server. */
    private String acceptAndSendSms(ObbeliaActivity activity) throws Exception {
        Dialog cart = shown(activity, 2);
        deliverStartedService();
        assertTrue(showsText(cart.getWindow().getDecorView(), "A sharp sword"));
        assertEquals("Pay for 0.99 EUR", ((TextView) cart.findViewById(8)).getText().toString());
        cart.findViewById(4).performClick();
        shown(activity, 3);
        ShadowSmsManager shadowSms = shadowOf(SmsManager.getDefault());
        TestSupport.waitFor(() -> shadowSms.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sms = shadowSms.getLastSentTextMessageParams();
        assertEquals("12345", sms.getDestinationAddress());
        server.receiveSms(sms.getDestinationAddress(), sms.getText());
        return sms.getText();
    }

    @Test
    public void smsPaymentStaysPendingWhileTheServerHasNotBeenPaid() throws Exception {
        server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET,
                TestSupport.serviceXml("", "", "").replace("timeout=\"5\"", "timeout=\"1\""));
        ObbeliaActivity activity = start();
        acceptAndSendSms(activity);
        shown(activity, 8).findViewById(6).performClick();
        assertResult(activity, Activity.RESULT_OK, 1);
    }

    @Test
    public void confirmationSmsCompletesTheSmsPayment() throws Exception {
        server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "", ""));
        ObbeliaActivity activity = start();
        String code = acceptAndSendSms(activity).split(" ")[5];
        // the operating system's part: the operator's reply arrives as SMS_RECEIVED from the telephony stack
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu("12345", server.confirmationSms(code))}).putExtra("format", "3gpp");
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        app.sendOrderedBroadcast(sms, null);
        assertResult(activity, Activity.RESULT_OK, 2);
    }

    @Test
    public void cancellingThePaymentDialogEndsCancelled() throws Exception {
        server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "", ""));
        ObbeliaActivity activity = start();
        pressBack(shown(activity, 2));
        assertResult(activity, Activity.RESULT_CANCELED, 0);
    }

    @Test
    public void infoLegalAndConfirmationDialogsOpenAndReturn() throws Exception {
        server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("",
                "<confirmation_text>Buy it?</confirmation_text>",
                "<info_text><english>About the service</english></info_text><legal_text><english>The terms</english></legal_text>"));
        ObbeliaActivity activity = start();
        shown(activity, 2).findViewById(6).performClick();
        shown(activity, 4).findViewById(6).performClick();
        pressBack(shown(activity, 5));
        pressBack(shown(activity, 4));
        shown(activity, 2).findViewById(4).performClick();
        Dialog confirm = shown(activity, 7);
        // the WebView's part: the user follows the terms link in the confirmation text
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) confirm.findViewById(9)).getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obbelia:dialog/terms"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        confirm.findViewById(5).performClick();
        assertResult(activity, Activity.RESULT_CANCELED, 0);
    }

    @Test
    public void creditsPickerChangesThePrice() throws Exception {
        String credits = "<credits amount=\"%s\" name=\"Gold\" display=\"%s Gold\" description=\"coins\"/>";
        String xml = TestSupport.serviceXml("", "", "").replace("virtual_credit_sales=\"false\"", "virtual_credit_sales=\"true\"")
                .replace("<product", String.format(credits, "100", "100") + "<product")
                .replace("</prices>", "<price amount=\"1.99\" currency=\"EUR\" code=\"PC2\" vat_included=\"true\" display=\"1.99 EUR\">"
                        + "<message_profile shortcode=\"12345\" keyword=\"KW\"/>" + String.format(credits, "250", "250") + "</price></prices>");
        server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, xml);
        ObbeliaActivity activity = start();
        Dialog cart = shown(activity, 2);
        assertEquals("100 Gold", ((TextView) cart.findViewById(7)).getText().toString());
        cart.findViewById(7).performClick();
        shadowOf((AlertDialog) shown(activity, 6)).clickOnItem(1);
        cart = shown(activity, 2);
        // the platform prepares a managed dialog on every show; Robolectric only when it creates it
        activity.onPrepareDialog(2, cart);
        assertEquals("Pay for 1.99 EUR", ((TextView) cart.findViewById(8)).getText().toString());
        assertEquals("250 Gold", ((TextView) cart.findViewById(7)).getText().toString());
    }

    @Test
    public void failedFetchShowsItsErrorAndEndsFailed() throws Exception {
        ObbeliaActivity activity = start();
        assertResult(activity, Activity.RESULT_OK, 3);
        assertEquals("Payment service is not available.", ShadowToast.getTextOfLatestToast());

        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("obbelia.server.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        broadcasts.clear();
        activity = start();
        assertResult(activity, Activity.RESULT_OK, 3);
        assertEquals("Payment service is not available.", ShadowToast.getTextOfLatestToast());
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
