/* Host stand-in (stubs/): the mail library's SingleMailQueueItem; only the members this plug-in calls. */
package com.atlassian.mail.queue;

public class SingleMailQueueItem implements MailQueueItem
{
	private final com.atlassian.mail.Email fEmail;

	public SingleMailQueueItem(com.atlassian.mail.Email email)
	{
		fEmail = email;
	}

	public com.atlassian.mail.Email getEmail()
	{
		return fEmail;
	}

	@Override
	public String getSubject()
	{
		return fEmail.getSubject();
	}
}
