/*
 * Holds the service id, app secret and timeout for one fetch.
 */
package com.obbelia.android;

public class FetchRequest {
	public FetchRequest(String serviceId, String appSecret, int timeoutMillis) {
		this.serviceId = serviceId;
		this.appSecret = appSecret;
		this.timeoutMillis = timeoutMillis;
	}

	public String serviceId;

	public String appSecret;

	/**
	 * The only constructor always overwrites this 2000 default.
	 */
	public int timeoutMillis = 2000;
}
