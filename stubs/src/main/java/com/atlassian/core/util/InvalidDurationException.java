/* Host stand-in (stubs/): the Atlassian platform's InvalidDurationException; only the members this plug-in calls. */
package com.atlassian.core.util;

public class InvalidDurationException extends Exception
{
	public InvalidDurationException()
	{
	}

	public InvalidDurationException(String message)
	{
		super(message);
	}
}
