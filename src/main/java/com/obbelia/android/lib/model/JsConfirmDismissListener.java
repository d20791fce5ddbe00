package com.obbelia.android.lib.model;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmDismissListener
	implements android.content.DialogInterface.OnCancelListener
{

	public void onCancel(DialogInterface dialog)
	{
		result.cancel();
	}

	final JsResult result;
	final JsDialogChromeClient chrome;

	JsConfirmDismissListener(JsDialogChromeClient jsdialogchromeclient, JsResult jsresult)
	{
		super();
		chrome = jsdialogchromeclient;
		result = jsresult;
	}
}
