package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.Widget;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web widget: no page script runs under Robolectric, so the test calls the bridge as the page would,
 * on a thread of its own as the WebView does.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetPaymentTest {
    @Rule
    public final PaymentScreen screen = new PaymentScreen();

    @After
    public void tearDown() {
        Widget.enabled = false;
    }

    /** The WebView's part: loads the widget page from the stand-in, and returns its signed URL. */
    private Uri loadWidget(WebView web) throws Exception {
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(url.toString(), url.toString().startsWith(screen.server.getUrl() + "/mobile_widget?"));
        assertEquals(TestSupport.SERVICE_ID, url.getQueryParameter("service_id"));
        assertEquals(32, url.getQueryParameter("sig").length());
        try (InputStream page = new URL(url.toString()).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Payment for"));
        }
        return url;
    }

    /** The WebView's part: the page's bridge calls run on its JavaBridge thread. */
    private static void onBridgeThread(Runnable call) throws Exception {
        Throwable[] failure = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        if (failure[0] != null) {
            throw new AssertionError("bridge call failed", failure[0]);
        }
    }

    @Test
    public void pageReportsSuccessThroughTheBridge() throws Exception {
        screen.server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("web", "", ""));
        ObbeliaActivity activity = screen.start("Sword", "A sharp sword");
        WebView web = PaymentScreen.shown(activity, 13).findViewById(1);
        Uri url = loadWidget(web);
        Widget.ObbeliaAndroid bridge = (Widget.ObbeliaAndroid) shadowOf(web).getJavascriptInterface("ObbeliaAndroid");
        onBridgeThread(() -> bridge.onSuccess(url.getQueryParameter("payment_code"), "1", "0.99", "EUR", "undefined"));
        screen.assertResult(activity, Activity.RESULT_OK, 2);
        assertEquals(url.getQueryParameter("payment_code"),
                shadowOf(activity).getResultIntent().getStringExtra("com.obbelia.android.result.PAYMENT_CODE"));
    }

    @Test
    public void pageReportsFailureThroughTheBridge() throws Exception {
        screen.server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("web", "", ""));
        ObbeliaActivity activity = screen.start("Sword", "A sharp sword");
        WebView web = PaymentScreen.shown(activity, 13).findViewById(1);
        Widget.ObbeliaAndroid bridge = (Widget.ObbeliaAndroid) shadowOf(web).getJavascriptInterface("ObbeliaAndroid");
        onBridgeThread(bridge::onFailed);
        screen.assertResult(activity, Activity.RESULT_CANCELED, 0);
    }

    @Test
    public void failedFetchFallsBackToTheWidgetAndItsCancelAsksTheServer() throws Exception {
        Widget.enabled = true;
        screen.server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "", ""));
        screen.server.refuseService(TestSupport.SERVICE_ID, 5, "Not sold in your country");
        ObbeliaActivity activity = screen.start("Sword", "A sharp sword");
        Dialog widget = PaymentScreen.shown(activity, 13);
        Uri url = loadWidget(widget.findViewById(1));
        assertEquals("not_supported", url.getQueryParameter("inapp"));
        // the user closes the widget: one status request, and the stand-in knows of no payment made
        PaymentScreen.pressBack(widget);
        screen.assertResult(activity, Activity.RESULT_CANCELED, 0);
        List pending = Message.findNotConfirmed(PaymentDatabase.getInstance(screen.app).getDatabase());
        assertEquals(url.getQueryParameter("payment_code"), ((Message) pending.get(0)).getRequestId());
    }
}
