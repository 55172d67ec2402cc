/* Host stand-in (stubs/): Jira's VoteManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.vote;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface VoteManager
{
	boolean hasVoted(ApplicationUser user, Issue issue);

	boolean addVote(ApplicationUser user, Issue issue);

	boolean removeVote(ApplicationUser user, Issue issue);
}
