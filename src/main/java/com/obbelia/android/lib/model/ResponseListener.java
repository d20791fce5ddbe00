package com.obbelia.android.lib.model;

import android.content.Context;

public interface ResponseListener {

    void onOffers(ResultCallback callback);

	void onPayment(Context context, String serviceId, String appSecret);

	void onResponse(String sku);

}
