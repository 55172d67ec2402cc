/* Host stand-in (stubs/): Jira's EntityNotFoundException; only the members this plug-in calls. */
package com.atlassian.jira.bc;

public class EntityNotFoundException extends Exception
{
	public EntityNotFoundException()
	{
	}

	public EntityNotFoundException(String message)
	{
		super(message);
	}
}
