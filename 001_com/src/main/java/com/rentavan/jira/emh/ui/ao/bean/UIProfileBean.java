package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.engine.support.EMHDateUtils;
import com.rentavan.jira.emh.ui.JEMHUIUtils;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

/**
 * Profile bean with display-only extras: localized timestamp strings, a readiness name, and
 * handler counts.
 */
public class UIProfileBean extends ProfileBean {
	
	/**
	 * Leaves every field at its default; the extras below start as null, 0 and false.
	 */
	public UIProfileBean() {
		super();
	}
	
	/**
	 * A null entity gives the same empty bean as the no-arg constructor.
	 */
	public UIProfileBean(JEMHProfileEntity pe) {
		if (pe != null) {
			this.setProfileId(pe.getID());
			this.setDescription(pe.getDescription());
			this.setName(pe.getName());
			this.setReadiness(pe.getReadiness());
			this.setRevision(pe.getRevision());
			this.setApiEnabled(pe.isApiEnabled());
			this.setGroupKey(pe.getGroupKey());
			this.setGroupOrder(pe.getGroupOrder());
			this.setGroupDefault(pe.isGroupDefault());
			this.setGroupOutcomeControlEnabled(pe.isGroupOutcomeControlEnabled());
			this.setProcessOutcomesToIgnore(pe.getProcessOutcomesToIgnore());
			this.setCreated(pe.getCreated());
			this.setCreatedBy(pe.getCreatedBy());
			this.setUpdated(pe.getUpdated());
			this.setUpdatedBy(pe.getUpdatedBy());
			
			// Formatted once here from the entity's timestamps. Nothing in this class recomputes
			// these strings later.
			this.setCreatedTimestampString(EMHDateUtils.formatForUserLocale(pe.getCreated()));
			this.setUpdatedTimestampString(EMHDateUtils.formatForUserLocale(pe.getUpdated()));
			// lookup the string to display for the readiness locale
			this.setReadinessName(JEMHUIUtils.lookupReadinessName(pe.getReadiness()));
		}
	}
	
	/** A localized representation of the 'created' timestamp */
	private String createdTimestampString;
	/** A localized representation of the 'updated' timestamp */
	private String updatedTimestampString;
	/** A localized representation of the 'readiness' value */
	private String readinessName;
	/** The count of profile handlers associated with this profile */
	private int associatedHandlersCount;
	/** Is there a handler error associated with this profile */
	private boolean associatedHandlersIssue;

	/**
	 * @return the createdTimestampString
	 */
	public String getCreatedTimestampString() {
		return createdTimestampString;
	}
	
	/**
	 * @param createdTimestampString the createdTimestampString to set
	 */
	public void setCreatedTimestampString(String createdTimestampString) {
		this.createdTimestampString = createdTimestampString;
	}
	
	/**
	 * @return the updatedTimestampString
	 */
	public String getUpdatedTimestampString() {
		return updatedTimestampString;
	}
	
	/**
	 * @param updatedTimestampString the updatedTimestampString to set
	 */
	public void setUpdatedTimestampString(String updatedTimestampString) {
		this.updatedTimestampString = updatedTimestampString;
	}
	
	/**
	 * @return the readinessName
	 */
	public String getReadinessName() {
		return readinessName;
	}
	
	/**
	 * @param readinessName the readinessName to set
	 */
	public void setReadinessName(String readinessName) {
		this.readinessName = readinessName;
	}
	
	/**
	 * @return the associatedHandlersCount
	 */
	public int getAssociatedHandlersCount() {
		// Set only by callers; both constructors leave it at 0.
		return associatedHandlersCount;
	}
	
	/**
	 * @param associatedHandlersCount the associatedHandlersCount to set
	 */
	public void setAssociatedHandlersCount(int associatedHandlersCount) {
		this.associatedHandlersCount = associatedHandlersCount;
	}

	/**
	 * @return the associatedHandlersIssue
	 */
	public boolean getAssociatedHandlersIssue() {
		// Set only by callers; both constructors leave it false.
		return associatedHandlersIssue;
	}

	/**
	 * @param associatedHandlersIssue the associatedHandlersIssue to set
	 */
	public void setAssociatedHandlersIssue(boolean associatedHandlersIssue) {
		this.associatedHandlersIssue = associatedHandlersIssue;
	}

}
