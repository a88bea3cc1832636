/*
 * Builds five wheel views in a row and maps their zero-based positions to calendar fields: year
 * position plus mFirstYear, month position as Calendar.MONTH, and day position plus one. Turning
 * the year or month wheel rebuilds the day wheel for that month's length, keeping the chosen day
 * where it still fits. setDateTime moves the wheels to a date, and getDateTime reads them back
 * with seconds and milliseconds at zero.
 */
package com.jalnotix.android.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.jalnotix.android.customview.wheel.OnWheelChangedListener;
import com.jalnotix.android.customview.wheel.WheelAdapter;
import com.jalnotix.android.customview.wheel.WheelView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Year, month, day, hour and minute wheels side by side; the day wheel follows the length of the
 * chosen month. Starts at the present time; years reach ten back and ten ahead.
 */
public class DateTimeWheelPicker extends LinearLayout {
    private static final int YEAR_SPAN = 10;
    /**
     * Fixed when the view is built; the year wheel then holds 21 values, from this year minus 10
     * to this year plus 10.
     */
    private final int mFirstYear = Calendar.getInstance().get(Calendar.YEAR) - YEAR_SPAN;
    private final WheelView mYear, mMonth, mDay, mHour, mMinute;

    public DateTimeWheelPicker(Context context) {
        this(context, null);
    }

    public DateTimeWheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Weights of 3 and 2 give the four-digit year wheel more width than the two-digit ones.
        mYear = addWheel(new NumericAdapter(mFirstYear, mFirstYear + 2 * YEAR_SPAN, "%d"), 3);
        // The month wheel shows 01 to 12, but its positions 0 to 11 match Calendar.MONTH directly.
        mMonth = addWheel(new NumericAdapter(1, 12, "%02d"), 2);
        mDay = addWheel(new NumericAdapter(1, 31, "%02d"), 2);
        mHour = addWheel(new NumericAdapter(0, 23, "%02d"), 2);
        mMinute = addWheel(new NumericAdapter(0, 59, "%02d"), 2);
        OnWheelChangedListener monthChanged = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays();
            }
        };
        // The year matters too, since February has 29 days in a leap year.
        mYear.addChangingListener(monthChanged);
        mMonth.addChangingListener(monthChanged);
        setDateTime(new Date());
    }

    private WheelView addWheel(WheelAdapter adapter, int weight) {
        WheelView wheel = new WheelView(getContext());
        wheel.setAdapter(adapter);
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return wheel;
    }

    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time, so set() yields day 1 of exactly that month.
        calendar.clear();
        calendar.set(mFirstYear + mYear.getCurrentItem(), mMonth.getCurrentItem(), 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Clamps to the new last day: the 31st (position 30) moved to a 28-day February becomes
        // position 27, the 28th.
        int day = Math.min(mDay.getCurrentItem(), days - 1);
        // A fresh adapter replaces the old one, so the wheel's item count becomes the month's
        // length.
        mDay.setAdapter(new NumericAdapter(1, days, "%02d"));
        mDay.setCurrentItem(day);
    }

    public Date getDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mFirstYear + mYear.getCurrentItem(), mMonth.getCurrentItem(), mDay.getCurrentItem() + 1,
                mHour.getCurrentItem(), mMinute.getCurrentItem(), 0);
        return calendar.getTime();
    }

    public void setDateTime(Date date) {
        if (date == null) return;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        mYear.setCurrentItem(calendar.get(Calendar.YEAR) - mFirstYear);
        mMonth.setCurrentItem(calendar.get(Calendar.MONTH));
        // Year and month are set before updateDays, so the day wheel has the right length before
        // the day is placed on it.
        updateDays();
        mDay.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        mHour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        mMinute.setCurrentItem(calendar.get(Calendar.MINUTE));
    }

    private static class NumericAdapter implements WheelAdapter {
        private final int mMin, mMax;
        private final String mFormat;

        NumericAdapter(int min, int max, String format) {
            mMin = min;
            mMax = max;
            mFormat = format;
        }

        @Override
        public String getItem(int index) {
            // Locale.US keeps ASCII digits whatever the device locale; index 0 of the minute wheel
            // gives "00".
            return String.format(Locale.US, mFormat, mMin + index);
        }

        @Override
        public int getItemsCount() {
            // Bounds are inclusive, so 0 to 59 gives 60 items.
            return mMax - mMin + 1;
        }

        @Override
        public int getMaximumLength() {
            // Returns the digit count of the largest value, e.g. 2 for 59.
            return String.valueOf(mMax).length();
        }
    }
}
