/*
 * Describes a single text prompt and, when executed, turns it into a one-field dialog that it
 * hands to the listener for display. The fields are final and round-trip through a Bundle tagged
 * "ui_prompt", which keeps the raw input type code. toInputType translates that code to Android
 * InputType flags, and DcbDialogAction uses the same method for its <input> tags.
 */
package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;

import com.obbelia.android.lib.model.SmsPattern;
import com.obbelia.android.lib.model.PaymentService;
import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.PaymentResultListener;

import java.util.Map;

public class UiPromptAction
	implements
		Action
{

	public UiPromptAction(String name, String param, String pattern, String label, String errorLabel, String displayError, boolean remember, int inputType)
	{
		this.name = name;
		this.param = param;
		this.pattern = pattern;
		this.label = label;
		this.errorLabel = errorLabel;
		this.displayError = displayError;
		this.remember = remember;
		this.inputType = inputType;
	}

	public UiPromptAction(Context context, PaymentService paymentService, Bundle bundle)
	{
		// Missing keys give null strings, false for remember and 0 for the input type, which
		// toInputType maps to plain text.
		this(bundle.getString("com.obbelia.android.bundle.NAME"), bundle.getString("com.obbelia.android.bundle.PARAM"), bundle.getString("com.obbelia.android.bundle.PATTERN"), bundle.getString("com.obbelia.android.bundle.LABEL"), bundle.getString("com.obbelia.android.bundle.ERRORLABEL"), bundle.getString("com.obbelia.android.bundle.DISPLAYERROR"), bundle.getBoolean("com.obbelia.android.bundle.REMEMBER"), bundle.getInt("com.obbelia.android.bundle.INPUTTYPE"));
	}

	@Override
	public void execute(PaymentService service, Message message, Map map, PaymentResultListener listener)
	{
		// A fresh builder on each call, so each execute yields a new wrapper.
		DialogBuilder builder = new DialogBuilder();
		boolean compact = false;
		// The input always starts empty and is never compact. inputType is translated for the
		// field only; the bundle keeps the raw code. displayError is stored and printed but never
		// used here.
		builder.addInput(label, param, "", pattern, errorLabel, toInputType(inputType), remember, compact);
		DialogWrapper wrapper = builder.build();
		DebugLog.logDebug("DcbUIAction act start, " + toString());
		// A null listener is tolerated: the dialog is built and logged but shown nowhere.
		if (listener != null)
			listener.onActionDialogReady(wrapper);
		else
			DebugLog.logDebug("DcbUIAction - listener null, can't access ui");
		DebugLog.logDebug("DcbUIAction act end");
	}

	@Override
	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.NAME", name);
		bundle.putString("com.obbelia.android.bundle.PARAM", param);
		bundle.putString("com.obbelia.android.bundle.PATTERN", pattern);
		bundle.putString("com.obbelia.android.bundle.LABEL", label);
		bundle.putString("com.obbelia.android.bundle.ERRORLABEL", errorLabel);
		bundle.putString("com.obbelia.android.bundle.DISPLAYERROR", displayError);
		bundle.putBoolean("com.obbelia.android.bundle.REMEMBER", remember);
		bundle.putInt("com.obbelia.android.bundle.INPUTTYPE", inputType);
		bundle.putString("com.obbelia.android.bundle.TYPE", "ui_prompt");
		return bundle;
	}

	@Override
	public void onEvent(SmsPattern parameter)
	{
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		// Used in the debug log of execute; null fields print as "null".
		return getName() + " - param:" + param + "; label:" + label + "; pattern:" + pattern + "; errorlabel:" + errorLabel + "; displayError:" + displayError + "; remember:" + remember + "; inputType:" + inputType;
	}

	private final String name;
	private final String param;
	private final String pattern;
	private final String label;
	private final String errorLabel;
	private final String displayError;
	private final boolean remember;
	private final int inputType;

	// maps the prompt's input type code to Android InputType flags
	static int toInputType(int type)
	{
		// Example: 4 gives the text class with the email variation, 14 gives a numeric password,
		// and 0, 8 to 13 or any other unlisted code fall back to plain text, the same as 1.
		switch (type)
		{
		case 1:
			return InputType.TYPE_CLASS_TEXT;
		case 2:
			return InputType.TYPE_CLASS_NUMBER;
		case 3:
			return InputType.TYPE_CLASS_PHONE;
		case 4:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		case 5:
			// Name fields also capitalize the first letter of each word.
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		case 6:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
		case 7:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		case 14:
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
		default:
			return InputType.TYPE_CLASS_TEXT;
		}
	}
}
