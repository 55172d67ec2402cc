package com.rentavan.jira.emh.transport.hipchat.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * Active objects interface used for defining the DB table layout for storing
 * configuration data for different recipients
 * 
 * 
 */
@Table("HIPCHAT_CONFIG")	
public interface HipChatConfigEntity extends Entity {
	String getBaseUrl();

	void setBaseUrl(final String baseUrl);

	String getApiKey();

	void setApiKey(final String apiKey);

	void setUserName(final String userName);

	String getUserName();

	void setRoom(final String room);

	String getRoom();

	/**
	 * Holds a TransportContentType name, as written by HipChatAoConfigImpl.
	 */
	void setContentType(final String contentType);

	String getContentType();

	String getLastChecked();

	void setLastChecked(final String lastChecked);

	/**
	 * Filled from the "description" config field on update.
	 */
	void setDisplayName(String displayName);

	String getDisplayName();
}
