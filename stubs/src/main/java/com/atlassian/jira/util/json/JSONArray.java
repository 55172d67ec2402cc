/* Host stand-in (stubs/): Jira's JSONArray; only the members this plug-in calls. */
package com.atlassian.jira.util.json;

public class JSONArray
{
	/** The array; the JSON work is handed on to the served jettison library. */
	private final org.codehaus.jettison.json.JSONArray fJson = new org.codehaus.jettison.json.JSONArray();

	public JSONArray put(Object value)
	{
		fJson.put(value instanceof JSONArray ? ((JSONArray) value).fJson : value);
		return this;
	}

	org.codehaus.jettison.json.JSONArray getJettison()
	{
		return fJson;
	}

	/** The array as JSON text. */
	@Override
	public String toString()
	{
		return fJson.toString();
	}
}
