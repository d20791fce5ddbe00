/*
 * Runs on the Corona Lua thread to deliver a payment response to Lua. A one-shot listener in the
 * loader's listenerRef takes priority: it is fetched from the registry and its reference is
 * released, so it fires at most once. A status callback in callbackRef is fetched but kept for
 * later responses. When neither reference is left, the loader's payment receiver is unregistered.
 * The chosen function is then called with the one value that pushBillingResult pushes.
 */
package plugin.obbelia;

import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.obbelia.android.ObbeliaLog;
import com.naef.jnlua.LuaState;

class LuaCompleteTask implements CoronaRuntimeTask {
    
    final SendResponseTask sendTask;
    
    LuaCompleteTask(SendResponseTask sendTask) {
        this.sendTask = sendTask;
    }

    @Override
    public void executeUsing(CoronaRuntime runtime) {
        try {
            LuaState L = runtime.getLuaState();
            boolean shouldCall = true;
            if (sendTask.loader.listenerRef != CoronaLua.REFNIL) {
                L.rawGet(LuaState.REGISTRYINDEX, sendTask.loader.listenerRef);
                ObbeliaLog.error("CALLING COMPLETE LISTENER status="
                                + sendTask.response.getBillingStatus());
                if (sendTask.loader.listenerRef != CoronaLua.REFNIL) {
                    // Releasing the registry slot after rawGet is harmless, because the function
                    // is already on the stack for the call below.
                    L.unref(LuaState.REGISTRYINDEX, sendTask.loader.listenerRef);
                    sendTask.loader.listenerRef = CoronaLua.REFNIL;
                }
            } else if (sendTask.loader.callbackRef != CoronaLua.REFNIL) {
                ObbeliaLog.error("CALLING STATUS LISTENER status="
                                + sendTask.response.getBillingStatus());
                L.rawGet(LuaState.REGISTRYINDEX, sendTask.loader.callbackRef);
            } else {
                shouldCall = false;
            }
            
            // This check comes after the release, so a response that used up the last one-shot
            // listener also unregisters the receiver when no status callback is set. A live
            // callbackRef keeps the receiver registered.
            if (sendTask.loader.listenerRef == CoronaLua.REFNIL 
                    && sendTask.loader.callbackRef == CoronaLua.REFNIL) {
                sendTask.loader.unregisterPaymentReceiver(L);
            }

            if (shouldCall) {
                sendTask.loader.pushBillingResult(L,
                                sendTask.response.getBillingStatus(), sendTask.response.getCreditAmount(),
                                sendTask.response.getCreditName(), sendTask.response.getBroadcastMessageId(),
                                sendTask.response.getPaymentCode(), sendTask.response.getPriceAmount(),
                                sendTask.response.getPriceCurrency(), sendTask.response.getProductName(),
                                sendTask.response.getSku(), sendTask.response.getServiceId(),
                                sendTask.response.getUserId());
                // Pops the pushed result as the single argument and the function beneath it, and
                // keeps no return values.
                L.call(1, 0);
            }
        } catch (Exception e) {
            // An error from the registry access or the Lua listener is printed and goes no further
            // than this task.
            e.printStackTrace();
        }

    }
}
