/* Host stand-in (stubs/): Jira's JiraMailQueueUtils; only the members this plug-in calls. */
package com.atlassian.jira.mail;

public class JiraMailQueueUtils
{
	private JiraMailQueueUtils()
	{
	}

	/**
	 * The velocity parameters of a mail body: the map given, with the base URL of the host added (the ad hoc
	 * context's callers read what is added to the map they gave).
	 */
	public static java.util.Map<String, Object> getContextParamsBody(java.util.Map<String, Object> startingParams)
	{
		startingParams.put("baseurl", com.atlassian.jira.component.ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
		return startingParams;
	}
}
