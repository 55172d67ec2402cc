/* Host stand-in (stubs/): the service management app's ServiceDeskCommentService; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.comment;

import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;

public interface ServiceDeskCommentService
{
	ServiceDeskComment getServiceDeskCommentByJiraComment(ApplicationUser user, Comment comment);
}
