/* Stand-in host (stubs/): the plugin framework's outbound allowlist (OutboundWhitelist): a URI is allowed when it matches one of the settings' "allowlist" rules, each a URL in which * stands for any text (Jira's wildcard rules). */
package standin.http;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.atlassian.plugins.whitelist.OutboundWhitelist;

import standin.HostSettings;

public class HostOutboundWhitelist implements OutboundWhitelist
{
	private static final Logger LOG = Logger.getLogger(HostOutboundWhitelist.class);

	private final List<Pattern> fRules = new ArrayList<>();

	public HostOutboundWhitelist(HostSettings settings)
	{
		for (String rule : settings.getList("allowlist"))
		{
			fRules.add(Pattern.compile(("\\Q" + rule + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE));
		}
	}

	@Override
	public boolean isAllowed(URI uri)
	{
		for (Pattern rule : fRules)
		{
			if (rule.matcher(uri.toString()).matches())
			{
				return true;
			}
		}
		LOG.info("Outbound request refused by the allowlist: " + uri);
		return false;
	}
}
