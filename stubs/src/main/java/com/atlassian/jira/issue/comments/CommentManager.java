/* Host stand-in (stubs/): Jira's CommentManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.comments;

import java.util.Date;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Map;
import com.atlassian.jira.util.json.JSONObject;
import java.util.List;

public interface CommentManager
{

	Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent);

	Comment create(Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, Date created, boolean dispatchEvent);

	Comment create(Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, boolean dispatchEvent);

	Comment create(Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, Date created, Map<String, JSONObject> commentProperties, boolean dispatchEvent);

	Comment getCommentById(Long commentId);

	List<Comment> getComments(Issue issue);
}
