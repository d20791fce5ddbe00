/*
 * Receives the result of the service load that PaymentManager.fetch starts through a ServicePoller
 * and passes it to the manager's listener. A success is forwarded and followed by a background
 * ReloadThread. A failure with one of a fixed set of error codes goes straight to the listener.
 * Any other failure is replaced by an attempt to parse the offline XML through the loader with the
 * operator's mcc and mnc.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.ObbeliaException;
import com.obbelia.android.OperatorInfo;

import java.io.IOException;

class OfflineXmlCallback implements ResultCallback {
    final PaymentManager owner;
    final OfflineXmlLoader loader;
    final OperatorInfo operator;

    OfflineXmlCallback(PaymentManager owner, OfflineXmlLoader loader, OperatorInfo operator) {
        this.owner = owner;
        this.loader = loader;
        this.operator = operator;
    }

    @Override
    public void onSuccess(PaymentService result) {
        // The forwarding and the ReloadThread start both happen only while a listener is set.
        if (owner.listener != null) {
            owner.listener.onSuccess(result);
            new ReloadThread(this).start();
        }
    }

    @Override
    public void onFailure(IOException ex) {
        final boolean reportError;
        // Only these ObbeliaException codes are passed on unchanged; any other code, and any
        // IOException that is not an ObbeliaException, triggers the offline XML fallback and the
        // original exception is then not reported.
        if (ex instanceof ObbeliaException) {
            switch (((ObbeliaException) ex).getCode()) {
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 31:
                case 32:
                case 51:
                case 71:
                case 72:
                case -9:
                    reportError = true;
                    break;
                default:
                    reportError = false;
            }
        } else
            reportError = false;
        if (!reportError) {
            try {
                final PaymentService paymentService = loader.parseOfflineXml(operator.mcc, operator.mnc);
                if (paymentService != null) {
                    if (owner.listener != null)
                        owner.listener.onSuccess(paymentService);
                } else {
                    // parseOfflineXml returns null while the lock file exists; lockXml is still
                    // called, which logs the lock event, and the listener is told code -2.
                    loader.lockXml();
                    if (owner.listener != null) {
                        owner.listener.onFailure(new ObbeliaException(true, -2, "Offline xml is not valid or is not exist."));
                    }
                }
            } catch (ObbeliaException e) {
                // For reportable and unexpected parse errors parseOfflineXml has already created
                // the lock file before throwing.
                if (owner.listener != null) {
                    owner.listener.onFailure(e);
                }
            }
        } else if (owner.listener != null) {
            owner.listener.onFailure(ex);
        }
    }
}
