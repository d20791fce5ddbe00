/*
 * Shared by FetchCallback and FetchThread; result stays 0 until a callback sets it.
 */
package com.obbelia.android;

class ResultHolder {
	public volatile int result = 0;
}
