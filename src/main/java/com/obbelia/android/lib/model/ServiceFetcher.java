package com.obbelia.android.lib.model;

import android.content.Context;

public interface ServiceFetcher {

    void setCallback(ResultCallback callback);

	void fetch(Context context, String serviceId, String appSecret);

	void setSku(String sku);

}
