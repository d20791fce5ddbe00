/*
 * Handles the recovery dialog's buttons. A non-empty entry is passed unchanged as the "email"
 * parameter to the "recover_password" action, which then goes back to the builder through
 * onActionResult. An empty entry is logged and gets an inline required error. Unlike the
 * confirmation listeners it has no branch for id 6, so that click is ignored.
 */
package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.SmsPattern;

class RecoverPasswordClickListener implements View.OnClickListener {
	final CcbActionDialogBuilder builder;

	RecoverPasswordClickListener(CcbActionDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case 4: // action button
				Action action = builder.getAction("recover_password");
				// Without the action or a live dialog the click has no effect.
				if (action != null && builder.dialog != null) {
					EditText edit = (EditText) builder.dialog.findViewById(12);
					String text = edit.getText().toString();
					if (!TextUtils.isEmpty(text)) {
						builder.logStep("Confirm clicked");
						action.onEvent(new SmsPattern("email", text, true, null));
						builder.pendingEvent = "Forgot view displayed";
						builder.onActionResult(action);
					} else {
						// show requirement error
						builder.logEventWithFields("Forgot failed", "email");
						edit.setError(AppResources.getString(edit.getContext(), "cc_error_required", new String[0]));
						edit.requestFocus();
					}
				}
			break;
			case 5: // cancel button
				if (builder.dialog != null) {
					builder.dialog.cancel();
				}
			break;
		}
	}
}
