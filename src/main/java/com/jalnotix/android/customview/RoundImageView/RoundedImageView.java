/*
 * Clips an image view to a rounded rectangle and can stroke a border along the same outline and
 * draw a centred play sign. clipPath builds the outline from mRadii into a reused Path, zeroing
 * any corner switched off in mRounded. onDraw clips the image to that path, then draws the border
 * and the play sign on top. draw clips everything, background included, only when
 * mMutateBackground is set. Height sizing comes from DynamicHeightImageView's mHeightRatio.
 */
package com.jalnotix.android.customview.RoundImageView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jalnotix.android.customview.StaggeredGridView.DynamicHeightImageView;

/**
 * ImageView whose corners are clipped round, with an optional border. The background is clipped
 * too once mutateBackground(true) is set. Subclasses may fix the height to mHeightRatio times the
 * width and mark the image as playable (a play sign is drawn in the middle).
 */
public class RoundedImageView extends DynamicHeightImageView {
    // top-left, top-right, bottom-right, bottom-left
    protected final float[] mRadii = new float[4];
    /**
     * Same corner order as mRadii; a false entry gives a square corner whatever its radius.
     */
    private final boolean[] mRounded = {true, true, true, true};
    private float mBorderWidth;
    private boolean mMutateBackground;
    protected boolean mPlayable;
    /**
     * Used only for the border: stroke style, black until setBorderColor changes it.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.BLACK);
    }

    public void setCornerRadius(float radius) {
        // Sets one radius for all four corners; setCornerRounded can switch single corners off.
        for (int i = 0; i < 4; i++) mRadii[i] = radius;
        invalidate();
    }

    public void setCornerRounded(boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        mRounded[0] = topLeft;
        mRounded[1] = topRight;
        mRounded[2] = bottomRight;
        mRounded[3] = bottomLeft;
        invalidate();
    }

    public void setBorderWidth(float width) {
        mBorderWidth = width;
        invalidate();
    }

    public void setBorderColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void mutateBackground(boolean mutate) {
        mMutateBackground = mutate;
        invalidate();
    }

    /**
     * addRoundRect takes an x,y radius pair per corner, so each corner's value fills two slots in
     * the same clockwise order. The path is rebuilt from the current size on every call.
     */
    private Path clipPath() {
        float[] radii = new float[8];
        for (int i = 0; i < 4; i++) {
            float r = mRounded[i] ? mRadii[i] : 0;
            radii[i * 2] = r;
            radii[i * 2 + 1] = r;
        }
        mRect.set(0, 0, getWidth(), getHeight());
        mPath.reset();
        mPath.addRoundRect(mRect, radii, Path.Direction.CW);
        return mPath;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mMutateBackground) {
            super.draw(canvas);
            return;
        }
        // save and restoreToCount undo the clip once drawing is done.
        int save = canvas.save();
        canvas.clipPath(clipPath());
        super.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clipPath());
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        if (mBorderWidth > 0) {
            // clipped to the outline, so only the inner half of the doubled stroke shows
            mPaint.setStrokeWidth(mBorderWidth * 2);
            save = canvas.save();
            // Reuses mPath as left by the clipPath call above, which still holds the current
            // outline.
            canvas.clipPath(mPath);
            canvas.drawPath(mPath, mPaint);
            canvas.restoreToCount(save);
        }
        if (mPlayable) {
            // The play sign's radius is an eighth of the shorter side: a 400×300 view gets a 37.5
            // px circle.
            drawPlaySign(canvas, getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 8f);
        }
    }

    private void drawPlaySign(Canvas canvas, float cx, float cy, float r) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0x80000000);
        canvas.drawCircle(cx, cy, r, p);
        p.setColor(Color.WHITE);
        Path triangle = new Path();
        // A right-pointing triangle inside the circle: its tip is 0.55 r right of centre, its base
        // 0.35 r left, and it is r tall.
        triangle.moveTo(cx - r * 0.35f, cy - r * 0.5f);
        triangle.lineTo(cx + r * 0.55f, cy);
        triangle.lineTo(cx - r * 0.35f, cy + r * 0.5f);
        triangle.close();
        canvas.drawPath(triangle, p);
    }
}
