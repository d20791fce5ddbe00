package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectBillingTest {
    @Rule
    public final PaymentScreen screen = new PaymentScreen();

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The server's dialog, its start request, then the operator's SMS that the server's trigger waits for. */
    @Test
    public void carrierBillingRunsTheServerActionsUntilTheOperatorSms() throws Exception {
        screen.server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("dcb", "",
                "<direct_carrier_billing>"
                + "<action type=\"ui_dialog\"><text>Your phone number</text>"
                + "<input label=\"Phone\" param=\"msisdn\" pattern=\"[0-9]{8,12}\" error_label=\"Not a phone number\" type=\"3\"/>"
                + "<checkbox label=\"I accept\" param=\"terms\" expected=\"true\" error_label=\"Please accept\"/>"
                + "<accept_button>Pay</accept_button></action>"
                + "<action type=\"http_request\" name=\"start\" url=\"{server}/actions/start\" method=\"POST\" response=\"DCB_XML\">"
                + "<params><param name=\"msisdn\" required=\"true\"/><param name=\"terms\"/><param name=\"payment_code\"/>"
                + "<param name=\"service_id\"/><param name=\"sig\"/></params></action>"
                + "</direct_carrier_billing>").replace("timeout=\"5\"", "timeout=\"60\""));
        screen.server.addActionEvents("start", "<event type=\"mt\" pattern=\"PIN\">"
                + "<action type=\"mo\" name=\"reply\" shortcode=\"12345\" content=\"YES\"/>"
                + "<action type=\"http_request\" name=\"confirm\" url=\"{server}/actions/confirm\" method=\"POST\">"
                + "<params><param name=\"payment_code\"/></params></action></event>");
        ObbeliaActivity activity = screen.start("Sword", null);
        PaymentScreen.shown(activity, 2);
        screen.deliverStartedService();
        PaymentScreen.shown(activity, 2).findViewById(4).performClick();

        Dialog form = PaymentScreen.shown(activity, 1);
        EditText phone = find(form.getWindow().getDecorView(), EditText.class);
        CheckBox terms = find(form.getWindow().getDecorView(), CheckBox.class);
        phone.setText("12");
        form.findViewById(4).performClick();
        assertEquals("Not a phone number", phone.getError().toString());
        assertEquals("Please accept", terms.getError().toString());
        assertTrue(form.isShowing());
        phone.setText("0612345678");
        terms.setChecked(true);
        form.findViewById(4).performClick();

        TestSupport.waitFor(() -> !screen.server.actions().isEmpty());
        Map<String, String> start = screen.server.actions().get(0);
        assertEquals("0612345678", start.get("msisdn"));
        assertEquals("true", start.get("terms"));
        assertEquals("310", start.get("mcc"));
        assertEquals("260", start.get("mnc"));
        assertTrue(start.containsKey("sig"));
        // the operator charges the phone bill and sends its SMS
        screen.server.markPaid(start.get("payment_code"));
        screen.deliverSms("12345", "Your PIN is 4321");
        screen.assertResult(activity, Activity.RESULT_OK, 2);
        List<Map<String, String>> actions = screen.server.actions();
        assertEquals("confirm", actions.get(1).get("_name"));
        assertEquals("Your PIN is 4321", actions.get(1).get("content"));
        assertEquals(start.get("payment_code"), actions.get(1).get("payment_code"));
        assertEquals("YES", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }
}
