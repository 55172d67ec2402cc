/* Host stand-in (stubs/): the shared access layer (SAL)'s Request; only the members this plug-in calls. */
package com.atlassian.sal.api.net;

public interface Request
{
	/**
	 * The HTTP methods of a request.
	 */
	enum MethodType
	{
		GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
	}

	void setConnectionTimeout(int connectionTimeout);

	void setUrl(String url);

	void setRequestBody(String requestBody, String contentType);

	void setEntity(Object entity);

	String execute() throws ResponseException;
}
