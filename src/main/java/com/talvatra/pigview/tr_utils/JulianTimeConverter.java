package com.talvatra.pigview.tr_utils;

import java.util.Calendar;

/**
 * Converts between calendar dates and microseconds counted from Julian day 0. Day n starts at n *
 * MICROSECONDS_IN_A_DAY.
 */
public class JulianTimeConverter {

    static final double MICROSECONDS_IN_A_DAY		= 24.0 * 60 * 60 * 1.0e6;
    static final double MICROSECONDS_IN_A_HOUR	    =       60 * 60 * 1.0e6;
    static final double MICROSECONDS_IN_A_MINUTE	=            60 * 1.0e6;
    static final double MICROSECONDS_IN_A_SECOND	=                1.0e6;

    /**
     * @brief JulianMicroSecondToDateTime breaks a Julian microsecond into a date/time and returns it in a Calendar.
     * @param microSeconds is the Julian microsecond to convert
     * @return Calendar with date and time set
     */
    public static Calendar JulianMicroSecondToDateTime(long microSeconds)
    {

        Calendar date = Calendar.getInstance();
        Calendar time = Calendar.getInstance();

        Calendar julian_year = Calendar.getInstance();

        date.clear();
        time.clear();
        julian_year.clear();

        date.setTimeInMillis(0);
        time.setTimeInMillis(0);
        julian_year.setTimeInMillis(0);

        // get parts
        date = JulianMicroSecondToDate(microSeconds);
        time = JulianMicroSecondToTime(microSeconds);

        // Build date/time from parts
        julian_year.set(Calendar.YEAR, date.get(Calendar.YEAR));
        julian_year.set(Calendar.MONTH, date.get(Calendar.MONTH));
        julian_year.set(Calendar.DATE, date.get(Calendar.DATE));
        // time parts
        julian_year.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        julian_year.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        julian_year.set(Calendar.SECOND, time.get(Calendar.SECOND));
        julian_year.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));

        return julian_year;
    }

    /**
     * @brief JulianMicroSecondToTime extracts time information from a Julian microsecond.
     * @param microSeconds is the Julian microsecond to convert
     * @return Calendar with time set
     */
    public static Calendar JulianMicroSecondToTime(long microSeconds)
    {
        Calendar cal = Calendar.getInstance();

        // Extract time (integer modulo keeps full precision of large Julian values)
        double timeInMSinceStartOfDay = microSeconds % 86400000000L;
        //
        long hours 				= (long) Math.floor(timeInMSinceStartOfDay / MICROSECONDS_IN_A_HOUR);
        timeInMSinceStartOfDay 	= (long) (timeInMSinceStartOfDay - (hours * MICROSECONDS_IN_A_HOUR));
        //
        long	minutes 		= (long) Math.floor(timeInMSinceStartOfDay / MICROSECONDS_IN_A_MINUTE);
        timeInMSinceStartOfDay 	= (long) (timeInMSinceStartOfDay - (minutes * MICROSECONDS_IN_A_MINUTE));
        //
        long	seconds			= (long) Math.floor(timeInMSinceStartOfDay / MICROSECONDS_IN_A_SECOND);
        timeInMSinceStartOfDay	= (long) (timeInMSinceStartOfDay - (seconds * MICROSECONDS_IN_A_SECOND));

        // Build the time
        cal.clear();
        cal.set(Calendar.HOUR_OF_DAY, (int) hours);
        cal.set(Calendar.MINUTE, (int) minutes);
        cal.set(Calendar.SECOND, (int) seconds);
        cal.set(Calendar.MILLISECOND, (int) (timeInMSinceStartOfDay/1.0e3));

        return cal;
    }

    /**
     * @brief JulianMicroSecondToDate extracts date information from a Julian microsecond.
     * @param microSeconds is the Julian microsecond to convert
     * @return Calendar with date set
     */
    public static Calendar JulianMicroSecondToDate(long microSeconds)
    {
        Calendar cal = Calendar.getInstance();

        // integer days
        long 	julianTimeInDay = (long) Math.floor(microSeconds / MICROSECONDS_IN_A_DAY);

        // Turns a Julian day number into a Gregorian year, month and day. Every division truncates
        // as long arithmetic, and the constants depend on that.
        long 	I = julianTimeInDay + 1401 + (((4 * julianTimeInDay + 274277) / 146097) * 3) / 4 - 38;
        long 	J = 4 * I + 3;
        long 	K = (J % 1461) / 4 * 5 + 2;

        // Build date
        long 	d = (K % 153) / 5 + 1;
        long 	m = ((K / 153) + 2) % 12 + 1;
        long 	y = (J / 1461) - 4716 + (14 - m) / 12;

        // Build the date
        cal.clear();
        cal.set(Calendar.YEAR, (int) y);
        cal.set(Calendar.DATE, (int) d);
        // Calendar months run from 0, while m runs from 1 to 12.
        cal.set(Calendar.MONTH, (int) m - 1);

        return cal;
    }

    /**
     * @brief DateToJulianMicroSecond converts a Year,Month,Date to Julian microseconds.
     * @param y is year
     * @param m is month
     * @param d is day
     * @return Julian microseconds at the start of the day
     */
    public static long DateToJulianMicroSecond(int y, int m, int d)
    {
        // (m - 14) / 12 is -1 for January and February and 0 otherwise, so those months count in
        // the previous year. For example, 2000, 1, 1 gives day 2451545.
        long julian
                = ((1461L * ((long) y + 4800 + (m - 14) / 12)) / 4
                +(367L * (m - 2 - 12 * ((m - 14) / 12))) / 12
                -(3L * (((long) y + 4900 + (m - 14) / 12) / 100)) / 4
                +d - 32075);

        double julianMicroSeconds = julian * MICROSECONDS_IN_A_DAY;

        return (long)julianMicroSeconds;
    }

    public static long DateTimeToJulianMicroSecond(int y, int m, int d, int hour, int minute, int second, int microSecond)
    {
        long julianMicroSeconds = DateToJulianMicroSecond(y, m, d) + TimeToJulianMicroSecond( hour,  minute,  second,  microSecond);

        return julianMicroSeconds;
    }

    /**
     * Fields are not range-checked. For example, 1, 2, 3, 4500 gives 3723004500.
     */
    public static long TimeToJulianMicroSecond(int hour, int minute, int second, int microSecond)
    {
        double julianMicroSeconds_ =
                hour 	* MICROSECONDS_IN_A_HOUR +
                        minute 	* MICROSECONDS_IN_A_MINUTE +
                        second 	* MICROSECONDS_IN_A_SECOND +
                        microSecond	;

        long julianMicroSeconds = (long) julianMicroSeconds_;

        return julianMicroSeconds;
    }
}
