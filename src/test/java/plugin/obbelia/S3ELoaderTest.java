package plugin.obbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.SmsManager;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.obbelia.android.DeviceInfo;
import com.obbelia.android.HexEncoder;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.PaymentScreen;
import com.obbelia.android.TestSupport;
import com.obbelia.android.lib.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.PaymentServer;

/** The native host's jobs, with the native callback replaced by a subclass that records each call. */
@RunWith(RobolectricTestRunner.class)
public class S3ELoaderTest {
    @Rule
    public final PaymentScreen screen = new PaymentScreen();
    private PaymentServer server;
    private LoaderActivity activity;
    private RecordingLoader loader;

    static class RecordingLoader extends S3ELoader {
        final List<Object> responses = new ArrayList<Object>();
        final List<Integer> ids = new ArrayList<Integer>();

        @Override
        public void OnStatusChangeCallback(Object response, int id) {
            responses.add(response);
            ids.add(id);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = screen.server;
        server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "", ""));
        activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        LoaderActivity.m_Activity = activity;
        loader = new RecordingLoader();
    }

    @After
    public void tearDown() {
        loader.terminate();
    }

    private Object paymentRequest() {
        Object req = loader.payment_request_create();
        loader.payment_request_setService(req, TestSupport.SERVICE_ID, TestSupport.SECRET);
        loader.payment_request_setConsumable(req, false);
        loader.payment_request_setProductName(req, "Sword");
        return req;
    }

    @Test
    public void initRegistersOnceAndTerminateUnregisters() throws Exception {
        loader.init();
        Message.broadcastStatusUpdate(activity, 2, TestSupport.SERVICE_ID, "p");
        TestSupport.waitFor(() -> !loader.responses.isEmpty());
        assertEquals(1, loader.responses.size());
        assertEquals(-1, (int) loader.ids.get(0));
        assertEquals(2, loader.payment_response_getBillingStatus(loader.responses.get(0)));

        assertEquals(0, loader.terminate());
        Message.broadcastStatusUpdate(activity, 2, TestSupport.SERVICE_ID, "p");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loader.responses.size());
    }

    @Test
    public void findServiceReportsTheServiceUnderTheCallersId() throws Exception {
        Object req = loader.service_request_create();
        loader.service_request_setService(req, TestSupport.SERVICE_ID, TestSupport.SECRET);
        loader.service_request_setTimeout(req, 5000);
        loader.findService(req, 7);
        TestSupport.waitFor(() -> !loader.responses.isEmpty());

        assertEquals(7, (int) loader.ids.get(0));
        assertEquals(1, loader.service_response_getServiceStatus(loader.responses.get(0)));
        assertEquals(TestSupport.SERVICE_ID, loader.service_response_getServiceId(loader.responses.get(0)));
    }

    @Test
    public void findServiceWithEmptyServiceIdThrows() {
        Object req = loader.service_request_create();
        loader.service_request_setService(req, "", TestSupport.SECRET);
        try {
            loader.findService(req, 7);
            fail("no error for an empty service id");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("serviceId and appSecret cannot be empty"));
        }
    }

    @Test
    public void findPaymentReportsABoughtNonConsumable() throws Exception {
        String product = HexEncoder.encode("Sword");
        server.addPayment(TestSupport.SERVICE_ID, DeviceInfo.getSubscriberIdOrDeviceId(activity), product, "1400000000000a7");
        server.markPaid("1400000000000a7");

        loader.findPayment(paymentRequest(), 9);
        TestSupport.waitFor(() -> !loader.responses.isEmpty());

        Object resp = loader.responses.get(0);
        assertEquals(9, (int) loader.ids.get(0));
        assertEquals(2, loader.payment_response_getBillingStatus(resp));
        assertEquals(product, loader.payment_response_getProductName(resp));
        assertEquals(TestSupport.SERVICE_ID, loader.payment_response_getServiceId(resp));
    }

    @Test
    public void makePaymentStartsThePaymentScreenAndWaitsUntilItCloses() throws Exception {
        Object req = paymentRequest();
        assertEquals(0, loader.makePayment(req));
        assertEquals(-1, loader.makePayment(req));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(234567, started.requestCode);
        assertEquals(ObbeliaActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(HexEncoder.encode("Sword"), started.intent.getStringExtra("com.obbelia.android.extra.PRODUCT_NAME"));

        // The payment screen runs: the player pays on the cart, and the SDK broadcasts the payment as pending
        // while the screen is open.
        ObbeliaActivity ui = screen.start(started.intent);
        PaymentScreen.shown(ui, 2);
        screen.deliverStartedService();
        shadowOf(ui).getDialogById(2).findViewById(4).performClick();
        TestSupport.waitFor(() -> loader.responses.size() == 1);
        assertEquals(-1, (int) loader.ids.get(0));
        assertEquals(1, loader.payment_response_getBillingStatus(loader.responses.get(0)));

        // The operator confirms by SMS; the screen closes itself and writes the finish key: the billed response
        // of the same payment comes with 0, and payments are accepted again.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        TestSupport.waitFor(() -> sms.getLastSentTextMessageParams() != null);
        String text = sms.getLastSentTextMessageParams().getText();
        server.receiveSms("12345", text);
        screen.deliverSms("12345", server.confirmationSms(text.split(" ")[5]));
        TestSupport.waitFor(() -> loader.ids.contains(0));
        Object billed = loader.responses.get(loader.ids.indexOf(0));
        assertEquals(2, loader.payment_response_getBillingStatus(billed));
        assertEquals(loader.payment_response_getMessageId(loader.responses.get(0)), loader.payment_response_getMessageId(billed));
        TestSupport.waitFor(() -> !loader.paymentInProgress);
    }
}
