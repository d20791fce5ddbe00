/*
 * Turns an XML service response into a PaymentService, keeping only the country whose mcc codes
 * include the device mcc and only prices reachable on the device mnc or marked for all operators.
 * parse creates one pull parser, and each private method handles one element level, so every
 * method reads and moves the same shared parser. The instance flags countryMatched, networkMatched
 * and disabled carry match state between levels: the match at one level decides what is kept at
 * the next and when the walk stops early. After the walk, parse turns a disabled country, an
 * unmatched mcc or an unmatched mnc into an ObbeliaException.
 */
package com.obbelia.android;

import android.content.Context;
import android.text.TextUtils;

import com.obbelia.android.lib.model.PaymentDetails;
import com.obbelia.android.lib.model.PaymentService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServiceResponseParser
{
	/**
	 * Compared case-insensitively with the root's version attribute; a missing attribute gives
	 * null, which matches no entry, so parsing stops with code -6.
	 */
	private static final String[] SUPPORTED_VERSIONS = new String[] { "7.0", "8.0" };

	private Context context;
	private XmlPullParser parser;
	/**
	 * Set from the matched country's disabled attribute and reset before each new message and
	 * after each country that does not match.
	 */
	private boolean disabled;
	private String disabledReason;

	/**
	 * When null or empty, every price of a matched network is kept; otherwise only prices whose
	 * sku equals it, ignoring case.
	 */
	private String skuFilter;
	private int mcc;
	private int mnc;
	/**
	 * Set by any mcc entry equal to mcc and never cleared here, so once true every parse level
	 * returns early.
	 */
	private boolean countryMatched = false;
	/**
	 * Reset at the start of each country and set either by an equal mnc entry or by a message
	 * profile with all_operators true.
	 */
	private boolean networkMatched = false;
	/**
	 * Collects the matched country's attributes, texts and prices; country-level setters also run
	 * for countries that are later rejected, and the next country's values overwrite them.
	 */
	private PaymentService service;

	/**
	 * The context is used only when an operator asks to reverse the confirmation buttons.
	 */
	public ServiceResponseParser(Context context, String serviceId, String comparisonHash, int mcc, int mnc)
	{
		this.service = new PaymentService(serviceId, comparisonHash);
		this.context = context;
		this.mcc = mcc;
		this.mnc = mnc;
	}

	public void setSkuFilter(String skuFilter)
	{
		this.skuFilter = skuFilter;
	}

	public PaymentService parse(InputStream stream)
	{
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			// A null encoding lets the pull parser detect the encoding from the stream.
			parser.setInput(stream, null);

			parseRoot();

			if (disabled)
				throw new ObbeliaException(true, -9, disabledReason, false);
			if (!countryMatched)
				throw new ObbeliaException(true, 5, "No country with mcc=" + mcc + " found");
			if (!networkMatched)
				throw new ObbeliaException(true, 7, "No network with mnc=" + mnc + " found");

			// A missing SKU is only logged; validation and the return still go ahead with an empty
			// price list.
			if (!TextUtils.isEmpty(skuFilter) && service.getPriceCount() == 0)
			{
				ObbeliaLog.error("Product with SKU = " + skuFilter + " isn't found.");
			}
			service.validate();
			return service;
		}
		catch (IOException e)
		{
			// this catch handles stream exceptions
			if (!disabled)
				DebugLog.logError("Offline XML parse fail", e);
			// The IOException is rethrown unchanged even though parse declares no checked exceptions.
			// It is not logged when the matched country was disabled.
			throw rethrowUnchecked(e);
		}
		catch (XmlPullParserException e)
		{
			DebugLog.logError("Offline XML parse fail", e);
			// This exception is thrown from inside a catch block, so the general catch below does
			// not intercept it and it reaches the caller.
			throw rethrowUnchecked(new ObbeliaException(true, -5, "xppe: " + e.getMessage()));
		}
		catch (Exception e)
		{
			ObbeliaLog.reportUnhandled(e);
		}
		return null;
	}

	private void parseRoot() throws XmlPullParserException, IOException, ObbeliaException
	{
		// Disabled flag and reason are message wide, do not leave it for previous message parse, reinitialize
		disabled = false;
		disabledReason = null;

		// Scans the whole document for response elements; a response whose services do not match
		// the mcc lets the scan go on to the next response element.
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("services_api_response"))
			{
				parseResponse();
				if (countryMatched)
					break;
			}
			eventType = parser.next();
		}

	}

	private void parseResponse() throws XmlPullParserException, IOException, ObbeliaException
	{
		// Built before the check so the error message can list every supported version.
		final String supportedVersionsString = Arrays.toString(SUPPORTED_VERSIONS);
		String version = parser.getAttributeValue(null, "version");
		boolean isSupported = false;
		for (String supportedVersion : SUPPORTED_VERSIONS)
		{
			if (supportedVersion.equalsIgnoreCase(version))
			{
				isSupported = true;
				break;
			}
		}
		if (!isSupported)
			throw new ObbeliaException(true, -6, "big XML has version=" + version + ", supported="
					+ supportedVersionsString);

		int eventType = parser.getEventType();
		// Like every loop in this parser, it ends at the first END_TAG it meets, so each handled
		// child must be consumed through its own end tag before control returns here.
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (parser.getName().equalsIgnoreCase("status"))
				{
					parseStatus();
				}
				else if (parser.getName().equalsIgnoreCase("service"))
				{
					parseService();
					if (countryMatched)
						break;
				}
			}
			eventType = parser.next();
		}
	}

	private void parseStatus() throws XmlPullParserException, IOException, ObbeliaException
	{
		// Read before the code check because a nonzero code becomes the exception's error code,
		// with this text as its message.
		String statusFromXml = parser.getAttributeValue(null, "status");

		String codeStr = parser.getAttributeValue(null, "code");
		int code;
		try
		{
			// A missing code attribute gives null, which parseInt rejects, so a status without a
			// code is reported as malformed XML with code -5.
			code = Integer.parseInt(codeStr);
		}
		catch (Exception e)
		{
			throw new ObbeliaException(true, -5, "couldn't parse XML");
		}

		if (code != 0)
			throw new ObbeliaException(true, code, statusFromXml);

		int eventType = parser.getEventType();
		// Moves past the status contents to its end tag so the response loop resumes after it.
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			eventType = parser.next();
		}
	}

	private void parseService() throws XmlPullParserException, IOException, ObbeliaException
	{
		String serviceIdFromXml = parser.getAttributeValue(null, "id");

		// pending text is enabled unless the XML explicitly disables it
		boolean pendingTextEnabled =
				!XmlAttributes.getBooleanAttribute(parser, "pending_text_disabled", false)
				;
		// Example: pending_text_disabled="true" gives false here, and a missing attribute gives
		// the default false, which becomes true.
		service.setEnablePendingText(pendingTextEnabled);

		// Compared with the id given to the constructor; a missing id attribute gives null, which
		// equals no id.
		if (!service.getServiceId().equals(serviceIdFromXml))
			throw new ObbeliaException(true, -3, "Service ID does not match the one received from server. discarding.");

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("countries"))
			{
				parseCountries();
				if (countryMatched)
					return;
			}
			eventType = parser.next();
		}
	}

	private void parseCountries() throws XmlPullParserException, IOException, ObbeliaException
	{
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("country"))
			{
				parseCountry();
				if (countryMatched)
					return;

				// otherwise lets analyze next country
				service.clearPrices();

				// Disabled flag and reason are country wide, do not leave it for previous country parse if no match, reinitialize
				disabled = false;
				disabledReason = null;
			}
			eventType = parser.next();
		}
	}

	private void parseCountry() throws XmlPullParserException, IOException, ObbeliaException
	{
		// These relate to the whole country and not to an operator
		service.setVirtualCreditSales(Boolean.parseBoolean(parser.getAttributeValue(null, "virtual_credit_sales")));
		// Country-wide attributes are read while the parser is still on the country start tag,
		// since attribute values are lost after next() moves on.
		service.setVat(parser.getAttributeValue(null,"vat"));
		// A missing timeout falls back to 180.
		service.setTimeout(XmlAttributes.getLongAttribute(parser, "timeout", 180L));
		String disabledString = parser.getAttributeValue(null, "disabled");
		// Only the exact lowercase string "true" disables the country.
		disabled = TextUtils.equals(disabledString, "true");

		// Network matching is per country, so a match in an earlier country must not let this
		// country's prices through.
		networkMatched = false;
		int eventType = parser.getEventType();
		// Cleared so a rejected country's footer is not kept when this country has none.
		service.setFooter(null);
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				// Children are matched by name ignoring case; any other child is not skipped, and
				// its end tag ends this loop.
				if (parser.getName().equalsIgnoreCase("prices"))
				{
					parsePrices();
				}
				else if (parser.getName().equalsIgnoreCase("mcc_codes"))
					parseMccCodes();
				else if (parser.getName().equalsIgnoreCase("info_text"))
					parseInfoText();
				else if (parser.getName().equalsIgnoreCase("legal_text"))
					parseLegalText();
				else if (parser.getName().equalsIgnoreCase("pending_text"))
					parsePendingText();
				else if (parser.getName().equalsIgnoreCase("footer_text"))
					service.setFooter(parser.nextText());
				else if (parser.getName().equalsIgnoreCase("support"))
				{
					// Attributes are read before skipElement, which moves the parser past the
					// support tag.
					service.setSupportEmail(parser.getAttributeValue(null, "email"));
					service.setSupportPhone(parser.getAttributeValue(null, "phone"));
					service.setSupportWebsite(parser.getAttributeValue(null, "website"));
					skipElement();
				}
				else if (parser.getName().equalsIgnoreCase("disabled_reason"))
					disabledReason = parser.nextText();
			}
			eventType = parser.next();
		}
		if (networkMatched && countryMatched)
			return;
	}

	private void parseMccCodes() throws XmlPullParserException, IOException, ObbeliaException
	{
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("mcc"))
			{
				try
				{
					// A missing code gives null, which Integer.valueOf rejects, so the whole parse
					// fails with code -5 instead of skipping the entry.
					String codeString = parser.getAttributeValue(null, "code");
					int code = Integer.valueOf(codeString);
					// Every mcc entry is checked even after a match; the country counts as matched
					// if any entry equals mcc.
					if (code == mcc)
						countryMatched = true;
				}
				catch (Exception e)
				{
					throw new ObbeliaException(true, -5, "malformed mcc code");
				}
				// Moves past the mcc element's end tag so it does not end the mcc_codes loop.
				skipElement();
			}
			eventType = parser.next();
		}
	}

	private void parseInfoText() throws XmlPullParserException, IOException
	{
		// Starts one event past the info_text start tag, since that tag itself is neither local
		// nor english.
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (parser.getName().equalsIgnoreCase("local"))
					service.setLocalInfo(parser.nextText());
				else if (parser.getName().equalsIgnoreCase("english"))
					service.setEnglishInfo(parser.nextText());
			}
			eventType = parser.next();
		}
	}

	private void parseLegalText() throws XmlPullParserException, IOException
	{
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (parser.getName().equalsIgnoreCase("local"))
					service.setLocalLegal(parser.nextText());
				else if (parser.getName().equalsIgnoreCase("english"))
					service.setEnglishLegal(parser.nextText());
			}
			eventType = parser.next();
		}
	}

	private void parsePendingText() throws XmlPullParserException, IOException
	{
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (parser.getName().equalsIgnoreCase("local"))
					service.setLocalPending(parser.nextText());
				else if (parser.getName().equalsIgnoreCase("english"))
					service.setEnglishPending(parser.nextText());
			}
			eventType = parser.next();
		}
	}

	private void parsePrices() throws XmlPullParserException, IOException, ObbeliaException
	{
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("price"))
			{
				parsePrice();
			}
			eventType = parser.next();
		}
	}

	private void parsePrice() throws XmlPullParserException, IOException, ObbeliaException
	{
		PaymentDetails price = new PaymentDetails();
		try
		{
			// Attributes are read while the parser sits on the price start tag; any exception from
			// these setters is reported as a malformed price with code -5.
			price.setPriceAmount(parser.getAttributeValue(null, "amount"));
			price.setPriceCurrency(parser.getAttributeValue(null, "currency"));
			price.setPriceCode(parser.getAttributeValue(null, "code"));
			price.setDisplayText(parser.getAttributeValue(null, "display"));
			price.setSku(parser.getAttributeValue(null, "sku"));
			// Only "true" in any letter case yields true; a missing attribute yields false.
			price.setVatIncluded(Boolean.parseBoolean(parser.getAttributeValue(null, "vat_included")));
		}
		catch (Exception e)
		{
			throw new ObbeliaException(true, -5, "Malformed price tag in XML");
		}

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("message_profile"))
			{
				parseMessageProfile(price);
			}
			eventType = parser.next();
		}

		// networkMatched stays set for the rest of the country, so one matching profile admits the
		// prices after it as well. Example: price A's operator has the device mnc, price B's
		// operators do not; both are added.
		if (networkMatched &&
				(TextUtils.isEmpty(skuFilter) || skuFilter.equalsIgnoreCase(price.getSku()))
			)
			service.addPrice(price);
	}

	private void parseMessageProfile(PaymentDetails details) throws XmlPullParserException, IOException, ObbeliaException
	{
		try
		{
			// Boolean.parseBoolean does not throw, so the empty catch below is never reached by
			// this call.
			boolean countrywide = Boolean.parseBoolean(parser.getAttributeValue(null, "all_operators"));
			if (countrywide)
				networkMatched = true;
		}
		catch (Exception e)
		{
			// do nothing
		}

		// Read before the loop because these attributes belong to the message_profile start tag,
		// which the loop moves past.
		String keyword = parser.getAttributeValue(null, "keyword");
		String shortcode = parser.getAttributeValue(null, "shortcode");

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (parser.getName().equalsIgnoreCase("operators"))
				{
					parseOperators(details);
				}
				else if (parser.getName().equalsIgnoreCase("confirmation_profile"))
				{
					details.setFailedPattern(parser.getAttributeValue(null,"failed_pattern"));
					details.setConfirmationPattern(parser.getAttributeValue(null,"confirmation_pattern"));

					// The confirmation attributes are stored whether or not the network matched;
					// only keyword and shortcode depend on the match.
					skipElement();
				}
				else if (parser.getName().equalsIgnoreCase("opt_in_profile"))
				{
					parseOptInProfile(details);
				}
			}
			eventType = parser.next();
		}
		// Applied after the children are read because the operators inside this profile are what
		// may set networkMatched.
		if (networkMatched)
		{
			details.setKeyword(keyword);
			details.setShortcode(shortcode);
		}
	}

	private void parseOperators(PaymentDetails details) throws XmlPullParserException, IOException, ObbeliaException
	{
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("operator"))
			{
				parseOperator(details);
			}
			eventType = parser.next();
		}
	}

	private void parseOperator(PaymentDetails details) throws XmlPullParserException, IOException, ObbeliaException
	{
		String altPaymentMethod = parser.getAttributeValue(null, "alt_payment_method");
		String billingType = parser.getAttributeValue(null, "billing_type");
		int dcbMode = 0;
		// Only billing type cmcc selects mode 2; any other value, including a missing attribute,
		// leaves mode 0.
		if ("cmcc".equalsIgnoreCase(billingType))
		{
			dcbMode = 2;
		}
		String creditName = null, amount = null, creditDisplay = null, creditDescription = null, confirmationText = null, confirmationHtml =
				null;
		boolean creditsMultiplier = true, reverseButtons = false;
		String cmccServiceId = null, appTitle = null, companyTitle = null, url = null;

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (parser.getName().equalsIgnoreCase("mnc_codes"))
				{
					parseMncCodes();
				}
				else if (parser.getName().equalsIgnoreCase("credits"))
				{
					creditName = parser.getAttributeValue(null, "name");
					amount = parser.getAttributeValue(null, "amount");
					creditDisplay = parser.getAttributeValue(null, "display");
					creditDescription = parser.getAttributeValue(null, "description");
					creditsMultiplier = XmlAttributes.getBooleanAttribute(parser, "multiplier", true);
					skipElement();
				}
				else if (parser.getName().equalsIgnoreCase("confirmation_text"))
				{
					// Both confirmation elements set this flag, so whichever comes later in the
					// operator decides it.
					reverseButtons = XmlAttributes.getBooleanAttribute(parser, "reverse_buttons", false);
					confirmationText = parser.nextText();
				}
				else if (parser.getName().equalsIgnoreCase("confirmation_html"))
				{
					reverseButtons = XmlAttributes.getBooleanAttribute(parser, "reverse_buttons", false);
					confirmationHtml = parser.nextText();
				}
				else if (parser.getName().equalsIgnoreCase("cmcc_config"))
				{
					cmccServiceId = parser.getAttributeValue(null, "consumer_code");
					url = parser.getAttributeValue(null, "url");
					appTitle = parser.getAttributeValue(null, "app_title");
					companyTitle = parser.getAttributeValue(null, "company_name");
					skipElement();
				}
				else if (parser.getName().equalsIgnoreCase("opt_in_profile"))
				{
					// An operator-level opt-in profile overwrites the values stored from a
					// profile-level one, since both write to the same details.
					parseOptInProfile(details);
				}
			}
			eventType = parser.next();
		}
		// The check uses the country-wide flag, so an operator listed after the matching one also
		// writes its values, and the last operator's values win in the service and the details.
		if (networkMatched)
		{
			service.setConfirmationText(confirmationText);
			service.setConfirmationHtml(confirmationHtml);
			// Written to the service rather than the price, so with several matching prices the
			// last operator parsed sets the mode for all of them.
			service.setDcbMode(dcbMode);
			service.setAlternativeFlow(altPaymentMethod);

			details.setCreditLabel(creditName);
			details.setCredits(amount);
			details.setMessageTemplate(creditDisplay);
			details.setCreditsEnabled(creditsMultiplier);
			details.setCreditDescription(creditDescription);

			try
			{
				// Only a ObbeliaActivity context can reverse the buttons. For any other context
				// the failed cast is swallowed.
				if (reverseButtons)
				{
					((ObbeliaActivity) context).reverseButtonOrder();
				}
			}
			catch (Exception e)
			{
			}
			service.setCmccAppTitle(appTitle);
			service.setCmccServiceId(cmccServiceId);
			service.setCmccUrl(url);
			service.setCmccCompanyTitle(companyTitle);
		}
	}

	private void parseMncCodes() throws XmlPullParserException, IOException, ObbeliaException
	{
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("mnc"))
			{
				try
				{
					String codeString = parser.getAttributeValue(null, "code");
					int code = Integer.valueOf(codeString);
					// Any mnc entry equal to mnc sets the flag; entries that do not match never
					// clear it.
					if (code == mnc)
						networkMatched = true;
				}
				catch (Exception e)
				{
					throw new ObbeliaException(true, -5, "malformed mnc code");
				}
				skipElement();
			}
			eventType = parser.next();
		}
	}

	/**
	 * Moves to the first END_TAG after the current start tag, which is this element's own end tag
	 * only when the element has no child elements.
	 */
	private void skipElement() throws XmlPullParserException, IOException
	{
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
		{
			eventType = parser.next();
		}
	}

	private void parseOptInProfile(PaymentDetails details) throws XmlPullParserException, IOException
	{
		// Called from message profiles and from operators; each call overwrites the opt-in fields
		// already on the details.
		details.setOptinShortcode(parser.getAttributeValue(null, "shortcode"));
		details.setOptinKeyword(parser.getAttributeValue(null, "keyword"));
		details.setOptinMtPattern(parser.getAttributeValue(null, "mt_pattern"));
		details.setOptinOptional(Boolean.parseBoolean(parser.getAttributeValue(null, "optional")));
		details.setOptinMoPattern(parser.getAttributeValue(null, "mo_pattern"));
		skipElement();
	}

	// Throws a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// At the call site T is inferred as RuntimeException, so the checked exception passes the
		// compiler, and the unchecked cast does not change the thrown object. The RuntimeException
		// return type lets callers write throw before the call, so the compiler treats that path
		// as ending there.
		throw (T) thrown;
	}
}
