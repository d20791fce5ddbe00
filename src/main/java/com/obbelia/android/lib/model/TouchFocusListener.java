package com.obbelia.android.lib.model;

import android.view.MotionEvent;
import android.view.View;

final class TouchFocusListener implements View.OnTouchListener
{
    public boolean onTouch(View v, MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if(!v.hasFocus())
                    v.requestFocus();
                break;

            case MotionEvent.ACTION_MOVE:
            default:
                break;
        }
        return false;
    }

    TouchFocusListener()
    {
    }
}
