/* Host stand-in (stubs/): the service management app's CheckedUser; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.user;

public interface CheckedUser
{
}
