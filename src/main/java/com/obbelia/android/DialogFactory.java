/*
 * Declares the builders the UI takes its dialogs and widgets from: whole dialogs assembled from
 * titles, button labels, content views and click listeners, single buttons, text views and input
 * fields, and a call that places a root view into an existing dialog. Implementations decide the
 * look; callers rely only on these signatures.
 */
package com.obbelia.android;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

public interface DialogFactory {
	 public Dialog createBaseDialog();
	 public Dialog createButtonDialog(String title, String[] buttons, View content, View.OnClickListener listener);
	 public Dialog createMessageDialog(String message);
	 public Dialog createFooterDialog(String title, String[] buttons, View content, View.OnClickListener listener);
	 public Dialog createInputDialog(String title, String caption, String text, String hint, int inputType, String buttonText, String linkText, String negativeText, View.OnClickListener listener);	 
	 public Dialog createPaymentDialog(String message, Drawable icon, View.OnClickListener listener);
	 public Dialog createOkDialog(String message, View.OnClickListener listener);
	 public Dialog createWebViewDialog(String text, String[] buttons, View.OnClickListener listener);
	 public Button createTextButton(String start, String end);
	 public Button getDropdownButton();
	 public Button getPrimaryButton();
	 public Button getSecondaryButton();
	 public Button createLinkButton();
	 public Button createEmptyButton();
	 public TextView getMessageView();
	 public TextView createTitleView(boolean large);
	 public Spinner getSpinner();
	 public AutoCompleteTextView getAutoCompleteField();
	 public EditText getEditField();
	 public CheckBox getCheckBox();
	 public RadioButton getRadioButton();
	 /**
	  * Fills a dialog the caller already holds instead of returning a new one.
	  */
	 public void wrapInDialog(Dialog dialog, boolean withHiddenTitle, View root);
	 /**
	  * The only member that answers a yes-or-no question rather than building or configuring
	  * something.
	  */
	 public boolean isLargeScreen();	 
	 public void setOption(String title, String message);
}
