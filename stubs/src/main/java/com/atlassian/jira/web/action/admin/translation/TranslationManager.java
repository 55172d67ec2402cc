/* Host stand-in (stubs/): Jira's TranslationManager; only the members this plug-in calls. */
package com.atlassian.jira.web.action.admin.translation;

public interface TranslationManager
{
}
