package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A group of radio buttons in a dialog. Its value is the value of the chosen option.
 */
public class RadioGroupElement extends Pane {
    protected String param;
    protected ButtonOption[] options;
    /**
     * Index of the option chosen at first; a remembered value overrides it.
     */
    protected int selected;
    /**
     * -1 -> no check, otherwise the index of the option that must be chosen
     */
    protected int expected;
    protected String errorLabel;
    protected boolean remember;

    /**
     * Only createView sets this id, as in CheckboxElement.
     */
    protected int viewId;

    protected RadioGroupElement(String param, ButtonOption[] options, int selected, int expected, String errorLabel, boolean remember) {
        super();
        this.param = param;
        this.options = options;
        this.selected = selected;
        this.expected = expected;
        this.errorLabel = errorLabel;
        this.remember = remember;
    }

    protected RadioGroupElement(Bundle bundle) {
        param = bundle.getString("com.obbelia.android.key.PARAM");
        options = (ButtonOption[]) bundle.getSerializable("com.obbelia.android.key.OPTIONS");
        selected = bundle.getInt("com.obbelia.android.key.SELECTED");
        expected = bundle.getInt("com.obbelia.android.key.EXPECTED", -1);
        errorLabel = bundle.getString("com.obbelia.android.key.ERROR_LABEL");
        remember = bundle.getBoolean("com.obbelia.android.key.REMEMBER");
    }

    @Override
    public View createView(Context context, DialogFactory factory) {
        restoreSelection(context);
        RadioGroup group = new RadioGroup(context);
        for (int i = 0; i < options.length; i++) {
            RadioButton rb = factory.getRadioButton();
            rb.setText(options[i].getLabel());
            rb.setId(DialogWrapper.generateViewId());
            group.addView(rb);
            if (i == selected)
                group.check(rb.getId());
        }
        this.viewId = DialogWrapper.generateViewId();
        group.setId(viewId);
        return group;
    }

    /**
     * A remembered value selects the option that carries it. An unknown value keeps selected.
     */
    protected void restoreSelection(Context context) {
        String previousValue = DialogWrapper.getRememberedValue(context, param);
        if (TextUtils.isEmpty(previousValue))
            return;
        for (int i = 0; i < options.length; i++) {
            if (previousValue.equals(options[i].getValue()))
                selected = i;
        }
    }

    /**
     * Index of the chosen option, -1 for none. If the view is not found, the last known choice is
     * returned.
     */
    protected int getSelectedIndex(View view) {
        RadioGroup group = (RadioGroup) view.findViewById(viewId);
        if (group == null)
            return selected;
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }

    /**
     * Puts the error (null clears it) on the button that must be chosen.
     */
    protected void showError(View view, String error) {
        RadioGroup group = (RadioGroup) view.findViewById(viewId);
        RadioButton rb = (RadioButton) group.getChildAt(expected);
        if (rb != null)
            rb.setError(error);
    }

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getValue(View v) {
        int index = getSelectedIndex(v);
        return index >= 0 && index < options.length ? options[index].getValue() : null;
    }

    @Override
    public Bundle readView(View view) {
        selected = getSelectedIndex(view);
        return toBundle();
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.obbelia.android.key.PARAM", param);
        bundle.putSerializable("com.obbelia.android.key.OPTIONS", options);
        bundle.putInt("com.obbelia.android.key.SELECTED", selected);
        bundle.putInt("com.obbelia.android.key.EXPECTED", expected);
        bundle.putString("com.obbelia.android.key.ERROR_LABEL", errorLabel);
        bundle.putBoolean("com.obbelia.android.key.REMEMBER", remember);
        return bundle;
    }

    @Override
    public boolean validate(View view) {
        // don't validate the view
        if (expected < 0 || TextUtils.isEmpty(errorLabel))
            return true;

        boolean valid = getSelectedIndex(view) == expected;
        showError(view, valid ? null : errorLabel);
        return valid;
    }

    @Override
    public boolean isRemember() {
        return remember;
    }
}
