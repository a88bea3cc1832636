/*
 * Adds a right-to-left slide animation to the base activity, played when the screen opens and
 * again when the user goes back.
 */
package com.jalnotix.android.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.jalnotix.utils.ScopeUtils;

public abstract class AsyncAppCompatWithTransitionActivity extends
		AsyncAppCompatActivity {

	protected final static String TAG = AsyncAppCompatWithTransitionActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// animate forward transition
		ScopeUtils.forwardTransitionRightToLeft(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ScopeUtils.backwardTransitionRightToLeft(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event calls onBackPressed; repeats from a held key are consumed
		// and do nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				onBackPressed();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
