/*
 * Keeps one Matrix that maps the bitmap into the view, and hands it to ImageView through
 * setImageMatrix after every change. resetMatrix rebuilds it as a centred cover fit whenever the
 * bitmap or the view size changes. Pinches scale it about the gesture focus and one-finger drags
 * translate it. fitBounds then slides it back so no gap shows. mSaveScale tracks the pinch zoom
 * relative to the cover fit and is kept between 1 and MAX_SCALE.
 */
package com.jalnotix.android.customview.ImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fills itself with the bitmap (centre crop) and lets the user pan it and pinch it
 * up to four times larger; the image always covers the view. getImageMatrix() gives the current
 * bitmap-to-view transform, getSaveScale() the zoom on top of the fill scale.
 */
public class ZoomableImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mSaveScale = 1f;
    private float mLastX, mLastY;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX is the scale type under which setImageMatrix takes effect.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is clamped so mSaveScale stays between 1 and MAX_SCALE; for example, at
                // 3 a step of 2 becomes 4/3, which lands exactly on 4.
                float factor = Math.max(1f / mSaveScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mSaveScale));
                mSaveScale *= factor;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fitBounds();
                return true;
            }
        });
    }

    public float getSaveScale() {
        return mSaveScale;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    private void resetMatrix() {
        // Nothing is done before layout or without a drawable; onSizeChanged runs this again once
        // the view has a size.
        if (getDrawable() == null || getWidth() == 0) return;
        float dw = getDrawable().getIntrinsicWidth(), dh = getDrawable().getIntrinsicHeight();
        // Taking the larger of the two fill ratios makes the image cover both axes. For example, a
        // 200x200 bitmap in a 400x300 view scales by 2 to 400x400 and is shifted up 50 to centre
        // it.
        float scale = Math.max(getWidth() / dw, getHeight() / dh);
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
        mSaveScale = 1f;
        setImageMatrix(mMatrix);
    }

    // keeps the image covering the view
    private void fitBounds() {
        if (getDrawable() == null) return;
        RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        mMatrix.mapRect(r);
        // The mapped bounds are pushed back to the edges: a gap on the left moves the image left,
        // otherwise a gap on the right moves it right. Because the image is never smaller than the
        // view, at most one side of each axis can show a gap.
        float dx = r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
        float dy = r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so it can track pinches; drags below are ignored
        // while it is scaling.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    fitBounds();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that remains becomes the drag anchor (index 1 if finger 0 lifted,
                // otherwise index 0), so the next move does not jump.
                int up = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(up);
                mLastY = event.getY(up);
                break;
        }
        // Every event is consumed, so this view receives the whole gesture.
        return true;
    }
}
