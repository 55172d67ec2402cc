/* Host stand-in (stubs/): Jira's TemplateSources; only the members this plug-in calls. */
package com.atlassian.jira.template;

public class TemplateSources
{
}
