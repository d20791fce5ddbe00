package com.obbelia.android.lib.model;

import android.telephony.SmsMessage;

import com.obbelia.android.Statistics;
import com.obbelia.android.TriggerAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Matches an incoming SMS against pending "mt" triggers by case-sensitive substring. One message
 * can fire several triggers.
 */
class MtSmsMatcher implements SmsListener {
    
    final DirectBillingProcessor processor;
    
    MtSmsMatcher(DirectBillingProcessor processor) {
        this.processor = processor;
    }
    
    @Override
    public boolean accept(SmsMessage message) {
        boolean handled = false;
        List matchedTriggers = new ArrayList(
                        this.processor.pendingTriggers.size());
        for (Iterator iter = this.processor.pendingTriggers.iterator(); iter.hasNext();) {
            final TriggerAction pendingTrigger = (TriggerAction) iter.next();
            if (pendingTrigger.getType().equalsIgnoreCase("mt")
                && message.getMessageBody().contains(pendingTrigger.getPattern())) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("name", pendingTrigger.getName());
                Statistics.logEventWithParams("DCB event", params);
                // Each reaction gets the full message body as "content", is queued as a DCB
                // action, and wakes the billing thread.
                for (int i = 0; i < pendingTrigger.getReactionCount(); i++) {
                    pendingTrigger.getReaction(i).onEvent(new SmsPattern("content", message.getMessageBody(), true, null));
                    this.processor.service.addDcbAction(pendingTrigger.getReaction(i));
                    synchronized (this.processor.lock) {
                        this.processor.lock.notify();
                    }
                }
                matchedTriggers.add(pendingTrigger);
                handled = true;
            }
        }
        // Matched triggers are removed after the loop so the iteration is not disturbed. Each
        // trigger fires at most once, and unmatched ones stay pending.
        this.processor.pendingTriggers.removeAll(matchedTriggers);
        return handled;
    }
}
