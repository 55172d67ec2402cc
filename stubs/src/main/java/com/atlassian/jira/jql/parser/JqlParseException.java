/* Host stand-in (stubs/): Jira's JqlParseException; only the members this plug-in calls. */
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception
{
}
