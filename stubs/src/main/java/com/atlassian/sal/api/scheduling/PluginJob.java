/* Host stand-in (stubs/): the shared access layer (SAL)'s PluginJob; only the members this plug-in calls. */
package com.atlassian.sal.api.scheduling;

public interface PluginJob
{
	void execute(java.util.Map<String, Object> jobDataMap);
}
