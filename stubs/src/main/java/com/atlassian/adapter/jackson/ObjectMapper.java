/* Host stand-in (stubs/): the Atlassian platform's ObjectMapper; only the members this plug-in calls. */
package com.atlassian.adapter.jackson;

public class ObjectMapper
{
	/** The JSON work is handed on to the served Jackson databind library. */
	private final com.fasterxml.jackson.databind.ObjectMapper fMapper = new com.fasterxml.jackson.databind.ObjectMapper();

	/** The value as JSON text; a value Jackson cannot write fails with an unchecked exception. */
	public String writeValueAsString(Object value)
	{
		try
		{
			return fMapper.writeValueAsString(value);
		}
		catch (com.fasterxml.jackson.core.JsonProcessingException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
