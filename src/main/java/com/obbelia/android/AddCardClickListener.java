/*
 * Handles the buttons of the add-card dialog. On confirm it walks a fixed list of card and address
 * fields, and for each one the confirm HttpAction declares it reads the value, validates it
 * through the builder, encrypts card data with Braintree and feeds the value to the action with
 * onEvent. Only when no field failed does it hand the action back to the builder; otherwise it
 * logs the failing tags. The builder's validate methods take a flag that says whether the field
 * may grab focus, so only the first failing field is focused. Values go to the action as they are
 * checked, so a failed confirm has already passed its valid fields.
 */
package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.braintreegateway.encryption.Braintree;
import com.obbelia.android.lib.model.HttpAction;
import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.SmsPattern;

class AddCardClickListener implements View.OnClickListener {
    /**
     * Shared builder that owns the dialog, its actions, parameters, state and logging; each
     * listener here only reads views and calls back into it.
     */
    final CcbActionDialogBuilder builder;
    AddCardClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4: { // confirm
                Action action = builder.getAction("confirm");
                if (action != null && builder.dialog != null) {
                    // Only an HttpAction can supply per-field parameters, so a confirm action of
                    // any other type is left untouched and nothing happens.
                    if (action instanceof HttpAction) {
                        // tags, ids and encrypt are parallel arrays indexed together, so a new
                        // field needs an entry at the same position in each. Both zip tags read
                        // the same view 1007. A tag whose parameter the action doesn't declare is
                        // skipped entirely.
                        String[] tags = {
                                "card_holder_name",
                                "card_number",
                                "card_expiration_date",
                                "card_cvv",
                                "card_holder_state",
                                "card_holder_zip",
                                "card_holder_zip_numeric",
                                "card_holder_city",
                                "card_holder_address"
                        };
                        // view ids matching the tags above
                        int[] ids = {
                                1001,
                                1002,
                                1003,
                                1004,
                                1005,
                                1007,
                                1007,
                                1006,
                                1008
                        };
                        //should encrypt with braintree
                        boolean[] encrypt = {true, true, true, true, false, false, false, false, false};
                        // When this is null, card fields are sent to the action without
                        // encryption.
                        Braintree braintree = builder.getBraintree();
                        // hasError gathers failures across all fields so every invalid field gets
                        // marked. errorText lists their tags with trailing spaces for the decline
                        // log, e.g. "card_number card_cvv ".
                        boolean hasError = false;
                        String errorText = "";
                        for (int i = 0, len = tags.length; i < len; i++) {
                            SmsPattern param = ((HttpAction) action).getParam(tags[i]);
                            if (param != null) {
                                TextView edtText = (TextView) builder.dialog.findViewById(ids[i]);
                                String text = "";
                                boolean skip = false;
                                // The state entry takes its value from the builder's __state__
                                // parameter, not from the view text.
                                if (ids[i] == 1005) {
                                    text = builder.getParam("__state__");
                                    //if no state was chosen, the remaining fields are not checked
                                    if (text != null && text.equals("")) {
                                        // This leaves the for loop, so zip, city and address are
                                        // neither validated nor passed to the action, and only
                                        // earlier failures decide the outcome.
                                        break;
                                    }
                                } else {
                                    if (edtText != null) {
                                        text = edtText.getText().toString();
                                    }
                                }
                                // 1002 card number, 1003 expiration date, 1004 cvv
                                if (TextUtils.isEmpty(text) && (ids[i] != 1003 && ids[i] != 1002 && ids[i] != 1004)) {
                                    if (!param.isRequired()) {
                                        //include it automatically
                                        action.onEvent(new SmsPattern(tags[i], null, false, param.getPattern()));
                                        continue;
                                    } else {
                                        //field is required
                                        if (edtText != null) {
                                            edtText.setError(AppResources.getString(edtText.getContext(), "cc_error_required", new String[0]));
                                            if (!hasError) {
                                                // Only the first failing field takes focus; later
                                                // ones just show their error.
                                                edtText.requestFocus();
                                            }
                                        }
                                        hasError = true;
                                        errorText += tags[i] + " ";
                                    }
                                } else {
                                    if (ids[i] == 1003) {
                                        // The second argument is !hasError, so the validator may
                                        // move focus only when no earlier field has failed.
                                        if (!builder.validateExpiry(edtText, !hasError)) {
                                            //if expiration date is not valid, it will show the error
                                            hasError = true;
                                            errorText += tags[i] + " ";
                                            // skip keeps a field that already failed its own
                                            // validator from a second, regex error. Its value is
                                            // still passed to the action below.
                                            skip = true;
                                        }
                                    } else if (ids[i] == 1002) {
                                        if (!builder.validateCardNumber(edtText, !hasError)) {
                                            hasError = true;
                                            errorText += tags[i] + " ";
                                            skip = true;
                                        } else {
                                            // Only the value sent loses its spaces, e.g. "4111
                                            // 1111 1111 1111" becomes "4111111111111111". The
                                            // regex check below reads the view itself, so it still
                                            // sees the spaces.
                                            text = text.replace(" ", "");
                                        }
                                    }
                                    else if (ids[i] == 1004) {
                                        if (!builder.validateCvv(edtText, !hasError)) {
                                            hasError = true;
                                            errorText += tags[i] + " ";
                                            skip = true;
                                        }
                                    }
                                    if (!skip) {
                                        if (!builder.validateRegex(edtText, param.getPattern(), !hasError)) {
                                            hasError = true;
                                            errorText += tags[i] + " ";
                                        }
                                    }
                                    // Encryption runs after every check, so the validators always
                                    // see plain text. Per the encrypt array this covers holder
                                    // name, number, expiry and cvv.
                                    if (encrypt[i] && braintree != null) {
                                        text = braintree.encrypt(text);
                                    }
                                    //add the text to the action
                                    action.onEvent(new SmsPattern(tags[i], text, param.isRequired(), param.getPattern()));
                                }
                            }
                        }
                        if (!hasError) {
                            //everything is valid
                            builder.logStep("Confirm clicked");
                            // As in the other confirm listeners, pendingEvent is set just before
                            // the action is handed to the builder.
                            builder.pendingEvent = "Add card displayed";
                            builder.onActionResult(action);

                        } else {
                            //log which fields failed
                            builder.logEventWithFields("Add card declined", errorText);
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
            // The state view uses this listener too, and its clicks only forward a dialog event to
            // the builder.
            case 1005: // state selector
                builder.onDialogEvent("obbelia:dialog/state");
                break;
        }
    }
}
