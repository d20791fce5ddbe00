/*
 * Runs on the UI thread with a status from the non-consumable status thread, and queues a
 * LuaFindPaymentTask on that thread's Corona dispatcher.
 */
package plugin.obbelia;

class LuaFindPaymentDispatchTask implements Runnable {

    final int status;
    final LuaNonConsumableStatusThread parent;

    LuaFindPaymentDispatchTask(LuaNonConsumableStatusThread parent, int status) {
        this.parent = parent;
        this.status = status;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        parent.dispatcher.send(new LuaFindPaymentTask(this));

    }

}
