/*
 * Models one checkbox field of a dialog: it holds the label, the parameter name, the current
 * checked state and an optional rule about that state, and it can be saved to and rebuilt from a
 * Bundle. createView builds the widget and records its generated id, which getValue, readView and
 * validate then use to find the widget again, so createView must run on the same object before
 * them.
 */
package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

public class CheckboxElement extends Pane {
    private boolean checked;
    /**
     * 1 -> true must be checked,
     * 2 -> must be not checked
     */
    private int expected;
    private String errorLabel;
    private boolean remember;

    private String param;
    private String label;

	/**
	 * Set anew by every createView call and not saved in the bundle, so an object rebuilt from a
	 * bundle has no usable id until createView runs.
	 */
	private int viewId;


    protected CheckboxElement(String label, String param, boolean checked, int expected, String errorLabel, boolean remember) {
        super();
        this.label = label;
        this.param = param;
        this.checked = checked;
        this.expected = expected;
        this.errorLabel = errorLabel;
        this.remember = remember;
    }

    /**
     * Reads the same keys that toBundle writes, so the two must be changed together.
     */
    protected CheckboxElement(Bundle bundle) {
        label = bundle.getString("com.obbelia.android.key.LABEL");
        param = bundle.getString("com.obbelia.android.key.PARAM");
        checked = bundle.getBoolean("com.obbelia.android.key.CHECKED");
        // A missing key gives 0, which turns validation off.
        expected = bundle.getInt("com.obbelia.adnroid.key.EXPECTED", 0);
        errorLabel = bundle.getString("com.obbelia.android.key.ERROR_LABEL");
        remember = bundle.getBoolean("com.obbelia.android.key.REMEMBER");
    }

	@Override
	public View createView(Context context, DialogFactory factory) {
		// A remembered value overrides the initial state: "true" in any case checks the box, any
		// other non-empty string such as "yes" unchecks it, and an empty or missing value keeps
		// the current state.
		String previousValue = DialogWrapper.getRememberedValue(context, param);
		if (!TextUtils.isEmpty(previousValue)) {
			checked = Boolean.parseBoolean(previousValue);
		}
		CheckBox cb = factory.getCheckBox();
		// The label is parsed as HTML, so tags in it are rendered as formatting.
		cb.setText(Html.fromHtml(label));
		cb.setChecked(checked);
		// A fresh id on each call means a second createView leaves the earlier widget unreachable
		// through this object.
		this.viewId = DialogWrapper.generateViewId();
		cb.setId(viewId);
		return cb;
	}

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getValue(View v) {
        // Reports "true" or "false" from the widget's live state, not from the stored checked
        // field.
        CheckBox cb = (CheckBox)v.findViewById(viewId);
        return Boolean.toString(cb.isChecked());
    }

    @Override
    public Bundle readView(View view) {
        CheckBox cb = (CheckBox)view.findViewById(viewId);
        // If the widget is not under this view, the last known state is kept and still saved.
        if (cb != null)
            checked = cb.isChecked();
        return toBundle();
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.obbelia.android.key.LABEL", label);
        bundle.putString("com.obbelia.android.key.PARAM", param);
        bundle.putBoolean("com.obbelia.android.key.CHECKED", checked);
        bundle.putInt("com.obbelia.adnroid.key.EXPECTED", expected);
        bundle.putString("com.obbelia.android.key.ERROR_LABEL", errorLabel);
        bundle.putBoolean("com.obbelia.android.key.REMEMBER", remember);
        return bundle;
    }

    @Override
    public boolean validate(View view) {
        CheckBox cb = (CheckBox)view.findViewById(viewId);

        // don't validate the view
        if (expected == 0 || cb == null || TextUtils.isEmpty(errorLabel))
            return true;

        // Example: with expected 2 and the box checked, neither term holds, so valid stays false
        // and the error label is shown on the box.
        boolean valid = false;
        valid |= (cb.isChecked() && expected == 1);
        valid |= (!cb.isChecked() && expected == 2);

        if (!valid) {
            cb.setError(errorLabel);
            return false;
        }

        // Clears any error left by an earlier failed check.
        cb.setError(null);
        return true;
    }

    @Override
    public boolean isRemember() {
        return remember;
    }
}
