/*
 * Builds the app's dialogs and styled widgets in code, with colors given as literal ARGB values
 * and images and strings looked up by name through AppResources. Each dialog builder starts from
 * createBaseDialog, which gives a dark, inset window with no title. It then assembles a
 * RelativeLayout or LinearLayout tree from the widget builders such as getPrimaryButton,
 * createOutlineButton and createLinkButton, and sets that tree as the window content. All buttons
 * in one dialog share the caller's single listener and are told apart by view id. The largeScreen
 * flag from the constructor and the options stored by setOption belong to each instance and are
 * read while a dialog is being built, so an option only reaches dialogs built after it is set.
 */
package com.obbelia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Builds every dialog and widget in code, styled with drawables and strings from AppResources.
 * Options set through setOption are kept per instance and read when later dialogs are built.
 */
public class DialogFactoryImpl implements DialogFactory {

    /**
     * Used to create every view in this class and to look up drawables and strings through
     * AppResources; it is set once by the constructor and is visible to subclasses.
     */
    protected Context context;
    /**
     * Stored by setOption and read only by createPaymentDialog, which parses it as HTML; while it
     * is null or empty, the disclaimer there is hidden.
     */
    private String footerText = null;
    /**
     * Stored by setOption and read only by createPaymentDialog; the extra link button there is
     * added only while this is non-empty.
     */
    private String altButtonText = null;
    /**
     * False until setOption sets it; when true, createButtonDialog re-adds its buttons in third,
     * second, first order, and no other builder reads it.
     */
    private boolean reverseButtonOrder;
    /**
     * Fixed in the constructor; when set, adjustFontSize adds 2 sp to the text sizes that pass
     * through it, while the link button's 15 sp and the web view's 14 stay as they are.
     */
    private boolean largeScreen;

    /**
     * Works out largeScreen once from the configuration and the Build strings; nothing updates it
     * later, so a configuration change after construction leaves the flag as it was.
     */
    public DialogFactoryImpl(Context context) {
        // The device maker as the platform reports it.
        String manufacturer = android.os.Build.MANUFACTURER;
        // Either Build value may be null, which the checks further down guard against before
        // comparing.
        String brand = android.os.Build.BRAND;

        this.context = context;
        // screenLayout packs several fields into one int; masking with SCREENLAYOUT_SIZE_MASK
        // keeps only the size bucket, and only XLARGE counts, so a device in the LARGE bucket
        // leaves the flag false at this step.
        largeScreen = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        // A device whose brand or manufacturer equals this string, ignoring case, is treated as
        // large whatever its size bucket; the two checks are ORed, so a match on either one is
        // enough.
        largeScreen = largeScreen || ((brand != null) && brand.equalsIgnoreCase("nook"));
        largeScreen = largeScreen || ((manufacturer != null) && manufacturer.equalsIgnoreCase("nook"));
    }

    @Override
    public boolean isLargeScreen() {
        // Returns the flag computed in the constructor.
        return largeScreen;
    }

