/* Host stand-in (stubs/): the plugin framework's OutboundWhitelist; only the members this plug-in calls. */
package com.atlassian.plugins.whitelist;

import java.net.URI;

public interface OutboundWhitelist
{

	boolean isAllowed(URI uri);
}
