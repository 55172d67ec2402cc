/* Host stand-in (stubs/): Jira's TemplateManager; only the members this plug-in calls. */
package com.atlassian.jira.template;

public interface TemplateManager
{
	/**
	 * The content of a mail template of the host, of the given type (text or html), or null.
	 */
	String getTemplateContent(Long templateId, String templateContentType);
}
