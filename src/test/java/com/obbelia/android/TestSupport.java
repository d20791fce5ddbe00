package com.obbelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubs.PaymentServer;

/**
 * Test helpers: the server stand-in pointed at by obbelia.server.url, a SIM on a known network,
 * and waiting for work that ends on the main looper.
 */
public final class TestSupport {
    public static final String SERVICE_ID = "service1";
    public static final String SECRET = "secret1";

    private TestSupport() {
    }

    public static PaymentServer startServer() throws Exception {
        PaymentServer server = new PaymentServer();
        System.setProperty("obbelia.server.url", server.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("310260");
        return server;
    }

    /** A service sold by SMS (or by billingType) at 0.99 EUR, with the given extra operator attributes and children. */
    public static String serviceXml(String billingType, String operatorChildren, String serviceChildren) {
        return "<service id=\"" + SERVICE_ID + "\" pending_text_disabled=\"false\">"
                + "<country virtual_credit_sales=\"false\" vat=\"20\" timeout=\"5\"/>"
                + "<prices><price amount=\"0.99\" currency=\"EUR\" code=\"PC1\" vat_included=\"true\" display=\"0.99 EUR\">"
                + "<message_profile shortcode=\"12345\" keyword=\"KW\"><confirmation_profile confirmation_pattern=\"\" failed_pattern=\"\"/></message_profile>"
                + "<product name=\"Sword\"/></price></prices>"
                + "<operator billing_type=\"" + billingType + "\" skip_payment_dialog=\"false\" show_history=\"false\">" + operatorChildren + "</operator>"
                + serviceChildren + "</service>";
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
