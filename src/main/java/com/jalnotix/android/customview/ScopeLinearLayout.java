package com.jalnotix.android.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout holding one scope or effect cell of the camera's horizontal pickers.
 */
public class ScopeLinearLayout extends LinearLayout {

    public ScopeLinearLayout(Context context) {
        super(context);
    }

    public ScopeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
