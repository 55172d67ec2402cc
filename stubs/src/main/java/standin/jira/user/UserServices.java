/* Stand-in host (stubs/): creates the host's in-memory user services (placeholder: written by the host services work). */
package standin.jira.user;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

public final class UserServices
{
	private UserServices()
	{
	}

	/** The host's services of this part, seeded from the settings; the host registers each under all its types. */
	public static List<Object> create(Host host)
	{
		return new ArrayList<>();
	}
}
