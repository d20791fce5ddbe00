package com.obbelia.android;

import android.view.View;

class HelpTermsClickListener implements View.OnClickListener {
	final CcbActionDialogBuilder dialog;

	HelpTermsClickListener(CcbActionDialogBuilder dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case 1014: // terms and conditions
				dialog.logStep("T&C clicked");
				if (dialog.footerHtml != null) {
					dialog.state = 7;
					dialog.onError("obbelia:dialog/action");
				} else {
					dialog.onError(dialog.footerUrl);
				}
			break;
			case 11: // help
				dialog.logStep("Help clicked");
				dialog.onError("obbelia:dialog/help");
			break;
		}
	}
}
