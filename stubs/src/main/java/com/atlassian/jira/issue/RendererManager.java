/* Host stand-in (stubs/): Jira's RendererManager; only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;

public interface RendererManager
{

	JiraRendererPlugin getRendererForType(String rendererType);

	String getRenderedContent(String rendererType, String value, IssueRenderContext renderContext);
}
