/*
 * Connects the JEMH transport extension point to HipChat: it keeps per-config connection settings
 * in the IHipChatAo store, validates them, and posts messages to a config's default room. Every
 * send path (test, queued item, ad hoc, issue event) loads the config entity by id and builds a
 * new JEMHHipChatClientImpl from its base URL, API key, user name and room, so no client is kept
 * between calls. Templates are found through an event-to-resource map loaded once in the
 * constructor. Config entities reach the core as TransportConfigWrapper field lists built by
 * createWrapperFor.
 */
package com.rentavan.jira.emh.transport.hipchat.listener;

import com.atlassian.jira.event.issue.IssueEvent;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.command.CommandResult;
import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.ITransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.TransportEvent;
import com.rentavan.jira.emh.api.extension.transport.TransportException;
import com.rentavan.jira.emh.api.extension.transport.TransportStatus;
import com.rentavan.jira.emh.api.extension.transport.UnsupportedContentTypeException;
import com.rentavan.jira.emh.transport.hipchat.ao.HipChatConfigEntity;
import com.rentavan.jira.emh.transport.hipchat.ao.IHipChatAo;
import com.rentavan.jira.emh.transport.hipchat.client.JEMHHipChatAPI;
import com.rentavan.jira.emh.transport.hipchat.client.JEMHHipChatClientImpl;
import com.rentavan.jira.emh.transport.hipchat.model.Room;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class JEMHHipChatTransportProvider implements IJEMHTransportProvider {

	private static final Logger LOG = Logger
			.getLogger(JEMHHipChatTransportProvider.class);

	/**
	 * Field names that createWrapperFor emits and validateConfig matches incoming fields against,
	 * so renaming one changes the keys on both sides.
	 */
	public static final String API_KEY = "apiKey";
	public static final String ROOM = "room";
	public static final String USERNAME = "userName";
	public static final String BASEURL = "baseUrl";
	public static final String CONTENT_TYPE = "contentType";
	public static final String DESCRIPTION_KEY = "description";

	private static final String DESCRIPTION = "This plugin enabled HipChat integration for outbound notification, and perhaps more!";


	/**
	 * Property key in the event map whose value names the fallback template, used when an event id
	 * has no entry of its own.
	 */
	private static final String UNKNOWN_TEMPLATE = "uknown";
	/**
	 * Classpath root for the event map and for templates, which sit under a subfolder named after
	 * the content type, e.g. TEMPLATE_PATH/html/<resource>.
	 */
	private static final String TEMPLATE_PATH = "com/rentavan/jira/emh/transport/hipchat/templates";
	private static final String NAME = "Hip Chat";
	private static final String KEY = "ppl-jemh-hipchat";
	private static final String VENDOR = "Example Vendor";
	private static final String VENDOR_URL = "https://vendor.example";


	private IHipChatAo fAo;

	/**
	 * Maps event ids to template resource names; only getIssueEventTemplate reads it.
	 */
	private Properties fEventMapProps;
	
	public JEMHHipChatTransportProvider( IHipChatAo ao ) {
		fAo = ao;
		// A missing or unreadable map aborts construction with a RuntimeException, so a provider
		// never exists without its map; the stream is closed in finally on both paths.
		java.io.InputStream is = this.getClass().getClassLoader().getResourceAsStream(TEMPLATE_PATH+"/event-template-map.properties");
		if ( is == null ) {
			throw new RuntimeException("Templates not found");
		}
		fEventMapProps = new Properties();
		try {
			fEventMapProps.load(is);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Templates not loadable: "+e.getLocalizedMessage());
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public String getVendor() {
		return VENDOR;
	}

	@Override
	public String getVendorUrl() {
		return VENDOR_URL;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}
	
	/**
	 * Builds a fresh client from the stored config and posts the message to its room in gray with
	 * notify on; transport and content type exceptions are printed and not rethrown.
	 */
	@Override
	public void sendTestMessage(int configId, String message) {
		
		try {
			HipChatConfigEntity configEntity = fAo.getConfig(configId);
			String baseurl = configEntity.getBaseUrl();
			String apiKey = configEntity.getApiKey();
			String userName = configEntity.getUserName();
			String defaultRoom = configEntity.getRoom();
			JEMHHipChatAPI hc = new JEMHHipChatClientImpl(baseurl, apiKey, userName, defaultRoom);
			hc.sendMessage(hc.getRoom(defaultRoom), message, TransportContentType.valueOf(configEntity.getContentType()), true, CommandResult.COLOUR.gray);

		} catch (TransportException te) {
			te.printStackTrace();
		} catch (UnsupportedContentTypeException e) {
			e.printStackTrace();
		} 

	}


	/**
	 * The core hands a queued item over here; its content was rendered from this provider's template
	 * for the config's content type, so it goes out as an issue event would.
	 */
	@Override
	public void send(ITransportNotificationItem item) throws TransportException {
		onIssueEvent(new TransportEvent(null, item.getTransportConfigId(), item.getContent()));
	}

	/**
	 * Only the body is sent, to the config's default room; subject, recipients and params are not
	 * read.
	 */
	@Override
	public void sendAdHocMessage(int configId, String subject, String body, List<String> recipients, Map<String, List<String>> params) throws TransportException {
		onIssueEvent(new TransportEvent(null, configId, body));
	}

	/**
	 * Shared send path, also used by send and sendAdHocMessage, which pass a null issue event. A
	 * null message is logged and dropped. Otherwise the room is looked up by name and the message
	 * is posted in green with notify on. A missing room or any TransportException is printed and
	 * rethrown, while an unsupported content type is only printed.
	 */
	public void onIssueEvent(TransportEvent transportEvent) throws TransportException {
		IssueEvent ev = transportEvent.getEvent();
		int configId = transportEvent.getConfigId();
		String message = transportEvent.getMessage();
		if ( message != null )  {
			HipChatConfigEntity configEntity = fAo.getConfig(configId);
			String baseurl = configEntity.getBaseUrl();
			String apiKey = configEntity.getApiKey();
			String userName = configEntity.getUserName();
			String defaultRoom = configEntity.getRoom();
			// Enum.valueOf needs the stored string to match a constant name exactly, e.g. "html";
			// any other value throws IllegalArgumentException before any network call.
			TransportContentType format = TransportContentType.valueOf(configEntity.getContentType());

			JEMHHipChatAPI hc = new JEMHHipChatClientImpl(baseurl, apiKey, userName, defaultRoom);
			try {
				boolean notify = true;
				Room room = hc.getRoom(defaultRoom);
				if (room == null) {
					throw new TransportException("Unable to find room [" + defaultRoom + "]");
				}
				room.sendMessage(message, format, notify, CommandResult.COLOUR.green);
			} catch (TransportException te) {
				te.printStackTrace();
				throw te;
			} catch (UnsupportedContentTypeException e) {
				e.printStackTrace();
			}

		} else {
			// Nothing is sent; when there is an event, its type id and issue key are logged so the
			// skipped event can be traced.
			LOG.info("Message was null, ignoring event "+(ev == null ? "null" : ev.getEventTypeId().longValue()+" on "+ev.getIssue().getKey()));
		}
	}

	@Override
	public TransportConfigWrapper getConfig(int configId) {
		HipChatConfigEntity configEntity = fAo.getConfig(configId);
		return createWrapperFor(configEntity);
	}

	private TransportConfigWrapper createWrapperFor(HipChatConfigEntity configEntity) {
		List<ConfigField> config = new ArrayList<ConfigField>();
		config.add(new ConfigField(DESCRIPTION_KEY, configEntity.getDisplayName(), "A short description used in list selection", null, null));
		config.add(new ConfigField(BASEURL, configEntity.getBaseUrl(), "BaseUrl HipChat connection",null,null));
		config.add(new ConfigField(API_KEY, configEntity.getApiKey(), "API key for HipChat connection",null,null));
		config.add(new ConfigField(ROOM, configEntity.getRoom(), "Room name to use",null,null));
		config.add(new ConfigField(USERNAME, configEntity.getUserName(), "UserName to show (doesnt have to be an actual user)",null,null));
		config.add(new ConfigField(CONTENT_TYPE, TransportContentType.text.name(), "text or html",null,null));
		String contentTypeStr = configEntity.getContentType();
		// Same exact-name rule as in onIssueEvent: a stored value that is not a constant name
		// throws here, which stops getConfig, createConfig and getAllConfigs for that entity.
		TransportContentType contentType = TransportContentType.valueOf(contentTypeStr);
		return new TransportConfigWrapper(configEntity.getID(), contentType, config);
	}

	/**
	 * The new entity is wrapped at once, so its stored content type must already parse as a
	 * constant name.
	 */
	@Override
	public TransportConfigWrapper createConfig() {
		HipChatConfigEntity configEntity = fAo.createConfig();
		return createWrapperFor(configEntity);
	}

	@Override
	public List<TransportConfigWrapper> getAllConfigs() {
		List<TransportConfigWrapper> wrappers = new ArrayList<TransportConfigWrapper>();
		// One wrapper per stored entity, in the order the store returns them.
		HipChatConfigEntity[] allConfigs = fAo.getAllConfigs();
		for ( int i = 0; i < allConfigs.length; i++ ) {
			wrappers.add(createWrapperFor(allConfigs[i]));
		}
		return wrappers;
	}

	@Override
	public void updateConfig(TransportConfigWrapper config) {
		fAo.updateConfig(config);
	}

	/**
	 * Each known field must be non-blank, and contentType must be exactly text or html. Failures
	 * add one message under that field's key, and unknown field names are ignored. Example: an
	 * apiKey of "  " trims to length 0 and adds the apiKey error.
	 */
	@Override
	public void validateConfig(TransportConfigWrapper config, Map<String, String> errors) {
		String apiKey = null;
		String defaultRoom = null;
		String username = null;
		String baseUrl= null;
		for (Iterator<ConfigField> iterator = config.getFields().iterator(); iterator
				.hasNext();) {
			ConfigField configField = iterator.next();
			String value = configField.getValue();

			if ( configField.getName().equals(API_KEY ) ) {
				if ( value == null || value.trim().length() == 0 ) {
					errors.put(API_KEY, "Required API Key is empty");
				} else {
					apiKey = value;
				}
			} else if ( configField.getName().equals(ROOM ) ) {
				if ( value == null || value.trim().length() == 0 ) {
					errors.put(ROOM, "Default Room is empty");
				} else {
					defaultRoom = value;
				}
			} else if ( configField.getName().equals(USERNAME ) ) {
				if ( value == null || value.trim().length() == 0 ) {
					errors.put(USERNAME, "Connecting user cannot be empty");
				} else {
					username = value;
				}
			} else if ( configField.getName().equals(BASEURL ) ) {
				if ( value == null || value.trim().length() == 0 ) {
					errors.put(BASEURL, "Baseurl cannot be empty");
				} else {
					baseUrl = value;
				}
			} else if ( configField.getName().equals(CONTENT_TYPE ) ) {
				if ( value == null || value.trim().length() == 0 ) {
					errors.put(CONTENT_TYPE, "contentType cannot be empty");
				} else if (  value.equals("text") || value.equals("html") ) { 
	                //ok
				} else { 
					errors.put(CONTENT_TYPE, "contentType must be in [text|html]");
				}
			}
		}

		// The live connectivity test runs only while errors is empty, so any field error, or an
		// entry already in the map, skips it. A field missing from the wrapper leaves its value
		// null. Any exception from building or checking the client lands under connectionTest.
		if ( errors.size() == 0 ) {
			try {
				JEMHHipChatAPI hc = new JEMHHipChatClientImpl(baseUrl, apiKey, username, defaultRoom);
				boolean connected = hc.assertConnectivity();
				if ( ! connected ) {
					errors.put("connectionTest", "Unable to lookup default room ["+defaultRoom+"] , perhaps the API key is not right?");
				}
			} catch ( Exception e ) {
				errors.put("connectionTest", "Connectivity test failed: "+e.getLocalizedMessage());
			}
		}
	}

	@Override
	public String getIssueEventSubject(long eventId) {
		return "not used";
	}

	/**
	 * Looks up the resource name under the event id's decimal string, e.g. event 2 reads key "2",
	 * and falls back to the UNKNOWN_TEMPLATE entry. It then reads TEMPLATE_PATH/<type>/<name> as
	 * UTF-8. A missing fallback or resource throws RuntimeException, and an IOException is logged
	 * and wrapped.
	 */
	@Override
	public String getIssueEventTemplate(long eventId, TransportContentType type) {
		String resourceName = fEventMapProps.getProperty(""+eventId);
		String templateContent = null;
		if ( resourceName == null ) {
			LOG.info("No template found for event #"+eventId+", using default");
			resourceName = fEventMapProps.getProperty(UNKNOWN_TEMPLATE);
			if ( resourceName == null ) {
				throw new RuntimeException("Default template not found");
			}
		}

		String fullPath = TEMPLATE_PATH+"/"+type.name()+"/"+resourceName;
		LOG.info("Loading resource: "+fullPath);
		InputStream is = this.getClass().getClassLoader().getResourceAsStream(fullPath);
		if ( is == null ) {
			throw new RuntimeException("Template not found: "+fullPath);
		}
		try {
			// Text and html are read the same way; any other type leaves templateContent null, and
			// null is returned.
			if ( type.equals(TransportContentType.text)) {
				templateContent = IOUtils.toString(is, "UTF-8");
			} else if ( type.equals(TransportContentType.html)) {
				templateContent = IOUtils.toString(is, "UTF-8");
			}
			return templateContent;
		} catch ( IOException ioe ) {
			LOG.error("Failed to load template: "+ioe.getLocalizedMessage());
			throw new RuntimeException(ioe);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * The entity is fetched first because the store deletes by entity, not by id.
	 */
	@Override
	public void deleteConfig(int configId) {
		HipChatConfigEntity entity = fAo.getConfig(configId);
		fAo.deleteConfig(entity);
	}

	/**
	 * Subjects are not templated, since getIssueEventSubject returns a fixed string, while both
	 * text and html body templates are required.
	 */
	@Override
	public boolean needsSubjectTemplate() {
		return false;
	}

	@Override
	public boolean needsTextTemplate() {
		return true;
	}

	@Override
	public boolean needsHtmlTemplate() {
		return true;
	}

	@Override
	public boolean isUsable() {
		return true;
	}

	@Override
	public String getStatus() {
		return "OK";
	}

	/**
	 * isUsable always returns true, so every config reports UP; configId is not read.
	 */
	@Override
	public TransportStatus getTransportStatus(int configId) {
		TransportStatus status = new TransportStatus();
		status.setServiceState(isUsable() ? TransportStatus.SERVICE_STATE.UP : TransportStatus.SERVICE_STATE.DOWN);
		return status;
	}

	@Override
	public String getHelpURL() {
		return VENDOR_URL;
	}

}
