/*
 * Finds existing Jira issues whose summaries describe the same Nagios object as an incoming
 * notification subject, whatever notification type or state they carry. The constructor fixes the
 * subject, phrase sets, notification types, ignored statuses, reporter, project and time window,
 * and looks up the search and JQL string services. getMatches picks the first phrase set with a
 * phrase in the subject and has buildSubjectClause turn the chopped subject into an OR group of
 * summary "like" clauses, one per type and phrase pair. It runs that query and keeps only the hits
 * that isSubjectPhraseSetMatch confirms exactly.
 */
package com.rentavan.jira.emh.module.fieldproc.jql;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.rentavan.jira.emh.api.export.beans.NagiosPhraseBean;
import com.rentavan.jira.emh.api.export.beans.NagiosPhraseSetBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * All state is set once in the constructor, so getMatches can be called repeatedly and each call
 * runs a fresh search.
 */
public class NagiosDuplicateIssueQuery {
    private static final Logger LOG = Logger.getLogger(NagiosDuplicateIssueQuery.class);
    private Project fProject;
	private String fSearchSummary;
	/**
	 * Window in seconds; -1 switches the created/updated time filter off.
	 */
	private long fUnresolvedIssueSearchPeriod;
	private ApplicationUser fReporter;
	private List<NagiosPhraseSetBean> fPhraseSets;
	private List<String> fNotificationTypes;
	/**
	 * Issues in these statuses are excluded through a status NOT IN clause.
	 */
	private String[] fIssueSearchFilterIgnoresStatuses;
	private SearchService fSearchService;
	private JqlStringSupport fJqlStringSupport;

    public NagiosDuplicateIssueQuery(List<NagiosPhraseSetBean> nagiosPhraseSets,
    								List<String> notificationTypes,
    								String [] issueSearchFilterIgnoresStatuses,
    								ApplicationUser reporter,
                                    Project project,
    								String issueTitle,
    								long unresolvedIssueSearchPeriod) {
    	fPhraseSets = nagiosPhraseSets;
    	fNotificationTypes = notificationTypes;
    	fIssueSearchFilterIgnoresStatuses = issueSearchFilterIgnoresStatuses;
        fProject = project;
    	// Trimmed once here, and this trimmed value is what phrase-set selection and the final
    	// exact comparison use.
    	fSearchSummary = issueTitle.trim();
    	fUnresolvedIssueSearchPeriod = unresolvedIssueSearchPeriod;
		// If either lookup throws, the exception is swallowed and the field stays null; getMatches
		// then returns an empty list when the search service is missing.
		try {
        	fSearchService = ComponentAccessor.getComponent(SearchService.class);
        	fJqlStringSupport = ComponentAccessor.getComponent(JqlStringSupport.class);
		} catch (Exception e) {
		}
		fReporter = reporter;
    }

