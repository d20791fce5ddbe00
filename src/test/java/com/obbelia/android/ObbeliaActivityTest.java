package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ObbeliaActivityTest {
    @Rule
    public final PaymentScreen screen = new PaymentScreen();

    /** Accepts the payment dialog and returns the SMS sent, after handing it to the server. */
    private String acceptAndSendSms(ObbeliaActivity activity) throws Exception {
        Dialog cart = PaymentScreen.shown(activity, 2);
        screen.deliverStartedService();
        assertTrue(PaymentScreen.showsText(cart.getWindow().getDecorView(), "A sharp sword"));
        assertEquals("Pay for 0.99 EUR", ((TextView) cart.findViewById(8)).getText().toString());
        cart.findViewById(4).performClick();
        PaymentScreen.shown(activity, 3);
        ShadowSmsManager shadowSms = shadowOf(SmsManager.getDefault());
        TestSupport.waitFor(() -> shadowSms.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sms = shadowSms.getLastSentTextMessageParams();
        assertEquals("12345", sms.getDestinationAddress());
        screen.server.receiveSms(sms.getDestinationAddress(), sms.getText());
        return sms.getText();
    }

    @Test
    public void smsPaymentStaysPendingWhileTheServerHasNotBeenPaid() throws Exception {
        screen.server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET,
                TestSupport.serviceXml("", "", "").replace("timeout=\"5\"", "timeout=\"1\""));
        ObbeliaActivity activity = screen.start("Sword", "A sharp sword");
        acceptAndSendSms(activity);
        PaymentScreen.shown(activity, 8).findViewById(6).performClick();
        screen.assertResult(activity, Activity.RESULT_OK, 1);
    }

    @Test
    public void confirmationSmsCompletesTheSmsPayment() throws Exception {
        screen.server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "", ""));
        ObbeliaActivity activity = screen.start("Sword", "A sharp sword");
        String code = acceptAndSendSms(activity).split(" ")[5];
        // the operator's reply
        screen.deliverSms("12345", screen.server.confirmationSms(code));
        screen.assertResult(activity, Activity.RESULT_OK, 2);
    }

    @Test
    public void cancellingThePaymentDialogEndsCancelled() throws Exception {
        screen.server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "", ""));
        ObbeliaActivity activity = screen.start("Sword", "A sharp sword");
        PaymentScreen.pressBack(PaymentScreen.shown(activity, 2));
        screen.assertResult(activity, Activity.RESULT_CANCELED, 0);
    }

    @Test
    public void infoLegalAndConfirmationDialogsOpenAndReturn() throws Exception {
        screen.server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("",
                "<confirmation_text>Buy it?</confirmation_text>",
                "<info_text><english>About the service</english></info_text><legal_text><english>The terms</english></legal_text>"));
        ObbeliaActivity activity = screen.start("Sword", "A sharp sword");
        PaymentScreen.shown(activity, 2).findViewById(6).performClick();
        PaymentScreen.shown(activity, 4).findViewById(6).performClick();
        PaymentScreen.pressBack(PaymentScreen.shown(activity, 5));
        PaymentScreen.pressBack(PaymentScreen.shown(activity, 4));
        PaymentScreen.shown(activity, 2).findViewById(4).performClick();
        Dialog confirm = PaymentScreen.shown(activity, 7);
        // the WebView's part: the user follows the terms link in the confirmation text
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) confirm.findViewById(9)).getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obbelia:dialog/terms"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        confirm.findViewById(5).performClick();
        screen.assertResult(activity, Activity.RESULT_CANCELED, 0);
    }

    @Test
    public void creditsPickerChangesThePrice() throws Exception {
        String credits = "<credits amount=\"%s\" name=\"Gold\" display=\"%s Gold\" description=\"coins\"/>";
        String xml = TestSupport.serviceXml("", "", "").replace("virtual_credit_sales=\"false\"", "virtual_credit_sales=\"true\"")
                .replace("<product", String.format(credits, "100", "100") + "<product")
                .replace("</prices>", "<price amount=\"1.99\" currency=\"EUR\" code=\"PC2\" vat_included=\"true\" display=\"1.99 EUR\">"
                        + "<message_profile shortcode=\"12345\" keyword=\"KW\"/>" + String.format(credits, "250", "250") + "</price></prices>");
        screen.server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, xml);
        ObbeliaActivity activity = screen.start("Sword", "A sharp sword");
        Dialog cart = PaymentScreen.shown(activity, 2);
        assertEquals("100 Gold", ((TextView) cart.findViewById(7)).getText().toString());
        cart.findViewById(7).performClick();
        shadowOf((AlertDialog) PaymentScreen.shown(activity, 6)).clickOnItem(1);
        cart = PaymentScreen.shown(activity, 2);
        // the platform prepares a managed dialog on every show; Robolectric only when it creates it
        activity.onPrepareDialog(2, cart);
        assertEquals("Pay for 1.99 EUR", ((TextView) cart.findViewById(8)).getText().toString());
        assertEquals("250 Gold", ((TextView) cart.findViewById(7)).getText().toString());
    }

    @Test
    public void failedFetchShowsItsErrorAndEndsFailed() throws Exception {
        ObbeliaActivity activity = screen.start("Sword", "A sharp sword");
        screen.assertResult(activity, Activity.RESULT_OK, 3);
        assertEquals("Payment service is not available.", ShadowToast.getTextOfLatestToast());

        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("obbelia.server.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        screen.broadcasts.clear();
        activity = screen.start("Sword", "A sharp sword");
        screen.assertResult(activity, Activity.RESULT_OK, 3);
        assertEquals("Payment service is not available.", ShadowToast.getTextOfLatestToast());
    }
}
