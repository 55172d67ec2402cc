package com.rentavan.jira.emh.api.export.beans;

import com.atlassian.jira.user.ApplicationUser;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user as exported with a profile (reporter, assignee, watcher, forward user), so that the user
 * can be found or created again on import. Serializable, as ConfigurationBean holds it.
 */
@XmlRootElement(name = "forwardUser")
public class JEMHUserBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String key;
	private String displayName;
	private String emailAddress;

	public JEMHUserBean() {
	}

	public JEMHUserBean(ApplicationUser user) {
		this.name = user.getName();
		this.key = user.getKey();
		this.displayName = user.getDisplayName();
		this.emailAddress = user.getEmailAddress();
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getKey() {
		return key;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
}
