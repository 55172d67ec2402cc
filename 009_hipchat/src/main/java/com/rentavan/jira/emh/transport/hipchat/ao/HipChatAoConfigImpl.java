/*
 * Stores and edits HipChat transport configuration rows through ActiveObjects, one
 * HipChatConfigEntity per row. Rows are created with initial values, listed by descending ID,
 * fetched by ID and deleted. Updates come from a TransportConfigWrapper, whose named fields are
 * copied onto the matching entity columns before a single save.
 */
package com.rentavan.jira.emh.transport.hipchat.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;

import java.util.Iterator;

import net.java.ao.Query;

import org.apache.log4j.Logger;

/**
 * HipChat AO interface implementation for JEMH configuration data for a given
 * receipient. Implements methods to add/delete/update and load Configuration
 * objects {@link HipChatConfigEntity}
 * 
 * 
 */
public class HipChatAoConfigImpl implements IHipChatAo {
	private static final Logger LOG = Logger
			.getLogger(HipChatAoConfigImpl.class);

	/**
	 * ActiveObjects service supplied at construction; every persistence call in this class goes
	 * through it.
	 */
	private ActiveObjects fAo;

	/**
	 * Constructor which takes a reference to active objects
	 * 
	 * @param ao the active objects service
	 */
	public HipChatAoConfigImpl(final ActiveObjects ao) {
		super();

		fAo = ao;
	}

	/**
	 * Helper function to determine all the available types used for the HTML
	 * dropdown
	 * 
	 * @return the content type names, comma separated
	 */
	private String getTypes() {
		final StringBuffer sb = new StringBuffer();

		final IJEMHTransportProvider.TransportContentType[] contentTypes = IJEMHTransportProvider.TransportContentType
				.values();

		// Joins every TransportContentType constant name with a comma and space and no trailing
		// separator, so constants A, B and C yield "A, B, C".
		for (int i = 0; i < contentTypes.length; i++) {
			sb.append(contentTypes[i].name());

			if (i + 1 < contentTypes.length) {
				sb.append(", ");
			}
		}

		return sb.toString();
	}

	public HipChatConfigEntity getConfig(final int configId) {
		return fAo.get(HipChatConfigEntity.class, configId);
	}

	public HipChatConfigEntity[] getAllConfigs() {
		// Rows come back ordered by ID, highest first.
		final Query query = Query.select().order("ID DESC");
		final HipChatConfigEntity[] hipChatConfigEntities = fAo.find(
				HipChatConfigEntity.class, query);
		return hipChatConfigEntities;
	}

	public HipChatConfigEntity createConfig() {
		// The row is created first, then every column gets its initial text and the row is saved
		// once. The content type starts as text.
		final HipChatConfigEntity config = fAo
				.create(HipChatConfigEntity.class);

		config.setContentType(IJEMHTransportProvider.TransportContentType.text
				.name());
		config.setBaseUrl("https://api.hipchat.com");
		config.setApiKey("ENTER_YOUR_API_KEY_HERE");
		config.setRoom("ENTER_YOUR_ROOM_HERE");
		config.setUserName("ENTER_ANY_NAME_FOR_JEMH_BOT");
		config.setDisplayName("ENTER_A_DESCRIPTION");
		config.save();

		return config;
	}

	public void deleteConfig(final HipChatConfigEntity config) {
		fAo.delete(config);
	}

	public void updateConfig(final TransportConfigWrapper config) {
		final int configId = config.getConfigId();
		// Fields whose names match none of the checks below are skipped, and nothing is written
		// until the save after the loop.
		final HipChatConfigEntity configEntity = getConfig(configId);

		final Iterator<ConfigField> iterator = config.getFields().iterator();

		while (iterator.hasNext()) {
			final ConfigField configField = iterator.next();
			final String value = configField.getValue();

			// Copy each known field onto the configEntity

			if (configField.getName().equals("apiKey")) {
				configEntity.setApiKey(value);
                            continue;
			}

			if (configField.getName().equals("room")) {
				configEntity.setRoom(value);
                            continue;
			}

			if (configField.getName().equals("userName")) {
				configEntity.setUserName(value);
                            continue;
			}

			if (configField.getName().equals("baseUrl")) {
				configEntity.setBaseUrl(value);
                            continue;
			}

			if (configField.getName().equals("contentType")) {
				// valueOf throws for any string that is not an exact TransportContentType constant
				// name, so only valid names are stored.
				configEntity.setContentType(IJEMHTransportProvider.TransportContentType.valueOf(value).name());
                            continue;
			}
			
		    // The form field named description is stored in the displayName column.
		    if (configField.getName().equals("description")) {
	         configEntity.setDisplayName(value);
		    }
		}

		// One save persists all the copied fields together.
		configEntity.save();
	}
}
