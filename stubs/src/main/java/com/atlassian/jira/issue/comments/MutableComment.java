/* Host stand-in (stubs/): Jira's MutableComment; only the members this plug-in calls. */
package com.atlassian.jira.issue.comments;

public interface MutableComment extends Comment
{
}
