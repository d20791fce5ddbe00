/*
 * Builds and runs a set of card-payment dialogs: payment confirmation, card entry, CVV check,
 * login, password confirm and recovery, account creation, an option list, a success screen and a
 * legal-text screen. createDialog and showDialog pick the screen the same way: a "__success__"
 * param comes first, then the numeric state, then the dialog name when state is 0. The dialog that
 * was built is kept so that putParam can update the card form's address fields when the
 * "__state__" param changes. getExtras and the Bundle constructor carry the name, state, params,
 * footer data and actions across a save and restore. View events go to Statistics once per change,
 * and onActionSucceeded or onActionFailed reports the outcome of a pending event.
 */
package com.obbelia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbelia.android.lib.model.ActionFactory;
import com.obbelia.android.lib.model.HttpAction;
import com.obbelia.android.lib.model.PaymentService;
import com.obbelia.android.lib.model.Action;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance carries a whole flow of screens. The click listener fields below are each
 * constructed with this builder, and the layout code refers to views by fixed numeric ids, so
 * putParam, the layout methods and addFooter must agree on those ids.
 */
public class CcbActionDialogBuilder extends BasePaymentType {

    /**
     * Selects the screen while state is 0 and is reported as "view" by logEventWithFields. It is
     * dereferenced without a null check in createDialog and showDialog, so it must be set when
     * either is called.
     */
    String dialogName;
    /**
     * Holds the last event name passed to Statistics by logEvent. A repeat of the same name is
     * skipped. It is saved in getExtras, so a restored builder also skips re-logging the screen it
     * was showing.
     */
    private String displayedName = null;
    /**
     * This is the view event whose outcome is still to be logged. It is consumed by onActionSucceeded
     * or onActionFailed.
     */
    String pendingEvent = null;
    /**
     * Holds the most recent result of createDialog. putParam looks up the card-form views through
     * it, so it stays null, and putParam changes no views, until a dialog has been created.
     */
    Dialog dialog = null;

    /**
     * Maps action names to Action objects. getAction reads it, and the name "confirm" drives which
     * card fields are shown. It stays null when no actions were given or none could be restored.
     */
    private Map actions;
    /**
     * Holds the values used to build the screens, such as "email", "last4digits", "cardType",
     * "price_amount", "price_currency", "__state__" and "__success__". Both constructors leave it
     * non-null, though the restore path takes whatever map the Bundle held.
     */
    HashMap params;
    /**
     * -1 means no icon resource was set, and createPaymentConfirmDialog then falls back to the
     * "cart" drawable.
     */
    private int icon = -1;
    /**
     * 0 shows the screen named by dialogName. Values 1 to 7 select the screens handled in
     * createDialog, in the same order as modeNames. Any other value falls through to the "Unknown
     * dialog" fallback.
     */
    int state = 0;

    /**
     * These three values come from the PaymentService in the first constructor or from extras in
     * the second. addFooter shows a terms link only when footerUrl is non-null, and
     * createHtmlDialog shows footerHtml.
     */
    private String footerText = null;
    String footerUrl = null;
    String footerHtml = null;

    /**
     * Indexed by state, so state 3 reports "password_forgot". logEventWithFields only reads
     * indexes 1 and up, so "main" is never sent.
     */
    private static final String modeNames[] = {
            "main",
            "login",
            "password_confirm",
            "password_forgot",
            "options",
            "card_confirm",
            "create_account",
            "footer_view"
    };

    /**
     * Each listener is built once per builder. Several buttons on different screens share one
     * listener, and the listener tells them apart only through the view it receives.
     */
    protected View.OnClickListener helpListener = new HelpTermsClickListener(this);
    protected View.OnClickListener verifyCvvListener = new CvvClickListener(this);
    protected View.OnClickListener payListener = new SetupClickListener(this);
    protected View.OnClickListener accountListener = new CreateAccountClickListener(this);
    protected View.OnClickListener cardListener = new AddCardClickListener(this);

    // Helper functions
    static boolean isAmexNumber(String number) {
        // Accepts exactly 15 characters that begin with "34" or "37", so "378282246310005" passes
        // and "411111111111111" does not. The characters are not checked to be digits. null
        // returns false instead of throwing.
        return number != null && number.length() == 15 && (number.startsWith("34") || number.startsWith("37"));
    }

    /**
     * Returns the SHA-1 digest of the UTF-8 bytes of s as uppercase hex. If the algorithm or the
     * encoding is unavailable, the stack trace is printed and null is returned. A null s throws
     * NullPointerException at getBytes.
     */
    static String sha1(String s) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");

            byte[] buffer = s.getBytes("UTF-8");

            StringBuilder builder = new StringBuilder();

            digest.update(buffer, 0, buffer.length);

            byte[] digested = digest.digest();

            // "%02X" on a byte prints it as unsigned, with two digits. So byte -1 becomes "FF" and
            // byte 10 becomes "0A", and the 20 digest bytes give a 40-character string.
            for (byte byte_ : digested) {
                builder.append(String.format("%02X", byte_));
            }

