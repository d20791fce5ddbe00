package com.obbelia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The server-described (DCB) dialog: a text and/or an HTML page, the form panes and the accept and
 * cancel buttons. Built by DialogBuilder, or rebuilt from the bundle that toBundle / getExtras wrote
 * (both the same, ATYPE "DCB").
 */
public class DialogWrapper extends BasePaymentType
	implements
		View.OnClickListener,
		DialogInterface.OnCancelListener
{

	DialogWrapper(String text, String html, Pane panes[], String acceptButton, String cancelButton, boolean showIcon)
	{
		this.text = text;
		this.html = html;
		this.panes = panes;
		this.acceptButton = acceptButton;
		this.cancelButton = cancelButton;
		this.showIcon = showIcon;
		this.params = new HashMap();
	}

	public DialogWrapper(Bundle bundle)
	{
		text = bundle.getString("com.obbelia.android.key.TEXT");
		html = bundle.getString("com.obbelia.android.key.HTML");
		acceptButton = bundle.getString("com.obbelia.android.key.ACCEPT");
		cancelButton = bundle.getString("com.obbelia.android.key.CANCEL");
		showIcon = bundle.getBoolean("com.obbelia.android.key.SHOW_ICON");
		title = bundle.getString("com.obbelia.android.key.TITLE");
		iconResId = bundle.getInt("com.obbelia.android.key.ICON", -1);
		params = (HashMap)bundle.getSerializable("com.obbelia.android.key.PARAMS");
		if (params == null)
			params = new HashMap();
		// Each pane's bundle is stored as PANE_0 ... PANE_(count-1), its kind as PANE_TYPE_n.
		panes = new Pane[bundle.getInt("com.obbelia.android.key.PANE_COUNT", 0)];
		for (int i = 0; i < panes.length; i++)
			panes[i] = createPane(bundle.getString("com.obbelia.android.key.PANE_TYPE_" + i), bundle.getBundle("com.obbelia.android.key.PANE_" + i));
	}

	/**
	 * Ids for the panes' views. They start far above the fixed ids the dialogs use (2, 4, 5, 6, 9,
	 * ...), so a lookup by id never finds the wrong view.
	 */
	static int generateViewId()
	{
		return nextViewId++;
	}

	/**
	 * The value accepted last time for param, or null.
	 */
	public static String getRememberedValue(Context context, String param)
	{
		return context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE).getString("remember_" + param, null);
	}

	@Override
	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * The icon shown when show_icon is set; -1 shows the bundled "cart" image.
	 */
	@Override
	public void setIconResource(int resId)
	{
		this.iconResId = resId;
	}

	/**
	 * Content, top to bottom: a hidden text view with id 2 (the activity puts the display string
	 * there in payment mode 4), the icon, the text, the HTML page, the panes. Below it the footer row
	 * of DialogFactory.createFooterDialog: accept button id 4, cancel button id 5 (only when the
	 * server gave a cancel label). The title, if set, is shown above as HTML.
	 */
	@Override
	public Dialog createDialog(Context context, DialogFactory factory)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView displayView = factory.getMessageView();
		displayView.setId(2);
		displayView.setVisibility(View.GONE);
		layout.addView(displayView);

		if (showIcon)
		{
			ImageView iconView = new ImageView(context);
			iconView.setImageDrawable(iconResId != -1 ? context.getResources().getDrawable(iconResId) : AppResources.getDrawable(context, "cart"));
			layout.addView(iconView);
		}
		if (text != null)
		{
			TextView textView = factory.getMessageView();
			textView.setText(Html.fromHtml(text));
			layout.addView(textView);
		}
		if (html != null)
		{
			WebView webView = new WebView(context);
			webView.setBackgroundColor(Color.TRANSPARENT);
			// the same grey text on the dark background as DialogFactoryImpl.createWebViewDialog
			webView.loadDataWithBaseURL("", "<font color=\"rgb(170,170,170)\">" + html + "</font>", "text/html", "UTF-8", "");
			layout.addView(webView);
		}
		for (int i = 0; i < panes.length; i++)
			layout.addView(panes[i].createView(context, factory));

		// Without an accept label from the server the button reads "ok".
		String accept = acceptButton != null ? acceptButton : AppResources.getString(context, "ok");
		dialog = factory.createFooterDialog(title, new String[] { accept, null, cancelButton }, layout, this);
		// BACK cancels like the cancel button.
		dialog.setOnCancelListener(this);
		content = layout;
		return dialog;
	}

	/**
	 * Nothing to refill: the dialog keeps what the user entered while it is not removed.
	 */
	@Override
	public void showDialog(Context context, Dialog dialog, DialogFactory factory)
	{
		this.dialog = dialog;
	}

	/**
	 * Accept (id 4) validates every pane, so all errors show at once. When all pass, the values of
	 * the panes to remember are stored and the click listener gets BUTTON_POSITIVE. Cancel (id 5)
	 * goes to the cancel listener.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == 5)
		{
			onCancel(dialog);
			return;
		}
		boolean valid = true;
		for (int i = 0; i < panes.length; i++)
			valid &= panes[i].validate(content);
		if (!valid)
			return;
		SharedPreferences.Editor editor = v.getContext().getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < panes.length; i++)
		{
			if (panes[i].isRemember())
				editor.putString("remember_" + panes[i].getParam(), panes[i].getValue(content));
		}
		EditorCommitter.applyEditor(editor);
		clickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Override
	public void onCancel(DialogInterface d)
	{
		cancelListener.onCancel(d);
	}

	/**
	 * param -> value of every pane, read from the dialog built last.
	 */
	@Override
	public Map<String, String> getFormValues()
	{
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < panes.length; i++)
			values.put(panes[i].getParam(), panes[i].getValue(content));
		return values;
	}

	@Override
	public Map getParams()
	{
		return params;
	}

	@Override
	public Bundle getExtras()
	{
		return toBundle();
	}

	/**
	 * Once the dialog has been built, the panes are read from its views, so what the user entered
	 * is kept.
	 */
	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.key.ATYPE", "DCB");
		bundle.putString("com.obbelia.android.key.TEXT", text);
		bundle.putString("com.obbelia.android.key.HTML", html);
		bundle.putString("com.obbelia.android.key.ACCEPT", acceptButton);
		bundle.putString("com.obbelia.android.key.CANCEL", cancelButton);
		bundle.putBoolean("com.obbelia.android.key.SHOW_ICON", showIcon);
		bundle.putString("com.obbelia.android.key.TITLE", title);
		bundle.putInt("com.obbelia.android.key.ICON", iconResId);
		bundle.putSerializable("com.obbelia.android.key.PARAMS", params);
		bundle.putInt("com.obbelia.android.key.PANE_COUNT", panes.length);
		for (int i = 0; i < panes.length; i++)
		{
			bundle.putString("com.obbelia.android.key.PANE_TYPE_" + i, typeOf(panes[i]));
			bundle.putBundle("com.obbelia.android.key.PANE_" + i, content != null ? panes[i].readView(content) : panes[i].toBundle());
		}
		return bundle;
	}

	private static String typeOf(Pane pane)
	{
		// SelectElement extends RadioGroupElement, so it is tested first.
		if (pane instanceof SelectElement)
			return "select";
		if (pane instanceof RadioGroupElement)
			return "radiogroup";
		if (pane instanceof InputElement)
			return "input";
		return "checkbox";
	}

	private static Pane createPane(String type, Bundle bundle)
	{
		if ("select".equals(type))
			return new SelectElement(bundle);
		if ("radiogroup".equals(type))
			return new RadioGroupElement(bundle);
		if ("input".equals(type))
			return new InputElement(bundle);
		return new CheckboxElement(bundle);
	}

	private static int nextViewId = 0x10000;

	private final String text;
	private final String html;
	private final Pane panes[];
	private final String acceptButton;
	private final String cancelButton;
	private final boolean showIcon;
	private String title;
	/**
	 * -1 means no custom icon.
	 */
	private int iconResId = -1;
	private HashMap params;
	/**
	 * The dialog and its content built last; the panes find their views in content.
	 */
	private Dialog dialog;
	private View content;
}
