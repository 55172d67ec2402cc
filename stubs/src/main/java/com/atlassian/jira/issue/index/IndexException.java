/* Host stand-in (stubs/): Jira's IndexException; only the members this plug-in calls. */
package com.atlassian.jira.issue.index;

public class IndexException extends Exception
{
}
