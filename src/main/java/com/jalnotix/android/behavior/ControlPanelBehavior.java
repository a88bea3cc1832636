/*
 * Keeps a ControlPanel positioned against an AppBarLayout in a CoordinatorLayout, so the panel
 * moves vertically in step with the app bar and is updated each time the bar changes.
 */
package com.jalnotix.android.behavior;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.jalnotix.android.customview.ControlPanel;

public class ControlPanelBehavior extends CoordinatorLayout.Behavior<ControlPanel> {

	public ControlPanelBehavior() {
	
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, ControlPanel child,
			View dependency) {
	
		return dependency instanceof AppBarLayout;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, ControlPanel child,
			View dependency) {

		// Sits the panel one app-bar height above the bar's own offset and never lets it move down
		// past its resting place. For example, with height 200 and translation -50 the panel moves
		// to -250, and if the translation exceeded the height the result is clamped to 0.
		float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
		child.setTranslationY(translationY);
		
		return true;
	}


}
