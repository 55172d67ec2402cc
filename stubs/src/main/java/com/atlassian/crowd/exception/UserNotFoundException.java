/* Host stand-in (stubs/): the user directory (Crowd)'s UserNotFoundException; only the members this plug-in calls. */
package com.atlassian.crowd.exception;

public class UserNotFoundException extends Exception
{
}
