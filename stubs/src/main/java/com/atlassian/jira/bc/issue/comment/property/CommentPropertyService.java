/* Host stand-in (stubs/): Jira's CommentPropertyService; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.comment.property;

import com.atlassian.jira.entity.property.EntityPropertyService;

public interface CommentPropertyService extends EntityPropertyService
{
}
