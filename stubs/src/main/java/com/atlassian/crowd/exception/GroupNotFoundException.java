/* Host stand-in (stubs/): the user directory (Crowd)'s GroupNotFoundException; only the members this plug-in calls. */
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends Exception
{
}
