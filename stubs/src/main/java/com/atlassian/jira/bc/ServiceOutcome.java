/* Host stand-in (stubs/): Jira's ServiceOutcome; only the members this plug-in calls. */
package com.atlassian.jira.bc;

public interface ServiceOutcome<T> extends ServiceResult
{

	boolean isValid();

	T getReturnedValue();

	/** The same as getReturnedValue. */
	T get();
}
