package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obbelia.android.lib.model.PaymentSession;
import com.obbelia.android.lib.model.SmsPattern;

class RecoverPasswordClickListener implements View.OnClickListener {
	final CcbActionDialogBuilder dialog;

	RecoverPasswordClickListener(CcbActionDialogBuilder dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case 4: // action button
				PaymentSession action = dialog.getAction("recover_password");
				if (action != null && dialog.dialog != null) {
					EditText edit = (EditText) dialog.dialog.findViewById(12);
					String text = edit.getText().toString();
					if (!TextUtils.isEmpty(text)) {
						dialog.logStep("Confirm clicked");
						action.onEvent(new SmsPattern("email", text, true, null));
						dialog.pendingEvent = "Forgot view displayed";
						dialog.onActionResult(action);
					} else {
						// show requirement error
						dialog.logEventWithFields("Forgot failed", "email");
						edit.setError(AppResources.getString(edit.getContext(), "cc_error_required", new String[0]));
						edit.requestFocus();
					}
				}
			break;
			case 5: // cancel button
				if (dialog.dialog != null) {
					dialog.dialog.cancel();
				}
			break;
		}
	}
}
