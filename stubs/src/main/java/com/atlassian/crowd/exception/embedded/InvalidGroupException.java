/* Host stand-in (stubs/): the user directory (Crowd)'s InvalidGroupException; only the members this plug-in calls. */
package com.atlassian.crowd.exception.embedded;

public class InvalidGroupException extends Exception
{
}
