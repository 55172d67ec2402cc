/* Host stand-in (stubs/): the service management app's ServiceDeskComment; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.comment;

public interface ServiceDeskComment
{
	boolean isPublic();
}
