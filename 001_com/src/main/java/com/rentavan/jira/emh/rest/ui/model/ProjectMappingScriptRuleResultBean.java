/*
 * Holds one result row with an issue key, a header name and that header's value, plus an error
 * text. It is bound under the XML root element name RelatedIssue, the same name RelatedIssueBean
 * uses. Values come in through the three-argument constructor or the setters, and nothing is
 * validated or derived.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RelatedIssue")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProjectMappingScriptRuleResultBean {

    private String issueKey;
    private String relatedHeader;
    private String relatedHeaderValue;
    /**
     * The three-argument constructor does not set this, so it stays null unless setError is
     * called.
     */
    private String error;

    public ProjectMappingScriptRuleResultBean() {
        // required by JAXB
    }

    /**
     * Fills only the three descriptive fields and leaves error null.
     */
    public ProjectMappingScriptRuleResultBean(String issueKey, String relatedHeader, String relatedHeaderValue) {
        this.issueKey = issueKey;
        this.relatedHeader = relatedHeader;
        this.relatedHeaderValue = relatedHeaderValue;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public String getRelatedHeader() {
        return relatedHeader;
    }

    public void setRelatedHeader(String relatedHeader) {
        this.relatedHeader = relatedHeader;
    }

    public String getRelatedHeaderValue() {
        return relatedHeaderValue;
    }

    public void setRelatedHeaderValue(String relatedHeaderValue) {
        this.relatedHeaderValue = relatedHeaderValue;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
