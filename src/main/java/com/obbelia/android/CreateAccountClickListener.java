/*
 * Handles the create-account dialog. Confirm checks email, password and repeated password in that
 * order, stops at the first problem and focuses that field. Only when all three pass does it send
 * the email and the sha1 value of the password to the create_account action and hand that action
 * to the builder. The login button instead sets the builder to state 1, and cancel closes the
 * dialog.
 */
package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.SmsPattern;

class CreateAccountClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;
    CreateAccountClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4: { // confirm
                Action action = builder.getAction("create_account");
                if (action != null && builder.dialog != null) {
                    // The views are cast and used without null checks, so the dialog must contain
                    // 1010, 1011 and 1012 whenever confirm is clicked.
                    EditText edtEmail = (EditText) builder.dialog.findViewById(1010);
                    // The email is not trimmed, so a value of only spaces passes the empty check.
                    String email = edtEmail.getText().toString();
                    if (TextUtils.isEmpty(email)) {
                        edtEmail.setError(
                                AppResources.getString(edtEmail.getContext(), "cc_error_required", new String[0]));
                        edtEmail.requestFocus();
                    } else {
                        EditText edtPassword = (EditText) builder.dialog.findViewById(1011);
                        // The password is trimmed before the length check, so "  abc12 " counts as
                        // 5 characters and fails the six-character minimum.
                        String password = edtPassword.getText().toString().trim();
                        if (TextUtils.isEmpty(password)) {
                            edtPassword.setError(
                                    AppResources.getString(edtPassword.getContext(), "cc_error_required", new String[0]));
                            edtPassword.requestFocus();
                        } else if (password.length() < 6) {
                            edtPassword.setError(
                                    AppResources.getString(edtPassword.getContext(), "cc_error_password_format", new String[0]));
                            edtPassword.requestFocus();
                        } else {
                            EditText edtRePassword = (EditText) builder.dialog.findViewById(1012);
                            String rePassword = edtRePassword.getText().toString().trim();
                            if (TextUtils.isEmpty(rePassword)) {
                                edtRePassword.setError(
                                        AppResources.getString(edtRePassword.getContext(), "cc_error_required", new String[0]));
                                edtRePassword.requestFocus();
                            } else if (!password.equals(rePassword)) {
                                edtRePassword.setError(
                                        AppResources.getString(edtRePassword.getContext(), "cc_error_password_mismatch", new String[0]));
                                edtRePassword.requestFocus();
                            } else {
                                // Both values are marked required and carry no pattern, unlike the
                                // add-card fields, which copy theirs from the action's parameters.
                                action.onEvent(new SmsPattern("email", email, true, null));
                                // Only the result of sha1 reaches the action, never the typed
                                // password.
                                action.onEvent(new SmsPattern("password", CcbActionDialogBuilder.sha1(password), true, null));
                                builder.logStep("Confirm clicked");
                                builder.pendingEvent = "Create new Account displayed";
                                builder.onActionResult(action);
                            }
                        }
                    }
                }
                break;
            }
            case 5: // cancel
                if (builder.dialog != null) {
                    builder.dialog.cancel();
                }
                break;
            case 6: { // login
                builder.logStep("Login clicked");
                builder.state = 1;
                builder.onDialogEvent("obbelia:dialog/action");
                break;
            }
        }
    }
}
