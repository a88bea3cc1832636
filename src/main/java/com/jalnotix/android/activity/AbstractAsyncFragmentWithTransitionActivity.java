/*
 * Adds ScopeUtils right-to-left transitions to AbstractAsyncFragmentActivity on creation and on
 * back, and routes the hardware back key through onBackPressed.
 */
package com.jalnotix.android.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.jalnotix.utils.ScopeUtils;

public abstract class AbstractAsyncFragmentWithTransitionActivity extends AbstractAsyncFragmentActivity {

    protected static final String TAG = AbstractAsyncFragmentWithTransitionActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScopeUtils.forwardTransitionRightToLeft(this);
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ScopeUtils.backwardTransitionRightToLeft(this);
    }


    /**
     * Consumes every back key event but acts only on the first one, whose repeat count is 0.
     * Holding the key therefore gives one back step and one backward transition, and other keys
     * get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                onBackPressed();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
