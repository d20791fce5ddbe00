package com.obbelia.android;

public class FetchRequest {
	public FetchRequest(String productId, String serviceId, int timeoutMillis) {
		this.productId = productId;
		this.serviceId = serviceId;
		this.timeoutMillis = timeoutMillis;
	}

	public String productId;

	public String serviceId;

	/**
	 * This default is always overwritten by the constructor.
	 */
	public int timeoutMillis = 2000;
}
