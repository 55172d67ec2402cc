/*
 * BasicMailProcessor is a field processor that parses no directives. Its getFieldMaps builds a
 * fresh line reader over the message body and passes it, together with a field map held on the
 * instance, to the inherited fixup, which fills that map. It returns that map first, followed by
 * any additional result maps. getFieldCount reports zero.
 */
package com.rentavan.jira.emh.module.fieldproc;

import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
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
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Basic Mail Processor implementation: directives are not supported, nor processed.
 * The field map is only filled by fixup() from the message body.
 */
public class BasicMailProcessor extends AbstractFieldProcessor {

	private static final Logger LOG = Logger.getLogger(BasicMailProcessor.class);

	private static final String HANDLER_KEY = IJEMHFieldProcessorKeys.AvailableProcessors.basic.name();

	private static final String HANDLER_NAME = "Basic Mail Processor";

	private static final String HANDLER_DESC = "The Basic FieldProcessor does no special processing and does not support directives";

	/** Field map filled by fixup() during the getFieldMaps method call */
	private Map<String,Object> fFieldMap;


	/**
	 * Constructor for BasicMailProcessor
	 */
	public BasicMailProcessor(IJEMHActiveObjectService aos, JiraDataAccessor jda,
			IJEMHCacheManager cacheManager, APIAccessor accessor,
			JemhStaticAccessor jemhStaticAccessor,
			JEMHDataService jemhDataService,
			IJEMHScriptEngineManager scriptEngineManager,
			IJEMHAttachmentFixer attachmentFixer, MessageMgrUtils messageMgrUtils,
			IJEMHGenericContextProvider genericContextProvider,
			IJEMHDomainRuleResolver fDomainRuleResolver) {
		super(aos, jda, cacheManager, accessor, jemhStaticAccessor, scriptEngineManager,
				attachmentFixer, messageMgrUtils, genericContextProvider, fDomainRuleResolver);
	}

	/**
	 * Runs fixup over the message body and returns the resulting field map,
	 * followed by any additional result maps.
	 */
	@Override
	public Collection<Map<String, Object>> getFieldMaps() throws FieldProcessorException{
		LOG.info("Setting up basic");
		// The map is created only on the first call and then reused, so a second call runs fixup
		// into the same map and keeps any entries left by the first.
		if (fFieldMap == null) {
			fFieldMap  = new HashMap<String,Object>();
		}
		try {
			// A new reader is built on every call, so fixup always starts from the first line of
			// the body rather than from a position left by an earlier read.
			LineNumberReader lnr = new LineNumberReader(new StringReader(getContext().getBody()));
			fixup(fFieldMap, lnr);
		}
		catch (InvalidDirectiveDataException | EMHProcessingFailureException e) {
			throw new FieldProcessorException(e);
		}

		// The body-derived map is always the first element of the result; any additional maps
		// follow it.
		Collection<Map<String,Object>> c = new ArrayList<Map<String,Object>>();
		c.add(fFieldMap );

		Collection<Map<String, Object>> additionalMaps = getAdditionalResultMaps();
		// A null result from getAdditionalResultMaps adds nothing, leaving the single body map.
		if (additionalMaps != null) {
			c.addAll(additionalMaps);
		}
		return c;
	}

	@Override
	public int getFieldCount() {
		// Always zero, because this processor extracts no directives whatever the body contains.
		return 0;
	}

	@Override
	public String getKey() {
		return HANDLER_KEY;
	}

	@Override
	public String getName() {
		return HANDLER_NAME;
	}

	public String getDescription() {
		return HANDLER_DESC;
	}

}
