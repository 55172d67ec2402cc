/* Host stand-in (stubs/): Jira's ThumbnailAccessor; only the members this plug-in calls. */
package com.atlassian.jira.issue.attachment;

public interface ThumbnailAccessor
{
}
