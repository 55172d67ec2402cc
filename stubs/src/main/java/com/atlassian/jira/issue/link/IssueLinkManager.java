/* Host stand-in (stubs/): Jira's IssueLinkManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;

public interface IssueLinkManager
{
	void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, ApplicationUser remoteUser) throws CreateException;

	boolean isLinkingEnabled();
}
