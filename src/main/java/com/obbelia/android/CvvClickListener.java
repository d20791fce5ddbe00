/*
 * Handles the cvv re-entry dialog. Confirm requires a cvv that is non-empty and 3 or 4 characters
 * long. It encrypts the cvv with Braintree when a client is available, passes it as card_cvv to
 * the confirm_cvv action and hands that action to the builder. Cancel closes the dialog.
 */
package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.braintreegateway.encryption.Braintree;
import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.SmsPattern;

class CvvClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;
    CvvClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4: { // confirm
                Action action = builder.getAction("confirm_cvv");
                if (action != null && builder.dialog != null) {
                    Braintree braintree = builder.getBraintree();
                    // View 12 is used without a null check, so the dialog must contain it when
                    // confirm is clicked.
                    EditText edtCvv = (EditText) builder.dialog.findViewById(12);
                    String cvv = edtCvv.getText().toString();
                    //validate cvv policy
                    if (TextUtils.isEmpty(cvv)) {
                        edtCvv.setError(AppResources.getString(edtCvv.getContext(), "cc_error_required", new String[0]));
                        edtCvv.requestFocus();
                    } else if (cvv.length() != 3 && cvv.length() != 4) {
                        edtCvv.setError(AppResources.getString(edtCvv.getContext(), "cc_error_cvv_length", new String[0]));
                        edtCvv.requestFocus();
                    } else {
                        //valid, now also do the BT encryption
                        if (braintree != null) {
                            // Encryption comes after the length check, which therefore always
                            // measures the plain value.
                            cvv = braintree.encrypt(cvv);
                        }
                        action.onEvent(new SmsPattern("card_cvv", cvv, true, null));
                        builder.logStep("Confirm clicked");
                        builder.pendingEvent = "Payment cvv displayed";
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
        }
    }
}
