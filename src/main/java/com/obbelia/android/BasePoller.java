package com.obbelia.android;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base of every HTTP request: runs an HttpRequest synchronously (execute) or on a RequestThread
 * (poll) and hands the response to onResponse, then (poll only) to onResult on the main thread.
 */
public abstract class BasePoller {

    public static String userAgent;

    protected Context context;
    private volatile HttpURLConnection running;
    private volatile boolean cancelled;

    protected BasePoller(Context context) {
        this.context = context;
    }

    /**
     * With the system property obbelia.server.url set, the hard-coded servers (hosts ending in
     * .example) are replaced by it; the path stays.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("obbelia.server.url");
        if (TextUtils.isEmpty(server) || url == null) {
            return url;
        }
        return url.replaceFirst("^https://[^/]+\\.example(?=/|$)", server);
    }

    protected HttpResult execute(HttpRequest r) {
        HttpResult resp = request(r);
        try {
            onResponse(resp);
        } catch (IOException e) {
            if (resp.error == null) {
                resp.error = e;
            }
        } catch (RuntimeException e) {
            ObbeliaLog.reportUnhandled(e);
            if (resp.error == null) {
                resp.error = new IOException(e.getClass().getName() + ": " + e.getMessage());
            }
        }
        return resp;
    }

    protected void poll(HttpRequest r) {
        new RequestThread(this, r).start();
    }

    protected void onResponse(HttpResult r) throws IOException {
    }

    protected void onResult(HttpResult r) {
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection current = running;
        if (current != null) {
            current.disconnect();
        }
    }

    protected String joinAndEncode(String... parts) {
        return Md5Hash.toHexString(TextUtils.join("", parts));
    }

    protected void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Makes up to r.retries attempts, r.readTimeout ms apart; r.connectTimeout bounds both the
     * connection and each read. HttpURLConnection, since the platform's own org.apache.http
     * classes clash with those of HttpClient 4.5.
     */
    private HttpResult request(HttpRequest r) {
        IOException error = new IOException("No attempt made");
        for (int attempt = 0; attempt < Math.max(1, r.retries) && !cancelled; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(r.readTimeout);
                } catch (InterruptedException e) {
                    break;
                }
            }
            try {
                HttpURLConnection connection = open(r);
                running = connection;
                int status = connection.getResponseCode();
                InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                List<Header> headers = new ArrayList<Header>();
                for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                    for (String value : e.getValue()) {
                        if (e.getKey() != null) {
                            headers.add(new BasicHeader(e.getKey(), value));
                        }
                    }
                }
                return new HttpResult(stream, status, headers.toArray(new Header[headers.size()]));
            } catch (IOException e) {
                DebugLog.logDebug("Request failed: " + r.url, e);
                error = e;
            } finally {
                running = null;
            }
        }
        return new HttpResult(error);
    }

    private HttpURLConnection open(HttpRequest r) throws IOException {
        String url = serverUrl(r.url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (r.params != null) {
            for (Iterator it = r.params.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                params.add(new BasicNameValuePair(String.valueOf(e.getKey()), String.valueOf(e.getValue())));
            }
        }
        boolean post = "POST".equalsIgnoreCase(r.method);
        if (!post && !params.isEmpty()) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(params, "UTF-8");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(r.connectTimeout);
        connection.setReadTimeout(r.connectTimeout);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        if (post) {
            byte[] body = URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8");
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        return connection;
    }
}
