package com.obbelia.android.lib.model;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.obbelia.android.BillingStatusPoller;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.PaymentDatabase;

final class WidgetDialogCancelListener implements DialogInterface.OnCancelListener
{
    final PaymentWidgetState widget;
    final ObbeliaActivity activity;
    final Message payment;

    WidgetDialogCancelListener(PaymentWidgetState paymentWidgetState, ObbeliaActivity obbeliaActivity, Message message)
    {
        widget = paymentWidgetState;
        activity = obbeliaActivity;
        payment = message;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if(widget.statusPoller == null)
        {
            try
            {
                WebView webview = (WebView)((Dialog)dialog).findViewById(1);
                webview.setWebChromeClient(null);
                webview.setWebViewClient(null);
                webview.loadUrl("about:blank");
            }
            catch(Exception e)
            {
                ObbeliaLog.logErrorWithException("Widget.onCancel", e);
            }
            activity.showDialog(0);
            widget.database = PaymentDatabase.getInstance(activity.getApplicationContext());
            widget.statusPoller = new BillingStatusPoller(activity, widget.database.getDatabase());
            widget.statusPoller.startPolling(payment, new PaymentResultCallback(this), false, 1, true);
        }
    }
}
