/* Host stand-in (stubs/): the service management app's RequestFeedbackDetailsService; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.feedback;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface RequestFeedbackDetailsService
{
	RequestFeedbackDetails getRequestFeedbackDetails(ApplicationUser user, Issue issue);
}
