/* Host stand-in (stubs/): Jira's Attachment; only the members this plug-in calls. */
package com.atlassian.jira.issue.attachment;

import java.sql.Timestamp;
import com.atlassian.jira.issue.Issue;

public interface Attachment
{
	Long getId();

	String getFilename();

	Long getFilesize();

	String getMimetype();

	Timestamp getCreated();

	Issue getIssue();
}
