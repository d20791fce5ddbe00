package com.obbelia.android;

import java.io.Serializable;

/**
 * One choice of a radio group or a select: the label shown and the value sent. Serializable so the
 * panes can keep their options in a Bundle.
 */
public class ButtonOption implements Serializable {
    private final String label;
    private final String value;

    public ButtonOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
