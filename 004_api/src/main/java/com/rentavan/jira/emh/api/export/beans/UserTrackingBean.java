package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Every getter is XmlTransient, so JAXB writes none of these properties, and the setters alone do
 * not bring them back into the XML.
 */
public class UserTrackingBean {
	private String createdBy;
	private String updatedBy;
	private int entityId;
	
	/**
	 * @return the createdBy
	 */
	@XmlTransient
	public String getCreatedBy() {
		return createdBy;
	}
	/**
	 * @param createdBy the createdBy to set
	 */
	public void setCreatedBy( final String createdBy) {
		this.createdBy = createdBy;
	}
	/**
	 * @return the updatedBy
	 */
	@XmlTransient
	public String getUpdatedBy() {
		return updatedBy;
	}
	/**
	 * @param updatedBy the updatedBy to set
	 */
	public void setUpdatedBy( final String updatedBy) {
		this.updatedBy = updatedBy;
	}

	/**
	 * @return the entityId
	 */
	@XmlTransient
	public int getEntityId() {
		return entityId;
	}

	/**
	 * @param id the ID to set
	 */
	public void setEntityId(int id) {
		entityId = id;
	}
}
