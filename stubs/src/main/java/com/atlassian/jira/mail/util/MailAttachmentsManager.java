/* Host stand-in (stubs/): Jira's MailAttachmentsManager; only the members this plug-in calls. */
package com.atlassian.jira.mail.util;

public interface MailAttachmentsManager
{
	/**
	 * The parts of the attachments and images that a rendered mail refers to.
	 */
	Iterable<javax.mail.BodyPart> buildAttachmentsBodyParts();
}
