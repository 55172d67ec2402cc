/* Stand-in host (stubs/): Jira's issue search: JQL read by the stand-in's small evaluator and run over the stored issues, one page of them at a time. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

public class HostSearch implements SearchService, JqlQueryParser, JqlStringSupport
{
	private static final Set<String> RESERVED = Set.of("and", "or", "not", "empty", "null", "order", "by", "asc", "desc", "in", "is", "was", "changed");

	private final IssueServices fServices;

	HostSearch(IssueServices services)
	{
		fServices = services;
	}

	/** JQL text as a query. */
	static final class HostQuery implements Query
	{
		private final String fText;
		private final String fWhere;

		HostQuery(String text, String where)
		{
			fText = text;
			fWhere = where;
		}

		@Override
		public String getQueryString()
		{
			return fText;
		}

		/** The where part, its text as the clause's text; null when there is none. */
		@Override
		public Clause getWhereClause()
		{
			// The clause made here carries only the where text, through toString, unlike Jira's
			// clauses, which form a tree of terminal and logical clauses read with a visitor.
			return fWhere.isEmpty() ? null : new Clause()
			{
				@Override
				public String toString()
				{
					return fWhere;
				}
			};
		}

		@Override
		public String toString()
		{
			return fText;
		}
	}

	/** A page of the issues found, and how many were found in all. */
	static final class Results implements SearchResults<Issue>
	{
		private final List<Issue> fPage;
		private final int fTotal;

		Results(List<Issue> page, int total)
		{
			fPage = page;
			fTotal = total;
		}

		@Override
		public List<Issue> getResults()
		{
			return fPage;
		}

		@Override
		public int getTotal()
		{
			return fTotal;
		}

		@Override
		public List<Issue> getIssues()
		{
			return fPage;
		}
	}

	// SearchService

	/** The issues that match the query and that the searcher may browse. */
	@Override
	public SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException
	{
		return search(searcher, query, pager, true);
	}

	/** The issues that match the query, whoever may browse them. */
	@Override
	public SearchResults<Issue> searchOverrideSecurity(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException
	{
		return search(searcher, query, pager, false);
	}

	private SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager, boolean browsableOnly) throws SearchException
	{
		Jql jql;
		try
		{
			jql = Jql.parse(query != null && query.getQueryString() != null ? query.getQueryString() : "");
		}
		catch (JqlParseException e)
		{
			throw new SearchException("Not a query the stand-in reads: " + query);
		}
		Jql.Context context = new Jql.Context(fServices, searcher);
		List<HostIssue> found = new ArrayList<>();
		for (HostIssue issue : fServices.getIssueManager().getAllIssues())
		{
			if ((!browsableOnly || ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, searcher))
					&& jql.matches(issue, context))
			{
				found.add(issue);
			}
		}
		found.sort(jql.getOrder(context));
		int start = pager != null ? Math.min(pager.getStart(), found.size()) : 0;
		int end = pager == null || pager.getMax() < 0 ? found.size() : Math.min(found.size(), start + pager.getMax());
		return new Results(new ArrayList<>(found.subList(start, end)), found.size());
	}

	// JqlQueryParser

	@Override
	public Query parseQuery(String jqlQuery) throws JqlParseException
	{
		String text = jqlQuery != null ? jqlQuery.trim() : "";
		return new HostQuery(text, Jql.parse(text).getWhere());
	}

	// JqlStringSupport

	@Override
	public String encodeStringValue(String value)
	{
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	@Override
	public String encodeValue(String value)
	{
		// Only the keywords in RESERVED force quoting here, a shorter list than Jira's own
		// reserved words, so some words Jira would quote stay bare in this stub.
		boolean plain = value.matches("[\\w.@\\-/:+]+") && !RESERVED.contains(value.toLowerCase(Locale.ENGLISH));
		return plain ? value : encodeStringValue(value);
	}
}
