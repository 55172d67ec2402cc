/* Host stand-in (stubs/): Jira's SearchException; only the members this plug-in calls. */
package com.atlassian.jira.issue.search;

public class SearchException extends Exception
{
	public SearchException()
	{
	}

	public SearchException(String message)
	{
		super(message);
	}
}
