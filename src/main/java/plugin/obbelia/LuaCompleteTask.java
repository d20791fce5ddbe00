package plugin.obbelia;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.obbelia.android.ObbeliaLog;
import com.naef.jnlua.LuaState;

/**
 * Inside the runtime, calls the one-shot complete listener if it is set, otherwise the standing
 * status listener, with the billing result.
 */
class LuaCompleteTask implements CoronaRuntimeTask {
    
    final SendResponseTask session;
    
    LuaCompleteTask(SendResponseTask session) {
        this.session = session;
    }

    // -10000 is the Lua registry index; -1 marks a listener reference that is not set
    @Override
    public void executeUsing(CoronaRuntime runtime) {
        try {
            LuaState L = runtime.getLuaState();
            boolean shouldCall = true;
            if (session.loader.listenerRef != -1) {
                // The function is pushed before its reference is released, so it stays on the
                // stack for the call below.
                L.rawGet(-10000, session.loader.listenerRef);
                ObbeliaLog.error("CALLING COMPLETE LISTENER status="
                                + session.response.getBillingStatus());
                if (session.loader.listenerRef != -1) {
                    L.unref(-10000, session.loader.listenerRef);
                    // Reset so the complete listener fires only once; the status listener
                    // reference is kept for later results.
                    session.loader.listenerRef = -1;
                }
            } else if (session.loader.callbackRef != -1) {
                ObbeliaLog.error("CALLING STATUS LISTENER status="
                                + session.response.getBillingStatus());
                L.rawGet(-10000, session.loader.callbackRef);
            } else {
                shouldCall = false;
            }
            
            // With no listener left, the receiver is unregistered, even just before calling a
            // complete listener that was released above.
            if (session.loader.listenerRef == -1 
                    && session.loader.callbackRef == -1) {
                session.loader.unregisterPaymentReceiver(L);
            }

            if (shouldCall) {
                session.loader.pushBillingResult(L,
                                session.response.getBillingStatus(), session.response.getCreditAmount(),
                                session.response.getCreditName(), session.response.getBroadcastMessageId(),
                                session.response.getPaymentCode(), session.response.getPriceAmount(),
                                session.response.getPriceCurrency(), session.response.getProductName(),
                                session.response.getSku(), session.response.getServiceId(),
                                session.response.getUserId());
                // One argument, the value pushed just above; any results are discarded.
                L.call(1, 0);
            }
        } catch (Exception e) {
            // Errors from the Lua call are printed and not rethrown.
            e.printStackTrace();
        }

    }
}
