/* Host stand-in (stubs/): Jira's JiraException; only the members this plug-in calls. */
package com.atlassian.jira;

public class JiraException extends Exception
{
	public JiraException()
	{
	}

	public JiraException(String message)
	{
		super(message);
	}
}
