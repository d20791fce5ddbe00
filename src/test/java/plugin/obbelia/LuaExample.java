package plugin.obbelia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.PaymentScreen;
import com.obbelia.android.TestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Launcher of examples/lua/main.lua (not a test: run it with mvn -B test -Dtest=LuaExample). It plays the
 * engine host, the operating system, the player and the payment server; the script prints each result
 * that the SDK's payment screen broadcasts and records.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaExample {
    @Rule
    public final PaymentScreen screen = new PaymentScreen();
    private LuaState L;

    private boolean isSet(String global) {
        L.load("return " + global, "launcher");
        L.call(0, 1);
        boolean set = L.toBoolean(-1);
        L.pop(1);
        return set;
    }

    @Test
    public void run() throws Exception {
        screen.server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "", ""));
        CoronaActivity activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
        CoronaEnvironment.setCoronaActivity(activity);
        L = new LuaState();
        L.pushJavaFunction(new LuaLoader());
        L.pushString("plugin.obbelia");
        L.call(1, 0);
        L.load(new String(Files.readAllBytes(Paths.get("examples/lua/main.lua")), StandardCharsets.UTF_8), "main.lua");
        L.call(0, 0);

        // the operating system: run the payment screen makePayment asked for, and the service it binds to
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("launcher: payment screen started with " + intent.getExtras());
        ObbeliaActivity ui = screen.start(intent);
        PaymentScreen.shown(ui, 2);
        screen.deliverStartedService();
        // the player pays on the cart screen (dialog 2, button 4); the SDK sends the payment SMS to the server
        shadowOf(ui).getDialogById(2).findViewById(4).performClick();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        TestSupport.waitFor(() -> sms.getLastSentTextMessageParams() != null);
        String text = sms.getLastSentTextMessageParams().getText();
        System.out.println("launcher: the player pays by SMS (" + text + ")");
        screen.server.receiveSms(sms.getLastSentTextMessageParams().getDestinationAddress(), text);
        // the operator's confirmation SMS: the payment screen reports the payment and closes itself
        screen.deliverSms("12345", screen.server.confirmationSms(text.split(" ")[5]));
        TestSupport.waitFor(() -> isSet("paid") && isSet("done"));

        CoronaEnvironment.fireExiting(new CoronaRuntime(L));
    }
}
