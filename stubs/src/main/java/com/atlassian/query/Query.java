/* Host stand-in (stubs/): the query library's Query; only the members this plug-in calls. */
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public interface Query
{
	String getQueryString();

	Clause getWhereClause();
}
