package com.obbelia.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    private PaymentServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void newerTranslationNamedByTheServiceIsFetchedAndUsed() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "", "")
                .replaceFirst("pending_text_disabled=\"false\"", "$0 translation=\"120500\""));
        server.addTranslation(120500, "en", "<resources><string name=\"cc_pay_title\">Pay now %0%</string></resources>");
        assertEquals("Pay 0.99 EUR", AppResources.getString(ctx, "cc_pay_title", "0.99 EUR"));

        final FetchResult[] result = new FetchResult[1];
        FetchLauncher.start(ctx, new FetchRequest(TestSupport.SERVICE_ID, TestSupport.SECRET, 5000), new FetchListener() {
            @Override
            public void onResult(FetchResult r) {
                result[0] = r;
            }
        });
        TestSupport.waitFor(() -> result[0] != null
                && "Pay now 0.99 EUR".equals(AppResources.getString(ctx, "cc_pay_title", "0.99 EUR")));
        assertEquals(1, result[0].status);
        assertEquals(120500, AppResources.version);
    }
}
