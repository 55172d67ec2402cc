/* Host stand-in (stubs/): the webwork action framework's ServletActionContext, the servlet request and response of the action being run; only the members this plug-in calls. */
package webwork.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webwork.multipart.MultiPartRequestWrapper;

public class ServletActionContext extends ActionContext
{
	public static final String REQUEST = "webwork.action.ServletActionContext.request";
	public static final String RESPONSE = "webwork.action.ServletActionContext.response";

	public static HttpServletRequest getRequest()
	{
		return (HttpServletRequest) getContext().get(REQUEST);
	}

	public static HttpServletResponse getResponse()
	{
		return (HttpServletResponse) getContext().get(RESPONSE);
	}

	/** The current request when it is a multipart upload, else null. */
	public static MultiPartRequestWrapper getMultiPartRequest()
	{
		HttpServletRequest request = getRequest();
		return request instanceof MultiPartRequestWrapper ? (MultiPartRequestWrapper) request : null;
	}
}
