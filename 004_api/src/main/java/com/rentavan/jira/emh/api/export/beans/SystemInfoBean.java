/*
 * Collects licence, server, database, application server, version, marketplace and home-directory
 * details, plus an install history list, for XML export as a SystemInfo element. Almost every
 * value is a plain string, and no accessor converts or checks anything. Most values are bound
 * through public getter and setter pairs. Two marketplace values instead rely on field
 * annotations, because their getter names differ from their setter names.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SystemInfo")
public class SystemInfoBean {

	private String licenseDescription;
	/**
	 * Kept as a String, so no number parsing happens here and whatever text is set is exported as
	 * is.
	 */
	private String maximumUsers;
	private String serverId;
	private String organisationText;
	private String databaseType;
	private String databaseLabel;
	private String databaseValue;
	private String databaseProductVersion;
	private String databaseDriverName;
	private String appServer;
	private String databaseDriverVersion;
	private String jemhVersion;
	private String jiraVersion;
	/**
	 * The fields start with is, but JAXB names these properties from the accessor pairs, so they
	 * appear as dataCenterLicensed and dataCenterClustered.
	 */
	private boolean isDataCenterLicensed;
	private boolean isDataCenterClustered;
	/**
	 * The getter is named isMarkteplaceEnabled, which does not pair with setMarketplaceEnabled, so
	 * no property forms from the accessors. This field annotation binds the value itself to a
	 * marketplaceEnabled element.
	 */
	@XmlElement(name = "marketplaceEnabled")
	private boolean marketplaceEnabled;
	private String marketplaceType;
	/**
	 * Same reason as marketplaceEnabled: getMarkteplaceSen and setMarketplaceSen do not form a
	 * pair, so this field annotation is what puts marketplaceSen into the XML.
	 */
	@XmlElement(name = "marketplaceSen")
	private String marketplaceSen;
	private String marketplaceError;
	private String marketplaceExpiry;
	private String sharedHome;
	private String localHome;
	/**
	 * Bound as installHistoryBeans via setInstallHistoryBeans and getInstallHistoryBeans, and the
	 * nested list's own element layout comes from InstallHistoryBeanList.
	 */
	private InstallHistoryBeanList installHistoryBeanList;

	public void setDataCenterLicensed(boolean is) {
		this.isDataCenterLicensed = is;
	}
	
	public boolean isDataCenterLicensed() {
		return isDataCenterLicensed;
	}
	
	public void setDataCenterClustered(boolean is) {
		this.isDataCenterClustered = is;
	}
	
	public boolean isDataCenterClustered() {
		return isDataCenterClustered;
	}
	
	public String getSharedHome() {
		return sharedHome;
	}

	public void setSharedHome(String sharedHome) {
		this.sharedHome = sharedHome;
	}

	public String getLocalHome() {
		return localHome;
	}

	public void setLocalHome(String localHome) {
		this.localHome = localHome;
	}

	public String getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}

	public String getDatabaseLabel() {
		return databaseLabel;
	}

	public void setDatabaseLabel(String databaseLabel) {
		this.databaseLabel = databaseLabel;
	}

	public String getDatabaseValue() {
		return databaseValue;
	}

	public void setDatabaseValue(String databaseValue) {
		this.databaseValue = databaseValue;
	}

	public String getDatabaseProductVersion() {
		return databaseProductVersion;
	}

	public void setDatabaseProductVersion(String databaseProductVersion) {
		this.databaseProductVersion = databaseProductVersion;
	}

	public String getDatabaseDriverName() {
		return databaseDriverName;
	}

	public void setDatabaseDriverName(String databaseDriverName) {
		this.databaseDriverName = databaseDriverName;
	}

	public void setAppServer(String appServer) {
		this.appServer = appServer;
	}

	public String getAppServer() {
		return appServer;
	}

	public void setDatabaseDriverVersion(String driverVersion) {
		this.databaseDriverVersion = driverVersion;
	}

	public String getDatabaseDriverVersion() {
		return databaseDriverVersion;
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

	public String getOrganisationText() {
		return organisationText;
	}

	public void setOrganisationText(String organisationText) {
		this.organisationText = organisationText;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getMaximumUsers() {
		return maximumUsers;
	}

	public void setMaximumUsers(String maximumUsers) {
		this.maximumUsers = maximumUsers;
	}

	public String getLicenseDescription() {
		return licenseDescription;
	}

	public void setLicenseDescription(String licenseDescription) {
		this.licenseDescription = licenseDescription;
	}

	public void setMarketplaceEnabled(boolean marketplaceEnabled) {
		this.marketplaceEnabled = marketplaceEnabled;
	}

	/**
	 * Returns the field that the annotation binds as marketplaceEnabled, and callers must use this
	 * exact method name.
	 */
	public boolean isMarkteplaceEnabled() {
		return marketplaceEnabled;
	}

	public void setMarketplaceType(String marketplaceType) {
		this.marketplaceType = marketplaceType;
	}

	public String getMarketplaceType() {
		return marketplaceType;
	}

	public void setMarketplaceSen(String marketplaceSen) {
		this.marketplaceSen = marketplaceSen;
	}

	/**
	 * Returns the field that the annotation binds as marketplaceSen, and callers must use this
	 * exact method name.
	 */
	public String getMarkteplaceSen() {
		return marketplaceSen;
	}

	public void setMarketplaceError(String marketplaceError) {
		this.marketplaceError = marketplaceError;
	}

	public String getMarketplaceError() {
		return marketplaceError;
	}

	public void setMarketplaceExpiry(String marketplaceExpiry) {
		this.marketplaceExpiry = marketplaceExpiry;
	}

	public String getMarketplaceExpiry() {
		return marketplaceExpiry;
	}

	public void setInstallHistoryBeans(InstallHistoryBeanList installHistoryBeanList) {
		this.installHistoryBeanList = installHistoryBeanList;
	}

	public InstallHistoryBeanList getInstallHistoryBeans() {
		return installHistoryBeanList;
	}
	
}
