package com.obbelia.android;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.obbelia.android.lib.model.PaymentService;

import stubs.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceFetchTest {
    private PaymentServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private int fetch(String serviceId, int timeout) throws Exception {
        final FetchResult[] result = new FetchResult[1];
        FetchLauncher.start(RuntimeEnvironment.getApplication(), new FetchRequest(serviceId, TestSupport.SECRET, timeout),
                new FetchListener() {
                    @Override
                    public void onResult(FetchResult r) {
                        result[0] = r;
                    }
                });
        TestSupport.waitFor(() -> result[0] != null);
        assertEquals(serviceId, result[0].serviceId);
        return result[0].status;
    }

    @Test
    public void registeredServiceIsFoundAndRefusedOneIsNot() throws Exception {
        server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "", ""));
        server.refuseService("refused", 31, "unsupported country");

        assertEquals(1, fetch(TestSupport.SERVICE_ID, 5000));
        assertEquals(2, fetch("refused", 5000));
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("obbelia.server.url", "http://127.0.0.1:" + silent.getLocalPort());
            assertEquals(0, fetch(TestSupport.SERVICE_ID, 1000));
        }
    }

    private PaymentService parse(String id, String xml) throws Exception {
        return new SmallServiceParser(RuntimeEnvironment.getApplication(), id, TestSupport.SECRET)
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String response(String statusCode, String body) {
        return "<mobile_inapp_response version=\"9.0\"><status code=\"" + statusCode + "\" message=\"refused\"/>" + body
                + "</mobile_inapp_response>";
    }

    @Test
    public void parserReadsPriceAndPaymentMode() throws Exception {
        PaymentService service = parse(TestSupport.SERVICE_ID, response("0", TestSupport.serviceXml("web", "", "")));

        assertEquals(3, service.getPaymentMode());
        assertEquals(1, service.getPriceCount());
        assertEquals(5, service.getTimeout());
        assertEquals("EUR", service.getPrice(0).getPriceCurrency());
        assertEquals("12345", service.getPrice(0).getShortcode());
    }

    @Test
    public void parserSkipsUnknownElementsWithTheirChildren() throws Exception {
        PaymentService service = parse(TestSupport.SERVICE_ID, response("0", TestSupport.serviceXml("", "",
                "<pending_text><local>L</local><note>n</note><english>E</english></pending_text>"
                + "<extra><inner/></extra><footer_text>F</footer_text>")));

        assertEquals("E", service.getEnglishPending());
        assertEquals("F", service.getFooter());
    }

    @Test
    public void parserRejectsWrongIdServerStatusAndMissingPrice() throws Exception {
        assertFetchError(-3, "other", response("0", TestSupport.serviceXml("", "", "")));
        assertFetchError(31, TestSupport.SERVICE_ID, response("31", ""));
        assertFetchError(-4, TestSupport.SERVICE_ID, response("0", "<service id=\"" + TestSupport.SERVICE_ID + "\"/>"));
        assertFetchError(-6, TestSupport.SERVICE_ID, "<mobile_inapp_response version=\"5.0\"/>");
    }

    private void assertFetchError(int code, String id, String xml) throws Exception {
        try {
            parse(id, xml);
            throw new AssertionError("parsed");
        } catch (ObbeliaException e) {
            assertEquals(code, e.getCode());
        }
    }
}
