/* Host stand-in (stubs/): Jira's JqlQueryBuilder; only the members this plug-in calls. */
package com.atlassian.jira.jql.builder;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;

import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.Clause;

/** Builds JQL query text. */
public class JqlQueryBuilder
{
	private final Clauses clauses = new Clauses();

	private JqlQueryBuilder()
	{
	}

	public static JqlQueryBuilder newBuilder()
	{
		return new JqlQueryBuilder();
	}

	/** A builder that starts from the where part of the given query. */
	public static JqlQueryBuilder newBuilder(Query query)
	{
		JqlQueryBuilder builder = new JqlQueryBuilder();
		if (query != null && query.getWhereClause() != null)
		{
			// Only the where part is carried over; Jira's builder copies the query's order by as
			// well, which is dropped here.
			builder.clauses.addClause(query.getWhereClause());
		}
		return builder;
	}

	public static JqlClauseBuilder newClauseBuilder()
	{
		return new Clauses();
	}

	public static JqlOrderByBuilder newOrderByBuilder(Query query)
	{
		return new JqlOrderByBuilder(query);
	}

	public JqlClauseBuilder where()
	{
		return clauses;
	}

	public JqlOrderByBuilder orderBy()
	{
		// The where text is copied as it stands at this call, so clauses added to where()
		// afterwards are not in this order by builder's query; in Jira the order by builder builds
		// from its parent's current clauses.
		return new JqlOrderByBuilder(clauses.buildQuery());
	}

	/** A string value as a quoted JQL literal. */
	static String quote(String value)
	{
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** JQL text held as a query: its where part and its order by part. */
	static final class JqlQuery implements Query
	{
		private final String where;
		private final String orderBy;

		JqlQuery(String where, String orderBy)
		{
			this.where = where;
			this.orderBy = orderBy;
		}

		String getWhere()
		{
			return where;
		}

		public String getQueryString()
		{
			// Gives the built text even for a query made by this builder; Jira gives null for a
			// query that was built rather than parsed.
			return orderBy.isEmpty() ? where : where + " ORDER BY " + orderBy;
		}

		/** The where part, null when the query has none. */
		public Clause getWhereClause()
		{
			return where.isEmpty() ? null : new Clause()
			{
				@Override
				public String toString()
				{
					return where;
				}
			};
		}

		@Override
		public String toString()
		{
			return getQueryString();
		}
	}

	private static final class Clauses implements JqlClauseBuilder
	{
		private final StringBuilder text = new StringBuilder();
		/** The default operator of each open group, innermost first. */
		private final Deque<String> defaults = new ArrayDeque<>();
		/** An operator given with and()/or() for the next clause. */
		private String explicit;
		/** Whether the last thing written is a clause or a closed group, so the next needs an operator. */
		private boolean afterClause;

		Clauses()
		{
			defaults.push("AND");
		}

		private void startClause()
		{
			if (afterClause)
			{
				text.append(' ').append(explicit != null ? explicit : defaults.peek()).append(' ');
			}
			explicit = null;
			afterClause = false;
		}

		private JqlClauseBuilder clause(String clause)
		{
			startClause();
			text.append(clause);
			afterClause = true;
			return this;
		}

		private ConditionBuilder condition(String field)
		{
			return new Condition(field);
		}

		public JqlClauseBuilder defaultAnd()
		{
			defaults.pop();
			defaults.push("AND");
			return this;
		}

		public JqlClauseBuilder defaultOr()
		{
			defaults.pop();
			defaults.push("OR");
			return this;
		}

		public JqlClauseBuilder and()
		{
			// With no clause before it, startClause clears the operator without writing it; Jira
			// throws IllegalStateException instead.
			explicit = "AND";
			return this;
		}

		public JqlClauseBuilder sub()
		{
			startClause();
			text.append('(');
			defaults.push("AND");
			return this;
		}

		public JqlClauseBuilder endsub()
		{
			// An endsub with no open sub still writes ')' here; Jira throws IllegalStateException.
			if (defaults.size() > 1)
			{
				defaults.pop();
			}
			text.append(')');
			explicit = null;
			afterClause = true;
			return this;
		}

		public ConditionBuilder project()
		{
			return condition("project");
		}

		public JqlClauseBuilder project(String... projects)
		{
			return values("project", "in", projects);
		}

		public JqlClauseBuilder issueType(String... issueTypes)
		{
			return values("issuetype", "in", issueTypes);
		}

		public ConditionBuilder status()
		{
			return condition("status");
		}

		public ConditionBuilder summary()
		{
			return condition("summary");
		}

		public ConditionBuilder customField(Long customFieldId)
		{
			return condition("cf[" + customFieldId + "]");
		}

		public JqlClauseBuilder createdAfter(Date date)
		{
			return clause("created >= " + quote(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date)));
		}

		public JqlClauseBuilder updatedAfter(Date date)
		{
			return clause("updated >= " + quote(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date)));
		}

		public ConditionBuilder resolutionDate()
		{
			return condition("resolutiondate");
		}

		public JqlClauseBuilder resolutionDateAfter(Date date)
		{
			return clause("resolutiondate >= " + quote(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date)));
		}

		public JqlClauseBuilder addClause(Clause clause)
		{
			String text = clause.toString();
			return clause(text.contains(" AND ") || text.contains(" OR ") ? "(" + text + ")" : text);
		}

		public Clause buildClause()
		{
			return buildQuery().getWhereClause();
		}

		public Query buildQuery()
		{
			return new JqlQuery(text.toString(), "");
		}

		private JqlClauseBuilder values(String field, String operator, Collection<String> values)
		{
			StringBuilder list = new StringBuilder();
			for (String value : values)
			{
				list.append(list.length() > 0 ? ", " : "").append(quote(value));
			}
			return clause(field + " " + operator + " (" + list + ")");
		}

		private JqlClauseBuilder values(String field, String operator, String[] values)
		{
			return values(field, operator, Arrays.asList(values));
		}

		private final class Condition implements ConditionBuilder
		{
			private final String field;

			Condition(String field)
			{
				this.field = field;
			}

			public JqlClauseBuilder eq(String value)
			{
				return clause(field + " = " + quote(value));
			}

			public JqlClauseBuilder eq(Long value)
			{
				return clause(field + " = " + value);
			}

			public JqlClauseBuilder like(String value)
			{
				return clause(field + " ~ " + quote(value));
			}

			public JqlClauseBuilder notIn(String... values)
			{
				return values(field, "not in", values);
			}

			public ValueBuilder notIn()
			{
				return list -> values(field, "not in", list);
			}

			public ValueBuilder in()
			{
				return list -> values(field, "in", list);
			}

			public JqlClauseBuilder in(String... values)
			{
				return values(field, "in", values);
			}

			public JqlClauseBuilder inStrings(Collection<String> values)
			{
				return values(field, "in", values);
			}

			public JqlClauseBuilder isEmpty()
			{
				return clause(field + " is EMPTY");
			}

			public JqlClauseBuilder isNotEmpty()
			{
				return clause(field + " is not EMPTY");
			}

			public JqlClauseBuilder notEq(String value)
			{
				return clause(field + " != " + quote(value));
			}
		}
	}
}
