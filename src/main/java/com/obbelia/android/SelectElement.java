package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * A drop-down list in a dialog. Same data and rules as RadioGroupElement, shown as a spinner.
 */
public class SelectElement extends RadioGroupElement {

    protected SelectElement(String param, ButtonOption[] options, int selected, int expected, String errorLabel, boolean remember) {
        super(param, options, selected, expected, errorLabel, remember);
    }

    protected SelectElement(Bundle bundle) {
        super(bundle);
    }

    @Override
    public View createView(Context context, DialogFactory factory) {
        restoreSelection(context);
        String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = options[i].getLabel();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = factory.getSpinner();
        spinner.setAdapter(adapter);
        if (selected >= 0 && selected < options.length)
            spinner.setSelection(selected);
        this.viewId = DialogWrapper.generateViewId();
        spinner.setId(viewId);
        return spinner;
    }

    @Override
    protected int getSelectedIndex(View view) {
        Spinner spinner = (Spinner) view.findViewById(viewId);
        return spinner != null ? spinner.getSelectedItemPosition() : selected;
    }

    @Override
    protected void showError(View view, String error) {
        // A spinner has no error text of its own, so the error goes on the shown item.
        View item = ((Spinner) view.findViewById(viewId)).getSelectedView();
        if (item instanceof TextView)
            ((TextView) item).setError(error);
    }
}
