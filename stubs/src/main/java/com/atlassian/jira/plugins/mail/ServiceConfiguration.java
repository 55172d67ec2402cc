/* Host stand-in (stubs/): Jira's ServiceConfiguration; only the members this plug-in calls. */
package com.atlassian.jira.plugins.mail;

public interface ServiceConfiguration
{
}
