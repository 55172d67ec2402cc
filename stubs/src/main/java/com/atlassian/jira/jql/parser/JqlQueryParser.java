/* Host stand-in (stubs/): Jira's JqlQueryParser; only the members this plug-in calls. */
package com.atlassian.jira.jql.parser;

public interface JqlQueryParser
{
}
