/*
 * Runs a configured script once, in init, and turns what it writes into field maps for the
 * message. The script receives a shared context that includes the first result map under
 * RESULT_MAP_KEY and a utilities object; afterwards that object supplies extra result sets and an
 * optional processing outcome, which is written to the audit event. Console output, timings and
 * every non-empty result map are added to the inbound report. init must run before getFieldMaps: a
 * script failure is only stored as text during init and is thrown from getFieldMaps. The force
 * flag set during processing raises getFieldCount to a fixed value and makes isHandlerOwnsMessage
 * true.
 */
package com.rentavan.jira.emh.module.fieldproc;

import com.atlassian.jira.issue.Issue;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHInboundReport.EntryFormat;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.export.beans.ScriptFPConfigBean;
import com.rentavan.jira.emh.api.extension.fieldproc.FieldProcessorException;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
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
import com.rentavan.jira.emh.service.ScriptExecutionResultBean;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;

import org.apache.log4j.Logger;

public class ScriptFieldProcessor extends AbstractFieldProcessor {

	private static final Logger LOG = Logger.getLogger(ScriptFieldProcessor.class);
	private static final String HANDLER_KEY = IJEMHFieldProcessorKeys.AvailableProcessors.script.name();

	//status, name, description
	public  static final String HANDLER_NAME = "Script field processor";
	private static final String HANDLER_DESC = "Enables Javascript/Groovy etc scripts to make "
		+ "processing decisions from the subject, addresses and content, populating the Map of keys to values";
	/**
	 * A key the script may put into the primary result map to force this processor; processScript
	 * sets the force flag and removes the key before the maps are logged, counted or fixed up.
	 */
	private static final String FORCE_JEMH_SCRIPTFP = "FORCE_JEMH_SCRIPTFP";
	/**
	 * Context name under which the script gets the primary result map, which is always the first
	 * entry of fAllResultSets.
	 */
	public static final String RESULT_MAP_KEY = "resultMap";
	public static final String THREAD_UTILS_KEY = "jemhThreadUtils";
	public static final String MAPPPER_UTILS_KEY = "jemhMapperUtils";
	
	private IJEMHGenericContextProvider fContextProvider;
	private IJEMHScriptEngineManager fScriptEngineManager;
	
	//Result Map
	private Collection<Map<String, Object>> fAllResultSets = null;
	
	private JemhStaticAccessor fJemhStaticAccessor;

	/**
	 * Failure text captured by init, null when the script ran without error; getFieldMaps throws
	 * it as a FieldProcessorException.
	 */
	private String fEx = null;

	/**
	 * Set when the script chose a processing outcome or set the force key; read by getFieldCount
	 * and isHandlerOwnsMessage.
	 */
	private boolean fIsForceJemhScriptFp = false;

	public ScriptFieldProcessor(IJEMHActiveObjectService aos, JiraDataAccessor jda,
			IJEMHCacheManager cacheManager, APIAccessor apiAccessor, 
			JemhStaticAccessor jemhStaticAccessor, JEMHDataService jemhDataService, 
			IJEMHScriptEngineManager scriptEngineManager, IJEMHGenericContextProvider contextProvider,
			IJEMHAttachmentFixer attachmentFixer, MessageMgrUtils messageMgrUtils, 
			IJEMHDomainRuleResolver fDomainRuleResolver) {
		super(aos, jda, cacheManager, apiAccessor, jemhStaticAccessor, 
			scriptEngineManager, attachmentFixer, messageMgrUtils, 
			contextProvider, fDomainRuleResolver); 
		fScriptEngineManager = scriptEngineManager;
		fContextProvider = contextProvider;
		fJemhStaticAccessor = jemhStaticAccessor;
	}
	
    //Override init method to run the script
	@Override
	public void init(IJEMHFieldProcessorContext context) {
		super.init(context);
		
		// processScript assigns fAllResultSets before any script work, so a later init call never
		// reruns the script, even when the first run failed.
		if (fAllResultSets == null) {
			try {
				processScript();
			} catch (Exception e) {
				//store 
				fEx = "Failed to process Script[language=" + getContext().getConfig().getScriptConfigBean().getLanguage() 
					+  "] : " + EMHStringUtils.getExceptionSnippet(e); //pack it back for feedback
			}
		}
	}
	
