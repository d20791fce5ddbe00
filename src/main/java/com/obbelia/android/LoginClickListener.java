/*
 * Handles the login dialog. Confirm requires a non-empty email and password and focuses the first
 * empty one. It then sends the email and the sha1 value of the password to the login_account
 * action and hands that action to the builder. Forgot password sets the builder to state 3; cancel
 * closes the dialog.
 */
package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.SmsPattern;

class LoginClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;
    LoginClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4: { // confirm
                Action action = builder.getAction("login_account");
                if (action != null && builder.dialog != null) {
                    // Both views are looked up and used without null checks, so the dialog must
                    // contain 1010 and 1011.
                    EditText edtEmail = (EditText) builder.dialog.findViewById(1010);
                    EditText edtPassword = (EditText) builder.dialog.findViewById(1011);
                    String email = edtEmail.getText().toString();
                    // Unlike the create-account dialog, the password is not trimmed here, so
                    // surrounding spaces become part of the value given to sha1.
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
                        builder.logStep("Confirm clicked");
                        action.onEvent(new SmsPattern("email", email, true, null));
                        action.onEvent(new SmsPattern("password", CcbActionDialogBuilder.sha1(password), true, null));
                        builder.pendingEvent = "Login view displayed";
                        builder.onActionResult(action);
                    }
                }
                break;
            }
            case 5: // cancel
                if (builder.dialog != null) {
                    builder.dialog.cancel();
                }
                break;
            case 6: { // forgot password
                builder.logStep("Forgot clicked");
                builder.state = 3;
                builder.onDialogEvent("obbelia:dialog/action");
                break;
            }
        }
    }
}
