package com.rentavan.jira.emh.module.fieldproc;

import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.extension.fieldproc.FieldProcessorException;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.service.EMHProcessingFailureException;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;

/**
 * Turns mail headers that start with "X-JEMH-" into field map entries. The rest of the header name
 * becomes the key and the header value becomes the value.
 */
public class XMailHeaderFieldProcessor extends AbstractFieldProcessor {
	private static final Logger LOG = Logger.getLogger(XMailHeaderFieldProcessor.class);
	private static final String HANDLER_KEY = IJEMHFieldProcessorKeys.AvailableProcessors.xheader.name();
	private static final String HANDLER_NAME = "X-JEMH Mailheader Field Processor";
	private static final String HANDLER_DESC = "The X-JEMH Header Field Processor processes Directives via X-JEMH-key:value smtp headers";
	/**
	 * This is compared against the lower-cased header name, so the prefix match ignores case.
	 */
	private static final String X_JEMH = "x-jemh-";
	// stores the results of directive detection
	private Map<String, Object> fFieldMap = null;

	private LineNumberReader fBodyLineNumberReader;
	private IJEMHRuntimeConfig fConfig;
	private IJEMHMessageMetaData fMessageMetaData;
	private Message fMessage;

	public XMailHeaderFieldProcessor(IJEMHActiveObjectService aos, JiraDataAccessor jda, IJEMHCacheManager cacheManager, APIAccessor apiAccessor, JemhStaticAccessor jemhStaticAccessor, JEMHDataService jemhDataService, IJEMHScriptEngineManager scriptEngineManager, IJEMHAttachmentFixer attachmentFixer, MessageMgrUtils messageMgrUtils, IJEMHGenericContextProvider contextProvider,
			final IJEMHDomainRuleResolver fDomainRuleResolver) {
		super(aos, jda, cacheManager, apiAccessor, jemhStaticAccessor, scriptEngineManager, attachmentFixer, messageMgrUtils, contextProvider, fDomainRuleResolver);
	}

	/**
	 * Initialize the Field Processor. This is called immediately after the instance is retrieved from the factory.
	 * Implementations should extract the information that they need for processing from the context object at
	 * this time
	 * 
	 * @param context
	 */
	public void init(final IJEMHFieldProcessorContext context) {
		super.init(context);
		fMessage = context.getMessage();
		fConfig = context.getConfig();
		fMessageMetaData = fConfig.getMessageMetaData();
	}

