/* Host stand-in (stubs/): Jira's RequestMethod, the HTTP methods a web action command accepts; only the members this plug-in calls. */
package com.atlassian.jira.security.request;

public enum RequestMethod
{
	GET, POST
}
