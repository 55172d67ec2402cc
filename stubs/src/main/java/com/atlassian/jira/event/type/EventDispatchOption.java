/* Host stand-in (stubs/): Jira's EventDispatchOption; only the members this plug-in calls. */
package com.atlassian.jira.event.type;

public final class EventDispatchOption
{
	/** Makes the change without sending an issue event. */
	public static final EventDispatchOption DO_NOT_DISPATCH = new EventDispatchOption();

	private EventDispatchOption()
	{
	}
}
