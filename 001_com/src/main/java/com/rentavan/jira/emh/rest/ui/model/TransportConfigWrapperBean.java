package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Property names come from the accessors, not the fields: transportKey, useSubject, useContent and
 * configurations. Both flags default to false.
 */
@XmlRootElement(name = "transportConfigurations")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TransportConfigWrapperBean {
	private List<TransportConfigWrapper> configurations;
	private String key;
	private boolean isUseSubject;
	private boolean isUseContent;

	/**
	 * @param key
	 *            the key to set
	 */
	public void setTransportKey(String key) {
		this.key = key;
	}

	/**
	 * @return the key
	 */
	public String getTransportKey() {
		return key;
	}

	/**
	 * @return the isUseSubject
	 */
	public boolean isUseSubject() {
		return isUseSubject;
	}

	/**
	 * @param isUse
	 *            the isUseSubject to set
	 */
	public void setUseSubject(boolean isUse) {
		this.isUseSubject = isUse;
	}

	/**
	 * @return the isUseContent
	 */
	public boolean isUseContent() {
		return isUseContent;
	}

	/**
	 * @param isUse
	 *            the isUseContent to set
	 */
	public void setUseContent(boolean isUse) {
		this.isUseContent = isUse;
	}

	public List<TransportConfigWrapper> getConfigurations() {
		return this.configurations;
	}

	/**
	 * Keeps the given list itself, not a copy; it stays null until set.
	 */
	public void setConfigurations(List<TransportConfigWrapper> configurations) {
		this.configurations = configurations;
	}
}
