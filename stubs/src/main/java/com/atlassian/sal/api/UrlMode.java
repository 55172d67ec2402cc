/* Host stand-in (stubs/): the shared access layer (SAL)'s UrlMode; only the members this plug-in calls. */
package com.atlassian.sal.api;

public enum UrlMode
{
	ABSOLUTE
}
