/*
 * Finds existing issues that an incoming email subject refers to. findIssues strips leading reply
 * and forward prefixes with removeEmailPrefix, then escapes JQL reserved characters with filter.
 * It builds a summary-like and status clause through buildSubjectClause, adds a created-or-updated
 * time window, runs the search, and keeps only issues whose summary occurs verbatim in the
 * stripped subject. The search service is looked up once in the constructor; if that lookup fails,
 * every call returns an empty list. Search failures are logged and also give an empty list, so
 * callers never receive null.
 */
package com.rentavan.jira.emh.service.jql;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class that handles the logic around a predictable subject line lookup for JIRA issues for the
 * email handler.
 *
 */
public class IssueBySubjectQuery
{
    private static final Logger LOG = Logger.getLogger(IssueBySubjectQuery.class);

    private static final int SECONDS_PER_HOUR = 60 * 60;
    /**
     * Measured in seconds: 3,600 × 24 × 60 = 5,184,000, which is sixty days; it is converted to
     * milliseconds where the cutoff date is computed.
     */
    private static final long UNRESOLVED_ISSUE_SEARCH_PERIOD = SECONDS_PER_HOUR * 24 * 60;

    /**
     * Null when the component lookup in the constructor failed; findIssues checks this before
     * doing any work.
     */
    private SearchService fSearchService;

    public IssueBySubjectQuery()
    {

        try
        {
            // Any exception from the lookup is swallowed, leaving fSearchService null instead of
            // failing construction.
            this.fSearchService = ComponentAccessor.getComponent(SearchService.class);

        }
        catch (Exception cex)
        {

        }

    }

    // Reply prefixes in various languages
    private static final String[] RE_EMAIL_PREFIX_ABBREVS = {
            "Re",
            "\u56de\u590d",
            "SV",
            "VS",
            "AW",
            "\u0391\u03a0",
            "\u05ea\u05d2\u05d5\u05d1\u05d4",
            "R",
            "RIF",
            "RES",
            "Odp:",
            "YNT"
    };

    // Forward prefixes in various languages
    private static final String[] FW_EMAIL_PREFIX_ABBREVS =  {
            "Fw",
            "\u8f6c\u53d1",
            "VS",
            "VL",
            "TR",
            "WG",
            "\u03a0\u03a1\u0398",
            "\u05d4\u05d5\u05e2\u05d1\u05e8",
            "I",
            "FS",
            "VB",
            "RV",
            "ENC",
            "PD",
            "\u0130LT"
    };


    /**
     * emailSubject must be non-null, since prefix stripping calls indexOf on it and only
     * SearchException is caught. The result is a mutable list, possibly empty, in search-result
     * order.
     */
    public Collection<Issue> findIssues(final ApplicationUser remoteUser, final String emailSubject, final String[] restrictedProjects,
            final String[] openStates) {

        List<Issue> subjectMatches = new ArrayList<Issue>();

        if (fSearchService != null)
        {
            // This part does the searching

            Query queryLikeSubject = null;

            try
            {

                LOG.debug("Millis in a day: 86400000");

                // Example: "RE: Fw: Van booking" becomes "Van booking"; this unescaped form is the
                // one used for the final substring match below.
                String strippedEmailSubject = removeEmailPrefix(emailSubject);

                // The escaped form is used only inside the JQL summary clause and in log messages,
                // never for the containment test.
                String filteredSubject = filter(strippedEmailSubject);

                JqlClauseBuilder subjectBuilder = JqlQueryBuilder.newClauseBuilder().defaultAnd();

                JqlClauseBuilder queryLikeSubjectClause = buildSubjectClause(subjectBuilder, restrictedProjects, filteredSubject, openStates);

                LOG.info("unresolved issue search period: " + UNRESOLVED_ISSUE_SEARCH_PERIOD);

                // 1000L × 5,184,000 = 5,184,000,000 ms, so the cutoff is sixty days before the
                // current time.
                final Date THEN = new Date(System.currentTimeMillis() - 1000L * UNRESOLVED_ISSUE_SEARCH_PERIOD);

                // The nested sub-clause is OR-combined inside the outer AND chain, so either a
                // creation or an update after the cutoff satisfies it.
                queryLikeSubject = queryLikeSubjectClause.and().sub().defaultOr()
                        .createdAfter(THEN)
                        .updatedAfter(THEN)
                        .endsub().buildQuery();

                LOG.info("Unresolved Issue Search period is created OR updated AFTER: " + THEN.toString());

                if (queryLikeSubject != null)
                {

                    LOG.debug("JQL queryLikeSubject: " + queryLikeSubject.toString());

                    // The unlimited pager filter returns every hit in one page, so a broad subject
                    // can produce a large list for the loop below.
                    SearchResults<Issue> searchResults = fSearchService.search(remoteUser, subjectBuilder.buildQuery(), PagerFilter
                            .getUnlimitedFilter());

                    List<Issue> issues = searchResults.getResults();

                    if (!issues.isEmpty())
                    {

                        LOG.info("There are " + issues.size() + " matching issues, filtering for specific subject: " + filteredSubject);

                        for (Issue issue : issues)
                        {

                            // The containment test runs in the opposite direction to the JQL like
                            // clause: the issue summary must appear inside the stripped subject.
                            // For example, summary "Van booking" matches subject "Van booking for
                            // Friday", but summary "Van booking for Friday" does not match subject
                            // "Van booking".
                            String currentSummary = issue.getSummary();
                            LOG.debug("Search returned: [" + issue.getKey() + "] : summary: " + currentSummary);

                            LOG.debug("Searching for summary: " + filteredSubject);

                            // If the issue summary is found in the email subject
                            if (strippedEmailSubject.indexOf(currentSummary) != -1)
                            {
                                LOG.debug("Found match: [" + issue.getKey() + "] : summary: " + currentSummary);
                                subjectMatches.add(issue);
                            }
                        }

                        return subjectMatches;

                    }
                    else
                    {
                        LOG.debug("No issues matches found.");
                        return subjectMatches;
                    }

                }
                else
                {
                    String msg = "The Email Subject [" + filteredSubject
                            + "] seemed to break during JQL formation, returning empty matches (causing new issue creation)";
                    // Logged at info level only; the caller sees the same empty list as when
                    // nothing matched.
                    LOG.info(msg);
                    return subjectMatches;
                }
            }
            catch (SearchException e)
            {
                // The exception is not rethrown, so a failed search looks the same to the caller
                // as finding nothing.
                LOG.error("Problem during search for issues: " + e.getLocalizedMessage(), e);
                return subjectMatches;
            }
        }
        else
        {
            return subjectMatches;
        }
    }


