package com.rentavan.jira.emh.rest.ui.config;

import com.rentavan.jira.emh.engine.support.KeyValueBean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Container holding the selectable options of a project
 * (issue types, components, versions, security levels and priorities).
 *
 */
@XmlRootElement(name="ProjectOptions")
@XmlAccessorType( XmlAccessType.PUBLIC_MEMBER )
public class ProjectOptionsBean {

	/** The issue types in the project. */
	private List<KeyValueBean> issueTypes;
	
	/** The project key */
	private String projectKey;
	
	/** The project components */
	private List<KeyValueBean> components;
	
	/** the versions in the project */
	private List<KeyValueBean> versions;
	
	/** the security levels for the project */
	private List<KeyValueBean> securityLevels;
	
	/** the priorities for the project */
	private List<KeyValueBean> priorities;

	/** the name of the project */
    private String projectName;
	
	public ProjectOptionsBean(String projKey, String projName, List<KeyValueBean> issueTypes,
			List<KeyValueBean> components, List<KeyValueBean> versions, List<KeyValueBean> securityLevels, List<KeyValueBean> priorities) {
		
		this.projectKey = projKey;
		
		this.projectName = projName;
		
		this.issueTypes = issueTypes;
		
		this.components = components;
		
		this.versions = versions;
		
		this.securityLevels = securityLevels;

		this.priorities = priorities;
	}// end Constructor
	
	public List<KeyValueBean> getIssueTypes() {
		return issueTypes;
	}
	public void setIssueTypes(List<KeyValueBean> issueTypes) {
		this.issueTypes = issueTypes;
	}
	public String getProjectKey() {
		return projectKey;
	}
	public void setProjectKey(String key) {
		projectKey = key;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public List<KeyValueBean> getComponents() {
		return components;
	}

	public void setComponents(List<KeyValueBean> components) {
		this.components = components;
	}
	public List<KeyValueBean> getVersions() {
		return versions;
	}

	public void setVersions(List<KeyValueBean> versions) {
		this.versions = versions;
	}
	public List<KeyValueBean> getSecurityLevels() {
		return securityLevels;
	}

	public void setSecurityLevels(List<KeyValueBean> securityLevels) {
		this.securityLevels = securityLevels;
	}

    public List<KeyValueBean> getPriorities() {
        return priorities;
    }

    public void setPriorities(List<KeyValueBean> priorities) {
        this.priorities = priorities;
    }
}// end class
