/*
 * Reads the device clock as UTC text or a Date, parses date strings, and turns the gap between a
 * past Date and now into localized relative phrases such as days or minutes ago. The three phrase
 * methods call findTimeDifference, which splits the millisecond gap into whole days plus leftover
 * hours, minutes and seconds. They then walk an if-ladder from the largest unit down and read each
 * word from the app's string resources through the given Context. The find*Difference methods
 * repeat that split and each return one component. The static methods build their formatters per
 * call and share no mutable state.
 */
package com.jalnotix.utils;

import android.content.Context;
import android.net.ParseException;

import com.jalnotix.client.utils.TimeUtil;
import com.dalsanix.tujia.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ScopeTimeUtil extends TimeUtil {

	/**
	 * Date-only pattern. Day-level values in this class are formatted with their own patterns
	 * instead.
	 */
	static final String DATEFORMATSHORT = "yyyy-MM-dd";
	/**
	 * Full timestamp pattern used by both the UTC methods and StringDateToDate, so text made by
	 * GetUTCdatetimeAsString parses back through either parser.
	 */
	static final String DATEFORMATLONG = "yyyy-MM-dd HH:mm:ss";
	DateFormat localeFormatterShort = new SimpleDateFormat(
			DATEFORMATSHORT, Locale.getDefault());
	DateFormat localeFormatterLong = new SimpleDateFormat(DATEFORMATLONG,
			Locale.getDefault());
	/**
	 * Compact timestamp with no spaces or colons: the date digits, an underscore, then the time
	 * digits.
	 */
	static final String DATEFORMATCONDENSE = "yyyyMMdd_HHmmss";
	/**
	 * Grabs the current time of the device in UTC and returns it as a date
	 * object
	 * 
	 * @return current date in UTC format, returns null if cannot create date
	 *         from string (should never happen)
	 */
	public static Date GetUTCdatetimeAsDate() {
		// The text is UTC wall-clock time, so it is parsed with a formatter set to UTC.
		// Returns null whenever that parse fails.
		final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMATLONG,
				Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return sdf.parse(GetUTCdatetimeAsString());
		} catch (final java.text.ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Grabs the current time of the device in UTC and returns it as a string in
	 * format yyyy-MM-dd HH:mm:ss (DATEFORMATLONG)
	 * 
	 * @return returns the UTC date in string format
	 */
	public static String GetUTCdatetimeAsString() {
		final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMATLONG,
				Locale.getDefault());
		// Without the UTC zone, the formatter would print the device's local wall-clock time
		// instead.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String utcTime = sdf.format(new Date());

		return utcTime;
	}

	/**
	 * Grabs the current time of the device in UTC and returns it as a string in
	 * format yyyyMMdd_HHmmss (DATEFORMATCONDENSE)
	 * 
	 * @return returns the UTC date in string format
	 */
	public static String GetUTCdatetimeAsCondensedString() {
		final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMATCONDENSE,
				Locale.getDefault());
		// As in GetUTCdatetimeAsString, the UTC zone makes the digits UTC time rather than local
		// time.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String utcTime = sdf.format(new Date());

		return utcTime;
	}

	public static Date StringDateToDate(String StrDate) {
		Date dateToReturn = null;
		// No time zone is set, so the text is read as the device's default-zone local time, not as
		// UTC.
		final SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMATLONG,
				Locale.getDefault());
		// Both ParseException types are caught, and either failure leaves the result null.
		try {
			dateToReturn = dateFormat.parse(StrDate);
		} catch (final ParseException e) {
			e.printStackTrace();
		} catch (final java.text.ParseException e) {
			e.printStackTrace();
		}
		return dateToReturn;
	}

	public static String TimeDifferenceToShortString(Date startDate,
			Context context) {
		// "Now" is the device clock at call time, so the same startDate yields different text as
		// time passes.
		final Date currentDate = new Date(System.currentTimeMillis());
		final TimeDifference td = findTimeDifference(startDate, currentDate);
		String shortForm;
		// Picks the largest nonzero unit and appends its resource word with no space. For example,
		// 90 minutes gives day 0 and hour 1, so the result is "1" plus the hours-ago word.
		if (td.day > 0) {
			shortForm = Long.valueOf(td.day).toString()
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_days_ago);
		} else if (td.hour > 0) {
			shortForm = Long.valueOf(td.hour).toString()
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_hours_ago);
		} else if (td.minute > 0) {
			shortForm = Long.valueOf(td.minute).toString()
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_minutes_ago);
		} else {
			// A start date in the future makes every component zero or negative, because Java
			// division and remainder keep the dividend's sign. It therefore lands here as zero
			// minutes ago.
			shortForm = "0"
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_minutes_ago);
		}
		return shortForm;
	}

	public static String TimeDifferenceToLongString(Date startDate,
			Context context) {
		// A null startDate skips all formatting and returns this empty string.
		String shortForm = "";
		if(startDate!=null){
		final Date currentDate = new Date(System.currentTimeMillis());
		final TimeDifference td = findTimeDifference(startDate, currentDate);

        final String format = "yyyy-MM-dd HH:mm";  
        final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());  
		
		// Only gaps of eight or more whole days show the absolute local date and time. A gap of
		// exactly seven days still reads "7 days ago".
		if (td.day > 7) {
			shortForm = sdf.format(startDate);
		} else if (td.day > 1) {
			shortForm = Long.valueOf(td.day).toString()
					+ " "
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_days_ago);
		} else if (td.day == 1) {
			shortForm = context.getResources().getString(
					R.string.scope_time_util_time_difference_yesterday);
		} else if (td.hour > 1) {
			shortForm = Long.valueOf(td.hour).toString()
					+ " "
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_hours_ago);
		} else if (td.hour == 1) {
			shortForm = Long.valueOf(td.hour).toString()
					+ " "
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_hour_ago);
		} else if (td.minute > 1) {
			shortForm = Long.valueOf(td.minute).toString()
					+ " "
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_minutes_ago);
		} else if (td.minute == 1) {
			shortForm = Long.valueOf(td.minute).toString()
					+ " "
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_minute_ago);
		} else if (td.second >= 0) {
			shortForm = context.getResources().getString(
					R.string.scope_time_util_time_difference_just_now);
		} else {
			shortForm = context.getResources().getString(
					R.string.scope_time_util_time_difference_just_now);
		}
		}
		return shortForm;
	}

	public static String TimeToShortString(Date startDate,
			Context context) {
		// Runs the same ladder as TimeDifferenceToLongString, except that old dates show only
		// "yyyy.MM.dd". A null startDate returns "".
		String shortForm = "";
		if(startDate!=null){
		final Date currentDate = new Date(System.currentTimeMillis());
		final TimeDifference td = findTimeDifference(startDate, currentDate);

        final String format = "yyyy.MM.dd";  
        final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());  
		
		if (td.day > 7) {
			shortForm = sdf.format(startDate);
		} else if (td.day > 1) {
			shortForm = Long.valueOf(td.day).toString()
					+ " "
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_days_ago);
		} else if (td.day == 1) {
			shortForm = context.getResources().getString(
					R.string.scope_time_util_time_difference_yesterday);
		} else if (td.hour > 1) {
			shortForm = Long.valueOf(td.hour).toString()
					+ " "
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_hours_ago);
		} else if (td.hour == 1) {
			shortForm = Long.valueOf(td.hour).toString()
					+ " "
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_hour_ago);
		} else if (td.minute > 1) {
			shortForm = Long.valueOf(td.minute).toString()
					+ " "
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_minutes_ago);
		} else if (td.minute == 1) {
			shortForm = Long.valueOf(td.minute).toString()
					+ " "
					+ context
							.getResources()
							.getString(
									R.string.scope_time_util_time_difference_minute_ago);
		} else if (td.second >= 0) {
			shortForm = context.getResources().getString(
					R.string.scope_time_util_time_difference_just_now);
		} else {
			shortForm = context.getResources().getString(
					R.string.scope_time_util_time_difference_just_now);
		}
		} 
		return shortForm;
	}

	/**
	 * Returns the day difference between two dates
	 * 
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public static long findDayDifference(Date startDate, Date endDate) {

		// A positive gap means endDate is later. Division truncates toward zero, so 47 hours gives
		// 1 day, and a reversed order gives negative results.
		final long different = endDate.getTime() - startDate.getTime();

		final long secondsInMilli = 1000;
		final long minutesInMilli = secondsInMilli * 60;
		final long hoursInMilli = minutesInMilli * 60;
		final long daysInMilli = hoursInMilli * 24;

		final long elapsedDays = different / daysInMilli;
	
		return elapsedDays;
	}

	/**
	 * Returns the hour difference between two dates
	 * 
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public static long findHourDifference(Date startDate, Date endDate) {

		final long different = endDate.getTime() - startDate.getTime();

		final long secondsInMilli = 1000;
		final long minutesInMilli = secondsInMilli * 60;
		final long hoursInMilli = minutesInMilli * 60;
		final long daysInMilli = hoursInMilli * 24;

		final long elapsedDays = different / daysInMilli;
		// Gives only the hours left after whole days are removed. For example, 26 hours gives 2.
		final long elapsedHours = (different % daysInMilli) / hoursInMilli;
		return elapsedHours;
	}

	/**
	 * Returns the minute difference between two dates
	 * 
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public static long findMinuteDifference(Date startDate, Date endDate) {

		long different = endDate.getTime() - startDate.getTime();

		final long secondsInMilli = 1000;
		final long minutesInMilli = secondsInMilli * 60;
		final long hoursInMilli = minutesInMilli * 60;
		final long daysInMilli = hoursInMilli * 24;

		final long elapsedDays = different / daysInMilli;
		// Each remainder removes the larger unit before the next division, so only the leftover
		// minutes within the hour are returned.
		different %= daysInMilli;
		final long elapsedHours = different / hoursInMilli;
		different %= hoursInMilli;
		final long elapsedMinutes = different / minutesInMilli;

		return elapsedMinutes;
	}

	/**
	 * Returns the second difference between two dates
	 * 
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public static long findSecondDifference(Date startDate, Date endDate) {

		long different = endDate.getTime() - startDate.getTime();


		final long secondsInMilli = 1000;
		final long minutesInMilli = secondsInMilli * 60;
		final long hoursInMilli = minutesInMilli * 60;
		final long daysInMilli = hoursInMilli * 24;

		final long elapsedDays = different / daysInMilli;
		different %= daysInMilli;
		final long elapsedHours = different / hoursInMilli;
		different %= hoursInMilli;
		final long elapsedMinutes = different / minutesInMilli;
		different %= minutesInMilli;
		// Gives the leftover whole seconds, from 0 to 59 for a forward gap. Milliseconds are
		// truncated.
		final long elapsedSeconds = different / secondsInMilli;

		return elapsedSeconds;
	}

	/**
	 * Returns a complete time difference between two dates
	 * 
	 * @param startDate
	 * @param endDate
	 * @return TimeDifference object
	 */
	public static TimeDifference findTimeDifference(Date startDate, Date endDate) {

		// Example: a gap of 90061000 ms splits into 1 day, 1 hour, 1 minute and 1 second. The
		// negated gap gives -1 for each component.
		long different = endDate.getTime() - startDate.getTime();


		final long secondsInMilli = 1000;
		final long minutesInMilli = secondsInMilli * 60;
		final long hoursInMilli = minutesInMilli * 60;
		final long daysInMilli = hoursInMilli * 24;

		final long elapsedDays = different / daysInMilli;
		different %= daysInMilli;
		final long elapsedHours = different / hoursInMilli;
		different %= hoursInMilli;
		final long elapsedMinutes = different / minutesInMilli;
		different %= minutesInMilli;
		final long elapsedSeconds = different / secondsInMilli;

		return new TimeDifference(elapsedDays, elapsedHours, elapsedMinutes,
				elapsedSeconds);
	}

	/**
	 * Determines if two dates occur on the same day
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean isOnSameDay(Date date1, Date date2) {
		if (date1 != null && date2 != null) {
			// Both calendars use the device's default time zone, so two instants can share a day
			// in one zone but not in another.
			final Calendar startCal = Calendar.getInstance();
			startCal.setTime(date1);
			final int startDay = startCal.get(Calendar.DATE);
			final int startMonth = startCal.get(Calendar.MONTH);
			final int startYear = startCal.get(Calendar.YEAR);

			final Calendar endCal = Calendar.getInstance();
			endCal.setTime(date2);
			final int endDay = endCal.get(Calendar.DATE);
			final int endMonth = endCal.get(Calendar.MONTH);
			final int endYear = endCal.get(Calendar.YEAR);
			return (startDay == endDay && startMonth == endMonth && startYear == endYear);
		}
		// A null for either date means false rather than an exception.
		return false;
	}

	/**
	 * Determines if two dates occur in the same year
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean isSameYear(Date date1, Date date2) {
		// Unlike isOnSameDay, there is no null check here. Years are compared in the default time
		// zone.
		final Calendar startCal = Calendar.getInstance();
		startCal.setTime(date1);
		final int startYear = startCal.get(Calendar.YEAR);

		final Calendar endCal = Calendar.getInstance();
		endCal.setTime(date2);
		final int endYear = endCal.get(Calendar.YEAR);
		return startYear == endYear;
	}

	/**
	 * Converts a date to a calendar
	 * 
	 * @param date
	 * @return
	 */
	public static Calendar DateToCalendar(Date date) {
		// The calendar uses the default time zone and locale.
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * Holds one gap split into components. Each component below day is the remainder under the
	 * next larger unit and carries the sign of the whole gap.
	 */
	static class TimeDifference {
		long day;
		long hour;
		long minute;
		long second;
		
		TimeDifference(long day, long hour, long minute, long second) {
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			this.second = second;
		}		
		
	}
	
	/**
	 * Parses a string holding milliseconds since the epoch into a date
	 * 
	 * @param longValue
	 * @return the date, or null if the string is null or not a number
	 */
	public static Date stringOfLongToDate(String longValue){
		Date date = null;
		if(longValue !=null){
			try{
				// Text that is not a whole number, such as "1.5" or "", throws here. The empty
				// catch leaves date null.
				long time = Long.parseLong(longValue);
				date = new Date(time);
			} catch (Exception e){
			}	
		}
		return date;
	}
}
