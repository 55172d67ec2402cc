/* Host stand-in (stubs/): Jira's ServiceResult, the outcome of a service call: valid, or its errors; only the members this plug-in calls. */
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

public interface ServiceResult
{
	boolean isValid();

	ErrorCollection getErrorCollection();
}
