package plugin.obbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;
import com.obbelia.android.DeviceInfo;
import com.obbelia.android.HexEncoder;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.PaymentScreen;
import com.obbelia.android.TestSupport;
import com.obbelia.android.lib.model.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.PaymentServer;

/**
 * Each Lua function of the plug-in, called from a Lua script the way the engine host runs one.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    @Rule
    public final PaymentScreen screen = new PaymentScreen();
    private PaymentServer server;
    private CoronaActivity activity;
    private LuaState L;
    private LuaLoader loader;

    @Before
    public void setUp() throws Exception {
        server = screen.server;
        server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "", ""));
        activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
        CoronaEnvironment.setCoronaActivity(activity);
        L = new LuaState();
        loader = new LuaLoader();
        L.pushJavaFunction(loader);
        L.pushString("plugin.obbelia");
        L.call(1, 0);
        lua("obbelia = require 'plugin.obbelia'");
    }

    @After
    public void tearDown() {
        CoronaEnvironment.fireExiting(new CoronaRuntime(L));
    }

    /** Runs the script and returns its first result as a string (null for none or nil). */
    private String lua(String script) {
        L.load(script, "test");
        L.call(0, 1);
        String result = L.toString(-1);
        L.pop(1);
        return result;
    }

    private void waitForLua(final String expected, final String script) throws Exception {
        TestSupport.waitFor(() -> expected.equals(lua(script)));
    }

    @Test
    public void setLoggingEnabledSwitchesTheSdkLog() {
        lua("obbelia.setLoggingEnabled(true)");
        ObbeliaLog.debug("on");
        lua("obbelia.setLoggingEnabled(false)");
        ObbeliaLog.debug("off");
        assertEquals(1, ShadowLog.getLogsForTag("ObbeliaInApp").size());
        assertEquals("on", ShadowLog.getLogsForTag("ObbeliaInApp").get(0).msg);
    }

    @Test
    public void setStatusCallbackGetsEachStatusBroadcastUntilCleared() throws Exception {
        lua("obbelia.setStatusCallback(function(e) got = e.billingStatus .. ' ' .. e.serviceId .. ' ' .. e.productName end)");
        Message.broadcastStatusUpdate(activity, 2, TestSupport.SERVICE_ID, "Sword");
        waitForLua("2 service1 Sword", "return got");

        lua("got = nil obbelia.setStatusCallback(nil)");
        Message.broadcastStatusUpdate(activity, 3, TestSupport.SERVICE_ID, "Sword");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lua("return got"));
    }

    @Test
    public void findServiceReportsTheServiceAndRejectsAnEmptyId() throws Exception {
        lua("obbelia.findService({serviceId = 'service1', appSecret = 'secret1', timeout = 5000},"
                + " function(e) got = e.serviceStatus .. ' ' .. e.serviceId end)");
        waitForLua("1 service1", "return got");

        assertEquals("false Unable to find service for the request. serviceId and appSecret cannot be empty.",
                lua("local ok, err = pcall(obbelia.findService, {serviceId = '', appSecret = 'secret1'})"
                        + " return tostring(ok) .. ' ' .. err"));
    }

    @Test
    public void findPaymentReportsTheNonConsumableStatus() throws Exception {
        String product = HexEncoder.encode("Sword");
        server.addPayment(TestSupport.SERVICE_ID, DeviceInfo.getSubscriberIdOrDeviceId(activity), product, "1400000000000a8");
        server.markPaid("1400000000000a8");

        lua("obbelia.findPayment({productName = 'Sword', serviceId = 'service1', appSecret = 'secret1'},"
                + " function(e) got = e.billingStatus .. ' ' .. e.productName .. ' ' .. e.serviceId end)");
        waitForLua("2 " + product + " service1", "return got");
    }

    @Test
    public void newPaymentRequestHasDefaultsAndSetters() {
        assertEquals("true 1 -1", lua("local r = obbelia.newPaymentRequest()"
                + " return tostring(r.consumable) .. ' ' .. r.creditsMultiplier .. ' ' .. r.icon"));
        assertEquals("false 2.5 7 Gold 0.99 EUR Sword service1 secret1 nil", lua("local r = obbelia.newPaymentRequest()"
                + " r:setConsumable(false) r:setCreditsMultiplier(2.5) r:setIcon(7) r:setDisplayString('Gold')"
                + " r:setPriceAmount('0.99') r:setPriceCurrency('EUR') r:setProductName('Sword')"
                + " r:setService('service1', 'secret1') local shown = r.displayString r:setDisplayString(nil)"
                + " return table.concat({tostring(r.consumable), r.creditsMultiplier, r.icon, shown, r.priceAmount,"
                + " r.priceCurrency, r.productName, r.serviceId, r.appSecret, tostring(r.displayString)}, ' ')"));
    }

    @Test
    public void makePaymentStartsThePaymentScreenOnceUntilItCloses() throws Exception {
        lua("r = obbelia.newPaymentRequest() r:setService('service1', 'secret1') r:setProductName('Sword')"
                + " r:setConsumable(false) r:setPriceAmount('0.99') r:setPriceCurrency('EUR')"
                + " obbelia.makePayment(r, function(e) got = e.billingStatus end)"
                + " obbelia.makePayment(r)");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(234567, started.requestCode);
        Intent intent = started.intent;
        assertEquals("com.obbelia.android.ObbeliaActivity", intent.getComponent().getClassName());
        assertEquals(HexEncoder.encode("Sword"), intent.getStringExtra("com.obbelia.android.extra.PRODUCT_NAME"));
        assertEquals(1, intent.getIntExtra("com.obbelia.android.extra.PRODUCT_TYPE", -1));
        assertEquals("service1", intent.getStringExtra("com.obbelia.android.extra.SERVICE_ID"));
        assertEquals("secret1", intent.getStringExtra("com.obbelia.android.extra.APP_SECRET"));
        assertEquals("0.99", intent.getStringExtra("com.obbelia.android.extra.PRICE_AMOUNT"));
        assertEquals("plugin.obbelia.UI_STATE_CHANGE", intent.getStringExtra("com.obbelia.android.extra.UI_FINISH_KEY"));
        // the second call was ignored while the payment screen is open
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(loader.paymentInProgress);

        // the payment screen runs: the player pays on the cart, the operator confirms by SMS, and the screen closes
        // itself (setting the flag named by UI_FINISH_KEY); the status it broadcast reaches the listener
        ObbeliaActivity ui = screen.start(intent);
        PaymentScreen.shown(ui, 2);
        screen.deliverStartedService();
        shadowOf(ui).getDialogById(2).findViewById(4).performClick();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        TestSupport.waitFor(() -> sms.getLastSentTextMessageParams() != null);
        String text = sms.getLastSentTextMessageParams().getText();
        server.receiveSms("12345", text);
        screen.deliverSms("12345", server.confirmationSms(text.split(" ")[5]));
        waitForLua("2", "return got");
        TestSupport.waitFor(() -> !loader.paymentInProgress);

        lua("obbelia.makePayment(r)");
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
