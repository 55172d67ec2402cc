/* Host stand-in (stubs/): the Atlassian platform's ApplicationKey; only the members this plug-in calls. */
package com.atlassian.application.api;

public interface ApplicationKey
{
	String value();
}
