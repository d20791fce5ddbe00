package com.obbelia.android;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ConfirmWebViewClient extends WebViewClient {		
	final ObbeliaActivity activity;
	
	ConfirmWebViewClient(ObbeliaActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		DebugLog.logDebug("Url: " + url);
		// Only the terms link opens the accept dialog, and the WebView does not load it. Every other
		// url is loaded by the WebView.
		if (url.equalsIgnoreCase("obbelia:dialog/terms")) {												
			Dialog dialog = activity.createAcceptDialog(-1);
			dialog.setOnKeyListener(ObbeliaActivity.backKeyListener);
			dialog.show();				
			return true;
		}			 
		return false;
	}		
}
