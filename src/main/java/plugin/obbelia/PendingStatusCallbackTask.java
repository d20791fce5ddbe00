/*
 * UI-thread step that passes a pending response from PaymentStateListener to the S3E loader's
 * status callback. It uses request id 0, since no request id comes with the response.
 */
package plugin.obbelia;

class PendingStatusCallbackTask implements Runnable {

    final ObbeliaPaymentResponse response;
    final PaymentStateListener listener;

    PendingStatusCallbackTask(PaymentStateListener listener, ObbeliaPaymentResponse response) {
        this.listener = listener;
        this.response = response;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        listener.loader.OnStatusChangeCallback(response, 0);
    }

}
