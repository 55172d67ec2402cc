/* Stand-in host (stubs/): the plugin framework's web resources: the host serves no static resources, so a required resource adds nothing to the page and the static resource prefix is the base URL. */
package standin.http;

import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import standin.Host;

public class HostWebResources implements WebResourceManager, WebResourceUrlProvider
{
	private final Host fHost;

	public HostWebResources(Host host)
	{
		fHost = host;
	}

	@Override
	public void requireResource(String moduleCompleteKey)
	{
	}

	@Override
	public String getStaticResourcePrefix(UrlMode urlMode)
	{
		return fHost.getBaseUrl();
	}
}
