/*
 * Stand-in for the HR base platform's HRDateTimeUtils: whole-day date handling in the default
 * time zone, with "yyyy-MM-dd" as the date text. A null date gives null (or false) back.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HRDateTimeUtils {

    public static Date getNowDate() {
        return truncateDate(new Date());
    }

    /** The start of the date's day. */
    public static Date truncateDate(Date date) {
        return date == null ? null : localDate2Date(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    public static Date localDate2Date(LocalDate date) {
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** True when a falls on a later day than b. */
    public static boolean dayAfter(Date a, Date b) {
        return a != null && b != null && truncateDate(a).after(truncateDate(b));
    }

    /** True when a and b fall on the same day. */
    public static boolean dayEquals(Date a, Date b) {
        return a != null && b != null && truncateDate(a).equals(truncateDate(b));
    }

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
