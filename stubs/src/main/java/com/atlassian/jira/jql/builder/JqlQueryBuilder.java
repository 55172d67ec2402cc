/* Host stand-in (stubs/): Jira's JqlQueryBuilder; only the members this plug-in calls. */
package com.atlassian.jira.jql.builder;

public class JqlQueryBuilder
{
}
