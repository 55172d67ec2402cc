/* Stand-in host (stubs/): a user of the host's in-memory user directory, as Jira's ApplicationUser: name, key, display name, email address, directory. */
package standin.jira.user;

import java.util.Locale;

import com.atlassian.jira.user.ApplicationUser;

public final class HostUser implements ApplicationUser
{
	private final long fId;
	private final String fName;
	private final String fDisplayName;
	private final String fEmailAddress;
	private final long fDirectoryId;

	HostUser(long id, String name, String displayName, String emailAddress, long directoryId)
	{
		fId = id;
		fName = name;
		fDisplayName = displayName;
		fEmailAddress = emailAddress;
		fDirectoryId = directoryId;
	}

	/** The key of a user name: user names are unique ignoring case, and the key is the name in lower case. */
	static String keyOf(String name)
	{
		return name == null ? null : name.trim().toLowerCase(Locale.ENGLISH);
	}

	public long getId()
	{
		return fId;
	}

	@Override
	public String getKey()
	{
		return keyOf(fName);
	}

	@Override
	public String getName()
	{
		return fName;
	}

	@Override
	public String getUsername()
	{
		return fName;
	}

	@Override
	public String getDisplayName()
	{
		return fDisplayName;
	}

	@Override
	public String getEmailAddress()
	{
		return fEmailAddress;
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public long getDirectoryId()
	{
		return fDirectoryId;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof ApplicationUser && getKey().equals(((ApplicationUser) other).getKey());
	}

	@Override
	public int hashCode()
	{
		return getKey().hashCode();
	}

	@Override
	public String toString()
	{
		return fName + "(" + getKey() + ")";
	}
}
