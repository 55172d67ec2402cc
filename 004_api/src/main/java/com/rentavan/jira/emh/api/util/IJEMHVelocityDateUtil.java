/*
 * Declares date and time helpers for templates: a Date from epoch time, zoned and local
 * date-times, formatters built from patterns, and zone lookup by id.
 */
package com.rentavan.jira.emh.api.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public interface IJEMHVelocityDateUtil {

	public Date createDate(long time);

    public ZonedDateTime getZonedDateTime(String instant, String zoneId);

    public LocalDate createLocalDate();

    public LocalDateTime createLocalDateTime();

    public DateTimeFormatter getFormatter(String pattern);
    
    public ZoneId getZoneId(String zoneId);
    
}
