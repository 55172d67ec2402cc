/*
 * Finds existing open issues that an incoming monitoring notification duplicates, where the two
 * subjects differ only in notification type or state phrase. getMatches picks the first phrase set
 * with a phrase in the subject and escapes the subject. It then builds two JQL queries: a narrow
 * one that ORs one summary-like clause per phrase, and a wide one covering every issue in the
 * project that is neither Resolved nor Closed. Either query can be limited to a time window, and
 * the wide one runs only when the narrow one finds nothing. Each hit is kept only if
 * isSubjectPhraseSetMatch rebuilds the exact subject from its summary.
 */
package com.rentavan.jira.emh.processor.jql;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.opensymphony.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NagiosDuplicateIssueQuery
{
  private final static Logger LOG = Logger.getLogger(NagiosDuplicateIssueQuery.class);
  private final static String SP_WARNING_SP = " WARNING ";
  private final static String SP_CRITICAL_SP = " CRITICAL ";
  private final static String SP_OK_SP = " OK ";
  private final static String RESOLVED = "Resolved";
  private final static String CLOSED = "Closed";

  private Project fProject;
  private String fSearchSummary;
  /**
   * getMatches multiplies this by 1000 to get milliseconds; -1 turns the time window off.
   */
  private long fUnresolvedIssueSearchPeriod;
  private SearchProvider fSearchProvider;
  private User fReporter;
  /**
   * Only the values of this map are read, in the map's iteration order.
   */
  private Map<String, String[]> fPhraseSets;
  private List<String> fNotificationTypes;

  public NagiosDuplicateIssueQuery(Map<String, String[]> nagiosPhraseSets, List<String> notificationTypes, User reporter, Project project,
      String issueTitle, long unresolvedIssueSearchPeriod)
  {
    fPhraseSets = nagiosPhraseSets;
    fNotificationTypes = notificationTypes;
    fProject = project;
    fSearchSummary = issueTitle;
    fUnresolvedIssueSearchPeriod = unresolvedIssueSearchPeriod;
    fSearchProvider = ComponentManager.getInstance().getSearchProvider();
    fReporter = reporter;
  }

  public List<Issue> getMatches() throws IllegalArgumentException
  {
    List<Issue> subjectMatches = new ArrayList<Issue>();
    try
    {
      LOG.info("Millis in a day: 86400000");
      String filteredSubject = filter(fSearchSummary);
      JqlClauseBuilder subjectBuilder = JqlQueryBuilder.newClauseBuilder().defaultAnd();
      JqlClauseBuilder allBuilder = JqlQueryBuilder.newClauseBuilder().defaultAnd();
      LOG.info("Looking for unresolved issues in project [" + fProject.getKey() + "] created within last [" + (fUnresolvedIssueSearchPeriod / 3600000L)
          + "hours], subject=" + fSearchSummary);

      // The subject must contain a phrase from one of the sets. Otherwise IllegalArgumentException
      // is thrown before any search and is not caught here.
      String[] phraseSet = getApplicablePhraseSet(fSearchSummary);
      if (phraseSet == null) throw new IllegalArgumentException("No matching Phrase Set could be found for email with subject [" + fSearchSummary
          + "], its not a Nagios email, or the FieldProcessor is not setup correctly yet");

      JqlClauseBuilder queryLikeSubjectClause = buildSubjectClause(subjectBuilder, phraseSet, filteredSubject);
      // The wide query keeps the project and status limits but has no summary condition.
      JqlClauseBuilder queryAllOpenClause =
          allBuilder.defaultAnd().project(fProject.getKey()).sub().status().notEq(RESOLVED).and().status().notEq(CLOSED).endsub();
      Query queryLikeSubject = null;
      Query queryAllOpen = null;

      if (fUnresolvedIssueSearchPeriod != -1)
      {
        // 86400 puts the cutoff one day before now; an issue qualifies if it was created or
        // updated after the cutoff.
        Date THEN = new Date(System.currentTimeMillis() - (fUnresolvedIssueSearchPeriod * 1000));
        queryLikeSubject = queryLikeSubjectClause.and().sub().defaultOr().createdAfter(THEN).updatedAfter(THEN).endsub().buildQuery();
        queryAllOpen = queryAllOpenClause.and().sub().defaultOr().createdAfter(THEN).updatedAfter(THEN).endsub().buildQuery();
      } else
      {
        queryLikeSubject = queryLikeSubjectClause.buildQuery();
        queryAllOpen = queryAllOpenClause.buildQuery();
      }

      if (queryLikeSubject == null || queryAllOpen == null)
      {
        String msg = "The Nagios notification [" + fSearchSummary + "] didnt match what was expected, and cant be parsed.";
        LOG.warn(msg);
        throw new IllegalArgumentException(msg);
      }
      LOG.info("JQL queryLikeSubject: " + queryLikeSubject.toString());
      LOG.info("JQL queryAllOpen: " + queryAllOpen.toString());

      // and finally run the search via queryLikeSubject to get results
      SearchResults searchResults = fSearchProvider.search(queryLikeSubject, fReporter, PagerFilter.getUnlimitedFilter());
      List<Issue> issues = searchResults.getIssues();

      // if no issues are returned by narrow search query, repeat the query widened by
      // removing subject parsing
      if (issues.size() == 0)
      {
        LOG.info("Search via queryLikeSubject returned nothing, widening search scope for all unresolved isues in project");
        searchResults = fSearchProvider.search(queryAllOpen, fReporter, PagerFilter.getUnlimitedFilter());
        issues = searchResults.getIssues();
        LOG.info("and found: " + issues.size());
      }

      // Take results and filter for exact phrase set matches
      if (issues.size() > 0)
      {
        LOG.info("There are " + issues.size() + " matching issues, filtering for specific subject: " + fSearchSummary);
        for (Issue issue : issues)
        {
          String currentSummary = issue.getSummary();
          LOG.info("Search returned: [" + issue.getKey() + "] : summary: " + currentSummary);

          LOG.info("Checking for " + fSearchSummary);
          // The raw subject is used here, not the escaped one, because the check is exact string
          // equality.
          if (isSubjectPhraseSetMatch(phraseSet, fNotificationTypes, fSearchSummary, currentSummary))
          {
            LOG.info("Found x match: [" + issue.getKey() + "] : summary: " + currentSummary);
            subjectMatches.add(issue);
          }
        }
      } else
      {
        LOG.info("No issues matches found.");
      }
    } catch (SearchException e)
    {
      // No match is added until both searches succeed, so a failed search leaves getMatches
      // returning an empty list.
      e.printStackTrace();
    }

    return subjectMatches;
  }

  /**
   * Example: with types PROBLEM and RECOVERY and phrases WARNING, CRITICAL and OK, the summary
   * 'PROBLEM web CRITICAL' becomes '__REPLACETYPE__ web __REPLACESTATE__'. Filling that template
   * with RECOVERY and OK equals the subject 'RECOVERY web OK', so the method returns true. The
   * comparison is case-sensitive.
   */
  public static boolean isSubjectPhraseSetMatch(String[] phraseSet, List<String> notificationTypes, String searchSummary, String currentSummary)
  {
    boolean match = false;
    String replacedStr1 = null;

    String REPLACE_TYPE = "__REPLACETYPE__";
    String REPLACE_STATE = "__REPLACESTATE__";

    // find out the notification type string inside the issue summary:  e.g. " PROBLEM "
    // so it can be masked out with 'notification_type'
    String notificationType;
    Iterator<String> iterator = notificationTypes.iterator();
    while (iterator.hasNext())
    {
      notificationType = iterator.next();
      if (currentSummary.indexOf(notificationType) != -1)
      {
        // Only the first listed type found is masked, and replaceFirst reads the type as a regular
        // expression.
        replacedStr1 = currentSummary.replaceFirst(notificationType, REPLACE_TYPE);
        break;
      }
    }
    // a summary without any notification type can't match
    if (replacedStr1 == null)
    {
      return false;
    }
    // now check each phrase element in the set, against the subject
    for (int i = 0; i < phraseSet.length; i++)
    {
      // The phrase is looked for in the original summary but masked in the template. If the
      // summary has no phrase, the template has no state placeholder, so only the type can vary.
      if (currentSummary.indexOf(phraseSet[i]) != -1)
      {
        replacedStr1 = replacedStr1.replaceFirst(phraseSet[i], REPLACE_STATE);
        break;
      }
    }
    LOG.debug("Using nagio subject with replacements: " + replacedStr1);

    // replace notification_type and state within this 'like' format template
    // with an iteration of notification_type
    for (Iterator<String> iterator1 = notificationTypes.iterator(); iterator1.hasNext();)
    {
      // Every type is tried against every phrase, and the loops stop at the first exact equality.
      notificationType = iterator1.next();
      String loopTestStr = replacedStr1.replaceFirst(REPLACE_TYPE, notificationType);
      if (loopTestStr != null)
      {
        for (int i = 0; i < phraseSet.length; i++)
        {
          String replacedStr = loopTestStr.replaceFirst(REPLACE_STATE, phraseSet[i]);
          if (replacedStr.equals(searchSummary))
          {
            LOG.info("Exact match: " + replacedStr);
            match = true;
            break;
          } else
          {
            LOG.debug("No match: " + replacedStr + " != " + searchSummary);
          }
        }
      }
      if (match) break;
    }
    return match;
  }

  /**
   * Masks the first phrase found, then ORs one summary clause per phrase, within the project and
   * excluding Resolved and Closed. "PROBLEM web CRITICAL" with {WARNING, CRITICAL, OK} yields clauses ending
   * in WARNING, CRITICAL and OK. If the subject holds no phrase, all clauses are identical.
   */
  private JqlClauseBuilder buildSubjectClause(JqlClauseBuilder builder, String[] phraseSet, String filteredSubject)
  {
    JqlClauseBuilder queryLikeSubjectClause;

    // mask the first phrase found in the subject, so each phrase of the set can be substituted in
    for (int i = 0; i < phraseSet.length; i++)
    {
      if (filteredSubject.indexOf(phraseSet[i]) != -1)
      {
        filteredSubject = filteredSubject.replaceFirst(phraseSet[i], "__REPLACEME__");
        break;
      }
    }

    // The builder's default AND joins the project and status conditions. sub().defaultOr() opens a
    // group in which each summary clause added below is ORed.
    queryLikeSubjectClause = builder.project(fProject.getKey()).status().notEq(RESOLVED).status().notEq(CLOSED).sub().defaultOr();
    String[] str = new String[phraseSet.length];
    for (int i = 0; i < phraseSet.length; i++)
    {
      String searchStr = filteredSubject.replaceAll("__REPLACEME__", phraseSet[i]);
      queryLikeSubjectClause = queryLikeSubjectClause.summary().like(searchStr);
    }
    queryLikeSubjectClause = queryLikeSubjectClause.endsub();
    return queryLikeSubjectClause;
  }

  /**
   * Puts a backslash before each listed character so the subject can go into JQL summary-like
   * clauses. For example, 'load 5.0%' becomes 'load 5\.0\%', and other characters pass through
   * unchanged.
   */
  private String filter(String searchSummary)
  {
    //+ . , ; ? | ' * / % ^ $ # @
    char[] reservedChars = new char[] { '+', '.', ',', ';', '?', '|', '\'', '*', '/', '%', '^', '$', '#', '@' };
    StringBuffer buff = new StringBuffer();
    char[] chars = searchSummary.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      char currentChar = chars[i];
      for (char aChar : reservedChars)
      {
        if (currentChar == aChar)
        {
          buff.append("\\");
          break;
        }
      }
      buff.append(currentChar);
    }
    String escaped = buff.toString();
    LOG.info("In: " + searchSummary);
    LOG.info("Out: " + escaped);

    return escaped;
  }

  /**
   * Returns the first set, in the map's iteration order, that has any phrase contained in the
   * subject, or null if none does. When sets overlap, that order decides which one wins.
   */
  private String[] getApplicablePhraseSet(String searchSummary)
  {
    String[] match = null;
    String[] phraseSet;
    for (Iterator<?> iterator = fPhraseSets.values().iterator(); iterator.hasNext();)
    {
      phraseSet = (String[]) iterator.next();
      for (int i = 0; i < phraseSet.length; i++)
      {
        if (searchSummary.indexOf(phraseSet[i]) != -1)
        {
          match = phraseSet;
          break;
        }
      }
      if (match != null)
      {
        return match;
      }
    }
    return match;
  }
}
