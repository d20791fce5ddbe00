/*
 * Handles clicks in the new-card confirmation dialog by switching on the clicked view's id and
 * acting on the shared CcbActionDialogBuilder. A non-empty password goes through
 * CcbActionDialogBuilder.sha1, and the result, not the raw text, is given to the
 * "confirm_new_card" action, which then goes back to the builder through onActionResult. An empty
 * field gets an inline required error and focus instead. The forgot id sets the builder to state 3
 * before asking for the action dialog.
 */
package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.SmsPattern;

class CardConfirmClickListener implements View.OnClickListener {
	final CcbActionDialogBuilder builder;

	CardConfirmClickListener(CcbActionDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case 4: // action button
				Action action = builder.getAction("confirm_new_card");
				// The click does nothing when the builder has no such action or no dialog exists
				// yet.
				if (action != null && builder.dialog != null) {
					EditText edit = (EditText) builder.dialog.findViewById(12);
					String text = edit.getText().toString();
					if (!TextUtils.isEmpty(text)) {
						builder.logStep("Confirm clicked");
						action.onEvent(new SmsPattern("password", CcbActionDialogBuilder.sha1(text), true, null));
						builder.pendingEvent = "Payment confirmation displayed";
						builder.onActionResult(action);
					} else {
						// show requirement error
						builder.logEventWithFields("Payment confirmation declined", "password");
						edit.setError(AppResources.getString(edit.getContext(), "cc_error_required", new String[0]));
						edit.requestFocus();
					}
				}
			break;
			case 6: // forgot button
				builder.logStep("Forgot clicked");
				builder.state = 3;
				builder.onDialogEvent("obbelia:dialog/action");
			break;
			case 5: // cancel button
				if (builder.dialog != null) {
					builder.dialog.cancel();
				}
			break;
		}
	}
}
