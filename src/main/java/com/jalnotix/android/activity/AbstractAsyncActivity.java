/*
 * Adds screen transitions to AbstractAsyncBaseActivity: ScopeUtils.forwardTransitionRightToLeft
 * runs after creation, and backwardTransitionRightToLeft runs after the default back handling.
 */
package com.jalnotix.android.activity;

import android.os.Bundle;

import com.jalnotix.utils.ScopeUtils;

public abstract class AbstractAsyncActivity extends AbstractAsyncBaseActivity {
    
    protected static final String TAG = AbstractAsyncActivity.class.getSimpleName();
    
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
}
