/*
 * Runs a Jira search as the given user and returns one issue: the sole match, the first of several
 * with a warning logged, or null when nothing matches.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.List;

import org.apache.log4j.Logger;

public class JQLUtils
{
    private static final Logger LOG = Logger.getLogger( JQLUtils.class );

    public Issue getFirstMatchingIssue( Query query, ApplicationUser reporter ) throws SearchException
    {
        SearchService searchService = ComponentAccessor.getComponent( SearchService.class );

        // The unlimited pager fetches every match, although only the first is used and the count
        // only feeds the warning.
        SearchResults<Issue> searchResultsObj = searchService.search( reporter, query, PagerFilter.getUnlimitedFilter() );

        List<Issue> searchResults = searchResultsObj.getResults();

        Issue issueObject = null;
        // An empty result skips both branches and returns null, so callers must handle null.
        if( searchResults.size() == 1 )
        {
            issueObject = searchResults.get( 0 );
        }
        else if( searchResults.size() > 1 )
        {
            issueObject = searchResults.get( 0 );

            String msg = "JEMH was provided an issuekey expression [" + query.getQueryString() + "] that returned " + searchResults.size() + " results, 1 was expected, using the first in the list: [" + issueObject.getKey() + "], this may not be what was expected.";
            LOG.warn( msg );
        }
        return issueObject;
    }
}
