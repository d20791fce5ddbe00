/*
 * Receives the outcome of a fetch started through FetchLauncher.
 */
package com.obbelia.android;

public interface FetchListener {
	public void onResult(FetchResult result);
}
