package com.rentavan.jira.emh.api.integration.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * JEMH Status Notification flush status bean.
 *
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class StatusNotificationFlushStatusBean
{
    public enum FlushSendStatus
    {
        notRunning, inProgress, error
    }

    private int queryMatchCount;
    private Long queryDuration = 0L;
    private String queryString;

    /**
     * Null until a start time is set, unlike the durations, which start at 0.
     */
    private Long flushStart = null;
    private Long flushDuration = 0L;
    private int flushMessagesSent = 0;

    /**
     * Defaults to "error", not notRunning, so a bean nobody updated reports an error status. It is
     * stored as a String, so values outside FlushSendStatus are accepted too.
     */
    private String flushStatus = FlushSendStatus.error.name();
    /**
     * Null means no error was recorded. Setting it does not change flushStatus, which is kept
     * separately.
     */
    private String error = null;

    /**
     * @return issue count to be notified
     */
    public int getCount()
    {
        return queryMatchCount;
    }

    /**
     * Set issue count found matching the current notification query.
     * @param count int number of issues to be notified by the flush action
     */
    public void setCount(int count)
    {
        this.queryMatchCount = count;
    }

    /**
     * @return time duration in milliseconds
     */
    public long getQueryDurationMillis()
    {
        // Unboxing here cannot hit null, because queryDuration starts at 0 and its setter only
        // takes a primitive long.
        return queryDuration;
    }

    /**
     * Set number of milliseconds taken to run the query.
     * @param duration long
     */
    public void setQueryDurationMillis(long duration)
    {
        this.queryDuration = duration;
    }

    /**
     * Set the generated JQL query.
     * @param queryString String
     */
    public void setQueryString(String queryString)
    {
        this.queryString = queryString;
    }

    /**
     * The generated JQL query.
     * @return String
     */
    public String getQueryString()
    {
        return queryString;
    }

    /**
     * Log the time in millis when this flush action runs.
     * @param start Long
     */
    public void setFlushStartMillis(Long start)
    {
        this.flushStart = start;
    }

    /**
     * Log the time in millis when this flush action runs.
     * @return start Long
     */
    public Long getFlushStartMillis()
    {
        return flushStart;
    }

    /**
     * Log the duration in millis for this flush.
     * @param millis Long
     */
    public void setFlushDurationMillis(Long millis)
    {
        // This setter takes a boxed Long and accepts null, which the getter then returns
        // unchanged.
        this.flushDuration = millis;
    }

    /**
     * Log the duration in millis for this flush.
     * @return millis Long
     */
    public Long getFlushDurationMillis()
    {
        return flushDuration;
    }

    /**
     * Set flush error (not null will represent an error occurred during the flush).
     * @param error to set
     */
    public void setError(String error)
    {
        this.error = error;
    }

    /**
     * Get flush error (when null assumption is flush is good).
     * @return the error recorded or null if no error is found
     */
    public String getError()
    {
        return error;
    }

    /**
     * Set a generic (unregistered extension) status String.
     *
     * @param flushStatus String
     */
    public void setFlushStatus(String flushStatus)
    {
        this.flushStatus = flushStatus;
    }

    /**
     * Get a generic (unregistered extension) status String.
     *
     * @return status String
     */
    public String getFlushStatus()
    {
        return flushStatus;
    }

    /**
     * Get the value set for the Messages sent for the current status message.
     * @return count
     */
    public int getFlushMessageSent()
    {
        // The getter is getFlushMessageSent while the setter is setFlushMessagesSent, so bean
        // binding treats them as two separate properties.
        return flushMessagesSent;
    }

    /**
     * Set the number of messages queued for send by the current flush.
     * @param i number of messages
     */
    public void setFlushMessagesSent(int i)
    {
        this.flushMessagesSent = i;
    }
}
