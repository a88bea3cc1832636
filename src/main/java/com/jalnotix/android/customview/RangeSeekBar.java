/*
 * A horizontal control whose two thumbs pick a sub-range of an absolute minimum to maximum. The
 * selection is stored as two fractions in 0..1. toNormalized and toValue convert these to and from
 * the caller's number type, and toX and toNormalized(float) convert them to and from pixels, inset
 * by one thumb radius at each end. onTouchEvent grabs the nearer thumb on down and moves it with
 * the finger, keeping min at or below max, and notifies the listener on the down and on every
 * move. onDraw paints the track, the selected segment, both thumbs and their labels.
 */
package com.jalnotix.android.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs choosing a range between an absolute minimum and maximum, each thumb
 * labelled with a text the caller sets. Every move of a thumb reports the chosen range.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * The runtime type of mAbsoluteMin decides how toValue boxes its result.
     */
    private final T mAbsoluteMin, mAbsoluteMax;
    // selected values as fractions 0..1 of the absolute range
    private double mNormalizedMin = 0d, mNormalizedMax = 1d;
    private String mMinLabel = "", mMaxLabel = "";
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    /**
     * Null when no drag is under way, true while the min thumb is dragged, false for the max
     * thumb.
     */
    private Boolean mDraggingMin;
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        mAbsoluteMin = absoluteMinValue;
        mAbsoluteMax = absoluteMaxValue;
        float density = getResources().getDisplayMetrics().density;
        // Thumb radius of 12 dp and label size of 14 dp, converted to pixels by the display
        // density.
        mThumbRadius = 12 * density;
        mPaint.setTextSize(14 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public void setMinLabel(String label) {
        mMinLabel = label;
        invalidate();
    }

    public void setMaxLabel(String label) {
        mMaxLabel = label;
        invalidate();
    }

    public T getSelectedMinValue() {
        return toValue(mNormalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(mNormalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // A value outside the absolute range is first clamped into it, and the result is then
        // capped at the current max so the thumbs never cross.
        mNormalizedMin = Math.min(toNormalized(value), mNormalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        mNormalizedMax = Math.max(toNormalized(value), mNormalizedMin);
        invalidate();
    }

    private double toNormalized(T value) {
        double min = mAbsoluteMin.doubleValue(), max = mAbsoluteMax.doubleValue();
        // Example: with a range of 10..50, the value 20 gives 0.25; a zero-width range maps every
        // value to 0.
        return max == min ? 0 : Math.max(0, Math.min(1, (value.doubleValue() - min) / (max - min)));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // Example: an Integer range of 0..10 at fraction 0.25 gives 2.5, which rounds to 3; Long
        // rounds the same way, Float narrows, and any other type yields a Double.
        double value = mAbsoluteMin.doubleValue() + normalized * (mAbsoluteMax.doubleValue() - mAbsoluteMin.doubleValue());
        if (mAbsoluteMin instanceof Long) return (T) Long.valueOf(Math.round(value));
        if (mAbsoluteMin instanceof Integer) return (T) Integer.valueOf((int) Math.round(value));
        if (mAbsoluteMin instanceof Float) return (T) Float.valueOf((float) value);
        return (T) Double.valueOf(value);
    }

    private float toX(double normalized) {
        // Example: with width 224 and radius 12, fraction 0.5 maps to 12 + 0.5 × 200 = 112.
        return (float) (mThumbRadius + normalized * (getWidth() - 2 * mThumbRadius));
    }

    private double toNormalized(float x) {
        // Inverse of toX, clamped into 0..1 so dragging past either end pins the thumb there.
        return Math.max(0, Math.min(1, (x - mThumbRadius) / (getWidth() - 2 * mThumbRadius)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for one thumb plus two lines of text, since the max label can be raised by a line;
        // the preferred width is 200 px when unconstrained.
        int height = (int) (mThumbRadius * 2 + mPaint.getTextSize() * 2);
        setMeasuredDimension(resolveSize(200, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track runs one thumb radius above the bottom edge.
        float y = getHeight() - mThumbRadius;
        float minX = toX(mNormalizedMin), maxX = toX(mNormalizedMax);
        mPaint.setStrokeWidth(mThumbRadius / 3);
        mPaint.setColor(0xFFCCCCCC);
        canvas.drawLine(mThumbRadius, y, getWidth() - mThumbRadius, y, mPaint);
        mPaint.setColor(0xFF3399DD);
        canvas.drawLine(minX, y, maxX, y, mPaint);
        canvas.drawCircle(minX, y, mThumbRadius, mPaint);
        canvas.drawCircle(maxX, y, mThumbRadius, mPaint);
        mPaint.setColor(0xFF333333);
        // Baseline just above the thumb tops, leaving the text's descent plus 2 px of gap.
        float textY = y - mThumbRadius - mPaint.descent() - 2;
        canvas.drawText(mMinLabel, minX, textY, mPaint);
        // When the thumbs are closer than the min label's width, the max label is raised one text
        // height so the two labels do not overlap.
        canvas.drawText(mMaxLabel, maxX, textY - (maxX - minX < mPaint.measureText(mMinLabel) ? mPaint.getTextSize() : 0), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float toMin = Math.abs(x - toX(mNormalizedMin)), toMax = Math.abs(x - toX(mNormalizedMax));
                // The nearer thumb wins. On a tie, as when the thumbs sit on the same spot, a
                // press left of them takes min and any other press takes max, so stacked thumbs
                // can be pulled apart in either direction.
                mDraggingMin = toMin == toMax ? x < toX(mNormalizedMin) : toMin < toMax;
                // Keeps a scrolling parent from taking the drag away.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the pressed thumb jumps to the finger
            case MotionEvent.ACTION_MOVE:
                // A move with no down on this view before it does nothing.
                if (mDraggingMin == null) break;
                double value = toNormalized(event.getX());
                if (mDraggingMin) {
                    mNormalizedMin = Math.min(value, mNormalizedMax);
                } else {
                    mNormalizedMax = Math.max(value, mNormalizedMin);
                }
                invalidate();
                if (mListener != null) {
                    mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDraggingMin = null;
                break;
        }
        // Consumes every event so that the later moves of the gesture keep arriving.
        return true;
    }
}
