package plugin.obbelia;

/**
 * Wraps the service id and status in a ServiceResponse and reports it with the request id kept by the
 * parent callback.
 */
class StatusNotifyTask implements Runnable {

    final String serviceId;
    final int status;
    final FindServiceListener parent;

    StatusNotifyTask(FindServiceListener parent, String serviceId, int status) {
        this.parent = parent;
        this.serviceId = serviceId;
        this.status = status;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        parent.loader.OnStatusChangeCallback(new ServiceResponse(serviceId, status),
                        parent.requestId);
    }

}
