package com.obbelia.android;

import java.util.ArrayList;

/**
 * Collects the parts of a server-described dialog (DcbDialogAction, UiPromptAction) and builds the
 * DialogWrapper. The panes keep the order in which they were added.
 */
public class DialogBuilder
{

	public void setText(String text)
	{
		this.text = text;
	}

	public void setWebView(String html)
	{
		this.html = html;
	}

	/**
	 * type is an Android InputType.
	 */
	public void addInput(String label, String param, String value, String pattern, String errorLabel, int type, boolean remember, boolean compact)
	{
		panes.add(new InputElement(label, param, value, pattern, errorLabel, type, remember, compact));
	}

	/**
	 * expected: 0 none, 1 must be checked, 2 must be unchecked.
	 */
	public void addCheckbox(String label, String param, boolean checked, int expected, String errorLabel, boolean remember)
	{
		panes.add(new CheckboxElement(label, param, checked, expected, errorLabel, remember));
	}

	/**
	 * selected and expected are option indexes; expected -1 means no check.
	 */
	public void addRadioGroup(String param, ButtonOption options[], int selected, int expected, String errorLabel, boolean remember)
	{
		panes.add(new RadioGroupElement(param, options, selected, expected, errorLabel, remember));
	}

	public void addSelect(String param, ButtonOption options[], int selected, int expected, String errorLabel, boolean remember)
	{
		panes.add(new SelectElement(param, options, selected, expected, errorLabel, remember));
	}

	public void setAcceptButton(String acceptButton)
	{
		this.acceptButton = acceptButton;
	}

	public void setCancelButton(String cancelButton)
	{
		this.cancelButton = cancelButton;
	}

	public void setShowIcon(boolean showIcon)
	{
		this.showIcon = showIcon;
	}

	public DialogWrapper build()
	{
		return new DialogWrapper(text, html, panes.toArray(new Pane[panes.size()]), acceptButton, cancelButton, showIcon);
	}

	private String text;
	private String html;
	private final ArrayList<Pane> panes = new ArrayList<Pane>();
	private String acceptButton;
	private String cancelButton;
	private boolean showIcon;
}
