/* Host stand-in (stubs/): Jira's JqlClauseBuilder; only the members this plug-in calls. */
package com.atlassian.jira.jql.builder;

public interface JqlClauseBuilder
{
}
