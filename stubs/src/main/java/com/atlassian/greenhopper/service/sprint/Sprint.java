/* Host stand-in (stubs/): the agile app's Sprint; only the members this plug-in calls. */
package com.atlassian.greenhopper.service.sprint;

public interface Sprint
{
	Long getId();

	String getName();

	enum State
	{
		ACTIVE,
		FUTURE,
		CLOSED
	}
}
