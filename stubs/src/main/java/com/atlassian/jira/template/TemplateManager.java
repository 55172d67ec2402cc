/* Host stand-in (stubs/): Jira's TemplateManager; only the members this plug-in calls. */
package com.atlassian.jira.template;

public interface TemplateManager
{
}
