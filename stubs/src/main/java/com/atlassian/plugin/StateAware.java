/* Host stand-in (stubs/): the plugin framework's StateAware; only the members this plug-in calls. */
package com.atlassian.plugin;

public interface StateAware
{
	void enabled();

	void disabled();
}
