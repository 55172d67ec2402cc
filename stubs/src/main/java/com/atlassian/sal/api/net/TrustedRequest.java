/* Host stand-in (stubs/): the shared access layer (SAL)'s TrustedRequest; only the members this plug-in calls. */
package com.atlassian.sal.api.net;

public interface TrustedRequest extends Request
{
	void addTrustedTokenAuthentication(String hostname);

	void addTrustedTokenAuthentication(String hostname, String username);
}
