/*
 * Carries the outcome of one HTTP call: either a response stream with its status code and headers,
 * or the IOException that stopped it. The private constructor flattens headers into two parallel
 * arrays, and header lookups scan those arrays.
 */
package com.obbelia.android;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;

/*
 * Simple wrapper of HTTP response
 */
public final class HttpResult {
    public InputStream stream;
    public int statusCode;
    public IOException error;
    public String[] headerNames;
    public String[] headerValues;

    public HttpResult(InputStream stream, int statusCode, Header[] headers) {
        this(stream, statusCode, null, headers);
    }

    /**
     * An error result has no stream, no headers and a status code of -1.
     */
    public HttpResult(IOException exception) {
        this(null, -1, exception, null);
    }

    private HttpResult(InputStream stream, int statusCode, IOException exception, Header[] headers) {
        this.stream = stream;
        this.statusCode = statusCode;
        this.error = exception;

        // headerNames[i] and headerValues[i] come from the same header, so a lookup returns the
        // value at the index where the name matched.
        if (headers != null) {
            headerNames = new String[headers.length];
            headerValues = new String[headers.length];
            for (int i = 0; i < headers.length; i++) {
                headerNames[i] = headers[i].getName();
                headerValues[i] = headers[i].getValue();
            }
        }
    }

    /**
     * Case-insensitive, so "content-type" finds a "Content-Type" header.
     */
    public String getHeader(String name) {
        return findHeader(name, false);
    }

    /**
     * Return HTTP header value for specified header name
     *
     * @param name          header name
     * @param caseSensitive if TRUE - only an exact match of the name is accepted
     */
    public String findHeader(String name, boolean caseSensitive) {
        if (TextUtils.isEmpty(name) ||
                headerNames == null ||
                headerValues == null ||
                headerNames.length != headerValues.length) {
            return null;
        }

        // The first matching header wins when a name occurs more than once; on each entry an exact
        // match is tried before the case-insensitive one.
        for (int i = 0; i < headerNames.length; i++) {
            if (name.equals(headerNames[i]) ||
                    (!caseSensitive && name.equalsIgnoreCase(headerNames[i]))) {
                return headerValues[i];
            }
        }

        return null;
    }
}
