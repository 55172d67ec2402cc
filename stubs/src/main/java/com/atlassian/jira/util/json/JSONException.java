/* Host stand-in (stubs/): Jira's JSONException; only the members this plug-in calls. */
package com.atlassian.jira.util.json;

public class JSONException extends Exception
{
	public JSONException(String message)
	{
		super(message);
	}
}
