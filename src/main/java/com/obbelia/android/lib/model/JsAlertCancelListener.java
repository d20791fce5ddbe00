package com.obbelia.android.lib.model;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertCancelListener
	implements android.content.DialogInterface.OnCancelListener
{

	public void onCancel(DialogInterface dialog)
	{
		result.cancel();
	}

	final JsResult result;
	final JsDialogChromeClient chrome;

	JsAlertCancelListener(JsDialogChromeClient client, JsResult jsResult)
	{
		super();
		chrome = client;
		result = jsResult;
	}
}
