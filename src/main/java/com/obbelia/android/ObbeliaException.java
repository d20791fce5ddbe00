package com.obbelia.android;

import java.io.IOException;

/**
 * Failure of a service fetch or a payment step, with the code that tells the caller what went wrong.
 */
public class ObbeliaException extends IOException {
    private final boolean reportable;
    private final int code;
    private final String reason;

    public ObbeliaException(boolean reportable, int code, String reason) {
        super(reason);
        this.reportable = reportable;
        this.code = code;
        this.reason = reason;
    }

    public ObbeliaException(boolean reportable, int code, String reason, boolean extra) {
        this(reportable, code, reason);
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public boolean isReportable() {
        return reportable;
    }
}
