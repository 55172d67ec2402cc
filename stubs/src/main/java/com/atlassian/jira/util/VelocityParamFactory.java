/* Host stand-in (stubs/): Jira's VelocityParamFactory; only the members this plug-in calls. */
package com.atlassian.jira.util;

public interface VelocityParamFactory
{
	java.util.Map<String, Object> getDefaultVelocityParams(java.util.Map<String, Object> startingParams, com.atlassian.jira.security.JiraAuthenticationContext authenticationContext);
}
