package plugin.obbelia;

/**
 * Runs on the UI thread and reports with request id 0 rather than a caller's id.
 */
class StatusCallbackTask2 implements Runnable {

    final ObbeliaPaymentResponse response;
    final PaymentStateListener listener;

    StatusCallbackTask2(PaymentStateListener listener, ObbeliaPaymentResponse pending) {
        this.listener = listener;
        this.response = pending;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        listener.loader.OnStatusChangeCallback(response, 0);
    }

}
