/* Stand-in host (stubs/): creates the host's web services (velocity, web resources, form tokens) (placeholder: written by the host services work). */
package standin.http;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

public final class WebServices
{
	private WebServices()
	{
	}

	/** The host's services of this part, seeded from the settings; the host registers each under all its types. */
	public static List<Object> create(Host host)
	{
		return new ArrayList<>();
	}
}
