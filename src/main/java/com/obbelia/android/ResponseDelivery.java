/*
 * Runnable that hands one stored HttpResult to the owning RequestThread's poller through onResult.
 */
package com.obbelia.android;

class ResponseDelivery implements Runnable {
    final RequestThread owner;
    final HttpResult response;

    ResponseDelivery(RequestThread owner, HttpResult response) {
        this.owner = owner;
        this.response = response;
    }

    @Override
    public void run() {
        this.owner.poller.onResult(this.response);
    }
}
