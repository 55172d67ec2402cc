/* Host stand-in (stubs/): Jira's JiraMailQueueUtils; only the members this plug-in calls. */
package com.atlassian.jira.mail;

public class JiraMailQueueUtils
{
	private JiraMailQueueUtils()
	{
	}

	/**
	 * The velocity parameters of a mail body: those given, with the base URL of the host added.
	 */
	public static java.util.Map<String, Object> getContextParamsBody(java.util.Map<String, Object> startingParams)
	{
		java.util.Map<String, Object> params = new java.util.HashMap<String, Object>(startingParams);
		params.put("baseurl", com.atlassian.jira.component.ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
		return params;
	}
}
