/*
 * Holds one calendar day of the conference zone as its date fields, weekday, and start and end
 * instants in epoch millis. It is built either from any time, snapped through DateUtils, or from
 * fields that the DateUtils factories compute. Equality and hashing use every field, and ordering
 * follows start time and then end time, so days can be sorted and kept in hash sets.
 */
package com.valtavia.conference.util.date;

import java.util.Calendar;

public class Day implements Comparable<Day> {

    private final int dayOfMonth;

    private final int month;

    private final int year;

    private final int dayOfWeek;

    /**
     * Start instant in epoch millis; the millis constructor makes it local midnight, while the
     * field constructor takes it as given.
     */
    private final long startLong;

    /**
     * End instant, one calendar day after the start in the millis constructor and in both
     * DateUtils factories.
     */
    private final long endLong;

    /**
     * Snaps to the day start. The end is a calendar day later, as in the DateUtils factory
     * methods, so a day of a clock change lasts 23 or 25 hours.
     */
    public Day(long startTimeInMillis) {
        startLong = DateUtils.getStartOfDayMillis(startTimeInMillis);

        // Date fields are read from the snapped start, so they name the day in the conference zone
        // that the given time falls in.
        Calendar cal = DateUtils.getCalendarInCHITimeZone(startLong);

        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        endLong = cal.getTimeInMillis();
    }

    /**
     * Takes all values as given with no check that the fields and instants agree; the caller keeps
     * them consistent.
     */
    public Day(int dayOfMonth, int month, int year, int dayOfWeek, long startLong, long endLong) {
        this.dayOfMonth = dayOfMonth;
        this.month = month;
        this.year = year;
        this.dayOfWeek = dayOfWeek;
        this.startLong = startLong;
        this.endLong = endLong;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public int getYear() {
        return year;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public int getMonth() {
        return month;
    }

    /**
     * Decimal form of startLong, used by equals and hashCode.
     */
    public String getStartLongAsString() {
        return Long.toString(startLong);
    }

    public String getEndLongAsString() {
        return Long.toString(endLong);
    }

    @Override
    public String toString() {
        // Shows only the weekday name, so two dates on the same weekday print alike; gives null if
        // dayOfWeek is outside Calendar.SUNDAY to Calendar.SATURDAY.
        return DateUtils.getDayOfWeekString(dayOfWeek);
    }

    @Override
    public int hashCode() {

        // Uses the same fields that equals compares, so equal days always give equal hash codes.
        String start = getStartLongAsString();
        String end = getEndLongAsString();

        final int prime = 31;
        int result = 1;
        result = prime * result + dayOfMonth;
        result = prime * result + dayOfWeek;
        result = prime * result + ((end == null) ? 0 : end.hashCode());
        result = prime * result + month;
        result = prime * result + ((start == null) ? 0 : start.hashCode());
        result = prime * result + (int) (startLong ^ (startLong >>> 32));
        result = prime * result + year;
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        String start = getStartLongAsString();
        String end = getEndLongAsString();

        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Day other = (Day) obj;

        if (dayOfMonth != other.dayOfMonth)
            return false;
        if (dayOfWeek != other.dayOfWeek)
            return false;
        // The strings come from Long.toString, so they match exactly when the underlying longs
        // match.
        if (end == null) {
            if (other.getEndLongAsString() != null)
                return false;
        } else if (!end.equals(other.getEndLongAsString()))
            return false;

        if (month != other.month)
            return false;
        if (start == null) {
            if (other.getStartLongAsString() != null)
                return false;
        } else if (!start.equals(other.getStartLongAsString()))
            return false;

        if (startLong != other.startLong)
            return false;
        if (year != other.year)
            return false;
        return true;
    }

    @Override
    public int compareTo(Day another) {

        // A start of 1000 against 2000 gives -1 without looking at the ends; equal starts with
        // ends 5000 and 6000 give -1, and with equal ends give 0.
        int i = 0;

        // Equal days give 0. Otherwise the order is by start time, then by end time.
        if (another.equals(this)) {
            i = 0;
        } else if (startLong != another.startLong) {
            i = startLong < another.startLong ? -1 : 1;
        } else {
            i = endLong < another.endLong ? -1 : (endLong > another.endLong ? 1 : 0);
        }

        return i;
    }

}
