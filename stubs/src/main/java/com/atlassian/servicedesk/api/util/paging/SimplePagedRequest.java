/* Host stand-in (stubs/): the service management API's SimplePagedRequest; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.util.paging;

public class SimplePagedRequest implements PagedRequest
{
	private final int start;
	private final int limit;

	private SimplePagedRequest(int start, int limit)
	{
		this.start = start;
		this.limit = limit;
	}

	public static SimplePagedRequest paged(int start, int limit)
	{
		return new SimplePagedRequest(start, limit);
	}

	public int getStart()
	{
		return start;
	}

	public int getLimit()
	{
		return limit;
	}
}
