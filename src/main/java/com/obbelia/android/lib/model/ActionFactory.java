package com.obbelia.android.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import com.obbelia.android.DcbDialogAction;
import com.obbelia.android.DebugLog;
import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.PaymentAction;
import com.obbelia.android.PredefinedUiAction;
import com.obbelia.android.SmsAction;
import com.obbelia.android.TriggerAction;
import com.obbelia.android.UiPromptAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds actions from a saved Bundle or from an XML action element. In both paths
 * the type strings are matched case-insensitively.
 */
public class ActionFactory {
    
    /**
     * Rebuilds an action from the TYPE entry of a Bundle. Unlike the XML path, "trigger" is
     * accepted here. Any other type, including a missing one, throws IllegalArgumentException.
     */
    public static Action createAction(Context context, PaymentService service,
            Bundle bundle) {
        String sType = bundle.getString("com.obbelia.android.bundle.TYPE");
        if ("http_request".equalsIgnoreCase(sType)) {
            return new HttpAction(context, service, bundle);
        }
        else if ("payment".equalsIgnoreCase(sType)) {
            return new PaymentAction(bundle);
        }
        else if ("trigger".equalsIgnoreCase(sType)) {
            return new TriggerAction(context, service, bundle);
        }
        else if ("mo".equalsIgnoreCase(sType)) {
            return new SmsAction(context, service, bundle);
        }
        else if ("ui_prompt".equalsIgnoreCase(sType)) {
            return new UiPromptAction(context, service, bundle);
        }
        else if ("ui_dialog".equalsIgnoreCase(sType)) {
            return new DcbDialogAction(bundle);
        }
        else if ("ui_predefined".equalsIgnoreCase(sType)) {
            return new PredefinedUiAction(context, service, bundle);
        }
        else {
            throw new IllegalArgumentException(
                    "xpp contains an unknown action");
        }
    }
    
    /**
     * Top-level actions default to response type 1, the same value "DCB_XML" maps to.
     */
    public static Action parseAction(Context context, PaymentService service,
            XmlPullParser parser) {
        return parseActionWithDefault(context, service, parser, 1);
    }
    
    /**
     * Maps the "response" attribute: DCB_XML gives 1, CCB_XML gives 3 and UNKNOWN gives 0. Any
     * other value, including null, keeps the caller's default.
     */
    private static int mapResponseType(String sCustomResponseType, int defaultResponseType) {
        if ("DCB_XML".equalsIgnoreCase(sCustomResponseType)) {
            return 1;
        }
        else if ("CCB_XML".equalsIgnoreCase(sCustomResponseType)) {
            return 3;
        }
        else if ("UNKNOWN".equalsIgnoreCase(sCustomResponseType)) {
            return 0;
        } else {
            return defaultResponseType;
        }
    }
    
