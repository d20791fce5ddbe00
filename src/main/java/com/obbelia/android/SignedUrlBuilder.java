/*
 * Builds a URI from a scheme, an authority, an encoded path and query parameters, and can add a
 * "sig" parameter. That parameter is the MD5 hex of every key=value pair joined without
 * separators, followed by the secret. Parameters are kept in case-insensitive key order, so both
 * the query and the signed text are sorted: b=2 and A=1 sign "A=1b=2" plus the secret.
 */
package com.obbelia.android;

import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

public class SignedUrlBuilder {

    private boolean hasSignature;
    private Uri.Builder builder;
    /**
     * Case-insensitive ordering also means that keys differing only in case replace each other.
     */
    private TreeMap params = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    private String signatureSecret;

    public SignedUrlBuilder() {
        builder = new Uri.Builder();
    }

    public SignedUrlBuilder scheme(String scheme) {
        builder.scheme(scheme);
        return this;
    }

    public SignedUrlBuilder authority(String authority) {
        builder.authority(authority);
        return this;
    }

    public SignedUrlBuilder appendEncodedPath(String path) {
        builder.appendEncodedPath(path);
        return this;
    }

    /**
     * Turns signing on; the secret is appended only to the hashed text and is never sent as a
     * parameter.
     */
    public SignedUrlBuilder setSecret(String secret) {
        hasSignature = true;
        signatureSecret = secret;
        return this;
    }

    public SignedUrlBuilder addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public Uri build() {
        for (Object o : params.entrySet()) {
            Map.Entry pair = (Map.Entry) o;
            builder.appendQueryParameter((String) pair.getKey(), (String) pair.getValue());
        }
        if (hasSignature) {
            StringBuilder sb = new StringBuilder();
            for (Object o : params.entrySet()) {
                Map.Entry pair = (Map.Entry) o;
                // The signature is computed over the same sorted entries that were just appended
                // to the query.
                sb.append(pair.getKey()).append('=').append(pair.getValue());
            }
            sb.append(signatureSecret);
            builder.appendQueryParameter("sig", Md5Hash.toHexString(sb.toString()));
        }
        return builder.build();
    }
}
