/*
 * Turns Dates into display strings and converts between epoch milliseconds and GMT timestamp
 * strings. For display, dates on the current day get a localized "today" prefix, and dates for
 * which isNextDay holds against now get a "yesterday" prefix. The two label strings are read from
 * resources on first use and then cached in static fields. All formatters are shared static
 * instances, and the GMT helpers set the time zone on their shared parsers before each use.
 */
package app.contacts;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ng.stn.app.enterprise.R;

public class DateFormatter extends DateUtils {

    /**
     * Null until the first getTodayLabel call and then kept for the life of the process;
     * yesterdayLabel follows the same rule.
     */
    static String todayLabel;
    static String yesterdayLabel;
    final static DateFormat defaultDateTimeFormat = DateFormat.getInstance();
    final static DateFormat shortDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    final static DateFormat shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    final static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();
    final static DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    final static DateFormat timeFormat = DateFormat.getTimeInstance();
    /**
     * No time zone is set on this or the next formatter, so they use the device's default zone.
     */
    public final static SimpleDateFormat serverDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final static SimpleDateFormat plainDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Second-precision pattern, tried by parseGmtTimestamp only after the millisecond pattern
     * fails; the quoted Z is a literal, so the GMT zone must be set explicitly.
     */
    final static SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    final static SimpleDateFormat utcMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Compares against the clock at call time, so the same Date can print with a label today and
     * as a full date-time later.
     */
    public static String formatDateTime(Date date, Context context) {
        Date currentDate = new Date();
        if (isSameDay(date, currentDate)) {
            return String.format("%s %s", getTodayLabel(context), timeFormat.format(date));
        } else if (isNextDay(date, currentDate)) {
            return String.format("%s %s", getYesterdayLabel(context), timeFormat.format(date));
        }
        return dateTimeFormat.format(date);
    }

    /**
     * Same day checks as formatDateTime, but uses the short time and short date-time styles.
     */
    public static String formatTime(Date date, Context context) {
        Date currentDate = new Date();
        if (isSameDay(date, currentDate)) {
            return String.format("%s %s", getTodayLabel(context), shortTimeFormat.format(date));
        } else if (isNextDay(date, currentDate)) {
            return String.format("%s %s", getYesterdayLabel(context), shortTimeFormat.format(date));
        }
        return shortDateTimeFormat.format(date);
    }

    /**
     * Once cached, the label is returned for every later call, and the Context passed in is
     * ignored.
     */
    public static String getTodayLabel(Context context) {
        if (todayLabel == null) {
            todayLabel = context.getResources().getString(R.string.day_today);
        }
        return todayLabel;
    }

    public static String getYesterdayLabel(Context context) {
        if (yesterdayLabel == null) {
            yesterdayLabel = context.getResources().getString(R.string.day_yesterday);
        }
        return yesterdayLabel;
    }

    /**
     * Sets GMT on the shared formatter first, so the literal Z in the output is accurate whatever
     * the device zone.
     */
    public static String formatGmtTimestamp(long timestamp) {
        utcMillisFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return utcMillisFormat.format(new Date(timestamp));
    }

    /**
     * Tries the millisecond pattern and then the plain-second one, so a string with no fraction
     * such as "...T10:00:00Z" is read by the second. Returns 0 when neither pattern parses.
     */
    public static long parseGmtTimestamp(String timestamp) {
        Date date = null;
        utcMillisFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            date = utcMillisFormat.parse(timestamp);
        } catch (ParseException ignored) {
        }
        if (date == null) {
            try {
                date = utcDateFormat.parse(timestamp);
            } catch (ParseException ignored) {
            }
        }
        return date != null ? date.getTime() : 0;
    }
}
