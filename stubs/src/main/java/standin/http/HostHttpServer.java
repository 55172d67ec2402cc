/* Stand-in host (stubs/): Jira's web server: serves the plug-ins' REST resources and web actions on a loopback port (placeholder: written by the HTTP work). */
package standin.http;

import standin.Host;

public class HostHttpServer
{
	private final Host fHost;
	private int fPort;

	public HostHttpServer(Host host)
	{
		fHost = host;
	}

	/** Listens on 127.0.0.1 at the port (0: any free port). */
	public void start(int port) throws Exception
	{
		fPort = port;
	}

	public int getPort()
	{
		return fPort;
	}

	public void stop() throws Exception
	{
	}
}
