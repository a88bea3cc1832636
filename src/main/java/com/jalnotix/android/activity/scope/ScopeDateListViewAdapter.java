/*
 * Supplies a scrolling list of calendar days, one row per day, from 180 days before construction
 * to 364 days after, 545 rows in all, with today at index 180. Each row shows the date as "MMM dd"
 * in the default locale. The row on the same day as the centre date is bold, and getItemId(Date)
 * maps a date back to its row index.
 */
package com.jalnotix.android.activity.scope;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.utils.ScopeTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ScopeDateListViewAdapter extends BaseAdapter {
	
	protected static final String TAG = "UsersListViewAdapter";

    private LayoutInflater l_Inflater;
	
	private ArrayList<Date> scopeDateList = new ArrayList<Date>();
	private int centerPosition = 0;
	private Date centerDate = new Date();

	public ScopeDateListViewAdapter(Context context) {
		l_Inflater = LayoutInflater.from(context);
		
		Date today = new Date();
		Calendar cal = new GregorianCalendar();
		cal.setTime(today);
		// The loop runs day = -180 through 364, adding one day each time after recording the date.
		cal.add(Calendar.DAY_OF_YEAR, -180);
		cal.getTime();
		for (int day = -180; day < 365; day++) {
			Date date = cal.getTime();
			scopeDateList.add(date);
			cal.add(Calendar.DATE, 1);
		}
	}
	
	@Override
	public int getCount() {
		return scopeDateList.size();
	}

	@Override
	public Object getItem(int position) {
		return scopeDateList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Linear scan matching by calendar day only, ignoring time of day. Returns the index of the
	 * first match, or -1 if the date is outside the range.
	 */
	public long getItemId(Date date) {
		if(scopeDateList != null) {
			for (Date d : scopeDateList) {
				if(ScopeTimeUtil.isOnSameDay(d, date)) {
					return scopeDateList.indexOf(d);
				}
			}

		}
		return -1;
	}

	static class ViewHolder {
		TextView date;
	}

 	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Reuses recycled row views and caches the TextView in the tag, so findViewById runs only
		// when a row is first inflated.
		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.scope_mine_date_listview_simple_row, null);
			holder = new ViewHolder();
			holder.date = (TextView) convertView.findViewById(R.id.scope_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if(scopeDateList != null && scopeDateList.size() > 0 && position < scopeDateList.size())
		{
			Date item = scopeDateList.get(position);

			String format = "MMM dd";
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
			// Bold marks the day matching centerDate, which defaults to construction time.
			// setCenterDate changes it, and rows redraw when they are next rendered.
			if(ScopeTimeUtil.isOnSameDay(item, centerDate)) {
				holder.date.setText(Html.fromHtml("<b>" + sdf.format(item) + "</b>"));
			} else {
				holder.date.setText(sdf.format(item));
			}

		}
		
		return convertView;
	}

	/**
	 * Empties the list in place, after which getCount returns 0.
	 */
	public void clear()
	{
		if(scopeDateList == null)
			scopeDateList = new ArrayList<Date>();
		else
			scopeDateList.clear();
	}

	public void setCenterPosition(int position) {
		centerPosition = position;
	}

	public void setCenterDate(Date date) {
		centerDate = date;
	}
}
