/*
 * Declares per-user lookups on Jira comments, projects and issues, each taking the acting
 * ApplicationUser, plus a read and a write of a PortalSecuritySettingsBean for a project. Both of
 * those take an IJEMHInboundReport and an operator user.
 */
package com.rentavan.jira.emh.api.integration;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.integration.beans.PortalSecuritySettingsBean;

import java.net.URI;
import java.util.List;

public interface ITJSDUtil {
    boolean isJsdInternalComment(ApplicationUser appUser, Comment comment);

    List<EntityProperty> getJsdCommentProperties(ApplicationUser appUser, Comment comment);

    int getPortalId(ApplicationUser appUser, Project project);

    URI getUnsubscribeCustomerNotificationUri(ApplicationUser appUser, Issue issue);

    boolean isPortalUserToNotify(ApplicationUser appUser, Issue issue);

    PortalSecuritySettingsBean getJSMPortalSecuritySettings(final IJEMHInboundReport report, final ApplicationUser operator, final Project project);

    /**
     * Takes the bean first, then the same report, operator and project types as
     * getJSMPortalSecuritySettings, so a bean read there can be passed back here. The bare throws
     * Exception leaves the failure types open to callers.
     */
    void updateJSMPortalSecuritySettings(final PortalSecuritySettingsBean portalSettingsBean, final IJEMHInboundReport report, final ApplicationUser operator, final Project project) throws Exception;
}
