/* Host stand-in (stubs/): the service management app's Portal; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.portal;

public interface Portal
{
	int getId();
}
