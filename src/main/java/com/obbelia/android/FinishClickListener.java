/*
 * Only the confirm button acts: it logs the click and sends the builder the finish event. Other
 * ids are ignored.
 */
package com.obbelia.android;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;
    FinishClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4: { // confirm
                builder.logStep("Confirm clicked");
                builder.onDialogEvent("obbelia:finish");
                break;
            }
        }
    }
}
