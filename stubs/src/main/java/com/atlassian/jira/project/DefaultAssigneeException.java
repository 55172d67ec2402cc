/* Host stand-in (stubs/): Jira's DefaultAssigneeException; only the members this plug-in calls. */
package com.atlassian.jira.project;

public class DefaultAssigneeException extends RuntimeException
{
}
