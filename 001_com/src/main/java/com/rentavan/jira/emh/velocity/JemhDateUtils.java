/*
 * Gives templates helpers to build a Date from epoch milliseconds, read the current local date or
 * date-time from the system clock in the default zone, and parse or format values with java.time
 * patterns. Each method is stateless and is a direct call into java.util.Date or java.time.
 */
package com.rentavan.jira.emh.velocity;

import com.rentavan.jira.emh.api.util.IJEMHVelocityDateUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Functionality for creating dates and times in templates.
 */
public class JemhDateUtils implements IJEMHVelocityDateUtil
{
    public JemhDateUtils()
    {
    }
    
    public Date createDate(long dateMsSince1970)
    {
        return new Date(dateMsSince1970);
    }
    
    public LocalDate createLocalDate() {
        return LocalDate.now();
    }

    public LocalDateTime createLocalDateTime() {
        return LocalDateTime.now();
    }

    public ZonedDateTime getZonedDateTime(String dateTimeString, String format) {
        // The pattern must yield a zone or offset, or parsing throws a DateTimeException; an
        // invalid pattern throws IllegalArgumentException.
        return ZonedDateTime.parse(dateTimeString, DateTimeFormatter.ofPattern(format));
    }

    public DateTimeFormatter getFormatter(String format) {
        return DateTimeFormatter.ofPattern(format);
    }

    public ZoneId getZoneId(String zoneId) {
        return ZoneId.of(zoneId);
    }
}
