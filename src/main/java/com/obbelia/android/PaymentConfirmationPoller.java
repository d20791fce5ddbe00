/*
 * Asks the payment server whether a product has a confirmed payment for this service, user and
 * device, and stores the first confirmed one in the local database. checkPayment saves the request
 * values in fields and starts the request; onResponse reads those fields while parsing the XML
 * reply. onResponse throws IOException unless it saved a message, so a missing or unconfirmed
 * payment signals failure the same way as a bad status or empty stream.
 */
package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PaymentConfirmationPoller extends BasePoller {
    private String userId;
    private String serviceId;
    private SQLiteDatabase database;
    private String productName;
    private Context context2;
    private String deviceId;

    public PaymentConfirmationPoller(Context context, SQLiteDatabase database) {
        super(context);
        this.database = database;
        this.context2 = context;
    }

    public void checkPayment(String serviceId, String userId, String productName) {
        // Any empty argument makes the call a no-op: no fields change and no request is sent.
        if (TextUtils.isEmpty(serviceId) ||
                TextUtils.isEmpty(productName) ||
                TextUtils.isEmpty(userId)) {

            return;
        }

        this.serviceId = serviceId;
        this.userId = userId;
        this.productName = productName;
        this.deviceId = DeviceInfo.getSubscriberIdOrDeviceId(context2);

        // The last path segment is joinAndEncode over service id, device id, product name and user
        // id.
        String id = joinAndEncode(serviceId, DeviceInfo.getSubscriberIdOrDeviceId(context2), productName, userId);
        String url = String.format("%s/%s/%s/%s/%s/%s.xml", "https://a.payments.example/api",
                "in-app-payments/list-by-product", serviceId, deviceId, productName, id);

        execute(new HttpRequest(url));
    }

    @Override
    protected void onResponse(HttpResult httpResponse) throws IOException {
        super.onResponse(httpResponse);

        if (httpResponse == null || httpResponse.statusCode != 200 || httpResponse.stream == null) {
            throw new IOException();
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            final String tagName = "payment";

            xpp.setInput(httpResponse.stream, null);
            // Scans start tags named payment, case-insensitively, until one has this product name
            // and status CONFIRMED.
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase(tagName)) {
                    String productNameTag = xpp.getAttributeValue(null, "product_name");
                    String status = xpp.getAttributeValue(null, "status");
                    if (productName.equals(productNameTag) && "CONFIRMED".equals(status)) {
                        String paymentCodeStr = xpp.getAttributeValue(null, "payment_code");
                        // Only the part before the first "a" is parsed as the code, e.g. "123a9"
                        // gives 123; the full string is kept as the request id.
                        long paymentCode = Long.valueOf(paymentCodeStr.split("a")[0]);
                        Message message = new MessageBuilder(serviceId, userId, paymentCode)
                                .withProduct(productName, 1).withUserId(deviceId).build();
                        message.applyStatusText(status);
                        message.setRequestId(paymentCodeStr);
                        message.save(database);
                        // Returning here skips the final throw; the finally block still closes the
                        // stream.
                        return;
                    }
                }
            }
            httpResponse.stream.close();

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            ObbeliaLog.reportUnhandled(e);
        } finally {
            if (httpResponse.stream != null) {
                httpResponse.stream.close();
            }
        }

        // No confirmed payment for the product was found
        throw new IOException();
    }
}