	/**
	 * Extracts the 'Directives' from the supplied {@link Message}, taken from its headers of the format
	 * <code>X-JEMH-key: value</code>.
	 * 
	 * @return An array of {@link Map Map's} - subsequent maps are additional ResultMaps should they be required.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<Map<String, Object>> getFieldMaps() throws FieldProcessorException {
		final List<Map<String, Object>> processedMapList = new ArrayList<Map<String, Object>>();
		try {
			// call the main resultMap builder... this also fixes up the incoming data
			// before we get to our core handler
			final Map<String, Object> extractedFieldMap = getFieldMap();
			// add to the array of result maps
			processedMapList.add(extractedFieldMap);
			// do any post retrieve fixup that might be required
			fixup(extractedFieldMap, fBodyLineNumberReader);
		} catch (InvalidDirectiveDataException | EMHProcessingFailureException e) {
			throw new FieldProcessorException(e);
		}
		

		LOG.debug("Fields Found:");
		// fFieldMap is non-null here because getFieldMap assigned it before any header was read.
		for (Iterator<String> iterator = fFieldMap.keySet().iterator(); iterator.hasNext();) {
			String aKey = iterator.next();
			LOG.debug("Key: " + aKey + " = " + fFieldMap.get(aKey));
		}
		
		// have the base class grab anything from the attachments.. this might
		// return null... but we have to check not to break the contract with the JEMH engine
		final Collection<Map<String, Object>> additionalMaps = getAdditionalResultMaps();
		
		if (additionalMaps != null) {
			processedMapList.addAll(additionalMaps);
		}
		return processedMapList;
	}

	/**
	 * The map is built once per instance and kept in fFieldMap, so later calls return it without
	 * rereading headers. The body reader is also created here, and getFieldMaps passes it to
	 * fixup.
	 */
	private Map<String, Object> getFieldMap() throws InvalidDirectiveDataException {
		if (fFieldMap == null) {
			try {
				// create field map
				fFieldMap = new HashMap<String, Object>();
				// A non-blank subject is stored under _jemh_FallbackSummary. getFieldCount
				// subtracts it, so a mail with only a subject counts as zero directives.
				if (fMessageMetaData.getSubject() != null && fMessageMetaData.getSubject().trim().length() > 0) {
					fFieldMap.put("_jemh_FallbackSummary", fMessageMetaData.getSubject());
				}
				
				// trigger read of the body
				try {
					fBodyLineNumberReader = getLineNumberReader();
				} catch (MessagingException e) {
					fFieldMap = null;
					throw new InvalidDirectiveDataException("Unable to read email body: " + e.getLocalizedMessage(), e);
				}

				final Enumeration<Header> e = fMessage.getAllHeaders();
				while (e.hasMoreElements()) {
					final Header h = e.nextElement();
					final String name = h.getName();
					// only X-JEMH- headers carry directives
					if (name.toLowerCase().startsWith(X_JEMH)) {
						// Strips the prefix, lower-cases the rest and turns dashes into spaces, so
						// "X-JEMH-Issue-Type" gives the key "issue type".
						final String key = name.substring(X_JEMH.length()).toLowerCase().replace('-', ' ');
						// sanitise the key and value if required
						String aKey = null;
						String aValue = null;

						KeyValuePair keyAlias = getAliasFor(key);
						if (keyAlias == null) {
							aKey = key;
							String encodedValue = null;
							try {
								encodedValue = h.getValue();
								try {
									// MIME encoded words are decoded. A plain value that is not an
									// encoded word raises ParseException and is kept exactly as
									// sent.
									aValue = MimeUtility.decodeWord(encodedValue);
								} catch (final ParseException pe) {
									aValue = encodedValue;
								}
							} catch (final UnsupportedEncodingException e1) {
								LOG.error("Unsupported encoding for field [" + name + "] : " + e1.getLocalizedMessage(), e1);
								aValue = encodedValue;
							}
						} else {
							// A key alias replaces the whole key. On this path a ParseException is
							// logged as an error before the raw value is used.
							aKey = keyAlias.getValue();
							try {
								// for value, we may need to decode fromRaw 7 bit
								aValue = MimeUtility.decodeWord(h.getValue());
							} catch (final UnsupportedEncodingException e1) {
								LOG.error("Unsupported encoding for field [" + name + "] : " + e1.getLocalizedMessage(), e1);
								aValue = h.getValue();
							} catch (final ParseException pe) {
								LOG.error("Parse Problem for field [" + name + "] : " + pe.getLocalizedMessage(), pe);
								aValue = h.getValue();
							}
						}

						// Values are aliased separately from keys, so a value alias applies under
						// any header name.
						if (aValue != null) {
							KeyValuePair valueAlias = getAliasFor(aValue); 
							if (valueAlias != null){
								aValue = valueAlias.getValue();
							}
						}
						// getDirective returns the canonical spelling of a known directive, or
						// null. Entries are stored under that spelling, so a later header with the
						// same key overwrites an earlier one.
						String correctedCaseKey = getDirective(aKey);
						if (correctedCaseKey != null) {
							LOG.debug("Got known key: '" + aKey + "' = " + aValue);
							fFieldMap.put(correctedCaseKey, aValue);
						} else {
							LOG.debug("Got unknown key, possibly a Custom Field: '" + aKey + "' = " + aValue);
							// An unknown key is kept only if isValidCustomField accepts the key
							// and value; otherwise the header is dropped.
							if ((aKey != null) && isValidCustomField(aKey, aValue)) {
								fFieldMap.put(aKey, aValue);
							}
						}
					}
				}

			} catch (MessagingException ioe) {
				LOG.error("Not able to count directives, processor failed: " + ioe.getLocalizedMessage(), ioe);
				throw new InvalidDirectiveDataException("Unable to get email message stream: " + ioe.getLocalizedMessage(), ioe);
			}
		}

		return fFieldMap;
	}

	/**
	 * Override this to alter how the body is actually retrieved. By default, the body held by the context is used.
	 * 
	 * @return
	 * 			A {@link LineNumberReader}
	 * @throws MessagingException
	 */
	protected LineNumberReader getLineNumberReader() throws MessagingException {
		// Subclasses may supply the body another way. The default wraps the context body text.
		return new LineNumberReader(new StringReader(getContext().getBody()));
	}

	/**
	 * Gets the Number of Fields detected within the given message
	 * 
	 * @return
	 * 			The number of Fields contained within the message
	 */
	public int getFieldCount() {
		try {
			// Any positive count is reported as 1000. For example, two directive headers plus a
			// subject give 3, then 2, then 1000, while a subject alone gives 0. A build failure
			// returns -1.
			int size = getFieldMap().size();
			
			// the fallback summary field is not a directive
			if (fFieldMap.get("_jemh_FallbackSummary") != null){
				size--;
			}
			// crude but assume that any field means the directive processor will be
			// able to trundle in
			if (size >= 1) {
				size = 1000;
			}
			return size;
		} catch (InvalidDirectiveDataException me) {
			LOG.error("Not able to count directives, processor failed: " + me.getLocalizedMessage(), me);
			return -1;
		}
	}

	public String getKey() {
		return HANDLER_KEY;
	}

	/**
	 * Getter for the name of the directive processor
	 * 
	 * @return
	 * 			The name of this directive processor
	 */
	public String getName() {
		return HANDLER_NAME;
	}

	/**
	 * Getter for the Description of the Directive Processor.
	 */
	public String getDescription() {
		return HANDLER_DESC;
	}
}
