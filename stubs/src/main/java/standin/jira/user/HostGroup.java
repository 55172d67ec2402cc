/* Stand-in host (stubs/): a group of the host's in-memory user directory, as the user directory's (Crowd's) Group; names are unique ignoring case. */
package standin.jira.user;

import java.util.Locale;

import com.atlassian.crowd.embedded.api.Group;

public final class HostGroup implements Group
{
	private final String fName;

	HostGroup(String name)
	{
		fName = name;
	}

	static String keyOf(String name)
	{
		return name == null ? null : name.trim().toLowerCase(Locale.ENGLISH);
	}

	@Override
	public String getName()
	{
		return fName;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Group && keyOf(fName).equals(keyOf(((Group) other).getName()));
	}

	@Override
	public int hashCode()
	{
		return keyOf(fName).hashCode();
	}

	@Override
	public String toString()
	{
		return fName;
	}
}
