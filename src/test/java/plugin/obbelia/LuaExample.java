package plugin.obbelia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;
import com.obbelia.android.DeviceInfo;
import com.obbelia.android.HexEncoder;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.TestSupport;
import com.obbelia.android.lib.model.Message;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PaymentServer;

/**
 * Launcher of examples/lua/main.lua (not a test: run it with mvn -B test -Dtest=LuaExample). It plays the
 * engine host, the operating system and the payment server; the script prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaExample {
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
        PaymentServer server = TestSupport.startServer();
        server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "", ""));
        CoronaActivity activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
        CoronaEnvironment.setCoronaActivity(activity);
        L = new LuaState();
        L.pushJavaFunction(new LuaLoader());
        L.pushString("plugin.obbelia");
        L.call(1, 0);
        L.load(new String(Files.readAllBytes(Paths.get("examples/lua/main.lua")), StandardCharsets.UTF_8), "main.lua");
        L.call(0, 0);

        // the operating system: start the payment screen makePayment asked for
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("launcher: payment screen started with " + intent.getExtras());
        ObbeliaActivity screen = Robolectric.buildActivity(ObbeliaActivity.class, intent).create().get();
        // the user sends the payment SMS and leaves the screen; the SDK broadcasts the payment as pending
        screen.finish();
        Message.broadcastStatusUpdate(activity, 1, TestSupport.SERVICE_ID, "Sword");
        TestSupport.waitFor(() -> isSet("paid"));

        // the server confirms the payment; the SDK's status check broadcasts it
        String code = "1400000000000a9";
        server.addPayment(TestSupport.SERVICE_ID, DeviceInfo.getSubscriberIdOrDeviceId(activity), HexEncoder.encode("Sword"), code);
        server.markPaid(code);
        Message.broadcastStatusUpdate(activity, 2, TestSupport.SERVICE_ID, "Sword");
        TestSupport.waitFor(() -> isSet("done"));

        CoronaEnvironment.fireExiting(new CoronaRuntime(L));
        server.close();
    }
}
