/*
 * Reads typed attribute values from a pull parser's current start tag, giving the default when the
 * attribute is absent or empty, and skips element content.
 */
package com.obbelia.android;

import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAttributes {

	public static boolean getBooleanAttribute(XmlPullParser parser, String name, boolean defaultValue) {
		boolean result = defaultValue;
		String val = parser.getAttributeValue(null, name);
		// Boolean.parseBoolean gives true only for "true" ignoring case, so "1" or "yes" yields
		// false, not the default.
		if (!TextUtils.isEmpty(val)) result = Boolean.parseBoolean(val);			
		return result;
	}

	public static int getIntAttribute(XmlPullParser parser, String name, int defaultValue) {
		int result = defaultValue;
		String val = parser.getAttributeValue(null, name);
		if (!TextUtils.isEmpty(val)) 
			try {
			// "42" gives 42, while "abc" or an out-of-range number keeps the default.
			result = Integer.parseInt(val);
			}
			catch (NumberFormatException nfe)
			{
				//do nothing
			}	
		return result;
	}

	public static long getLongAttribute(XmlPullParser parser, String name, long defaultValue) {
		long result = defaultValue;
		String val = parser.getAttributeValue(null, name);
		if (!TextUtils.isEmpty(val)) 
			try {
			result = Long.parseLong(val);
			}
			catch (NumberFormatException nfe)
			{
				//do nothing
			}	
		return result;
	}

	public static void skipSubtree(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Keeps no depth count and returns on the first END_TAG, so it suits elements whose
		// content holds no child elements.
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG) {
			eventType = parser.next();
		}
	}
}
