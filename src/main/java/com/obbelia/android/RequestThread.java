package com.obbelia.android;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs one request of a poller off the caller's thread and delivers the response on the main thread.
 */
class RequestThread extends Thread {
    final BasePoller poller;
    private final HttpRequest request;

    RequestThread(BasePoller poller, HttpRequest request) {
        this.poller = poller;
        this.request = request;
    }

    @Override
    public void run() {
        HttpResult response = poller.execute(request);
        new Handler(Looper.getMainLooper()).post(new ResponseDelivery(this, response));
    }
}
