/* Host stand-in (stubs/): the plugin framework's PluginParseException; only the members this plug-in calls. */
package com.atlassian.plugin;

public class PluginParseException extends Exception
{
	public PluginParseException(String message)
	{
		super(message);
	}
}
