/*
 * Parses a payment response document and records what it says: the code, text and error on this
 * object, a final status on the given Message, and the actions either on the PaymentService
 * listener or as the credit card action. The getters return null until parse has run and found
 * those values. readDocument finds a payment element, readPayment reads its attributes and
 * children, and readEvents and readEvent gather each event's actions into TriggerActions.
 */
package com.obbelia.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.obbelia.android.lib.model.ActionFactory;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.PaymentService;
import com.obbelia.android.lib.model.Action;

public class PaymentResponseParser {

    /**
     * Comes from the code attribute of the payment element; null when there is none.
     */
    private String code = null;
    /**
     * Holds the most recent PredefinedAction found; a later one replaces it.
     */
    private Action creditCardAction = null;
    private String text = null;
    /**
     * Comes from the text attribute of an error element, not from its body.
     */
    private String error = null;
    private PaymentService listener = null;
    /**
     * Gets a mapped status only when the payment is marked final.
     */
    private Message resultHandler;
    private Context context;

    public String getCode() {
        return this.code;
    }

    public Action getCreditCardAction() {
        return this.creditCardAction;
    }

    public String getText() {
        return this.text;
    }

    public String getError() {
        return this.error;
    }

    public PaymentResponseParser(Context context, PaymentService listener,
            Message resultHandler) {
        this.context = context;
        this.listener = listener;
        this.resultHandler = resultHandler;
    }

    /**
     * Returns nothing; results are read afterwards through the getters and the listener.
     */
    public void parse(InputStream xml) {

        try {
            try {
                XmlPullParserFactory pullParserFactory;
                pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();

                parser.setInput(xml, null);

                readDocument(parser);
            } catch (Exception e) {
                // IOException passes through unchanged; any other failure becomes ObbeliaException
                // -5.
                if (e instanceof IOException)
                    throw (IOException) e;
                throw new ObbeliaException(false, -5, "reason: " + e.getMessage());
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private void readDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at the current event, so the first payment start tag is found without being
        // stepped over.
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && parser.getName().equalsIgnoreCase("payment")) {
                readPayment(parser);
            }
            event = parser.next();

        }
    }

    private void readPayment(XmlPullParser parser) throws XmlPullParserException, IOException {
        String status = parser.getAttributeValue(null, "status");
        String isFinal = parser.getAttributeValue(null, "final");
        code = parser.getAttributeValue(null, "code");

        // Boolean.parseBoolean ignores case and gives false for null, so only final="true" applies
        // a status; final="yes" leaves resultHandler untouched.
        if (Boolean.parseBoolean(isFinal))
            resultHandler.applyStatusText(PaymentResponseParser
                    .statusToResult(status));

        // Starts on the payment start tag itself, which matches none of the names below, so the
        // first next() moves inside.
        int event = parser.getEventType();
        // No END_TAG break and no check for payment here, so this loop reads to the end of the
        // document and the attributes of any later payment element are never read.
        while (event != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("action")) {
                    Action action = readAction(parser);
                    if (action != null) {
                        if (action instanceof PredefinedAction) {
                            // Make it a credit card action
                            DebugLog.logDebug("Added credit card action");
                            creditCardAction = action;
                        } else if ("cancel".equalsIgnoreCase(action.getName())) {
                            DebugLog.logDebug("Added cancel action");
                            listener.setDcbCancel(action);
                        } else {
                            DebugLog.logDebug("Adding to service");
                            listener.addDcbAction(action);
                        }
                    }
                } else if (parser.getName().equalsIgnoreCase("text")) {
                    // nextText leaves the parser on the text end tag; a later text element
                    // replaces this value.
                    text = parser.nextText();
                } else if (parser.getName().equalsIgnoreCase("error")) {
                    error = parser.getAttributeValue(null, "text");
                } else if (parser.getName().equalsIgnoreCase("events")) {
                    readEvents(parser);
                }
            }
            event = parser.next();

        }
    }

    // Parses the action tag and returns a new child of Action if recognized.
    private Action readAction(XmlPullParser parser) {
        // Reads the action's child elements and leaves the parser on the action's own end tag.
        Action action = ActionFactory.parseAction(context, listener,
                parser);
        if (action != null) DebugLog.logDebug("Action: " + action.getName());
        return action;
    }

    private void readEvents(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts on the events start tag; the END_TAG break fires on the events end tag, because
        // readEvent stops on each event's own end tag.
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG)
                break;
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("event"))
                    readEvent(parser);

            }
            event = parser.next();
        }
    }

    private void readEvent(XmlPullParser parser) throws XmlPullParserException, IOException {
        // parse event tag - define object to store reactions in
        int event = parser.getEventType();
        // The loop's first pass uses the event type read before parseTriggerAction was called.
        TriggerAction triggerAction = ActionFactory.parseTriggerAction(parser);
        while (event != XmlPullParser.END_DOCUMENT) {
            // readAction leaves the parser on the action's own end tag and the next() below steps
            // past it, so this break is for the event's own end tag.
            if (event == XmlPullParser.END_TAG)
                break;
            else if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("action")) {
                    Action reaction = readAction(parser);
                    if (reaction != null)
                        triggerAction.addReaction(reaction);
                }
            }
            event = parser.next();
        }

        // The trigger joins the listener's action list next to plain actions, even when it has no
        // reactions.
        listener.addDcbAction(triggerAction);
    }

    /**
     * Converts a status string to a response constant
     */
    public static String statusToResult(String status) {
        // The checks ignore case: "OK" gives CONFIRMED, "Failed" gives BILLFAIL, and null, empty
        // or any other value gives NOTCONFIRMED.
        if (status == null)
            return "NOTCONFIRMED";

        if (status.equalsIgnoreCase("ok"))
            return "CONFIRMED";
        else if (status.equalsIgnoreCase("failed"))
            return "BILLFAIL";
        else
            return "NOTCONFIRMED";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Throws the caught exception unchanged; the declared return type only lets callers write
        // throw in front of the call.
        throw (T) thrown;
    }
}
