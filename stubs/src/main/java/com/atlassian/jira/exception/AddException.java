/* Host stand-in (stubs/): Jira's AddException; only the members this plug-in calls. */
package com.atlassian.jira.exception;

public class AddException extends Exception
{
}
