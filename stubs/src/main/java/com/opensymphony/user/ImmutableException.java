/* Host stand-in (stubs/): the legacy user library (OSUser)'s ImmutableException; only the members this plug-in calls. */
package com.opensymphony.user;

public class ImmutableException extends Exception
{
	public ImmutableException()
	{
	}

	public ImmutableException(String message)
	{
		super(message);
	}
}
