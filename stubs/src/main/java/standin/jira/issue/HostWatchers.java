/* Stand-in host (stubs/): Jira's watchers and votes of issues, in memory, by user key. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.vote.VoteManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.user.ApplicationUser;

public class HostWatchers implements WatcherManager, VoteManager
{
	private final Map<Long, Set<String>> fWatchers = new ConcurrentHashMap<>();
	private final Map<Long, Set<String>> fVoters = new ConcurrentHashMap<>();

	private static Set<String> of(Map<Long, Set<String>> users, Issue issue)
	{
		if (issue.getId() == null)
		{
			return new LinkedHashSet<>();
		}
		return users.computeIfAbsent(issue.getId(), id -> java.util.Collections.synchronizedSet(new LinkedHashSet<>()));
	}

	private static List<String> copy(Set<String> keys)
	{
		synchronized (keys)
		{
			return new ArrayList<>(keys);
		}
	}

	// WatcherManager

	@Override
	public Collection<String> getWatcherUserKeys(Issue issue)
	{
		return copy(of(fWatchers, issue));
	}

	@Override
	public boolean isWatching(ApplicationUser user, Issue issue)
	{
		return user != null && of(fWatchers, issue).contains(user.getKey());
	}

	@Override
	public void startWatching(ApplicationUser user, Issue issue)
	{
		if (user != null)
		{
			of(fWatchers, issue).add(user.getKey());
		}
	}

	@Override
	public void stopWatching(ApplicationUser user, Issue issue)
	{
		if (user != null)
		{
			of(fWatchers, issue).remove(user.getKey());
		}
	}

	@Override
	public List<String> getCurrentWatcherUsernames(Issue issue)
	{
		List<String> ret = new ArrayList<>();
		for (ApplicationUser user : getWatchers(issue, Locale.getDefault()))
		{
			ret.add(user.getName());
		}
		return ret;
	}

	/** The users watching the issue, by display name. */
	@Override
	public List<ApplicationUser> getWatchers(Issue issue, Locale userLocale)
	{
		List<ApplicationUser> ret = new ArrayList<>();
		for (String key : copy(of(fWatchers, issue)))
		{
			ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(key);
			if (user != null)
			{
				ret.add(user);
			}
		}
		// The userLocale argument is ignored here: watchers are sorted by display name
		// case-insensitively, where Jira sorts them with a comparator for the given locale.
		ret.sort(Comparator.comparing(ApplicationUser::getDisplayName, String.CASE_INSENSITIVE_ORDER));
		return ret;
	}

	// VoteManager

	@Override
	public boolean hasVoted(ApplicationUser user, Issue issue)
	{
		return user != null && of(fVoters, issue).contains(user.getKey());
	}

	/** Adds the user's vote; false when there is no user or it has voted already. */
	@Override
	public boolean addVote(ApplicationUser user, Issue issue)
	{
		return user != null && of(fVoters, issue).add(user.getKey());
	}

	@Override
	public boolean removeVote(ApplicationUser user, Issue issue)
	{
		return user != null && of(fVoters, issue).remove(user.getKey());
	}
}
