/*
 * ToggleButton that can change its checked state without firing its checked-change listener, and
 * keeps that listener so it can be put back afterwards.
 */
package com.telnoria;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class CustomToggleButton extends ToggleButton {

    /**
     * Copy of the listener last set, used to restore it after a silent change.
     */
    private OnCheckedChangeListener checkedChangeListener;

    public CustomToggleButton(Context context) {
        super(context);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setChecked(boolean isChecked, boolean updateListener) {
        // With updateListener false, the listener is detached for the change and then reattached,
        // so no callback runs.
        if(!updateListener) {
            super.setOnCheckedChangeListener(null);
            super.setChecked(isChecked);
            super.setOnCheckedChangeListener(checkedChangeListener);
        } else super.setChecked(isChecked);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedListener) {
        checkedChangeListener = checkedListener;
        super.setOnCheckedChangeListener(checkedListener);
    }
}