	@Override
	public Collection<Map<String, Object>> getFieldMaps() throws FieldProcessorException {
		
		//Throw an exception if preprocessor threw it, and we are only now able to report it
		if (fEx != null) {
			// init catches every exception, so this is the first point where a script failure
			// reaches the caller; no fixup runs in that case.
			throw new FieldProcessorException(fEx);
		}
		
		if (fAllResultSets != null) {
			String preParsedBody = getContext().getBody();
			
			for (Map<String, Object> aResultSet : fAllResultSets) {
				try {
					// A new reader over the same body is built for each map, so every fixup call
					// starts from the first body line instead of wherever an earlier call left a
					// shared reader.
					fixup(aResultSet, new LineNumberReader(new StringReader(preParsedBody))); //script never gets scanned
				} catch (InvalidDirectiveDataException e) {
					throw new FieldProcessorException(
						"InvalidDirectiveDataException during script fp fixup: " + e.getLocalizedMessage(), e);
				} catch (EMHProcessingFailureException e) {
					throw new FieldProcessorException(
						"EMHProcessingFailureException during script fp fixup: " + e.getLocalizedMessage(), e);
				}
			}
		}
		
		Collection<Map<String, Object>> additionalMaps = getAdditionalResultMaps();
		if (additionalMaps != null) {
			if (fAllResultSets != null) {
				// The additional maps are appended to the stored collection itself, so the
				// collection returned here is the same object that later calls return.
				fAllResultSets.addAll(additionalMaps);
			} else {
				// Reached when init never ran the script; without additional maps the method
				// returns null.
				fAllResultSets = additionalMaps;
			}
		}		
		
		return fAllResultSets;
	}
	
