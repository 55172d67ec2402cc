/* Host stand-in (stubs/): Jira's RendererManager; only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

public interface RendererManager
{

	JiraRendererPlugin getRendererForType(String rendererType);
}
