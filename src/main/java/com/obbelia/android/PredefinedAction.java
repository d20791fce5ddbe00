package com.obbelia.android;

import com.obbelia.android.lib.model.Action;

/**
 * Interface which should be implemented by predefined actions.
 * 
 */
public interface PredefinedAction extends Action {
}
