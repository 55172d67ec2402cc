/* Host stand-in (stubs/): Jira's MentionFinder; only the members this plug-in calls. */
package com.atlassian.jira.mention;

public interface MentionFinder
{
	/**
	 * The names of the users that the text mentions ([~name]).
	 */
	Iterable<String> getMentionedUsernames(String content);
}
