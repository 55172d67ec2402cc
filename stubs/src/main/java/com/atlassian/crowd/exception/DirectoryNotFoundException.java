/* Host stand-in (stubs/): the user directory (Crowd)'s DirectoryNotFoundException; only the members this plug-in calls. */
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception
{
}
