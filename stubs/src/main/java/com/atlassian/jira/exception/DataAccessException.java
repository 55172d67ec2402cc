/* Host stand-in (stubs/): Jira's DataAccessException; only the members this plug-in calls. */
package com.atlassian.jira.exception;

public class DataAccessException extends RuntimeException
{
	public DataAccessException()
	{
	}

	public DataAccessException(String message)
	{
		super(message);
	}
}
