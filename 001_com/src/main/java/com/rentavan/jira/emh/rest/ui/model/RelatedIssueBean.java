/*
 * Pairs an issue key with a related header name and value, and carries an error text, bound as the
 * XML root element RelatedIssue. Each field is set through the three-argument constructor or a
 * setter, with no checks or derived values.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RelatedIssue")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class RelatedIssueBean {

    private String issueKey;
    private String relatedHeader;
    private String relatedHeaderValue;
    /**
     * The three-argument constructor leaves this null; only setError fills it.
     */
    private String error;

    public RelatedIssueBean() {
        // required by JAXB
    }

    /**
     * Sets the key, header and header value together and leaves error unset for a later setError
     * call.
     */
    public RelatedIssueBean(String issueKey, String relatedHeader, String relatedHeaderValue) {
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
