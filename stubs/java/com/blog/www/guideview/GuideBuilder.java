// Stand-in for GuideView's GuideBuilder: collects the settings of one guide overlay.
package com.blog.www.guideview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GuideBuilder {
    public interface OnVisibilityChangedListener {
        void onShown();

        void onDismiss();
    }

    int mAlpha = 255, mCorner, mPadding, mEnterAnim, mExitAnim, mTargetId = View.NO_ID;
    boolean mOutsideTouchable;
    View mTarget;
    OnVisibilityChangedListener mListener;
    final List<Component> mComponents = new ArrayList<Component>();

    /**
     * This stub keeps any alpha, while GuideView's builder turns a value outside 0–255 into 0.
     */
    public GuideBuilder setAlpha(int alpha) { mAlpha = alpha; return this; }

    public GuideBuilder setHighTargetCorner(int cornerDp) { mCorner = cornerDp; return this; }

    public GuideBuilder setHighTargetPadding(int paddingDp) { mPadding = paddingDp; return this; }

    public GuideBuilder setOutsideTouchable(boolean touchable) { mOutsideTouchable = touchable; return this; }

    public GuideBuilder setEnterAnimationId(int id) { mEnterAnim = id; return this; }

    public GuideBuilder setExitAnimationId(int id) { mExitAnim = id; return this; }

    public GuideBuilder addComponent(Component component) { mComponents.add(component); return this; }

    public GuideBuilder setTargetView(View view) { mTarget = view; return this; }

    public GuideBuilder setTargetViewId(int id) { mTargetId = id; return this; }

    public GuideBuilder setOnVisibilityChangedListener(OnVisibilityChangedListener listener) { mListener = listener; return this; }

    /**
     * Unlike GuideView's builder, this stub lets setters run after createGuide instead of
     * throwing.
     */
    public Guide createGuide() { return new Guide(this); }
}
