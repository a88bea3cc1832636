/*
 * Intercepts downward drags that begin while the list is at its top. It raises the layout height
 * of child 0, which is then the first header view, by half the drag distance, and consumes those
 * moves so the list does not scroll. On release or cancel, a 200 ms ValueAnimator returns the
 * height to what it was when the pull began. A new touch ends a running animation at once.
 */
package com.jalnotix.android.customview.ListView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * PinnedSectionListView whose first header view grows (zooming its picture) while the list is
 * pulled down at its top, and springs back when let go.
 */
public class PullToZoomPinnedSectionListView extends PinnedSectionListView {
    private View mZoomView;
    private int mZoomHeight;
    private float mDownY;
    private ValueAnimator mSpringBack;

    public PullToZoomPinnedSectionListView(Context context) {
        super(context);
    }

    public PullToZoomPinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mSpringBack != null && mSpringBack.isRunning()) {
                    mSpringBack.end();
                }
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull starts only when header views exist, the list shows position 0 with its
                // top row not scrolled under the padding, and the finger is below its down point.
                // mDownY is reset so growth starts from zero.
                if (mZoomView == null && getHeaderViewsCount() > 0 && getFirstVisiblePosition() == 0
                        && getChildAt(0).getTop() >= getPaddingTop() && ev.getY() > mDownY) {
                    mZoomView = getChildAt(0);
                    mZoomHeight = mZoomView.getHeight();
                    mDownY = ev.getY();
                }
                if (mZoomView != null) {
                    // For example, a 100 px drag adds 50 px; dragging back above the start point
                    // holds the original height.
                    setZoomHeight(mZoomHeight + (int) Math.max(0, (ev.getY() - mDownY) / 2));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mZoomView != null) {
                    // Springs back from the current height to the height captured when the pull
                    // began. mZoomView is cleared so the next pull captures it again.
                    ValueAnimator animator = ValueAnimator.ofInt(mZoomView.getHeight(), mZoomHeight);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            setZoomHeight((Integer) animation.getAnimatedValue());
                        }
                    });
                    mSpringBack = animator;
                    animator.setDuration(200).start();
                    mZoomView = null;
                    return true;
                }
        }
        return super.onTouchEvent(ev);
    }

    private void setZoomHeight(int height) {
        // Sets the height on whichever view is child 0, which lets the animator keep working after
        // mZoomView is cleared; setLayoutParams then triggers a new layout.
        View view = getChildAt(0);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }
}
