/*
 * Binds one transport configuration to XML under the root element TransportConfig. It pairs a
 * transport key with a set of NotificationTransportMappingBean entries, and it appears inside
 * NotificationProjectMappingBean's transports set. Values pass through unchecked getter/setter
 * pairs.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TransportConfig")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class NotificationTransportConfigBean {
	private int fId;
	private String fTransportKey;
	/**
	 * Starts as an empty set so that the getter returns a usable collection. A setter call can
	 * replace it with null.
	 */
	private Set<NotificationTransportMappingBean> fTransportTemplateMappings = new HashSet<NotificationTransportMappingBean>();
	/**
	 * This is a separate bound value from fId; both ints are exported, each under its own element.
	 */
	private int fTransportConfigId;
	
	public int getId() {
		return fId;
	}
	public void setId(int configId) {
		this.fId = configId;
	}
	
	public String getTransportKey() {
		return fTransportKey;
	}
	public void setTransportKey(String transportKey) {
		this.fTransportKey = transportKey;
	}
	
	public Set<NotificationTransportMappingBean> getTransportTemplateMappings() {
		return fTransportTemplateMappings;
	}
	public void setTransportTemplateMappings(Set<NotificationTransportMappingBean> mappings) {
		this.fTransportTemplateMappings = mappings;
	}
	public int getTransportConfigId() {
		return fTransportConfigId;
	}
	public void setTransportConfigId(int id) {
		this.fTransportConfigId = id;
	}
}
