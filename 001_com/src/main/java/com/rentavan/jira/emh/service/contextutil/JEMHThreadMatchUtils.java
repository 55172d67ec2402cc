/*
 * Links an inbound mail message to existing issues by searching one custom field. The value
 * searched is either an external id passed in by the caller or a hashed Message-Id, In-Reply-To or
 * References header value. Public entry points delegate to two private paths,
 * getListOfAssociatedIssuesViaExternalID and resolveIssueAssociationForResultMap. Both build a JQL
 * clause and pass it to getFilteredMatchingIssues, which searches as the configured privileged
 * user in created-ascending order and can narrow the results by issue-key regexps and the
 * thread-match limit type. State comes from the field processor context at construction, and
 * outcomes go to the debug log and to the inbound report under "Thread Matching".
 */
package com.rentavan.jira.emh.service.contextutil;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHThreadMatchUtils;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.JEMHasher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class JEMHThreadMatchUtils implements IJEMHThreadMatchUtils {
	private static final Logger LOG = Logger.getLogger(JEMHThreadMatchUtils.class);

	private final IssueManager fIssueManager;
	/**
	 * Source of the Message-Id, In-Reply-To and References headers read during association; it is
	 * null only when the no-argument constructor was used.
	 */
	private final Message fMessage;
	private final IJEMHRuntimeConfig fConfig;
	private final IJEMHInboundReport fReport;
	/**
	 * Guard checked first by the private paths and the list-based resolve methods; while false, no
	 * search runs and inputs come back unchanged or as an empty list.
	 */
	private boolean fInitialised = false;

	/**
	 * Constructor for JEMHThreadMatchUtils
	 * 
	 * @param fieldProcContext - the extended field processor context
	 */
	public JEMHThreadMatchUtils(IJEMHFieldProcessorContext fieldProcContext) {

		// The issue manager comes from the component accessor rather than the context, and is used
		// only to load an issue whose key is already in a result map.
		fIssueManager = ComponentAccessor.getIssueManager();
		fMessage = fieldProcContext.getMessage();
		fConfig = fieldProcContext.getConfig();
		fReport = fieldProcContext.getReport();

		// Set only after every collaborator is assigned, so the guarded paths never see a null
		// message, config or report from this constructor.
		fInitialised = true;
	}

	/**
	 * Constructor for JEMHThreadMatchUtils
	 * 
	 * This class has not been initialised and will not be able to retrieve stored fieldProcContext
	 */
	public JEMHThreadMatchUtils() {
		// All collaborators stay null and fInitialised stays false, so every guarded method skips
		// its search and does not dereference these fields.
		fIssueManager = null;
		fMessage = null;
		fConfig = null;
		fReport = null;
	}

	@Override
	public List<Issue> getFilteredAssociatedIssuesFromExternalId(String externalIDField,
			String externalId) {
		// Delegates with a default limit of 10 issues; the three-argument form clamps any limit
		// outside 1 to 50.
		return getFilteredAssociatedIssuesFromExternalId(externalIDField, externalId, 10);
	}

	@Override
	public List<Issue> getFilteredAssociatedIssuesFromExternalId(String externalIDField,
			String externalId, int issueCount) {
		// true applies the issue-key regexp and thread-match limit filters to the raw search hits.
		return getListOfAssociatedIssuesViaExternalID(externalIDField, externalId, issueCount,
				true);
	}

	@Override
	public List<Issue> getUnfilteredAssociatedIssuesFromExternalId(String externalIDField,
			String externalId) {
		return getUnfilteredAssociatedIssuesFromExternalId(externalIDField, externalId, 10);
	}

	@Override
	public List<Issue> getUnfilteredAssociatedIssuesFromExternalId(String externalIDField,
			String externalId, int issueCount) {
		// false returns the raw search hits, capped only by the issue count.
		return getListOfAssociatedIssuesViaExternalID(externalIDField, externalId, issueCount,
				false);
	}

	/**
	 * Searches the given custom field with a like clause for externalId, running as the privileged
	 * user. It reports each associated issue, or reports that none were found, to the inbound
	 * report. It returns an empty list when the instance is uninitialised, when an input or the
	 * privileged user is missing, or when the field id is unknown.
	 */
	private List<Issue> getListOfAssociatedIssuesViaExternalID(String customFieldId,
			String externalId, int issueCount, boolean applyFiltering) {
		List<Issue> matchingIssues = new ArrayList<Issue>();

		if (fInitialised == true) {

			int issueMax = 10;

			// limit the search to at most 50 issues
			if (issueCount > 0 && issueCount <= 50) {
				issueMax = issueCount;
			} else {
				// Clamps the limit: for example, an issueCount of 20 stays 20, while 0, -5 or 75
				// all become 50.
				issueMax = 50;
			}

			// Kept empty so the log and report messages below still have a value when no
			// privileged user is configured.
			String privilegedUserKey = "";

			// An empty externalId counts as missing, so no search runs, the list stays empty and
			// the "did not find" message is reported.
			if (fConfig != null && fConfig.getPrivilegedUser() != null && customFieldId != null
					&& externalId != null && !externalId.isEmpty()) {
				ApplicationUser privilegedUser = fConfig.getPrivilegedUser();
				privilegedUserKey = privilegedUser.getKey();

				CustomField externalIdField = ComponentAccessor.getCustomFieldManager()
						.getCustomFieldObject(customFieldId);

				// An unknown custom field id only logs; the empty result then produces the
				// not-found report below.
				if (externalIdField != null) {
					Query query;

					JqlClauseBuilder qBuilder = JqlQueryBuilder.newClauseBuilder().defaultAnd()
							.customField(externalIdField.getIdAsLong())
							.like(externalId);

					query = qBuilder.buildQuery();
					matchingIssues = getFilteredMatchingIssues(query, privilegedUser, issueMax, applyFiltering);
				} else {
					LOG.debug("Cannot execute JQL query due to missing CustomField ["
							+ customFieldId + "]");
				}

			} else {
				LOG.debug("Cannot execute JQL query due to missing query values: Application User ["
						+ privilegedUserKey + "] External ID [" + externalId + "] Issue Max ["
						+ issueCount + "]");
			}

			// Reached on every initialised call, including when no search ran, so the report
			// always records the outcome.
			if (matchingIssues.isEmpty()) {
				String msg = "Did not find any issues when associating via External Id [" + externalId
						+ "] on Custom Field [" + customFieldId + "] as User [" + privilegedUserKey + "]";

				LOG.debug(msg);
				fReport.addMessage("Thread Matching", msg);

			} else {
				for (Issue matchingIssue : matchingIssues) {

					String msg = "Associated Issue [" + matchingIssue.getKey() + "] matched via External Id ["
							+ externalId + "] on Custom Field [" + customFieldId + "] as User [" + privilegedUserKey
							+ "]";

					LOG.debug(msg);
					fReport.addMessage("Thread Matching", msg);
				}
			}
		}

		return matchingIssues;
	}

	@Override
	public Map<String, Object> resolveUnfilteredIssueAssociationByMessageIdForResultMap(
			Map<String, Object> resultMap, String onIssueIDFieldId) {
		// false: the search hits are not filtered, and the first hit by creation date is used
		// directly.
		return resolveIssueAssociationForResultMap(resultMap, onIssueIDFieldId, false);
	}

	@Override
	public List<Map<String, Object>> resolveUnfilteredIssueAssociationByMessageIdForAdditionalResultMaps(
			List<Map<String, Object>> additionalMapList, String onIssueIDFieldId) {

		// All conditions must hold; for example, an empty list or a missing privileged user means
		// no map is touched and the same list is returned.
		if (fInitialised == true && additionalMapList != null && !additionalMapList.isEmpty()
				&& fConfig != null && fConfig.getPrivilegedUser() != null
				&& onIssueIDFieldId != null) {

			for (Map<String, Object> aResultMap : additionalMapList) {

				// The return value is ignored because each map is updated in place.
				resolveIssueAssociationForResultMap(aResultMap, onIssueIDFieldId, false);
			}
		} else {
			LOG.debug(
					"Failed to resolve issue association via script using Message ID due to missing required parameters. Class initialised ["
							+ fInitialised + "], Additional Map List ["
							+ additionalMapList + "], and Custom Field [" + onIssueIDFieldId
							+ "]");
		}

		return additionalMapList;
	}

	@Override
	public List<Map<String, Object>> resolveFilteredIssueAssociationByMessageIdForAdditionalResultMaps(
			List<Map<String, Object>> additionalMapList, String onIssueIDFieldId) {

		if (fInitialised == true && additionalMapList != null && !additionalMapList.isEmpty()
				&& fConfig != null && fConfig.getPrivilegedUser() != null
				&& onIssueIDFieldId != null) {

			for (Map<String, Object> aResultMap : additionalMapList) {

				resolveIssueAssociationForResultMap(aResultMap, onIssueIDFieldId, true);
			}
		} else {
			LOG.debug(
					"Failed to resolve issue association via script using Message ID due to missing required parameters. Class initialised ["
							+ fInitialised + "], Additional Map List ["
							+ additionalMapList + "], and Custom Field [" + onIssueIDFieldId
							+ "]");
		}

		return additionalMapList;
	}

	@Override
	public Map<String, Object> resolveFilteredIssueAssociationByMessageIdForResultMap(
			Map<String, Object> resultMap, String onIssueIDFieldId) {
		// true: the regexp and limit-type filters run before the first remaining issue is chosen.
		return resolveIssueAssociationForResultMap(resultMap, onIssueIDFieldId, true);
	}

	/**
	 * When the map has no "issueKey", the In-Reply-To hash is searched first and then each
	 * References id in order. The first hit sets "issueKey" and "_jemh_directiveDefinedIssue".
	 * Without a hit, the hashed Message-Id is stored under the field id so that later replies can
	 * find this message's issue. When "issueKey" is already present, the hash is stored only if
	 * the issue is missing or its field is empty.
	 */
	private Map<String, Object> resolveIssueAssociationForResultMap(Map<String, Object> resultMap,
			String onIssueIDFieldId, boolean applyFiltering) {

		if (fInitialised == true) {

			LOG.debug("Resolving issue association via script using Message ID");

			if (resultMap != null && fConfig != null
					&& fConfig.getPrivilegedUser() != null
					&& onIssueIDFieldId != null) {

				ApplicationUser privilegedUser = fConfig.getPrivilegedUser();

				// Only the first Message-Id value is used; a message without one leaves the map
				// unchanged.
				String messageID = getFirstHeaderValue(fMessage, "Message-Id");
				CustomField onIssueIDField = ComponentAccessor.getCustomFieldManager()
						.getCustomFieldObject(onIssueIDFieldId);

				// The same hash is applied to Message-Id and to the reply headers, so a reply's
				// In-Reply-To hash equals the value stored for the original message.
				if (messageID != null && onIssueIDField != null) {

					// Hash Message ID
					String hashedMessageId = JEMHasher
							.generateHash(messageID.getBytes(StandardCharsets.UTF_8));

					// Only search for an associated Issue if no issue key is already in the result map

					if (resultMap.containsKey("issueKey")
							== false) {
						List<Issue> matchingIssueList = new ArrayList<Issue>();

						String inReplyTo = getFirstHeaderValue(fMessage, "In-Reply-To");

						// The search is limited to a project only when "project" holds a String;
						// any other type searches all projects.
						String projectKey = (resultMap.containsKey("project")
								&& resultMap.get("project") instanceof String)
										? (String) resultMap.get("project") : null;

						// First attempt to search for associated Issue using the [In-Reply-To] header
						// If this fails, proceed to search for an associated Issue using the parent messages
						// identified using the [References] header. This is then iterated until an Issue is found.
						boolean foundMatch = false;

						// An empty In-Reply-To is skipped so that it does not trigger a search on
						// an empty hash.
						if (inReplyTo != null && !inReplyTo.isEmpty()) {

							LOG.debug(
									"Running Issue association query for [In-Reply-To] header, using Custom Field ["
											+ onIssueIDField + "] on Project [" + projectKey + "]");

							matchingIssueList = getAssociatedIssuesFromOnIssueId(privilegedUser,
									onIssueIDField,
									JEMHasher.generateHash(inReplyTo.getBytes(StandardCharsets.UTF_8)),
									projectKey, applyFiltering);

							if (!matchingIssueList.isEmpty()) {
								foundMatch = true;
							}
						}

						if (foundMatch == false) {
							// Each References header value may hold several ids separated by
							// whitespace, so it is split and each id is hashed on its own.
							List<String> references = new ArrayList<String>();

							// For example, a References value of "<a@x>  <b@y>" yields the ids
							// "<a@x>" and "<b@y>", which are searched in header order.
							for (String aHeaderValue : getHeaderValue(fMessage, "References")) {
								if (aHeaderValue != null) {
									for (String anId : aHeaderValue.trim().split("\\s+")) {
										if (!anId.isEmpty()) {
											references.add(anId);
										}
									}
								}
							}

							LOG.debug(
									"Running Issue association query for [References] header, using Custom Field ["
											+ onIssueIDField + "] on Project [" + projectKey + "]");

							if (!references.isEmpty()) {

								for (String aReference : references) {

									if (aReference != null) {

										matchingIssueList = getAssociatedIssuesFromOnIssueId(privilegedUser,
												onIssueIDField,
												JEMHasher.generateHash(
														aReference.getBytes(StandardCharsets.UTF_8)),
												projectKey, applyFiltering);

										if (!matchingIssueList.isEmpty()) {
											foundMatch = true;

											// stop at the first reference that yields a match
											break;
										}
									}
								}
							}
						}

						// When foundMatch is true, matchingIssueList is the non-empty result of
						// the query that set it, so get(0) is the earliest-created issue that
						// passed the filters.
						if (foundMatch == true) {
							// only use first found issue
							Issue firstIssue = matchingIssueList.get(0);

							// if we have more than one Issue, note the other Issues that are not associated for logging
							if (matchingIssueList.size() > 1) {
								// The extra issues are only reported; they are not linked to this
								// message.
								StringBuilder unMatchedIssueStringBuilder = new StringBuilder();

								for (int i = 1; i < matchingIssueList.size(); i++) {
									Issue anIssue = matchingIssueList.get(i);

									if (!unMatchedIssueStringBuilder.toString().isEmpty()) {
										unMatchedIssueStringBuilder.append(", ");
									}

									unMatchedIssueStringBuilder.append("[").append(anIssue.getKey()).append("]");
								}

								String msg = "Associated Issue(s) "
										+ unMatchedIssueStringBuilder.toString()
										+ " were ignored as only the first valid issue is commented on based on Creation Date.";

								LOG.debug(msg);
								fReport.addMessage("Thread Matching", msg);
							}

							// With "issueKey" set, any later call on this same map takes the
							// already-keyed branch instead of searching again.
							resultMap.put("issueKey", firstIssue.getKey());
							resultMap.put(
									"_jemh_directiveDefinedIssue",
									firstIssue);

							String msg = "Associated Issue ["
									+ firstIssue.getKey()
									+ "] found for Message ID. Message will be processed as a comment for Issue ["
									+ firstIssue.getKey() + "]";

							LOG.debug(msg);
							fReport.addMessage("Thread Matching", msg);
						} else {
							String msg = "No Associated Issue found for Message ID. Adding Message ID to Result Map";

							LOG.debug(msg);
							fReport.addMessage("Thread Matching", msg);

							// The map key is the custom field id itself, so the hash is written
							// into that field when the map is applied.
							resultMap.put(onIssueIDFieldId, hashedMessageId);
						}
					} else {
						String issueKey = (String) resultMap.get("issueKey");
						Issue relatedIssue = fIssueManager.getIssueByKeyIgnoreCase(issueKey);

						LOG.debug(
								"Issue Key already referred in Result Map. Adding Message ID to issue (if related custom field is empty)");

						// An issue that already holds a stored id keeps it; a key that matches no
						// issue still receives the hash.
						if (relatedIssue == null
								|| onIssueIDField.getValueFromIssue(relatedIssue) == null
								|| onIssueIDField.getValueFromIssue(relatedIssue).isEmpty()) {
							resultMap.put(onIssueIDFieldId, hashedMessageId);
						}
					}
				} else {
					LOG.debug(
							"Failed to resolve issue association via script using Message ID due to missing required parameters. Message ID ["
									+ messageID + "], customField [" + onIssueIDFieldId + "]");
				}
			} else {
				LOG.debug(
						"Failed to resolve issue association via script using Message ID due to missing required parameters. Message ["
								+ fMessage + "], customField [" + onIssueIDFieldId + "]");
			}
		}

		return resultMap;
	}

	/**
	 * Builds "field like hash", with a leading project clause when projectKey is non-empty. A null
	 * or empty projectKey searches every project the user can see. At most 10 hits are requested
	 * before filtering.
	 */
	private List<Issue> getAssociatedIssuesFromOnIssueId(ApplicationUser user,
			CustomField onIssueIdCustomField, String externalId, String projectKey,
			boolean applyFiltering) {
		Query query;

		JqlClauseBuilder qBuilder = null;

		// Restrict query to projectKey if set
		if (projectKey != null && !projectKey.isEmpty()) {
			qBuilder = JqlQueryBuilder.newClauseBuilder()
					.defaultAnd()
					.project(projectKey)
					.defaultAnd()
					.customField(onIssueIdCustomField.getIdAsLong())
					.like(externalId);
		} else {
			qBuilder = JqlQueryBuilder.newClauseBuilder()
					.defaultAnd()
					.customField(onIssueIdCustomField.getIdAsLong())
					.like(externalId);
		}

		query = qBuilder.buildQuery();
		JqlQueryBuilder.newOrderByBuilder(query).createdDate(SortOrder.ASC);

		// maximum number of issues to search for
		int searchMax = 10;

		return getFilteredMatchingIssues(query, user, searchMax, applyFiltering);
	}

	private List<Issue> getFilteredMatchingIssues(Query query, ApplicationUser user, int searchMax, boolean applyAssociationFilters) {
		List<Issue> finalIssues = new ArrayList<Issue>();
		List<Issue> allMatchingIssues = new ArrayList<Issue>();

		SearchResults<Issue> searchResultsObj = null;
		// The search runs as the given user, so only issues that user can see are candidates.
		SearchService searchService = ComponentAccessor
				.getComponent(SearchService.class);

		// Explicitly order query by Created ASC
		Query orderedQuery = JqlQueryBuilder.newBuilder(query).orderBy().createdDate(SortOrder.ASC).buildQuery();

		// A SearchException is logged and leaves allMatchingIssues empty, so the caller sees no
		// match rather than an exception.
		try {
			LOG.debug("Attempting to find associated Issues via query [" + orderedQuery.getWhereClause() + "]");

			// do search
			searchResultsObj = searchService.search(user, orderedQuery, PagerFilter
					.newPageAlignedFilter(0, searchMax));

			// check that we have results
			if (searchResultsObj.getResults() != null) {

				LOG.debug("Found [" + searchResultsObj.getResults().size() + "] Matching issues");
				allMatchingIssues = searchResultsObj.getResults();
			}

		} catch (SearchException se) {
			LOG.error("Issue Search failed with SearchException " + se.getLocalizedMessage(), se);
		}

		// With filtering off or no hits, the search results are returned as they are, in
		// created-ascending order.
		if (applyAssociationFilters == true && allMatchingIssues != null
				&& !allMatchingIssues.isEmpty()) {

			IJEMHDataTypes.ThreadMatchLimitType limitType = fConfig.getThreadMatchLimit();
			StringBuilder disallowedIssueStringBuilder = new StringBuilder();

			// apply filtering to comment logic
			Set<Issue> regexpMatchedIssues = new HashSet<Issue>();

			// check IssueKey RegEx Match first
			String subjectIssueKeyRegexp = fConfig.getSubjectIssueKeyRegexp();
			// For example, "ABC-.*,XYZ-.*" gives two patterns: "ABC-12" passes, while "DEF-3"
			// matches neither and is removed.
			String[] splitSubjectIssueKeyRegexp = subjectIssueKeyRegexp.split(",");

			// apply RegExp(s)
			for (String regexp : splitSubjectIssueKeyRegexp) {

				// Each comma-separated pattern must match the whole key, because matches() is
				// used. The setting must not be null when filtering is on. An issue is reported as
				// removed only when no pattern admits it.
				Pattern p = Pattern.compile(regexp);

				for (Issue issue : allMatchingIssues) {
					Matcher m = p.matcher(issue.getKey());

					if (m.matches()) {

						LOG.debug("Adding located issue [" + issue.getKey()
								+ "] to pre-filtered list as matches RegExp: "
								+ regexp);

						regexpMatchedIssues.add(issue);

					} else {
						LOG.debug("Ignoring located issue [" + issue.getKey()
								+ "]. Does not match RegExp: " + regexp);
					}
				}
			}

			// Keeps the search order, so the first remaining issue is still the earliest created.
			Set<Issue> filteredIssues = new LinkedHashSet<Issue>();

			for (Issue issue : allMatchingIssues) {
				if (regexpMatchedIssues.contains(issue)) {
					filteredIssues.add(issue);
				} else {
					if (!disallowedIssueStringBuilder.toString().isEmpty()) {
						disallowedIssueStringBuilder.append(", ");
					}

					disallowedIssueStringBuilder.append("[").append(issue.getKey())
							.append("]");
				}
			}

			// The builder is reset so that the limit-type report below lists only the issues
			// removed by that step.
			if (!disallowedIssueStringBuilder.toString().isEmpty()) {
				String msg = "Following associated issue(s) were removed due to IssueKey Regexp "
						+ disallowedIssueStringBuilder.toString();

				LOG.debug(msg);
				fReport.addMessage("Thread Matching", msg);

				disallowedIssueStringBuilder = new StringBuilder();
			}

			LOG.debug("Filtering associated issues using Association limit type ["
					+ limitType.name() + "]");

			// Each branch fills finalIssues from filteredIssues; a limit type not handled by any
			// branch leaves finalIssues empty.
			if (limitType.equals(IJEMHDataTypes.ThreadMatchLimitType.none)) {

				// The set merges issues matched by several patterns into one entry and keeps the
				// created-ascending search order.
				finalIssues.addAll(filteredIssues);

			} else if (limitType.equals(IJEMHDataTypes.ThreadMatchLimitType.open)) {

				for (Issue anIssue : filteredIssues) {

					// "Open" here means only that no resolution date is set; the resolution field
					// is not checked.
					if (anIssue.getResolutionDate() == null) {
						String msg = "Issue [" + anIssue.getKey()
								+ "] has no resolution date set and is therefore considered open";

						LOG.debug(msg);

						finalIssues.add(anIssue);
					} else {
						LOG.debug("Ignoring located issue [" + anIssue.getKey()
								+ "] has a resolution date and is considered closed");

						if (!disallowedIssueStringBuilder.toString().isEmpty()) {
							disallowedIssueStringBuilder.append(", ");
						}

						disallowedIssueStringBuilder.append("[").append(anIssue.getKey())
								.append("]");
					}
				}
			} else if (limitType
					.equals(IJEMHDataTypes.ThreadMatchLimitType.openOrResolvedInLast30days)) {

				for (Issue anIssue : filteredIssues) {

					if (anIssue.getResolutionDate() != null) {
						// resolution date defined
						Calendar c = Calendar.getInstance();
						// The cutoff is recomputed per issue as now minus 30 days. For example, an
						// issue resolved 29 days ago is kept, and one resolved 31 days ago is
						// removed.
						c.add(Calendar.DAY_OF_YEAR, -30);
						Date limitDate = c.getTime();

						if (anIssue.getResolutionDate().after(limitDate)) {

							String msg = "Issue [" + anIssue.getKey()
									+ "] has a resolution date within the last 30 days";

							LOG.debug(msg);

							finalIssues.add(anIssue);
						} else {
							LOG.debug("Ignoring located issue [" + anIssue.getKey()
									+ "] has a resolution date outside of the last 30 days");

							if (!disallowedIssueStringBuilder.toString().isEmpty()) {
								disallowedIssueStringBuilder.append(", ");
							}

							disallowedIssueStringBuilder.append("[")
									.append(anIssue.getKey())
									.append("]");
						}

					} else {
						// no resolution date
						String msg = "Issue [" + anIssue.getKey()
								+ "] has no resolution date set and is therefore considered open";

						LOG.debug(msg);

						finalIssues.add(anIssue);
					}
				}
			} else if (limitType
					.equals(IJEMHDataTypes.ThreadMatchLimitType.notWithResolutions)) {

				// Names are compared without regard to case; a null list keeps every issue.
				String[] notInResolutions = fConfig.getThreadMatchNotWithResolutions();

				for (Issue anIssue : filteredIssues) {

					boolean resolutionMatch = false;

					// If Issue is resolved, check to see if resolution matches list. If not, add to the list.
					// If Issue is not resolved, add to list.

					Resolution issueResolution = anIssue.getResolution();

					// An unresolved issue, or an empty exclusion setting, keeps the issue without
					// any comparison.
					if (issueResolution != null && notInResolutions != null) {

						for (String notInResolution : notInResolutions) {
							if (notInResolution.equalsIgnoreCase(issueResolution.getName())) {
								resolutionMatch = true;
								break;
							}
						}
						if (resolutionMatch == false) {
							LOG.debug("The issue [" + anIssue.getKey() + "] with resolution ["
									+ issueResolution + "] does not match a notWithResolutions entry");

							finalIssues.add(anIssue);
						} else {
							LOG.debug("Ignoring located issue [" + anIssue.getKey()
									+ "] as resolution  [" + issueResolution
									+ "] matches a notWithResolutions entry");

							if (!disallowedIssueStringBuilder.toString().isEmpty()) {
								disallowedIssueStringBuilder.append(", ");
							}

							disallowedIssueStringBuilder.append("[")
									.append(anIssue.getKey())
									.append("]");
						}

					} else {
						// If Issue is not resolved, add to list.
						finalIssues.add(anIssue);
					}
				}
			} else if (limitType.equals(IJEMHDataTypes.ThreadMatchLimitType.matchesJql)) {

				// A null JQL setting adds nothing, so every issue is dropped without being
				// reported as removed.
				String jqlQuery = fConfig.getThreadMatchJql();

				if (jqlQuery != null) {

					JqlQueryParser queryParser = ComponentAccessor
							.getOSGiComponentInstanceOfType(JqlQueryParser.class);

					for (Issue anIssue : filteredIssues) {

						// For example, key ABC-7 with the setting "status = Open OR x = y" gives
						// "issuekey = ABC-7 AND (status = Open OR x = y)". The parentheses stop an
						// OR in the setting from escaping the key restriction.
						String queryStr = "issuekey = " + anIssue.getKey() + " AND ("
								+ jqlQuery + ")";

						try {
							// A parse or search failure drops this issue without adding it to the
							// removed list, so it is missing from the report.
							Query parsedQuery = queryParser.parseQuery(queryStr);

							try {
								// do search
								searchResultsObj = searchService.search(user, parsedQuery,
										PagerFilter.newPageAlignedFilter(0, 1));

								// check that we have results
								if (searchResultsObj != null
										&& searchResultsObj.getResults() != null
										&& !searchResultsObj.getResults().isEmpty()) {

									// query has results, thus matches query
									LOG.debug("The issue [" + anIssue.getKey()
											+ "] matches JQL query");

									finalIssues.add(anIssue);
								} else {
									// query has no results thus does not match query, ignore
									LOG.debug("Ignoring located issue [" + anIssue.getKey()
											+ "] as issue does not match query [" + jqlQuery
											+ "]");

									if (!disallowedIssueStringBuilder.toString().isEmpty()) {
										disallowedIssueStringBuilder.append(", ");
									}

									disallowedIssueStringBuilder.append("[")
											.append(anIssue.getKey())
											.append("]");
								}
							} catch (SearchException se) {
								LOG.error("Issue Search failed with SearchException "
										+ se.getLocalizedMessage(), se);
							}
						} catch (JqlParseException jpe) {
							// Unable to parse query - log exception and continue
							LOG.warn("Exception parsing JQL query [" + queryStr + "]", jpe);
						}
					}
				}
			}

			// Reported once per call, naming the limit type that removed the listed issues.
			if (!disallowedIssueStringBuilder.toString().isEmpty()) {
				String msg = "Following associated issue(s) were removed due to Association limit type ["
						+ limitType.name() + "] " + disallowedIssueStringBuilder.toString();

				LOG.debug(msg);
				fReport.addMessage("Thread Matching", msg);
			}
		} else {
			// return all Issues
			finalIssues = allMatchingIssues;
		}

		return finalIssues;
	}

	/**
	 * Returns every value of the header in message order, or an empty list when the header is
	 * absent or cannot be read, so callers can iterate without a null check.
	 */
	private List<String> getHeaderValue(Message message, String headerName) {

		List<String> headerValues = new ArrayList<String>();

		try {
			String[] headerArray = message.getHeader(headerName);

			if (headerArray != null) {
				for (String headerVal : headerArray) {
					headerValues.add(headerVal);
				}
			}
		} catch (MessagingException me) {
			// could not retrieve the header, log as debug and return what was collected
			LOG.debug("Could not retrieve specified header [" + headerName + "]", me);
		}

		return headerValues;
	}

	/**
	 * Returns null when the header is absent or unreadable; callers treat null as "no such
	 * header".
	 */
	private String getFirstHeaderValue(Message message, String headerName) {
		String ret = null;

		List<String> headerValues = getHeaderValue(message, headerName);

		if (!headerValues.isEmpty()) {
			ret = headerValues.get(0);
		}

		return ret;
	}
}
