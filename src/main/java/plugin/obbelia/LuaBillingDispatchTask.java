package plugin.obbelia;

class LuaBillingDispatchTask implements Runnable {

    final int status;
    final String message;
    final LuaBillingCallback parent;

    LuaBillingDispatchTask(LuaBillingCallback parent, int status, String message) {
        this.parent = parent;
        this.status = status;
        this.message = message;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Lua is touched only inside the runtime task, so the result is handed to the dispatcher
        // rather than used here.
        LuaFindServiceTask dispatcher = new LuaFindServiceTask(this);
        parent.dispatcher.send(dispatcher);
    }

}
