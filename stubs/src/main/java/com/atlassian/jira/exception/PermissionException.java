/* Host stand-in (stubs/): Jira's PermissionException; only the members this plug-in calls. */
package com.atlassian.jira.exception;

public class PermissionException extends Exception
{
}
