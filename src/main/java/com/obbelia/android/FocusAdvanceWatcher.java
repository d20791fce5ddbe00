package com.obbelia.android;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;

/**
 * Moves focus to the next view below once this field is full, but only if the last edit added one
 * character at the end with no selection.
 */
public class FocusAdvanceWatcher implements TextWatcher {
	// tells whether this edit text is already filled
	private boolean filled = false;
	// tells whether user is adding text to the end of field
	// we don't want to report the completion event if text is getting removed
	private boolean appending = false;
	
	private int maxLength;
	
	private View view;

	public FocusAdvanceWatcher(View view, int maxLength) {
		this.maxLength = maxLength;
		this.view = view;
	}
	
	/**
	 * Override to treat the text as complete before maxLength is reached; this version never does.
	 */
	public boolean isComplete(String text) {
		return false;
	}

	@Override
	public void afterTextChanged(Editable e) {
		// filled is never reset, so focus advances at most once per watcher, even if the text is
		// later shortened.
		if (!filled) {		
			if ((e.length() == maxLength) || isComplete(e.toString())) {						
				filled = true;				
				if (appending) {
					View next = view.focusSearch(View.FOCUS_DOWN);
					if (next != null) {
						next.requestFocus();					
					}
				}
			}

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if (!filled) {
			int selectionStart = Selection.getSelectionStart(s);
			int selectionEnd = Selection.getSelectionEnd(s);
			appending = (after == 1) && (start == s.length()) && (selectionStart == selectionEnd);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}	
}
