/* Host stand-in (stubs/): Jira's IndexingFailureException; only the members this plug-in calls. */
package com.atlassian.jira.index;

public class IndexingFailureException extends RuntimeException
{
}
