/*
 * Carries the Nagios fixer preferences for export and import as the NagiosFPConfiguration element:
 * text settings, an auto-close flag, a reporter user and a list of phrase sets. Accessors only
 * store and return fields. Several accessor names differ from their fields, and with JAXB's
 * default public-member access the XML names follow the accessors, so renaming a getter/setter
 * pair changes the format while renaming a field does not.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * DTO class for simple Nagios Configuration export/import of JEMH Nagios Fixer
 * Preference data.
 */
@XmlRootElement(name="NagiosFPConfiguration")
public class NagiosFPConfigBean {
	
	private int fId;
	/**
	 * Exposed as searchFilterIgnoresStatuses, and the CSV is kept whole rather than split here.
	 */
	private String csvStatuses;
	/**
	 * A day count held as a String; nothing here parses it, so non-numeric text is kept as given.
	 */
	private String limitInDays;
	private String fromAddressRegexp;
	private String nagiosProject;
	private String components;
	private String action;
	private String resolution;
	private String notificationTypes;
	private boolean autoCloseMessages;
	private List<NagiosPhraseSetBean> fPhraseSets;
	/**
	 * This nested bean is written as the element nagiosReporterUser.
	 */
	private JEMHUserBean fNagiosReporterUser;
	
	/**
	 * Written as a PhraseSets wrapper with one PhraseSet element per entry, named by
	 * NagiosPhraseSetBean's root element; a null list omits the wrapper.
	 */
	@XmlElementWrapper(name="PhraseSets")
	@XmlElementRef(name="PhraseSet")
	public List<NagiosPhraseSetBean> getPhraseSets() {
		return fPhraseSets;
	}
	
	public void setPhraseSets( List<NagiosPhraseSetBean> phrases ) {
		fPhraseSets = phrases;
	}

	public void setSearchFilterIgnoresStatuses(String csvStatuses) {
		this.csvStatuses = csvStatuses;
	}

	public String getSearchFilterIgnoresStatuses() {
		return this.csvStatuses;
	}

	public void setFromEmailAddressRegexps(String fromAddressRegexp) {
		this.fromAddressRegexp = fromAddressRegexp;
	}

	public String getFromEmailAddressRegexps() {
		return this.fromAddressRegexp;
	}

	public void setUnresolvedIssueTimeLimit(String limitInDays) {
		this.limitInDays = limitInDays;
	}

	public String getUnresolvedIssueTimeLimit() {
		return this.limitInDays;
	}

	public void setNagiosProject(String nagiosProject) {
		this.nagiosProject = nagiosProject;
	}

	public String getNagiosProject() {
		return this.nagiosProject;
	}

	public void setNagiosComponents(String components) {
		this.components = components;
	}

	public String getNagiosComponents() {
		return this.components;
	}

	public void setResolvedWorkflowAction(String action) {
		this.action = action;
	}

	public String getResolvedWorkflowAction() {
		return this.action;
	}

	public void setResolvedWorkflowResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getResolvedWorkflowResolution() {
		return this.resolution;
	}

	public void setNotificationTypes(String types) {
		this.notificationTypes = types;
	}

	public String getNotificationTypes() {
		return this.notificationTypes;
	}

	public void setAutoCloseOrphanOkMessages(boolean autoCloseMessages) {
		this.autoCloseMessages = autoCloseMessages;
	}

	public boolean isAutoCloseOrphanOkMessages() {
		return this.autoCloseMessages;
	}
	
	public JEMHUserBean getNagiosReporterUser() {
		return fNagiosReporterUser;
	}
	
	public void setNagiosReporterUser(JEMHUserBean userBean) {
		fNagiosReporterUser = userBean;
	}
	
	public void setId( int id ) {
		fId = id;
	}
	
	public int getId() {
		return fId;
	}
}
