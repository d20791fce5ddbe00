package com.obbelia.android.lib.model;

import android.view.MotionEvent;
import android.view.View;

final class TouchFocusListener implements View.OnTouchListener
{
    public boolean onTouch(View v, MotionEvent event)
    {
        switch(event.getAction())
        {
            case 0:
            case 1:
                if(!v.hasFocus())
                    v.requestFocus();
                break;

            case 2:
            default:
                break;
        }
        return false;
    }

    TouchFocusListener()
    {
    }
}
