/* Host stand-in (stubs/): Jira's VelocityTemplatingEngine; only the members this plug-in calls. */
package com.atlassian.jira.template;

public interface VelocityTemplatingEngine
{
}
