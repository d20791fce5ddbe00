/*
 * Holds the settings for one HTTP call: target URL, optional parameter map, retry count, connect
 * and read timeouts, and method.
 */
package com.obbelia.android;

import java.util.Map;

/*
 *  Helper class for holding information about the request
 */
public class HttpRequest {
    protected String url;
    protected Map params;
    protected int retries;
    protected int connectTimeout;
    protected int readTimeout;
    protected String method;

    /**
     * Uses no parameter map, 3 retries, 2000 for both timeouts and GET.
     */
    public HttpRequest(String url) {
        this(url, null, 3, 2000, 2000, "GET");
    }

    public HttpRequest(String url, Map params, int numRetries, int connectTimeout, int readTimeout) {
        this(url, params, numRetries, connectTimeout, readTimeout, "GET");
    }

    /**
     * Stores every argument exactly as given, with no checks.
     */
    public HttpRequest(String url, Map params, int numRetries, int connectTimeout, int readTimeout, String method) {
        this.url = url;
        this.params = params;
        this.retries = numRetries;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.method = method;
    }
}
