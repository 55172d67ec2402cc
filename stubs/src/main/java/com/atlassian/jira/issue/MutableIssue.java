/* Host stand-in (stubs/): Jira's MutableIssue; only the members this plug-in calls. */
package com.atlassian.jira.issue;

import java.sql.Timestamp;

public interface MutableIssue extends Issue
{
	void setSecurityLevelId(Long securityLevelId);

	void setResolutionDate(Timestamp resolutionDate);

	void store();
}
