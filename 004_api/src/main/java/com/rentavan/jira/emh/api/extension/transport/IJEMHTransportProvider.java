package com.rentavan.jira.emh.api.extension.transport;

import com.rentavan.jira.emh.api.extension.IJEMHModuleProvider;

import java.util.List;
import java.util.Map;

/**
 * 
 * Interface describing extension plugins which provide configuration for new
 * transport mediums not provided by the plugin (i.e. SMS + Twitter, etc).
 * 
 */
public interface IJEMHTransportProvider extends IJEMHModuleProvider {

	/**
	 * A key which should be used for storing the configuration the end user has
	 * assigned. This is important, should one choose to edit the configuration 
	 * again.
	 */
	String CONFIG_NAME_KEY = "CONFIG_NAME";
	
	/**
	 * Name of Webhook configuration
	 */
	String CONFIG_WEBHOOK = "Webhook";
	
	/**
	 * Fetch a transport configuration with persisted values.
	 * @param configId
	 * @return
	 */
	TransportConfigWrapper getConfig(final int configId);

	/**
	 * Fetch all the transport configurations for the provider created and persisted.
	 * @return
	 */
	List<TransportConfigWrapper> getAllConfigs();

	/**
	 * Request that the transport configuration provided validates the fields
	 * per the plugin's logic.
	 * @param config
	 */
	void validateConfig(final TransportConfigWrapper config, Map<String, String> params);

	/**
	 * Generate a new transport configuration wrapper, for use in displaying
	 * the configuration dialog in the UI. The new transport wrapper should
	 * contain an id of -1.
	 * @return
	 */
	TransportConfigWrapper createConfig();

	/**
	 * Updates an existing config entry.
	 * @param config
	 */
	void updateConfig(final TransportConfigWrapper config);

	/**
	 * Delete a specific configuration by identifier.
	 * @param configId
	 */
	void deleteConfig(final int configId);

	/**
	 * Sends a message outside the issue-event flow, straight to the given recipients through the
	 * config with this id. The params map may hold several values per key, and failures surface as
	 * TransportException.
	 */
	void sendAdHocMessage(final int configId, final String subject, final String body, List<String> recipients,
			Map<String, List<String>> params) throws TransportException;

	/**
	 * Request a specific velocity template for a given JIRA issue event,
	 * potentially including a projectId.
	 * 
	 * 
	 * @param eventId      JIRA Issue Event to get a template for  
	 * @param templateContentType
	 * @return
	 */
	String getIssueEventTemplate(final long eventId, final TransportContentType templateContentType);
	
	/**
	 * Return the message subject to be used in rendering event...
	 * @param eventId
	 * @return
	 */
	public String getIssueEventSubject(final long eventId);
	
	/**
	 * Some transports like mail pass Content , but other transports like Webhook are 
	 * always requesting the subject as well.
	 * 
	 * @return
	 */
	boolean needsSubjectTemplate();
	

	/**
	 * Counterparts of needsSubjectTemplate for the text and html content types.
	 */
	boolean needsTextTemplate();
	boolean needsHtmlTemplate();
	
	
	

	/**
	 * Send a test message to verify the configuration.
	 * 
	 * @param configId
	 * @param recipient
	 * 
	 * @throws TransportException
	 */
	void sendTestMessage(final int configId, final String recipient) throws TransportException;

	/**
	 * Is the module able to be used given the plugins and their versions?
	 * 
	 * @return
	 */
	@Override
	boolean isUsable();

	/**
	 * If {@link IJEMHTransportProvider#isUsable()} returns false, provide a
	 * human readable reason for end users as to why the plugin isn't usable.
	 * 
	 * @return
	 */
	@Override
	String getStatus();

	/**
	 * Return a status of the transport provider config, as per
	 * {@link TransportStatus}. Used for showing status icons in the 
	 * configuration list.
	 * @param configId identifier of the config to pull status for.
	 * @return status of the config indicating if it is performing normally.
	 */
	TransportStatus getTransportStatus(int configId);

	/**
	 * Method used for integration testing which takes the transport item and 
	 * rebuilds the client in order to send. In this way we can avoid the entire
	 * process of going through JIRA notifications only to require expensive 
	 * entity building and digging into private object in order to test the logic
	 * of sending messages. Uses the same API calling semantics as we have inside
	 * the core notification processing queue ensuring we test the entire operation.
	 * @param transportItem
	 * for the specific configuration of the messages configuration.
	 * @throws TransportException thrown if failure occurs sending the message.
	 */
	void send(ITransportNotificationItem transportItem) throws TransportException;
	/*
	 * Get the help URL
	 */
	String getHelpURL();

	/**
	 * Enumeration of message transport medium types we support.
	 * 
	 */
	public enum TransportContentType {
		/**
		 * Constant names are lowercase and are matched exactly by valueOf when stored items are
		 * rebuilt. Renaming or recasing one stops stored items of that type from loading.
		 */
		html, text;
	}
}
