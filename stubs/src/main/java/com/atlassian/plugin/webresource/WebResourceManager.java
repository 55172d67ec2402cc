/* Host stand-in (stubs/): the plugin framework's WebResourceManager, handed to views; only the members this plug-in calls. */
package com.atlassian.plugin.webresource;

public interface WebResourceManager
{
}
