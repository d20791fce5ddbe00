/*
 * Delivers the ended session together with any earlier undelivered ones, on its own thread. It
 * loads the saved array, appends the new session, gzips the whole array, writes it to the cache
 * file and then posts the same bytes. The file is deleted only after an HTTP 200, so any other
 * outcome leaves every session queued for the next sender.
 */
package com.obbelia.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StatisticsSender implements Runnable {

	final File directory;
	final JSONObject session;

	StatisticsSender(File directory, JSONObject session) {
		this.directory = directory;
		this.session = session;
	}

	@Override
	public void run() {
		JSONArray sessions;
		try {
			sessions = Statistics.loadSavedStatistics(new File(directory, Statistics.sessionFileName));
			if (sessions == null) {
				sessions = new JSONArray();
			}
			// Putting at index length appends the new session after the saved ones.
			sessions.put(sessions.length(), session);
		} catch (JSONException e) {
			DebugLog.logInfo("Exception while creation final JSON");
			return;
		}

		DebugLog.logDebug("Preparing to send data...");
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setRedirecting(params, true);
		// Connecting and each socket read may each wait up to 20000 ms, or 20 seconds, and
		// redirects are followed.
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);

		HttpClient httpClient = new DefaultHttpClient(params);
		HttpPost httpPost = new HttpPost(BasePoller.serverUrl("https://analytics.example/api/v1/in-app/android.json"));
		// The body is the gzipped JSON array, so the headers declare JSON content with gzip
		// encoding.
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("Content-Encoding", "gzip");
		try {
			byte[] gzipped = Statistics.gzipCompress(sessions.toString());
			File saveFile = new File(directory, Statistics.sessionFileName);
			// The file is written before the request, so a network error after this point still
			// leaves the sessions on disk.
			FileOutputStream out = new FileOutputStream(saveFile);
			try {
				out.write(gzipped);
			} finally {
				out.close();
			}

			HttpEntity entity = new ByteArrayEntity(gzipped);
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any other status keeps the file, although the log lines below still report the data
			// as sent.
			if (statusCode == 200) {
				saveFile.delete();
			}

			DebugLog.logDebug("Data was sent");
			DebugLog.logDebug("JSON: " + Statistics.gunzipToString(gzipped));
		} catch (ClientProtocolException e) {
			DebugLog.logError("ClientProtocolException while sending statistics data.", e);
		} catch (IOException e) {
			DebugLog.logError("IOException while sending statistics data.", e);
		}
	}
}
