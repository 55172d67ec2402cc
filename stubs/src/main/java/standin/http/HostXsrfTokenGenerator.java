/* Stand-in host (stubs/): Jira's XsrfTokenGenerator: one form token per session (the session attribute atl_token), remembered with the user it was handed to. */
package standin.http;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;

import webwork.action.ActionContext;

public class HostXsrfTokenGenerator implements XsrfTokenGenerator
{
	/** The session attribute that holds the form token. */
	public static final String TOKEN_KEY = "atl_token";

	/** Each token handed out to a logged-in user, and the user's name. */
	private final Map<String, String> fTokenUsers = new ConcurrentHashMap<>();

	/** The token of the request's session (outside a request: of the action context's session), made on first use. */
	@Override
	public String generateToken(HttpServletRequest request)
	{
		HttpSession session = request == null ? null : request.getSession();
		Object token = session == null ? ActionContext.getSession().get(TOKEN_KEY) : session.getAttribute(TOKEN_KEY);
		if (token == null)
		{
			token = UUID.randomUUID().toString();
			if (session == null)
			{
				ActionContext.getSession().put(TOKEN_KEY, token);
			}
			else
			{
				session.setAttribute(TOKEN_KEY, token);
			}
		}
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		if (user != null)
		{
			fTokenUsers.put(token.toString(), user.getName());
		}
		return token.toString();
	}

	/** Whether the token was handed to the user now logged in. */
	@Override
	public boolean generatedByAuthenticatedUser(String token)
	{
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		return token != null && user != null && Objects.equals(fTokenUsers.get(token), user.getName());
	}
}
