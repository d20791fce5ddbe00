package com.obbelia.android.lib.model;

import android.content.Context;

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
    private final String version;
    private final File cacheFile;
    private final File lockFile;
    private String checksum;

    public OfflineXmlLoader(Context context, String s, String s1) {
        super(context);
        serviceId = s;
        version = s1;
        cacheFile = context.getFileStreamPath((new StringBuilder()).append(s).append(".xml").toString());
        lockFile = context.getFileStreamPath((new StringBuilder()).append(s).append(".lock").toString());
    }

    public PaymentService parseOfflineXml(int mcc, int mnc) throws ObbeliaException {
        PaymentService paymentservice = null;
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
                ServiceResponseParser serviceparser = new ServiceResponseParser(context, serviceId, version, mcc, mnc);
                serviceparser.setSkuFilter(checksum);
                paymentservice = serviceparser.parse(input);
            }
        } catch (ObbeliaException beforereportexception) {
            if (beforereportexception.isReportable()) {
                lockXml();
            }
            throw beforereportexception;
        } catch (Exception e1) {
            DebugLog.logError("Exception while offline xml parsing occured:", e1);
            lockXml();
            throw new ObbeliaException(false, -1, "Unknown error while offline xml parsing occured.");
        } finally {
            closeStream(input);
        }
        return paymentservice;
    }

    private InputStream openOfflineStream() {
        InputStream input = null;
        if (cacheFile.exists() && cacheFile.canRead()) {
            DebugLog.logDebug((new StringBuilder()).append("Trying to load offline XML from cache file ").append(cacheFile
                    .getAbsolutePath()).append(" ...").toString());
            try {
                input = new FileInputStream(cacheFile);
            } catch (FileNotFoundException e) {
            }
            long l = (System.currentTimeMillis() - cacheFile.lastModified()) / 0x36ee80L;
            Statistics.addParameter("offline xml age", Long.toString(l));
        }
        if (input == null) {
            DebugLog.logDebug((new StringBuilder()).append("Trying to load offline XML from obbelia_res/xml/").append(serviceId).append(".xml ...").toString());
            input = AppResources.openResource(context, (new StringBuilder()).append(AppResources.getResourcePath()).append("xml/").append(serviceId).append(".xml").toString());
        }
        if (input == null) {
            DebugLog.logDebug("Trying to load offline XML from obbelia_res/xml/service.xml ...");
            input = AppResources.openResource(context, (new StringBuilder()).append(AppResources.getResourcePath()).append("xml/service.xml").toString());
        }
        return input;
    }

    private void closeStream(InputStream inputstream) {
        if (inputstream != null) {
            try {
                inputstream.close();
            } catch (IOException ioexception) {
                ObbeliaLog.warnWithException("Error while closing input stream.", ioexception);
            }
        }
    }

    public boolean lockXml() {
        HashMap<String, String> hashmap = new HashMap<String, String>();
        hashmap.put("service id", serviceId);
        Statistics.logEventWithParams("Big XML locked", hashmap);
        boolean flag;
        try {
            lockFile.createNewFile();
            flag = true;
        } catch (Exception exception) {
            ObbeliaLog.logErrorWithException("Unexpected exception:", exception);
            flag = false;
        }
        return flag;
    }

    public void fetchXml(boolean flag) {
        boolean flag1;
        // cache older than a week is refetched
        if (System.currentTimeMillis() - cacheFile.lastModified() > 604800000L) {
            flag1 = true;
        } else {
            flag1 = false;
        }
        if (flag || lockFile.exists() || !cacheFile.exists() || flag1) {
            String paths[] = {
                    serviceId, version
            };
            String s = joinAndEncode(paths);
            String url = String.format("%s/%s/%s.%s.xml", "https://widget.payments.example/api", "services/8", serviceId, s);
            HttpRequest httprequest = new HttpRequest(url);
            HashMap<String, String> hashmap = new HashMap<String, String>();
            hashmap.put("service id", serviceId);
            Statistics.logEventWithParams("Big XML fetching started", hashmap);
            execute(httprequest);
        }
    }

    @Override
    protected void onResponse(HttpResult httpresponse) throws IOException {
        super.onResponse(httpresponse);
        if (httpresponse.stream != null && httpresponse.error == null) {
            HashMap<String, String> hashmap = new HashMap<String, String>();
            hashmap.put("service id", serviceId);
            Statistics.logEventWithParams("Big XML fetching success", hashmap);
            FileOutputStream outputstream = new FileOutputStream(cacheFile, false);
            copyStream(httpresponse.stream, outputstream);
            outputstream.close();
            if (lockFile.exists()) {
                lockFile.delete();
            }
        } else {
            HashMap<String, String> hashmap1 = new HashMap<String, String>();
            hashmap1.put("service id", serviceId);
            Statistics.logEventWithParams("Big XML fetching failed", hashmap1);
        }
    }

    public void setChecksum(String s) {
        checksum = s;
    }
}
