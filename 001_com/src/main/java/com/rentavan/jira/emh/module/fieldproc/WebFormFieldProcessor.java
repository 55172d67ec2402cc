/*
 * Gives a processor that keeps one field map per instance and, on first use, opens a line reader
 * over the message body. getFieldMaps passes that map and reader to the inherited fixup, which
 * fills the map, then appends any extra result maps from the base class. Nothing here parses the
 * body itself, so the map's contents come only from fixup. getFieldMap must run before fixup or
 * getFieldCount, because it creates both the map and the reader.
 */
package com.rentavan.jira.emh.module.fieldproc;

import com.rentavan.jira.emh.api.extension.fieldproc.FieldProcessorException;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class WebFormFieldProcessor extends AbstractFieldProcessor {

	private static final Logger LOG = Logger.getLogger(WebFormFieldProcessor.class);
	
	private static final String HANDLER_KEY = "internal-webform";
	private static final String HANDLER_NAME = "Regexp field processor";
	private static final String HANDLER_DESC = "TODO";
	
	/**
	 * Null until getFieldMap first runs and then acts as the processed flag, so the body reader is
	 * made once and every later call returns this same map.
	 */
	private HashMap<String, Object> fFieldMap;
	private LineNumberReader fBodyLineNumberReader;

	public WebFormFieldProcessor(IJEMHActiveObjectService aos, 
			JiraDataAccessor jda, 
			IJEMHCacheManager cacheManager, 
			APIAccessor apiAccessor,
			JemhStaticAccessor jemhStaticAccessor,
			JEMHDataService jemhDataService, 
			IJEMHScriptEngineManager scriptEngineManager,
			IJEMHAttachmentFixer attachmentFixer,
			MessageMgrUtils messageMgrUtils,
			IJEMHGenericContextProvider contextProvider,
			IJEMHDomainRuleResolver fDomainRuleResolver) {
		
		super(aos, jda, cacheManager, apiAccessor, jemhStaticAccessor, scriptEngineManager, attachmentFixer, messageMgrUtils, contextProvider, fDomainRuleResolver);
	}

	protected LineNumberReader getLineNumberReader() throws MessagingException {
		return new LineNumberReader(new StringReader(getContext().getBody()));
	}

	/**
	 * Creates the empty map and body reader only on the first call; later calls skip the block and
	 * return the cached map untouched.
	 */
	private Map<String, Object> getFieldMap() throws InvalidDirectiveDataException {

		if (fFieldMap == null) {
			
			//we haven't processed yet this message
			fFieldMap = new HashMap<String, Object>();
			
			try {
				fBodyLineNumberReader = getLineNumberReader();
			} catch (MessagingException e) {
				// fFieldMap is already assigned above, so after this failure a later call skips
				// the block and returns the empty map with fBodyLineNumberReader still null.
				throw new InvalidDirectiveDataException("Unable to read body content of email: " + e.getLocalizedMessage(), e);
			}
		}
		return fFieldMap;
	}

	@Override
	public Collection<Map<String, Object>> getFieldMaps() throws FieldProcessorException {
		List<Map<String, Object>> processedMapList = new ArrayList<Map<String, Object>>();
		try {
			Map<String, Object> extractedFieldMap = getFieldMap();
			processedMapList.add(extractedFieldMap);
			// fixup gets the same map object already placed first in the list, so whatever it adds
			// shows up in the returned result.
			fixup(extractedFieldMap, fBodyLineNumberReader);
		} catch (InvalidDirectiveDataException | EMHProcessingFailureException e) {
			throw new FieldProcessorException(e);
		}
		LOG.debug("Fields Found:");
		for (Iterator<String> iterator = fFieldMap.keySet().iterator(); iterator.hasNext();) {
			String aKey = iterator.next();
			LOG.debug("Key: " + aKey + " = " + fFieldMap.get(aKey));			
		}

		// Extra maps always follow the primary map, and a null return means there are none.
		Collection<Map<String, Object>> additionalMaps = getAdditionalResultMaps();
		if (additionalMaps != null) {
			processedMapList.addAll(additionalMaps);
		}		
		
		return processedMapList;
	}

	@Override
	public int getFieldCount() {
		// Stays -1 only when the body could not be read; otherwise it is the map size, which is 0
		// until getFieldMaps has run fixup.
		int val = -1;
		try {
			getFieldMap();
			val = fFieldMap.size();
		} catch (InvalidDirectiveDataException me) {
			LOG.error("Not able to count directives, processor failed: " + me.getLocalizedMessage(), me);
		}
		return val;
	}

	@Override
	public String getName() {
		return HANDLER_NAME;
	}
	
	@Override
	public String getKey() {
		return HANDLER_KEY;
	}

	public String getDescription() {
		return HANDLER_DESC;
	}

}
