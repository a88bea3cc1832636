/*
 * Date helpers built on Calendar in UTC, covering current time, formatted time, parsing form
 * input, month start, elapsed seconds, offsets back from now, day shifts and a part-of-day label.
 * The two SimpleDateFormat fields are shared by all callers, so each use locks the formatter
 * first.
 */
package com.jalnotix.shared.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtil {

	private static SimpleDateFormat dt = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * Parses minute-precision input with a literal T between date and time; no zone is set on it,
	 * so it uses the JVM default time zone.
	 */
	private static SimpleDateFormat inputTime = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm");

	/**
	 * A Date is an instant with no zone, so this is just the current moment; the UTC calendar does
	 * not change the value returned.
	 */
	public static Date getUTCTime() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return cal.getTime();
	}

	public static String getUTCTimeString() {
		Date current = getUTCTime();
		// dt is set to UTC, so it formats in UTC.
		synchronized (dt) {
			dt.setTimeZone(TimeZone.getTimeZone("UTC"));
			return dt.format(current);
		}
	}

	/**
	 * Returns null when the text does not match the pattern, after printing the stack trace, so
	 * callers must check for null.
	 */
	public static Date convertFromString(String str) {
		Date date = null;
		try {
			synchronized (inputTime) {
				date = inputTime.parse(str);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Clears every field below the day, so the result is exactly midnight UTC on day 1 of the
	 * current month.
	 */
	public static Date getUTCFirstDateOfMonth() {
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		date.set(Calendar.DAY_OF_MONTH, 1);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date.getTime();
	}

	/**
	 * Positive for past dates and negative for future ones; integer division truncates toward
	 * zero, so 90500 ms elapsed gives 90.
	 */
	public static long getSecondsFrom(Date date) {
		Date now = TimeUtil.getUTCTime();
		return (now.getTime() - date.getTime()) / 1000;
	}

	/**
	 * UTC has no daylight-saving shifts, so going back 2 days is exactly 48 hours; a negative
	 * argument moves forward in time.
	 */
	public static Date getUTCTimeBefore(int days) {
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		date.add(Calendar.DATE, -days);
		return date.getTime();
	}

	public static Date getUTCTimeHourBefore(int hours) {
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		date.add(Calendar.HOUR, -hours);
		return date.getTime();
	}

	public static Date getUTCTimeMinuteBefore(int minutes) {
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		date.add(Calendar.MINUTE, -minutes);
		return date.getTime();
	}

	public static Date getUTCTimeSecondBefore(int seconds) {
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		date.add(Calendar.SECOND, -seconds);
		return date.getTime();
	}

	/**
	 * Adds 24 hours rather than a calendar day; in UTC the two are the same.
	 */
	public static Date getNextDay(Date date) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);
		cal.add(Calendar.HOUR, 24);
		return cal.getTime();
	}

	public static Date getPreviousDay(Date date) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);
		cal.add(Calendar.HOUR, -24);
		return cal.getTime();
	}

	/**
	 * Unlike the other helpers, this uses the JVM default time zone. Narrow windows around
	 * midnight and noon are tested before the broad hour ranges, so 00:10 and 23:50 give Midnight,
	 * 11:50 and 12:10 give Noon, 00:20 gives Morning, 15:00 gives Afternoon and 19:00 gives
	 * Evening.
	 */
	public static String getTimeName(Date time) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(time);

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		return hour == 0 && minute >= 0 && minute < 15 ? "Midnight"
				: hour == 0 && minute >= 15 && minute < 60 ? "Morning"
						: hour == 11 && minute >= 0 && minute < 45 ? "Morning"
								: hour == 11 && minute >= 45 && minute < 60 ? "Noon"
										: hour == 12 && minute >= 0
												&& minute < 15 ? "Noon"
												: hour == 12 && minute >= 15
														&& minute < 60 ? "Afternoon"
														: hour == 23
																&& minute >= 0
																&& minute < 45 ? "Evening"
																: hour == 23
																		&& minute >= 45
																		&& minute < 60 ? "Midnight"
																		: hour >= 0
																				&& hour < 12 ? "Morning"
																				: hour >= 12
																						&& hour < 18 ? "Afternoon"
																						: hour >= 18
																								&& hour <= 23 ? "Evening"
																								: "Midnight";
	}

}
