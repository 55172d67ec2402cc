/*
 * Holds an enabled flag for a project id together with a last-checked time in milliseconds.
 * Entries are built empty or copied from another instance through the setters.
 */
package com.rentavan.jira.emh.service.cache;

public class JEMHCachedNotifHistEnablement implements IJEMHCachedNotifHistEnablement
{
    private static final long serialVersionUID = 8872956432060767081L;

    private boolean fEnabled;
    /**
     * Boxed so it can be unset; it stays null until setProjectId is called.
     */
    private Long fProjectId;
    private long fLastChecked;

    /**
     * Leaves enabled as false, the project id unset (reads as 0) and lastChecked as 0.
     */
    public JEMHCachedNotifHistEnablement()
    {
    }

    /**
     * Copies through the setters. Because getProjectId returns a primitive long, the copy always
     * ends up with a non-null id, 0 if the source had none.
     */
    public JEMHCachedNotifHistEnablement(IJEMHCachedNotifHistEnablement e)
    {
        setEnabled(e.isEnabled());
        setProjectId(e.getProjectId());
        setLastChecked(e.getLastChecked());
    }

    @Override
    public boolean isEnabled()
    {
        return fEnabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        this.fEnabled = enabled;
    }

    @Override
    public long getProjectId()
    {
        // An id that was never set reads as 0L instead of failing on unboxing null.
        return fProjectId == null ? 0L : fProjectId;
    }

    @Override
    public void setProjectId(long id)
    {
        this.fProjectId = id;
    }

    @Override
    public long getLastChecked()
    {
        return fLastChecked;
    }

    @Override
    public void setLastChecked(long timeMillis)
    {
        this.fLastChecked = timeMillis;
    }
}
