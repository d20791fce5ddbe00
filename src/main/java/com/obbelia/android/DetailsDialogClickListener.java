/*
 * On a click, logs each field of the action dialog's form as key and value, submits the form
 * values through the service, and removes dialog 1.
 */
package com.obbelia.android;

import android.content.DialogInterface;

import java.util.Iterator;
import java.util.Map;

class DetailsDialogClickListener implements DialogInterface.OnClickListener {

	final ObbeliaActivity activity;

    DetailsDialogClickListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

	@Override
    public void onClick(DialogInterface dialog, int which) {
        Iterator<Map.Entry<String, String>> i = activity.actionDialog.getFormValues().entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, String> e = i.next();
            ObbeliaLog.debug(e.getKey() + " : " + e.getValue());
        }
        activity.obbeliaService.submitFormData(activity.actionDialog.getFormValues());
        activity.removeDialog(1);
    }
}
