/*
 * Builds the description of a dialog, either from an <action> XML element or from a Bundle saved
 * earlier, and on execute hands it to the payment listener so a UI can show it. The XML
 * constructor walks the element's children and sends each known tag to a helper. That helper reads
 * the tag's attributes and adds a field to a DialogBuilder, and the wrapper is built once at the
 * end. toBundle nests the wrapper's own bundle under one key, which the Bundle constructor reads
 * back. The wrapper field is the only state and stays null if that key is absent.
 */
package com.obbelia.android;

import android.os.Bundle;

import com.obbelia.android.lib.model.SmsPattern;
import com.obbelia.android.lib.model.PaymentService;
import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.PaymentResultListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DcbDialogAction
	implements
		Action
{

	public DcbDialogAction(Bundle bundle)
	{
		Bundle wrapperBundle = bundle.getBundle("com.obbelia.android.bundle.WRAPPER");
		// Without the nested bundle the wrapper stays null, so execute would pass null to the
		// listener and toBundle would leave the key out.
		if (wrapperBundle != null)
			wrapper = new DialogWrapper(wrapperBundle);
		else
			DebugLog.logInfo("DcbDialogAction(Bundle) : BUNDLE_WRAPPER is null");
	}

	public DcbDialogAction(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		DialogBuilder builder = new DialogBuilder();
		// A wrong start position is only logged; parsing still goes on from wherever the parser
		// stands.
		if (parser.getEventType() != XmlPullParser.START_TAG || !"action".equalsIgnoreCase(parser.getName()))
			DebugLog.logInfo("DcbDialogAction(XmlPullParser) : current tag is <" + parser.getName() + "> instead of <action>");
		// read child elements until END_DOCUMENT or the closing tag
		for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG; eventType = parser.next())
		{
			// Only start tags are dispatched. Each branch must leave the parser on its element's
			// end tag, as nextText does, because the loop stops at the first END_TAG that next()
			// returns, which has to be the closing </action>.
			if (eventType != XmlPullParser.START_TAG)
				continue;

			String tagName = parser.getName();
			if (tagName.equalsIgnoreCase("text"))
			{
				builder.setText(parser.nextText());
				continue;
			}
			if (tagName.equalsIgnoreCase("webview"))
			{
				builder.setWebView(parser.nextText());
				continue;
			}
			if (tagName.equalsIgnoreCase("input"))
			{
				parseInput(parser, builder);
				continue;
			}
			if (tagName.equalsIgnoreCase("checkbox"))
			{
				parseCheckbox(parser, builder);
				continue;
			}
			if (tagName.equalsIgnoreCase("radiogroup"))
			{
				parseRadioGroup(parser, builder);
				continue;
			}
			if (tagName.equalsIgnoreCase("select"))
			{
				parseSelect(parser, builder);
				continue;
			}
			if (tagName.equalsIgnoreCase("accept_button"))
			{
				builder.setAcceptButton(parser.nextText());
				continue;
			}
			if (tagName.equalsIgnoreCase("cancel_button"))
			{
				builder.setCancelButton(parser.nextText());
				continue;
			}
			// The tag's presence alone turns the icon on; any content inside it is ignored.
			if (tagName.equalsIgnoreCase("show_icon"))
			{
				builder.setShowIcon(true);
				XmlAttributes.skipSubtree(parser);
				continue;
			}
			// Unknown tags are logged and skipped with all their children, so one unexpected tag
			// does not end parsing.
			DebugLog.logError("DcbDialogAction(XMLPullParser) : unexpected tag \"" + tagName + "\"");
			XmlAttributes.skipSubtree(parser);
		}

		// Built only after the loop, so a parse exception leaves no wrapper and the constructor
		// throws instead.
		wrapper = builder.build();
	}

	private static void parseSelect(XmlPullParser parser, DialogBuilder builder) throws XmlPullParserException, IOException
	{
		DebugLog.logDebug("parsing select");
		String param = parser.getAttributeValue(null, "param");
		String errorLabel = parser.getAttributeValue(null, "error_label");
		// Missing attributes default to the first entry selected, an expected value of -1 and
		// remembering on.
		int selected = XmlAttributes.getIntAttribute(parser, "selected", 0);
		int expected = XmlAttributes.getIntAttribute(parser, "expected", -1);
		boolean remember = XmlAttributes.getBooleanAttribute(parser, "remember", true);
		// Reading the <option> children also consumes the select up to its closing tag.
		ButtonOption options[] = parseOptions(parser, "option");
		builder.addSelect(param, options, selected, expected, errorLabel, remember);
	}

	private static void parseRadioGroup(XmlPullParser parser, DialogBuilder builder) throws XmlPullParserException, IOException
	{
		DebugLog.logDebug("parsing radiogrupp");
		String param = parser.getAttributeValue(null, "param");
		String errorLabel = parser.getAttributeValue(null, "error_label");
		// Same defaults as select; only the child tag name differs.
		int selected = XmlAttributes.getIntAttribute(parser, "selected", 0);
		int expected = XmlAttributes.getIntAttribute(parser, "expected", -1);
		boolean remember = XmlAttributes.getBooleanAttribute(parser, "remember", true);
		ButtonOption options[] = parseOptions(parser, "radiobutton");
		builder.addRadioGroup(param, options, selected, expected, errorLabel, remember);
	}

	private static void parseCheckbox(XmlPullParser parser, DialogBuilder builder) throws XmlPullParserException, IOException
	{
		DebugLog.logDebug("parsing checkbox");
		String label = parser.getAttributeValue(null, "label");
		String param = parser.getAttributeValue(null, "param");
		String errorLabel = parser.getAttributeValue(null, "error_label");
		boolean checked = XmlAttributes.getBooleanAttribute(parser, "checked", false);
		boolean remember = XmlAttributes.getBooleanAttribute(parser, "remember", true);
		String expectedValue = parser.getAttributeValue(null, "expected");
		// 0 = no expectation, 1 = must be checked, 2 = must be unchecked
		int expected = 0;
		// Matched ignoring case: "TRUE" gives 1, "False" gives 2, and a missing attribute or any
		// other text such as "yes" leaves 0.
		if ("true".equalsIgnoreCase(expectedValue))
			expected = 1;
		if ("false".equalsIgnoreCase(expectedValue))
			expected = 2;
		builder.addCheckbox(label, param, checked, expected, errorLabel, remember);
		XmlAttributes.skipSubtree(parser);
	}

	private static void parseInput(XmlPullParser parser, DialogBuilder builder) throws XmlPullParserException, IOException
	{
		String label = parser.getAttributeValue(null, "label");
		String param = parser.getAttributeValue(null, "param");
		String value = parser.getAttributeValue(null, "value");
		String pattern = parser.getAttributeValue(null, "pattern");
		String errorLabel = parser.getAttributeValue(null, "error_label");
		// Inputs are compact and remembered unless the XML says otherwise.
		boolean compact = XmlAttributes.getBooleanAttribute(parser, "compact", true);
		boolean remember = XmlAttributes.getBooleanAttribute(parser, "remember", true);
		// Type defaults to 1, which toInputType maps to plain text; the code is translated before
		// it reaches the builder.
		int type = XmlAttributes.getIntAttribute(parser, "type", 1);
		builder.addInput(label, param, value, pattern, errorLabel, UiPromptAction.toInputType(type), remember, compact);
		XmlAttributes.skipSubtree(parser);
	}

	private static ButtonOption[] parseOptions(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
	{
		DebugLog.logDebug("Parsing button:");
		ArrayList options = new ArrayList();
		// Stops at the first END_TAG returned by next(), which should be the parent's closing tag;
		// each matching child is skipped so its own end tag is not seen here.
		for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG; eventType = parser.next())
		{
			if (parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equalsIgnoreCase(tagName))
				continue;
			String label = parser.getAttributeValue(null, "label");
			String value = parser.getAttributeValue(null, "value");
			// A missing label or value attribute is passed on as null.
			options.add(new ButtonOption(label, value));
			XmlAttributes.skipSubtree(parser);
		}

		// Example: three <option> children give an array of three in document order; none gives an
		// empty array.
		return (ButtonOption[])options.toArray(new ButtonOption[options.size()]);
	}

	@Override
	public void execute(PaymentService service, Message message, Map map, PaymentResultListener listener)
	{
		// The listener must be non-null. The service, message and map are not used.
		listener.onActionDialogReady(wrapper);
	}

	@Override
	public void onEvent(SmsPattern parameter)
	{
	}

	@Override
	public String getName()
	{
		// Fixed name, also written under NAME by toBundle.
		return "DCB Dialog";
	}

	@Override
	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.NAME", getName());
		bundle.putString("com.obbelia.android.bundle.TYPE", "ui_dialog");
		if (wrapper != null)
			bundle.putBundle("com.obbelia.android.bundle.WRAPPER", wrapper.toBundle());
		else
			DebugLog.logInfo("DcbDialogAction.toBundle() : wrapper is null");
		DebugLog.logDebug("bundle: " + bundle.toString());
		return bundle;
	}

	/**
	 * Set by a constructor; null only when the Bundle constructor found no nested wrapper.
	 */
	private DialogWrapper wrapper;
}
