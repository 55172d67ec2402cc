/* Host stand-in (stubs/): Jira's AttachmentPathManager; only the members this plug-in calls. */
package com.atlassian.jira.config.util;

public interface AttachmentPathManager
{
	String getDefaultAttachmentPath();
}
