/*
 * Holds one install-history entry as four plain strings: jemhVersion, jiraVersion, installed and
 * licenseType. Nothing here parses or checks them, so each keeps whatever format the caller
 * supplies.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

public class InstallHistoryBean {
    private String jemhVersion;
    private String jiraVersion;
    private String installed;
    private String licenseType;

    /**
     * Leaves all four fields null until the setters assign them.
     */
    public InstallHistoryBean() {
    }

    /**
     * The constructor arguments map to the fields in the order they are declared.
     */
    public InstallHistoryBean(final String jemhVersion, final String jiraVersion, final String installed, final String licenseType) {
        this.jemhVersion = jemhVersion;
        this.jiraVersion = jiraVersion;
        this.installed = installed;
        this.licenseType = licenseType;
    }

    public String getJemhVersion() {
        return jemhVersion;
    }

    public void setJemhVersion(String jemhVersion) {
        this.jemhVersion = jemhVersion;
    }

    public String getJiraVersion() {
        return jiraVersion;
    }

    public void setJiraVersion(String jiraVersion) {
        this.jiraVersion = jiraVersion;
    }

    public String getInstalled() {
        return installed;
    }

    public void setInstalled(String installed) {
        this.installed = installed;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }
}
