/*
 * Keeps the image matrix and the crop frame's matrix in step with the bitmap, its rotation and the
 * view size, and routes touches to the frame. Every change of bitmap, frame or size goes through
 * updateMatrix. It gives the frame the fit-and-centre matrix and gives the view that same matrix
 * preceded by the bitmap's rotation, so the frame's coordinates are those of the turned image. A
 * touch-down picks the held edges with getHit, and each move passes the drag since the previous
 * event to handleMotion and redraws.
 */
package com.jalnotix.android.prepare.utils.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a RotateBitmap fitted into the view with a HighlightView crop frame over it, which the
 * user drags by its inside or its edges.
 */
public class CropImageView extends ImageView {
    protected RotateBitmap mBitmapDisplayed;
    protected HighlightView mHighlightView;
    /**
     * Edge bits from HighlightView.getHit at the last ACTION_DOWN; NONE means moves are ignored
     * until the next touch-down.
     */
    private int mMotionEdges;
    /**
     * Position of the previous event, set after every event so each move delta is measured from
     * the event before; the first move measures from the touch-down point.
     */
    private float mLastX, mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without MATRIX the ImageView would apply its own scaling instead of the matrix set in
        // updateMatrix.
        setScaleType(ScaleType.MATRIX);
    }

    public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
        mBitmapDisplayed = bitmap;
        super.setImageBitmap(bitmap.getBitmap());
        updateMatrix();
    }

    // image pixels to view pixels: the bitmap fitted and centred, its rotation left out
    public Matrix getUnrotatedMatrix() {
        Matrix matrix = new Matrix();
        // Before layout the width is 0 and the identity is returned; onSizeChanged runs
        // updateMatrix again once a size is known.
        if (mBitmapDisplayed != null && getWidth() > 0) {
            RectF rotated = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
            mBitmapDisplayed.getRotateMatrix().mapRect(rotated);
            float bw = rotated.width(), bh = rotated.height();
            // A 400x300 bitmap turned 90 degrees has bounds 300x400. In a 600x400 view, scale =
            // min(2, 1) = 1 and the translation is (150, 0).
            float scale = Math.min(getWidth() / bw, getHeight() / bh);
            matrix.setScale(scale, scale);
            matrix.postTranslate((getWidth() - bw * scale) / 2f, (getHeight() - bh * scale) / 2f);
        }
        return matrix;
    }

    public void cleanAndAdd(HighlightView highlightView) {
        mHighlightView = highlightView;
        updateMatrix();
    }

    private void updateMatrix() {
        if (mBitmapDisplayed == null) return;
        Matrix matrix = getUnrotatedMatrix();
        if (mHighlightView != null) {
            mHighlightView.mMatrix.set(matrix);
        }
        // preConcat makes the rotation act on bitmap pixels before the fit. The frame's matrix is
        // copied before this line, so it leaves the rotation out.
        matrix.preConcat(mBitmapDisplayed.getRotateMatrix());
        setImageMatrix(matrix);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHighlightView != null) {
            mHighlightView.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without a frame lets the touch go elsewhere; returning true otherwise
        // keeps the rest of the gesture coming here.
        if (mHighlightView == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMotionEdges = mHighlightView.getHit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMotionEdges != HighlightView.NONE) {
                    mHighlightView.handleMotion(mMotionEdges, event.getX() - mLastX, event.getY() - mLastY);
                    invalidate();
                }
                break;
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }
}
