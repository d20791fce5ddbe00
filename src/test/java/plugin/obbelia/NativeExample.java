package plugin.obbelia;

import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.PaymentScreen;
import com.obbelia.android.TestSupport;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the native engine host under Robolectric against the payment-server stand-in: the requests are made
 * through S3ELoader's request functions, and the native callback is a subclass that prints what it receives.
 * Run: mvn -B test -Dtest=NativeExample
 */
@RunWith(RobolectricTestRunner.class)
public class NativeExample {
    @Rule
    public final PaymentScreen screen = new PaymentScreen();
    private int calls;

    @Test
    public void run() throws Exception {
        screen.server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "", ""));
        LoaderActivity.m_Activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        S3ELoader s3e = new S3ELoader() {
            @Override
            public void OnStatusChangeCallback(Object r, int id) {
                calls++;
                if (r instanceof ServiceResponse) {
                    System.out.println("  OnStatusChangeCallback(id " + id + "): serviceStatus " + service_response_getServiceStatus(r)
                            + ", serviceId " + service_response_getServiceId(r));
                } else {
                    System.out.println("  OnStatusChangeCallback(id " + id + "): billingStatus " + payment_response_getBillingStatus(r)
                            + ", productName " + payment_response_getProductName(r) + ", serviceId " + payment_response_getServiceId(r)
                            + ", messageId " + payment_response_getMessageId(r));
                }
            }
        };
        s3e.init();
        System.out.println("init (the constructor ran it already; a second call registers nothing)");

        Object service = s3e.service_request_create();
        s3e.service_request_setService(service, TestSupport.SERVICE_ID, TestSupport.SECRET);
        s3e.service_request_setTimeout(service, 5000);
        System.out.println("findService(" + TestSupport.SERVICE_ID + ", 1)");
        s3e.findService(service, 1);
        waitForCalls(1);

        Object payment = s3e.payment_request_create();
        s3e.payment_request_setService(payment, TestSupport.SERVICE_ID, TestSupport.SECRET);
        s3e.payment_request_setConsumable(payment, false);
        s3e.payment_request_setProductName(payment, "Sword");
        s3e.payment_request_setDisplayString(payment, "A sharp sword");
        System.out.println("findPayment(Sword, 2)");
        s3e.findPayment(payment, 2);
        waitForCalls(2);

        System.out.println("makePayment -> " + s3e.makePayment(payment));
        System.out.println("makePayment again -> " + s3e.makePayment(payment));
        ShadowActivity.IntentForResult started = shadowOf(LoaderActivity.m_Activity).getNextStartedActivityForResult();
        System.out.println("  started for result " + started.requestCode + ": " + started.intent.getComponent().getClassName()
                + ", UI_FINISH_KEY " + started.intent.getStringExtra("com.obbelia.android.extra.UI_FINISH_KEY"));

        // The operating system's part: run the payment screen and the service it binds to; then the player's part:
        // pay on the cart screen (dialog 2, button 4), then close the pending screen (dialog 8, button 6).
        ObbeliaActivity ui = screen.start(started.intent);
        PaymentScreen.shown(ui, 2);
        screen.deliverStartedService();
        shadowOf(ui).getDialogById(2).findViewById(4).performClick();
        PaymentScreen.shown(ui, 8);
        System.out.println("the player pays by SMS (" + shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText()
                + "); the server has not been paid yet");
        waitForCalls(3);
        System.out.println("the player closes the pending screen");
        shadowOf(ui).getDialogById(8).findViewById(6).performClick();
        waitForCalls(4);
        TestSupport.waitFor(() -> !s3e.paymentInProgress);
        System.out.println("PaymentWatcherThread saw the screen close: makePayment is accepted again");

        System.out.println("terminate -> " + s3e.terminate());
    }

    private void waitForCalls(int n) throws Exception {
        TestSupport.waitFor(() -> calls >= n);
    }
}