    /**
     * Create standard base dialog
     *
     * @return Built dialog
     */
    @Override
    public Dialog createBaseDialog() {
        // Each call returns a new Dialog with its own window; every builder here sets its content
        // on this dialog only after this method has configured the window.
        Dialog dialog = new Dialog(context);

        // Both gradient stops are the same color, so the panel is a flat, partly transparent dark
        // grey with square corners and a 1 px light grey stroke.
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xee424242, 0xee424242});
        background.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        background.setDither(false);
        background.setCornerRadius(0);
        background.setStroke(1, 0xffaaaaaa);

        Window window = dialog.getWindow();
        // The InsetDrawable draws the background 12 dp in from each window edge, so a band of the
        // window around the panel is left unpainted.
        window.setBackgroundDrawable(new InsetDrawable(background, toPixels(12)));
        // requestFeature must run before any content is set on the window, and the platform throws
        // if it comes after setContentView; every builder in this class calls this method first
        // and only then sets content.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        return dialog;
    }

    @Override
    public Button getDropdownButton() {
        // Returns the dropdown-style box from buildDropdownButton, not the green button from
        // getPrimaryButton.
        return buildDropdownButton();
    }

    /**
     * Dialog for text entry
     *
     * @param title        Dialog title, may be null
     * @param caption      Message shown above the edit field, may be null
     * @param text         Initial edit text, may be null
     * @param hint         Edit field hint
     * @param inputType    Field input type (digit, text, etc.)
     * @param buttonText   Positive button text
     * @param linkText     Link button text, may be null
     * @param negativeText Second button text, may be null
     * @param listener     Click listener for the dialog buttons
     * @return Dialog instance
     */
    @Override
    public Dialog createInputDialog(String title, String caption, String text, String hint, int inputType, String buttonText, String linkText, String negativeText, View.OnClickListener listener) {

        // The content is one RelativeLayout whose views are chained by id. The title (1) is at the
        // top, the message (9) is below it and the edit field (12) is below that. Button 4 sits at
        // the right below the field, with the optional button 5, the lock holder 546 and link 6
        // laid out against button 4.
        Dialog dialog = createBaseDialog();

        RelativeLayout dialogContent = new RelativeLayout(context);

        LinearLayout.LayoutParams dialogLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);

        // These margins put 12 dp on the top, left and right of the content block and 10 dp at the
        // bottom.
        dialogLayoutParams.setMargins(toPixels(12), toPixels(12), toPixels(12), toPixels(10));
        dialogContent.setLayoutParams(dialogLayoutParams);

        TextView tvTitle = createTitleView(false);
        android.widget.RelativeLayout.LayoutParams tvLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        tvLayoutParams.setMargins(0, toPixels(4), 0, 0);
        tvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        tvTitle.setLayoutParams(tvLayoutParams);

        // These ids only need to be unique inside this RelativeLayout, because the BELOW, LEFT_OF
        // and ALIGN rules further down refer to them by value; changing one means changing every
        // rule that names it.
        final int TVTITLE_ID = 1;

        tvTitle.setId(TVTITLE_ID);
        // A null title gives the TextView empty text, but the view stays in the layout as the
        // anchor for the message.
        tvTitle.setText(title);
        dialogContent.addView(tvTitle);

        // The message view comes from getMessageView, which gives grey 12 sp text with clickable
        // links.
        TextView tvMessage = getMessageView();
        android.widget.RelativeLayout.LayoutParams messageLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        messageLayoutParams.setMargins(0, toPixels(4), 0, 0);
        messageLayoutParams.addRule(RelativeLayout.BELOW, TVTITLE_ID);
        messageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        messageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        tvMessage.setLayoutParams(messageLayoutParams);

        final int TVMESSAGE_ID = 9;
        tvMessage.setId(TVMESSAGE_ID);

        //If Message is not NULL, set message text in provided TextView
        if (caption != null)
            tvMessage.setText(caption);
        else
            tvMessage.setVisibility(View.GONE);

        dialogContent.addView(tvMessage);

        // The edit field id is the BELOW anchor for both buttons, so the button row follows the
        // field's height.
        final int INPUTTEXT_ID = 12;

        //Create EditText
        EditText etEdit = getEditField();
        android.widget.RelativeLayout.LayoutParams etLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        etLayoutParams.setMargins(0, toPixels(10), 0, 0);
        etLayoutParams.addRule(RelativeLayout.BELOW, TVMESSAGE_ID);
        etLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        etLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        etEdit.setHint(hint);
        etEdit.setId(INPUTTEXT_ID);
        etEdit.setLayoutParams(etLayoutParams);
        etEdit.setSingleLine(true);
        etEdit.setInputType(inputType);

        // Text is set only when non-null; otherwise the field starts empty and shows the hint.
        if (text != null)
            etEdit.setText(text);

        dialogContent.addView(etEdit);

        // Primary-styled button with id 4 showing buttonText, right-aligned 20 dp below the edit
        // field; the second button, the lock holder and the link all position themselves against
        // it.
        Button negative = getPrimaryButton();
        android.widget.RelativeLayout.LayoutParams negLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        negLayout.setMargins(0, toPixels(20), 0, 0);
        negLayout.addRule(RelativeLayout.BELOW, INPUTTEXT_ID);
        negLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        negative.setLayoutParams(negLayout);

        // Button 4, the second button (5) and the link (6) all receive this one listener, so the
        // handler has to switch on the clicked view's id.
        negative.setOnClickListener(listener);

        final int NEGATIVE_ID = 4;

        negative.setId(NEGATIVE_ID);
        negative.setText(buttonText);
        dialogContent.addView(negative);


        //Create a second button, if text provided
        if (negativeText != null) {
            // Built only when negativeText is non-null; LEFT_OF id 4 puts it just left of the
            // primary button with a 10 dp gap, on the same row.
            Button neutral = getSecondaryButton();
            android.widget.RelativeLayout.LayoutParams neuLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            neuLayout.setMargins(0, toPixels(20), toPixels(10), 0);
            neuLayout.addRule(RelativeLayout.LEFT_OF, NEGATIVE_ID);
            neuLayout.addRule(RelativeLayout.BELOW, INPUTTEXT_ID);

            neutral.setLayoutParams(neuLayout);
            neutral.setOnClickListener(listener);
            final int NEUTRAL_ID = 5;

            neutral.setId(NEUTRAL_ID);
            neutral.setText(negativeText);
            dialogContent.addView(neutral);
        }

        // -1 marks that no lock holder was added; the link placement checks this to choose between
        // RIGHT_OF the holder and the parent's left edge.
        int secureViewId = -1;

        // Show a lock icon for number or password input
        if ((inputType == InputType.TYPE_CLASS_NUMBER) || (((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD))) {
            // The condition matches inputType equal to TYPE_CLASS_NUMBER exactly, or any value
            // whose password variation bit 0x80 is set. Text password 0x81 gives 0x81 & 0x80 =
            // 0x80 and matches, while a signed number 0x1002 is not equal to 0x2 and 0x1002 & 0x80
            // is 0, so it gets no lock.
            Drawable secureDrawable = AppResources.getDrawable(context, "secure");
            // If the drawable is not found, the whole icon block is skipped and secureViewId stays
            // -1.
            if (secureDrawable != null) {
                secureViewId = 546;
                final int imageId = 547;

                RelativeLayout layout = new RelativeLayout(context);

                RelativeLayout.LayoutParams layoutParams;
                // The height of 1 is only a starting value; ALIGN_TOP and ALIGN_BOTTOM on button 4
                // set both vertical edges, so RelativeLayout sizes the holder to the button's
                // height and the icon can centre against it.
                layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, NEGATIVE_ID);
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, NEGATIVE_ID);
                layoutParams.setMargins(toPixels(5), 0, toPixels(6), 0);

                layout.setLayoutParams(layoutParams);
                layout.setId(secureViewId);

                ImageView icon = new ImageView(context);
                // The icon is held in a fixed 15 by 20 dp box, and FIT_CENTER with adjusted bounds
                // scales the drawable to fit inside it without distortion.
                layoutParams = new RelativeLayout.LayoutParams(toPixels(15), toPixels(20));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                icon.setId(imageId);
                icon.setLayoutParams(layoutParams);

                icon.setImageDrawable(secureDrawable);
                icon.setAdjustViewBounds(true);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                layout.addView(icon);

                dialogContent.addView(layout);
            }
        }

        if (linkText != null) {
            // Added only when linkText is non-null; the button comes from createEmptyButton with
            // no text, and the lines below set its text, color, size and listener.
            Button link = createEmptyButton();

            RelativeLayout.LayoutParams linkLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            linkLayoutParams.setMargins(0, toPixels(12), 0, 0);
            // ALIGN_BASELINE with button 4 puts the link's text on the same baseline as the
            // button's text.
            linkLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, NEGATIVE_ID);

            // With a lock holder present, the link sits to its right; without one, it starts at
            // the parent's left edge.
            if (secureViewId != -1) {
                linkLayoutParams.addRule(RelativeLayout.RIGHT_OF, secureViewId);
            } else {
                linkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            link.setLayoutParams(linkLayoutParams);
            link.setBackgroundColor(Color.TRANSPARENT);
            link.setText(linkText);
            link.setTextColor(Color.parseColor("#7bde39"));
            link.setOnClickListener(listener);

            final int LINK_ID = 6;

            link.setId(LINK_ID);
            link.setTextSize(adjustFontSize(14));
            link.setSingleLine(false);
            link.setShadowLayer(1, 0, 1, Color.TRANSPARENT);
            dialogContent.addView(link);
        }


        //Wrap the content into the dialog
        wrapInDialog(dialog, false, dialogContent);

        return dialog;
    }

    @Override
    public Dialog createMessageDialog(String message) {
        // Gives a progress-style dialog: an indeterminate 48 dp spinner followed by the message in
        // a horizontal row at least 250 dp wide, with no buttons and no listener.
        Dialog dialog = createBaseDialog();

        int padding = toPixels(12);

        TextView textView = new TextView(context);
        final int textViewId = 1;
        textView.setId(textViewId);
        textView.setText(message);
        textView.setTextSize(adjustFontSize(14));
        textView.setTextColor(Color.WHITE);
        // The text has left padding only, which keeps a 12 dp gap between it and the spinner.
        textView.setPadding(padding, 0, 0, 0);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(spinner, toPixels(48), toPixels(48));
        ll.addView(textView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setPadding(padding, padding, padding, padding);
        ll.setMinimumWidth(toPixels(250));

        // addContentView adds the row to the window without removing anything, and the dialog from
        // createBaseDialog has no content set yet.
        dialog.addContentView(ll, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        return dialog;
    }

    @Override
    public Dialog createOkDialog(String message, View.OnClickListener listener) {
        // The message view becomes the content of a createButtonDialog call in which only the
        // middle text slot is filled. The single visible button therefore has the outline style,
        // id 6 and AppResources' "ok" string.
        TextView tv = new TextView(context);
        final int messageId = 1;
        tv.setId(messageId);
        tv.setText(message);
        tv.setTextSize(adjustFontSize(14));
        tv.setTextColor(0xffaaaaaa);

        // No title is passed, so no header band is shown; with reverseButtonOrder on, the lone
        // button is removed and re-added by itself, so the result looks the same.
        return createButtonDialog(null, new String[]{null, AppResources.getString(context, "ok"), null}, tv, listener);
    }

    /**
     * Method for getting a dialog with 3 buttons
     *
     * @param title         Dialog title, may be null
     * @param buttons       Three button texts; a null entry leaves its button out
     * @param content       Content to insert into the main part of the dialog
     * @param listener      Click listener for the dialog buttons
     * @return Dialog with three buttons, or null if not given 3 button texts
     */
    @Override
    public Dialog createButtonDialog(String title, String[] buttons, View content, View.OnClickListener listener) {
        // A null array throws NullPointerException at this length check; any length other than 3
        // is logged and returns null, so callers must handle a null dialog. content must be
        // non-null too, since its layout params are set below.
        if (buttons.length != 3) {
            DebugLog.logInfo("To IDialogInterface should be passes 3 button names");
            return null;
        }

        Dialog dialog = createBaseDialog();

        LinearLayout linearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);


        // The title is parsed with Html.fromHtml, so simple markup in it becomes styling; a null
        // title leaves out the header band completely.
        if (title != null) {
            TextView tvTitle = new TextView(context);

            tvTitle.setText(Html.fromHtml(title));
            tvTitle.setTextColor(Color.WHITE);
            tvTitle.setTextSize(adjustFontSize(14));
            tvTitle.setBackgroundColor(0xff252525);
            tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            tvTitle.setPadding(toPixels(12), toPixels(10), toPixels(12), toPixels(8));

            linearLayout.addView(tvTitle);
        }

        // The row has a weightSum of 1 and each button a weight of 0.3333, so spare width is split
        // in thirds. With fewer than three buttons shown, part of that spare width is given to no
        // one, and center gravity keeps the shown buttons in the middle.
        LinearLayout innerLinearLayout = new LinearLayout(context);
        innerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        innerLinearLayout.setPadding(toPixels(12), toPixels(9), toPixels(12), toPixels(14));
        innerLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0));
        innerLinearLayout.setWeightSum(1);
        innerLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams outlineParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.3333f);
        // outlineParams is one params object shared by both outline buttons, so the margin change in the
        // reversed branch applies to both at once.
        outlineParams.setMargins(toPixels(9), 0, 0, 0);
        // primaryParams has no margin, so the first button starts flush, while each outline button
        // carries a 9 dp left gap.
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.3333f);

        // Each button is created and given its id and listener even when its slot is null; only
        // the addView is skipped, so a null slot leaves no view in the row.
        Button negativeButton = getPrimaryButton();
        negativeButton.setLayoutParams(primaryParams);
        // Ids 4, 6 and 5 go to the first, second and third text slots, the same as in
        // createWebViewDialog and createFooterDialog. This lets the single listener
        // tell the clicked button by its id.
        negativeButton.setId(4);
        negativeButton.setOnClickListener(listener);
        if (buttons[0] != null) {
            negativeButton.setText(buttons[0]);
            innerLinearLayout.addView(negativeButton);
        }

        Button secondButton = createOutlineButton();
        secondButton.setLayoutParams(outlineParams);
        secondButton.setId(6);
        secondButton.setOnClickListener(listener);
        if (buttons[1] != null) {
            secondButton.setText(buttons[1]);
            innerLinearLayout.addView(secondButton);
        }

        Button thirdButton = createOutlineButton();
        thirdButton.setLayoutParams(outlineParams);
        thirdButton.setId(5);
        thirdButton.setOnClickListener(listener);
        if (buttons[2] != null) {
            thirdButton.setText(buttons[2]);
            innerLinearLayout.addView(thirdButton);
        }

        // Example: with {"Buy", "Info", null} the normal row shows Buy then Info, and the reversed
        // branch empties the row and re-adds Info then Buy, skipping the null slot as before.
        if (reverseButtonOrder) {
            innerLinearLayout.removeAllViews();
            LinearLayout.LayoutParams reversedParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.3333f);
            outlineParams.setMargins(toPixels(9), 0, toPixels(9), 0);

            if (buttons[2] != null) {
                innerLinearLayout.setLayoutParams(reversedParams);
                innerLinearLayout.addView(thirdButton);
            }

            if (buttons[1] != null) {
                innerLinearLayout.setLayoutParams(reversedParams);
                innerLinearLayout.addView(secondButton);
            }

            if (buttons[0] != null) {
                innerLinearLayout.setLayoutParams(reversedParams);
                innerLinearLayout.addView(negativeButton);
            }

            innerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            innerLinearLayout.setPadding(toPixels(12), toPixels(9), toPixels(12), toPixels(14));
            innerLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0));
            innerLinearLayout.setWeightSum(1);
            innerLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        }


        // Weight 1 lets the content take the height left after the title and button row, with 12
        // dp margins on every side.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
        contentParams.setMargins(toPixels(12), toPixels(12), toPixels(12), toPixels(12));
        content.setLayoutParams(contentParams);

        linearLayout.addView(content);
        linearLayout.addView(innerLinearLayout);
        linearLayout.setId(9);
        linearLayout.setPadding(1, 1, 1, 1);

        dialog.setContentView(linearLayout);

        return dialog;
    }

    @Override
    public void setOption(String key, String value) {
        // Keys are compared ignoring case, and unknown keys do nothing. A later call with the same
        // key replaces the earlier value, and only dialogs built after the call see it.
        if ("DialogFactory.FEATURE_FOOTER_TEXT".equalsIgnoreCase(key)) {
            // Any string is stored, including null or empty; createPaymentDialog treats both of
            // those the same and hides the disclaimer.
            footerText = value;
        } else if ("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER".equalsIgnoreCase(key)) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; null and every
            // other string, such as "yes" or "1", give false.
            reverseButtonOrder = Boolean.parseBoolean(value);
        } else if ("DialogFactory.FEATURE_ALT_BUTTON_TEXT".equalsIgnoreCase(key)) {
            altButtonText = value;
        }
    }

    /**
     * Sizes given in dp pass through here and are converted by AppResources.dpToPx; literal pixel
     * values such as the 1 and 2 px strokes, the 1 px paddings and the web view's minimum height
     * of 200 do not.
     */
    protected int toPixels(int dp) {
        return AppResources.dpToPx(context, dp);
    }

    /**
     * Adds 2 when largeScreen is set; for example, 14 becomes 16 and 18 becomes 20.
     */
    private float adjustFontSize(float value) {
        return largeScreen ? value + 2 : value;
    }

    /**
     * Primary button with a green gradient background.
     *
     * @return Button instance
     */
    @Override
    public Button getPrimaryButton() {
        // Each call builds a new button. The default and focused states use two green gradients,
        // and the pressed state uses the default colors flipped bottom to top.
        Button button = new Button(context);

        int cornerRadius = toPixels(3);

        GradientDrawable defaultBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff5dd60f, 0xff4c9226});
        defaultBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        defaultBg.setDither(true);
        defaultBg.setCornerRadius(cornerRadius);
        defaultBg.setStroke(1, 0xff519725);

        GradientDrawable focusedBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff7bde39, 0xff79b753});
        focusedBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        focusedBg.setDither(true);
        focusedBg.setCornerRadius(cornerRadius);
        focusedBg.setStroke(1, 0xff519725);

        GradientDrawable pressedBg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xff5dd60f, 0xff4c9226});
        pressedBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        pressedBg.setDither(true);
        pressedBg.setCornerRadius(cornerRadius);
        pressedBg.setStroke(1, 0xff519725);

        // StateListDrawable uses the first entry whose states all match, so the order matters: a
        // button that is both focused and pressed shows focusedBg, and the empty set, listed last,
        // catches every other state.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, focusedBg);
        bg.addState(new int[]{android.R.attr.state_pressed}, pressedBg);
        bg.addState(new int[]{}, defaultBg);

        button.setBackgroundDrawable(bg);

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused}, // focused
                new int[]{android.R.attr.state_pressed},  // pressed
                new int[]{}, // default
        };
        int[] colors = new int[]{
                Color.WHITE, // focused
                Color.WHITE, // pressed
                Color.WHITE  // unpressed
        };

        // ColorStateList uses the same first-match order, and here every entry is white, so the
        // text color does not change with state.
        ColorStateList foregroundList = new ColorStateList(states, colors);
        button.setTextColor(foregroundList);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextSize(adjustFontSize(14));
        button.setSingleLine(false);
        // Draws a 1 px dark shadow offset 1 px downward under the bold text.
        button.setShadowLayer(1, 0, 1, 0xaa000000);
        // Vertical padding is one pixel less than createOutlineButton's toPixels(11), while the 10
        // dp horizontal padding matches it.
        int vpad = toPixels(11) - 1;
        int hpad = toPixels(10);
        button.setPadding(hpad, vpad, hpad, vpad);

        return button;
    }

    @Override
    public Button getSecondaryButton() {
        // Returns the same outline style that createButtonDialog and createFooterDialog get by
        // calling createOutlineButton directly.
        return createOutlineButton();
    }

    /**
     * Secondary button with a dark gradient background.
     */
    protected Button createOutlineButton() {
        // Built like getPrimaryButton but with dark grey gradients and a 2 px stroke; it keeps the
        // default typeface and sets no shadow layer.
        Button button = new Button(context);

        int cornerRadius = toPixels(3);

        GradientDrawable defaultBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff373834, 0xff121212});
        defaultBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        defaultBg.setDither(true);
        defaultBg.setCornerRadius(cornerRadius);
        defaultBg.setStroke(2, 0xff31322d);

        GradientDrawable focusedBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff5f615a, 0xff343434});
        focusedBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        focusedBg.setDither(true);
        focusedBg.setCornerRadius(cornerRadius);
        focusedBg.setStroke(2, 0xff31322d);

        GradientDrawable pressedBg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xff373834, 0xff121212});
        pressedBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        pressedBg.setDither(true);
        pressedBg.setCornerRadius(cornerRadius);
        pressedBg.setStroke(2, 0xff31322d);

        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, focusedBg);
        bg.addState(new int[]{android.R.attr.state_pressed}, pressedBg);
        bg.addState(new int[]{}, defaultBg);

        button.setBackgroundDrawable(bg);

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused}, // focused
                new int[]{android.R.attr.state_pressed},  // pressed
                new int[]{}, // default
        };
        int[] colors = new int[]{
                Color.WHITE, // focused
                Color.WHITE, // pressed
                Color.WHITE  // unpressed
        };

        ColorStateList foregroundList = new ColorStateList(states, colors);
        button.setTextColor(foregroundList);
        button.setTextSize(adjustFontSize(14));
        button.setSingleLine(false);

        int vpad = toPixels(11);
        int hpad = toPixels(10);
        button.setPadding(hpad, vpad, hpad, vpad);

        return button;
    }

    /**
     * Payment selection dialog
     *
     * @param message    Title text shown above the content, may be null
     * @param mnoLogo    Icon shown next to the payment title
     * @param listener   Handler for messages originating from this dialog
     * @return the built dialog
     */
    @Override
    public Dialog createPaymentDialog(String message, Drawable mnoLogo, View.OnClickListener listener) {
        // The body is one RelativeLayout whose views are chained by id. The hidden header (7)
        // comes first, with the icon (10) below it and the title (8) to the icon's right, then the
        // description (1), the accept frame (103), the divider (101) and the disclaimer (102). The
        // info link (6), the optional alt link (11) and the powered image share the last row.
        RelativeLayout dialogContent = new RelativeLayout(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);

        layoutParams.setMargins(toPixels(12), toPixels(12), toPixels(12), toPixels(10));
        dialogContent.setLayoutParams(layoutParams);

        final int HEADER_ID = 7;

        // boxed header
        Button header = buildDropdownButton();

        android.widget.RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The header gets margins, an id and the listener, but it is set GONE below, so it takes
        // no space unless a caller makes it visible.
        headerLayoutParams.bottomMargin = toPixels(10);

        headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        header.setLayoutParams(headerLayoutParams);

        header.setId(HEADER_ID);
        header.setVisibility(View.GONE);
        header.setOnClickListener(listener);

        // logo icon
        ImageView icon = new ImageView(context);
        android.widget.RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconLayoutParams.addRule(RelativeLayout.BELOW, HEADER_ID);
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        final int ICON_ID = 10;
        icon.setId(ICON_ID);

        iconLayoutParams.setMargins(0, toPixels(2), toPixels(12), 0);
        icon.setLayoutParams(iconLayoutParams);
        // The logo is shown at its own size; a null drawable leaves the ImageView empty, and the
        // title still sits to its right.
        icon.setImageDrawable(mnoLogo);

        // "Pay"
        TextView payTitle = new TextView(context);
        android.widget.RelativeLayout.LayoutParams pTitleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        pTitleLayoutParams.addRule(RelativeLayout.ALIGN_TOP, ICON_ID);
        pTitleLayoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        // The negative 4 dp top margin lifts the title slightly above the icon's top edge.
        pTitleLayoutParams.setMargins(0, toPixels(-4), 0, 0);

        payTitle.setLayoutParams(pTitleLayoutParams);
        final int PAYTITLE_ID = 8;
        payTitle.setId(PAYTITLE_ID);
        payTitle.setTextSize(adjustFontSize(18));
        payTitle.setTypeface(Typeface.DEFAULT_BOLD);
        payTitle.setTextColor(Color.WHITE);
        payTitle.setText(AppResources.getString(context, "pay"));

        //Description
        TextView description = new TextView(context);
        android.widget.RelativeLayout.LayoutParams descrLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descrLayoutParams.addRule(RelativeLayout.BELOW, PAYTITLE_ID);

        descrLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, PAYTITLE_ID);
        description.setLayoutParams(descrLayoutParams);

        final int DESCRIPTION_ID = 1;
        description.setId(DESCRIPTION_ID);
        description.setText(AppResources.getString(context, "phone_bill"));
        description.setTextSize(adjustFontSize(12));
        description.setTextColor(0xffaaaaaa);

        final int LLMIDDLE_ID = 103;
        FrameLayout layout = new FrameLayout(context);
        // ALIGN_LEFT and ALIGN_RIGHT on the description pin the frame's edges to the description's
        // edges, so the frame is as wide as the description text and the accept button sits at its
        // left.
        RelativeLayout.LayoutParams middleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        middleParams.addRule(RelativeLayout.BELOW, DESCRIPTION_ID);
        middleParams.addRule(RelativeLayout.ALIGN_LEFT, DESCRIPTION_ID);
        middleParams.addRule(RelativeLayout.ALIGN_RIGHT, DESCRIPTION_ID);

        middleParams.setMargins(0, toPixels(12), 0, toPixels(12));
        layout.setId(LLMIDDLE_ID);
        layout.setLayoutParams(middleParams);

        //Set "accept and buy" Button
        Button acceptTerms = getPrimaryButton();

        int vpadding = toPixels(10);
        int hpadding = toPixels(16);
        // Replaces getPrimaryButton's padding with 10 dp vertical and 16 dp horizontal padding.
        acceptTerms.setPadding(hpadding, vpadding, hpadding, vpadding);
        final int ACCEPT_ID = 4;
        acceptTerms.setId(ACCEPT_ID);
        //Button click
        acceptTerms.setOnClickListener(listener);
        //Button text
        acceptTerms.setText(AppResources.getString(context, "accept_and_buy"));

        layout.addView(acceptTerms, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT));

        //Add the imageView for line
        ImageView imageView = new ImageView(context);
        final int IV_ID = 101;

        // The divider is an ImageView 1 px tall filled with a ColorDrawable, stretched from edge
        // to edge by the two parent-alignment rules.
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1);
        dividerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        dividerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dividerParams.addRule(RelativeLayout.BELOW, LLMIDDLE_ID);
        imageView.setId(IV_ID);
        imageView.setImageDrawable(new ColorDrawable(0xff4d4d4d));
        imageView.setLayoutParams(dividerParams);

        //Add footer TextView
        TextView disclaimer = new TextView(context);
        RelativeLayout.LayoutParams disclaimerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        disclaimerParams.addRule(RelativeLayout.BELOW, IV_ID);
        disclaimerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        disclaimerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        final int DISCLAIMER_ID = 102;
        disclaimer.setId(DISCLAIMER_ID);
        disclaimer.setLayoutParams(disclaimerParams);
        disclaimer.setTextSize(adjustFontSize(14));
        disclaimer.setTextColor(0xffaaaaaa);

        // TextUtils.isEmpty is true for both null and an empty string, so the disclaimer is hidden
        // when the option was never set as well as when it was set to nothing.
        if (TextUtils.isEmpty(footerText)) {
            disclaimer.setVisibility(View.GONE);
        } else {
            // The footer is parsed as HTML, so tags in the option value become styling instead of
            // literal text.
            disclaimer.setText(Html.fromHtml(footerText));
        }

        // "Info" link button
        Button linkInfo = createLinkButton();

        android.widget.RelativeLayout.LayoutParams infoLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The info link and the powered image both hang below the disclaimer, so they sit on one
        // row, with the link at the left and the image at the right.
        infoLayoutParams.addRule(RelativeLayout.BELOW, DISCLAIMER_ID);
        infoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        infoLayoutParams.topMargin = toPixels(10);

        final int INFO_ID = 6;
        linkInfo.setId(INFO_ID);
        linkInfo.setText(AppResources.getString(context, "info"));
        linkInfo.setOnClickListener(listener);
        linkInfo.setLayoutParams(infoLayoutParams);

        Button altBtn = createLinkButton();

        RelativeLayout.LayoutParams altBtnLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // ALIGN_TOP and RIGHT_OF the info link place the alt link on the same row, 20 dp to the
        // link's right.
        altBtnLP.addRule(RelativeLayout.ALIGN_TOP, INFO_ID);
        altBtnLP.addRule(RelativeLayout.RIGHT_OF, INFO_ID);
        altBtnLP.leftMargin = toPixels(20);

        final int ALTBUTTON_ID = 11;
        altBtn.setId(ALTBUTTON_ID);
        altBtn.setOnClickListener(listener);
        altBtn.setLayoutParams(altBtnLP);

        // "Powered by" image
        ImageView poweredView = new ImageView(context);
        RelativeLayout.LayoutParams poweredLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        poweredLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        poweredLayoutParams.addRule(RelativeLayout.BELOW, DISCLAIMER_ID);
        poweredLayoutParams.topMargin = toPixels(12);
        poweredView.setLayoutParams(poweredLayoutParams);

        Drawable poweredLogo = AppResources.getDrawable(context, "powered");
        poweredView.setImageDrawable(poweredLogo);

        // Add elements to layout in the correct order
        dialogContent.addView(header);
        dialogContent.addView(icon);
        dialogContent.addView(payTitle);
        dialogContent.addView(description);
        dialogContent.addView(layout);
        dialogContent.addView(imageView);
        dialogContent.addView(disclaimer);
        dialogContent.addView(linkInfo);

        // altBtn is always built with its listener, but it is added only when alternative text was
        // set through setOption.
        if (!TextUtils.isEmpty(altButtonText)) {
            DebugLog.logDebug("Alttext: " + altButtonText);
            altBtn.setText(altButtonText);
            dialogContent.addView(altBtn);
        }

        dialogContent.addView(poweredView);

        // The outer layout is capped at 560 dp wide by MaxWidthLinearLayout and stacks the
        // optional message band above the body.
        MaxWidthLinearLayout contentLayout = new MaxWidthLinearLayout(context);
        contentLayout.setMaxWidth(toPixels(560));
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);


        // The message is set as plain text here, unlike the HTML titles in createButtonDialog and
        // createFooterDialog; a null message leaves out the band.
        if (message != null) {
            TextView tvTitle = new TextView(context);

            tvTitle.setText(message);
            tvTitle.setTextColor(Color.WHITE);
            tvTitle.setTextSize(adjustFontSize(14));
            tvTitle.setBackgroundColor(0xff252525);
            tvTitle.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            tvTitle.setPadding(toPixels(12), toPixels(14), toPixels(12), toPixels(12));

            contentLayout.addView(tvTitle);
        }

        contentLayout.addView(dialogContent);
        contentLayout.setPadding(1, 1, 1, 1);

        // Created after the content is built, but requestFeature inside createBaseDialog still
        // runs before setContentView.
        Dialog dialog = createBaseDialog();
        dialog.setContentView(contentLayout);

        return dialog;
    }

    /**
     * A box-like button with a dropdown background.
     *
     * @return the built button
     */
    private Button buildDropdownButton() {
        // Each call builds a new StateListDrawable from the three nine-patch drawables named here,
        // using the same focused, pressed and default order as the other widgets in this class.
        StateListDrawable background;
        background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused}, AppResources.getDrawable(context, "dropdown_focused.9"));
        background.addState(new int[]{android.R.attr.state_pressed}, AppResources.getDrawable(context, "dropdown_pressed.9"));
        background.addState(new int[]{}, AppResources.getDrawable(context, "dropdown.9"));

        Button headerbox = new Button(context);
        headerbox.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        headerbox.setBackgroundDrawable(background);
        headerbox.setPadding(toPixels(16), toPixels(8), toPixels(24), toPixels(8));
        headerbox.setTextColor(Color.WHITE);

        return headerbox;
    }

    /**
     * Flat button used as a link button.
     */
    @Override
    public Button createLinkButton() {
        // The background is transparent by default and a solid dark grey when focused or pressed.
        Button button = new Button(context);

        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(0xff424242));
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xff424242));
        bg.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        button.setBackgroundDrawable(bg);

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused}, // focused
                new int[]{android.R.attr.state_pressed},  // pressed
                new int[]{}, // default
        };
        // Because focused is matched first, the green pressed color shows only when the button is
        // pressed without focus; a button that is focused and pressed keeps white text.
        int[] colors = new int[]{
                Color.WHITE, // focused
                0xFF5DD60F, // pressed
                Color.WHITE  // unpressed
        };

        ColorStateList foregroundList = new ColorStateList(states, colors);
        button.setTextColor(foregroundList);
        // Fixed at 15 sp and not passed through adjustFontSize, so it does not grow on largeScreen.
        button.setTextSize(15);
        button.setSingleLine(false);

        int vpad = toPixels(2);
        int hpad = toPixels(4);
        button.setPadding(hpad, vpad, hpad, vpad);

        return button;
    }

    /**
     * A transparent text button without text.
     */
    @Override
    public Button createEmptyButton() {
        // With both arguments null, createTextButton takes the branch that sets no text, so the
        // caller supplies the text.
        return createTextButton(null, null);
    }

    @Override
    public Button createTextButton(String start, String end) {
        // Both colors are parsed with Color.parseColor; seagreen serves as the default text color
        // and as the font color inside the generated markup.
        String seagreen = "#7bde39";
        String gray = "#aaaaaa";

        Button link = new Button(context);
        link.setBackgroundColor(Color.TRANSPARENT);
        link.setTextColor(Color.parseColor(seagreen));
        link.setTextSize(adjustFontSize(14));
        link.setSingleLine(false);
        link.setShadowLayer(1, 0, 1, Color.TRANSPARENT);
        link.setPadding(0, toPixels(5), 0, toPixels(5));

        // With start set, the button's text color turns grey and only end gets its own green font,
        // so start reads grey and end reads green. Example: start "Have a code?" and end "Enter
        // it" build "<span><font>Have a code?</font> <font color='#7bde39'>Enter
        // it</font></span>".
        if (start != null) {
            link.setGravity(Gravity.LEFT);
            link.setTextColor(Color.parseColor(gray));
            // A null end becomes an empty string so the markup still closes; start and end are put
            // into the markup as they are, so any tags in them are parsed by Html.fromHtml.
            String endText = end != null ? end : "";
            String text = "<span><font>" + start + "</font> <font color='" + seagreen + "'>" + endText + "</font></span>";
            link.setText(Html.fromHtml(text));
        } else {
            // With start null, end is shown as plain green text with the default gravity; if end
            // is also null, the button has no text.
            if (end != null) {
                link.setText(end);
            }
        }
        return link;
    }

    /**
     * Returns the stylized SDK dropdown spinner widget.
     */
    @Override
    public Spinner getSpinner() {
        // Uses the same three dropdown nine-patches as buildDropdownButton, but with 12 dp of left
        // padding in place of 16.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, AppResources.getDrawable(context, "dropdown_focused.9"));
        bg.addState(new int[]{android.R.attr.state_pressed}, AppResources.getDrawable(context, "dropdown_pressed.9"));
        bg.addState(new int[]{}, AppResources.getDrawable(context, "dropdown.9"));

        Spinner spinner = new Spinner(context);
        spinner.setBackgroundDrawable(bg);
        spinner.setPadding(toPixels(12), toPixels(8), toPixels(24), toPixels(8));

        return spinner;
    }

    @Override
    public TextView getMessageView() {
        TextView description = new TextView(context);
        description.setTextColor(0xffaaaaaa);
        description.setTextSize(adjustFontSize(12));
        // LinkMovementMethod lets the user click link spans in the text; plain strings show as
        // ordinary text.
        description.setMovementMethod(LinkMovementMethod.getInstance());

        return description;
    }

    @Override
    public TextView createTitleView(boolean large) {
        TextView title = new TextView(context);
        // large picks 24 sp and otherwise 18 sp; on a large screen these become 26 and 20.
        title.setTextSize(adjustFontSize(large ? 24 : 18));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.WHITE);

        return title;
    }

    @Override
    public AutoCompleteTextView getAutoCompleteField() {
        // Both stops are the same color, so the field gets a flat dark fill with a 1 px grey
        // border; getEditField builds the same background.
        GradientDrawable autoCompleteTextBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff121212, 0xff121212});
        autoCompleteTextBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        autoCompleteTextBg.setStroke(1, 0xff474747);

        AutoCompleteTextView contactAutoCompleteTextView = new AutoCompleteTextView(context);
        contactAutoCompleteTextView.setBackgroundDrawable(autoCompleteTextBg);
        contactAutoCompleteTextView.setTextSize(adjustFontSize(14));
        contactAutoCompleteTextView.setTextColor(Color.WHITE);

        return contactAutoCompleteTextView;
    }

    @Override
    public EditText getEditField() {
        GradientDrawable editTextBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff121212, 0xff121212});
        editTextBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        editTextBg.setStroke(1, 0xff474747);

        // Each call returns a new EditText; callers set the hint, id, input type and layout params
        // themselves, as createInputDialog does.
        EditText editText = new EditText(context);
        editText.setBackgroundDrawable(editTextBg);
        editText.setTextSize(adjustFontSize(14));
        editText.setTextColor(Color.WHITE);
        return editText;
    }

    @Override
    public Dialog createWebViewDialog(String text, String[] buttons, View.OnClickListener listener) {
        // Uses the same three-slot rule as createButtonDialog: a null array throws here, and any
        // length other than 3 is logged and returns null.
        if (buttons.length != 3) {
            DebugLog.logInfo("To IDialogInterface.createWebViewDialog should be passed 3 button names");
            return null;
        }

        WebView webView = new WebView(context);
        // Fixed at 14 and not adjusted for largeScreen like the native text views.
        webView.getSettings().setDefaultFontSize(14);
        webView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        // setMinimumHeight takes raw pixels, and this 200 does not pass through toPixels like the
        // other sizes do.
        webView.setMinimumHeight(200);

        if (text != null) {
            final int color = 0xffaaaaaa;
            // replaceAll treats its first argument as a regular expression, but this one has no
            // special characters, so each exact, case-sensitive occurrence of that color code is
            // replaced.
            String recoloredText = text.replaceAll("#EF4136", "#91F44B");
            // Example: for 0xffaaaaaa, Color.red, green and blue each give 170, so fontColor is
            // "rgb(170,170,170)", and the whole text is wrapped in one font tag of that color.
            String fontColor = "rgb(" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + ")";
            String html = "<font color=\"" + fontColor + "\">" + recoloredText + "</font>";
            // Empty base and history URLs are passed; a null text loads nothing and leaves the web
            // view blank.
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }

        FrameLayout layout = new FrameLayout(context);
        layout.addView(webView);

        Dialog dialog = createBaseDialog();

        LinearLayout linearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        //Create layout for the buttons
        RelativeLayout buttonsLayout = new RelativeLayout(context);
        // Weight 0 keeps the button area at its own height, while the web view frame, added with
        // weight 1, takes the rest.
        android.widget.LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
        buttonsLayout.setLayoutParams(buttonLayoutParams);
        buttonsLayout.setPadding(toPixels(12), toPixels(9), toPixels(12), toPixels(14));

        Button firstButton = getPrimaryButton();
        android.widget.RelativeLayout.LayoutParams firstButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        firstButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        firstButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Each of the three buttons starts GONE with placeholder text, an id and the listener; a
        // non-null slot replaces the text and makes the button visible.
        firstButton.setText("NULL");
        firstButton.setId(4);
        firstButton.setOnClickListener(listener);
        firstButton.setVisibility(View.GONE);
        firstButton.setLayoutParams(firstButtonParams);
        firstButton.setMinimumWidth(toPixels(60));

        if (buttons[0] != null) {
            // The 12 dp bottom margin is added only when the first button is shown.
            firstButtonParams.setMargins(0, 0, 0, toPixels(12));
            firstButton.setText(buttons[0]);
            firstButton.setVisibility(View.VISIBLE);
        }

        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1);
        dividerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        dividerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Id 4 is the first button, so the divider sits under it, and the link row and powered
        // image are placed below the divider.
        dividerParams.addRule(RelativeLayout.BELOW, 4);

        final int IV_ID = 101;

        imageView.setId(IV_ID);
        imageView.setImageDrawable(new ColorDrawable(0xff4d4d4d));
        imageView.setLayoutParams(dividerParams);

        //Second button (used as link, hidden without text)
        Button terms = createLinkButton();
        android.widget.RelativeLayout.LayoutParams termsLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        termsLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        termsLP.addRule(RelativeLayout.BELOW, IV_ID);
        termsLP.topMargin = toPixels(10);
        terms.setLayoutParams(termsLP);
        terms.setText("NULL");
        terms.setId(6);
        terms.setVisibility(View.GONE);

        terms.setOnClickListener(listener);

        if (buttons[1] != null) {
            terms.setText(buttons[1]);
            terms.setVisibility(View.VISIBLE);
        }

        //Third button (used as link, hidden without text)
        Button thirdButton = createLinkButton();

        RelativeLayout.LayoutParams thirdButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // When terms is GONE, RelativeLayout looks for a RIGHT_OF rule on terms, finds none, and
        // thirdButton falls back to the left edge.
        thirdButtonParams.addRule(RelativeLayout.RIGHT_OF, 6);
        thirdButtonParams.addRule(RelativeLayout.BELOW, IV_ID);
        thirdButtonParams.topMargin = toPixels(10);
        thirdButton.setLayoutParams(thirdButtonParams);

        thirdButton.setText("NULL");
        thirdButton.setId(5);
        thirdButton.setVisibility(View.GONE);
        thirdButton.setOnClickListener(listener);
        if (buttons[2] != null) {
            thirdButton.setText(buttons[2]);
            thirdButton.setVisibility(View.VISIBLE);
        }

        ImageView poweredView = new ImageView(context);
        RelativeLayout.LayoutParams poweredLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        poweredLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        poweredLayoutParams.addRule(RelativeLayout.BELOW, IV_ID);
        poweredLayoutParams.topMargin = toPixels(10);
        poweredView.setLayoutParams(poweredLayoutParams);
        poweredView.setImageDrawable(AppResources.getDrawable(context, "powered"));

        //Add buttons, ImageView line and footer
        buttonsLayout.addView(firstButton);
        // All rules are set before the views are added; RelativeLayout resolves id rules when it
        // measures, so the add order only decides drawing order.
        buttonsLayout.addView(imageView);
        buttonsLayout.addView(terms);
        buttonsLayout.addView(thirdButton);
        buttonsLayout.addView(poweredView);

        //Store web view and button layout in a container layout
        LinearLayout.LayoutParams webLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);

        webLp.setMargins(toPixels(12), toPixels(12), toPixels(12), 0);
        layout.setLayoutParams(webLp);
        linearLayout.addView(layout);
        linearLayout.addView(buttonsLayout);
        linearLayout.setId(9);

        dialog.setContentView(linearLayout);
        return dialog;
    }

    @Override
    public CheckBox getCheckBox() {
        // The drawable shows checkbox_checked when checked. It shows checkbox_pressed only while
        // pressed, focused and selected all hold together, and checkbox_unchecked otherwise;
        // because the checked entry comes first, a checked box keeps its image while pressed.
        StateListDrawable buttonDrawable = new StateListDrawable();
        buttonDrawable.setState(new int[]{android.R.attr.state_checked});
        buttonDrawable.addState(new int[]{android.R.attr.state_checked}, AppResources.getDrawable(context, "checkbox_checked"));
        buttonDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected}, AppResources.getDrawable(context, "checkbox_pressed"));
        buttonDrawable.addState(new int[]{}, AppResources.getDrawable(context, "checkbox_unchecked"));

        // The label is grey in both the checked and the default state; it is white only when the
        // box is unchecked and active, pressed and selected all hold.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{android.R.attr.state_active, android.R.attr.state_pressed, android.R.attr.state_selected}, // active, pressed and selected
                new int[]{}, // default
        };
        int[] colors = new int[]{
                0XFFaaaaaa, // checked
                Color.WHITE, // active, pressed and selected
                0XFFaaaaaa  // default
        };
        ColorStateList checkboxTextColor = new ColorStateList(states, colors);

        CheckBox checkBox = new CheckBox(context);
        checkBox.setButtonDrawable(buttonDrawable);
        checkBox.setTextColor(checkboxTextColor);
        checkBox.setTextSize(adjustFontSize(14));
        // Left padding becomes the button drawable's intrinsic width plus 4 dp, so the label
        // starts past the box; the other three paddings are kept.
        checkBox.setPadding(buttonDrawable.getIntrinsicWidth() + toPixels(4), checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
        // LinkMovementMethod lets the user click link spans in the checkbox label.
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());
        return checkBox;
    }

    @Override
    public RadioButton getRadioButton() {
        // Applies the same state order and colors as getCheckBox to the radio drawables; no
        // movement method is set on the radio button.
        StateListDrawable buttonDrawable = new StateListDrawable();
        buttonDrawable.setState(new int[]{android.R.attr.state_checked});
        buttonDrawable.addState(new int[]{android.R.attr.state_checked}, AppResources.getDrawable(context, "radio_checked"));
        buttonDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected}, AppResources.getDrawable(context, "radio_pressed"));
        buttonDrawable.addState(new int[]{}, AppResources.getDrawable(context, "radio_unchecked"));

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{android.R.attr.state_active, android.R.attr.state_pressed, android.R.attr.state_selected}, // active, pressed and selected
                new int[]{}, // default
        };
        int[] colors = new int[]{
                0XFFaaaaaa, // checked
                Color.WHITE, // active, pressed and selected
                0XFFaaaaaa  // default
        };
        ColorStateList textColor = new ColorStateList(states, colors);

        RadioButton radioButton = new RadioButton(context);
        radioButton.setButtonDrawable(buttonDrawable);
        radioButton.setTextColor(textColor);
        radioButton.setTextSize(adjustFontSize(14));
        radioButton.setPadding(buttonDrawable.getIntrinsicWidth() + toPixels(4), radioButton.getPaddingTop(), radioButton.getPaddingRight(), radioButton.getPaddingBottom());
        return radioButton;
    }

    @Override
    public Dialog createFooterDialog(String title, String[] buttons, View content, View.OnClickListener listener) {
        // Uses the same three-slot rule as createButtonDialog: a null array throws here, and any
        // length other than 3 is logged and returns null.
        if (buttons.length != 3) {
            DebugLog.logInfo("To IDialogInterface should be passes 3 button names");
            return null;
        }

        Dialog dialog = createBaseDialog();

        LinearLayout linearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);


        if (title != null) {
            TextView tvTitle = new TextView(context);

            tvTitle.setText(Html.fromHtml(title));
            tvTitle.setTextColor(Color.WHITE);
            tvTitle.setTextSize(adjustFontSize(14));
            tvTitle.setBackgroundColor(0xff252525);
            tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            tvTitle.setPadding(toPixels(12), toPixels(10), toPixels(12), toPixels(8));

            linearLayout.addView(tvTitle);
        }

        // The row is padded 93 dp on the left, and the powered image is laid over that left area
        // in the shared FrameLayout, so the buttons start to the image's right.
        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setPadding(toPixels(93), toPixels(0), toPixels(24), toPixels(9));
        buttonRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0));
        buttonRow.setWeightSum(1);
        buttonRow.setGravity(Gravity.CENTER);

        ImageView poweredView = new ImageView(context);
        LinearLayout.LayoutParams poweredLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f);
        Drawable poweredBy = AppResources.getDrawable(context, "powered");
        poweredView.setPadding(toPixels(13), toPixels(9), toPixels(9), toPixels(9));
        poweredView.setImageDrawable(poweredBy);
        poweredView.setLayoutParams(poweredLayoutParams);

        // The row's weightSum of 1 is shared by 0.25 for the primary button and 0.2 for each
        // outline button; both outline buttons use this one params object with its 9 dp left
        // margin.
        LinearLayout.LayoutParams outlineParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.2f);
        outlineParams.setMargins(toPixels(9), 0, 0, 0);
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.25f);

        // This builder does not read reverseButtonOrder, so the buttons always appear in first,
        // second, third order.
        Button negativeButton = getPrimaryButton();

        negativeButton.setLayoutParams(primaryParams);
        negativeButton.setId(4);
        negativeButton.setOnClickListener(listener);
        if (buttons[0] != null) {
            negativeButton.setText(buttons[0]);
            buttonRow.addView(negativeButton);
        }


        Button secondButton = createOutlineButton();
        secondButton.setLayoutParams(outlineParams);

        secondButton.setId(6);
        secondButton.setOnClickListener(listener);
        if (buttons[1] != null) {
            secondButton.setText(buttons[1]);
            buttonRow.addView(secondButton);
        }

        Button thirdButton = createOutlineButton();

        thirdButton.setLayoutParams(outlineParams);
        thirdButton.setId(5);
        thirdButton.setOnClickListener(listener);
        if (buttons[2] != null) {
            thirdButton.setText(buttons[2]);
            buttonRow.addView(thirdButton);
        }

        android.widget.LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
        // The content margins are 9 dp here, compared with 12 dp in createButtonDialog.
        contentParams.setMargins(toPixels(9), toPixels(9), toPixels(9), toPixels(9));
        content.setLayoutParams(contentParams);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.addView(buttonRow);
        // Added after buttonRow, so the image draws on top of the row, vertically centred at the
        // left.
        frameLayout.addView(poweredView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));

        linearLayout.addView(content);
        linearLayout.addView(frameLayout);
        linearLayout.setId(9);
        linearLayout.setPadding(1, 1, 1, 1);

        dialog.setContentView(linearLayout);

        return dialog;
    }

    @Override
    public void wrapInDialog(Dialog dialog, boolean withHiddenTitle, View content) {
        // Caps the dialog body at 560 dp wide and puts the content inside a ScrollView, so tall
        // content scrolls instead of being cut off.
        MaxWidthLinearLayout mainLayout = new MaxWidthLinearLayout(context);

        mainLayout.setMaxWidth(toPixels(560));
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        if (withHiddenTitle) {
            // The optional title is built GONE with id 2 and no text, and nothing in this class
            // shows it; it can be found by that id and filled in later.
            final int TVTITLE_ID = 2;

            //Create hidden title TextView
            TextView tvTitle = new TextView(context);

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
            tvTitle.setTextSize(adjustFontSize(18));
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setTextColor(Color.WHITE);
            tvTitle.setSingleLine(false);
            tvTitle.setBackgroundColor(0xff252424);
            tvTitle.setPadding(toPixels(12), toPixels(10), toPixels(12), toPixels(8));
            tvTitle.setLayoutParams(titleParams);
            tvTitle.setId(TVTITLE_ID);
            tvTitle.setGravity(Gravity.CENTER_VERTICAL);
            tvTitle.setVisibility(View.GONE);

            mainLayout.addView(tvTitle);
        }

        //Create ScrollView to wrap the content and add it to the layout
        ScrollView contentWrapper = new ScrollView(context);

        // FILL_PARENT with weight 1 lets the scroll area take all the height left after the
        // optional title.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
        contentParams.setMargins(toPixels(12), toPixels(12), toPixels(12), toPixels(10));
        contentWrapper.setLayoutParams(contentParams);

        // ScrollView takes a single child, and adding a view that already has a parent throws, so
        // content must not be attached anywhere else.
        contentWrapper.addView(content);
        mainLayout.addView(contentWrapper);
        mainLayout.setPadding(1, 1, 1, 1);

        dialog.setContentView(mainLayout);
    }
}
