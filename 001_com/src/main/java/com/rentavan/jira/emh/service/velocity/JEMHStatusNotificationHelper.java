/*
 * Turns a time into a relative phrase such as "3 hours ago", measured against the current clock.
 * The Timestamp overload returns "NULL" for null and otherwise delegates to the millisecond
 * overload.
 */
package com.rentavan.jira.emh.service.velocity;

import java.sql.Timestamp;

public class JEMHStatusNotificationHelper {
    public JEMHStatusNotificationHelper() {}

    public static final long SECOND = 1000;
    public static final long MINUTE = SECOND * 60;
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = HOUR * 24;
    /**
     * A month is fixed at 30 days and a year at twelve such months, which is 360 days, so long
     * spans drift from calendar values.
     */
    public static final long MONTH = DAY * 30;
    public static final long YEAR = MONTH * 12;

    public String getStyledTime(Timestamp t) {
        String styled = null;
        if (t != null) {
            styled = getStyledTime(t.getTime());
        } else {
            styled = "NULL"; // default
        }

        return styled;
    }

    public String getStyledTime(long givenTime) {
        long now = System.currentTimeMillis();
        // The absolute difference makes future times come out as "ago" too.
        long diffTime = Math.abs(now - givenTime);
        String ret = null;

        long seconds = diffTime / SECOND;
        long minutes = diffTime / MINUTE;
        long hours = diffTime / HOUR;
        long days = diffTime / DAY;
        long months = diffTime / MONTH;
        long years = diffTime / YEAR;

        // Ranges are tested from shortest upward and the first that fits wins. Example: a
        // 90-minute gap gives 5400 seconds and 90 minutes, both past their limits, and 1 hour, so
        // the result is "an hour ago". A 400-day gap gives 13 months and 1 year, so the result is
        // "last year".
        if (seconds <= 60) {
            ret = String.format("%d seconds ago", seconds);
        } else if (minutes < 45) {
            ret = String.format("%d minutes ago", minutes);
        } else if (hours < 2) {
            ret = "an hour ago";
        } else if (hours < 24) {
            ret = String.format("%d hours ago", hours);
        } else if (hours < 48) {
            ret = "yesterday";
        } else if (months < 1) {
            ret = String.format("%d days ago", days);
        } else if (months < 2) {
            ret = "last month";
        } else if (months < 12) {
            ret = String.format("%d months ago", months);
        } else if (years < 2) {
            ret = "last year";
        } else {
            ret = String.format("%d years ago", years);
        }

        return ret;
    }
}
