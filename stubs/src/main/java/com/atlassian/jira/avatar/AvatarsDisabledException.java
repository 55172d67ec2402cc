/* Host stand-in (stubs/): Jira's AvatarsDisabledException; only the members this plug-in calls. */
package com.atlassian.jira.avatar;

public class AvatarsDisabledException extends Exception
{
}
