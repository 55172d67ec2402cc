/* Host stand-in (stubs/): the event library's EventPublisher; only the members this plug-in calls. */
package com.atlassian.event.api;

public interface EventPublisher
{
	void register(Object listener);

	void unregister(Object listener);
}
