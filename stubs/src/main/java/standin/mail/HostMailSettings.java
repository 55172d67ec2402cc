/* Stand-in host (stubs/): Jira's MailSettings: outgoing mail is on (to the outbox) unless the system property atlassian.mail.senddisabled is true, as in Jira. */
package standin.mail;

import com.atlassian.jira.mail.settings.MailSettings;

public class HostMailSettings implements MailSettings
{
	@Override
	public Send send()
	{
		return () -> !Boolean.getBoolean("atlassian.mail.senddisabled");
	}
}
