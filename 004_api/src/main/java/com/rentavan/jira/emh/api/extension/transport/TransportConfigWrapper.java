package com.rentavan.jira.emh.api.extension.transport;

import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider.TransportContentType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Wrapper class containing the configuration fields and other persisted
 * metadata.
 * 
 */
@XmlRootElement(name = "transportConfig")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TransportConfigWrapper {

	private static final Logger LOG = LoggerFactory
			.getLogger(TransportConfigWrapper.class);

	private static final String DESCRIPTION_FIELDNAME = "description";
	private static final String PROVIDER_FIELDNAME = "provider";
	private static final String SERVICE_URI = "serviceUri";
	/**
	 * Same text as IJEMHTransportProvider.CONFIG_WEBHOOK. Lookups ignore case, so a field named
	 * "webhook" also matches.
	 */
	private static final String WEBHOOK = "Webhook";
	

	/**
	 * Must not be null, since every lookup iterates it.
	 */
	private List<ConfigField> fields;
	private int id;
	private TransportContentType contentType;

	public TransportConfigWrapper(int configId,
			final TransportContentType contentType,
			final List<ConfigField> configFields) {
		this.id = configId;
		this.fields = configFields;
		this.contentType = contentType;
	}

	/**
	 * @return the fields
	 */
	public List<ConfigField> getFields() {
		return this.fields;
	}

	/**
	 * @return the id
	 */
	public int getConfigId() {
		return this.id;
	}

	/**
	 * 
	 * @return
	 */
	public TransportContentType getContentType() {
		return this.contentType;
	}
	
	/**
	 * Helper method for fetching the string description of the 
	 * transport configuration from the fields collection if it
	 * exists.
	 * @return
	 */
	public String getDescription() {
		return getAttributeValue(DESCRIPTION_FIELDNAME);
	}

	/**
	 * Fetch the string provider of the transport configuration from the 
	 * fields collection if it exists.
	 * 
	 * @return
	 */
	public String getProvider() {
		return getAttributeValue(PROVIDER_FIELDNAME);
	}

	/**
	 * Helper method for fetching a specific value.
	 * @param fieldName name of the field
	 * @return value of the field  from the array.
	 */
	private String getAttributeValue(String fieldName) {
		// The first field whose name matches, ignoring case, wins. Returns null when none match,
		// and also when the matching field holds a null value.
		String value = null;
		for (final ConfigField cf : this.fields) {
			if ((fieldName).equalsIgnoreCase(cf.getName())) {
				value = cf.getValue();
				break;
			}
			// Runs only for fields passed over before the match, at debug level.
			LOG.debug(this.contentType+ " transport config key [" + cf.getName() + " == [" + cf.getValue()
					+ "]");
		}
		return value;
	}

	/**
	 * Helper method for getting the uri of the service from the field data.
	 * @return found URI, a placeholder URI if none is configured, or null if invalid
	 */
	public URI getServiceUri() {
		URI uri = null;
		String serviceUri =  getAttributeValue(SERVICE_URI);
		// With no serviceUri field, a field named Webhook is used instead.
		if (serviceUri == null) {
			// try for the webhook?
			serviceUri = getAttributeValue(WEBHOOK);
		} 
		// A malformed value is logged and null is returned, unlike the missing case below.
		if (serviceUri != null) {
			try {
				uri = new URI(serviceUri);
			} catch (URISyntaxException e) {
				LOG.error(this.contentType+ " transport config id [" + this.id + "] has invalid "
						+ SERVICE_URI + ": " + serviceUri, e);
			}
		} else {
			// With neither field present, a placeholder URI is returned, so callers get a non-null
			// value here.
			LOG.debug("NO "+SERVICE_URI+"/webhook found for: "+this.contentType+":"+getProvider());
			try {
				// The literal parses, so this catch is not expected to run.
				uri = new URI("https://notfound");
			} catch (URISyntaxException e) {
				LOG.error("unable to build build fake URI", e);
			}
		}
		return uri;
	}
}
