package com.rentavan.jira.emh.service;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.rentavan.jira.emh.api.integration.beans.StatusNotificationFlushStatusBean;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines operations performed on the remote user status and aggregated issue
 * status notifications. The operations performed will create messages from an
 * entity that is similar in nature to the NotificationHistory, except that
 * instead of building up by usesrs the data is built up by entities
 * 
 * 
 */
public interface IJEMHRemoteUserIssueStatusManager {

    /**
     * Bounds a limited flush so one invocation does not process too much at once. Passed as the
     * limit to flushNotifications(recipient, limit), it allows at most 10 flush calls, and a limit
     * that reaches zero returns without flushing. With 25 pending items, a run that handles one
     * item per call would handle 10 and leave 15 for later runs. buildAggregatedNotificationMap
     * takes its own remaining count, and its merged per-project results lose query sort order, so
     * callers must not rely on issue order in the returned sets.
     */
    public static final int LIMITED_FLUSH_SIZE = 10;

    /**
     * Method will update the local variable associated with the given set of
     * user profiles.
     * 
     * On success the following cached values will be inserted into the object
     * AO w.r.t the JEMHMailboxProfile
     * 
     * canUpdate = profileGroups.contains(uiConfig.getAggregatedNotificationUpdateGroup());
     * canCreate = profileGroups.contains(uiConfig.getAggregatedNotificationCreateGroup());
     * inUsersList = profilePrincipals.contains(uiConfig.getAggregatedNotificationUserFieldValue());
     * inGroupsList = profileGroups.contains(uiConfig.getAggregatedNotificationGroupFieldValue());
     * 
     * @param userProfilePrincipals the NotificationScheme Profile principals
     * @param userfieldPrincipals the principals for user fields, e.g.
     *        reporter, assignees
     * @param cfFieldPrincipals the principals for custom fields
     */
    public void updateCollectionsFromProfiles(
        final Collection<String> userProfilePrincipals,
        final Collection<String> userfieldPrincipals,
        final Collection<String> cfFieldPrincipals);

    /**
     * flushes the list of user and group notifications that are pending. The
     * flushing is bound in itself to ensure not too much data is processed on
     * any single invocation.
     *
     * 
     * @param recipient The recipient to flush the aggregated notification for
     * @param limit The max no of time to call to flush. Once Zero is reached
     *            the function will return. Calling the function would not do
     *            anything
     */
    public void flushNotifications(StatusNotificationRecipient recipient,
        int limit);

    /**
     * overload of flushNotifications(StatusNotificationRecipient, int)
     */
    public void flushNotifications();

    /**
     * return the Jira Query that is used
     * 
     * @param projectKeys list of project keys
     * @param issueTypes list of issue types
     * @param statuses list of status
     * @param labels list of labels
     * @param sinceClause since clause that uses overridden date or default to
     *        last run date
     * @param jqlFilter
     * @return
     * @throws JqlParseException
     */
    Query getQuery(Collection<String> projectKeys,
        Collection<String> issueTypes, Collection<String> statuses,
        Collection<String> labels, Date sinceClause, String jqlFilter)
        throws JqlParseException;

    /**
     * return the current flush of status
     * 
     * @return
     */
    public StatusNotificationFlushStatusBean getFlushStatus();

    /**
     * run the matching issue count query and return the results
     * 
     * @return
     */
    public StatusNotificationFlushStatusBean getMatchingIssueCount();

    /**
     * build an aggregated notification event map for the pass in user for the
     * given collection of projects. The project list for which the aggregated
     * notification will be performed will be limited to only those on which the
     * user has BROWSE permisison. From those page through the projects, for
     * each project run an overall query to get an array of issue ids, upto the
     * given StatusNotificationFlushStatusBean total count limit.
     * 
     * IMPORTANT: The query to run is performed on each item in the list, and
     * then merged into a single array if the total count is not exceeded. It is
     * a simple case based on AND add issue-security = projects-list. This
     * effectively makes the query a simplified union, but means that the sorted
     * nature of the query is lost. Test cases at this point would be the
     * simplest way to validate whether it works or not.
     * 
     * @param searcher
     * @param projects
     * @param notification
     * @param remaining
     * @return
     * @throws JqlParseException
     */
    public Map<StatusNotificationRecipient, Set<Long>> buildAggregatedNotificationMap(
        ApplicationUser searcher, List<Project> projects,
        JEMHStatusNotificationEntity notification, int remaining)
        throws JqlParseException;

}
