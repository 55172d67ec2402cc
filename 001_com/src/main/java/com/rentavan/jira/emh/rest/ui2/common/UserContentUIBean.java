package com.rentavan.jira.emh.rest.ui2.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What the UI shows of a found user: the absolute URL of the small avatar and the user name.
 */
@XmlRootElement(name = "userContent")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class UserContentUIBean {

	private String avatarUrl;
	private String username;

	public UserContentUIBean(String avatarUrl, String username) {
		this.avatarUrl = avatarUrl;
		this.username = username;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
