/*
 * Reads a mobile_inapp_response XML stream with a pull parser and fills one PaymentService, made
 * in the constructor from the service ID and secret, with prices, operator settings, texts and
 * billing actions. parse hands the stream to readDocument, which descends through one reader per
 * element. Each reader loop starts just after its start tag, handles child elements by name and
 * stops at the next END_TAG at its level, so the caller's next() moves on to the following
 * sibling. Unknown elements are logged and skipped whole, while an unsupported version, a non-zero
 * status or a mismatched service ID throws.
 */
package com.obbelia.android;

import android.content.Context;
import android.text.TextUtils;

import com.obbelia.android.lib.model.ActionFactory;
import com.obbelia.android.lib.model.PaymentDetails;
import com.obbelia.android.lib.model.PaymentService;
import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.Widget;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SmallServiceParser {
    private PaymentService service;
    /**
     * Matched as exact strings ignoring case, so version="6" is rejected while "6.0" is accepted.
     */
    private static final String[] supportedVersions = { "6.0", "7.0", "8.0", "9.0" };
    private Context context;
    /**
     * Used only by the check after parsing that logs when no price was read for this SKU.
     */
    private String sku;

    public SmallServiceParser(Context context, String serviceId, String secret)
    {
        // One PaymentService per parser instance; every parse call writes into this same object.
        service = new PaymentService(serviceId, secret);
        this.context = context;
    }

    /**
     * ObbeliaException and IOException pass through unchanged. Any other failure, such as
     * malformed XML or a non-numeric status code, becomes a ObbeliaException with code -5.
     */
    public PaymentService parse(InputStream xmlStream) throws IOException, ObbeliaException {

        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser detect the encoding from the XML declaration or byte
            // order mark.
            parser.setInput(xmlStream, null);
            readDocument(parser);

            // A requested SKU with no price read is only logged; parsing still succeeds.
            if (!TextUtils.isEmpty(sku) && service.getPriceCount() == 0)
                ObbeliaLog.error("Product with SKU = " + sku + " isn't found.");

            // Runs after the whole document is read, so it sees every price and action gathered by
            // the readers.
            service.validate();
            return service;
        }catch (ObbeliaException e)
        {
            throw e;
        } catch (Exception e) {
            DebugLog.logError("Exception while parsing SmallServiceXML", e);
            // IOException has no catch of its own, so it arrives here, is logged and rethrown
            // as-is.
            if (e instanceof IOException)
            {
                DebugLog.logError("IO exception:", e);
                throw (IOException)e;
            }
            else
                throw new ObbeliaException(false, -5, "reason: " + e.getMessage());
        }
    }

    /**
     * Walks top-level events until END_DOCUMENT; readMobileInappResponse returns on the root's
     * END_TAG, after which next() reaches the end of the document.
     */
    private void readDocument(XmlPullParser parser) throws XmlPullParserException, IOException, ObbeliaException {
        int eventType ;
        eventType = parser.getEventType();
        // The root element is expected to be mobile_inapp_response; any other top-level element is
        // skipped with a warning and the walk goes on.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // parsing the payment service response tag
                // <mobile_inapp_response>
                if (parser.getName().equalsIgnoreCase("mobile_inapp_response")) {
                    readMobileInappResponse(parser);
                } else {
                    reportUnexpectedTag(parser, "readDocument");
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * The version is checked before any child is read, so an unsupported response puts nothing
     * into the service.
     */
    private void readMobileInappResponse(XmlPullParser parser) throws XmlPullParserException, IOException, ObbeliaException {
        // A missing version attribute gives null, which matches no entry and is rejected.
        String version = parser.getAttributeValue(null, "version");
        boolean supported = false;
        for (String supportedVersion : supportedVersions)
        {
            if (supportedVersion.equalsIgnoreCase(version))
            {
                supported = true;
                break;
            }
        }
        if (!supported)
        {
            // For example version="5.0" throws code -6 with the message "small XML has
            // version=5.0, supported=6.0,7.0,8.0,9.0".
            throw new ObbeliaException(true, -6, "small XML has version=" + version + ", supported=" + TextUtils.join(",", supportedVersions) );
        }
        // Loops over direct children only: each branch consumes its child through the child's
        // END_TAG, so the END_TAG that ends the loop is this element's own.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // parsing status tag
                // <status>
                if (parser.getName().equalsIgnoreCase("status")) {
                    // Children are handled in document order, so a non-zero status placed after
                    // the service element still throws, after the service has already been filled.
                    readStatus(parser);
                }
                else
                // parsing service tag
                // <service>
                if (parser.getName().equalsIgnoreCase("service")) {
                    readService(parser);
                } else
                if (parser.getName().equalsIgnoreCase("widget")) {
                    readWidget(parser);
                } else {
                    reportUnexpectedTag(parser, "readMobileInappResponse");
                }
            }
            eventType = parser.next();
        }
    }

    private void readWidget(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Stored in a static field of Widget rather than in the service, so it outlives this
        // parse; a missing or empty attribute means enabled.
        Widget.enabled = XmlAttributes.getBooleanAttribute(parser, "enabled", true);
        XmlAttributes.skipSubtree(parser);
    }

    private void readStatus(XmlPullParser parser) throws XmlPullParserException, IOException, ObbeliaException {
        // A missing or non-numeric code throws NumberFormatException, which parse turns into code
        // -5.
        int code = Integer.parseInt(parser.getAttributeValue(null,
                "code"));

        // Code 0 is success; any other code aborts the whole parse with the server's code and
        // message.
        if (code != 0)
            throw new ObbeliaException(true, code, parser.getAttributeValue(null, "message"));

        XmlAttributes.skipSubtree(parser);
    }

    private void readService(XmlPullParser parser) throws XmlPullParserException, IOException, ObbeliaException {
        int eventType;
        // A missing id gives null, which never equals the configured ID and so leads to the -3
        // exception below.
        String responseServiceId = parser.getAttributeValue(null, "id");

        // pending_text_disabled="true" turns pending text off; absent, empty or any other value
        // leaves it on.
        service.setEnablePendingText(!XmlAttributes.getBooleanAttribute(parser, "pending_text_disabled", false));

        // Only a non-negative translation attribute switches resources; the -1 default and
        // unparsable values leave them as they are.
        int translation = XmlAttributes.getIntAttribute(parser, "translation", -1);
        if (translation > -1)
            AppResources.switchToVersion(context, translation);

        // discards the response if Service ID does not match the one received from server
        if (!service.getServiceId().equals(responseServiceId)) {
            // The pending-text flag and the translation switch above have already been applied
            // when this throws.
            throw new ObbeliaException(true, -3, "Service ID does not match the one received from server. discarding.");
        }

        eventType = parser.next();
        // Each child is dispatched by name, ignoring case, and each branch leaves the parser on
        // that child's END_TAG so the next() below moves past it.
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("country")) {
                    // Boolean.parseBoolean treats a missing attribute as false; timeout falls back
                    // to 180 when missing, empty or not a whole number.
                    service.setVirtualCreditSales(Boolean.parseBoolean(parser.getAttributeValue(null, "virtual_credit_sales")));
                    service.setCreditName(parser.getAttributeValue(null, "virtual_credit_name"));
                    service.setVat(parser.getAttributeValue(null, "vat"));
                    service.setTimeout(XmlAttributes.getLongAttribute(parser, "timeout", 180));
                    XmlAttributes.skipSubtree(parser);
                } else

                // parsing price list tag
                // <prices>
                if (parser.getName().equalsIgnoreCase("prices")) {
                    readPrices(parser);
                } else
                if (parser.getName().equalsIgnoreCase("operator")) {
                    readOperator(parser);
                } else
                if (parser.getName().equalsIgnoreCase("support")) {
                    readSupport(parser);
                } else

                // parsing locale info text tag
                // <info_text>
                if (parser.getName().equalsIgnoreCase("info_text")) {
                    readInfoText(parser);
                } else

                // parsing legal text tag
                // <legal_text>
                if (parser.getName().equalsIgnoreCase("legal_text")) {
                    readLegalText(parser);
                } else
                // parsing pending text tag
                // <pending_text>
                if (parser.getName().equalsIgnoreCase("pending_text")) {
                    readPendingText(parser);
                } else

                // parsing footer text tag
                // <footer_text>
                if (parser.getName().equalsIgnoreCase("footer_text")) {
                    // nextText leaves the parser on footer_text's END_TAG, as the loop needs.
                    service.setFooter(parser.nextText());
                } else

                // parsing footer link tag
                // <footer_link>
                if (parser.getName().equalsIgnoreCase("footer_link")) {
                    // Both footer_link attributes are kept as strings, null when absent, and the
                    // element's content is skipped.
                    service.setFooterLinkText(parser.getAttributeValue(null, "title"));
                    service.setFooterLinkUrl(parser.getAttributeValue(null, "url"));

                    XmlAttributes.skipSubtree(parser);
                } else

                // parsing DirectCarrierBilling tag
                //<direct_carrier_billing>
                if (parser.getName().equalsIgnoreCase("direct_carrier_billing")) {
                    readDirectCarrierBilling(parser);
                } else

                // parsing Offers tag
                //<offers>
                if (parser.getName().equalsIgnoreCase("offers")) {
                    readOffers(parser);
                } else
                // parsing credit card billing tag
                //<cc_billing>
                if (parser.getName().equalsIgnoreCase("cc_billing")) {
                    readCreditCardBilling(parser);
                } else
                {
                    reportUnexpectedTag(parser, "readService");
                }
            }
            eventType = parser.next();
        }
    }

    private void readSupport(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Each support contact field is stored as read, null when absent; the element's content is
        // then skipped.
        service.setSupportWebsite(parser.getAttributeValue(null, "website"));
        service.setSupportPhone(parser.getAttributeValue(null, "phone"));
        service.setSupportEmail(parser.getAttributeValue(null, "email"));
        XmlAttributes.skipSubtree(parser);
    }

    private void readCreditCardBilling(XmlPullParser parser) throws XmlPullParserException, IOException {
        String encryptionEnabled;
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // The key child is read by readCreditCardBillingEncryption, which returns on the
                // encryption element's END_TAG like the other readers.
                if (parser.getName().equalsIgnoreCase("encryption")) {
                    encryptionEnabled = parser.getAttributeValue(null, "enabled");
                    // Only enabled="true", in any letter case, turns encryption on; a missing or
                    // other value turns it off.
                    service.setCcbEncEnabled(encryptionEnabled != null && Boolean.parseBoolean(encryptionEnabled));
                    readCreditCardBillingEncryption(parser);
                } else if (parser.getName().equalsIgnoreCase("action")) {
                    readAction(parser);
                } else {
                    reportUnexpectedTag(parser, "readCreditCardBilling");
                }
            }
            eventType = parser.next();
        }
    }

    private void readAction(XmlPullParser parser) throws XmlPullParserException, IOException {
        service.setCcbAction(ActionFactory.parseActionWithDefault(context, service, parser, 3));
    }

    private void readCreditCardBillingEncryption(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // Only key children are expected; nextText keeps the key's text as is and leaves
                // the parser on the key's END_TAG.
                if (parser.getName().equalsIgnoreCase("key")) {
                    service.setCcbEncKey(parser.nextText());
                } else {
                    reportUnexpectedTag(parser, "readCreditCardBillingEncryption");
                }
            }
            eventType = parser.next();
        }
    }




    private void readOffers(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The url attribute is read before the loop because attributes are only available while
        // the parser sits on the start tag.
        service.setOffersUrl(parser.getAttributeValue(null, "url"));
        DebugLog.logDebug("Offer url:" + service.getOffersUrl());
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // description is the only child read; its text becomes the offers description.
                if (parser.getName().equalsIgnoreCase("description"))
                    service.setOffersDescription(parser.nextText());
                else
                {
                    reportUnexpectedTag(parser, "readOffers");
                }
            }
            eventType = parser.next();
        }
    }

    private void readDirectCarrierBilling(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Only action children are read, each passed to readDirectCarrierAction; any other child
        // is warned about and skipped.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // parsing action tag
                // <action>
                if (parser.getName().equalsIgnoreCase("action")) {
                    readDirectCarrierAction(parser);
                } else {
                    reportUnexpectedTag(parser, "readDirectCarrierBilling");
                }
            }
            eventType = parser.next();
        }
    }

    private void readDirectCarrierAction(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Null results are dropped; every non-null action is added, so several action elements
        // give several DCB actions.
        Action action = ActionFactory.parseAction(context, service, parser);
        if (action != null)
            service.addDcbAction(action);
    }

    private void readOperator(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType;
        String mode = parser.getAttributeValue(null, "billing_type");
        // Maps billing_type ignoring case: "dcb" to 1, "cmcc" to 2, "web" to 3, and a missing or
        // unknown value to 0, so "WEB" gives 3.
        if ("dcb".equalsIgnoreCase(mode)) {
            service.setDcbMode(1);
        } else if ("cmcc".equalsIgnoreCase(mode)) {
            service.setDcbMode(2);
        } else if ("web".equalsIgnoreCase(mode)) {
            service.setDcbMode(3);
        } else {
            service.setDcbMode(0);
        }

        // Both flags default to false when absent or empty; alt_payment_method is stored as read,
        // null if absent.
        service.setSkipPaymentDialog(XmlAttributes.getBooleanAttribute(parser, "skip_payment_dialog", false));
        service.setShowHistory(XmlAttributes.getBooleanAttribute(parser, "show_history", false));
        service.setAlternativeFlow(parser.getAttributeValue(null, "alt_payment_method"));

        eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("cmcc_config")) {
                    // cmcc_config attributes are stored whatever billing_type was, so they are
                    // kept even when the mode is not 2.
                    service.setCmccServiceId(parser.getAttributeValue(null, "consumer_code"));
                    service.setCmccUrl(parser.getAttributeValue(null, "url"));
                    service.setCmccAppTitle(parser.getAttributeValue(null, "app_title"));
                    service.setCmccCompanyTitle(parser.getAttributeValue(null, "company_name"));
                    XmlAttributes.skipSubtree(parser);
                } else

                if (parser.getName().equalsIgnoreCase("confirmation_html")) {
                    // reverse_buttons="true" applies only when the context is a ObbeliaActivity.
                    if (XmlAttributes.getBooleanAttribute(parser, "reverse_buttons", false) && context instanceof ObbeliaActivity)
                        ((ObbeliaActivity) context).reverseButtonOrder();
                    // nextText comes after the attribute check, since attributes can no longer be
                    // read once the parser has moved past the start tag.
                    service.setConfirmationHtml(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("confirmation_text")) {
                    if (XmlAttributes.getBooleanAttribute(parser, "reverse_buttons", false) && context instanceof ObbeliaActivity)
                        ((ObbeliaActivity) context).reverseButtonOrder();
                    service.setConfirmationText(parser.nextText());
                } else {
                    reportUnexpectedTag(parser, "readOperator");

                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Only price children are read; an empty prices element adds nothing.
     */
    private void readPrices(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType;
        eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT  && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // parsing price tag
                // <price>
                if (parser.getName().equalsIgnoreCase("price")) {
                    readPrice(parser);
                } else {
                    reportUnexpectedTag(parser, "readPrices");
                }
            }
            eventType = parser.next();
        }
    }

    private void readPrice(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType;
        // Attributes are copied first while the parser still sits on the price start tag; children
        // then add to the same details object.
        PaymentDetails details = new PaymentDetails();
        details.setPriceAmount(parser.getAttributeValue(null, "amount"));
        details.setPriceCurrency(parser.getAttributeValue(null, "currency"));
        details.setPriceCode(parser.getAttributeValue(null, "code"));
        // vat_included is true only for "true" in any letter case; absent means false.
        details.setVatIncluded(Boolean.parseBoolean(parser.getAttributeValue(null, "vat_included")));

        details.setDisplayText(parser.getAttributeValue(null, "display"));
        details.setSku(parser.getAttributeValue(null, "sku"));

        eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT  && eventType != XmlPullParser.END_TAG) {

            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // parsing price detail:message profile
                // <message_profile>
                if (parser.getName().equalsIgnoreCase("message_profile")) {
                    readMessageProfile(parser, details);

                } else

                // parsing price detail:credits info
                // <credits>
                if (parser.getName().equalsIgnoreCase("credits")) {
                    details.setCredits(parser.getAttributeValue(null, "amount"));
                    details.setCreditLabel(parser.getAttributeValue(null, "name"));
                    details.setMessageTemplate(parser.getAttributeValue(null, "display"));
                    details.setCreditDescription(parser.getAttributeValue(null, "description"));
                    // multiplier defaults to true when absent or empty; any non-empty value other
                    // than "true" gives false.
                    details.setCreditsEnabled(XmlAttributes.getBooleanAttribute(parser, "multiplier", true));
                    XmlAttributes.skipSubtree(parser);
                } else

                // parsing price detail:keyword opt in profile
                // <opt_in_profile>
                if (parser.getName().equalsIgnoreCase("opt_in_profile")) {
                    details.setOptinShortcode(parser.getAttributeValue(null, "shortcode"));
                    details.setOptinKeyword(parser.getAttributeValue(null, "keyword"));
                    details.setOptinMtPattern(parser.getAttributeValue(null, "mt_pattern"));
                    details.setOptinMoPattern(parser.getAttributeValue(null, "mo_pattern"));
                    // optional is true only for "true", ignoring case; absent means false.
                    details.setOptinOptional(Boolean.parseBoolean(parser.getAttributeValue(null, "optional")));
                    XmlAttributes.skipSubtree(parser);
                } else

                // parsing price detail:product
                // <product>
                if (parser.getName().equalsIgnoreCase("product")) {
                    details.setProductName(parser.getAttributeValue(null, "name"));
                    XmlAttributes.skipSubtree(parser);
                } else {
                    reportUnexpectedTag(parser, "readPrice");
                }
            }
            eventType = parser.next();
        }
        // The details are added after all children are read, so a price with no children is still
        // added with only its attributes.
        service.addPrice(details);
    }

    private void readMessageProfile(XmlPullParser parser, PaymentDetails details) throws XmlPullParserException, IOException {
        int eventType;
        // Shortcode and keyword come from the message_profile start tag; the confirmation_profile
        // child adds the reply patterns to the same details.
        details.setShortcode(parser.getAttributeValue(null, "shortcode"));
        details.setKeyword(parser.getAttributeValue(null, "keyword"));

        eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT  && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // parsing price detail message profile:confirmation profile
                // <confirmation_profile>
                if (parser.getName().equalsIgnoreCase("confirmation_profile")) {
                    details.setFailedPattern(parser.getAttributeValue(null, "failed_pattern"));
                    details.setConfirmationPattern(parser
                            .getAttributeValue(null, "confirmation_pattern"));
                    XmlAttributes.skipSubtree(parser);
                } else {
                    reportUnexpectedTag(parser, "readMessageProfile");
                }
            }
            eventType = parser.next();
        }
    }

    private void readInfoText(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType;
        eventType = parser.next();
        // Only local and english children are read, in either order; any other child is warned
        // about and skipped.
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // parsing locale language info text
                // <local>
                if (parser.getName().equalsIgnoreCase("local")) {
                    service.setLocalInfo(parser.nextText());
                } else

                // parsing english language info text
                // <english>
                if (parser.getName().equalsIgnoreCase("english")) {
                    service.setEnglishInfo(parser.nextText());
                } else {
                    reportUnexpectedTag(parser, "readInfoText");
                }
            }
            eventType = parser.next();
        }
    }

    private void readLegalText(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType;
        eventType = parser.next();
        // Same shape as readInfoText: local and english texts in either order, other children
        // warned about and skipped.
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // parsing locale language legal text
                // <local>
                if (parser.getName().equalsIgnoreCase("local")) {
                    service.setLocalLegal(parser.nextText());
                } else
				// parsing english language legal text
                // <english>
                if (parser.getName().equalsIgnoreCase("english")) {
                    service.setEnglishLegal(parser.nextText());
                } else {
                    reportUnexpectedTag(parser, "readLegalText");
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Unlike the other text readers, this one skips child tags other than local and english
     * without logging a warning.
     */
    private void readPendingText(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType;
        eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // parsing locale language pending text
                // <local>
                if (parser.getName().equalsIgnoreCase("local")) {
                    service.setLocalPending(parser.nextText());
                } else
				// parsing english language pending text
                // <english>
                if (parser.getName().equalsIgnoreCase("english")) {
                    service.setEnglishPending(parser.nextText());
                } else {
                    skipElement(parser);
                }
            }
            eventType = parser.next();
        }
    }


    /**
     * Advances to the END_TAG of the current element, past any child elements, or to the end of
     * the document.
     */
    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at depth 1 for the element the parser is on; for <a><b/></a>, b's START_TAG
        // raises depth to 2, b's END_TAG drops it to 1, and a's END_TAG drops it to 0, ending the
        // loop on a's END_TAG.
        int depth = 1;
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT
                && (eventType != XmlPullParser.END_TAG || --depth > 0)) {
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            }
            eventType = parser.next();
        }
    }

    private static void reportUnexpectedTag(XmlPullParser parser, String step) throws XmlPullParserException, IOException {
        // Warns with the tag name, the reader that met it and the parser's position, then skips
        // the whole element so the caller's loop carries on with the next sibling.
        ObbeliaLog.warn("Unexpected tag " + parser.getName() + " at " + step);
        ObbeliaLog.warn(parser.getPositionDescription());
        skipElement(parser);
    }

    /**
     * Must be set before parse for the missing-product log to see it.
     */
    public void setSku(String sku) {
        this.sku = sku;
    }
}
