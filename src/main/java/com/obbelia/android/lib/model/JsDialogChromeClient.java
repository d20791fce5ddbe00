package com.obbelia.android.lib.model;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obbelia.android.DebugLog;
import com.obbelia.android.AppResources;

final class JsDialogChromeClient extends WebChromeClient
{

    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        DebugLog.logDebug("JsAlert: " + message);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(view.getContext());
        builder.setMessage(message);
        builder.setPositiveButton(AppResources.getString(view.getContext(), "ok"), new JsAlertOkListener(this, result));
        builder.setCancelable(true);
        builder.setOnCancelListener(new JsAlertCancelListener(this, result));
        builder.create().show();
        return true;
    }

    public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
    {
        DebugLog.logDebug("JsConfirm: " + message);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(view.getContext());
        builder.setMessage(message);
        builder.setPositiveButton(AppResources.getString(view.getContext(), "yes"), new JsConfirmOkListener(this, result));
        builder.setNegativeButton(AppResources.getString(view.getContext(), "no"), new JsConfirmCancelListener(this, result));
        builder.setCancelable(true);
        builder.setOnCancelListener(new JsConfirmDismissListener(this, result));
        builder.create().show();
        return true;
    }

    JsDialogChromeClient()
    {
    }
}