	private void processScript() throws Exception {
		// The primary map is created and listed first, before the script runs, so it exists even
		// if the script fails.
		fAllResultSets = new ArrayList<Map<String, Object>>();
		Map<String, Object> primaryResultSet = new HashMap<String, Object>();
		fAllResultSets.add(primaryResultSet);
		
		IJEMHFieldProcessorContext context = getContext();
		
		IJEMHRuntimeConfig config = context.getConfig();
		IJEMHInboundReport report = context.getReport();
		Message message = context.getMessage();
		String preParsedBody = context.getBody();
		Issue relatedIssue = context.getRelatedIssue();
		
		long startMillis = System.currentTimeMillis();
			
		try {
			//setup for rules processing
			Map<String, Object> contextAdditions = fContextProvider.getGenericScriptContext(
				message, config, report, 
				fScriptEngineManager, 
				fJemhStaticAccessor);
			
			// The script sets its outcome, reject reason and extra result sets through this
			// object, which is read back after the run.
			IJEMHVelocityContextUtils jemhUtils = 
				(IJEMHVelocityContextUtils) contextAdditions.get("jemhUtils");
			
			// Processor-specific additions are merged after the generic context, so any duplicate
			// key takes the later value; the result map is put last, so nothing merged can replace
			// it.
			contextAdditions.putAll(fScriptEngineManager.getContextAdditionsFor(
				message, preParsedBody, 
				config, report, relatedIssue));
			//add the result map to the context
			contextAdditions.put(RESULT_MAP_KEY, primaryResultSet);
			
			ScriptFPConfigBean scriptConfig = config.getScriptConfigBean();
				
			long scriptStartTime = System.currentTimeMillis();
			ScriptExecutionResultBean scriptResultBean =  
				fScriptEngineManager.runScript(
					scriptConfig.getScript(), 
					scriptConfig.getEngine(), 
					scriptConfig.getLanguage(), 
					contextAdditions); 			
			
			String consoleOutput = scriptResultBean.getOutput();				
			//Always add console outputs to the inbound report if there is content 
			if ((consoleOutput != null && !consoleOutput.trim().isEmpty())) {
				
				//add in consoles readable pre, with clear marker message
				report.addFormattedMessage("Field Processor", 
					"ScriptFP Console Log:", 
					consoleOutput, EntryFormat.pre);
				
				// Measured from just before runScript, so it leaves out context setup; it is only
				// reported when the script printed something.
				long scriptDuration = System.currentTimeMillis() - scriptStartTime;
				
				NumberFormat defaultFormat = NumberFormat.getPercentInstance();
				defaultFormat.setMinimumFractionDigits(0);
				
				report.addMessage("Field Processor",
					"Script ran in " + scriptDuration + "mS [" 		    			
					+ "engineInit=" + scriptResultBean.getScriptEngineInitTime() + " mS" 		                       
					+ ", compileTime=" + scriptResultBean.getScriptCompileTime() + " mS" 		                      
					+ ", evalTime=" + scriptResultBean.getScriptEngineEvalTime() + " mS"
					+ "]");

				setExecutionLog(consoleOutput); //for audits				
			}
			
			
			//Filter updates on 'forceful' actions
			
			ProcessingOutcome rejectType = jemhUtils.getProcessOutcome();
			
			// Any non-null outcome forces this processor, including outcomes with no branch below,
			// which leave the audit action unset.
			if (rejectType != null) {
				//OK we got something 
				fIsForceJemhScriptFp = true;
				
				String rejectReason = jemhUtils.getRejectReason();
				
				getContext().getReport().addMessage("Field Processor",
						"Message Filtered by Field Processor, reason: " + rejectReason);
				
				//update audit event
				IJEMHFPAuditEventEntiyDef auditEvent = getContext().getAuditEvent();

				if (rejectType == ProcessingOutcome.REJECTED) {
					auditEvent.setFilterAction(ProcessingOutcome.REJECTED.name());
					auditEvent.setFilterReason(rejectReason);
				} else if (rejectType == ProcessingOutcome.FORWARDED) {
					auditEvent.setFilterAction(ProcessingOutcome.FORWARDED.name());
					auditEvent.setFilterReason(rejectReason);
				} else if (rejectType == ProcessingOutcome.DROPPED 
						|| rejectType == ProcessingOutcome.DROP_AND_EXIT_GROUP ) { //set the same
					auditEvent.setFilterAction(ProcessingOutcome.DROPPED.name());
					auditEvent.setFilterReason(rejectReason);
				} else if (rejectType == ProcessingOutcome.IGNORED) {
					auditEvent.setFilterAction(ProcessingOutcome.IGNORED.name());
					auditEvent.setFilterReason(rejectReason);
				}
			}
			
			//add jemh templated additional fieldmaps and force field if set by 
			//scripts
			
			fAllResultSets.addAll(jemhUtils.getResultSets());
			
			//process FORCE_JEMH_SCRIPTFP key
			if (primaryResultSet.containsKey(FORCE_JEMH_SCRIPTFP)) {
				// Removing the key keeps it out of the logged fields, the field count and fixup.
				fIsForceJemhScriptFp = true;
				
				//removed flag
				primaryResultSet.remove(FORCE_JEMH_SCRIPTFP);
			}
			
			//==========================================================
			//Print all the field mappings
			//==========================================================
			int idx = 1;
			
			// idx increases only for maps that produce log text, so labels skip empty maps: maps
			// of sizes 0, 2 and 1 are reported as ResultSet1 and ResultSet2.
			for (Map<String, Object> aResultSet : fAllResultSets) {
				StringBuilder scriptMapFieldsLog = new StringBuilder();
				for (Map.Entry<String, Object> entry : aResultSet.entrySet()) {
					Object val = entry.getValue();
					scriptMapFieldsLog.append(entry.getKey()).append(" = ").append(val).append(" : ").append(val == null ? "null" : val.getClass().getSimpleName()).append("\n");
				}
				
				String mapLog = scriptMapFieldsLog.toString().trim();
				
				if (!mapLog.isEmpty()) {
					report.addFormattedMessage("Field Processor",
						"ScriptFP ResultSet" + idx++ + " fields:", mapLog, IJEMHInboundReport.EntryFormat.pre);
				}
			}
		} catch (Exception e) {
			//log error
			report.addFormattedMessage("Field Processor", 
				"ScriptFP, Unhandled Exception during processing:", 
				EMHStringUtils.getExceptionSnippet(e),
				EntryFormat.pre);
			
			// Reported and logged, then rethrown so that init can store it in fEx; the total time
			// message below is skipped on failure.
			LOG.info("Profile#" + config.getProfileId() + " ScriptFP exception", e);
			//bubble it
			throw e;
		}
		
		// Measured from before context setup, so it includes more than the script duration above.
		long totalTime = System.currentTimeMillis() - startMillis;
		
		report.addMessage("Field Processor",
			getName() + " took " + ((int)(totalTime)) + " mS");
	}
	
	@Override
	public int getFieldCount() {
		int ret = 0;
		
		if (fAllResultSets != null) {
			if (fIsForceJemhScriptFp) {
				// When forced, the fixed value is returned instead of the summed sizes; without
				// force, maps of sizes 3 and 2 give 5.
				ret = 10000;
			} else {
				for (Map<String, Object> aResultSet : fAllResultSets) {
					if (aResultSet != null) {
						ret += aResultSet.size();
					}
				}
			}
		}
		
		return ret;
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
	
	@Override
	public boolean isHandlerOwnsMessage() {
		// After processScript has run, the list holds at least the primary map, so the result then
		// depends only on the force flag.
		return fAllResultSets != null && !fAllResultSets.isEmpty() && fIsForceJemhScriptFp;
	}
}
