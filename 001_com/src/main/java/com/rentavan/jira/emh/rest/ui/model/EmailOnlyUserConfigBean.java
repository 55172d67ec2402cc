/*
 * Four string settings that say which sources fill the entity fields for email-only users. The
 * bean has no logic and no defaults: each value is null until its setter is called, and JAXB binds
 * the values through the public accessors.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Data bean which contains the configuration for which source data are to be used to populate 
 * JIRA entities for email-only users. 
 *
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class EmailOnlyUserConfigBean {
	/**
	 * The three CfId values are kept as strings, not parsed into numbers here.
	 */
	private String emailSenderAddressCfId;
	private String emailSenderNameCfId;
	private String emailParticipantsCfId;
	/**
	 * A user key as a string, stored without any lookup or check that the user exists.
	 */
	private String defaultReporterUserkey;
	
	public String getEmailSenderAddressCfId() {
		return emailSenderAddressCfId;
	}
	public void setEmailSenderAddressCfId(String emailSenderAddressCfId) {
		this.emailSenderAddressCfId = emailSenderAddressCfId;
	}
	public String getEmailSenderNameCfId() {
		return emailSenderNameCfId;
	}
	public void setEmailSenderNameCfId(String emailSenderNameCfId) {
		this.emailSenderNameCfId = emailSenderNameCfId;
	}
	public String getEmailParticipantsCfId() {
		return emailParticipantsCfId;
	}
	public void setEmailParticipantsCfId(String emailParticipantsCfId) {
		this.emailParticipantsCfId = emailParticipantsCfId;
	}
	public String getDefaultReporterUserkey() {
		return defaultReporterUserkey;
	}
	public void setDefaultReporterUserkey(String defaultReporterUserkey) {
		this.defaultReporterUserkey = defaultReporterUserkey;
	}

	
}
