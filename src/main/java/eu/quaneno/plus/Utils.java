/*
 * Static helpers for argument checks, null-aware equality, distance, date, time and duration text,
 * text input filtering, filename and URL cleanup, and single-integer SQLite queries. The date
 * formatters and the input filter belong to one instance that getInstance creates on first use.
 * That instance uses the US locale. Every formatter except the UTF one uses the device time zone
 * as read when the instance is built; the UTF one uses GMT.
 */
package eu.quaneno.plus;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spanned;

import eu.quaneno.R;
import eu.quaneno.core.QuaneNoApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils
{
	/**
	 * Holds the formatters; getInstance creates it on first use.
	 */
	private static Utils instance;


	/**
	 * Each check method throws IllegalStateException with the given message instead of returning a
	 * flag.
	 */
	public static void checkNonNull(Object parameter, String msg)
	{
		if(parameter == null)
		{
			throw new IllegalStateException(msg);
		}
	}


	public static void checkPositive(double d, String msg)
	{
		// Zero fails the check, but NaN passes, because every comparison with NaN is false.
		if(d <= 0)
		{
			throw new IllegalStateException(msg);
		}
	}


	public static void checkPositive(int i, String msg)
	{
		if(i <= 0)
		{
			throw new IllegalStateException(msg);
		}
	}


	public static void checkPositiveOrZero(int i, String msg)
	{
		if(i < 0)
		{
			throw new IllegalStateException(msg);
		}
	}


	public static void checkTrue(boolean condition, String msg)
	{
		if(!condition)
		{
			throw new IllegalStateException(msg);
		}
	}


	public static void checkZero(int i, String msg)
	{
		if(!(i==0))
		{
			throw new IllegalStateException(msg);
		}
	}


	/**
	 * Two nulls count as equal; otherwise the result is whatever a.equals(b) returns.
	 */
	public static boolean equals(Object a, Object b)
	{
		if(a == null && b == null)
		{
			return true;
		}
		else if(a == null || b == null)
		{
			return false;
		}
		else
		{
			return a.equals(b);
		}
	}


	public static String formatDate(long msec)
	{
		return getInstance().dateFormat.format(new Date(msec));
	}


	public static String formatDateTimeAdaptative(long absTime)
	{
		// Integer division truncates, so 23 h 59 min ago still counts as under 24 and shows only
		// the time. A time in the future gives a negative count and also takes this time-only
		// branch.
		long hoursAgo = (System.currentTimeMillis() - absTime) / 1000 / 3600;
		if(hoursAgo < 24)
		{
			return getInstance().dateTimeFormatHourToSecond.format(new Date(absTime));
		}
		else if(hoursAgo < 7 * 24)
		{
			return getInstance().dateTimeFormatWeekDayToSecond.format(new Date(absTime));
		}
		else
		{
			return getInstance().dateTimeFormatFullToSecond.format(new Date(absTime));
		}
	}


	public static String formatDateTimeAndZone(long time)
	{
		// Gives the weekday-and-date pattern, a space, then the time with its numeric zone offset.
		return formatDate(time) +" "+ formatTimeAndZone(time);
	}


	public static String formatDateTimeShort(long time)
	{
		return getInstance().dateTimeShortFormat.format(new Date(time));
	}


	public static String formatDateTimeWeekDayToSecond(long time)
	{
		return getInstance().dateTimeFormatWeekDayToSecond.format(new Date(time));
	}


	public static String formatDateToFileName(long time)
	{
		return getInstance().fileFormat.format(new Date(time));
	}


	/**
	 * Formats a double distance in meters into a short string without units.
	 */
	public static String formatDistance(double distanceMeters)
	{
		getInstance();
		// Values are truncated, not rounded: 999.9 m gives "999", 1234.5 m gives "1.23", 12345 m
		// gives "12.3" and 2500000 m gives "2500".
		if(distanceMeters < 1000)
		{
			return String.valueOf((int)distanceMeters);
		}
		else if(distanceMeters < 10000)
		{
			return valueOf2D(distanceMeters / 1000);
		}
		else if(distanceMeters < 1000000)
		{
			return valueOf1D(distanceMeters / 1000);
		}
		else
		{
			return valueOf0D(distanceMeters / 1000);
		}
	}


	/**
	 * Formats a double distance in meters into a short string
	 * with units ("m" or "km").
	 */
	public static String formatDistanceWithUnits(double distanceMeters)
	{
		if(distanceMeters < 1000)
		{
			return (int)distanceMeters +"m";
		}
		else if(distanceMeters < 10000)
		{
			// Floors to tens of meters, then divides: 1234 m gives 123 / 100 = "1.23km". 2000 m
			// gives "2.0km", because a double is joined to the text.
			return Math.floor(distanceMeters / 10) / 100 + "km";
		}
		else if(distanceMeters < 1000000)
		{
			return Math.floor(distanceMeters / 100) / 10 + "km";
		}
		else
		{
			return (int)(distanceMeters / 1000) + "km";
		}
	}


	public static String formatDurationDaysToMillisWithSign(long duration)
	{
		String signStr;
		if(duration > 0)
		{
			signStr = "+";
		}
		else if(duration < 0)
		{
			signStr = "-";
		}
		else
		{
			signStr = "";
		}
		// The sign is taken first because the division and remainder steps below expect a
		// non-negative value.
		duration = Math.abs(duration);
		int millis = (int)(duration % 1000);
		int seconds = (int)(duration / 1000);
		int minutes = seconds / 60;
		seconds %= 60;
		int hours = minutes / 60;
		minutes %= 60;
		int days = hours / 24;
		hours %= 24;

		// Hours are not padded and milliseconds are padded to three digits. 90061005 ms gives "+1d
		// 1:01:01.005"; the non-breaking space keeps the day part next to the hours.
		return signStr + (days > 0 ? days + "d\u00a0" : "") + hours + ":" +
				(minutes < 10 ? "0" : "") + minutes + ":" +
				(seconds < 10 ? "0" : "") + seconds +
				"." + (millis < 10 ? "00" : (millis < 100 ? "0" : "")) + millis;
	}


	public static String formatDurationDaysToSeconds(long duration)
	{
		// The sign is dropped, so -5000 and 5000 both give "0:00:05".
		duration = Math.abs(duration);
		int seconds = (int)(duration / 1000);
		int minutes = seconds / 60;
		seconds %= 60;
		int hours = minutes / 60;
		minutes %= 60;
		int days = hours / 24;
		hours %= 24;

		// Days appear only when non-zero, so 3661000 ms gives "1:01:01".
		return (days > 0 ? days +"d\u00a0" : "") + hours +":"+
				(minutes < 10 ? "0" : "") + minutes + ":" +
				(seconds < 10 ? "0" : "") + seconds;
	}


	public static String formatDurationDaysToSecondsWithSign(long duration)
	{
		String signStr;
		if(duration > 0)
		{
			signStr = "+";
		}
		else if(duration < 0)
		{
			signStr = "-";
		}
		else
		{
			signStr = "";
		}
		duration = Math.abs(duration);
		int seconds = (int)(duration / 1000);
		int minutes = seconds / 60;
		seconds %= 60;
		int hours = minutes / 60;
		minutes %= 60;
		int days = hours / 24;
		hours %= 24;

		// Zero gets no sign, so 0 ms gives "0:00:00".
		return signStr +
				(days > 0 ? days + "d\u00a0" : "") + hours + ":" +
				(minutes < 10 ? "0" : "") + minutes + ":" +
				(seconds < 10 ? "0" : "") + seconds;
	}


	public static String formatDurationHours(long durationMillis)
	{
		// Truncates to whole minutes and lets hours go past 24: 90061005 ms gives "25:01".
		int durationMinutes = (int)(durationMillis / (60 * 1000));
		int hours = durationMinutes / 60;
		int minutes = durationMinutes % 60;
		return hours +":"+ (minutes < 10 ? "0" : "") + minutes;
	}


	public static String formatDurationHoursPositiveOrDash(long durationMillis)
	{
		// Negative durations show as "-" instead of a time.
		if(durationMillis >= 0)
		{
			return formatDurationHours(durationMillis);
		}
		else
		{
			return "-";
		}
	}


	public static String formatTimeAndZone(long time)
	{
		return getInstance().timeFormat.format(new Date(time));
	}


	/**
	 * Formats an int time (seconds) into time units ("h" "min" "sec").
	 */
	public static String formatTimeHourToSecondFriendly(int timeSeconds)
	{
		final Utils u = getInstance();
		// Under a minute, whole seconds are shown. Above that, 90 s gives "1.5 min", 120 s gives
		// "2 min" and 5400 s gives "1.5 h".
		if(timeSeconds < 60)
		{
			return timeSeconds +" sec";
		}
		else
		{
			double timeMinutes;
			if(timeSeconds < 3600)
			{
				timeMinutes = timeSeconds / 60D;
				if(timeMinutes % 1 == 0)
				{
					return ((int)timeMinutes) +" min";
				}
				return u.decimalFormat1.format(timeMinutes) +" min";
			}
			else
			{
				double timeHours = timeSeconds / 3600D;
				if(timeHours % 1 == 0)
				{
					return ((int)timeHours) +" h";
				}
				return u.decimalFormat1.format(timeHours) +" h";
			}
		}
	}


	public static String formatTimeSimpleMinutes(long time)
	{
		return getInstance().timeFormatSimpleMinutes.format(new Date(time));
	}


	public static String formatUTF(long time)
	{
		return getInstance().utfDateFormat.format(new Date(time));
	}


	public static InputFilter getDefaultInputFilter()
	{
		return getInstance().inputFilter;
	}


	/**
	 * Built once in the constructor and shared by the static format methods.
	 */
	private final DateFormat dateFormat;
	private final DateFormat dateTimeFormatFullToSecond;
	private final DateFormat dateTimeFormatWeekDayToSecond;
	private final DateFormat dateTimeFormatHourToSecond;
	private final DateFormat dateTimeShortFormat;
    /**
     * "#.#" keeps at most one decimal and drops a trailing zero, so 1.04 formats as "1".
     */
    private final DecimalFormat decimalFormat1 = new DecimalFormat("#.#");
    private final DateFormat fileFormat;
	private final InputFilter inputFilter;
	private final DateFormat timeFormat;
	private final DateFormat timeFormatSimpleMinutes;
	private final DateFormat utfDateFormat;


	private static Utils getInstance()
	{
		if(instance == null)
		{
			instance = new Utils();
		}

		return instance;
	}


	private Utils()
	{
		// A fixed US locale keeps weekday and month names in English whatever the device language.
		final Locale locale = Locale.US;

		dateFormat = new SimpleDateFormat("EEE dd MMM yyyy", locale);
		// Each formatter reads the device zone once, when it is built; later zone changes do not
		// reach this instance.
		dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());

		dateTimeShortFormat = new SimpleDateFormat("EEE dd. HH:mm", locale);
		dateTimeShortFormat.setTimeZone(Calendar.getInstance().getTimeZone());

		timeFormat = new SimpleDateFormat("HH:mm:ss Z", locale);
		timeFormat.setTimeZone(Calendar.getInstance().getTimeZone());

		timeFormatSimpleMinutes = new SimpleDateFormat("HH:mm", locale);
		timeFormatSimpleMinutes.setTimeZone(Calendar.getInstance().getTimeZone());

		dateTimeFormatFullToSecond = new SimpleDateFormat("EEE yyyy-MM-dd HH:mm:ss", locale);
		dateTimeFormatFullToSecond.setTimeZone(Calendar.getInstance().getTimeZone());

		dateTimeFormatWeekDayToSecond = new SimpleDateFormat("EEE HH:mm:ss", locale);
		dateTimeFormatWeekDayToSecond.setTimeZone(Calendar.getInstance().getTimeZone());

		dateTimeFormatHourToSecond = new SimpleDateFormat("HH:mm:ss", locale);
		dateTimeFormatHourToSecond.setTimeZone(Calendar.getInstance().getTimeZone());

		fileFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", locale);
		fileFormat.setTimeZone(Calendar.getInstance().getTimeZone());

		utfDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale);
		// The literal 'Z' in the pattern is only correct because the zone is GMT.
		utfDateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); // Note: not TimeZone.getDefault()

		// filterInput matches the signature of InputFilter.filter, so a method reference
		// implements the interface.
		inputFilter = Utils::filterInput;
	}


	//
	// Input filter.
	//


	// Keeps only the chars listed in the allowed-chars resource; returns null when all chars are allowed.
	private static CharSequence filterInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		// The allowed set is read from resources on every call, so editing that string resource
		// changes what the filter accepts.
		final String allowed = (String) QuaneNoApplication.getInstance().getResources().getText(R.string.input_allowed_chars);
		StringBuilder sb = new StringBuilder();
		if(source != null)
		{
			// Under the InputFilter contract, null keeps the edit as typed and any returned text
			// replaces source from start to end. If '#' is not allowed, typing "a#b" is replaced
			// by "ab".
			boolean bAllAllowed = true;
			for(int i = start; i < end; i++)
			{
				boolean bFound = false;
				for(int j = 0; j < allowed.length(); j++)
				{
					if(source.charAt(i) == allowed.charAt(j))
					{
						sb.append(source.charAt(i));
						bFound = true;
						break;
					}
				}
				if(!bFound)
				{
					bAllAllowed = false;
				}
			}
			if(bAllAllowed)
			{
				return null;
			}
			else
			{
				return sb.toString();
			}
		}
		else
		{
			// A null source yields an empty replacement.
			return "";
		}
	}


	public static boolean onMainThread()
	{
		// A thread without a looper gets null from myLooper, which does not match the main looper.
		return Looper.myLooper() == Looper.getMainLooper();
	}


	public static int selectInteger(SQLiteDatabase db, String queryInteger)
	{
		if(db != null)
		{
			Cursor cursor = db.rawQuery(queryInteger, null);
			// Reads column 0 of the first row. A query with no rows gives -1, and a null database
			// gives 0 without running the query.
			int value = (cursor.moveToFirst()) ? cursor.getInt(0) : -1;
			cursor.close();
			return value;
		}
		return 0;
	}


	public static String stringToFilename(String source)
	{
		// The doubled backslash escapes one backslash inside the character class, so backslash,
		// slash, colon, asterisk, question mark, double quote, angle brackets and pipe are all
		// removed.
		final String invalidChars = "\\\\/:*?\"<>|";
		return source.replaceAll("["+ invalidChars +"]", "");
	}


	public static String urlEncode(String source)
	{
		// Null input returns null. Java always supports UTF-8, so the catch is not expected to
		// run; spaces are encoded as '+'.
		String dest = null;
		if(source != null)
		{
			try
			{
				dest = URLEncoder.encode(source, "UTF-8");
			}
			catch(UnsupportedEncodingException ignore) {}
		}
		return dest;
	}


	public static String valueOf0D(double distanceMeters)
	{
		// Truncates toward zero: 2500.9 gives "2500".
		return String.valueOf((long)(distanceMeters));
	}


	public static String valueOf1D(double distanceMeters)
	{
		// Truncates to one decimal: 12.345 gives "12.3", and 12.0 prints as "12.0".
		return String.valueOf((long)(distanceMeters * 10) / 10D);
	}


	public static String valueOf2D(double distanceMeters)
	{
		// Truncates to two decimals: 1.2345 gives "1.23".
		return String.valueOf((long)(distanceMeters * 100) / 100D);
	}


	public static double trimToRange(double source, double min, double max)
	{
		// Clamps into [min, max]: 5 in [0, 3] gives 3 and -1 gives 0. A NaN source gives min,
		// because both comparisons are false.
		return source > min ? (source < max ? source : max) : min;
	}
}
