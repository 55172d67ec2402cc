/* Host stand-in (stubs/): the service management API's PagedRequest; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.util.paging;

public interface PagedRequest
{
	int getStart();

	int getLimit();
}
