/* Host stand-in (stubs/): the plugin framework's UrlMode; only the members this plug-in calls. */
package com.atlassian.plugin.webresource;

public enum UrlMode
{
	AUTO
}
