/* Host stand-in (stubs/): Jira's ProjectTemplateKey; only the members this plug-in calls. */
package com.atlassian.jira.project.template;

public interface ProjectTemplateKey
{
}
