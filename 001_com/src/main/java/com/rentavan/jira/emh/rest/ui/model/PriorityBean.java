package com.rentavan.jira.emh.rest.ui.model;

import com.atlassian.jira.issue.priority.Priority;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Id and name of a Jira priority. A project mapping accepts either as its priority.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class PriorityBean {

    private String id;
    private String name;

    public PriorityBean(Priority priority) {
        this.id = priority.getId();
        this.name = priority.getName();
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
