/*
 * Holds the crop rectangle in image pixels, and in mMatrix the mapping to view pixels that
 * CropImageView keeps up to date. Drawing, hit tests and drags all map the rectangle through that
 * matrix, and drag deltas are scaled back to image pixels before they change it. setup must run
 * before any drawing or touching, as it creates the rectangle and the image bounds.
 */
package com.jalnotix.android.prepare.utils.crop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The crop frame over a CropImageView: a rectangle in image pixels, kept inside the image (and at
 * its aspect ratio if asked), moved or resized by dragging; outside it the image is dimmed.
 */
public class HighlightView {
    /**
     * Bit flags: a corner touch combines two, e.g. LEFT | TOP = 5; MOVE is only used alone.
     */
    static final int NONE = 0, LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8, MOVE = 16;
    /**
     * How far from an edge, in view pixels, a touch still takes hold of it.
     */
    private static final float HIT_SLOP = 24f;
    private final CropImageView mView;
    final Matrix mMatrix = new Matrix();
    private RectF mCropRect;
    private Rect mImageRect;
    private boolean mMaintainAspect;
    private float mAspect;
    private boolean mFocused;
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDimPaint = new Paint();

    public HighlightView(CropImageView view) {
        mView = view;
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(3f);
        mDimPaint.setColor(0x88000000);
    }

    public void setup(Matrix matrix, Rect imageRect, RectF cropRect, boolean maintainAspect) {
        mMatrix.set(matrix);
        mImageRect = new Rect(imageRect);
        mCropRect = new RectF(cropRect);
        // The frame is clipped to the image before the aspect ratio is taken, so the ratio is that
        // of the clipped frame.
        mCropRect.intersect(new RectF(imageRect));
        mMaintainAspect = maintainAspect;
        mAspect = mCropRect.width() / mCropRect.height();
    }

    public void setFocus(boolean focused) {
        mFocused = focused;
    }

    // the frame in image pixels times scale
    public Rect getScaledCropRect(float scale) {
        // Each coordinate is truncated toward zero: left 101 at scale 0.5 gives 50.
        return new Rect((int) (mCropRect.left * scale), (int) (mCropRect.top * scale),
                (int) (mCropRect.right * scale), (int) (mCropRect.bottom * scale));
    }

    RectF getDrawRect() {
        RectF r = new RectF(mCropRect);
        mMatrix.mapRect(r);
        return r;
    }

    void draw(Canvas canvas) {
        RectF r = getDrawRect();
        int w = mView.getWidth(), h = mView.getHeight();
        // Four bands surround the frame: full width above and below it, and from its top to its
        // bottom on its left and right, so no area is dimmed twice.
        canvas.drawRect(0, 0, w, r.top, mDimPaint);
        canvas.drawRect(0, r.bottom, w, h, mDimPaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, mDimPaint);
        canvas.drawRect(r.right, r.top, w, r.bottom, mDimPaint);
        mOutlinePaint.setColor(mFocused ? 0xFFFF8A00 : 0xFFFFFFFF);
        canvas.drawRect(r, mOutlinePaint);
    }

    // which edges (or the whole frame) a touch at view point (x, y) takes hold of
    int getHit(float x, float y) {
        RectF r = getDrawRect();
        // An edge counts only if the touch also lies within the frame's span on the other axis,
        // widened by the slop.
        boolean vertical = y >= r.top - HIT_SLOP && y < r.bottom + HIT_SLOP;
        boolean horizontal = x >= r.left - HIT_SLOP && x < r.right + HIT_SLOP;
        int edges = NONE;
        if (vertical && Math.abs(r.left - x) < HIT_SLOP) edges |= LEFT;
        if (vertical && Math.abs(r.right - x) < HIT_SLOP) edges |= RIGHT;
        if (horizontal && Math.abs(r.top - y) < HIT_SLOP) edges |= TOP;
        if (horizontal && Math.abs(r.bottom - y) < HIT_SLOP) edges |= BOTTOM;
        // Take a frame spanning 100..300 by 100..200 in view pixels. (110, 150) is 10 from the
        // left edge and gives LEFT; (200, 150) is near no edge but inside, so it gives MOVE.
        if (edges == NONE && r.contains(x, y)) edges = MOVE;
        return edges;
    }

    // applies a drag of (dx, dy) view pixels to the held edges
    void handleMotion(int edges, float dx, float dy) {
        // mapRadius(1) gives the matrix's uniform scale, used to turn view pixels into image
        // pixels.
        float scale = mMatrix.mapRadius(1f);
        dx /= scale;
        dy /= scale;
        RectF r = new RectF(mCropRect);
        if (edges == MOVE) {
            // Each offset is clamped so the frame stays inside the image. With the image 0..400
            // wide, the frame at 350..390 and dx 20, min(10, 20) = 10 and max(-350, 10) = 10, so
            // the frame stops at the right edge.
            r.offset(Math.max(mImageRect.left - r.left, Math.min(mImageRect.right - r.right, dx)),
                    Math.max(mImageRect.top - r.top, Math.min(mImageRect.bottom - r.bottom, dy)));
        } else {
            if ((edges & LEFT) != 0) r.left += dx;
            if ((edges & RIGHT) != 0) r.right += dx;
            if ((edges & TOP) != 0) r.top += dy;
            if ((edges & BOTTOM) != 0) r.bottom += dy;
            if (mMaintainAspect) {
                // A left or right drag sets the height from the new width; a top or bottom drag
                // sets the width from the new height.
                if ((edges & (LEFT | RIGHT)) != 0) {
                    r.bottom = r.top + r.width() / mAspect;
                } else {
                    r.right = r.left + r.height() * mAspect;
                }
            }
            // The minimum is 32 view pixels turned into image pixels. A change is dropped, leaving
            // the frame as it was, if it makes the frame smaller than that, leaves it outside the
            // image, or clips it to a shape more than 0.01 off the aspect.
            float min = 32f / scale;
            if (r.width() < min || r.height() < min || !r.intersect(new RectF(mImageRect))
                    || (mMaintainAspect && Math.abs(r.width() / r.height() - mAspect) > 0.01f)) {
                return;
            }
        }
        mCropRect.set(r);
    }
}
