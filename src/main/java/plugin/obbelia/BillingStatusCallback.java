package plugin.obbelia;

import com.obbelia.android.fb;
import com.obbelia.android.fc;
import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * Copies the message and status out of the result and reports them on the UI thread under this
 * request's id.
 */
class BillingStatusCallback implements fc {

    final S3ELoader loader;
    final int requestId;

    BillingStatusCallback(S3ELoader loader, int requestId) {
        this.loader = loader;
        this.requestId = requestId;
    }

    @Override
    public void a(fb result) {
        final String message = result.b;
        final int status = result.c;
        LoaderActivity.m_Activity.runOnUiThread(new StatusNotifyTask(this, message, status));
    }
}
