package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A request to create a project mapping for a profile. issueType is an issue type id, priority an
 * id or a name, customerRequestType is optional. A value left out of the input keeps its Java
 * default: null text, false, profile id 0.
 */
@XmlRootElement(name = "projectMappingCreationBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProjectMappingCreationBean {

    private int profileId;
    private String projectKey;
    private String issueType;
    private String priority;
    private String customerRequestType;
    private boolean makeDefault;

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getCustomerRequestType() {
        return customerRequestType;
    }

    public void setCustomerRequestType(String customerRequestType) {
        this.customerRequestType = customerRequestType;
    }

    public boolean isMakeDefault() {
        return makeDefault;
    }

    public void setMakeDefault(boolean makeDefault) {
        this.makeDefault = makeDefault;
    }
}
