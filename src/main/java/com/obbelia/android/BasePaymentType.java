/*
 * Provides the common base for payment types shown as dialogs: subclasses supply the title, icon,
 * dialog creation and display, a parameter map and extras, while this class adds name-based access
 * to that map and holds the listeners. As a PaymentListener it relays action results, dialog
 * events and the Braintree lookup to the callback set through setCallback, so that callback must
 * be set before those calls for them to reach anyone.
 */
package com.obbelia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import com.braintreegateway.encryption.Braintree;
import com.obbelia.android.lib.model.Action;

import java.util.HashMap;
import java.util.Map;

public abstract class BasePaymentType implements PaymentListener{

	abstract public void setTitle(String title);
	abstract public void setIconResource(int resId);
	
	abstract public Dialog createDialog (Context ctx, DialogFactory factory);
	abstract public void showDialog(Context ctx, Dialog dialog, DialogFactory factory);
	abstract public Map getParams();
	abstract public Bundle getExtras();
	
	/**
	 * The values the user entered, by parameter name. Empty unless the dialog has a form.
	 */
	public Map<String, String> getFormValues()
	{
		return new HashMap<String, String>();
	}
	
	/**
	 * Reads from whatever map getParams returns; a null name or map gives null, and a stored value
	 * that is not a String throws ClassCastException.
	 */
	public String getParam(String name)
	{
		Map map = this.getParams();
		return name != null && map != null ? (String)map.get(name) : null;
	}
	
	/**
	 * A write only lasts if getParams hands back the same live map on each call; a null name or
	 * map makes this do nothing.
	 */
	public void putParam(String name, String value)
	{
		Map map = this.getParams();
		if (name != null && map != null)
		{
			map.put(name, value);
		}
	}
	
	protected OnCancelListener cancelListener;
	public void setCancelListener(OnCancelListener listener)
	{
		this.cancelListener = listener;
	}
	
	protected OnClickListener clickListener;
	public void setClickListener(OnClickListener listener)
	{
		this.clickListener = listener;
	}
	protected PaymentListener callback;
	public void setCallback(PaymentListener listener)
	{
		this.callback = listener;
	}
	
	//empty implementation. subclasses can override
	public void onActionSucceeded(String reason)
	{
		
	}
	public void onActionFailed(String reason)
	{
		
	}
	/**
	 * Without a callback, results and dialog events are dropped and getBraintree returns null.
	 */
	@Override
	public void onActionResult(Action result)
	{
		if (callback != null)
			callback.onActionResult(result);
	}
	@Override
	public void  onDialogEvent(String event)
	{
		if (callback != null)
			callback.onDialogEvent(event);
	}
	@Override
	public Braintree getBraintree()
	{
		return callback != null ?  callback.getBraintree() : null;
	}
}
