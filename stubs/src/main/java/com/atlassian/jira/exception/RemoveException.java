/* Host stand-in (stubs/): Jira's RemoveException; only the members this plug-in calls. */
package com.atlassian.jira.exception;

public class RemoveException extends Exception
{
}
