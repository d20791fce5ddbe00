package com.obbelia.android.lib.model;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertOkListener
	implements android.content.DialogInterface.OnClickListener
{

	public void onClick(DialogInterface dialog, int which)
	{
		result.confirm();
	}

	final JsResult result;
	final JsDialogChromeClient chrome;

	JsAlertOkListener(JsDialogChromeClient client, JsResult jsResult)
	{
		super();
		chrome = client;
		result = jsResult;
	}
}
