/* Host stand-in (stubs/): the agile app's PageRequests; only the members this plug-in calls. */
package com.atlassian.greenhopper.service;

public class PageRequests
{
	private PageRequests()
	{
	}

	/** A request for all results at once. */
	public static PageRequest all()
	{
		return new PageRequest(0, -1);
	}
}
