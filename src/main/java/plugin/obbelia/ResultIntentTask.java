/*
 * Runs on the UI thread with the status found by NonConsumableStatusThread. It packs that status
 * with the thread's product name, service id and app secret into an intent, builds a payment
 * response from the intent, and reports it under the thread's request id.
 */
package plugin.obbelia;

import android.content.Intent;

class ResultIntentTask implements Runnable {
    final int status;
    final NonConsumableStatusThread parent;
    
    ResultIntentTask(NonConsumableStatusThread parent, int status) {
        this.parent = parent;
        this.status = status;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // This intent is never sent. It only serves as the input the intent-based response
        // constructor reads.
        Intent intent = new Intent();
        intent.putExtra("com.obbelia.android.result.BILLINGSTATUS", status);
        intent.putExtra("com.obbelia.android.result.PRODUCT_NAME", parent.productName);
        intent.putExtra("com.obbelia.android.result.SERVICE_ID", parent.serviceId);
        intent.putExtra("com.obbelia.android.extra.APP_SECRET", parent.appSecret);
        ObbeliaPaymentResponse response = new ObbeliaPaymentResponse(intent);
        parent.loader.OnStatusChangeCallback(response, parent.requestId);
    }

}
