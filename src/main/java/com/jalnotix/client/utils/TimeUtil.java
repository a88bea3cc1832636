/*
 * Computes the current time and offset dates with UTC calendars, formats and parses timestamps
 * through two shared SimpleDateFormat instances guarded by synchronized blocks, and labels a time
 * of day.
 */
package com.jalnotix.client.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtil {
	
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static SimpleDateFormat inputTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
	
	/**
	 * A Date is an instant with no zone, so the UTC calendar does not change the value; it equals
	 * the current time as new Date() would give it.
	 */
	public static Date getUTCTime() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return cal.getTime();
	}
	
	public static String getUTCTimeString() {
		Date current = getUTCTime();
		// The formatter is set to UTC, so this text is in UTC.
		synchronized (timestampFormat) {
			timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			return timestampFormat.format(current);
		}
	}
	
	public static Date convertFromString(String date) {
		Date d = null;
		try {
			// SimpleDateFormat is not thread-safe, hence the lock. This formatter never gets
			// setTimeZone, so the text is read in the JVM default zone, and unparsable text prints
			// a stack trace and returns null.
			synchronized (inputTime) {
				d = inputTime.parse(date);
			}
		} catch (ParseException e) {
			d = null;
			e.printStackTrace();
		}
		return d;
	}
	
	public static Date getUTCFirstDateOfMonth() {
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		date.set(Calendar.DAY_OF_MONTH, 1);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date.getTime();
	}
	
	public static long getSecondsFrom(Date d) {
		Date now = getUTCTime();
		// Integer division truncates toward zero, so 1999 ms gives 1, and a d in the future gives
		// a negative count.
		long milis = now.getTime() - d.getTime();
		return milis/1000;
	}
	
	public static Date getUTCTimeBefore(int days) {
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Calendar arithmetic rolls across month and year boundaries, and a negative argument
		// moves the date forward instead.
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
	
	/**
	 * Reads hour and minute in the JVM default zone. The bands are 00:00–00:14 Midnight, up to
	 * 11:44 Morning, 11:45–12:14 Noon, up to 17:59 Afternoon, 18:00–23:44 Evening, and 23:45
	 * onward Midnight, so 11:50 gives Noon.
	 */
	public static String getTimeName(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		return (hour==0 && minute>=0 && minute<15)?"Midnight":
				(hour==0 && minute>=15 && minute<60)?"Morning":
				(hour==11 && minute>=0 && minute<45)?"Morning":
				(hour==11 && minute>=45 && minute<60)?"Noon":
				(hour==12 && minute>=0 && minute<15)?"Noon":
				(hour==12 && minute>=15 && minute<60)?"Afternoon":
				(hour==23 && minute>=0 && minute<45)?"Evening":
				(hour==23 && minute>=45 && minute<60)?"Midnight":
				(hour>=0 && hour<12)?"Morning":
				(hour>=12 && hour<18)?"Afternoon":
				(hour>=18 && hour<=23)?"Evening":"Midnight";
	}
}