    /**
     * Finds all the issues matching the subject passed in to the constructor
     * @return a list of zero or more matching issues, searched based on the same nagios object in the subject.
     * For example if a Nagios email arrives with subject like:
     * 
     * ** PROBLEM Host Alert: localhost is DOWN **
     * 
     * It will search for this state on the same object (eg. all ** Host Alert: localhost is ** states).
     */
    public List<Issue> getMatches() {
    	// Stays empty when there is no search service or the search throws SearchException;
    	// IllegalArgumentException is not caught and reaches the caller.
    	List<Issue> subjectMatches = new ArrayList<Issue>();
		try {
			if (fSearchService != null) {
				// The chopped form feeds only the like clauses, while phrase-set selection below
				// uses the full summary.
				String filteredSubject = chop(fSearchSummary);
				JqlClauseBuilder subjectBuilder = JqlQueryBuilder.newClauseBuilder().defaultAnd();
				NagiosPhraseSetBean phraseSet = getApplicablePhraseSet(fSearchSummary);
				if (phraseSet == null) {
					throw new IllegalArgumentException("No matching Phrase Set could be found for email with subject [" + fSearchSummary + "], its not a Nagios email, or the FieldProcessor is not setup correctly yet");
				}
				JqlClauseBuilder queryLikeSubjectClause = 
						buildSubjectClause(subjectBuilder, phraseSet, filteredSubject);
				
				Query queryLikeSubject = null;
				if (fUnresolvedIssueSearchPeriod != -1) {
					LOG.info("unresolved issue search period: [" + fUnresolvedIssueSearchPeriod + " Secs] or [" + fUnresolvedIssueSearchPeriod/60 + " mins] or [" + fUnresolvedIssueSearchPeriod/(60*60) + " hours] or or [" + fUnresolvedIssueSearchPeriod/(60*60*24) + " days]");
					// Example: a period of 3600 gives a cut-off one hour before now; the
					// multiplication is done in long, so large periods do not overflow int.
					Date THEN = new Date(System.currentTimeMillis()-(fUnresolvedIssueSearchPeriod*1000));
					// Appends AND (created after THEN OR updated after THEN) to the status,
					// project and summary clauses.
					queryLikeSubject = 
							queryLikeSubjectClause.
								and().
								sub().
									defaultOr().
									createdAfter(THEN).
									updatedAfter(THEN).endsub().buildQuery();
					LOG.info("Unresolved Issue Search period is created OR updated AFTER: " + THEN.toString());
				} else {
					LOG.info("No unresolved issue search period set, using all open issues.");
					queryLikeSubject = queryLikeSubjectClause.buildQuery();
				}
				if (queryLikeSubject == null) {
					String msg = "The Nagios notification [" + fSearchSummary + "] didnt match what was expected, and cant be parsed.";
					LOG.warn(msg);
					throw new IllegalArgumentException(msg);
				}
				LOG.debug("JQL queryLikeSubject: " + queryLikeSubject.toString());
				// Runs as the reporter through searchOverrideSecurity with an unlimited pager, so
				// all hits come back in one result list.
				SearchResults<Issue> searchResults = 
						fSearchService.searchOverrideSecurity(fReporter, queryLikeSubject,
								PagerFilter.getUnlimitedFilter());
				List<Issue> issues = searchResults.getResults();
				if (!issues.isEmpty()) {
					LOG.debug("There are " + issues.size() + " matching issues, filtering for specific subject: " + fSearchSummary);
					for (Issue issue : issues) {
						String currentSummary = issue.getSummary();
						LOG.debug("Search returned: [" + issue.getKey() + "] : summary: " + currentSummary);
						LOG.debug("Searching for summary: " + fSearchSummary);
						// A like clause is a loose text match and can return unrelated summaries,
						// so each hit is checked exactly before it is kept.
						if (isSubjectPhraseSetMatch(phraseSet, fNotificationTypes, fSearchSummary, currentSummary)) {
							LOG.debug("Found match: [" + issue.getKey() + "] : summary: " + currentSummary);
							subjectMatches.add(issue);
						}
					}
				} else {
					LOG.debug("No issue matches found (check the nagios user can _see_ the related issue!)");
				}
			}
		} catch (SearchException e) {
			LOG.error("Nagios issue search failed: " + e.getLocalizedMessage(), e);
		}
    	return subjectMatches;
    }

