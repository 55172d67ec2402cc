/*
 * Binds one transport mapping to XML under the root element TransportMapping. It links a template
 * set id to an event id, plus its own id, with no validation of any of the three ints.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TransportMapping")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class NotificationTransportMappingBean {
	private int fId;
	private int fTemplateSetId;
	private int fEventId;
	
	public int getId() {
		return fId;
	}
	public void setId(int mappingId) {
		this.fId = mappingId;
	}
	public int getTemplateSetId() {
		return fTemplateSetId;
	}
	public void setTemplateSetId(int templateSetId) {
		this.fTemplateSetId = templateSetId;
	}
	public int getEventId() {
		return fEventId;
	}
	public void setEventId(int eventId) {
		this.fEventId = eventId;
	}
}
