/*
 * Keeps a per-service offline copy of the service XML and parses it for the current operator.
 * Parsing reads the downloaded cache first and then two bundled resource files. A lock file marks
 * the XML as unusable: parseOfflineXml will not parse while it exists, and creates it itself on
 * parse failures. fetchXml downloads a new copy through the inherited poller when forced, locked,
 * missing or stale. onResponse writes that copy over the cache and deletes the lock, so a
 * successful download is the only path here that unlocks parsing.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.text.format.DateUtils;

import com.obbelia.android.AppResources;
import com.obbelia.android.BasePoller;
import com.obbelia.android.ObbeliaException;
import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.HttpRequest;
import com.obbelia.android.HttpResult;
import com.obbelia.android.DebugLog;
import com.obbelia.android.ServiceResponseParser;
import com.obbelia.android.Statistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class OfflineXmlLoader extends BasePoller {

    private final String serviceId;
    private final String appSecret;
    private final File cacheFile;
    private final File lockFile;
    /**
     * Handed to every parser that parseOfflineXml creates; stays null unless setSkuFilter was
     * called.
     */
    private String skuFilter;

    public OfflineXmlLoader(Context context, String serviceId, String appSecret) {
        super(context);
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        // Both files sit in the app's private files directory and are named after serviceId, so
        // each service has its own cache and lock.
        cacheFile = context.getFileStreamPath(serviceId + ".xml");
        lockFile = context.getFileStreamPath(serviceId + ".lock");
    }

    /**
     * Returns null without reading anything while the lock file exists. A missing stream becomes
     * an IOException, which the generic catch turns into code -1 after locking. A reportable
     * ObbeliaException from the parser also locks before it is rethrown, while a non-reportable
     * one is rethrown with the lock left as it was.
     */
    public PaymentService parseOfflineXml(int mcc, int mnc) throws ObbeliaException {
        PaymentService service = null;
        InputStream input = null;
        try {
            if (lockFile.exists()) {
                DebugLog.logInfo("OfflineService parse : XML is locked, can't parse.");
            } else {
                input = openOfflineStream();
                if (input == null) {
                    DebugLog.logInfo("Offline XML not found");
                    throw new IOException();
                }
                ServiceResponseParser parser = new ServiceResponseParser(context, serviceId, appSecret, mcc, mnc);
                parser.setSkuFilter(skuFilter);
                service = parser.parse(input);
            }
        } catch (ObbeliaException e) {
            if (e.isReportable()) {
                lockXml();
            }
            throw e;
        } catch (Exception e) {
            DebugLog.logError("Exception while offline xml parsing occured:", e);
            lockXml();
            throw new ObbeliaException(false, -1, "Unknown error while offline xml parsing occured.");
        } finally {
            // Runs on every path, including the locked one where input is still null, which
            // closeStream skips.
            closeStream(input);
        }
        return service;
    }

    /**
     * Tries the sources in order and returns the first one that opens, or null: the cache file
     * written by onResponse, then the per-service XML in the bundled resources, then the generic
     * service.xml.
     */
    private InputStream openOfflineStream() {
        InputStream input = null;
        if (cacheFile.exists() && cacheFile.canRead()) {
            DebugLog.logDebug("Trying to load offline XML from cache file " + cacheFile
                    .getAbsolutePath() + " ...");
            try {
                input = new FileInputStream(cacheFile);
            } catch (FileNotFoundException e) {
            }
            // Recorded whenever the cache file exists and is readable, even if opening it failed.
            // Integer division drops partial hours, so a file last modified 30.5 hours ago adds
            // "30".
            long ageHours = (System.currentTimeMillis() - cacheFile.lastModified()) / DateUtils.HOUR_IN_MILLIS;
            Statistics.addParameter("offline xml age", Long.toString(ageHours));
        }
        if (input == null) {
            DebugLog.logDebug("Trying to load offline XML from obbelia_res/xml/" + serviceId + ".xml ...");
            input = AppResources.openResource(context, AppResources.getResourcePath() + "xml/" + serviceId + ".xml");
        }
        if (input == null) {
            DebugLog.logDebug("Trying to load offline XML from obbelia_res/xml/service.xml ...");
            input = AppResources.openResource(context, AppResources.getResourcePath() + "xml/service.xml");
        }
        return input;
    }

    private void closeStream(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                ObbeliaLog.warnWithException("Error while closing input stream.", e);
            }
        }
    }

    /**
     * The lock file blocks parseOfflineXml until onResponse deletes it. Returns true whenever
     * createNewFile does not throw, including when the lock already existed, and false after
     * logging an exception.
     */
    public boolean lockXml() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("service id", serviceId);
        Statistics.logEventWithParams("Big XML locked", params);
        boolean locked;
        try {
            lockFile.createNewFile();
            locked = true;
        } catch (Exception e) {
            ObbeliaLog.logErrorWithException("Unexpected exception:", e);
            locked = false;
        }
        return locked;
    }

    public void fetchXml(boolean force) {
        boolean stale;
        // cache older than a week is refetched
        if (System.currentTimeMillis() - cacheFile.lastModified() > DateUtils.WEEK_IN_MILLIS) {
            stale = true;
        } else {
            stale = false;
        }
        // File.lastModified returns 0 for a missing file, so a missing cache also counts as stale.
        // A lock makes the XML eligible for a new download whatever its age.
        if (force || lockFile.exists() || !cacheFile.exists() || stale) {
            String paths[] = {
                    serviceId, appSecret
            };
            // The file-name part of the URL is built from serviceId and appSecret by the inherited
            // joinAndEncode.
            String id = joinAndEncode(paths);
            String url = String.format("%s/%s/%s.%s.xml", "https://widget.payments.example/api", "services/8", serviceId, id);
            HttpRequest request = new HttpRequest(url);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("service id", serviceId);
            Statistics.logEventWithParams("Big XML fetching started", params);
            // execute comes from BasePoller; the result is handled by the onResponse override
            // below.
            execute(request);
        }
    }

    @Override
    protected void onResponse(HttpResult response) throws IOException {
        super.onResponse(response);
        // Only a response that has a stream and no error replaces the cache; anything else just
        // logs a failure event.
        if (response.stream != null && response.error == null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("service id", serviceId);
            Statistics.logEventWithParams("Big XML fetching success", params);
            // append is false, so the old cache is replaced rather than extended. The new file's
            // modification time also resets the staleness check in fetchXml.
            FileOutputStream output = new FileOutputStream(cacheFile, false);
            copyStream(response.stream, output);
            output.close();
            // Deleting the lock lets parseOfflineXml use the new copy on its next call.
            if (lockFile.exists()) {
                lockFile.delete();
            }
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("service id", serviceId);
            Statistics.logEventWithParams("Big XML fetching failed", params);
        }
    }

    public void setSkuFilter(String skuFilter) {
        this.skuFilter = skuFilter;
    }
}
