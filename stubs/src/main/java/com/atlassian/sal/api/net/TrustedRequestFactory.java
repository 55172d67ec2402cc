/* Host stand-in (stubs/): the shared access layer (SAL)'s TrustedRequestFactory; only the members this plug-in calls. */
package com.atlassian.sal.api.net;

public interface TrustedRequestFactory<T>
{
	TrustedRequest createTrustedRequest(Request.MethodType methodType, String url);
}
