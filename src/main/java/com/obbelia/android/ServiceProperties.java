/*
 * Loads the service id and app secret from a properties file on the classpath beneath the current
 * resource path. An instance is returned only when both keys are present, and null otherwise; read
 * errors are reported and the stream is closed in the finally block.
 */
package com.obbelia.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ServiceProperties {

    /**
     * Hold the "app-secret" and "service-id" values; only loadServiceProperties sets them.
     */
    public String appSecret;
    public String serviceId;

    private ServiceProperties() {

    }

    /**
     * Reads values/service.properties under the resource path from the
     * classpath and returns its values, or null if the file is missing
     * or lacks them
     *
     * @return loaded ServiceProperties or null
     */
    public static ServiceProperties loadServiceProperties() {

        DebugLog.logDebug(AppResources.getResourcePath() + "values/service.properties");
        // The path follows AppResources' resource path, so a setResourcePath call made earlier
        // changes which file is read.
        InputStream propertiesStream = ServiceProperties.class.getResourceAsStream(AppResources.getResourcePath() + "values/service.properties");
        if (propertiesStream == null) {
            DebugLog.logInfo("Could not find/read service.properties file");
            return null;
        }

        try {
            Properties properties = new Properties();
            properties.load(propertiesStream);
            if (properties.containsKey("service-id") && properties.containsKey("app-secret")) {
                ServiceProperties result = new ServiceProperties();
                result.appSecret = properties.getProperty("app-secret");
                result.serviceId = properties.getProperty("service-id");
                return result;
            }
        } catch (IOException e) {
            ObbeliaLog.reportUnhandled(e);
        } finally {
            if (propertiesStream != null) {
                try {
                    propertiesStream.close();
                } catch (IOException e) {
                    ObbeliaLog.reportUnhandled(e);
                }
            }
        }

        return null;
    }
}
