package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A scriptlet template set rendered for one issue: its title and description, the rendered content
 * and the key of the project.
 */
@XmlRootElement(name = "scriptlet")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ScriptletBean {

    private String title;
    private String description;
    private String content;
    private String projectKey;

    public ScriptletBean(String title, String description, String content, String projectKey) {
        this.title = title;
        this.description = description;
        this.content = content;
        this.projectKey = projectKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }
}
