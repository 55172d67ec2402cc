package com.rentavan.jira.emh.api;

import com.atlassian.jira.issue.Issue;

import java.util.List;
import java.util.Map;

/**
 * Simplifies referencing the various methods required
 * to identify associated issues.
 */
public interface IJEMHThreadMatchUtils {

	/**
	 * The unfiltered and filtered lookups take the same arguments: a message id and lookBackCF.
	 */
	public List<Issue> getUnfilteredAssociatedIssuesFromExternalId(String messageId, String lookBackCF);

	/**
	 * Overload adding alreadyFound, an int supplied by the caller. The two-argument form above
	 * omits it.
	 */
	public List<Issue> getUnfilteredAssociatedIssuesFromExternalId(String messageId, String lookBackCF,
			int alreadyFound);

	public List<Issue> getFilteredAssociatedIssuesFromExternalId(String messageId, String lookBackCF);

	public List<Issue> getFilteredAssociatedIssuesFromExternalId(String messageId, String lookBackCF, 
			int alreadyFound);

	/**
	 * @see IJEMHDataTypes.ThreadMatchLimitType
	 * @param currentMapList
	 * @param source
	 * @return List&lt;Map&lt;String,Object&gt;&gt;
	 */
	public List<Map<String, Object>> resolveUnfilteredIssueAssociationByMessageIdForAdditionalResultMaps(
			List<Map<String, Object>> currentMapList, String source);

	/**
	 * Single-map counterpart of the list-based method above. It takes one result map and source,
	 * and returns one map.
	 */
	public Map<String, Object> resolveUnfilteredIssueAssociationByMessageIdForResultMap(
			Map<String, Object> currentResultMap, String source);

	/**
	 * Filtering version of the unfiltered method with the same name
	 * 
	 * @param currentMapList
	 * @param source
	 * @return Filtered results
	 */
	public List<Map<String, Object>> resolveFilteredIssueAssociationByMessageIdForAdditionalResultMaps(
			List<Map<String, Object>> currentMapList, String source);

	/**
	 * Filtering version of the unfiltered method with the same name
	 * 
	 * @param currentResultMap
	 * @param source
	 * @return Filtered results
	 */
	public Map<String, Object> resolveFilteredIssueAssociationByMessageIdForResultMap(
			Map<String, Object> currentResultMap, String source);

}
