/*
 * Decides whether two instants fall on the same calendar day, or on consecutive days, by comparing
 * year and day of year in Calendars that take the default time zone.
 */
package app.contacts;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar-day comparisons in the default time zone.
 */
public class DateUtils {

    public static boolean isSameCalendarDay(Calendar a, Calendar b) {
        // Both the year and the day of year must match, since day 42 of one year and day 42 of
        // another are different days.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return isSameCalendarDay(ca, cb);
    }

    /** True when date falls on the day before now. */
    public static boolean isNextDay(Date date, Date now) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add carries into the year, so the last day of a year plus one becomes day 1 of
        // the next year, and the comparison still holds across the turn of the year.
        c.add(Calendar.DAY_OF_YEAR, 1);
        Calendar cn = Calendar.getInstance();
        cn.setTime(now);
        return isSameCalendarDay(c, cn);
    }
}
