/*
 * Whole-day date helpers built on the default-zone Calendar: truncating to midnight and shifting
 * by days.
 */
package kd.tmc.mon.mobile.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Today at 00:00.
     */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /**
     * That day at 00:00; null stays null.
     */
    public static Date truncateDate(Date date) {
        // A null date returns null rather than failing.
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Adds days and keeps the time of day; negative days go back, and a null date fails in
     * setTime.
     */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
