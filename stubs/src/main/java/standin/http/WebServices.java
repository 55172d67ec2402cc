/* Stand-in host (stubs/): creates the host's web services: Velocity (VelocityManager, templating engine, default mail parameters, mail templates), web resources, form tokens and the outbound allowlist. */
package standin.http;

import java.util.List;

import standin.Host;

public final class WebServices
{
	private WebServices()
	{
	}

	/** The host's services of this part; the host registers each under all its types. */
	public static List<Object> create(Host host)
	{
		return List.of(new HostVelocity(host), new HostWebResources(host), new HostXsrfTokenGenerator(),
				new HostOutboundWhitelist(host.getSettings()));
	}
}
