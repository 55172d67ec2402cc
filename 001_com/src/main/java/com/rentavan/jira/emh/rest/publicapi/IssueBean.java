/*
 * Represents one issue as an "issue" element carrying its numeric id, its key and a self link
 * built from a base URL. createArray turns a comma-separated string of issue keys into an array of
 * these beans by looking up each key through the issue manager.
 */
package com.rentavan.jira.emh.rest.publicapi;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "issue")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class IssueBean {

    private long id;

    private String key;

    private String self;

    public IssueBean() {

    }


    public IssueBean(long id, String key, String baseurl) {
        this.id = id;
        this.key = key;

        // The link uses the numeric id, not the key, so a base of "<base>" and id 10001 give
        // "<base>/rest/api/2/issue/10001".
        this.self = baseurl + "/rest/api/2/issue/" + id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSelf() {
        return self;
    }

    public void setSelf(String self) {
        this.self = self;
    }

    /**
     * Example: "ABC-1, abc-2,NOPE" splits on commas, trims each part and looks it up ignoring
     * case. This yields beans for ABC-1 and ABC-2 only.
     */
    public static IssueBean[] createArray(String issues, String baseurl) {
        List<IssueBean> issueBeans = new ArrayList<>();

        String[] keys = issues.split(",");

        for (int i = 0; i < keys.length; i++) {
            MutableIssue issue = ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase(keys[i].trim());
            // Keys that resolve to no issue are dropped silently, so the result can be shorter
            // than the input list.
            if (issue == null) { continue; }

            IssueBean ib = new IssueBean(issue.getId(), issue.getKey(), baseurl);

            issueBeans.add(ib);


        }


        // The method returns null rather than an empty array when no key resolved, so callers and
        // serialised output see the field as absent.
        IssueBean[] ret = null;
        if (!issueBeans.isEmpty()) {
            ret = new IssueBean[issueBeans.size()];

            issueBeans.toArray(ret);
        }
        return ret;
    }

}
