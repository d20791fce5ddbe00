package com.obbelia.android;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Swallows the search key in the dialogs and the activity. Every other key, BACK included, passes
 * on, so the dialogs' cancel listeners still fire. The dialog may be null (onKeyDown).
 */
class SearchKeyBlocker implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
