/*
 * Builds a month grid for a sign-in calendar: one cell per day, padded with blank cells so that
 * weeks line up Sunday to Saturday. setDayLayout rebuilds mDataList for the month held in
 * mCalendar and records the number of leading blanks in beforeNum. changeMonthCalendar moves
 * mCalendar by one month and rebuilds the grid. setInfoList marks days as signed, using beforeNum
 * to map a day of the month to its cell. It must be called after the layout for that month is
 * built, because a rebuild discards the marks. getView shows signed days with a visible flag and
 * white text.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.bean.ScoreItemInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarBaseAdapter extends BaseAdapter {
    private class CalendarItem {
        public boolean isSigned ;//是否已经签名
        /**
         * Day number as text, or null for padding cells, which getView shows as empty labels.
         */
        public String dayIndex ;
    }
    private SimpleDateFormat mDayDateFormat = new SimpleDateFormat("dd");
    private ArrayList<CalendarItem> mDataList = new ArrayList<CalendarItem>();
    private Calendar mCalendar ;
    private LayoutInflater mInflater ;
    private int beforeNum = 0 ;//前面空的多少个
    public CalendarBaseAdapter(Context mContext) {
        mInflater = LayoutInflater.from(mContext);
        mCalendar = Calendar.getInstance();
        setDayLayout();
    }

    private void setDayLayout() {
        mDataList.clear();
        // The maximum day is read before the day field moves, while the calendar still sits in the
        // target month.
        int currentMaxDay = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mCalendar.set(Calendar.DAY_OF_MONTH,1);
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting one gives the number of
        // blanks before the 1st; a month starting on Wednesday (4) gets 3.
        beforeNum = mCalendar.get(Calendar.DAY_OF_WEEK) -1 ;
        mCalendar.set(Calendar.DAY_OF_MONTH,currentMaxDay);
        // Trailing blanks fill out the last week. A 31-day month starting Wednesday ends on Friday
        // (6), giving 1 trailing cell and 3+31+1 = 35 cells, which is five full weeks.
        int afterNum = Calendar.SATURDAY -mCalendar.get(Calendar.DAY_OF_WEEK);
        int totalNum = beforeNum + currentMaxDay + afterNum ;
        for (int i = 0 ; i < totalNum ; i++){
            CalendarItem calendarItem = new CalendarItem();
            // Cell i holds day i-beforeNum+1 within the month's range; with beforeNum 3, cell 3 is
            // day "1".
            calendarItem.dayIndex= (i >= beforeNum && i < beforeNum + currentMaxDay)?(String.valueOf(i -beforeNum +1)):null;
            mDataList.add(calendarItem);
        }
        notifyDataSetChanged();
    }

    public void changeMonthCalendar(boolean isGoToNextMonth){
        mCalendar.add(Calendar.MONTH , isGoToNextMonth ?1 :-1);
        setDayLayout();
    }

    public void setInfoList ( ArrayList<ScoreItemInfo> list){
        if (list!=null){
            for (ScoreItemInfo tmp : list){
                // Only the day of the month is taken from createTime, in the default time zone;
                // month and year are not checked, so entries are expected to belong to the
                // displayed month.
                int day = Integer.parseInt(mDayDateFormat.format(new Date(tmp.createTime)));
                // Example: with beforeNum 3, a sign-in on day 5 marks cell 7.
                mDataList.get(beforeNum +day -1).isSigned = true;
            }
            notifyDataSetChanged();
        }
    }
    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarHandler mHandler ;
        if (convertView == null){
            convertView = mInflater.inflate(R.layout.item_calendar_sign_layout,null);
            mHandler = new CalendarHandler();
            mHandler.flagView = convertView.findViewById(R.id.iv_item_flag);
            mHandler.textView = (TextView) convertView.findViewById(R.id.tv_item_day);
            convertView.setTag(mHandler);
        }else{
            mHandler= (CalendarHandler) convertView.getTag();
        }

        CalendarItem calendarItem = mDataList.get(position);
        mHandler.textView.setText(calendarItem.dayIndex);
        mHandler.textView.setTextColor(calendarItem.isSigned ? Color.parseColor("#ffffff") :Color.parseColor("#707070"));
        mHandler.flagView.setVisibility(calendarItem.isSigned?View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    private class CalendarHandler{
        public TextView textView ;
        public View flagView ;
    }
}
