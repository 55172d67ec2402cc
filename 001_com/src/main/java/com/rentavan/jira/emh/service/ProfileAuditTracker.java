package com.rentavan.jira.emh.service;

/**
 * Holds a profile id and the profile XML before and after a change, as passed to the auditing
 * service methods.
 */
public class ProfileAuditTracker {

	
	private int profileId;
	private String profileXmlBeforeUpdate;
	private String profileXmlAfterUpdate;
	
	/**
	 * @return the profileId
	 */
	public int getProfileId() {
		return profileId;
	}
	
	/**
	 * @param profileId the profileId to set
	 */
	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}
	
	/**
	 * @return the profileXmlBeforeUpdate
	 */
	public String getProfileXmlBeforeUpdate() {
		return profileXmlBeforeUpdate;
	}
	
	/**
	 * @param profileXmlBeforeUpdate the profileXmlBeforeUpdate to set
	 */
	public void setProfileXmlBeforeUpdate(String profileXmlBeforeUpdate) {
		this.profileXmlBeforeUpdate = profileXmlBeforeUpdate;
	}
	
	/**
	 * @return the profileXmlAfterUpdate
	 */
	public String getProfileXmlAfterUpdate() {
		return profileXmlAfterUpdate;
	}
	
	/**
	 * @param profileXmlAfterUpdate the profileXmlAfterUpdate to set
	 */
	public void setProfileXmlAfterUpdate(String profileXmlAfterUpdate) {
		this.profileXmlAfterUpdate = profileXmlAfterUpdate;
	}
	
	
	

}
