/*
 * Runs on the UI thread with a service status and id, and queues a LuaFindServiceTask on the
 * parent listener's Corona dispatcher. That task reads them back through this object.
 */
package plugin.obbelia;

class LuaFindServiceDispatchTask implements Runnable {

    final int status;
    final String serviceId;
    final LuaFindServiceListener parent;

    LuaFindServiceDispatchTask(LuaFindServiceListener parent, int status, String serviceId) {
        this.parent = parent;
        this.status = status;
        this.serviceId = serviceId;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        parent.dispatcher.send(new LuaFindServiceTask(this));
    }

}
