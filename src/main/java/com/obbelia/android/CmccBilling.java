/*
 * Starts and stops an optional billing SDK only through reflection, so the app still runs when
 * that SDK is not on the classpath. initCmcc looks up the static GameInterface.initializeApp and
 * calls it with the activity, both titles and an empty fourth string. Only a call that returns
 * without throwing sets the initialized flag. exitCmcc calls the static exitApp only while that
 * flag is set, and clears the flag even if the call fails, so a later exit does nothing until init
 * succeeds again.
 */
package com.obbelia.android;

import android.app.Activity;

import java.lang.reflect.Method;

public class CmccBilling {

    /**
     * volatile, so a flag that init sets on one thread is seen by exit on another.
     */
    private static volatile boolean initialized = false;

    public static void initCmcc(Activity activity, String appTitle, String companyTitle) {
        try {
            DebugLog.logDebug("CMCC: initApp(<activity>, " + appTitle + ", " + companyTitle + ")");
            Class c = Class.forName("cn.emagsoftware.gamebilling.api.GameInterface");
            Method initApp = c.getMethod("initializeApp", Activity.class, String.class, String.class, String.class);
            // The receiver is null because the method is static.
            initApp.invoke(null, activity, appTitle, companyTitle, "");
            initialized = true;
        } catch (ClassNotFoundException e) {
            ObbeliaLog.logErrorWithException("Error while initializing CMCC sdk.", e);
        } catch (SecurityException e) {
            ObbeliaLog.logErrorWithException("Error while initializing CMCC sdk.", e);
        } catch (NoSuchMethodException e) {
            ObbeliaLog.logErrorWithException("Error while initializing CMCC sdk.", e);
        } catch (Exception e) {
            // This catch also takes InvocationTargetException thrown from inside the SDK. Every
            // failure is only logged and leaves initialized false.
            ObbeliaLog.logErrorWithException("Error while initializing CMCC sdk.", e);
        }
    }

    public static void exitCmcc() {
        if (initialized) {
            DebugLog.logDebug("CMCC: exitApp()");

            try {
                Class c = Class.forName("cn.emagsoftware.gamebilling.api.GameInterface");
                Method exitApp = c.getMethod("exitApp");
                exitApp.invoke(null);
            } catch (ClassNotFoundException e) {
                ObbeliaLog.logErrorWithException("Error while billing with CMCC sdk.", e);
            } catch (SecurityException e) {
                ObbeliaLog.logErrorWithException("Error while billing with CMCC sdk.", e);
            } catch (NoSuchMethodException e) {
                ObbeliaLog.logErrorWithException("Error while billing with CMCC sdk.", e);
            } catch (Exception e) {
                ObbeliaLog.logErrorWithException("Error while billing with CMCC sdk.", e);
            }

            initialized = false;
        }
    }

}
