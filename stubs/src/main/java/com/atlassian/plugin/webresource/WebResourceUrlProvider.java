/* Host stand-in (stubs/): the plugin framework's WebResourceUrlProvider; only the members this plug-in calls. */
package com.atlassian.plugin.webresource;

public interface WebResourceUrlProvider
{
	String getStaticResourcePrefix(UrlMode urlMode);
}
