package com.rentavan.jira.emh.module.fieldproc;

import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.extension.fieldproc.FieldProcessorException;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.api.extension.fieldproc.xml.Entry;
import com.rentavan.jira.emh.api.extension.fieldproc.xml.JemhXmlPayload;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.EMHProcessingFailureException;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHAvatarHashManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.xml.stream.XMLInputFactory;

import org.apache.log4j.Logger;

/**
 * A Field Processor for extracting JIRA Field information from the message body enclosed in XML tags.
 */
public class XmlFieldProcessor extends AbstractFieldProcessor {
	private static final Logger LOG = Logger.getLogger(XmlFieldProcessor.class);
	private static final String HANDLER_KEY = IJEMHFieldProcessorKeys.AvailableProcessors.xml.name();

	private static final String HANDLER_NAME = "XML Field Processor";
	private static final String HANDLER_DESC = "The XML Field Processor processes a specific XML payload for processing";
	private static final String START_TAG = "<JemhXmlData>";
	private static final String CLOSE_TAG = "</JemhXmlData>";
	private Map<String, Object> fFieldMap = null;
	private IJEMHInboundReport fReport;
	private int fDirectiveCount = 0;

	public XmlFieldProcessor(IJEMHActiveObjectService aos, JiraDataAccessor jda, IJEMHAvatarHashManager avatarHashManager, IJEMHCacheManager cacheManager, APIAccessor apiAccessor, JemhStaticAccessor jemhStaticAccessor, JEMHDataService jemhDataService,
			JEMHModuleFactory moduleFactory, IJEMHScriptEngineManager scriptEngineManager, IJEMHAttachmentFixer attachmentFixer, MessageMgrUtils messageMgrUtils, IJEMHGenericContextProvider contextProvider, final IJEMHDomainRuleResolver fDomainRuleResolver) {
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
		fReport = context.getReport();
	}

	/**
	 * Extracts the 'Directives' from the supplied Message. The Body of the {@link Message} is searched for
	 * an XML payload enclosed in <code>&lt;JemhXmlData&gt;</code> tags.
	 * 
	 * @return An array of {@link Map Map's} - subsequent maps are additional ResultMaps should they be required.
	 */
	@Override
	public Collection<Map<String, Object>> getFieldMaps() throws FieldProcessorException {
		final List<Map<String, Object>> processedMapList = new ArrayList<Map<String, Object>>();
		try {
			// call the main resultMap builder... this also fixes up the incoming data
			// before we get to our core handler
			final Map<String, Object> extractedFieldMap = getFieldMap();
			// add to the array of result maps
			processedMapList.add(extractedFieldMap);

			if (extractedFieldMap.size() > 0) { // its possible to get no fields if there is a processing error
												// so dont perform a fixup if that is the case
				// do any post retrieve fixup that might be required (no line numbers here)
				fixup(extractedFieldMap, null);
				LOG.debug("Fields Found:");
				for (Iterator<String> iterator = fFieldMap.keySet().iterator(); iterator.hasNext();) {
					String aKey = iterator.next();
					String aVal = fFieldMap.get(aKey).toString();
					// Long values are cut for the log. A 100-character value is logged as its
					// first 79 characters followed by " ...".
					LOG.debug("Key: " + aKey + " = " + (aVal.length() > 80 ? aVal.substring(0, 79) + " ..." : aVal));
				}
			}
		} catch (InvalidDirectiveDataException | EMHProcessingFailureException e) {
			throw new FieldProcessorException(e);
		}

		// have the base class grab anything from the attachments.. this might
		// return null... but we have to check not to break the contract with the JEMH engine
		final Collection<Map<String, Object>> additionalMaps = getAdditionalResultMaps();

		if (additionalMaps != null) {
			processedMapList.addAll(additionalMaps);
		}
		return processedMapList;
	}

