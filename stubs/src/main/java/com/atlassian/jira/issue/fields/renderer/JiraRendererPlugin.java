/* Host stand-in (stubs/): Jira's JiraRendererPlugin; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.renderer;

public interface JiraRendererPlugin
{

	String render(String value, IssueRenderContext context);

	String renderAsText(String value, IssueRenderContext context);
}
