/*
 * Carries a license status snapshot for a REST response: two license flags, a build flag, server
 * and organisation identifiers, a user limit and an error text, each set and read through plain
 * accessors with no checks linking them.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LicenseStatusBean {

    private boolean isJemhLicensed;
    private boolean isClusterLicensed;
    private String serverId;
    private String organisation;
    private int jiraUserLimit;
    private boolean isJemhDcBuild;
    private String licenseError;

    /**
     * Sets the three flags to false explicitly; serverId, organisation and licenseError stay null
     * and jiraUserLimit stays 0 until their setters run, so a fresh bean reads as unlicensed with
     * no error text.
     */
    public LicenseStatusBean() {
        isJemhLicensed = false;
        isClusterLicensed = false;
        isJemhDcBuild = false;
    }

    /**
     * With public-member access the binding follows the isX/setX pair, so this flag surfaces as
     * the property jemhLicensed rather than under the field's name.
     */
    public boolean isJemhLicensed() {
        return isJemhLicensed;
    }

    public void setJemhLicensed(boolean isLicensed) {
        this.isJemhLicensed = isLicensed;
    }

    public boolean isClusterLicensed() {
        return isClusterLicensed;
    }

    public void setClusterLicensed(boolean clusterLicensed) {
        isClusterLicensed = clusterLicensed;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getOrganisation() {
        return organisation;
    }

    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    public int getJiraUserLimit() {
        return jiraUserLimit;
    }

    public void setJiraUserLimit(int jiraUserLimit) {
        this.jiraUserLimit = jiraUserLimit;
    }

    public boolean isJemhDcBuild() {
        return isJemhDcBuild;
    }

    public void setJemhDcBuild(boolean jemhDcBuild) {
        isJemhDcBuild = jemhDcBuild;
    }

    public String getLicenseError() {
        return licenseError;
    }

    public void setLicenseError(String licenseError) {
        this.licenseError = licenseError;
    }

}
