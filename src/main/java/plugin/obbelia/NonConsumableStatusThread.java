/*
 * Background thread that fetches the non-consumable payment status for one service and product. It
 * then posts a ResultIntentTask to the UI thread, which builds the response and reports it to the
 * S3E loader under this thread's request id.
 */
package plugin.obbelia;

import com.obbelia.android.Obbelia;
import com.ideaworks3d.marmalade.LoaderActivity;

class NonConsumableStatusThread extends Thread {

    final S3ELoader loader;
    final String serviceId;
    final String appSecret;
    final String productName;
    final int requestId;

    NonConsumableStatusThread(S3ELoader loader, String serviceId, String appSecret,
                    String productName, int requestId) {
        this.loader = loader;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        this.productName = productName;
        this.requestId = requestId;
    }
    
    @Override
    public void run() {
        int status = Obbelia.getNonConsumablePaymentStatus(LoaderActivity.m_Activity, serviceId,
                        appSecret, productName);
        // Only the status is passed along; the task reads the other fields through its parent
        // link.
        LoaderActivity.m_Activity.runOnUiThread(new ResultIntentTask(this, status));
    }
}
