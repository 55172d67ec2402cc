/* Host stand-in (stubs/): Jira's XsrfTokenGenerator; only the members this plug-in calls. */
package com.atlassian.jira.security.xsrf;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator
{

	boolean generatedByAuthenticatedUser(String token);

	/** The form token of the request's session (created on first use). */
	String generateToken(HttpServletRequest request);
}
