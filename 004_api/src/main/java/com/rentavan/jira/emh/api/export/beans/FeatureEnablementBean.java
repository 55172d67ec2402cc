/*
 * Holds two feature switches, issue ad hoc and new UI, exported under FeatureEnablement; both
 * start false, so a fresh instance reports each one off until its setter gets true.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "FeatureEnablement")
public class FeatureEnablementBean {

    private boolean issueAdHocEnabled;
    private boolean newUIEnabled;

    public FeatureEnablementBean() {

    }

    public boolean isIssueAdHocEnabled() {
        return issueAdHocEnabled;
    }

    public void setIssueAdHocEnabled(boolean en) {
        issueAdHocEnabled = en;
    }

    public boolean isNewUIEnabled() {
        return newUIEnabled;
    }

    public void setNewUIEnabled(boolean en) {
        newUIEnabled = en;
    }

}