            result = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    // Constructors
    public CcbActionDialogBuilder(PaymentService service, String dialogName, Map params, Map actions) {
        // Footer text, URL and legal HTML come from the service here. The Bundle constructor reads
        // the same three values from extras instead, so both paths fill them.
        this.dialogName = dialogName;
        // The caller's actions map is kept as given, not copied, so later changes the caller makes
        // to it are seen by getAction.
        this.actions = actions;
        // params gets its own HashMap even when the argument is null, so getParams never returns
        // null for a builder made this way. The loop copies entries one at a time, so the map
        // object is separate from the caller's while the values themselves are shared.
        this.params = new HashMap();
        this.footerText = service.getFooterLinkText();
        this.footerUrl = service.getFooterLinkUrl();
        this.footerHtml = service.getEnglishLegal();

        if (params != null) {
            for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                this.params.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Rebuilds a builder from a Bundle written by getExtras. Every key read here is one that
     * getExtras writes. Missing ints fall back to -1 for the icon and 0 for the state and the
     * action count.
     */
    public CcbActionDialogBuilder(Context context, PaymentService service, Bundle extras) {
        this.dialogName = extras.getString("com.obbelia.android.key.NAME");
        this.displayedName = extras.getString("com.obbelia.android.key.DISPLAYED");
        this.pendingEvent = extras.getString("com.obbelia.android.key.PENDING");
        this.icon = extras.getInt("com.obbelia.android.key.ICON", -1);
        this.state = extras.getInt("com.obbelia.android.key.STATE", 0);
        // Actions start as null and are only created when at least one action is restored, which
        // keeps getAction returning null for an empty flow.
        this.actions = null;

        // getExtras only writes PARAMS when params is non-null, so the key can be absent. In that
        // case the cast yields null and the block below replaces it with an empty map.
        this.params = (HashMap) extras.getSerializable("com.obbelia.android.key.PARAMS");
        this.footerText = extras.getString("com.obbelia.android.key.FOOTER_TEXT");
        this.footerUrl = extras.getString("com.obbelia.android.key.FOOTER_URL");
        this.footerHtml = extras.getString("com.obbelia.android.key.FOOTER_HTML");

        if (this.params == null) {
            this.params = new HashMap();
        }

        // Reads ACTION_0 up to ACTION_(count-1), matching the order getExtras writes them. With a
        // count of 0 the loop does nothing and actions stays null.
        final int count = extras.getInt("com.obbelia.android.key.ACTION_COUNT", 0);

        for (int i = 0; i < count; i++) {
            Action action = ActionFactory.createAction(context, service, extras.getBundle("com.obbelia.android.key.ACTION_" + i));

            if (action != null) {
                if (this.actions == null) {
                    this.actions = new HashMap();
                }

                // The map is keyed by action.getName() rather than by the key the action had
                // before saving, so getAction("confirm") only works if the restored action names
                // itself "confirm".
                this.actions.put(action.getName(), action);
            } else {
                // An action that cannot be rebuilt is logged and skipped. The remaining actions
                // are still restored, so the map can hold fewer entries than ACTION_COUNT.
                DebugLog.logDebug("Trying to deserialize CCB builder action but it is null");
            }
        }
    }

    // Public data methods
    @Override
    public void setTitle(String title) {
        // Intentionally left empty
    }

    @Override
    public void setIconResource(int resId) {
        // Only a resource id is stored. It is resolved with getDrawable when the payment
        // confirmation is built, and it is saved under the ICON key by getExtras.
        this.icon = resId;
    }

    /**
     * Returns null both when no actions map exists and when the name has no entry, so callers such
     * as createAddCardDialog must handle null.
     */
    final Action getAction(String name) {
        return this.actions != null ? (Action) this.actions.get(name) : null;
    }

    // BasePaymentType overrides
    @Override
    public Dialog createDialog(Context context, DialogFactory factory) {
        // Cleared first so that a name or state with no match reaches the fallback below instead
        // of keeping the previous dialog. putParam reads this same field.
        dialog = null;

        // A "__success__" message overrides any state or name. For example, state 3 plus
        // "__success__" gives the success screen showing that message, not the forgot-password
        // form.
        if (this.params != null && this.params.get("__success__") != null) {
            dialog = createSuccessDialog(context, factory, (String) this.params.get("__success__"));
        } else if (this.state == 0) {
            if (dialogName.equals("select_existing_card") || dialogName.equals("setup_account")) {
                dialog = createPaymentConfirmDialog(context, factory);
            } else if (dialogName.equals("add_credit_card")) {
                dialog = createAddCardDialog(context, factory);
            } else if (dialogName.equals("verify_cvv")) {
                dialog = createVerifyCvvDialog(context, factory);
            }
        } else if (this.state == 1) {
            dialog = createLoginFormDialog(context, factory);
        } else if (this.state == 2) {
            dialog = createPasswordConfirmDialog(context, factory);
        } else if (this.state == 3) {
            dialog = createForgotPasswordDialog(context, factory);
        } else if (this.state == 4) {
            dialog = createChangeOptionsDialog(context, factory);
        } else if (this.state == 5) {
            dialog = createCardConfirmDialog(context, factory);
        } else if (this.state == 6) {
            dialog = createNewAccountDialog(context, factory);
        } else if (this.state == 7) {
            dialog = createHtmlDialog(context, factory);
        }

        // The fallback shows the name and state that found no match. For example, name
        // "verify_cvv" with state 9 shows "Unknown dialog: verify_cvv/9", with a
        // CancelClickListener on its button.
        if (dialog == null) {
            DebugLog.logInfo("CcbActionDialogBuilder.createDialog() : dialog's name '" + this.dialogName + "'/" + Integer.toString(this.state) + " isn't found");
            dialog = factory.createOkDialog("Unknown dialog: " + this.dialogName + "/" + Integer.toString(this.state), new CancelClickListener(this));
        }

        if (dialog != null) {
            // Dialog.setOnCancelListener replaces any cancel listener already set on the dialog,
            // so this listener is the one in effect for every screen returned here.
            dialog.setOnCancelListener(new CardDialogCancelListener(this));
        }

        return dialog;
    }

    @Override
    public void showDialog(Context context, Dialog dialog, DialogFactory factory) {
        // Uses the same branch order as createDialog, so each on*Shown hook pairs with the screen
        // that was built. States 1, 2 and 5 all log "Login view displayed", so moving between them
        // logs once because logEvent skips repeats. States 4 and 7 log nothing.
        if (this.params != null && this.params.get("__success__") != null) {
            logEvent("Payment successful displayed");
            onSuccessShown(context, dialog, factory);
        } else if (this.state == 0) {
            if (dialogName.equals("select_existing_card") || dialogName.equals("setup_account")) {
                logEvent("Payment dialog displayed");
                onPaymentConfirmShown(context, dialog, factory);
            } else if (dialogName.equals("add_credit_card")) {
                logEvent("Add card displayed");
                onAddCardShown(context, dialog, factory);
            } else if (dialogName.equals("verify_cvv")) {
                logEvent("Payment cvv displayed");
                onVerifyCvvShown(context, dialog, factory);
            }
        } else if (this.state == 1) {
            logEvent("Login view displayed");
            onLoginFormShown(context, dialog, factory);
        } else if (this.state == 2) {
            logEvent("Login view displayed");
            onPasswordConfirmShown(context, dialog, factory);
        } else if (this.state == 3) {
            logEvent("Forgot view displayed");
            onForgotShown(context, dialog, factory);
        } else if (this.state == 4) {
            onChangeOptionsShown(context, dialog, factory);
        } else if (this.state == 5) {
            logEvent("Login view displayed");
            onCardConfirmShown(context, dialog, factory);
        } else if (this.state == 6) {
            logEvent("Create new Account displayed");
            onNewAccountShown(context, dialog, factory);
        } else if (this.state == 7) {
            onHtmlShown(context, dialog, factory);
        }

    }

    @Override
    public Map getParams() {
        return this.params;
    }

    @Override
    public void putParam(String key, String value) {
        // The superclass call runs first. The view updates below apply only to the "__state__"
        // key, and only after createDialog has stored a dialog.
        super.putParam(key, value);

        if (key != null && key.equals("__state__") && this.dialog != null) {
            // Ids 1005 to 1008 are the state button, city, zip and address views that
            // createAddCardDialog creates. On any other screen findViewById returns null and each
            // null check skips that view.
            Button stateButton = (Button) this.dialog.findViewById(1005);
            AutoCompleteTextView cityView = (AutoCompleteTextView) this.dialog.findViewById(1006);
            Action confirmAction = getAction("confirm");

            // The state button is updated even when createAddCardDialog hid it because the action
            // has no "card_holder_state" param, which keeps its label in step with the param.
            if (stateButton != null) {
                // An empty or null state code is shown as "N/A", the same label createAddCardDialog
                // uses.
                stateButton.setText(TextUtils.isEmpty(value) ? "N/A" : value);
            }

            if (cityView != null) {
                // For an empty or null code the adapter is set to null. This drops suggestions
                // left from a previously chosen state, and it also happens when UsState.findByCode
                // finds no match or the state has no city list.
                UsState usState = value != null && value.length() > 0 ? UsState.findByCode(value) : null;

                cityView.setAdapter(usState != null && usState.cities != null ? new ArrayAdapter<String>(this.dialog.getContext(), android.R.layout.simple_dropdown_item_1line, usState.cities) : null);
            }

            EditText zipView = (EditText) this.dialog.findViewById(1007);

            // The zip field only changes visibility when the confirm action asks for a zip or a
            // numeric zip. It uses INVISIBLE rather than GONE so that it keeps its half of the row
            // it shares with the state button.
            if (zipView != null && confirmAction != null && (((HttpAction) confirmAction).getParam("card_holder_zip") != null || ((HttpAction) confirmAction).getParam("card_holder_zip_numeric") != null)) {
                zipView.setVisibility(TextUtils.isEmpty(value) ? View.INVISIBLE : View.VISIBLE);
            }

            cityView = (AutoCompleteTextView) this.dialog.findViewById(1006);

            // The city and address fields collapse with GONE when no state is chosen, mirroring
            // the checks createAddCardDialog applies when the form is first built. Each one only
            // changes when the confirm action asks for it.
            if (cityView != null && confirmAction != null && ((HttpAction) confirmAction).getParam("card_holder_city") != null) {
                cityView.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
            }

            EditText addressView = (EditText) this.dialog.findViewById(1008);

            if (addressView != null && confirmAction != null && ((HttpAction) confirmAction).getParam("card_holder_address") != null) {
                addressView.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public Bundle getExtras() {
        // Writes every value the Bundle constructor reads, under the same keys, plus an "ATYPE"
        // marker of "CCB". The dialog itself and the listeners are not saved. They are rebuilt by
        // createDialog after a restore.
        Bundle extras = new Bundle();

        extras.putString("com.obbelia.android.key.ATYPE", "CCB");
        extras.putString("com.obbelia.android.key.NAME", dialogName);
        extras.putString("com.obbelia.android.key.DISPLAYED", this.displayedName);
        extras.putString("com.obbelia.android.key.PENDING", this.pendingEvent);
        extras.putInt("com.obbelia.android.key.STATE", this.state);
        extras.putInt("com.obbelia.android.key.ICON", this.icon);
        extras.putString("com.obbelia.android.key.FOOTER_TEXT", this.footerText);
        extras.putString("com.obbelia.android.key.FOOTER_URL", this.footerUrl);
        extras.putString("com.obbelia.android.key.FOOTER_HTML", this.footerHtml);

        // PARAMS is omitted when params is null. The restoring constructor treats that as an empty
        // map.
        if (this.params != null) {
            extras.putSerializable("com.obbelia.android.key.PARAMS", this.params);
        }

        // Actions are written as ACTION_0, ACTION_1 and so on in the map's iteration order, and
        // the count is written after the loop. For example, two actions give ACTION_0, ACTION_1
        // and ACTION_COUNT 2. The order does not matter because the restore keys each action by
        // its name.
        int count = 0;

        if (this.actions != null) {
            for (Iterator it = this.actions.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                extras.putBundle("com.obbelia.android.key.ACTION_" + count, ((Action) entry.getValue()).toBundle());
                count++;
            }
        }

        extras.putInt("com.obbelia.android.key.ACTION_COUNT", count);

        return extras;
    }

    /**
     * Builds a single-field numeric input dialog. The cancel button appears only when
     * factory.isLargeScreen() is true; otherwise null is passed as the negative label. No neutral
     * button and no prefilled text are passed.
     */
    private Dialog createVerifyCvvDialog(final Context context, final DialogFactory factory) {
        View.OnClickListener listener = this.verifyCvvListener;
        String title = AppResources.getString(context, "cc_verify_ccv_title");
        String subtitle = null;
        String text = AppResources.getString(context, "cc_verify_ccv");
        int cvvInputType = InputType.TYPE_CLASS_NUMBER;
        String positive = AppResources.getString(context, "cc_verify_ccv_confirm_action");
        String neutral = null;
        String negative = factory.isLargeScreen() ? AppResources.getString(context, "cancel") : null;

        return factory.createInputDialog(title, subtitle, null, text, cvvInputType, positive, neutral, negative, listener);
    }

    private void onVerifyCvvShown(Context context, Dialog dialog, DialogFactory factory) {
    }

    /**
     * Shows footerHtml in a web view with only a "back" button. The text is the service's English
     * legal text, or the value restored from extras.
     */
    private Dialog createHtmlDialog(Context context, DialogFactory factory) {
        CancelActionClickListener onClickListener = new CancelActionClickListener(this);
        String neutral = null;
        String negative = null;
        String positive = AppResources.getString(context, "back");
        String text = this.footerHtml;

        // The array order is positive, neutral, negative. The neutral and negative slots are null,
        // so only the positive button has a label.
        String[] buttons = new String[]{positive, neutral, negative};
        return factory.createWebViewDialog(text, buttons, onClickListener);
    }

    private void onHtmlShown(Context context, Dialog dialog, DialogFactory factory) {
    }

    /**
     * Builds a centred title (id 1000), the message (id 1) and a 70 dp "done" button (id 4)
     * stacked top to bottom. The footer hangs below the button. The button's FinishClickListener
     * is the only click handler set.
     */
    private Dialog createSuccessDialog(Context context, DialogFactory factory, String message) {
        FinishClickListener listener = new FinishClickListener(this);
        Dialog dialog = factory.createBaseDialog();
        RelativeLayout layout = new RelativeLayout(context);

        // Margins of 12 dp on three sides and 10 dp at the bottom, with weight 1. The same root
        // layout block is repeated in each hand-built screen in this file.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 10));

        layout.setLayoutParams(params);

        TextView title = factory.createTitleView(true);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, AppResources.dpToPx(context, 15), 0, 0);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        title.setLayoutParams(titleParams);
        // Ids must be set before the later RelativeLayout rules can refer to them: the message
        // sits BELOW 1000, the button sits BELOW 1, and addFooter anchors to 4.
        title.setId(1000);
        title.setText(AppResources.getString(context, "cc_pay_done_title"));
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(title);

        TextView explain = factory.getMessageView();
        RelativeLayout.LayoutParams explainParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        explainParams.setMargins(0, AppResources.dpToPx(context, 15), 0, 0);
        explainParams.addRule(RelativeLayout.BELOW, 1000);
        explainParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        explainParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        explain.setLayoutParams(explainParams);
        explain.setId(1);
        explain.setText(message);
        explain.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(explain);

        Button doneButton = factory.getPrimaryButton();
        RelativeLayout.LayoutParams doneButtonParams = new RelativeLayout.LayoutParams(AppResources.dpToPx(context, 70), LayoutParams.WRAP_CONTENT);
        doneButtonParams.setMargins(0, AppResources.dpToPx(context, 20), 0, 0);
        doneButtonParams.addRule(RelativeLayout.BELOW, 1);
        doneButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        doneButton.setLayoutParams(doneButtonParams);
        doneButton.setOnClickListener(listener);
        doneButton.setId(4);
        doneButton.setText(AppResources.getString(context, "cc_pay_done_action"));
        layout.addView(doneButton);

        // Anchoring the footer to id 4 places the separator and the help links under the done
        // button.
        addFooter(context, factory, layout, 4, true);

        factory.wrapInDialog(dialog, false, layout);

        return dialog;
    }

    private void onSuccessShown(Context context, Dialog dialog, DialogFactory factory) {
    }

    /**
     * This is identical to createPasswordConfirmDialog except for the click listener, which
     * decides what the confirmation does.
     */
    private Dialog createCardConfirmDialog(final Context context, final DialogFactory factory) {
        // The subtitle shows the "email" param, or nothing if it is missing. The neutral button
        // offers password recovery.
        CardConfirmClickListener listener = new CardConfirmClickListener(this);
        String title = AppResources.getString(context, "cc_password_confirm_title");
        String subtitle = this.params != null ? (String) this.params.get("email") : null;
        String passwordText = AppResources.getString(context, "cc_password");
        int passwordInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        String positive = AppResources.getString(context, "cc_password_confirm_action");
        String neutral = AppResources.getString(context, "cc_password_forgot");
        String negative = factory.isLargeScreen() ? AppResources.getString(context, "cancel") : null;

        return factory.createInputDialog(title, subtitle, null, passwordText, passwordInputType, positive, neutral, negative, listener);
    }

    private void onCardConfirmShown(Context context, Dialog dialog, DialogFactory factory) {
    }

    private Dialog createPasswordConfirmDialog(final Context context, final DialogFactory factory) {
        // The third argument to createInputDialog, the initial text, is null, so the password
        // field starts empty and "cc_password" serves only as its hint.
        PasswordConfirmClickListener listener = new PasswordConfirmClickListener(this);
        String title = AppResources.getString(context, "cc_password_confirm_title");
        // The subtitle is the stored "email" param and is null when no email was recorded.
        // createCardConfirmDialog derives its subtitle the same way.
        String subtitle = this.params != null ? (String) this.params.get("email") : null;
        String passwordText = AppResources.getString(context, "cc_password");
        int passwordInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        String positive = AppResources.getString(context, "cc_password_confirm_action");
        String neutral = AppResources.getString(context, "cc_password_forgot");
        String negative = factory.isLargeScreen() ? AppResources.getString(context, "cancel") : null;

        return factory.createInputDialog(title, subtitle, null, passwordText, passwordInputType, positive, neutral, negative, listener);
    }

    private void onPasswordConfirmShown(Context context, Dialog dialog, DialogFactory factory) {
    }

    private Dialog createForgotPasswordDialog(final Context context, final DialogFactory factory) {
        RecoverPasswordClickListener listener = new RecoverPasswordClickListener(this);
        String title = AppResources.getString(context, "cc_password_recover_title");
        String subtitle = null;
        // Unlike the password screens, the known email is passed as the field's initial text, so
        // the user only needs to confirm it, while "cc_email" remains the hint.
        String text = this.params != null ? (String) this.params.get("email") : null;
        String emailHint = AppResources.getString(context, "cc_email");
        int emailInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        String positive = AppResources.getString(context, "cc_password_recover_action");
        String neutral = null;
        String negative = factory.isLargeScreen() ? AppResources.getString(context, "cancel") : null;

        return factory.createInputDialog(title, subtitle, text, emailHint, emailInputType, positive, neutral, negative, listener);
    }

    private void onForgotShown(Context context, Dialog dialog, DialogFactory factory) {
    }

    private Dialog createChangeOptionsDialog(Context context, DialogFactory factory) {
        // The positions passed to ChoiceClickListener follow this order: 0 changes the card, 1
        // changes the account, 2 creates an account. Reordering these entries changes what each
        // choice does.
        String[] titles = new String[] {
                AppResources.getString(context, "cc_option_change_card"),
                AppResources.getString(context, "cc_option_change_account"),
                AppResources.getString(context, "cc_option_create_account")
        };
        String[] subtitles = new String[] { null, null, null };

        // -1 leaves no item checked at first. This screen is built with AlertDialog.Builder rather
        // than the factory, so it has none of the footer or margins the other screens get.
        final Dialog dialog = new AlertDialog.Builder(context)
                .setSingleChoiceItems(new ChoiceListAdapter(context, titles, subtitles), -1, new ChoiceClickListener(this))
                .setOnCancelListener(new OptionsDialogCancelListener(this)).create();

        // Window features must be requested before content is installed. AlertDialog installs its
        // content when it is first shown, so this call works between create() and show().
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    private void onChangeOptionsShown(final Context context, Dialog dialog, DialogFactory factory) {
    }

    /**
     * Builds the email field (1010), the password field (1011), a confirm button (4), a cancel
     * button (5) on large screens only, and a "forgot" link (6), all sharing one
     * LoginClickListener.
     */
    private Dialog createLoginFormDialog(Context context, DialogFactory factory) {
        LoginClickListener listener = new LoginClickListener(this);

        Dialog dialog = factory.createBaseDialog();
        RelativeLayout layout = new RelativeLayout(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 10));

        layout.setLayoutParams(params);

        TextView title = factory.createTitleView(false);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, AppResources.dpToPx(context, 4), 0, 0);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        title.setLayoutParams(titleParams);
        title.setId(1000);
        title.setText(AppResources.getString(context, "cc_login_title"));
        layout.addView(title);

        EditText emailText = factory.getEditField();
        RelativeLayout.LayoutParams emailParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        emailParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
        emailParams.addRule(RelativeLayout.BELOW, 1000);
        emailParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        emailParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        emailText.setHint(AppResources.getString(context, "cc_email"));
        emailText.setId(1010);
        emailText.setLayoutParams(emailParams);
        emailText.setSingleLine(true);
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailText);

        EditText passwordText = factory.getEditField();
        RelativeLayout.LayoutParams passwordTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        passwordTextParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
        passwordTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        passwordTextParams.addRule(RelativeLayout.BELOW, 1010);
        passwordTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        passwordText.setHint(AppResources.getString(context, "cc_password"));
        passwordText.setId(1011);
        passwordText.setLayoutParams(passwordTextParams);
        passwordText.setSingleLine(true);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordText);

        Button confirmButton = factory.getPrimaryButton();
        RelativeLayout.LayoutParams confirmButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        confirmButtonParams.setMargins(0, AppResources.dpToPx(context, 20), 0, 0);
        confirmButtonParams.addRule(RelativeLayout.BELOW, 1011);
        confirmButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        confirmButton.setLayoutParams(confirmButtonParams);
        // The confirm, cancel and forgot buttons all use the same listener. Only their ids, 4, 5
        // and 6, tell them apart, so changing those ids affects what a click does.
        confirmButton.setOnClickListener(listener);
        confirmButton.setId(4);
        confirmButton.setText(AppResources.getString(context, "confirm"));
        layout.addView(confirmButton);

        if (factory.isLargeScreen()) {
            Button cancelButton = factory.getSecondaryButton();
            RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            cancelButtonParams.setMargins(0, AppResources.dpToPx(context, 20), AppResources.dpToPx(context, 10), 0);
            // The cancel button sits to the left of confirm (LEFT_OF 4), with a 10 dp right margin
            // keeping a gap between the two buttons.
            cancelButtonParams.addRule(RelativeLayout.LEFT_OF, 4);
            cancelButtonParams.addRule(RelativeLayout.BELOW, 1011);
            cancelButton.setLayoutParams(cancelButtonParams);
            cancelButton.setOnClickListener(listener);
            cancelButton.setId(5);
            cancelButton.setText(AppResources.getString(context, "cancel"));
            layout.addView(cancelButton);
        }

        Button forgotButton = factory.createEmptyButton();
        RelativeLayout.LayoutParams forgotButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        forgotButtonParams.setMargins(0, AppResources.dpToPx(context, 12), 0, 0);
        // Aligning to the baseline of id 4 keeps the "forgot" link level with the confirm button
        // on the left edge.
        forgotButtonParams.addRule(RelativeLayout.ALIGN_BASELINE, 4);
        forgotButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        forgotButton.setLayoutParams(forgotButtonParams);
        forgotButton.setText(AppResources.getString(context, "cc_password_forgot"));
        forgotButton.setId(6);
        forgotButton.setOnClickListener(listener);
        layout.addView(forgotButton);

        addFooter(context, factory, layout, 4, true);

        factory.wrapInDialog(dialog, false, layout);

        return dialog;
    }

    private void onLoginFormShown(final Context context, Dialog dialog, DialogFactory factory) {
    }

    /**
     * Reads the last four digits, the card type and the price from params. Any of them may be
     * missing, and each missing value changes the text or behaviour shown below.
     */
    private Dialog createPaymentConfirmDialog(final Context context, final DialogFactory factory) {
        String lastDigits = this.params != null ? (String) this.params.get("last4digits") : null;
        String cardType = this.params != null ? (String) this.params.get("cardType") : null;
        String priceAmount = this.params != null ? (String) this.params.get("price_amount") : null;
        String priceCurrency = this.params != null ? (String) this.params.get("price_currency") : null;

        Dialog dialog = factory.createBaseDialog();
        RelativeLayout layout = new RelativeLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

        params.setMargins(AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 10));

        layout.setLayoutParams(params);

        // The null is replaced with "" so that the TextUtils.isEmpty checks below cover both the
        // missing and the empty case.
        if (lastDigits == null) {
            lastDigits = "";
        }

        // The button with id 7 is added but set to GONE. It takes no space while still acting as
        // the top anchor that the cart icon is placed BELOW.
        Button lastDigitsButton = factory.createLinkButton();
        RelativeLayout.LayoutParams lastDigitsButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lastDigitsButtonParams.bottomMargin = AppResources.dpToPx(context, 10);
        lastDigitsButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lastDigitsButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lastDigitsButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lastDigitsButton.setLayoutParams(lastDigitsButtonParams);
        lastDigitsButton.setId(7);
        lastDigitsButton.setVisibility(View.GONE);
        lastDigitsButton.setOnClickListener(this.payListener);
        layout.addView(lastDigitsButton);

        ImageView cartView = new ImageView(context);

        RelativeLayout.LayoutParams cartParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cartParams.addRule(RelativeLayout.BELOW, 7);
        cartParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cartView.setId(10);
        cartParams.setMargins(0, AppResources.dpToPx(context, 2), AppResources.dpToPx(context, 12), 0);
        cartView.setLayoutParams(cartParams);
        // -1 means no icon was set through setIconResource, so the default "cart" drawable is
        // used.
        cartView.setImageDrawable(icon != -1 ? context.getResources().getDrawable(icon) : AppResources.getDrawable(context, "cart"));
        layout.addView(cartView);

        TextView title = factory.createTitleView(true);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_TOP, 10);
        titleParams.addRule(RelativeLayout.RIGHT_OF, 10);
        titleParams.setMargins(0, 0, 0, 0);
        title.setLayoutParams(titleParams);
        title.setId(8);
        // With an amount of "4.99" and a currency of "USD", the title receives "4.99 USD". If
        // either value is missing, it receives "-".
        title.setText(AppResources.getString(context, "cc_pay_title", priceAmount != null && priceCurrency != null ? priceAmount + " " + priceCurrency : "-"));
        layout.addView(title);