    /**
     * Identify the prefix that has been added and remove it.
     * @param strippedEmailSubject
     * @return
     */
    private String removeEmailPrefix(String strippedEmailSubject) {

        // Removes one leading prefix per pass. The text before the first ": " is compared
        // case-insensitively against the reply list, then the forward list. On a match, everything
        // up to and including ": " is dropped. The loop stops on the first pass with no match, so
        // "Re: Re: Fw: x" takes three removing passes and ends at "x". A subject with no ": ", or
        // one like "Order: 42" whose leading word is in neither list, is returned unchanged.
        boolean re_matched = true;
        boolean fw_matched = true;
        String working = strippedEmailSubject;

        do  {
            // Reset at the start of each pass so the loop condition reflects only this pass.
            re_matched = false; // Assume not matched now
            fw_matched = false; // Assume not matched now
            // Check in turn for any RE: or FW: abbreviations
            int idx =  working.indexOf(": ");
            if(idx != -1) {

                // pull out a substring up until the first ": " found
                String str  = working.substring(0, idx);

                // Check if it's one of the RE:
                for (int i=0; i <RE_EMAIL_PREFIX_ABBREVS.length; i++) {
                    // The comparison is whole-token, so "RE: x" and "re: x" match the reply list
                    // while "Reply: x" does not.
                    if (str.equalsIgnoreCase(RE_EMAIL_PREFIX_ABBREVS[i])) {
                        re_matched=true;
                        working = working.substring(idx+2);
                        break;
                    }
                }
                // Check if it's one of the FW:
                if (!re_matched) {
                    for (int i=0; i <FW_EMAIL_PREFIX_ABBREVS.length; i++) {
                        if (str.equalsIgnoreCase(FW_EMAIL_PREFIX_ABBREVS[i])) {
                            fw_matched=true;
                            working = working.substring(idx+2);
                            break;
                        }
                    }
                }

            }

            // Logged on every pass, including the final pass that removed nothing.
            LOG.info("Removed a [ Re: or Fw: ] prefix: " + working);
        } while (re_matched || fw_matched);  // loop until no more prefixes

        // Comparing lengths is enough because the working string only ever loses characters from
        // the front.
        if(working.length() != strippedEmailSubject.length()) {
            LOG.info("A replacement has occurred");
        } else {
            LOG.info("No replacement occurred");
        }
        return working;
    }


    /**
     * Build the JQL clause
     *
     * @param builder
     * @param projectList
     * @param filteredSubject
     * @param openStates
     * @return
     */
    private JqlClauseBuilder buildSubjectClause(final JqlClauseBuilder builder, final String[] projectList, final String filteredSubject,
            final String[] openStates) {

        JqlClauseBuilder queryLikeSubjectClause = null;

        // A null or empty project list drops the project restriction, so the search spans all
        // projects.
        if (projectList != null && projectList.length > 0)
        {
            // defaultAnd joins the three conditions, giving project in (...) AND summary ~ subject
            // AND status in (openStates).
            queryLikeSubjectClause = builder.defaultAnd().project().in(projectList).summary().like(filteredSubject).status().in(openStates);
        }
        else
        {
            // Regardless of project
            queryLikeSubjectClause = builder.defaultAnd().summary().like(filteredSubject).status().in(openStates);
        }

        return queryLikeSubjectClause;
    }

    /**
     * Replaces any special jql reserved character in summary with escape sequence and returns new modified summary.
     *
     * @param inputSearchSummary
     * @return
     */
    private static String filter(final String inputSearchSummary) {

        // Each character in this set is prefixed with a single backslash; every other character
        // passes through unchanged. For example, "Hi! 50% off" becomes "Hi\! 50\% off".
        char[] reservedChars = { '!', '+', '.', ',', ';', '?', '|', '\'', '*', '/', '%', '^', '$', '#', '@' };

        StringBuilder buff = new StringBuilder();

        char[] chars = inputSearchSummary.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            char currentChar = chars[i];

            for (char aChar : reservedChars)
            {
                if (currentChar == aChar)
                {
                    buff.append("\\");
                    // Leaves the inner search once a match is found, so exactly one backslash is
                    // written before the character.
                    break;
                }
            }
            buff.append(currentChar);

        }
        String escaped = buff.toString();
        LOG.debug("In: " + inputSearchSummary);
        LOG.debug("Out: " + escaped);
        return escaped;
    }
}
