/* Host stand-in (stubs/): Jira's ServiceOutcomeImpl, a service outcome holding a value or errors; only the members this plug-in calls. */
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

public class ServiceOutcomeImpl<T> implements ServiceOutcome<T>
{
	private final ErrorCollection errorCollection;
	private final T value;

	public ServiceOutcomeImpl(ErrorCollection errorCollection, T value)
	{
		this.errorCollection = errorCollection;
		this.value = value;
	}

	public static <T> ServiceOutcomeImpl<T> ok(T value)
	{
		return new ServiceOutcomeImpl<>(new SimpleErrorCollection(), value);
	}

	public static <T> ServiceOutcomeImpl<T> error(String errorMessage)
	{
		ErrorCollection errors = new SimpleErrorCollection();
		errors.addErrorMessage(errorMessage);
		return new ServiceOutcomeImpl<>(errors, null);
	}

	@Override
	public boolean isValid()
	{
		return !errorCollection.hasAnyErrors();
	}

	@Override
	public ErrorCollection getErrorCollection()
	{
		return errorCollection;
	}

	@Override
	public T getReturnedValue()
	{
		return value;
	}

	@Override
	public T get()
	{
		return value;
	}
}
