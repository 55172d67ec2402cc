/* Host stand-in (stubs/): the query library's SortOrder; only the members this plug-in calls. */
package com.atlassian.query.order;

public enum SortOrder
{
	ASC,
	DESC
}
