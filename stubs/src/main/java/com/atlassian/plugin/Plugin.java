/* Host stand-in (stubs/): the plugin framework's Plugin; only the members this plug-in calls. */
package com.atlassian.plugin;

public interface Plugin
{
	String getKey();
}
