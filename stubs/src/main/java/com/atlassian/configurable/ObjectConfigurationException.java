/* Host stand-in (stubs/): the Atlassian platform's ObjectConfigurationException; only the members this plug-in calls. */
package com.atlassian.configurable;

public class ObjectConfigurationException extends Exception
{
	public ObjectConfigurationException()
	{
	}

	public ObjectConfigurationException(String message)
	{
		super(message);
	}
}
