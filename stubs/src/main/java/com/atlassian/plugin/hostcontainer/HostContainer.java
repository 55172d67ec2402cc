/* Host stand-in (stubs/): the plugin framework's HostContainer; only the members this plug-in calls. */
package com.atlassian.plugin.hostcontainer;

public interface HostContainer
{
	<T> T create(Class<T> moduleClass);
}