	/**
	 * Checks whether an issue summary describes the same Nagios object as the search summary, trying every
	 * configured notification type and every phrase of the phrase set in place of the ones found in the summary.
	 * @param phraseSet the phrase set whose phrases are the possible states
	 * @param notificationTypes the configured notification types, e.g. PROBLEM / RECOVERY
	 * @param searchSummary the summary being searched for
	 * @param currentSummary summary of an issue found during the JQL search
	 * @return true if some combination of notification type and phrase yields exactly the search summary
	 */
	public static boolean isSubjectPhraseSetMatch(NagiosPhraseSetBean phraseSet, 
			List<String> notificationTypes, 
			String searchSummary, 
			String currentSummary) {
		boolean match = false;
		String replacedStr1 = null;								// normally one loop should yield non-null
		final String REPLACE_TYPE = "__REPLACETYPE__";
		final String REPLACE_STATE = "__REPLACESTATE__";
		for (String notificationType : notificationTypes) {		// MM Summary could start with PROBLEM / RECOVERY etc.
			// Only the first configured type found anywhere in the summary is replaced, and only
			// its first occurrence; Pattern.quote makes the type match literally.
			if (currentSummary.indexOf(notificationType) != -1) {
				LOG.debug("matched on notificationType: " + notificationType);
				replacedStr1 = currentSummary.replaceFirst(Pattern.quote(notificationType), REPLACE_TYPE);
				break;
			}
		}
		// With no type found, the summary is used as is, and only the state substitution below can
		// make it match.
		if (replacedStr1 == null) {								
			LOG.warn("Subject didn't have one of the configured [fp.nagios.notificationTypes] : [" + currentSummary + "]");
			LOG.warn("Perhaps your [fp.nagios.notificationTypes] configuration option needs more values?");
			for (String notificationType : notificationTypes) {	
				LOG.warn("Failed to match on notificationType [" + notificationType + "]");
			}
			LOG.warn("Possibly there is no notificationType, continuing without replacement");
			replacedStr1 = currentSummary;
		}
		LOG.debug("Doing state replacement");
		List<NagiosPhraseBean> relatedPhrases =  phraseSet.getPhrases();
		for (NagiosPhraseBean nagiosPhraseBean : relatedPhrases) {
			String phrase = nagiosPhraseBean.getPhrase();
			// The phrase is looked for in the unmodified summary, and only the first phrase found
			// is swapped for the state placeholder.
			if (currentSummary.indexOf(phrase) != -1) {
				replacedStr1 = replacedStr1.replaceFirst(Pattern.quote(phrase), REPLACE_STATE);
				break;
			}
		}
		LOG.debug("Using Nagios subject with replacements: " + replacedStr1);
		// Example: search "** PROBLEM Host Alert: localhost is DOWN **", current "** RECOVERY Host
		// Alert: localhost is UP **", types PROBLEM and RECOVERY, phrases DOWN and UP; the
		// template becomes "** __REPLACETYPE__ Host Alert: localhost is __REPLACESTATE__ **", and
		// PROBLEM with DOWN reproduces the search exactly.
		for (String notificationType : notificationTypes) {		
			LOG.debug("Checking for notificationType: " + notificationType);
			// When the template has no type placeholder, each pass yields the same string, so only
			// the states vary.
			String loopTestStr = replacedStr1.replaceFirst(REPLACE_TYPE, notificationType);
			if (loopTestStr != null) {
				LOG.info("Working with: " + loopTestStr);
				for (Iterator<NagiosPhraseBean> phraseIterator = relatedPhrases.iterator(); phraseIterator.hasNext();) {
					NagiosPhraseBean aPhrase = phraseIterator.next();
					LOG.debug("Checking for state: '" + aPhrase.getPhrase() + "'");
					String replacedStr = loopTestStr.replaceFirst(REPLACE_STATE, aPhrase.getPhrase());
					if (replacedStr.equals(searchSummary)) {
						LOG.debug("Exact match: " + replacedStr);
						match = true;
						break;
					} else {
						LOG.debug("Failed to match search: " + searchSummary);
						LOG.debug("Non-match replacedStr : " + replacedStr);
					}
				}
			}
			if (match) {
				break;
			} else {
				LOG.debug("No match with summary:" + currentSummary);
			}
		}
		return match;
	}