    /**
     * Expects the parser on an action START_TAG. Reads the attributes for its type, then reads
     * child elements until the first END_TAG, collecting params and nested actions. A "trigger"
     * type is not handled here and throws.
     */
    public static Action parseActionWithDefault(Context context, PaymentService service,
            XmlPullParser parser, int defaultResponseType) {
        Action result = null;
        List<SmsPattern> listParams = null;
        List<Action> listActions = null;
        String sType = parser.getAttributeValue(null, "type");
        if ("http_request".equalsIgnoreCase(sType)) {
            String url = parser.getAttributeValue(null, "url");
            String method = parser.getAttributeValue(null, "method");
            String name = parser.getAttributeValue(null, "name");
            String sCustomResponseType = parser.getAttributeValue(null, "response");
            int responseType = mapResponseType(sCustomResponseType, defaultResponseType);
            result = new HttpAction(context, service, url, method, name,
                    responseType);
        }
        else if ("payment".equalsIgnoreCase(sType)) {
            String code = parser.getAttributeValue(null, "name");
            String status = parser.getAttributeValue(null, "status");
            result = new PaymentAction(code, status);
        }
        else if ("mo".equalsIgnoreCase(sType)) {
            String name = parser.getAttributeValue(null, "name");
            String sShortCode = parser.getAttributeValue(null, "shortcode");
            String sContent = parser.getAttributeValue(null, "content");
            result = new SmsAction(name, sShortCode, sContent);
        }
        else if ("ui_prompt".equalsIgnoreCase(sType)) {
            String name = parser.getAttributeValue(null, "name");
            String param = parser.getAttributeValue(null, "param");
            String pattern = parser.getAttributeValue(null, "pattern");
            String label = parser.getAttributeValue(null, "label");
            String errorLabel = parser.getAttributeValue(null, "error_label");
            String errorMessage = parser.getAttributeValue(null, "display_error");
            // Remember defaults to true. Only a non-empty attribute overrides it, and any value
            // other than "true" in any case gives false.
            boolean remember = true;
            String rememberData = parser.getAttributeValue(null, "remember");
            if (!TextUtils.isEmpty(rememberData)) {
                remember = Boolean.parseBoolean(rememberData);
            }
            int nInputType = InputType.TYPE_CLASS_TEXT;
            String sInputType = parser.getAttributeValue(null, "input_type");
            // A non-numeric input_type is logged and the text default is kept.
            if (!TextUtils.isEmpty(sInputType)) {
                try {
                    nInputType = Integer.parseInt(sInputType);
                } catch (NumberFormatException nfe) {
                    DebugLog.logError("invalid inputType:" + sInputType, nfe);
                }
            }

            result = new UiPromptAction(name, param, pattern, label,
                    errorLabel, errorMessage, remember, nInputType);
        }
        else if ("ui_dialog".equalsIgnoreCase(sType)) {
            // The dialog action reads its own children, so it returns early and skips the child
            // loop. If it fails, the error is reported, result stays null and the method returns
            // null.
            try {
                result = new DcbDialogAction(parser);
                return result;
            } catch (Exception e) {
                ObbeliaLog.reportUnhandled(e);
            }
        }
        else if ("ui_predefined".equalsIgnoreCase(sType)) {
            String name = parser.getAttributeValue(null, "name");
            // The list is created before the child loop and handed to the action, so nested
            // actions parsed below land in this action's list.
            listActions = new ArrayList<Action>();
            result = new PredefinedUiAction(name, listActions);
        }
        else {
            throw new IllegalArgumentException(
                    "xpp contains an unknown action " + sType);
        }
        // Only "params" and "actions" children are descended into, and the first END_TAG seen ends
        // the loop. Any exception stops parsing quietly and keeps what was collected.
        try {
            int eventType = parser.next();
            do {
                if (eventType == XmlPullParser.END_DOCUMENT
                        || eventType == XmlPullParser.END_TAG) {
                    break;
                }
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("params")) {
                        if (listParams == null) {
                            listParams = new ArrayList<SmsPattern>();
                        }
                        parseParams(context, service, parser, listParams);
                    } else if (parser.getName().equalsIgnoreCase("actions")) {
                        if (listActions == null) {
                            listActions = new ArrayList<Action>();
                        }
                        parseNestedActions(context, service, parser, listActions);
                    }
                }
                eventType = parser.next();
            } while (true);
        } catch (Exception e) {
            DebugLog.logInfo("ActionFactory.getAction: " + e.getMessage());
        }
        // Params are applied only after all children are read, in document order.
        if (result != null && listParams != null) {
            for (int i = 0, size = listParams.size(); i < size; ++i) {
                SmsPattern pattern = listParams.get(i);
                result.onEvent(pattern);
            }
        }
        return result;
    }
    
    /**
     * Adds one action per "action" child and returns at the closing tag of "actions". Nested
     * actions default to response type 3, the same value "CCB_XML" maps to.
     */
    private static void parseNestedActions(Context context, PaymentService service,
            XmlPullParser parser,
            List<Action> listActions) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.END_DOCUMENT
                    || eventType == XmlPullParser.END_TAG) {
                return;
            }
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("action")) {
                    listActions.add(parseActionWithDefault(context, service, parser, 3));
                }
            }
            eventType = parser.next();
        } while (true);
    }
    
    /**
     * Reads "param" children until "params" closes.
     */
    private static void parseParams(Context context, PaymentService service, XmlPullParser parser,
            List<SmsPattern> listParams) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.END_DOCUMENT
                    || eventType == XmlPullParser.END_TAG) {
                return;
            }
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("param")) {
                    parseParam(context, service, parser, listParams);
                }
            }
            eventType = parser.next();
        } while (true);
    }
    
    /**
     * The regex is optional, and an invalid one is dropped so the param has no pattern constraint.
     * required is true only for "true" in any case. A param is expected to have no child elements:
     * the skip below stops at the first END_TAG.
     */
    private static void parseParam(Context context, PaymentService service, XmlPullParser parser,
            List<SmsPattern> listParams) throws XmlPullParserException, IOException {
        String name = parser.getAttributeValue(null, "name");
        String value = parser.getAttributeValue(null, "value");
        String required = parser.getAttributeValue(null, "required");
        String regex = parser.getAttributeValue(null, "regex");
        Pattern pattern = null;
        if (!TextUtils.isEmpty(regex)) {
            try {
                pattern = Pattern.compile(regex);
            } catch (PatternSyntaxException pe) {
                // ignore pattern constraint
            }
        }
        listParams.add(new SmsPattern(name, value, required != null && Boolean.parseBoolean(required), pattern));
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.END_DOCUMENT
                    || eventType == XmlPullParser.END_TAG) {
                return;
            }
            eventType = parser.next();
        } while (true);
    }
    
    /**
     * Trigger actions carry only a type and a pattern attribute.
     */
    public static TriggerAction parseTriggerAction(XmlPullParser parser) {
        String type = parser.getAttributeValue(null, "type");
        String pattern = parser.getAttributeValue(null, "pattern");
        return new TriggerAction(type, pattern);
    }
}
