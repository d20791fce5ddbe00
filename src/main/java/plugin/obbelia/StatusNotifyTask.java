package plugin.obbelia;

/**
 * Wraps the name and status in a ServiceResponse and reports it with the request id kept by the
 * parent callback.
 */
class StatusNotifyTask implements Runnable {

    final String productName;
    final int status;
    final BillingStatusCallback parent;

    StatusNotifyTask(BillingStatusCallback parent, String productName, int status) {
        this.parent = parent;
        this.productName = productName;
        this.status = status;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        parent.loader.OnStatusChangeCallback(new ServiceResponse(parent.loader, productName, status),
                        parent.requestId);
    }

}
