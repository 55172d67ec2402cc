/* Host stand-in (stubs/): the user directory (Crowd)'s OperationFailedException; only the members this plug-in calls. */
package com.atlassian.crowd.exception;

public class OperationFailedException extends Exception
{
}
