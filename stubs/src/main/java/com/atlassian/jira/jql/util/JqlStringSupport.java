/* Host stand-in (stubs/): Jira's JqlStringSupport; only the members this plug-in calls. */
package com.atlassian.jira.jql.util;

public interface JqlStringSupport
{
	/** The value as a quoted JQL string literal. */
	String encodeStringValue(String value);

	/** The value as it may stand in JQL: as it is when it needs no quotes, else quoted. */
	String encodeValue(String value);
}
