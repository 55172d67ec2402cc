/* Host stand-in (stubs/): Jira's MailSettings; only the members this plug-in calls. */
package com.atlassian.jira.mail.settings;

public interface MailSettings
{
	Send send();

	/** The outgoing mail settings. */
	interface Send
	{
		boolean isEnabled();
	}
}