	/**
	 * We need to match issues with the same issue as the subject, for example all ** Host Alert: localhost is ** issues (so we use 'like')
	 * @param builder the clause builder to extend
	 * @param phraseSet the phrase set whose phrases are substituted into the subject
	 * @param filteredSubject the chopped subject
	 * @return the builder with the status, project and summary clauses added
	 */
	private JqlClauseBuilder buildSubjectClause(JqlClauseBuilder builder,
			NagiosPhraseSetBean phraseSet, String filteredSubject) {
		JqlClauseBuilder queryLikeSubjectClause = null;
		// Status and project restrictions are ANDed in front of the summary group.
		queryLikeSubjectClause = builder.status().notIn(fIssueSearchFilterIgnoresStatuses).and();
        if (fProject != null) {
            queryLikeSubjectClause.project(fProject.getKey()).and();
        }
		// Opens a sub-clause whose members are ORed, one per generated like value.
		queryLikeSubjectClause = queryLikeSubjectClause.sub().defaultOr();
		List<NagiosPhraseBean> relatedPhrases =  phraseSet.getPhrases();
		List<String> likes = new ArrayList<String>();
		for (NagiosPhraseBean aPhraseSet : relatedPhrases) {
			String phrase = aPhraseSet.getPhrase();
			// Only the first phrase of the set found in the chopped subject becomes the
			// placeholder.
			if (filteredSubject.indexOf(phrase) != -1) {
				filteredSubject = filteredSubject.replaceFirst(Pattern.quote(phrase), "__REPLACEME__");
				break;
			}
		}
		String notificationType = null;
		// The type must start the chopped subject; chop has already removed the leading "** ", so
		// "PROBLEM Host..." qualifies.
		for (String aNotificationType : fNotificationTypes) {
			if (filteredSubject.startsWith(aNotificationType)) {
				notificationType = aNotificationType;
				break;
			}
		}
		for (NagiosPhraseBean aPhraseSet : relatedPhrases) {
			String searchStr = null;
			String aPhrase = aPhraseSet.getPhrase();
			if (aPhrase == null) {
				continue;
			}
			// If no phrase was found, each pass produces the same unchanged subject, giving
			// duplicate like values.
			if (filteredSubject.indexOf("__REPLACEME__") != -1) {
				searchStr = filteredSubject.replaceAll("__REPLACEME__", aPhrase);
			} else {
				searchStr = filteredSubject;
			}
			if (searchStr != null) {
				// Encoding happens before the type swap, so the swap runs on the JQL-encoded
				// string. Example: "PROBLEM Host Alert: localhost is DOWN" with phrases DOWN and
				// UP and types PROBLEM and RECOVERY yields four likes.
				searchStr = fJqlStringSupport.encodeValue(searchStr);
				if (notificationType != null) {
					for (Iterator<String> ntIterator = fNotificationTypes.iterator(); ntIterator.hasNext();) {
						String aNotificationType = ntIterator.next();
						likes.add(searchStr.replaceFirst(notificationType, aNotificationType));
					}
				} else {
					// Nothing is added for this phrase, so with no type the OR group stays empty.
					LOG.error("No notification type could be determined (likely will not be able to associate a closure), expected for example, PROBLEM, RECOVERY, as first term in subject: " + filteredSubject);
				}
			}
		}
		for (String aLike : likes) {
			queryLikeSubjectClause = queryLikeSubjectClause.summary().like(aLike);
		}
		queryLikeSubjectClause = queryLikeSubjectClause.endsub();
		return queryLikeSubjectClause;
	}
	
	/**
	 * Example: "** PROBLEM Host Alert: localhost is DOWN **" loses everything up to the first "**
	 * ", then the trailing "**", then any literal "[*]", and is trimmed to "PROBLEM Host Alert:
	 * localhost is DOWN".
	 */
	private static String chop(String subject) {
		String chopped = subject;
		int idx = chopped.indexOf("** ");
		if (idx != -1) {
			chopped = chopped.substring(idx+3);
		}
		for (; chopped.endsWith("**");) {
			chopped = chopped.substring(0, chopped.length()-2);
		}
		chopped = chopped.replace("[*]", "");
		chopped = chopped.trim();
		return chopped;
	}
	
	/**
	 * Returns the first set, in list order, that has any phrase contained in the summary; sets
	 * with a null phrase list are skipped, and null is returned when nothing matches.
	 */
	private NagiosPhraseSetBean getApplicablePhraseSet(String searchSummary) {
		NagiosPhraseSetBean match = null;
		for (Iterator<NagiosPhraseSetBean> iterator = fPhraseSets.iterator(); iterator.hasNext();) {
			NagiosPhraseSetBean aPhraseSet = iterator.next();
			List<NagiosPhraseBean> phraseSetValue = aPhraseSet.getPhrases();
			if (phraseSetValue == null) {
				continue;
			}
			for (NagiosPhraseBean nagiosPhraseBean : phraseSetValue) {
				String phrase = nagiosPhraseBean.getPhrase();
				if (searchSummary.indexOf(phrase) != -1) {
					match = aPhraseSet;
					break;
				} 
			}
			if (match != null) {
				break;
			}
		}
		return match;
	}

}
