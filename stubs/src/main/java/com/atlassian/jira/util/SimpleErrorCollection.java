/* Host stand-in (stubs/): Jira's SimpleErrorCollection, an ErrorCollection held in memory; only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleErrorCollection implements ErrorCollection
{
	private final Map<String, String> errors = new LinkedHashMap<>();
	private final Collection<String> errorMessages = new ArrayList<>();

	@Override
	public void addError(String field, String message)
	{
		errors.put(field, message);
	}

	@Override
	public void addErrorMessage(String message)
	{
		errorMessages.add(message);
	}

	@Override
	public Map<String, String> getErrors()
	{
		return errors;
	}

	@Override
	public Collection<String> getErrorMessages()
	{
		return errorMessages;
	}

	@Override
	public boolean hasAnyErrors()
	{
		return !errors.isEmpty() || !errorMessages.isEmpty();
	}
}
