package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text field in a dialog. inputType is an Android InputType value (DialogBuilder converts the
 * server code).
 */
public class InputElement extends Pane {
    private String label;
    private String param;
    private String value;
    private String pattern;
    private String errorLabel;
    private int inputType;
    private boolean remember;
    /**
     * true -> the label is the field's hint, false -> the label is a text above the field
     */
    private boolean compact;

    /**
     * Only createView sets this id, as in CheckboxElement.
     */
    private int viewId;

    protected InputElement(String label, String param, String value, String pattern, String errorLabel, int inputType, boolean remember, boolean compact) {
        super();
        this.label = label;
        this.param = param;
        this.value = value;
        this.pattern = pattern;
        this.errorLabel = errorLabel;
        this.inputType = inputType;
        this.remember = remember;
        this.compact = compact;
    }

    protected InputElement(Bundle bundle) {
        label = bundle.getString("com.obbelia.android.key.LABEL");
        param = bundle.getString("com.obbelia.android.key.PARAM");
        value = bundle.getString("com.obbelia.android.key.VALUE");
        pattern = bundle.getString("com.obbelia.android.key.PATTERN");
        errorLabel = bundle.getString("com.obbelia.android.key.ERROR_LABEL");
        inputType = bundle.getInt("com.obbelia.android.key.INPUT_TYPE", InputType.TYPE_CLASS_TEXT);
        remember = bundle.getBoolean("com.obbelia.android.key.REMEMBER");
        compact = bundle.getBoolean("com.obbelia.android.key.COMPACT");
    }

    @Override
    public View createView(Context context, DialogFactory factory) {
        // A remembered value overrides the initial text.
        String previousValue = DialogWrapper.getRememberedValue(context, param);
        if (!TextUtils.isEmpty(previousValue)) {
            value = previousValue;
        }
        EditText et = factory.getEditField();
        // setInputType also makes text fields single-line; setSingleLine afterwards would undo a
        // password's masking.
        et.setInputType(inputType);
        et.setText(value);
        this.viewId = DialogWrapper.generateViewId();
        et.setId(viewId);
        if (compact || TextUtils.isEmpty(label)) {
            et.setHint(label);
            return et;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tv = factory.getMessageView();
        tv.setText(Html.fromHtml(label));
        layout.addView(tv);
        layout.addView(et);
        return layout;
    }

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getValue(View v) {
        EditText et = (EditText) v.findViewById(viewId);
        return et.getText().toString();
    }

    @Override
    public Bundle readView(View view) {
        // If the field is not found, the last known text is kept and still bundled.
        EditText et = (EditText) view.findViewById(viewId);
        if (et != null)
            value = et.getText().toString();
        return toBundle();
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.obbelia.android.key.LABEL", label);
        bundle.putString("com.obbelia.android.key.PARAM", param);
        bundle.putString("com.obbelia.android.key.VALUE", value);
        bundle.putString("com.obbelia.android.key.PATTERN", pattern);
        bundle.putString("com.obbelia.android.key.ERROR_LABEL", errorLabel);
        bundle.putInt("com.obbelia.android.key.INPUT_TYPE", inputType);
        bundle.putBoolean("com.obbelia.android.key.REMEMBER", remember);
        bundle.putBoolean("com.obbelia.android.key.COMPACT", compact);
        return bundle;
    }

    @Override
    public boolean validate(View view) {
        EditText et = (EditText) view.findViewById(viewId);

        // As in CheckboxElement, nothing is checked without an error text to show. The whole text
        // must match the pattern.
        if (TextUtils.isEmpty(pattern) || et == null || TextUtils.isEmpty(errorLabel))
            return true;

        if (!et.getText().toString().matches(pattern)) {
            et.setError(errorLabel);
            return false;
        }

        et.setError(null);
        return true;
    }

    @Override
    public boolean isRemember() {
        return remember;
    }
}
