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
		Log2.logDebug(("Url: " + url));
		// Only the terms link opens the accept dialog. Returning false still lets the WebView load
		// every url, this one included.
		if (url.equalsIgnoreCase("obbelia:dialog/terms")) {												
			Dialog dialog = activity.createAcceptDialog(-1);
			dialog.setOnKeyListener(ObbeliaActivity.backKeyListener);
			dialog.show();				
		}			 
		return false;
	}		
}
