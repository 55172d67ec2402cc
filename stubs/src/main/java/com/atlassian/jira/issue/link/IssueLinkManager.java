/* Host stand-in (stubs/): Jira's IssueLinkManager; only the members this plug-in calls, and the outward links the tests read. */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface IssueLinkManager
{
	void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, ApplicationUser remoteUser) throws CreateException;

	boolean isLinkingEnabled();

	List<IssueLink> getOutwardLinks(Long sourceIssueId);
}
