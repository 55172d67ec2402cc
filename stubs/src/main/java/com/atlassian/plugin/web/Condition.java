/* Host stand-in (stubs/): the plugin framework's web Condition, which decides whether a web fragment is shown; only the members this plug-in calls. */
package com.atlassian.plugin.web;

import java.util.Map;

public interface Condition
{
	/** Takes the condition's parameters from the plug-in descriptor. */
	void init(Map<String, String> params);

	boolean shouldDisplay(Map<String, Object> context);
}
