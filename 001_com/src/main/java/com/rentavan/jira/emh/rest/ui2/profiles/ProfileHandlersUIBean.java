/*
 * Pairs a mail handler's name with its service id for the list of handlers that use a profile,
 * written by JAXB as a profileHandler element.
 */
package com.rentavan.jira.emh.rest.ui2.profiles;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Name and service id of one mail handler that uses a profile.
 */
@XmlRootElement(name = "profileHandler")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProfileHandlersUIBean {

	private String name;
	/**
	 * id is a boxed Long, so unlike an int it may be null.
	 */
	private Long id;

	public ProfileHandlersUIBean(String name, Long id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
