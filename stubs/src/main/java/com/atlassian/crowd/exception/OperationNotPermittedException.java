/* Host stand-in (stubs/): the user directory (Crowd)'s OperationNotPermittedException; only the members this plug-in calls. */
package com.atlassian.crowd.exception;

public class OperationNotPermittedException extends Exception
{
}
