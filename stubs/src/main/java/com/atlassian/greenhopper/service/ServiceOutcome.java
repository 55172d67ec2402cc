/* Host stand-in (stubs/): the agile app's ServiceOutcome; only the members this plug-in calls. */
package com.atlassian.greenhopper.service;

public interface ServiceOutcome<T>
{
	boolean isValid();

	T get();
}