        // With no last digits, the button shows "cc_pay_new" with no second line. Otherwise it
        // shows "cc_pay_detail" with the digits and the card type, or "cc_pay" with just the
        // digits when the type is missing, and "cc_pay_change" as the second line.
        Button payButton = TextUtils.isEmpty(lastDigits) ? factory.createTextButton(AppResources.getString(context, "cc_pay_new"), null) : factory.createTextButton(cardType != null ? AppResources.getString(context, "cc_pay_detail", lastDigits, cardType) : AppResources.getString(context, "cc_pay", lastDigits), AppResources.getString(context, "cc_pay_change"));
        RelativeLayout.LayoutParams payButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        payButtonParams.addRule(RelativeLayout.BELOW, 8);
        payButtonParams.addRule(RelativeLayout.ALIGN_LEFT, 8);
        payButton.setLayoutParams(payButtonParams);
        payButton.setId(6);

        // Without stored card digits the pay button gets no click listener, so only the accept and
        // cancel buttons react.
        if (!TextUtils.isEmpty(lastDigits)) {
            payButton.setOnClickListener(this.payListener);
        }

        layout.addView(payButton);

        // On large screens, cancel (5) and accept (4) share a row under the pay button, with
        // accept to the right of cancel. Otherwise only accept appears. All of these buttons share
        // payListener.
        if (factory.isLargeScreen()) {
            Button cancelButton = factory.getSecondaryButton();
            RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            cancelButtonParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
            cancelButtonParams.addRule(RelativeLayout.ALIGN_LEFT, 8);
            cancelButtonParams.addRule(RelativeLayout.BELOW, 6);
            cancelButton.setLayoutParams(cancelButtonParams);
            cancelButton.setOnClickListener(this.payListener);
            cancelButton.setId(5);
            cancelButton.setText(AppResources.getString(context, "cancel"));
            layout.addView(cancelButton);

            Button acceptButton = factory.getPrimaryButton();
            RelativeLayout.LayoutParams acceptButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            acceptButtonParams.setMargins(AppResources.dpToPx(context, 10), AppResources.dpToPx(context, 10), 0, 0);
            acceptButtonParams.addRule(RelativeLayout.BELOW, 6);
            acceptButtonParams.addRule(RelativeLayout.RIGHT_OF, 5);
            acceptButton.setLayoutParams(acceptButtonParams);
            acceptButton.setOnClickListener(this.payListener);
            acceptButton.setId(4);
            acceptButton.setText(AppResources.getString(context, "accept_and_buy"));
            layout.addView(acceptButton);
        } else {
            Button acceptButton = factory.getPrimaryButton();
            RelativeLayout.LayoutParams acceptButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            acceptButtonParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
            acceptButtonParams.addRule(RelativeLayout.BELOW, 6);
            acceptButtonParams.addRule(RelativeLayout.ALIGN_LEFT, 8);
            acceptButton.setLayoutParams(acceptButtonParams);
            acceptButton.setOnClickListener(this.payListener);
            acceptButton.setId(4);
            acceptButton.setText(AppResources.getString(context, "accept_and_buy"));
            layout.addView(acceptButton);
        }

