/* Host stand-in (stubs/): Jira's JSONObject; only the members this plug-in calls. */
package com.atlassian.jira.util.json;

public class JSONObject
{
	/** The parsed object; the JSON work is handed on to the served jettison library. */
	private final org.codehaus.jettison.json.JSONObject fJson;

	public JSONObject()
	{
		fJson = new org.codehaus.jettison.json.JSONObject();
	}

	public JSONObject(String source) throws JSONException
	{
		try
		{
			fJson = new org.codehaus.jettison.json.JSONObject(source);
		}
		catch (org.codehaus.jettison.json.JSONException e)
		{
			throw new JSONException(e.getMessage());
		}
	}

	public boolean getBoolean(String key) throws JSONException
	{
		try
		{
			return fJson.getBoolean(key);
		}
		catch (org.codehaus.jettison.json.JSONException e)
		{
			throw new JSONException(e.getMessage());
		}
	}

	public JSONObject put(String key, Object value) throws JSONException
	{
		try
		{
			// a wrapped object or array is stored as the JSON it holds
			fJson.put(key, value instanceof JSONObject ? ((JSONObject) value).fJson : value instanceof JSONArray ? ((JSONArray) value).getJettison() : value);
			return this;
		}
		catch (org.codehaus.jettison.json.JSONException e)
		{
			throw new JSONException(e.getMessage());
		}
	}

	/** The object as JSON text. */
	@Override
	public String toString()
	{
		return fJson.toString();
	}

	public JSONObject(java.util.Map<String, ?> map)
	{
		fJson = new org.codehaus.jettison.json.JSONObject(map);
	}

	@SuppressWarnings("unchecked")
	public java.util.Iterator<String> keys()
	{
		return fJson.keys();
	}

	public Object get(String key) throws JSONException
	{
		try
		{
			return fJson.get(key);
		}
		catch (org.codehaus.jettison.json.JSONException e)
		{
			throw new JSONException(e.getMessage());
		}
	}

	/** The object as JSON text, indented by indentFactor spaces a level. */
	public String toString(int indentFactor) throws JSONException
	{
		try
		{
			return fJson.toString(indentFactor);
		}
		catch (org.codehaus.jettison.json.JSONException e)
		{
			throw new JSONException(e.getMessage());
		}
	}

	/** The string under a key; throws when the key is missing. */
	public String getString(String key) throws JSONException
	{
		try
		{
			return fJson.getString(key);
		}
		catch (org.codehaus.jettison.json.JSONException e)
		{
			throw new JSONException(e.getMessage());
		}
	}
}
