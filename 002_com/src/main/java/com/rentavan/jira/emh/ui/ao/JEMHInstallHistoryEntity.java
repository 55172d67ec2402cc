package com.rentavan.jira.emh.ui.ao;

import java.sql.Timestamp;

import net.java.ao.schema.Table;

/**
 * Active Objects {@link Entity} for storing details about JEMH installations
 *
 */
@Table("INSTALL_HISTORY")
public interface JEMHInstallHistoryEntity extends JEMHEntity
{
    /**
     * Get the timestamp of the installation
     * @return the timestamp of the installation
     */
    public Timestamp getInstallTimestamp();
    /**
     * Sets the timestamp of the installation
     * @param timestamp the timestamp of the installation
     */
    public void setInstallTimestamp(Timestamp timestamp);

    /**
     * Gets whether this installation is DC
     * @return installation is DC
     */
    public boolean getDcLicensed();
    /**
     * Sets whether this installation is DC
     * @param dcLicensed installation is DC
     */
    public void setDcLicensed(boolean dcLicensed);

    /**
     * Returns the JEMH version at this installation
     * @return the JEMH version at this installation
     */
    public String getJemhVersion();
    /**
     * Sets the JEMH version at this installation
     * @param s the JEMH version at this installation
     */
    public void setJemhVersion(String s);

    /**
     * Returns the JIRA version at this installation
     * @return the JIRA version at this installation
     */
    public String getJiraVersion();
    /**
     * Sets the JIRA version at this installation
     * @param s the JIRA version at this installation
     */
    public void setJiraVersion(String s);
}
