/*
 * Holds a named group of actions plus text parameters gathered from events, and turns them into a
 * CcbActionDialogBuilder when executed. Parameters arrive one at a time through onEvent. execute
 * gives the name, the parameter map and a name-keyed map of the actions to the callback's builder.
 * toBundle and the Bundle constructor use the same keys, so an instance can be rebuilt elsewhere,
 * with each child written by its own toBundle and restored by ActionFactory.
 */
package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;

import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.PaymentResultListener;
import com.obbelia.android.lib.model.ActionFactory;
import com.obbelia.android.lib.model.SmsPattern;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.PaymentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Predefined UI action holding a list of actions.
 * 
 */
public class PredefinedUiAction implements PredefinedAction {
	private final String name;
	/**
	 * This is null when restored from a Bundle without actions; every reader here treats null as
	 * an empty list.
	 */
	private final List actions;
	/**
	 * Maps an event name to its text; a repeated name overwrites the earlier value.
	 */
	private Map parameters;

	/**
	 * @param name
	 *            - name of predefined UI action
	 * @param actions
	 *            - list of appropriated actions
	 */
	public PredefinedUiAction(String name, List actions) {
		this.name = name;
		this.actions = actions;
		parameters = new HashMap();
	}
	
	/**
	 * Reads back what toBundle wrote. Children that ActionFactory cannot rebuild are skipped, so
	 * with ACTION_COUNT 3 and ACTION_1 failing, the list holds the former ACTION_0 and ACTION_2 at
	 * indexes 0 and 1.
	 */
	public PredefinedUiAction(Context context, PaymentService paymentService, Bundle bundle) {
		int actionCount = bundle.getInt("com.obbelia.android.bundle.ACTION_COUNT", 0);
		this.name = bundle.getString("com.obbelia.android.bundle.NAME");
		HashMap savedParameters = (HashMap) bundle.getSerializable("com.obbelia.android.bundle.PARAMS");
		parameters = savedParameters != null ? savedParameters : new HashMap();
		// A missing or zero ACTION_COUNT leaves actions null, which matches toBundle writing no
		// count for an empty list.
		if(actionCount > 0) { 
			actions = new ArrayList();
			for(int i=0; i<actionCount;i++) {
				Bundle subBundle = bundle.getBundle("com.obbelia.android.bundle.ACTION_"+i);
				Action action = ActionFactory.createAction(context, paymentService, subBundle);
				if(action != null) {
					DebugLog.logDebug("Adding " + action.getName() + " to predefined actions");
					actions.add(action);
				} else {
					DebugLog.logDebug("Trying to deserialize CCB action but it is null");
				}
			}
		} else
			actions = null;
	}

	/**
	 * Indexes actions by getName(); when names repeat, the later action replaces the earlier one.
	 */
	private Map buildActionMap() {
		int count = (actions != null) ? actions.size() : 0;
		Map actionsMap = new HashMap();
		for (int k = 0; k < count; k++) {
			Action action = (Action) actions.get(k);
			actionsMap.put(action.getName(), action);
		}
		return actionsMap;
	}
	
	/**
	 * Saves object to bundle for passing it to another activity in another
	 * thread.
	 * 
	 * @return Bundle filled with current object data.
	 */
	@Override
	public Bundle toBundle() {
		int count = (actions != null) ? actions.size() : 0;
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.TYPE", "ui_predefined");
		bundle.putString("com.obbelia.android.bundle.NAME", name);
		// A copy is stored, so later onEvent calls don't change what the Bundle holds.
		bundle.putSerializable("com.obbelia.android.bundle.PARAMS", new HashMap(parameters));
		// The count and the ACTION_i entries are written only when there is at least one action;
		// for example, two actions give ACTION_COUNT 2, ACTION_0 and ACTION_1.
		if(count > 0) {
			bundle.putInt("com.obbelia.android.bundle.ACTION_COUNT", count);
			for(int i=0; i<count; i++) {
				Action action = (Action) actions.get(i);
				bundle.putBundle("com.obbelia.android.bundle.ACTION_" + i, action.toBundle());
			}
		}
		
		DebugLog.logDebug("bundle: " + bundle.toString());
		return bundle;
	}

	/**
	 * Puts parameter to the UI action. Parameters without name or text are
	 * ignored.
	 * 
	 * @param parameter
	 *            - parameter to put
	 */
	@Override
	public void onEvent(SmsPattern parameter) {
		if (parameter == null || parameter.getName() == null
				|| parameter.getText() == null)
			return;
		parameters.put(parameter.getName(), parameter.getText());
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Puts together all information available about this request into a single
	 * string
	 */
	@Override
	public String toString() {
		// Joins the names with commas; for example, name "pay" with actions "a" and "b" gives "pay
		// actions: [a,b]".
		int count = (actions != null) ? actions.size() : 0;
		String actionListToString = "";
		for (int k = 0; k < count; k++) {
			if (actionListToString.length() != 0)
				actionListToString += ',';
			Action action = (Action) actions.get(k);
			actionListToString += action.getName();
		}
		return getName() + " actions: [" + actionListToString + "]";
	}

	@Override
	public void execute(PaymentService service, Message request, Map callParams,
			final PaymentResultListener callback) {
		// request and callParams are not used, and each call builds a fresh action map.
		callback.onActionDialogReady(new CcbActionDialogBuilder(service, name, parameters, buildActionMap()));
	}
}
