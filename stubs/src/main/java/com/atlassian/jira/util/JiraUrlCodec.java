/* Host stand-in (stubs/): Jira's JiraUrlCodec; only the members this plug-in calls. */
package com.atlassian.jira.util;

public class JiraUrlCodec
{
}
