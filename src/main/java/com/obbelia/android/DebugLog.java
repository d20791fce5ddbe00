/*
 * Gives the other classes logging calls with the usual message and throwable arguments, but drops
 * both, so only the caller's own string building costs anything.
 */
package com.obbelia.android;

/**
 * No-op logger: every method does nothing and returns 0.
 */
public final class DebugLog {

    public static int logDebug(final String message) {
        return 0;
    }

    public static int logError(final String message) {
        return 0;
    }

    /**
     * The throwable is ignored too, so stack traces passed here never appear.
     */
    public static int logDebug(final String message, final Throwable exc) {
        return 0;
    }

    public static int logInfo(final String message) {
        return 0;
    }

    public static int logWarning(final String message) {
        return 0;
    }

    public static int logError(final String message, final Throwable exc) {
        return 0;
    }
}
