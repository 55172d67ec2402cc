/* Host stand-in (stubs/): Jira's SearchProvider (the legacy issue search); only the members this plug-in calls. */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.opensymphony.user.User;

public interface SearchProvider
{
	/** The issues that match the query and that the searcher may browse, one page of them. */
	SearchResults<Issue> search(Query query, User searcher, PagerFilter pager) throws SearchException;
}
