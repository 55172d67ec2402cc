/*
 * Holds one link record as a DirectiveSet element, bound through public getters and setters: an
 * id, a token, a context user key, the issue id, the profile id, a comment and a link group id.
 * Each accessor only stores or returns its field.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Relation of Profile(EmailDirective) -> Issue ID -> Directive token, with the
 * comment recorded for each issue processed.
 * 
 */
@XmlRootElement(name = "DirectiveSet")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class DirectiveSetLinkBean {

    private int fId;
    private String fToken, fContextUserKey;
    /**
     * A boxed Long, so it can be null and is then omitted from the XML, while fId and fProfileId
     * are ints that read 0 when unset.
     */
    private Long fIssueId;
    private int fProfileId;
    private String fComment;
    /**
     * Free text with no format check applied here.
     */
    private String fLinkGroupId;

    public int getID() {
        return fId;
    }

    public void setID(int id) {
        this.fId = id;
    }

    public String getToken() {
        return fToken;
    }

    public void setToken(String token) {
        this.fToken = token;
    }

    public String getContextUserKey() {
        return fContextUserKey;
    }

    public void setContextUserKey(String userKey) {
        fContextUserKey = userKey;
    }

    public Long getIssueId() {
        return fIssueId;
    }

    public void setIssueId(Long issueId) {
        this.fIssueId = issueId;
    }

    public int getProfileId() {
        return fProfileId;
    }

    public void setProfileId(int profId) {
        fProfileId = profId;
    }

    public String getComment() {
        return fComment;
    }

    public void setComment(String comment) {
        fComment = comment;
    }

    public String getLinkGroupId() {
        return fLinkGroupId;
    }

    public void setLinkGroupId(String linkGroupId) {
        this.fLinkGroupId = linkGroupId;
    }

}
