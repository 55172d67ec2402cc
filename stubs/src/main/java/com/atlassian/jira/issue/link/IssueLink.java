/* Host stand-in (stubs/): Jira's IssueLink, a link from a source issue to a destination issue; the members the tests read. */
package com.atlassian.jira.issue.link;

public interface IssueLink
{
	Long getSourceId();

	Long getDestinationId();

	IssueLinkType getIssueLinkType();
}
