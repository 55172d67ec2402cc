package com.rentavan.jira.emh.api.ao;

import net.java.ao.schema.StringLength;

/**
 * Active Objects definition for the Transport Queue item.
 * 
 */
public interface IJEMHTransportItemEntityDef extends IJEMHEntityLifecycle
{
	/**
	 * Get the message subject.
	 * 
	 * @return The message subject.
	 */
	public String getSubject();

	/**
	 * Set the message subject.
	 * 
	 * @param subject The subject to associate with the message.
	 */
	public void setSubject(String subject);

	/**
	 * Get the message body, in HTML format.
	 *  
	 * @return The message body in HTML format.
	 */
	@StringLength(value = StringLength.UNLIMITED)
	public String getContent();

	/**
	 * Set the message body, in HTML format.
	 * 
	 * @param content The HTML formatted message body.
	 */
	public void setContent(String content);

	/**
	 * Get the transport item type.
	 * 
	 * @return The transport item type.
	 */
	public String getType();

	/**
	 * Set the transport item type.
	 * 
	 * @param type The transport item type.
	 */
	public void setType(String type);

	/**
	 * Get the transport key for the item.
	 * 
	 * @return The transport key.
	 */
	public String getTransportKey();

	/**
	 * Set the transport key for the item.
	 * 
	 * @param transportKey The transport key.
	 */
	public void setTransportKey(String transportKey);

	/**
	 * Get the ID of the transport configuration against which
	 * the item was added.
	 * 
	 * @return The ID of the transport configuration that added
	 *         this item.
	 */
	public int getTransportConfigId();

	/**
	 * Set the ID of the transport configuration that added the
	 * item.
	 * 
	 * @param configId The ID of the transport configuration that
	 * 	added the item.
	 */
	public void setTransportConfigId(int configId);

	/**
	 * Get a comma delimited list of the keys of the intended
	 * recipients of the digested message.
	 * 
	 * @return A comma delimited list of the intended recipients.
	 */
	public String getRecipientUserKeys();

	/**
	 * Set the comma delimited list of the keys for the intended
	 * recipients of the transport item.
	 * 
	 * @param userKeyCSV The comma delimited list of user keys
	 *        for the recipients of the transport item.
	 */
	public void setRecipientUserKeys(String userKeyCSV);

	/**
	 * Should the transport item be sent immediately?  
	 * 
	 * @return True if the item should be sent immediately,
	 *          false if it will be processed asynchronously.
	 */
	public boolean isSendImmediately();

	/**
	 * Set the send immediately value.
	 * 
	 * @param sendImmediately The send immediately flag.
	 */
	public void setSendImmediately(boolean sendImmediately);

	/**
	 * Get the ID of the Jira issue event that is related 
	 * to the transport item.  A zero value implies that
	 * the event is not related to a Jira issue.
	 * 
	 * @return The logged Jira issue event that the transport
	 *         item relates to.
	 */
	public long getIssueEventId();

	/**
	 * Set the logged Jira issue event that the transport item
	 * relates to.
	 * 
	 * @param issueEventId The event ID, or zero.
	 */
	public void setIssueEventId(long issueEventId);

	/**
	 * Get the Jira Issue Key that the event relates to.
	 * 
	 * @return The Jira Issue Key of the event associated to the 
	 *             transport item.
	 */
	public String getIssueKey();

	/**
	 * Set the Jira Issue Key that the transport item relates to.
	 * 
	 * @param issueKey The Jira Issue Key of the event associated
	 *                 with the transport item.
	 */
	public void setIssueKey(String issueKey);

	/**
	 * Get the notification scheme ID related to the transport item.
	 *
	 * @return The notification scheme ID associated with the
	 *             transport item.
	 */
	public long getNotificationSchemeId();

	/**
	 * Set the notification scheme ID that the transport item
	 * relates to.
	 * 
	 * @param eventTypeId The notification scheme ID.
	 */
	public void setNotificationSchemeId(long eventTypeId);

	/**
	 * Get the ID of the Jira project that the transport item
	 * is associated to.

	 * @return The Jira Project ID.
	 */
	public long getProjectId();

	/**
	 * Set the Jira Project ID of the project that the transport
	 * is associated to. 
	 * 
	 * @param projectId The Jira Project ID.
	 */
	public void setProjectId(long projectId);
}