        addFooter(context, factory, layout, 4, true);

        // This is the only hand-built screen in the file that passes true to wrapInDialog. The
        // success, login, new-account and add-card screens pass false.
        factory.wrapInDialog(dialog, true, layout);

        return dialog;
    }

    private void onPaymentConfirmShown(final Context context, Dialog dialog, DialogFactory factory) {
    }

    /**
     * Builds email (1010), password (1011) and repeat-password (1012) fields, a hint text (1), and
     * confirm (4), cancel (5, large screens only) and login-link (6) buttons, all using
     * accountListener.
     */
    private Dialog createNewAccountDialog(Context context, DialogFactory factory) {
        Dialog dialog = factory.createBaseDialog();
        RelativeLayout layout = new RelativeLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

        params.setMargins(AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 10));

        layout.setLayoutParams(params);

        TextView title = factory.createTitleView(false);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, AppResources.dpToPx(context, 4), 0, 0);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        title.setLayoutParams(titleParams);
        title.setId(1000);
        title.setText(AppResources.getString(context, "cc_new_account_title"));
        layout.addView(title);

        EditText emailText = factory.getEditField();
        RelativeLayout.LayoutParams emailParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        emailParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
        emailParams.addRule(RelativeLayout.BELOW, 1000);
        emailParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        emailParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        emailText.setHint(AppResources.getString(context, "cc_email"));
        emailText.setId(1010);
        emailText.setLayoutParams(emailParams);
        emailText.setSingleLine(true);
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailText);

        // This test reads the configuration directly, while the cancel button below depends on
        // factory.isLargeScreen(), so the two choices can differ on the same device. Because the
        // test is equality with SCREENLAYOUT_SIZE_LARGE, an xlarge screen also takes the stacked
        // layout.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Only large screens place the two password fields side by side
        boolean smallScreen = screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE;

        if (!smallScreen) {
            // A 1x1 view centred below the email field (id 99) acts as the split point: on large
            // screens the password field is placed LEFT_OF it and the repeat field RIGHT_OF it.
            ImageView vsep = new ImageView(context);
            RelativeLayout.LayoutParams vsepParams = new RelativeLayout.LayoutParams(1, 1);
            vsepParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            vsepParams.addRule(RelativeLayout.BELOW, 1010);
            vsep.setId(99);
            vsep.setImageDrawable(new ColorDrawable(0xFF4D4D4D));
            vsep.setLayoutParams(vsepParams);
            layout.addView(vsep);
        }

        EditText passwordText = factory.getEditField();
        RelativeLayout.LayoutParams passwordTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        passwordTextParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
        passwordTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        if (smallScreen) {
            passwordTextParams.addRule(RelativeLayout.BELOW, 1010);
            passwordTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            passwordTextParams.addRule(RelativeLayout.BELOW, 99);
            passwordTextParams.addRule(RelativeLayout.LEFT_OF, 99);
        }

        passwordText.setHint(AppResources.getString(context, "cc_password"));
        passwordText.setId(1011);
        passwordText.setLayoutParams(passwordTextParams);
        passwordText.setSingleLine(true);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordText);

        EditText passwordRepeatText = factory.getEditField();
        RelativeLayout.LayoutParams passwordRepeatTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        passwordRepeatTextParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
        passwordRepeatTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        if (smallScreen) {
            // On stacked layouts the repeat field goes under the password field. On split layouts
            // both fields hang BELOW 99 at the same height.
            passwordRepeatTextParams.addRule(RelativeLayout.BELOW, 1011);
            passwordRepeatTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            passwordRepeatTextParams.addRule(RelativeLayout.BELOW, 99);
            passwordRepeatTextParams.addRule(RelativeLayout.RIGHT_OF, 99);
        }

        passwordRepeatText.setHint(AppResources.getString(context, "cc_password_repeat"));
        passwordRepeatText.setId(1012);
        passwordRepeatText.setLayoutParams(passwordRepeatTextParams);
        passwordRepeatText.setSingleLine(true);
        passwordRepeatText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordRepeatText);

        TextView explain = factory.getMessageView();
        RelativeLayout.LayoutParams explainParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        explainParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
        explainParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        explainParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The hint text is anchored below the repeat field (1012), which sits lowest in both
        // layouts, so the buttons under it never overlap the fields.
        explainParams.addRule(RelativeLayout.BELOW, 1012);
        explain.setLayoutParams(explainParams);
        explain.setId(1);
        explain.setText(AppResources.getString(context, "cc_new_account_hint"));
        layout.addView(explain);

        Button confirmButton = factory.getPrimaryButton();
        RelativeLayout.LayoutParams confirmButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        confirmButtonParams.setMargins(0, AppResources.dpToPx(context, 20), 0, 0);
        confirmButtonParams.addRule(RelativeLayout.BELOW, 1);
        confirmButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        confirmButton.setLayoutParams(confirmButtonParams);
        confirmButton.setOnClickListener(this.accountListener);
        confirmButton.setId(4);
        confirmButton.setText(AppResources.getString(context, "confirm"));
        layout.addView(confirmButton);

        if (factory.isLargeScreen()) {
            Button cancelButton = factory.getSecondaryButton();
            RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            cancelButtonParams.setMargins(0, AppResources.dpToPx(context, 20), AppResources.dpToPx(context, 10), 0);
            cancelButtonParams.addRule(RelativeLayout.LEFT_OF, 4);
            cancelButtonParams.addRule(RelativeLayout.BELOW, 1);
            cancelButton.setLayoutParams(cancelButtonParams);
            cancelButton.setOnClickListener(this.accountListener);
            cancelButton.setId(5);
            cancelButton.setText(AppResources.getString(context, "cancel"));
            layout.addView(cancelButton);
        }

        Button loginButton = factory.createEmptyButton();
        RelativeLayout.LayoutParams loginButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        loginButtonParams.setMargins(0, AppResources.dpToPx(context, 12), 0, 0);
        loginButtonParams.addRule(RelativeLayout.ALIGN_BASELINE, 4);
        loginButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        loginButton.setLayoutParams(loginButtonParams);
        loginButton.setText(AppResources.getString(context, "cc_login"));
        loginButton.setId(6);
        loginButton.setOnClickListener(this.accountListener);
        layout.addView(loginButton);

        addFooter(context, factory, layout, 4, true);

        factory.wrapInDialog(dialog, false, layout);

        return dialog;
    }

    private void onNewAccountShown(final Context context, Dialog dialog, DialogFactory factory) {
    }

    /**
     * Builds the card form: name (1001), number (1002), expiry (1003), CVV (1004), a row (4323)
     * holding the state button (1005) and zip (1007), then city (1006), address (1008), the
     * buttons, an optional bank image (1009), and the footer.
     */
    private Dialog createAddCardDialog(final Context context, final DialogFactory factory) {
        Dialog dialog = factory.createBaseDialog();
        RelativeLayout layout = new RelativeLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

        params.setMargins(AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 12), AppResources.dpToPx(context, 10));

        layout.setLayoutParams(params);

        // The confirm action decides which fields appear. Each field is hidden when the action has
        // no param of that name.
        Action confirmAction = this.getAction("confirm");

        // An action that is not an HttpAction is treated as absent. Every later visibility check
        // requires a non-null confirmAction, so with no usable action all fields are shown.
        if (!(confirmAction instanceof HttpAction)) {
            confirmAction = null;
        }

        TextView title = factory.createTitleView(false);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, AppResources.dpToPx(context, 4), 0, 0);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        title.setLayoutParams(titleParams);
        title.setId(1000);
        title.setText(AppResources.getString(context, "cc_card_title"));
        layout.addView(title);

        EditText nameText = factory.getEditField();
        RelativeLayout.LayoutParams nameTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameTextParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
        nameTextParams.addRule(RelativeLayout.BELOW, 1000);
        nameTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        nameTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nameText.setHint(AppResources.getString(context, "cc_card_name"));
        nameText.setId(1001);
        nameText.setLayoutParams(nameTextParams);
        nameText.setSingleLine(true);
        nameText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        if (confirmAction != null && ((HttpAction) confirmAction).getParam("card_holder_name") == null) {
            nameText.setVisibility(View.GONE);
        }

        layout.addView(nameText);

        EditText cardText = factory.getEditField();

        RelativeLayout.LayoutParams cardTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cardTextParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
        cardTextParams.addRule(RelativeLayout.BELOW, 1001);
        cardTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cardTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cardText.setHint(AppResources.getString(context, "cc_card_number"));
        cardText.setId(1002);
        cardText.setLayoutParams(cardTextParams);
        cardText.setSingleLine(true);
        // The number is spaced with ' ' by a PatternFormatWatcher that receives two patterns: an
        // AmexGroupPattern built with this builder and groups of 4, 6 and 5, and a GroupPattern(4,
        // 4). 4 + 6 + 5 = 15, the length isAmexNumber requires.
        cardText.addTextChangedListener(new PatternFormatWatcher(' ', new GroupPattern[]{new AmexGroupPattern(this, new int[]{4, 6, 5}), new GroupPattern(4, 4)}));
        cardText.addTextChangedListener(new AmexAdvanceWatcher(this, cardText, 19));
        // Only digits and space can be typed. validateCardNumber strips the spaces again before it
        // checks the length.
        cardText.setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
        cardText.setOnFocusChangeListener(new CardNumberFocusListener(this));

        if (confirmAction != null && ((HttpAction) confirmAction).getParam("card_number") == null) {
            cardText.setVisibility(View.GONE);
        }

        layout.addView(cardText);

        EditText expirationText = factory.getEditField();

        RelativeLayout.LayoutParams expirationTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        expirationTextParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
        expirationTextParams.addRule(RelativeLayout.BELOW, 1002);
        expirationTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        expirationTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        expirationText.setHint(AppResources.getString(context, "cc_card_expires"));
        expirationText.setId(1003);
        expirationText.setLayoutParams(expirationTextParams);
        expirationText.setSingleLine(true);
        // The expiry is formatted with '/' between two groups of two, which is the shape
        // validateExpiry splits on.
        expirationText.addTextChangedListener(new PatternFormatWatcher('/', 2, 2));
        expirationText.addTextChangedListener(new FocusAdvanceWatcher(expirationText, 5));
        expirationText.setKeyListener(DigitsKeyListener.getInstance("0123456789/"));
        // The focus listener receives the confirm action and the "card_expiration_date" param
        // name. The action may be null here when the "confirm" action is missing or is not an
        // HttpAction.
        expirationText.setOnFocusChangeListener(new ExpirationFocusListener(this, confirmAction, "card_expiration_date"));

        if (confirmAction != null && ((HttpAction) confirmAction).getParam("card_expiration_date") == null) {
            expirationText.setVisibility(View.GONE);
        }

        layout.addView(expirationText);

        EditText cvvText = factory.getEditField();
        RelativeLayout.LayoutParams cvvTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cvvTextParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
        cvvTextParams.addRule(RelativeLayout.BELOW, 1003);
        cvvTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cvvTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cvvText.setHint(AppResources.getString(context, "cc_card_cvv"));
        cvvText.setId(1004);

        if (confirmAction != null && ((HttpAction) confirmAction).getParam("card_cvv") == null) {
            cvvText.setVisibility(View.GONE);
        }

        cvvText.setLayoutParams(cvvTextParams);
        cvvText.setSingleLine(true);
        cvvText.setInputType(InputType.TYPE_CLASS_NUMBER);
        cvvText.addTextChangedListener(new FocusAdvanceWatcher(cvvText, 4));
        cvvText.setOnFocusChangeListener(new CvvFocusListener(this));
        layout.addView(cvvText);

        LinearLayout addressLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams addressLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addressLayoutParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
        addressLayoutParams.addRule(RelativeLayout.BELOW, 1004);
        addressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addressLayout.setLayoutParams(addressLayoutParams);
        addressLayout.setId(4323);

        Button stateButton = factory.getDropdownButton();

        // The state param has three cases: null means no choice has been made yet, "" means a
        // choice of none (shown as "N/A"), and anything else is a state code.
        final String state = this.getParam("__state__");

        stateButton.setOnClickListener(this.cardListener);
        stateButton.setId(1005);
        // A null state shows the "cc_card_state" prompt, "" shows "N/A", and a code such as "CA"
        // is shown as is. putParam later relabels the button through id 1005.
        stateButton.setText(state == null ? AppResources.getString(context, "cc_card_state") : state.length() > 0 ? state : "N/A");
        stateButton.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));
        addressLayout.addView(stateButton);

        if (confirmAction != null && ((HttpAction) confirmAction).getParam("card_holder_state") == null) {
            stateButton.setVisibility(View.GONE);
            // Nulling the local reference marks the state as not requested, so the "no state
            // chosen yet" checks for zip, city and address below no longer hide those fields.
            stateButton = null;
        }

        EditText zipText = factory.getEditField();

        zipText.setHint(AppResources.getString(context, "cc_card_zip"));
        zipText.setId(1007);
        zipText.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.5f));
        zipText.setSingleLine(true);
        zipText.setOnFocusChangeListener(new FieldFocusValidator(this, confirmAction, new String[] {"card_holder_zip", "card_holder_zip_numeric"}));

        // Zip is collapsed when the action wants neither zip param. If the state button is in use
        // and no state is set, it is only made INVISIBLE, keeping its half of the row until
        // putParam shows it.
        if (confirmAction != null && ((HttpAction) confirmAction).getParam("card_holder_zip") == null && ((HttpAction) confirmAction).getParam("card_holder_zip_numeric") == null) {
            zipText.setVisibility(View.GONE);
        } else if (stateButton != null && TextUtils.isEmpty(state)) {
            zipText.setVisibility(View.INVISIBLE);
        }

        // A "card_holder_zip_numeric" param switches the zip field to a numeric keyboard, even
        // when "card_holder_zip" is also present.
        if (confirmAction != null && ((HttpAction) confirmAction).getParam("card_holder_zip_numeric") != null) {
            zipText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        addressLayout.addView(zipText);
        layout.addView(addressLayout);

        AutoCompleteTextView cityText = factory.getAutoCompleteField();
        RelativeLayout.LayoutParams cityTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cityTextParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
        cityTextParams.addRule(RelativeLayout.BELOW, 4323);
        cityTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cityTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cityText.setHint(AppResources.getString(context, "cc_card_city"));
        cityText.setId(1006);

        cityText.setLayoutParams(cityTextParams);
        cityText.setSingleLine(true);
        cityText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // When an address field follows, the keyboard action moves to it. Otherwise the city field
        // ends input with DONE.
        if (confirmAction != null && ((HttpAction) confirmAction).getParam("card_holder_address") != null) {
            cityText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            cityText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // City suggestions come from the chosen state's city list. An empty or unknown state
        // leaves the field without an adapter.
        if (state != null && state.length() > 0) {
            UsState usState = UsState.findByCode(state);

            if (usState != null && usState.cities != null) {
                cityText.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, usState.cities));
            }
        }

        // City is hidden while a required state has not been chosen, or when the action does not
        // ask for a city. putParam reverses the first case once a state arrives.
        if ((stateButton != null && TextUtils.isEmpty(state)) || (confirmAction != null && ((HttpAction) confirmAction).getParam("card_holder_city") == null)) {
            cityText.setVisibility(View.GONE);
        }

        layout.addView(cityText);

        EditText addressText = factory.getEditField();

        RelativeLayout.LayoutParams addressTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addressTextParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
        addressTextParams.addRule(RelativeLayout.BELOW, 1006);
        addressTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addressTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addressText.setHint(AppResources.getString(context, "cc_card_address"));
        addressText.setId(1008);

        addressText.setLayoutParams(addressTextParams);
        addressText.setSingleLine(true);
        addressText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // Address follows the same rule as city, using the "card_holder_address" param.
        // RelativeLayout still resolves BELOW 1006 when the city field is GONE, so the address
        // moves up in its place.
        if ((stateButton != null && TextUtils.isEmpty(state)) || (confirmAction != null && ((HttpAction) confirmAction).getParam("card_holder_address") == null)) {
            addressText.setVisibility(View.GONE);
        }

        layout.addView(addressText);

        Button confirmButton = factory.getPrimaryButton();
        RelativeLayout.LayoutParams confirmButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        confirmButtonParams.setMargins(0, AppResources.dpToPx(context, 20), 0, 0);
        // The buttons anchor below the address field (1008) whether or not it is visible.
        confirmButtonParams.addRule(RelativeLayout.BELOW, 1008);
        confirmButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        confirmButton.setLayoutParams(confirmButtonParams);
        confirmButton.setOnClickListener(this.cardListener);
        confirmButton.setId(4);
        confirmButton.setText(AppResources.getString(context, "accept_and_buy"));
        layout.addView(confirmButton);

        if (factory.isLargeScreen()) {
            Button cancelButton = factory.getSecondaryButton();

            RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            cancelButtonParams.setMargins(0, AppResources.dpToPx(context, 20), AppResources.dpToPx(context, 10), 0);
            cancelButtonParams.addRule(RelativeLayout.LEFT_OF, 4);
            cancelButtonParams.addRule(RelativeLayout.BELOW, 1008);
            cancelButton.setLayoutParams(cancelButtonParams);
            cancelButton.setOnClickListener(this.cardListener);
            cancelButton.setId(5);
            cancelButton.setText(AppResources.getString(context, "cancel"));
            layout.addView(cancelButton);
        }

        // The bank image is optional. When the drawable is found, it is placed under the confirm
        // button and the footer anchors to it (1009) instead of to the button (4).
        Drawable bankIcon = AppResources.getDrawable(context, "bank");
        int footerAnchor = 4;

        if (bankIcon != null) {
            ImageView pciView = new ImageView(context);

            RelativeLayout.LayoutParams pciViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            pciViewParams.addRule(RelativeLayout.BELOW, 4);
            pciViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            pciView.setId(1009);
            pciViewParams.setMargins(0, AppResources.dpToPx(context, 10), 0, 0);
            pciView.setLayoutParams(pciViewParams);
            pciView.setImageDrawable(bankIcon);
            layout.addView(pciView);

            footerAnchor = 1009;
        }

        this.addFooter(context, factory, layout, footerAnchor, true);
        factory.wrapInDialog(dialog, false, layout);

        return dialog;
    }

    private void onAddCardShown(final Context context, Dialog dialog, DialogFactory factory) {
    }

    /**
     * Adds a one-pixel separator (101) below anchorId, then help (11) and terms (1014) links, a
     * "powered" image (1013) at the right and its caption to the left. Ids 101, 11, 1013 and 1014
     * must not clash with ids already in the layout.
     */
    private void addFooter(Context context, DialogFactory factory, RelativeLayout layout, int anchorId, boolean withFooterButtons) {
        ImageView separator = new ImageView(context);
        RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1);
        separatorParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        separatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        separatorParams.addRule(RelativeLayout.BELOW, anchorId);
        separatorParams.topMargin = AppResources.dpToPx(context, 20);
        separator.setId(101);
        separator.setImageDrawable(new ColorDrawable(0xFF4D4D4D));
        separator.setLayoutParams(separatorParams);
        layout.addView(separator);

        if (withFooterButtons) {
            Button helpButton = factory.createLinkButton();
            RelativeLayout.LayoutParams helpButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            helpButtonParams.addRule(RelativeLayout.BELOW, 101);
            helpButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            helpButtonParams.topMargin = AppResources.dpToPx(context, 10);
            helpButton.setId(11);
            helpButton.setText(AppResources.getString(context, "cc_help"));
            helpButton.setOnClickListener(this.helpListener);
            helpButton.setLayoutParams(helpButtonParams);
            layout.addView(helpButton);

            // The terms link appears only when footerUrl is set. Its label is footerText, or the
            // URL itself when no text was given. It shares helpListener with the help link.
            if (footerUrl != null) {
                Button termsButton = factory.createLinkButton();
                RelativeLayout.LayoutParams termButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                termButtonParams.addRule(RelativeLayout.BELOW, 101);
                termButtonParams.addRule(RelativeLayout.RIGHT_OF, 11);
                termButtonParams.topMargin = AppResources.dpToPx(context, 10);
                termsButton.setId(1014);
                termsButton.setText(footerText != null ? footerText : footerUrl);
                termsButton.setOnClickListener(this.helpListener);
                termsButton.setLayoutParams(termButtonParams);
                layout.addView(termsButton);
            }
        }

        // The "powered" image is laid out at 60 x 16 dp below the separator with FIT_END scaling.
        // Its caption is aligned to the image's top and bottom so the two line up.
        ImageView poweredBy = new ImageView(context);

        RelativeLayout.LayoutParams poweredByParams = new RelativeLayout.LayoutParams(AppResources.dpToPx(context, 60), AppResources.dpToPx(context, 16));
        poweredByParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        poweredByParams.addRule(RelativeLayout.BELOW, 101);
        poweredByParams.topMargin = AppResources.dpToPx(context, 12);
        poweredByParams.rightMargin = AppResources.dpToPx(context, 6);
        poweredBy.setLayoutParams(poweredByParams);
        poweredBy.setScaleType(ImageView.ScaleType.FIT_END);
        poweredBy.setImageDrawable(AppResources.getDrawable(context, "powered"));
        poweredBy.setId(1013);
        layout.addView(poweredBy);

        TextView poweredByText = factory.getMessageView();
        RelativeLayout.LayoutParams poweredByTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        poweredByTextParams.setMargins(0, 0, AppResources.dpToPx(context, 5), 0);
        poweredByTextParams.addRule(RelativeLayout.LEFT_OF, 1013);
        poweredByTextParams.addRule(RelativeLayout.ALIGN_TOP, 1013);
        poweredByTextParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1013);
        poweredByText.setLayoutParams(poweredByTextParams);
        poweredByText.setText(AppResources.getString(context, "cc_powered_by"));
        layout.addView(poweredByText);
    }

    /**
     * Logs an event only if it differs from the last one logged. For example, calling it twice
     * with "Login view displayed" sends one event. A null event is ignored and leaves
     * displayedName unchanged.
     */
    private void logEvent(String event) {
        if (event != null && (this.displayedName == null || !this.displayedName.equals(event))) {
            this.displayedName = event;

            Statistics.logEvent(event);
        }
    }

    /**
     * A shortcut that logs an event with no "fields" entry.
     */
    final void logStep(String event) {
        this.logEventWithFields(event, null);
    }

    /**
     * Sends the event with "view" set to dialogName, a "view mode" for states 1 to 7, and "fields"
     * when it is given. For example, state 6 with "email" adds "create_account" and "email".
     */
    void logEventWithFields(String event, String fields) {
        Map params = new HashMap();

        params.put("view", this.dialogName);

        // State 0 and out-of-range states add no "view mode", which also keeps the array access
        // within bounds.
        if (this.state > 0 && this.state < CcbActionDialogBuilder.modeNames.length) {
            params.put("view mode", CcbActionDialogBuilder.modeNames[this.state]);
        }

        if (fields != null) {
            params.put("fields", fields);
        }

        Statistics.logEventWithParams(event, params);
    }


    // BasePaymentType overrides
    @Override
    public void onActionSucceeded(String reason) {
        // The pending view event is turned into an outcome name. For example, "Login view
        // displayed" becomes "Login successful", with the reason attached when it is non-null.
        String logEvent = null;

        if (this.pendingEvent != null) {
            if (this.pendingEvent.equals("Payment cvv displayed")) {
                logEvent = "Payment cvv successful";
            } else if (this.pendingEvent.equals("Create new Account displayed")) {
                logEvent = "New account created";
            } else if (this.pendingEvent.equals("Forgot view displayed")) {
                logEvent = "Forgot successful";
            } else if (this.pendingEvent.equals("Payment confirmation displayed")) {
                logEvent = "Payment confirmation accepted";
            } else if (this.pendingEvent.equals("Login view displayed")) {
                logEvent = "Login successful";
            } else if (this.pendingEvent.equals("Add card displayed")) {
                logEvent = "Add card completed";
            }

            // The pending event is cleared even when it matched none of the names, so each pending
            // event is reported at most once, and later calls log nothing until a new one is set.
            this.pendingEvent = null;
        }

        if (logEvent != null) {
            Map params = new HashMap();

            if (reason != null) {
                params.put("reason", reason);
            }

            Statistics.logEventWithParams(logEvent, params);
        }
    }

    @Override
    public void onActionFailed(String reason) {
        String logEvent = null;

        // This is the failure counterpart of onActionSucceeded. It uses the same pending strings,
        // which are consumed here in the same way.
        if (this.pendingEvent != null) {
            if (this.pendingEvent.equals("Payment cvv displayed")) {
                logEvent = "Payment cvv failed";
            } else if (this.pendingEvent.equals("Create new Account displayed")) {
                logEvent = "New account failed";
            } else if (this.pendingEvent.equals("Forgot view displayed")) {
                logEvent = "Forgot failed";
            } else if (this.pendingEvent.equals("Payment confirmation displayed")) {
                logEvent = "Payment confirmation declined";
            } else if (this.pendingEvent.equals("Login view displayed")) {
                logEvent = "Login failed";
            } else if (this.pendingEvent.equals("Add card displayed")) {
                logEvent = "Add card declined";
            }

            this.pendingEvent = null;
        }

        // A null reason still logs the failure event, just with an empty params map.
        if (logEvent != null) {
            Map params = new HashMap();

            if (reason != null) {
                params.put("reason", reason);
            }

            Statistics.logEventWithParams(logEvent, params);
        }
    }

    // Validation code methods
    boolean validateRegex(TextView text, Pattern regex, boolean focus) {
        // A null pattern always passes. matches() requires the whole text to match, not just part
        // of it. On failure the field shows the "cc_error_regex_format" error and, if asked, takes
        // focus.
        if (regex != null) {
            Matcher matcher = regex.matcher(text.getText().toString());

            if (!matcher.matches()) {
                text.setError(AppResources.getString(text.getContext(), "cc_error_regex_format"));

                if (focus) {
                    text.requestFocus();
                }

                return false;
            }
        }

        return true;
    }

    /**
     * A null view passes. Otherwise the text must be "MM/YY": the month must be 1 to 12, and the
     * date must not be before the current month.
     */
    boolean validateExpiry(TextView text, boolean focus) {
        if (text != null) {
            String expiry = text.getText().toString();
            Calendar now = Calendar.getInstance();
            String[] tokens = expiry.split("/");
            int month = 0;
            int year = 0;

            // Text without exactly one '/', such as "0526", leaves month at 0, so the month check
            // below rejects it.
            if (tokens.length == 2) {
                try {
                    month = Integer.parseInt(tokens[0].trim());
                    year = Integer.parseInt(tokens[1].trim());
                } catch (NumberFormatException e) {
                    // If either part fails to parse, month is set to -1 so the same month-range
                    // error is shown. For example, "ab/26" fails with "cc_error_expires_length".
                    month = -1;
                }
            }

            if (month < 1 || month > 12) {
                text.setError(AppResources.getString(text.getContext(), "cc_error_expires_length"));

                if (focus) {
                    text.requestFocus();
                }

                return false;
            }

            // The year is read as two digits offset from 2000. A card dated in an earlier year is
            // rejected, and so is one dated in the current year whose month is already past.
            // Calendar.MONTH is zero-based, hence the + 1: if it is June now, month 05 of this year
            // fails and 06 passes.
            if (2000 + year < now.get(Calendar.YEAR) || (2000 + year == now.get(Calendar.YEAR) && month < (now.get(Calendar.MONTH) + 1))) {
                text.setError(AppResources.getString(text.getContext(), "cc_error_expires_past"));

                if (focus) {
                    text.requestFocus();
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Only the length is checked: 3 or 4 characters pass, so "123" and "1234" pass while "12"
     * fails. A null view passes.
     */
    boolean validateCvv(TextView text, boolean focus) {
        if (text != null) {
            String cvv = text.getText().toString();

            if (cvv.length() != 3 && cvv.length() != 4) {
                text.setError(AppResources.getString(text.getContext(), "cc_error_cvv_length"));

                if (focus) {
                    text.requestFocus();
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Spaces added by the formatter are removed before counting. Sixteen characters pass, and so
     * does a 15-character number that begins with "34" or "37".
     */
    boolean validateCardNumber(TextView text, boolean focus) {
        if (text != null) {
            String number = text.getText().toString().replace(" ", "");

            // For example, "3782 822463 10005" becomes 15 characters starting with "37" and
            // passes, while 15 characters starting with "41" fail with "cc_error_card_length".
            if (number.length() != 16 && !isAmexNumber(number)) {
                text.setError(AppResources.getString(text.getContext(), "cc_error_card_length"));

                if (focus) {
                    text.requestFocus();
                }

                return false;
            }
        }

        return true;
    }
}
