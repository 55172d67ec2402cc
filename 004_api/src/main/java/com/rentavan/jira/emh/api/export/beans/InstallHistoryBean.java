/*
 * Holds one row of installation history as five plain values, filled either all at once through
 * the full constructor or one by one through the setters, and bound to XML as the
 * InstallHistoryBean element.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

/*
 * InstallHistoryBean. A DTO to store information about a JEMH installation.
 */
@XmlRootElement(name = "InstallHistoryBean")
public class InstallHistoryBean {

	private String jemhVersion;
	private String jiraVersion;
	private String installed;
	private String licenseType;
	private boolean currentVersion;
	
	/**
	 * Needed because declaring the five-argument constructor removes Java's implicit no-argument
	 * one, and JAXB needs a no-argument constructor to create instances while unmarshalling; all
	 * fields then stay null or false until set.
	 */
	public InstallHistoryBean() {
		super();
	}

	public InstallHistoryBean(String jemhVersion, String jiraVersion,
			String installed, String licenseType, boolean currentVersion) {
		super();
		this.jemhVersion = jemhVersion;
		this.jiraVersion = jiraVersion;
		this.installed = installed;
		this.licenseType = licenseType;
		this.currentVersion = currentVersion;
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
	public boolean getCurrentVersion() {
		return currentVersion;
	}
	public void setCurrentVersion(boolean currentVersion) {
		this.currentVersion = currentVersion;
	}
	
	
	
}
