/* Host stand-in (stubs/): the agile app's PageRequest; only the members this plug-in calls. */
package com.atlassian.greenhopper.service;

/** Which page of results to return: from a start index, at most limit of them (-1: all). */
public class PageRequest
{
	private final long start;
	private final int limit;

	public PageRequest(long start, int limit)
	{
		this.start = start;
		this.limit = limit;
	}
}
