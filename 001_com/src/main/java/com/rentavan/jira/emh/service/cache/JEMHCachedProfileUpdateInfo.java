/*
 * Pairs a profile id with a last-updated time in milliseconds; both are set by the constructor and
 * can be changed later.
 */
package com.rentavan.jira.emh.service.cache;

public class JEMHCachedProfileUpdateInfo implements IJEMHCachedProfileUpdateInfo
{
    private int fProfileId;
    private long fLastUpdatedTime;

    /**
     * Fills both fields through the public setters, so a subclass overriding them runs that code
     * during construction.
     */
    public JEMHCachedProfileUpdateInfo(int profileId, long lastUpdated)
    {
        this.setProfileId(profileId);
        this.setLastUpdatedTime(lastUpdated);
    }

    @Override
    public long getLastUpdatedTime()
    {
        return fLastUpdatedTime;
    }

    @Override
    public void setLastUpdatedTime(long millis)
    {
        this.fLastUpdatedTime = millis;
    }

    @Override
    public int getProfileId()
    {
        return fProfileId;
    }

    @Override
    public void setProfileId(int id)
    {
        this.fProfileId = id;
    }
}
