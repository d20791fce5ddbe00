/*
 * Holds a trigger described by a type and a pattern, plus an ordered list of reaction actions. The
 * type and pattern come from the constructor or are replaced later through onEvent, and reactions
 * come from addReaction or a saved Bundle. toBundle flattens the reactions into numbered nested
 * bundles with a count. The Bundle constructor rebuilds each of them through ActionFactory.
 */
package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;

import com.obbelia.android.lib.model.ActionFactory;
import com.obbelia.android.lib.model.SmsPattern;
import com.obbelia.android.lib.model.PaymentService;
import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.PaymentResultListener;

import java.util.ArrayList;
import java.util.Map;

public class TriggerAction
	implements
		Action
{

	public TriggerAction(Context context, PaymentService paymentService, Bundle bundle)
	{
		// Runs first so the reactions list exists before the loop adds to it.
		this(bundle.getString("com.obbelia.android.bundle.TRIGGER_TYPE"), bundle.getString("com.obbelia.android.bundle.TRIGGER_PATTERN"));
		// Example: a count of 2 reads TRIGGER_REACTION0 and TRIGGER_REACTION1; a missing count
		// gives 0 and no reactions, and a missing indexed bundle is skipped, so the list can end
		// up shorter than the count.
		int count = bundle.getInt("com.obbelia.android.bundle.TRIGGER_REACTION_COUNT");
		for (int i = 0; i < count; i++)
		{
			Bundle reactionBundle = bundle.getBundle("com.obbelia.android.bundle.TRIGGER_REACTION" + i);
			if (reactionBundle != null)
				reactions.add(ActionFactory.createAction(context, paymentService, reactionBundle));
		}

	}

	public TriggerAction(String type, String pattern)
	{
		reactions = new ArrayList();
		this.type = type;
		this.pattern = pattern;
	}

	@Override
	public void execute(PaymentService service, Message message, Map map, PaymentResultListener listener)
	{
		throw new RuntimeException((String) null);
	}

	@Override
	public void onEvent(SmsPattern parameter)
	{
		// Names are matched ignoring case; any other name leaves the trigger unchanged.
		if (parameter.getName().equalsIgnoreCase("type"))
		{
			type = parameter.getText();
			return;
		}
		if (parameter.getName().equalsIgnoreCase("pattern"))
			pattern = parameter.getText();
	}

	@Override
	public String getName()
	{
		return type;
	}

	@Override
	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.TYPE", "trigger");
		bundle.putString("com.obbelia.android.bundle.TRIGGER_TYPE", type);
		bundle.putString("com.obbelia.android.bundle.TRIGGER_PATTERN", pattern);
		bundle.putInt("com.obbelia.android.bundle.TRIGGER_REACTION_COUNT", reactions.size());
		for (int i = 0; i < reactions.size(); i++)
			bundle.putBundle("com.obbelia.android.bundle.TRIGGER_REACTION" + i, ((Action)reactions.get(i)).toBundle());

		return bundle;
	}

	public Action getReaction(int i)
	{
		// Throws IndexOutOfBoundsException for any i outside 0 to getReactionCount() - 1.
		return (Action)reactions.get(i);
	}

	public int getReactionCount()
	{
		return reactions.size();
	}

	public String getType()
	{
		return type;
	}

	public String getPattern()
	{
		return pattern;
	}

	public void addReaction(Action reaction)
	{
		// The reaction must be non-null, since its name is read for the log before it is added.
		DebugLog.logDebug("Added reaction: " + reaction.getName() + ".");
		reactions.add(reaction);
	}

	private String type;
	private String pattern;
	private ArrayList reactions;
}
