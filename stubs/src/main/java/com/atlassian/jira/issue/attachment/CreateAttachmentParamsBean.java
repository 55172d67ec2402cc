/* Host stand-in (stubs/): Jira's CreateAttachmentParamsBean; only the members this plug-in calls. */
package com.atlassian.jira.issue.attachment;

public interface CreateAttachmentParamsBean
{
}
