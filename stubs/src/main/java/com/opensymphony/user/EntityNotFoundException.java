/* Host stand-in (stubs/): the legacy user library (OSUser)'s EntityNotFoundException; only the members this plug-in calls. */
package com.opensymphony.user;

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
