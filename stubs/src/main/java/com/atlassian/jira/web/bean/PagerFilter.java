/* Host stand-in (stubs/): Jira's PagerFilter; only the members this plug-in calls. */
package com.atlassian.jira.web.bean;

/** Which page of search results to return: from a start index, at most max of them (-1: all). */
public class PagerFilter
{
	private final int start;
	private final int max;

	public PagerFilter()
	{
		this(0, 20);
	}

	private PagerFilter(int start, int max)
	{
		this.start = start;
		this.max = max;
	}

	/** The index of the first result of the page. */
	public int getStart()
	{
		return start;
	}

	/** The most results of the page; -1 for all. */
	public int getMax()
	{
		return max;
	}

	public static PagerFilter getUnlimitedFilter()
	{
		return new PagerFilter(0, -1);
	}

	public static PagerFilter newPageAlignedFilter(int index, int max)
	{
		return new PagerFilter(max > 0 ? index - index % max : index, max);
	}
}
