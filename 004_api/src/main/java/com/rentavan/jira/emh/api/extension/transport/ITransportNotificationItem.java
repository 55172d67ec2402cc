package com.rentavan.jira.emh.api.extension.transport;

import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider.TransportContentType;

/**
 * 
 * A transport notification item which is the message to be sent as described by
 * the notification object the core plugin passed to the transport provider.
 * Example includes information such as content and user(s) to send message to.
 * 
 */
public interface ITransportNotificationItem {

	/**
	 * May return null: the default implementation holds no subject when built from an entity or
	 * through its constructor without a subject. It also cuts longer subjects to 255 characters.
	 */
	public String getSubject();
	
	/**
	 * Fetch the content to be sent.
	 * 
	 * @return
	 */
	public String getContent();

	/**
	 * Fetch the type of content the message should be interpreted as.
	 * 
	 * @return
	 */
	public TransportContentType getType();

	/**
	 * @return the transportKey
	 */
	public String getTransportKey();

	/**
	 * @return default return 0
	 */
	public int getTransportConfigId();

	/**
	 * Fetch a list of user keys which should have the message sent to them.
	 * 
	 * @return
	 */
	public String[] getRecipientUserKeys();

	/**
	 * If the provider should attempt to send the message immediately or if the
	 * plugin should schedule it at a later time.
	 * 
	 * @return
	 */
	public boolean isSendImmediately();

	/**
	 * Fetch the associated JIRA event ID which this message is for.
	 * 
	 * @return
	 */
	public long getIssueEventId();

	/**
	 * Fetch the issue's key the message is for.
	 * 
	 * @return
	 */
	public String getIssueKey();
	
	
	/**
	 * Fetch the notification scheme id for this.
	 * 
	 * @return
	 */
	public long getNotificationSchemeId();
	
	/**
	 * Fetch the project id for this.
	 * 
	 * @return
	 */
	public long getProjectId();
}
