package plugin.obbelia;

import com.obbelia.android.FetchListener;
import com.obbelia.android.FetchResult;
import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * Copies the service id and status out of the result and reports them on the UI thread under this
 * request's id.
 */
class FindServiceListener implements FetchListener {

    final S3ELoader loader;
    final int requestId;

    FindServiceListener(S3ELoader loader, int requestId) {
        this.loader = loader;
        this.requestId = requestId;
    }

    @Override
    public void onResult(FetchResult result) {
        final String serviceId = result.serviceId;
        final int status = result.status;
        LoaderActivity.m_Activity.runOnUiThread(new StatusNotifyTask(this, serviceId, status));
    }
}
