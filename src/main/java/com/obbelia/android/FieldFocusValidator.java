/*
 * Checks a field against a parameter pattern from the action when the field loses focus, without
 * taking focus.
 */
package com.obbelia.android;

import android.view.View;
import android.widget.EditText;

import com.obbelia.android.lib.model.HttpAction;
import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.SmsPattern;

import java.util.regex.Pattern;

class FieldFocusValidator implements View.OnFocusChangeListener {
    final CcbActionDialogBuilder builder;
    private Pattern pattern;

    public FieldFocusValidator(CcbActionDialogBuilder builder, Action action, String field) {
        this(builder, action, new String[]{field});
    }

    /**
     * Keeps the pattern of the first name in fields that the action declares; later names are only
     * fallbacks. With a null action, an empty list or no match, the pattern stays null and
     * onFocusChange does nothing.
     */
    public FieldFocusValidator(CcbActionDialogBuilder builder, Action action, String[] fields) {
        this.builder = builder;
        this.pattern = null;
        if (action != null && fields != null && fields.length > 0) {
            for (String field : fields) {
                // The cast means action must be an HttpAction; any other Action type throws here.
                SmsPattern param = ((HttpAction) action).getParam(field);
                if (param != null) {
                    this.pattern = param.getPattern();
                    break;
                }
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && this.pattern != null) {
            builder.validateRegex((EditText) v, this.pattern, false);
        }
    }
}
