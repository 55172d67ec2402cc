/* Host stand-in (stubs/): the Atlassian platform's Preferences; only the members this plug-in calls. */
package com.atlassian.core.user.preferences;

public interface Preferences
{
	String getString(String key);

	boolean getBoolean(String key);

	void setBoolean(String key, boolean value) throws com.atlassian.core.AtlassianCoreException;
}
