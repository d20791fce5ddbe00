package com.obbelia.android.lib.model;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmOkListener
	implements android.content.DialogInterface.OnClickListener
{

	public void onClick(DialogInterface dialog, int which)
	{
		result.confirm();
	}

	final JsResult result;
	final JsDialogChromeClient chrome;

	JsConfirmOkListener(JsDialogChromeClient client, JsResult jsResult)
	{
		super();
		chrome = client;
		result = jsResult;
	}
}
