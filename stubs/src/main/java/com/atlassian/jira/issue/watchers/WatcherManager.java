/* Host stand-in (stubs/): Jira's WatcherManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.watchers;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface WatcherManager
{
	Collection<String> getWatcherUserKeys(Issue issue);

	boolean isWatching(ApplicationUser user, Issue issue);

	void startWatching(ApplicationUser user, Issue issue);

	void stopWatching(ApplicationUser user, Issue issue);

	List<String> getCurrentWatcherUsernames(Issue issue);

	List<ApplicationUser> getWatchers(Issue issue, Locale userLocale);
}
