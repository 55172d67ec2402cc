/* Host stand-in (stubs/): Jira's CssInliner; only the members this plug-in calls. */
package com.atlassian.jira.mail;

public interface CssInliner
{

	String applyStyles(String html);
}
