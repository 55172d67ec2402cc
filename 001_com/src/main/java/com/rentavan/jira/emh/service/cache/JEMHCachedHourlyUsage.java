/*
 * Keeps a detached, serializable copy of one hourly usage row. The constructor reads every value
 * from a JEMHUsageHistoryHourlyEntity once, and the getters then answer from these fields without
 * going back to the source. The setters change only this copy.
 */
package com.rentavan.jira.emh.service.cache;

import com.rentavan.jira.emh.service.EntityStub;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryHourlyEntity;

import java.io.Serializable;
import java.sql.Timestamp;

public class JEMHCachedHourlyUsage extends EntityStub
        implements JEMHUsageHistoryHourlyEntity, Serializable
{
    /**
     * Fixed so that serialized copies stay readable after recompiling; change it only if the
     * stored fields change in a way that breaks older copies.
     */
    private static final long serialVersionUID = 1657724254467822958L;

    private Timestamp fCreated;
    private int fHour;
    private int fDay;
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
    public JEMHCachedHourlyUsage(JEMHUsageHistoryHourlyEntity e)
    {
        fCreated = e.getCreated();
        fHour = e.getHourValue();
        fDay = e.getDayValue();
        fProjectId = e.getProjectId();
        fProjectKey = e.getProjectKey();
        fMessageVolumeTxd = e.getMessageVolumeTxd();
        fMessageVolumeRxd = e.getMessageVolumeRxd();
        fDataVolumeTxd = e.getDataVolumeTxd();
        fDataVolumeRxd = e.getDataVolumeRxd();
    }

    @Override
    public int getDayValue()
    {
        return fDay;
    }

    public void setDayValue(int day)
    {
        this.fDay = day;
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
    public int getHourValue()
    {
        return fHour;
    }

    /**
     * The hour is stored as given, with no range check.
     */
    public void setHourValue(int hour)
    {
        this.fHour = hour;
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
