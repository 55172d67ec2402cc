/* Host stand-in (stubs/): Jira's JqlOrderByBuilder; only the members this plug-in calls. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;

/** Adds an order by part to a query. */
public class JqlOrderByBuilder
{
	private final String where;
	private final StringBuilder orderBy = new StringBuilder();

	JqlOrderByBuilder(Query query)
	{
		this.where = query instanceof JqlQueryBuilder.JqlQuery ? ((JqlQueryBuilder.JqlQuery) query).getWhere()
				: query != null && query.getWhereClause() != null ? query.getWhereClause().toString() : "";
	}

	public JqlOrderByBuilder createdDate(SortOrder order)
	{
		orderBy.append(orderBy.length() > 0 ? ", " : "").append("created ").append(order.name());
		return this;
	}

	public Query buildQuery()
	{
		return new JqlQueryBuilder.JqlQuery(where, orderBy.toString());
	}
}
