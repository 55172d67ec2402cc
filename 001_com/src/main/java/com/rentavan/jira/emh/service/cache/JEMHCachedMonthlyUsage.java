/*
 * Keeps a detached, serializable copy of one monthly usage row, built the same way as the hourly
 * copy but keyed by a single month value instead of day and hour. Every value is read once in the
 * constructor, and the getters answer from fields. The setters change only this copy.
 */
package com.rentavan.jira.emh.service.cache;

import com.rentavan.jira.emh.service.EntityStub;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryMonthlyEntity;

import java.io.Serializable;
import java.sql.Timestamp;

public class JEMHCachedMonthlyUsage extends EntityStub
        implements JEMHUsageHistoryMonthlyEntity, Serializable
{
    /**
     * Fixed so that serialized copies stay readable after recompiling; change it only if the
     * stored fields change in a way that breaks older copies.
     */
    private static final long serialVersionUID = -1787735227765655288L;

    private Timestamp fCreated;
    private int fMonth;
    private long fProjectId;
    private String fProjectKey = null;
    private long fMessageVolumeTxd;
    private long fMessageVolumeRxd;
    private long fDataVolumeTxd;
    private long fDataVolumeRxd;

    /**
     * Copies each value at construction, so later changes to e are not seen here. e must not be
     * null, or the first call throws NullPointerException. The String and Timestamp objects that e
     * returns are stored as they are.
     */
    public JEMHCachedMonthlyUsage(JEMHUsageHistoryMonthlyEntity e)
    {
        fCreated = e.getCreated();
        fMonth = e.getMonthValue();
        fProjectId = e.getProjectId();
        fProjectKey = e.getProjectKey();
        fMessageVolumeTxd = e.getMessageVolumeTxd();
        fMessageVolumeRxd = e.getMessageVolumeRxd();
        fDataVolumeTxd = e.getDataVolumeTxd();
        fDataVolumeRxd = e.getDataVolumeRxd();
    }

    @Override
    public long getProjectId()
    {
        return fProjectId;
    }

    public void setProjectId(long id)
    {
        this.fProjectId = id;
    }

    @Override
    public String getProjectKey()
    {
        return fProjectKey;
    }

    public void setProjectKey(String key)
    {
        this.fProjectKey = key;
    }

    @Override
    public long getMessageVolumeTxd()
    {
        return fMessageVolumeTxd;
    }

    @Override
    public void setMessageVolumeTxd(long msgVolTxd)
    {
        this.fMessageVolumeTxd = msgVolTxd;
    }

    @Override
    public long getMessageVolumeRxd()
    {
        return fMessageVolumeRxd;
    }

    @Override
    public void setMessageVolumeRxd(long msgVolRxd)
    {
        this.fMessageVolumeRxd = msgVolRxd;
    }

    @Override
    public long getDataVolumeTxd()
    {
        return fDataVolumeTxd;
    }

    @Override
    public void setDataVolumeTxd(long dataVolTxd)
    {
        this.fDataVolumeTxd = dataVolTxd;
    }

    @Override
    public long getDataVolumeRxd()
    {
        return fDataVolumeRxd;
    }

    @Override
    public void setDataVolumeRxd(long dataVolRxd)
    {
        this.fDataVolumeRxd = dataVolRxd;
    }

    @Override
    public int getMonthValue()
    {
        return fMonth;
    }

    /**
     * The month is stored as given, with no range check.
     */
    public void setMonthValue(int month)
    {
        this.fMonth = month;
    }

    /**
     * Returns the stored Timestamp itself; since Timestamp is mutable, a caller that changes it
     * also changes this cached copy.
     */
    @Override
    public Timestamp getCreated()
    {
        return fCreated;
    }

    @Override
    public void setCreated(Timestamp created)
    {
        this.fCreated = created;
    }
}
