/* Host stand-in (stubs/): the shared access layer (SAL)'s ApplicationProperties; only the members this plug-in calls. */
package com.atlassian.sal.api;

public interface ApplicationProperties
{
	String getBaseUrl();

	String getBaseUrl(UrlMode urlMode);

	String getVersion();

	String getBuildNumber();

	java.util.Date getBuildDate();
}
