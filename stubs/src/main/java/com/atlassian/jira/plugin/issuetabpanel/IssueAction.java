/* Host stand-in (stubs/): Jira's IssueAction, one entry an issue tab panel renders; only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;

public interface IssueAction
{
	String getHtml();

	Date getTimePerformed();

	boolean isDisplayActionAllTab();
}
