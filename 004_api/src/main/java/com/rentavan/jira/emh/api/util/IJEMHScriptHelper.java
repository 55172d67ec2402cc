package com.rentavan.jira.emh.api.util;

import com.atlassian.jira.issue.Issue;

/**
 * The threshold is in whole minutes, so a 90-second window must be given as 1 or 2.
 */
public interface IJEMHScriptHelper {
	/**
	 * @return true if an attachment was added to the issue within the given number of minutes
	 */
	boolean isAnyAttachmentAddedWithin(Issue localIssue, int durationThresholdInMinutes);
}
