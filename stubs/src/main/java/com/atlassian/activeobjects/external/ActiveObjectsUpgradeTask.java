/* Host stand-in (stubs/): the ActiveObjects service's ActiveObjectsUpgradeTask; only the members this plug-in calls. */
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask
{
	ModelVersion getModelVersion();

	void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
