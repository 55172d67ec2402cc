/* Host stand-in (stubs/): Jira's EventTypeManager; only the members this plug-in calls. */
package com.atlassian.jira.event.type;

import java.util.Collection;

public interface EventTypeManager
{

	EventType getEventType(Long id);

	Collection<EventType> getEventTypes();

	boolean isEventTypeExists(Long eventTypeId);

	void addEventType(EventType eventType);

	void deleteEventType(Long eventTypeId);
}
