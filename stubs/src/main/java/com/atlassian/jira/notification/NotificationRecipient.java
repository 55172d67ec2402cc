/* Host stand-in (stubs/): Jira's NotificationRecipient; only the members this plug-in calls. */
package com.atlassian.jira.notification;

public class NotificationRecipient
{
	/** The user preference that holds the mail format a user wants. */
	private static final String MIMETYPE_PREFERENCE = "user.notifications.mimetype";

	private static final String MIMETYPE_HTML = "html";

	private final com.atlassian.jira.user.ApplicationUser fUser;
	private final String fEmail;
	private final String fFormat;

	/**
	 * A recipient user: mail goes to the user's address, in the format of the user's preference (html unless set).
	 */
	public NotificationRecipient(com.atlassian.jira.user.ApplicationUser user)
	{
		fUser = user;
		fEmail = user.getEmailAddress();
		String format = com.atlassian.jira.component.ComponentAccessor.getUserPreferencesManager().getPreferences(user).getString(MIMETYPE_PREFERENCE);
		fFormat = format != null ? format : MIMETYPE_HTML;
	}

	/**
	 * A recipient address that belongs to no user: mail goes out as html.
	 */
	public NotificationRecipient(String email)
	{
		fUser = null;
		fEmail = email;
		fFormat = MIMETYPE_HTML;
	}

	public com.atlassian.jira.user.ApplicationUser getUser()
	{
		return fUser;
	}

	public String getEmail()
	{
		return fEmail;
	}

	public String getFormat()
	{
		return fFormat;
	}

	public boolean isHtml()
	{
		return MIMETYPE_HTML.equals(fFormat);
	}

	/** The same user, or for a recipient without a user, the same address. */
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof NotificationRecipient))
		{
			return false;
		}
		NotificationRecipient recipient = (NotificationRecipient) other;
		return fUser != null ? fUser.equals(recipient.fUser) : recipient.fUser == null && java.util.Objects.equals(fEmail, recipient.fEmail);
	}

	@Override
	public int hashCode()
	{
		return fUser != null ? fUser.hashCode() : java.util.Objects.hashCode(fEmail);
	}
}
