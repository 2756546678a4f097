package com.db.tradingplus.server.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers; the shared formatters and calendar are not thread-safe, so each use locks on the
 * object it touches.
 */
public class DateUtil {
	private static Calendar cal = new GregorianCalendar();
	public static DateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy",Locale.UK);
	public static DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss",Locale.UK);
	public static final long DAY_IN_MS = 1000 * 60 * 60 * 24;
	public static final TimeZone localTimeZone = TimeZone.getDefault();
	public static final TimeZone INITIAL_TIMEZONE = TimeZone.getDefault();
	
	static {
		// Weekend checks run in GMT, so a date near midnight can fall on a different weekday than
		// in the local zone.
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	/**
	 * return true if given day is week end day (saturday or sunday)
	 */
	public static boolean isWeekend(Date date) {
		boolean result = false;
		
		// The shared calendar holds state between setTime and get, so both must stay under one
		// lock.
		synchronized (cal) {
			cal.setTime(date);
			result = (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
		}
		
		return result;
	}
	
	/**
	 * @return - current (today's date at 00:00)
	 */
	public static Date getTodaysDate() {
		Date today = new Date();
		Date todayStart;
		// Formatting then parsing with the day-only pattern drops the time of day, giving local
		// midnight; if the parse fails, the current time is returned unchanged.
		synchronized (DATE_FORMAT) {
			String todayString = DATE_FORMAT.format(today);
			try {
				todayStart = DATE_FORMAT.parse(todayString);
			} catch (Exception e) {
				todayStart = today;
			}
		}
		return todayStart;
	}
	
	public static String formatDate(Date date) {
		String result = null;
		
		synchronized (DATE_FORMAT) {
			result = DATE_FORMAT.format(date);
		}
		
		return result;
	}

	public static String formatTime(Date date) {
		String result = null;
		
		synchronized (TIME_FORMAT) {
			result = TIME_FORMAT.format(date);
		}
		
		return result;
	}

	public static String formatDate(long dateMillis) {
		return formatDate(new Date(dateMillis));
	}

	public static String formatDate(Date date, String strFormat) {
		// A new formatter per call needs no lock; it uses the default locale, unlike DATE_FORMAT
		// which uses UK.
		return new SimpleDateFormat(strFormat).format(date);
	}

	public static String formatDate(long dateMillis, String strFormat) {
		return formatDate(new Date(dateMillis), strFormat);
	}

	/**
	 * @param date date string in dd-MMM-yyyy format
	 */
	public static String formatDate(String date, String strFormat) throws ParseException {
		Date d;
		synchronized (DATE_FORMAT) {
			d = DATE_FORMAT.parse(date);
		}

		return formatDate(d, strFormat);
	}

	/**
	 * @return current time in milliseconds
	 */
	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * @param time timestamp
	 * @return the remainder of the timestamp modulo one day
	 */
	public static Date roundToToday(long time) {
		// Keeps only the millis since UTC midnight, not a day number; 90,000,000 gives 3,600,000
		// (01:00 in UTC).
		return new Date(time % DAY_IN_MS);
	}
	
	public static int getDaysBetween(Date aDate1, Date aDate2) {
		// These calls take the Date overload, which returns a day number, so the difference is in
		// whole days.
		long day1 = roundToToday(aDate1);
		long day2 = roundToToday(aDate2);

		long timeBetween = day2 - day1;

		// Absolute value, so argument order does not matter.
		return (int) Math.abs(timeBetween);
	}
	
	/**
	 * @param aDate1 - date in ddMMMyyyy format
	 * @param aDate2 - date in ddMMMyyyy format
	 * @return number of days between given dates
	 */
	public static int getDaysBetween(String aDate1, String aDate2) {
		// Names like "05Mar2024" need UK month abbreviations; an unparsable string gives a null
		// date and then fails in the Date overload.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("ddMMMyyyy",Locale.UK);
		ParsePosition pos = new ParsePosition(0);
		Date date1 = dateFormatter.parse(aDate1,pos);
		pos = new ParsePosition(0);
		Date date2 = dateFormatter.parse(aDate2,pos);
		return getDaysBetween(date1, date2);
	}
	
	/**
	 * @return true if first date is before second date, false elsewhere
	 */
	public static boolean isBefore(Date aDate, Date aSecondDate) {
		long day1 = roundToToday(aDate);
		long day2 = roundToToday(aSecondDate);
		return day1 < day2;
	}
	
	/**
	 * @return true if both dates fall on the same day, false elsewhere
	 */
	public static boolean isEqual(Date aDate, Date aSecondDate) {
		long day1 = roundToToday(aDate);
		long day2 = roundToToday(aSecondDate);
		return day2 == day1;
	}

	/**
	 * @return true if first date is after second date, false elsewhere
	 */
	public static boolean isAfter(Date aDate, Date aSecondDate) {
		long day1 = roundToToday(aDate);
		long day2 = roundToToday(aSecondDate);
		return day1 > day2;
	}
	
	/**
	 * @param aDate the Date.
	 * @return long the day number corresponding to the Date.
	 */
	public static long roundToToday(Date aDate) {
		return new InnerCalendar(aDate).getDayNumber();
	}
	
	/**
	 * Calendar in the default zone that turns an instant into a local day count since the epoch.
	 */
	public static class InnerCalendar extends GregorianCalendar {
		private static final long serialVersionUID = 1L;
		
		public static final long MILLIS_PER_SECOND = 1000;
		
		public static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
		
		public static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
		
		protected static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
		
		InnerCalendar(Date date) {
			this.setTime(date);
		}
		
		public final long getDayNumber() {
			TimeZone tz = getTimeZone();
			// The offset is taken at the local wall time, so daylight saving is included; seconds
			// are left out of the millis argument.
			int offset = tz.getOffset(get(ERA), get(YEAR), get(MONTH), get(DATE), get(DAY_OF_WEEK), (int) (get(HOUR_OF_DAY) * MILLIS_PER_HOUR + get(MINUTE) * MILLIS_PER_MINUTE));
			
			// Shifting by the offset before dividing makes the day boundary fall at local
			// midnight, not UTC midnight.
			return round(MILLIS_PER_DAY, getTime().getTime() + offset);
		}

		/**
		 * Rounds a number to the given unit, going down.
		 * @param unit the divisor.
		 * @param value the value to round.
		 * @return the number of whole units in <code>value</code>, rounded down.
		 */
		private final long round(long unit, long value) {
			// result is a long
			long result;
			if (value >= 0) {
				result = value / unit;
			} else {
				// Floor division for negatives: -1 ms gives (0)/day - 1 = -1, the day before the
				// epoch, where plain division would give 0.
				result = (value + 1) / unit - 1;
			}
			return result;
		}
	}
}
