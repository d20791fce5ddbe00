/*
 * Routes the terms and help clicks of the dialog to the builder as dialog events.
 */
package com.obbelia.android;

import android.view.View;

class HelpTermsClickListener implements View.OnClickListener {
	final CcbActionDialogBuilder builder;

	HelpTermsClickListener(CcbActionDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case 1014: // terms and conditions
				builder.logStep("T&C clicked");
				// Inline footer HTML takes precedence and is shown in the action dialog under
				// state 7; otherwise footerUrl itself is passed as the dialog event.
				if (builder.footerHtml != null) {
					builder.state = 7;
					builder.onDialogEvent("obbelia:dialog/action");
				} else {
					builder.onDialogEvent(builder.footerUrl);
				}
			break;
			case 11: // help
				builder.logStep("Help clicked");
				builder.onDialogEvent("obbelia:dialog/help");
			break;
		}
	}
}
