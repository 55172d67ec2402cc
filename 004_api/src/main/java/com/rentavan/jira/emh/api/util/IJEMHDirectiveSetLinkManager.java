package com.rentavan.jira.emh.api.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Interface for managing the JEMH Directive set specific issue links in JIRA
 */
public interface IJEMHDirectiveSetLinkManager {

	String getDirectiveSetLinkGroupId();

	/**
	 * The source issue is given by key and the destination as an Issue. The sequence and audit
	 * event id are plain ints.
	 */
	String createDirectiveSetLink(String linkTypeName, String sourceIssueKey, Issue destIssue, int sequence, int sourceAuditEventId);

	ApplicationUser getPrivilegedUser();
}
