package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Beanie used for marshalling/unmarshalling data to XML.
 *
 */
@XmlRootElement(name="ProjectTemplateMapping")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TemplateSetMappingBean {

	private int fId;
	private int fTemplateSetId;
	private int fEventId;

	/**
	 * JAXB needs this no-argument constructor to create instances when unmarshalling.
	 */
	public TemplateSetMappingBean() {
	}
	
	/**
	 * @param eventId the event ID
	 * @param templateId the template ID
	 */
	public TemplateSetMappingBean(final int eventId, final int templateId) {
		// Arguments come event first and template second, the reverse of the field declarations.
		// The mapping ID stays 0 until setId is called.
		fEventId = eventId;
		fTemplateSetId = templateId;
	}
	/**
	 * @return the mapping ID
	 */
	public int getId() {
		return fId;
	}
	/**
	 * @param mappingId the mapping ID to set
	 */
	public void setId(final int mappingId) {
		this.fId = mappingId;
	}
	/**
	 * @return the template set id
	 */
	public int getTemplateSetId() {
		return fTemplateSetId;
	}
	/**
	 * @param templateSetId the template set id to set
	 */
	public void setTemplateSetId(final int templateSetId) {
		this.fTemplateSetId = templateSetId;
	}
	/**
	 * @return the event id
	 */
	public int getEventId() {
		return fEventId;
	}
	/**
	 * @param eventId the event id to set
	 */
	public void setEventId(final int eventId) {
		this.fEventId = eventId;
	}
}
