/* Host stand-in (stubs/): Jira's JsonEntityPropertyManager; only the members this plug-in calls. */
package com.atlassian.jira.entity.property;

import java.util.function.Function;
import com.atlassian.jira.user.ApplicationUser;

public interface JsonEntityPropertyManager
{
	boolean exists(String entityName, Long entityId, String key);

	EntityProperty get(String entityName, Long entityId, String key);

	void put(ApplicationUser user, String entityName, Long entityId, String key, String json, Function<ApplicationUser, ?> eventFunction, boolean dispatchEvent);
}
