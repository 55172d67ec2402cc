/*
 * Active Objects column definitions for summary audit counts: a total event count, disk usage in
 * bytes, and one counter per handling result (can-handle, dropped, filtered, processed-ok,
 * rejected, forwarded, exception, unknown). The created and updated stamps come from
 * IJEMHEntityLifecycle.
 */
package com.rentavan.jira.emh.api.ao;

public interface IJEMHAuditMetaDataEntityDef extends IJEMHEntityLifecycle
{
    public int getEventCount();
    public void setEventCount(int eventCount);
    
    /**
     * This is an int column, so it holds at most 2,147,483,647 bytes, about 2 GiB.
     */
    public int getBytesUsedOnDisk();
    public void setBytesUsedOnDisk(int bytesUsedOnDisk);
    
    public int getCanHandleCount();
    public void setCanHandleCount(int canHandleCount);
    
    public int getDroppedCount();
    public void setDroppedCount(int droppedCount);
    
    public int getFilteredCount();
    public void setFilteredCount(int filteredCount);
    
    public int getProcessedOkCount();
    public void setProcessedOkCount(int processedOkCount);
    
    public int getRejectedCount();
    public void setRejectedCount(int rejectedCount);
    
    public int getForwardedCount();
    public void setForwardedCount(int forwardedCount);
    
    public int getExceptionCount();
    public void setExceptionCount(int exceptionCount);
    
    public int getUnknownCount();
    public void setUnknownCount(int unknownCount);
}
