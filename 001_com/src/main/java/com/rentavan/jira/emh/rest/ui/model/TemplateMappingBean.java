/*
 * Joins a stored template mapping with display names. It copies the event id and template set id
 * from either of two mapping entity types and takes the event and template set names from the
 * caller. Both constructors do the same copying, so the bean looks identical whichever entity it
 * came from, and the setters allow later changes.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.ui.ao.JEMHLsnJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnNonJiraProjTemplMapping;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "templateMapping")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TemplateMappingBean {

	/**
	 * Set only from an entity or through setEventId; there is no no-argument constructor in this
	 * class.
	 */
	private int eventId;
	private int templateSetId;
	private String eventName;
	private String templateSetName;

	/**
	 * @return the templateSetName
	 */
	public String getTemplateSetName() {
		return templateSetName;
	}
	/**
	 * @param templateSetName the templateSetName to set
	 */
	public void setTemplateSetName(String templateSetName) {
		this.templateSetName = templateSetName;
	}

	/**
	 * The names come from the arguments, not the entity; a null entity throws NullPointerException
	 * on the first getter call.
	 */
	public TemplateMappingBean(JEMHLsnJiraProjTemplMapping entity, String eventName, String templateSetName) {
		this.eventId = entity.getEventId();
		this.templateSetId = entity.getTemplateSetId();
		this.templateSetName = templateSetName;
		this.eventName = eventName;
	}
	/**
	 * Mirrors the constructor above for the other mapping entity type.
	 */
	public TemplateMappingBean(JEMHLsnNonJiraProjTemplMapping entity, String eventName, String templateSetName) {
		this.eventId = entity.getEventId();
		this.templateSetId = entity.getTemplateSetId();
		this.templateSetName = templateSetName;
		this.eventName = eventName;
	}
	/**
	 * @return the eventId
	 */
	public int getEventId() {
		return eventId;
	}

	/**
	 * @return the templateSetId
	 */
	public int getTemplateSetId() {
		return templateSetId;
	}

	/**
	 * @param eventId the eventId to set
	 */
	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	/**
	 * @param templateSetId the templateSetId to set
	 */
	public void setTemplateSetId(int templateSetId) {
		this.templateSetId = templateSetId;
	}
	/**
	 * @return the eventName
	 */
	public String getEventName() {
		return eventName;
	}
	/**
	 * @param eventName the eventName to set
	 */
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

}
