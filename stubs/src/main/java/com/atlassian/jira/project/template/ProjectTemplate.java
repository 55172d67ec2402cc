/* Host stand-in (stubs/): Jira's ProjectTemplate; only the members this plug-in calls. */
package com.atlassian.jira.project.template;

public interface ProjectTemplate
{
}
