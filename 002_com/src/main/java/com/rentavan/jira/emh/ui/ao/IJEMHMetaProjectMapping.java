/*
 * Declares the project mapping fields that configuration entities share: component, priority,
 * issue type, affects and fix versions, labels, reporter, assignee, watchers, viewable-by and
 * security level. Each of these is a string. Active Objects turns each getter and setter pair into
 * a column on the implementing entity's table, so renaming a pair changes the column it maps to.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.OneToOne;
import net.java.ao.schema.StringLength;

/**
 * Common I/F to define Project Mapping attributes for a specific config.
 */
public interface IJEMHMetaProjectMapping {

    public void setComponent(final String newComponent);

    public String getComponent();

    public void setPriority(final String newPriority);

    public String getPriority();

    public void setIssueType(final String newIssueType);

    public String getIssueType();

    public void setAffectsVersion(final String affectsVersion);

    public String getAffectsVersion();

    public void setFixForVersion(final String fixForVersion);

    public String getFixForVersion();

    public void setLabels(final String labels);

    public String getLabels();

    public void setReporter(final String reporter);

    public String getReporter();

    public void setAssignee(final String assignee);

    public String getAssignee();

    @StringLength(StringLength.UNLIMITED)
    public void setWatchers(final String newWatchers);

    public String getWatchers();

    public void setViewableBy(final String newViewableBy);

    public String getViewableBy();

    public void setSecurityLevel(final String newSecurityLevel);

    public String getSecurityLevel();

    /**
     * There is no setter, so Active Objects resolves this by finding the email configuration row
     * whose reference points back at the implementing entity.
     */
    @OneToOne
    public JEMHProjectEmailConfEntity getEmailConfig();

}
