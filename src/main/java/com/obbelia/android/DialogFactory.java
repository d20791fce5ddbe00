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

/**
 * Builds the dialogs and the widgets placed in them, so the payment screens get their look from
 * one place.
 */
public interface DialogFactory {
	 public Dialog createProgressDialog();
	 public Dialog createListDialog(String title, String[] items, View buttonView, View.OnClickListener listener);
	 public Dialog createMessageDialog(String message);
	 public Dialog createChoiceDialog(String title, String[] items, View container, View.OnClickListener listener);
	 /**
	  * fieldcount goes together with up to three field hints.
	  */
	 public Dialog createFormDialog(String title, String message, String buttonName, String buttonName2, int fieldcount, String field1Hint, String field2Hint, String field3Hint, View.OnClickListener listener);	 
	 public Dialog createIconDialog(String message, Drawable icon, View.OnClickListener listener);
	 public Dialog createButtonDialog(String message, View.OnClickListener listener);
	 public Dialog createSingleChoiceDialog(String title, String[] choices, View.OnClickListener listener);
	 public Button createButton(String caption, String style);
	 public Button getPositiveButton();
	 public Button getNegativeButton();
	 public Button getNeutralButton();
	 public Button getCloseButton();
	 public Button getActionButton();
	 public TextView getTitleView();
	 public TextView getMessageView(boolean large);
	 public Spinner getSpinner();
	 public AutoCompleteTextView getAutoCompleteField();
	 public EditText getEditField();
	 public CheckBox getCheckBox();
	 public RadioButton getRadioButton();
	 public void applyDialogState(Dialog dialog, boolean cancelable, View root);
	 public boolean isReady();	 
	 public void showMessage(String title, String message);
}
