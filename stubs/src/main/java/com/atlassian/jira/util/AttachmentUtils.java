/* Host stand-in (stubs/): Jira's AttachmentUtils; only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.io.File;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;

public class AttachmentUtils
{
	private AttachmentUtils()
	{
	}

	/** Where the attachment is stored: attachment path / project key / issue key / attachment id. */
	public static File getAttachmentFile(Attachment attachment)
	{
		Issue issue = attachment.getIssue();
		File issueDir = new File(new File(ComponentAccessor.getAttachmentPathManager().getDefaultAttachmentPath(),
				issue.getProjectObject().getKey()), issue.getKey());
		return new File(issueDir, String.valueOf(attachment.getId()));
	}
}
