/* Host stand-in (stubs/): Jira's CreateException; only the members this plug-in calls. */
package com.atlassian.jira.exception;

public class CreateException extends Exception
{
	public CreateException()
	{
	}

	public CreateException(String message)
	{
		super(message);
	}
}
