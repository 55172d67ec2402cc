package com.rentavan.jira.emh.rest.ui.model;

import com.atlassian.jira.issue.issuetype.IssueType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Id and name of a Jira issue type. The id is what a project mapping stores as its issue type.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class IssueTypeBean {

    private String id;
    private String name;

    public IssueTypeBean(IssueType issueType) {
        this.id = issueType.getId();
        this.name = issueType.getName();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
