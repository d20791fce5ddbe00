/*
 * Reads an offers XML response with a pull parser and turns each app element under apps into an
 * Offer, while the PaymentService listener gets the error text and each event's TriggerAction.
 * parse creates a fresh offers list; readDocument, readOffersResponse, readOffers, readApps and
 * readApp then each go down one element level, and readEvent and readAction pass action elements
 * to ActionFactory. Elements that aren't recognised are skipped whole by skipElement. The offers
 * list is instance state that each parse call resets.
 */
package com.obbelia.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.obbelia.android.lib.model.ActionFactory;
import com.obbelia.android.lib.model.Offer;
import com.obbelia.android.lib.model.PaymentService;
import com.obbelia.android.lib.model.Action;

public class OfferParser {
    /**
     * Holds the Offers in document order during one parse call; it is a raw list, cast back to an
     * array in parse.
     */
    private ArrayList offers;
    /**
     * Gets the offers error text and each event's TriggerAction, and is also passed to
     * ActionFactory when actions are built.
     */
    private PaymentService listener;
    private Context context;

    public OfferParser(Context context, PaymentService listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns the offers in order of appearance, or an empty array when none appear; an error
     * element doesn't throw, since its text only goes to the listener.
     */
    public Offer[] parse(InputStream xml) {
        try {
            try {
                XmlPullParserFactory pullParserFactory;
                pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();

                // A null encoding lets the parser detect the encoding from the stream.
                parser.setInput(xml, null);
                offers = new ArrayList();
                readDocument(parser);

                Offer[] out = new Offer[offers.size()];
                DebugLog.logDebug("OfferParser: " + offers.size() + " offers found");
                // toArray fills the array out, which is already sized to the list.
                return (Offer[]) offers.toArray(out);
            } catch (Exception e) {
                e.printStackTrace();
                // IOException passes through unchanged; any other failure, including XML errors,
                // becomes ObbeliaException -5 with its message prefixed by "reason: ".
                if (e instanceof IOException)
                    throw (IOException) e;
                throw new ObbeliaException(false, -5,
                        "reason: " + e.getMessage());
            }
        } catch (Throwable t) {
            // The generic helper lets the checked IOException leave a method that declares no
            // exceptions, without wrapping it.
            throw rethrowUnchecked(t);
        }
    }

    private void readDocument(XmlPullParser parser)
            throws XmlPullParserException, IOException, ObbeliaException {
        // Starts from the current event, the start of the document after setInput, so the root
        // element is met on a later pass.
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // Only an offers_response element is read into; any other element found here is
                // skipped with its children.
                if (parser.getName().equalsIgnoreCase("offers_response"))
                    readOffersResponse(parser);
                else
                    skipUnknownTag(parser, "readDocument");
            }
            event = parser.next();
        }
    }

    private void readOffersResponse(XmlPullParser parser)
            throws XmlPullParserException, IOException, ObbeliaException {
        // This loop has no END_TAG break, so it reads until the end of the document rather than
        // stopping at the element's end tag.
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("error")) {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the next() below moves past it.
                    listener.setOffersError(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("offers")) {
                    readOffers(parser);
                } else
                    skipUnknownTag(parser, "readOffersResponse");
            }
            event = parser.next();
        }
    }

    private void readOffers(XmlPullParser parser)
            throws XmlPullParserException, IOException, ObbeliaException {
        // This loop also has no END_TAG break: it goes on to the end of the document, so any
        // element after offers is matched against event and apps here.
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("event")) {
                    readEvent(parser);
                } else if (parser.getName().equalsIgnoreCase("apps")) {
                    readApps(parser);
                } else
                    skipUnknownTag(parser, "readOffers");
            }
            event = parser.next();
        }
    }

    private void readEvent(XmlPullParser parser) throws XmlPullParserException, IOException {
        // parse event tag - define object to store reactions in
        TriggerAction triggerAction = ActionFactory.parseTriggerAction(parser);
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT) {
            // readAction returns on the action's END_TAG and the next() below steps past it, so
            // this break is for the event's own end tag.
            if (event == XmlPullParser.END_TAG)
                break;
            else if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("action")) {
                    Action reaction = readAction(parser);
                    // A null result is dropped rather than added as a reaction.
                    if( reaction!= null )
                        triggerAction.addReaction(reaction);
                } else
                    skipUnknownTag(parser, "readEvent");
            }
            event = parser.next();
        }
        // The trigger goes to the listener even when it collected no reactions.
        listener.setOfferTrigger(triggerAction);
    }

    // Parses the action tag and returns a new child of Action if recognized.
    private Action readAction(XmlPullParser parser) throws XmlPullParserException, IOException {
        Action action = ActionFactory.parseAction(context, listener,
                parser);
        if (action != null) DebugLog.logDebug("Action: " + action.getName());
        // parseAction has read the params and stops on the action's own end tag.
        return action;
    }

    private void readApps(XmlPullParser parser)
            throws XmlPullParserException, IOException, ObbeliaException {
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT) {
            // The break fires on the apps end tag, since each app's children are used up by
            // readApp and unknown elements by skipElement.
            if (event == XmlPullParser.END_TAG)
                break;
            else if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("app")) {
                    Offer offer = new Offer();
                    // A missing id or price_code gives null, which is stored as it is.
                    offer.setGuid(parser.getAttributeValue(null, "id"));
                    offer.setPriceCode(parser.getAttributeValue(null,
                            "price_code"));
                    try {
                        // A missing credits attribute also fails here: "12" gives 12, while "12.5"
                        // or no value raises ObbeliaException -5.
                        offer.setCreditAmount(Integer.parseInt(parser
                                .getAttributeValue(null, "credits")));
                    } catch (NumberFormatException ex) {
                        throw new ObbeliaException(false, -5,
                                "offers_response/apps/app@credits should be integer value");
                    }
                    // The attributes above are read first because they are only available while
                    // the parser is on the app start tag; readApp then moves inside.
                    readApp(parser, offer);
                    // An offer is added only after readApp fills in its fields, and only when its
                    // credits parsed.
                    offers.add(offer);
                } else
                    skipUnknownTag(parser, "readApps");
            }
            event = parser.next();
        }
    }

    private void readApp(XmlPullParser parser, Offer offer) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT) {
            // The first END_TAG seen here is the app's own, because nextText and skipElement each
            // use up a child element through its end tag.
            if (event == XmlPullParser.END_TAG)
                break;
            else if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("title")) {
                    offer.setName(parser.nextText().trim());
                    DebugLog.logDebug("OfferParser: offer name - " + offer.getName());
                } else if (parser.getName().equalsIgnoreCase("description")) {
                    offer.setDescription(parser.nextText().trim());
                    DebugLog.logDebug("OfferParser: offer description - "
                            + offer.getDescription());
                } else if (parser.getName().equalsIgnoreCase("category")) {
                    // The category text is read and thrown away, so the element is used up without
                    // going through skipUnknownTag.
                    parser.nextText();
                } else if (parser.getName().equalsIgnoreCase("download_url")) {
                    offer.setUrl(parser.nextText().trim());
                } else if (parser.getName().equalsIgnoreCase("image_url")) {
                    offer.setIconUrl(parser.nextText().trim());
                } else
                    skipUnknownTag(parser, "readApp");
            }
            event = parser.next();
        }
    }

    /**
     * Stops at the END_TAG of the current element, so it consumes the whole element with its
     * child elements.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // depth counts the open elements, starting with the current one. Example: for <a><b/></a>
        // the parser sees START b (2), END b (1) and END a (0), then stops.
        int depth = 1;
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT) {
            // Decrementing before the compare makes the end tag of the starting element bring
            // depth to zero.
            if (event == XmlPullParser.END_TAG && --depth == 0)
                break;
            if (event == XmlPullParser.START_TAG)
                depth++;
            event = parser.next();
        }
    }

    private void skipUnknownTag(XmlPullParser parser, String location)
            throws XmlPullParserException, IOException {
        // location is not used, so every unknown element is skipped the same way.
        skipElement(parser);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed, and
        // the unchecked cast leaves the original exception type intact; callers write throw with
        // the result so the compiler sees the branch end.
        throw (T) thrown;
    }

}
