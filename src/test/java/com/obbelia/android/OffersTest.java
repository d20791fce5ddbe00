package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.obbelia.android.lib.model.Offer;
import com.obbelia.android.lib.model.OfferListAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Offers paid in virtual credits: a service without prices opens the offers list at once. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {
    private static final String OFFERS = "<offers_response><offers>"
            + "<event type=\"install\" pattern=\"g1\"><action type=\"http_request\" url=\"{server}/actions/notify\" method=\"POST\""
            + " name=\"notify\" response=\"DCB_XML\"><params><param name=\"payment_code\"/><param name=\"service_id\"/>"
            + "<param name=\"user_id\"/></params></action></event><apps>"
            + "<app id=\"g1\" price_code=\"OF1\" credits=\"%s\"><title>Puzzle Game</title><description>Install and play</description>"
            + "<category>games</category><download_url>http://127.0.0.1/puzzle</download_url><image_url>{server}/images/x.png</image_url></app>"
            + "</apps></offers></offers_response>";
    @Rule
    public final PaymentScreen screen = new PaymentScreen();

    @Before
    public void setUp() {
        screen.server.addService(TestSupport.SERVICE_ID, TestSupport.SECRET, TestSupport.serviceXml("", "",
                "<offers url=\"{server}/offers/service1.xml\"><description>Play for Gold</description></offers>")
                .replaceFirst("<prices>.*</prices>", "<prices></prices>")
                .replace("virtual_credit_sales=\"false\"", "virtual_credit_sales=\"true\" virtual_credit_name=\"Gold\""));
    }

    private ObbeliaActivity start() throws Exception {
        ObbeliaActivity activity = screen.start("Gold", null);
        PaymentScreen.shown(activity, 12);
        screen.deliverStartedService();
        return activity;
    }

    @Test
    public void offerTakenAndPaidGivesTheCredits() throws Exception {
        screen.server.addOffers(TestSupport.SERVICE_ID, String.format(OFFERS, "100"));
        ObbeliaActivity activity = start();
        ListView list = shadowOf(activity).getDialogById(12).findViewById(44);
        OfferListAdapter offers = (OfferListAdapter) list.getAdapter();
        TestSupport.waitFor(() -> offers.getCount() == 2);
        assertTrue(PaymentScreen.showsText(offers.getView(0, null, list), "Play for Gold"));
        View row = offers.getView(1, null, list);
        assertTrue(PaymentScreen.showsText(row, "Puzzle Game"));
        assertTrue(PaymentScreen.showsText(row, "+100 Gold"));
        TestSupport.waitFor(() -> ((Offer) offers.getItem(1)).getIcon() != null);

        list.performItemClick(row, 1, 0);
        assertEquals("http://127.0.0.1/puzzle", shadowOf(activity).getNextStartedActivity().getDataString());
        // the SDK told the server of the offer taken; the offer's provider then counts it paid
        TestSupport.waitFor(() -> !screen.server.actions().isEmpty());
        assertEquals("notify", screen.server.actions().get(0).get("_name"));
        screen.server.markPaid(screen.server.actions().get(0).get("payment_code"));
        screen.assertResult(activity, Activity.RESULT_OK, 2);
        assertEquals("You got 100 Gold.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offersWithBadCreditsAreNotShown() throws Exception {
        screen.server.addOffers(TestSupport.SERVICE_ID, String.format(OFFERS, "many"));
        ObbeliaActivity activity = start();
        screen.assertResult(activity, Activity.RESULT_CANCELED, 0);
        assertEquals("Could not load the offers.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offersServerWithoutOffersHasItsTextShown() throws Exception {
        screen.server.addOffers(TestSupport.SERVICE_ID, "<offers_response><error>No offers in your country</error><offers><apps/></offers></offers_response>");
        ObbeliaActivity activity = start();
        screen.assertResult(activity, Activity.RESULT_CANCELED, 0);
        assertEquals("No offers in your country", ShadowToast.getTextOfLatestToast());
    }
}
