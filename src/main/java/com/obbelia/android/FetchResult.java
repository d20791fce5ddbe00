/*
 * Carries a fetch's status code (0, 1 or 2) and its service id.
 */
package com.obbelia.android;

public class FetchResult {
	public int status;
	public String serviceId;
}
