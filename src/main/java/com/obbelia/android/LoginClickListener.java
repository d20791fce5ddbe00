package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obbelia.android.lib.model.PaymentSession;
import com.obbelia.android.lib.model.SmsPattern;

class LoginClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder dialog;
    LoginClickListener(CcbActionDialogBuilder dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4: { // confirm
                PaymentSession action = dialog.getAction("login_account");
                if (action != null && dialog.dialog != null) {
                    EditText edtEmail = (EditText) dialog.dialog.findViewById(1010);
                    EditText edtPassword = (EditText) dialog.dialog.findViewById(1011);
                    String email = edtEmail.getText().toString();
                    String password = edtPassword.getText().toString();
                    if (TextUtils.isEmpty(email)) {
                        edtEmail.setError(
                                AppResources.getString(edtEmail.getContext(), "cc_error_required", new String[0]));
                        edtEmail.requestFocus();
                    } else if (TextUtils.isEmpty(password)) {
                        edtPassword.setError(
                                AppResources.getString(edtPassword.getContext(), "cc_error_required", new String[0]));
                        edtPassword.requestFocus();
                    } else {
                        dialog.logStep("Confirm clicked");
                        action.onEvent(new SmsPattern("email", email, true, null));
                        action.onEvent(new SmsPattern("password", CcbActionDialogBuilder.sha1(password), true, null));
                        dialog.pendingEvent = "Login view displayed";
                        dialog.onActionResult(action);
                    }
                }
                break;
            }
            case 5: // cancel
                if (dialog.dialog != null) {
                    dialog.dialog.cancel();
                }
                break;
            case 6: { // forgot password
                dialog.logStep("Forgot clicked");
                dialog.state = 3;
                dialog.onError("obbelia:dialog/action");
                break;
            }
        }
    }
}