	private Map<String, Object> getFieldMap() throws InvalidDirectiveDataException {
		final Message message = getContext().getMessage();
		String body = getContext().getBody();
		if (fFieldMap == null) {
			fDirectiveCount = 0;
			// If the message or body is missing, fFieldMap stays null and null is returned.
			if (message != null && body != null) { // shouldn't happen but we always check
				// create field map
				fFieldMap = new HashMap<String, Object>();
				// does the body contain the expected tags?
				int startIdx = body.indexOf(START_TAG);
				int endIdx = body.indexOf(CLOSE_TAG);
				if (body != null && startIdx != -1 && endIdx != -1) {
					// Only the first start tag through the end of the first close tag is kept. For
					// "Hi <JemhXmlData>...</JemhXmlData> Thanks", both "Hi " and " Thanks" are
					// dropped.
					body = body.substring(startIdx, endIdx + CLOSE_TAG.length()); // trim away anything that isn't our tags
					try {
						// The driver and XStream are built on each parse. The overridden factory
						// turns off DTD and external entity support before any XML is read.
						final XStream xs = new XStream(new StaxDriver() {
							@Override
							protected XMLInputFactory createInputFactory() {
								// the payload comes from mail, so no DTDs or external entities
								final XMLInputFactory factory = super.createInputFactory();
								factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
								factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
								return factory;
							}
						});
						// Permissions have to be set before fromXML, so only the types allowed in
						// setupXStreamSecurity can be created from the payload.
						setupXStreamSecurity(xs);
						final JemhXmlPayload xmlPayload = (JemhXmlPayload) xs.fromXML(body);
						LOG.info("Got payload: "+xmlPayload);
						List<Entry> entries = xmlPayload.getJemhPayload();
						// get the fields from the parsed XML
						Entry anEntry;
						String aKey;
						String aValue;
						for (Iterator<Entry> iterator = entries.iterator(); iterator.hasNext();) {
							anEntry = iterator.next();
							aKey = anEntry.getKey();
							// Multiple values are joined as CSV, and non-breaking spaces (U+00A0)
							// are removed from the result.
							aValue = EMHStringUtils.toCSV(anEntry.getValues()).replaceAll("\u00a0", "");

							KeyValuePair aliasKeyValue = null;
							// Lets see if this alias is for key AND value
							if (aValue.trim().length() != 0) {
								// case of value is on our detection
								aliasKeyValue = getAliasFor(aKey + "=" + aValue);
							} else {
								aliasKeyValue = getAliasFor(aKey);
							}
							
							if (aliasKeyValue != null) {
								String aliasValueStr = aliasKeyValue.getValue();
								// An alias without '=' keeps the alias key and uses the alias text
								// as the value. An alias with '=' is split and trimmed, so
								// "priority = High" gives the key "priority" and the value "High".
								if (aliasValueStr.indexOf('=') == -1) {
									aKey = aliasKeyValue.getKey();
									// if there is no = in the aliased string, then we treat the values as a value
									aValue = aliasValueStr;
									LOG.info("Using Aliased Value [" + aValue + "] for provided key [" + aKey + "]");
								} else {
									// otherwise treat it as a key value setup
									String[] actualKeyVal = aliasValueStr.split("=", 2);
									aKey = actualKeyVal[0].trim();
									aValue = actualKeyVal[1].trim();
								}
							}

							// is this key going to be handled as a direct jIRA directive ??
							final String correctedCaseKey = getDirective(aKey);
							if (null != correctedCaseKey) {
								String prVal;
								if (aValue != null && aValue.length() > 80) {
									prVal = aValue.substring(0, 79) + " ...";
								} else {
									prVal = aValue;
								}
								LOG.debug("Got known key: '" + aKey + "' = " + prVal);
								fFieldMap.put(correctedCaseKey, aValue);
								fDirectiveCount++;
							} else if ((aKey != null) && (aValue != null)) {
								LOG.debug("Got unknown key, possibly a Custom Field: '" + aKey + "' = " + aValue);
								fFieldMap.put(aKey, aValue);
								fDirectiveCount++;
							}
						}
						// fix up the results map and look for attachments etc.
						// we need to perform the fixup here in order to discover the number of directives to be acted upon
						try {
							fixup(fFieldMap, null); // no body for detection in here
						} catch (InvalidDirectiveDataException | EMHProcessingFailureException e) {
							String msg = "Unhandled exception during resultMap fixup";
							fReport.addMessage("Field Processor", getName()+" : "+msg , e);
							throw new FieldProcessorException(e);
						}
					} catch (StreamException se) {
						LOG.info("JemhXml tags detected but parse failed, triggering hintOgram", se);
						// START_TAG.substring(1, length - 1) strips the angle brackets, so
						// "<JemhXmlData>" (13 characters) becomes "JemhXmlData".
						String msg = "JEMH detected an XML payload through the '" + START_TAG.substring(1, START_TAG.length() - 1) + "' tags, but procesing failed, check your format.";
						fReport.addMessage("Exception", getName()+" : "+msg , se);
						fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
					} catch (Exception e) {
						LOG.error("Unexpected error during XML load: "+e.getLocalizedMessage(), e);
						String msg = "JEMH detected an XML payload through the '" + START_TAG.substring(1, START_TAG.length() - 1) + "' tags, but procesing failed due to an unhandled Exception";
						fReport.addMessage("Exception", getName()+" : "+msg , e);
						fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
					}
				}
			}
		}
		return fFieldMap;
	}

	/**
	 * Gets the Number of Fields detected within the given message
	 * 
	 * @return
	 * 			The number of Fields contained within the message
	 */
	@Override
	public int getFieldCount() {
		try {
			getFieldMap();
			return fDirectiveCount;
		} catch (InvalidDirectiveDataException me) {
			LOG.error("Not able to count directives, processor failed: " + me.getLocalizedMessage(), me);
			fReport.addMessage("Field Processor", getName() + " : Unable to build field resultMap", me);
			return -1;
		}
	}

	/**
	 * Getter for the name of the directive processor
	 * 
	 * @return
	 * 			The name of this directive processor
	 */
	@Override
	public String getName() {
		return HANDLER_NAME;
	}

	@Override
	public String getKey() {
		return HANDLER_KEY;
	}

	/**
	 * Getter for the Description of the Directive Processor.
	 */
	public String getDescription() {
		return HANDLER_DESC;
	}

	/**
	 * NoTypePermission.NONE is added first and denies every type. The later grants then allow
	 * null, primitives, collection types and the four listed classes, and placing NONE after them
	 * would clear those grants. The alias "JemhXmlData" must match START_TAG so the trimmed body
	 * maps to JemhXmlPayload.
	 */
	public static void setupXStreamSecurity(XStream xstream) {
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypes(
				new Class[] { JemhXmlPayload.class, Entry.class, ArrayList.class, String.class });

		xstream.alias("JemhXmlData", JemhXmlPayload.class);
		xstream.alias("Entry", Entry.class);
	}
}
