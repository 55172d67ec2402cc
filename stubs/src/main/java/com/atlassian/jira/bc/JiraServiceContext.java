/* Host stand-in (stubs/): Jira's JiraServiceContext; only the members this plug-in calls. */
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

public interface JiraServiceContext
{
	ErrorCollection getErrorCollection();
}
