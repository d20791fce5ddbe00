/*
 * Turns a payment list XML response into Message objects, one for each payment element at any
 * depth. parse sets up a pull parser and maps failures. readPayments walks every event, reads each
 * payment's attributes and builds its Message with MessageBuilder, then sets the request id and
 * billing status on the built Message.
 */
package com.obbelia.android;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;

public class PaymentListParser {

    public PaymentListParser() {
    }

    /**
     * Returns one Message per payment element in document order, or an empty list when none
     * appear; IOException passes through, other failures become ObbeliaException -5.
     */
    public List parse(InputStream xml) {

        try {
            try {
                XmlPullParserFactory pullParserFactory;
                pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setInput(xml, null);

                // The list comes back only once the whole document is read, so a failure part way
                // through loses the payments already read.
                return readPayments(parser);
            } catch (Exception e) {
                if (e instanceof IOException)
                    throw (IOException) e;
                throw new ObbeliaException(false, -5, "reason: " + e.getMessage());
            }
        } catch (Throwable t) {
            // Lets the checked IOException leave parse even though it declares no throws clause.
            throw rethrowUnchecked(t);
        }
    }

    private List readPayments(XmlPullParser parser) throws XmlPullParserException, IOException {

        ObbeliaLog.debug("readDocument");

        List payments = new ArrayList();

        int event = parser.getEventType();

        // One formatter serves every payment in this call, and it is local, so separate calls
        // don't share it. Locale.US keeps parsing independent of the device's default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.US);

        while (event != XmlPullParser.END_DOCUMENT) {
            // Payment elements match at any depth and in any case; every other event is just
            // stepped over, and its children are still looked at.
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && parser.getName().equalsIgnoreCase("payment")) {
                String cost = parser.getAttributeValue(null, "cost");
                String currency = parser.getAttributeValue(null, "currency");
                String creditName = parser.getAttributeValue(null,
                        "credit_name");
                String creditAmount = parser.getAttributeValue(null,
                        "credit_amount");
                String serviceId = parser
                        .getAttributeValue(null, "service_id");
                String status = parser.getAttributeValue(null, "status");
                // Only a status of CONFIRMED, in any case, gives 2; anything else, including a
                // missing status, gives 1.
                int billingStatus = "CONFIRMED".equalsIgnoreCase(status) ? 2
                        : 1;
                String paymentCode = parser.getAttributeValue(null,
                        "payment_code");

                String userId = parser.getAttributeValue(null, "user_id");
                String productId = parser.getAttributeValue(null, "sku");
                String productName = parser.getAttributeValue(null, "product_name");
                // Stays the current time when the timestamp is missing or does not match
                // yyyy-MM-dd HH:mm.
                Date timestamp = new Date();
                try {
                    if (parser.getAttributeValue(null, "timestamp") != null)
                        timestamp = formatter
                            .parse(parser.getAttributeValue(null, "timestamp"));
                } catch (ParseException e) {
                    // The failure only goes to the no-op DebugLog, and the payment is still added
                    // with the current time.
                    DebugLog.logError("Can't parse date: " + parser.getAttributeValue(null, "timestamp"));
                }

                // A missing service_id passes null; the time is passed as epoch milliseconds from
                // getTime.
                MessageBuilder builder = new MessageBuilder(serviceId,
                        "unknown", timestamp.getTime());

                builder.withCreditAndPrice(cost, currency, creditAmount,
                        creditName, productId);
                builder.withProduct(productName, 0);
                builder.withUserId(userId);

                Message payment = builder.build();
                // The request id comes from the payment_code attribute and may be null.
                payment.setRequestId(paymentCode);
                payment.setBillingStatus(billingStatus);
                payments.add(payment);

            }
            event = parser.next();

        }

        return payments;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
