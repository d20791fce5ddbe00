package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
    @Rule
    public final PaymentScreen screen = new PaymentScreen();

    private static String decrypt(PrivateKey key, String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** The card form sends the encrypted card to the server, which leaves the payment pending. */
    @Test
    public void cardFormSendsTheEncryptedCard() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        screen.server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "",
                "<cc_billing><encryption enabled=\"true\"><key>"
                + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "</key></encryption>"
                + "<action type=\"ui_predefined\" name=\"add_credit_card\"><actions>"
                + "<action type=\"http_request\" name=\"confirm\" url=\"{server}/actions/confirm\" method=\"POST\"><params>"
                + "<param name=\"card_holder_name\" required=\"true\"/><param name=\"card_number\" required=\"true\"/>"
                + "<param name=\"card_expiration_date\" required=\"true\"/><param name=\"card_cvv\" required=\"true\"/>"
                + "</params></action></actions></action></cc_billing>"));
        ObbeliaActivity activity = screen.start("Sword", null);
        PaymentScreen.shown(activity, 3);
        screen.deliverStartedService();
        // the payment starts half a second after the service arrives
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Dialog form = PaymentScreen.shown(activity, 1);
        type(form, 1001, "Ann Smith");
        type(form, 1002, "4111 1111 1111");
        type(form, 1003, "12/30");
        type(form, 1004, "123");
        form.findViewById(4).performClick();
        assertEquals(AppResources.getString(activity, "cc_error_card_length"),
                ((TextView) form.findViewById(1002)).getError().toString());
        assertTrue(form.isShowing());
        // backspace right after a separator takes the digit before it
        EditText number = form.findViewById(1002);
        number.setText("4111222233334444");
        number.setSelection(5);
        number.getText().delete(4, 5);
        assertEquals("4112 2223 3334 444", number.getText().toString());
        type(form, 1002, "4111111111111111");
        type(form, 1003, "01/24");
        form.findViewById(4).performClick();
        assertEquals(AppResources.getString(activity, "cc_error_expires_past"),
                ((TextView) form.findViewById(1003)).getError().toString());
        type(form, 1003, "12/30");
        form.findViewById(4).performClick();

        TestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Payment pending", ShadowToast.getTextOfLatestToast());
        Map<String, String> confirm = screen.server.actions().get(0);
        assertEquals("confirm", confirm.get("_name"));
        assertEquals("Ann Smith", decrypt(keys.getPrivate(), confirm.get("card_holder_name")));
        assertEquals("4111111111111111", decrypt(keys.getPrivate(), confirm.get("card_number")));
        assertEquals("12/30", decrypt(keys.getPrivate(), confirm.get("card_expiration_date")));
        assertEquals("123", decrypt(keys.getPrivate(), confirm.get("card_cvv")));
        assertFalse(confirm.get("device_id").isEmpty());

        // with the activity gone the system destroys the service; the pending status goes out
        screen.service.destroy();
        TestSupport.waitFor(() -> screen.broadcasts.contains(1));
    }
}
