/*
 * Tracks the progress of a purge run as a mutable JAXB bean: a status enum, start and completion
 * time strings, counts of events found, retained and deleted, bytes deleted, the last processed id
 * and an exception text. Counts can be set outright or bumped one at a time through the increment
 * and add methods. Two getters derive whole-number percentages from the counts. clear() returns
 * every field to a zero or null state so the instance can be reused.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class PurgeStatus {
    public enum PURGE_STATUS {NOT_RUNNING, RUNNING, STARTING};

    /**
     * A new instance starts as STARTING, but clear() sets this to null instead, so readers of
     * getStatus must allow null.
     */
    private PURGE_STATUS status = PURGE_STATUS.STARTING;
    private long datasize;
    private String started;
    private String completed;
    /**
     * Denominator for both percentage getters.
     */
    private int eventsFound = 0; // how many events to inspect
    private int eventsRetained = 0;
    private int eventsDeleted = 0;
    private long deletedBytes = 0; // how much did we delete
    private int lastProcessedId = 0; // where did we get to
    private String exception = null;
    /**
     * Set only from outside; unlike the retained and deleted percentages, it is not computed from
     * the counts here.
     */
    private int percentOverall;

    /**
     * @return the percentOverall
     */
    public int getPercentOverall() {
        return percentOverall;
    }

    /**
     * @param percentOverall the percentOverall to set
     */
    public void setPercentOverall(int percentOverall) {
        this.percentOverall = percentOverall;
    }

    /**
     * @return the eventsDeleted
     */
    public int getEventsDeleted() {
        return eventsDeleted;
    }

    /**
     * @return the eventsRetained
     */
    public int getEventsRetained() {
        return eventsRetained;
    }

    /**
     * @param eventsDeleted the eventsDeleted to set
     */
    public void setEventsDeleted(int eventsDeleted) {
        this.eventsDeleted = eventsDeleted;
    }

    /**
     * @return the datasize
     */
    public long getDatasize() {
        return datasize;
    }

    /**
     * @param datasize the datasize to set
     */
    public void setDatasize(long datasize) {
        this.datasize = datasize;
    }

    public void setEventsFound(int length) {
        eventsFound = length;
    }
    public int getEventsFound(){
        return eventsFound;
    }

    public long getDeletedBytes() {
        return deletedBytes;
    }
    public void setDeletedBytes(long deletedBytes) {
        this.deletedBytes = deletedBytes;
    }

    /**
     * @return the lastProcessedId
     */
    public int getLastProcessedId() {
        return lastProcessedId;
    }
    /**
     * @param lastProcessedId the lastProcessedId to set
     */
    public void setLastProcessedId(int lastProcessedId) {
        this.lastProcessedId = lastProcessedId;
    }

    public String getException() { return exception; }
    public void setException(String ex) {
        this.exception = ex;
    }

    /**
     * Adds onto the running total rather than replacing it, so the total builds on whatever was
     * set earlier; clear() or setDeletedBytes(0) resets it.
     */
    public void addDeletedBytes(long size) {
        deletedBytes += size;
    }



    /**
     * Bumps eventsDeleted, the same counter that getEventsDeleted and getPercentDeleted read.
     */
    public void incrementDeletedEmails() {
        eventsDeleted++;
    }

    public void incrementRetainedEvents() { eventsRetained++; }

    public void setEventsRetained(int retained) {
        eventsRetained = retained;
    }

    public int getPercentRetained()
    {
        // Integer division truncates: 2 retained of 3 found gives 200 / 3 = 66. With no events
        // found the result stays 0, which avoids dividing by zero.
        int percentRetainedOverall = 0;

        if (eventsFound > 0) {
            percentRetainedOverall = 100 * eventsRetained / eventsFound;
        }

        return  percentRetainedOverall;

    }

    public int getPercentDeleted()
    {
        int percentDeletedOverall = 0;
        // Same rule as getPercentRetained: 1 deleted of 3 found gives 33, and 0 found gives 0.
        if (eventsFound > 0) {
            percentDeletedOverall = 100 * eventsDeleted / eventsFound;
        }

        return percentDeletedOverall;
    }

    /**
     * @return the status
     */
    public PURGE_STATUS getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(PURGE_STATUS status) {
        this.status = status;
    }

    public String getTimeStarted() {
        return started;
    }
    public void setTimeStarted(String started) {
        this.started = started;
    }

    public String getTimeCompleted() {
        return completed;
    }
    public void setTimeCompleted(String completed) {
        this.completed = completed;
    }

    /** resets all tracked state */
    public void clear() {
        this.status = null;
        this.started = null;
        this.completed = null;
        this.eventsFound = 0;
        this.eventsRetained = 0;
        this.eventsDeleted = 0;
        this.datasize = 0;
        this.deletedBytes = 0;

        // Resets percentOverall and exception as well, so a reused instance reports nothing from
        // the previous run.
        this.lastProcessedId = 0;
        this.percentOverall=0;
        this.deletedBytes = 0;
        this.exception = null;
    }
}
