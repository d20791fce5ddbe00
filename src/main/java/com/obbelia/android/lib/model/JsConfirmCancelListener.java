package com.obbelia.android.lib.model;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmCancelListener
	implements android.content.DialogInterface.OnClickListener
{

	public void onClick(DialogInterface dialog, int which)
	{
		result.cancel();
	}

	final JsResult result;
	final JsDialogChromeClient chrome;

	JsConfirmCancelListener(JsDialogChromeClient client, JsResult jsResult)
	{
		super();
		chrome = client;
		result = jsResult;
	}
}
