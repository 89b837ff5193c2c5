/*
 * Converts between epoch milliseconds and calendar days in one conference time zone, read from app
 * resources, and formats times for display. getStartOfDayMillis snaps a time to local midnight,
 * and getStartOfDaysMillis, the Day factories here and the Day millis constructor build on it and
 * on getCalendarInCHITimeZone, so all day boundaries use the same zone. Every calendar and
 * formatter is made per call, so the only shared state is the zone read once when the class loads.
 */
package com.valtavia.conference.util.date;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private static final String FORMAT_DAY_SHORT = "EEE";

    private static final String FORMAT_DAY_LONG = "EEEE";

    /**
     * Read in the static initializer, so the application context must already be set up when
     * DateUtils is first used.
     */
    private static final String CONFERENCE_TIMEZONE_ID = ConferenceApp.getContext()
            .getString(R.string.config_timezone);

    /**
     * TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a bad resource
     * value shifts every day boundary rather than failing.
     */
    private static final TimeZone CONFERENCE_TIMEZONE = TimeZone.getTimeZone(CONFERENCE_TIMEZONE_ID);

    public static final int MILLIS_OF_DAY = 86400000; // 24 * 3600 * 1000

    /** Returns the start-of-day time of every day from the day of the start time to the day of the end time. */
    public static Long[] getStartOfDaysMillis(long startTimeInMillis, long endTimeInMillis) {

        // Find start of start and end dates i.e. start hour of the day
        final long startFirstDayTime = getStartOfDayMillis(startTimeInMillis);
        // Both ends are snapped first, so the time within a day does not change the count: 10:00
        // on day one to 09:00 on day three still gives three days. An end one day before the start
        // gives an empty array, and an earlier end gives a negative size, which throws
        // NegativeArraySizeException.
        final long startLastDayTime = getStartOfDayMillis(endTimeInMillis);

        // Count the number of days
        int numDays = (int) Math.round((startLastDayTime - startFirstDayTime) / (double) MILLIS_OF_DAY) + 1;

        // Both bounds are day starts, so the count is whole days plus one. Ends two days apart
        // give 2 * 86400000 / 86400000 + 1 = 3 entries, and the same day gives 1. Rounding keeps
        // the days whose span holds a 23- or 25-hour day of a clock change.
        final Long[] days = new Long[numDays];

        Calendar cal = getCalendarInCHITimeZone(startFirstDayTime);
        for (int dayIndex = 0; dayIndex < days.length; dayIndex++) {
            // Entries are spaced by calendar days, so each is a midnight in the conference zone.
            days[dayIndex] = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        
        return days;
    }

    /**
     * Clears hour, minute, second and millisecond in the conference zone.
     */
    public static long getStartOfDayMillis(long startTimeInMillis) {
        // The fields are cleared on a calendar in the conference zone, so the date kept is that
        // zone's date: a time just after midnight there keeps that date even while the device zone
        // is still on the day before.
        Calendar cal = getCalendarInCHITimeZone(startTimeInMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * The instant is unchanged; only field reads such as DAY_OF_MONTH depend on the zone.
     */
    private static Calendar getCalendarInTimeZone(long timeInMillis, TimeZone timeZone) {
        Calendar calendar = GregorianCalendar.getInstance(timeZone);
        calendar.setTimeInMillis(timeInMillis);
        return calendar;
    }

    public static Calendar getCalendarInCHITimeZone(long timeInMillis) {
        return getCalendarInTimeZone(timeInMillis, CONFERENCE_TIMEZONE);
    }

    /**
     * Formats as a 12-hour clock with a US AM/PM marker in the conference zone, for example 14:05
     * local becomes 02:05 PM. The formatter carries its own zone, so that zone decides the text.
     */
    public static String getHourString(long timeInMillis) {

        Calendar cal = new GregorianCalendar(CONFERENCE_TIMEZONE);
        cal.setTimeInMillis(timeInMillis);

        // SimpleDateFormat keeps mutable state, so a new one per call avoids sharing it between
        // threads.
        SimpleDateFormat sf = new SimpleDateFormat("hh:mm a", Locale.US);
        sf.setTimeZone(TimeZone.getTimeZone(CONFERENCE_TIMEZONE_ID));

        return sf.format(cal.getTime());
    }

    /**
     * Joins the two times with a spaced dash, e.g. 09:00 AM - 10:30 AM; each is formatted alone,
     * so an end on a later day shows only its clock time.
     */
    public static String getHourString(long startTimeInMillis, long endTimeInMillis) {
        return getHourString(startTimeInMillis) + " - " + getHourString(endTimeInMillis);
    }

    /**
     * With showDayInfo the start's weekday and a space go in front, e.g. Monday 09:00 AM - 10:30
     * AM, or Mon 09:00 AM - 10:30 AM when useLongDayFormat is false; without it useLongDayFormat
     * has no effect.
     */
    public static String getHourString(long startTimeInMillis, long endTimeInMillis,
            boolean showDayInfo, boolean useLongDayFormat) {
        String s;

        if (showDayInfo) {
            String formatString = FORMAT_DAY_LONG + " ";
            if (!useLongDayFormat) {
                formatString = FORMAT_DAY_SHORT + " ";
            }
            SimpleDateFormat sf = new SimpleDateFormat(formatString, Locale.US);
            sf.setTimeZone(TimeZone.getTimeZone(CONFERENCE_TIMEZONE_ID));

            // The long is boxed and passed as a Number, which SimpleDateFormat reads as epoch
            // millis.
            s = sf.format(startTimeInMillis) + getHourString(startTimeInMillis, endTimeInMillis);

        } else {
            s = getHourString(startTimeInMillis, endTimeInMillis);
        }

        return s;
    }

    /**
     * Unlike getDayOfDate, the given time is kept as the Day start without snapping, and the end
     * is one calendar day after it, so 15:00 gives a Day from 15:00 to 15:00 the next day.
     */
    public static Day getDayOfCHITimeZoneLong(long startTimeInMillis) {

        Calendar cal = new GregorianCalendar(CONFERENCE_TIMEZONE);
        cal.setTimeInMillis(startTimeInMillis);

        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int dow = cal.get(Calendar.DAY_OF_WEEK);

        cal.add(Calendar.DAY_OF_MONTH, 1);
        long endTimeInMillis = cal.getTimeInMillis();

        return new Day(dayOfMonth, month, year, dow, startTimeInMillis, endTimeInMillis);
    }

    public static Day getDayOfDate(Date date) {

        Calendar cal = new GregorianCalendar(CONFERENCE_TIMEZONE);
        cal.setTimeInMillis(date.getTime());

        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int dow = cal.get(Calendar.DAY_OF_WEEK);

        // The date fields are set on a fresh calendar for the same zone and resolved when getTime
        // is called, giving local midnight of that date and, after the add, midnight of the next
        // date.
        Calendar gCal = new GregorianCalendar(TimeZone.getTimeZone(CONFERENCE_TIMEZONE_ID));
        gCal.set(Calendar.YEAR, year);
        gCal.set(Calendar.MONTH, month);
        gCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        gCal.set(Calendar.HOUR_OF_DAY, 0);
        gCal.set(Calendar.MINUTE, 0);
        gCal.set(Calendar.SECOND, 0);
        gCal.set(Calendar.MILLISECOND, 0);
        Date startDate = gCal.getTime();
        long startTime = startDate.getTime();
        gCal.add(Calendar.DAY_OF_MONTH, 1);
        Date endDate = gCal.getTime();
        long endTime = endDate.getTime();

        Day day = new Day(dayOfMonth, month, year, dow, startTime, endTime);

        return day;
    }

    /**
     * Maps Calendar.SUNDAY through Calendar.SATURDAY to English names; any other value matches no
     * case and null is returned.
     */
    public static String getDayOfWeekString(int dayOfWeek) {

        String s = null;

        switch (dayOfWeek) {

            case Calendar.SUNDAY:
                s = "Sunday";
                break;

            case Calendar.MONDAY:
                s = "Monday";
                break;

            case Calendar.TUESDAY:
                s = "Tuesday";
                break;

            case Calendar.WEDNESDAY:
                s = "Wednesday";
                break;

            case Calendar.THURSDAY:
                s = "Thursday";
                break;

            case Calendar.FRIDAY:
                s = "Friday";
                break;

            case Calendar.SATURDAY:
                s = "Saturday";
                break;
        }

        return s;

    }

}
