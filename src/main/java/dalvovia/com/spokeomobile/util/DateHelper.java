/*
 * Static date helpers that work in the device's default time zone and calendar.
 */
package dalvovia.com.spokeomobile.util;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateHelper {

    public static int defaultDays = 7;

    public static long daysBetween(Date first, Date second) {
        // abs makes the order of the arguments irrelevant, and toDays truncates, so 47 hours gives
        // 1.
        return TimeUnit.MILLISECONDS.toDays(Math.abs(second.getTime() - first.getTime()));
    }

    public static long currentTime() {
        return new Date().getTime();
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, Calendar.getInstance());
    }

    public static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        // Adding -1 to DAY_OF_YEAR rolls back across a year boundary, for example 1 January to 31
        // December.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, yesterday);
    }

    private static boolean isSameDay(Date date, Calendar day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Both the year and the day of the year must match, so the same date in another year gives
        // false.
        return calendar.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }
}
