/* Host stand-in (stubs/): the plugin framework's WebResourceManager, handed to views; only the members this plug-in calls. */
package com.atlassian.plugin.webresource;

public interface WebResourceManager
{
	/** Asks for a web resource module's scripts and styles on the page being rendered. */
	void requireResource(String moduleCompleteKey);
}
