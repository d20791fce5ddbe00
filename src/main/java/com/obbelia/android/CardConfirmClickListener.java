package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obbelia.android.lib.model.PaymentSession;
import com.obbelia.android.lib.model.SmsPattern;

class CardConfirmClickListener implements View.OnClickListener {
	final CcbActionDialogBuilder dialog;

	CardConfirmClickListener(CcbActionDialogBuilder dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case 4: // action button
				PaymentSession action = dialog.getAction("confirm_new_card");
				if (action != null && dialog.dialog != null) {
					EditText edit = (EditText) dialog.dialog.findViewById(12);
					String text = edit.getText().toString();
					if (!TextUtils.isEmpty(text)) {
						dialog.logStep("Confirm clicked");
						action.onEvent(new SmsPattern("password", CcbActionDialogBuilder.sha1(text), true, null));
						dialog.pendingEvent = "Payment confirmation displayed";
						dialog.onActionResult(action);
					} else {
						// show requirement error
						dialog.logEventWithFields("Payment confirmation declined", "password");
						edit.setError(AppResources.getString(edit.getContext(), "cc_error_required", new String[0]));
						edit.requestFocus();
					}
				}
			break;
			case 6: // forgot button
				dialog.logStep("Forgot clicked");
				dialog.state = 3;
				dialog.onError("obbelia:dialog/action");
			break;
			case 5: // cancel button
				if (dialog.dialog != null) {
					dialog.dialog.cancel();
				}
			break;
		}
	}
}
