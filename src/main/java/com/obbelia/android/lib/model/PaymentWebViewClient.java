package com.obbelia.android.lib.model;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.DebugLog;
import com.obbelia.android.AppResources;
import com.obbelia.android.Statistics;

final class PaymentWebViewClient extends WebViewClient
{

    public void onPageFinished(WebView view, String url)
    {
        activity.removeDialog(0);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if(url.startsWith("sms:"))
        {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            return true;
        } else
        {
            return false;
        }
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        Statistics.logEvent("Widget load failed");
        DebugLog.logError("Received error: " + errorCode + " " + description);
        Toast.makeText(view.getContext(), AppResources.getString(view.getContext(), "fetching_fail_no_data"), Toast.LENGTH_LONG).show();
        activity.finishWithError();
    }

    public void onUnhandledKeyEvent(WebView view, KeyEvent event)
    {
        DebugLog.logDebug("UnhandledKeyEvent!");
    }

    final ObbeliaActivity activity;

    PaymentWebViewClient(ObbeliaActivity activity)
    {
        this.activity = activity;
    }
}
