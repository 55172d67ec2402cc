/* Host stand-in (stubs/): Jira's ErrorCollection, field errors and general error messages of an operation; only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

public interface ErrorCollection
{
	void addError(String field, String message);

	void addErrorMessage(String message);

	/** Field name to its error. */
	Map<String, String> getErrors();

	Collection<String> getErrorMessages();

	boolean hasAnyErrors();

	enum Reason
	{
		VALIDATION_FAILED
	}
}
