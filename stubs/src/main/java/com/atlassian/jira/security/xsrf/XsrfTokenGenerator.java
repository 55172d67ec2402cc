/* Host stand-in (stubs/): Jira's XsrfTokenGenerator; only the members this plug-in calls. */
package com.atlassian.jira.security.xsrf;

public interface XsrfTokenGenerator
{

	boolean generatedByAuthenticatedUser(String token);
}
