// Stand-in for GuideView's Guide: a dimming mask over the activity with a hole at the target and the components beside it; a tap dismisses it.
package com.blog.www.guideview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class Guide {
    private final GuideBuilder mBuilder;
    private Mask mMask;

    Guide(GuideBuilder builder) { mBuilder = builder; }

    public void show(Activity activity) {
        View target = mBuilder.mTarget != null ? mBuilder.mTarget : activity.findViewById(mBuilder.mTargetId);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (target == null || mMask != null) return;
        int[] t = new int[2], d = new int[2];
        target.getLocationInWindow(t);
        decor.getLocationInWindow(d);
        Rect rect = new Rect(t[0] - d[0], t[1] - d[1], t[0] - d[0] + target.getWidth(), t[1] - d[1] + target.getHeight());
        mMask = new Mask(activity, rect);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Component c : mBuilder.mComponents) {
            View v = c.getView(inflater);
            v.setTag(c);
            mMask.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        decor.addView(mMask, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mBuilder.mEnterAnim != 0) mMask.startAnimation(AnimationUtils.loadAnimation(activity, mBuilder.mEnterAnim));
        if (mBuilder.mListener != null) mBuilder.mListener.onShown();
    }

    public void dismiss() {
        final Mask mask = mMask;
        if (mask == null) return;
        mMask = null;
        if (mBuilder.mExitAnim == 0) {
            removed(mask);
            return;
        }
        Animation exit = AnimationUtils.loadAnimation(mask.getContext(), mBuilder.mExitAnim);
        exit.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override public void onAnimationRepeat(Animation a) {}
            @Override public void onAnimationEnd(Animation a) { removed(mask); }
        });
        mask.startAnimation(exit);
    }

    private void removed(Mask mask) {
        ((ViewGroup) mask.getParent()).removeView(mask);
        if (mBuilder.mListener != null) mBuilder.mListener.onDismiss();
    }

    private class Mask extends ViewGroup {
        private final Rect mTarget;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mDensity;

        Mask(Context context, Rect target) {
            super(context);
            mTarget = target;
            mDensity = context.getResources().getDisplayMetrics().density;
            mPaint.setColor(Color.argb(mBuilder.mAlpha, 0, 0, 0));
            setWillNotDraw(false);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            measureChildren(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightSpec), MeasureSpec.AT_MOST));
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                Component c = (Component) v.getTag();
                int w = v.getMeasuredWidth(), h = v.getMeasuredHeight(), x, y;
                boolean side = c.getAnchor() == Component.ANCHOR_LEFT || c.getAnchor() == Component.ANCHOR_RIGHT;
                int start = side ? mTarget.top : mTarget.left, end = side ? mTarget.bottom : mTarget.right, size = side ? h : w;
                int along = c.getFitPosition() == Component.FIT_START ? start
                        : c.getFitPosition() == Component.FIT_END ? end - size : (start + end - size) / 2;
                switch (c.getAnchor()) {
                    case Component.ANCHOR_LEFT: x = mTarget.left - w; y = along; break;
                    case Component.ANCHOR_RIGHT: x = mTarget.right; y = along; break;
                    case Component.ANCHOR_TOP: x = along; y = mTarget.top - h; break;
                    case Component.ANCHOR_BOTTOM: x = along; y = mTarget.bottom; break;
                    default: x = along; y = mTarget.top; break;
                }
                x += Math.round(c.getXOffset() * mDensity);
                y += Math.round(c.getYOffset() * mDensity);
                v.layout(x, y, x + w, y + h);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float pad = mBuilder.mPadding * mDensity, corner = mBuilder.mCorner * mDensity;
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addRoundRect(new RectF(mTarget.left - pad, mTarget.top - pad, mTarget.right + pad, mTarget.bottom + pad), corner, corner, Path.Direction.CW);
            canvas.drawPath(path, mPaint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) dismiss();
            return !mBuilder.mOutsideTouchable;
        }
    }
}
