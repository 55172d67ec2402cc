/*
 * Runs a configured script over an inbound mail's headers during pre-processing, then sorts the
 * headers into changed, removed and added sets. init stores the config fields, and every later
 * lookup walks that list by field name. filterHeaders first calls populateHeaderBeanWithNewValues,
 * which resolves the chosen engine against the manager's installed engines, runs the header script
 * and writes its results into each bean's updated value. It then classifies the beans from those
 * values. getDefaultConfig builds the editable fields, with engine options from the installed
 * engines and test case options from the current profile's stored test emails. init must run
 * before getHeadersHandled or filterHeaders, because both iterate fFields.
 */
package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.integration.beans.ScriptBean;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;
import com.rentavan.jira.emh.api.preproc.ScriptPreProcResultBean;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.JEMHNashornEngineManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A Pre-Processing Task which runs a configured header script to allow definition of custom header handling.
 */
public class ScriptPreProcTask extends AbstractMailHeaderPreProcTask {

	/**
	 * Task identity returned by getKey.
	 */
	public static final String SCRIPT_PRE_PROC_TASK_KEY = "jemh-mh-script-task";
	/**
	 * Same name the default header script uses for its map of header beans, as in
	 * headerBeans.get('subject').
	 */
	public static final String RESULT_HEADER_MAP = "headerBeans";
	/**
	 * Comma separated list of headers to be supplied into Script for evaluation/manipulation. 
	 */
	public static final String MATCHING_HEADERS_STR = "Matching Headers";
	/**
	 * Specifies script engine to be used.
	 */
	public static final String SCRIPT_TYPE_STR = "Script Type";
	/**
	 * Specifies header script to be used. 
	 */
	public static final String HEADER_SCRIPT_STR = "Header Script";
	/**
	 * Specifies body script to be used. 
	 * Currently unused.
	 */
	@SuppressWarnings("unused")
	public static final String BODY_SCRIPT_STR = "Body Script";
	/**
	 * Defines the test case IDs Scripts are run against, value drawn from {@link SupportedTestCase}
	 */
	public static final String TEST_CASE_SELECTOR_STR = "Test Case Selector";
	
	private static final Logger LOG = Logger.getLogger(ScriptPreProcTask.class);
	/*
	 * Holds fields available to the overall task
	 */
	private final IJEMHActiveObjectService fAOS;
	/**
	 * Set from the runtime config in init, or from the argument of getDefaultConfig(int);
	 * getAndAddAvailableTestCases reads it to find the profile whose test emails become options.
	 */
	private int fProfileID;
	/**
	 * Assigned only in init and read by name lookups in the header methods, so it is null until
	 * init has run.
	 */
	private List<ConfigField> fFields;
	private final IJEMHScriptEngineManager fScriptEngineManager;

	/**
	 * Fixed script type options offered ahead of the installed script engines.
	 *
	 */
	public enum SupportedScriptType {
		/**
		 * Its "None" value is always the first script type option, ahead of the "engine :
		 * language" entries.
		 */
		NONE("None");

		private final String scriptTypeVal;

		SupportedScriptType(String val) {
			scriptTypeVal = val;
		}
	}

	/**
	 * Fixed test case options offered ahead of the test cases of the current Profile.
	 *
	 */
	public enum SupportedTestCase {
		/**
		 * Its "None" value is always the first test case option, ahead of the profile's test
		 * cases.
		 */
		NONE("None");

		private final String testCaseVal;

		SupportedTestCase(String val) {
			testCaseVal = val;
		}
	}
	
	/**
	 * Enumerates the configuration keys used by this task
	 *
	 */
	public enum ConfigKeys {
		/**
		 * Each constant's enumVal is the matching public *_STR string, so lookups through
		 * ConfigKeys and through the string constants find the same field names.
		 */
		MATCHING_HEADERS(MATCHING_HEADERS_STR), SCRIPT_TYPE(SCRIPT_TYPE_STR), HEADER_SCRIPT(HEADER_SCRIPT_STR),
		BODY_SCRIPT(BODY_SCRIPT_STR), TEST_CASE_SELECTOR(TEST_CASE_SELECTOR_STR);
		
		private final String enumVal;
		
		ConfigKeys(String val){
			enumVal = val;
		}
	}

	/**
	 * Bean holding the task configuration values
	 *
	 */
	public static class ConfigBean {

		/**
		 * Defaults: an empty header set, NONE for type and test case, and null scripts.
		 */
		private Set<String> matchingHeaders = new HashSet<>();
		private SupportedScriptType scriptType = SupportedScriptType.NONE;
		private String headerScript = null;
		private String bodyScript = null;
		private SupportedTestCase testCaseSelector = SupportedTestCase.NONE;

		public Set<String> getMatchingHeaders() {
		    return matchingHeaders;
		}

		public void setMatchingHeaders(Set<String> matchingHeaders) {
		    this.matchingHeaders = matchingHeaders;
		}

		public SupportedScriptType getScriptType() {
		    return scriptType;
		}

		public void setScriptType(SupportedScriptType scriptType) {
		    this.scriptType = scriptType;
		}

		public String getHeaderScript() {
		    return headerScript;
		}

		public void setHeaderScript(String script) {
		    this.headerScript = script;
		}

		public String getBodyScript() {
		    return bodyScript;
		}

		public void setBodyScript(String script) {
		    this.bodyScript = script;
		}
		
		public SupportedTestCase getTestCaseSelector() {
			return testCaseSelector;
		}

		public void setTestCaseSelector(SupportedTestCase testCase) {
			this.testCaseSelector = testCase;
		}
	}
	
	public ScriptPreProcTask(IJEMHScriptEngineManager scriptEngineManager, 
							 IJEMHActiveObjectService activeObjectService){
		this.fAOS = activeObjectService;
		this.fScriptEngineManager = scriptEngineManager;
	}
	
	@Override
	public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report,
					 List<ConfigField> fields) throws InitFailureException {
		// The superclass is initialised first; only then are the fields and profile id captured
		// for the header methods.
		super.init(config, report, fields);
		this.fFields = fields;
		this.fProfileID = config.getProfileId();
	}

	/**
	 * Reads the Matching Headers field and splits it on commas with no trimming, so "Subject,
	 * From" yields "Subject" and " From". If several fields share that name the last one wins; if
	 * none does, the set is empty.
	 */
	@Override
	public Set<String> getHeadersHandled() {
		Set<String> headers = new HashSet<>();
		String matchingHeaderCsv = null;

		for (ConfigField fField : fFields) {
			if (fField.getName().equals(MATCHING_HEADERS_STR)) {
				matchingHeaderCsv = fField.getValue();
				LOG.debug("Found matching headers csv");
			}
		}
		if (matchingHeaderCsv != null) {
			String[] split = matchingHeaderCsv.split(",");
			headers = new HashSet<>(Arrays.asList(split));
		}

		return headers;
	}
	
	@Override
	public void filterHeaders(List<PreProcHeaderBean> headerBeans, byte[] inboundMailBytes, int profileId) {
		Map<String, String> addedHeaderResults = new HashMap<>();
		Map<String, String> changedHeaderResults = new HashMap<>();
		Map<String, String> removedHeaderResults = new HashMap<>();

		// Must run first: the classification below reads the updated values this call writes into
		// the beans.
		populateHeaderBeanWithNewValues(headerBeans, inboundMailBytes, profileId);

		for (PreProcHeaderBean headerBean : headerBeans) {
			// A bean with an original value is an existing header; one with only an updated value
			// falls to the added branch further down.
			if (headerBean.getHeaderName() != null && headerBean.getOriginalVal() != null) {
				String matchingHeaders = null;

				for (ConfigField fField : fFields) {
					if (fField.getName().equals(ConfigKeys.MATCHING_HEADERS.enumVal)) {
						matchingHeaders = fField.getValue();
					}
				}

				if (matchingHeaders != null) {
					// Substring test on the lowercased CSV, not an exact name match: for
					// "Reply-To,Subject", a header named "to" matches because "reply-to,subject"
					// contains "to".
					if (matchingHeaders.toLowerCase().contains(headerBean.getHeaderName().toLowerCase())) {
						LOG.info("Matched header:" + headerBean.getHeaderName());
						// A non-empty updated value marks the header as changed, even when it
						// equals the original. Null or "" marks it as removed. For example, with
						// original "Hi" and updated "", the header lands in the removed map.
						if (headerBean.getUpdatedVal() != null && !headerBean.getUpdatedVal().equals("")) {
							LOG.info("Script returned value:" + headerBean.getUpdatedVal() +
									", header will be changed to use new value.");
							changedHeaderResults.put(headerBean.getHeaderName(),headerBean.getUpdatedVal());
						} else {
							LOG.info("Empty header found, header will be removed from mail.");
							removedHeaderResults.put(headerBean.getHeaderName(),headerBean.getOriginalVal());
						}
					} else {
						LOG.debug("No matching header found in configBean. " +
								"Attempted to find header:" + headerBean.getHeaderName());
					}
				} else {
					LOG.error("Unable to find matching headers!");
				}
			} else if (headerBean.getHeaderName() != null && headerBean.getUpdatedVal() != null) {
				LOG.debug("Found header to be added. header: " + headerBean.getHeaderName() +
						" set to value: " + headerBean.getUpdatedVal());
				addedHeaderResults.put(headerBean.getHeaderName(),headerBean.getUpdatedVal());
			}
		}

		// The three maps are keyed by header name, so repeated names collapse to the last value.
		// They only feed the log lines below; nothing is returned or written back.
		StringBuilder csvAddedNames = null;
		boolean firstAddedEntry = true;

		for (Map.Entry<String, String> entry : addedHeaderResults.entrySet()) {
			if (firstAddedEntry) {
				csvAddedNames = new StringBuilder(entry.getKey());
				firstAddedEntry = false;
			} else {
				csvAddedNames.append(", ").append(entry.getKey());
			}
		}

		StringBuilder csvChangedNames = null;
		boolean firstEntry = true;

		for (Map.Entry<String, String> entry : changedHeaderResults.entrySet()) {
			if (firstEntry) {
				csvChangedNames = new StringBuilder(entry.getKey());
				firstEntry = false;
			} else {
				csvChangedNames.append(", ").append(entry.getKey());
			}
		}

		StringBuilder csvRemovedNames = null;
		boolean firstEntryRem = true;

		for (Map.Entry<String, String> entry : removedHeaderResults.entrySet()) {
			if(firstEntryRem){
				csvRemovedNames = new StringBuilder(entry.getKey());
				firstEntryRem = false;
			} else {
				csvRemovedNames.append(", ").append(entry.getKey());
			}
		}

		// Each summary is logged only when its map had at least one entry, since the builder stays
		// null otherwise.
		if (csvChangedNames != null) {
			LOG.info("Found " + changedHeaderResults.size() +
					" headers being changed. Headers are:\n----------\n" + csvChangedNames.toString());
		}

		if (csvRemovedNames != null) {
			LOG.info("Found " + removedHeaderResults.size() +
					" headers being removed. Headers are:\n----------\n" + csvRemovedNames);
		}

		if (csvAddedNames != null) {
			LOG.info("Found " + addedHeaderResults.size() +
					" headers being added. Headers are:\n----------\n" + csvAddedNames);
		}

	}
	
	/**
	 * Collects the header script, the matching header CSV and the engine from fFields, runs the
	 * script through the engine manager and copies the returned values into the beans. It also
	 * passes any script outcome to the task. Failures go to the report, not to the caller.
	 */
	private void populateHeaderBeanWithNewValues(List<PreProcHeaderBean> headerBeans, 
												 byte[] inboundMailBytes, int profileId) {
		String headerScript = null;
		String matchingHeaders = null;
		ScriptBean matchedEngine = null;
		
		//pull config out
		for (ConfigField fField : fFields) {
			if (fField.getName().equals(ConfigKeys.HEADER_SCRIPT.enumVal)) {
				headerScript = fField.getValue();
				LOG.debug("Found headers script");
			}
			if (fField.getName().equals(ConfigKeys.MATCHING_HEADERS.enumVal)) {
				matchingHeaders = fField.getValue();
				LOG.debug("Found matching headers csv");
			}
			if (fField.getName().equals(ConfigKeys.SCRIPT_TYPE.enumVal)) {
				String scriptType = fField.getValue();
				// Option values are built as "engine : language" by
				// getAndAddAvailableScriptLanguages, so the part before " : " is the engine name.
				// For example, "E : L" gives "E".
				String scriptEngine = scriptType.split(" : ")[0];

				//Get chosen script engine
				if (scriptEngine.equalsIgnoreCase("Oracle Nashorn") ||
					scriptEngine.equals("OpenJDK Nashorn")) {
					boolean isJdk8or11 = JEMHNashornEngineManager.isJdk8or11();
					boolean isJdk17 = JEMHNashornEngineManager.isJdk17();
					//Resolve to the Nashorn engine bundled with the running JDK
					 if (isJdk8or11) {
						 scriptEngine = "Oracle Nashorn";
						 LOG.debug("Using JDK8/11 bundled script engine [Oracle Nashorn]");
						} else if(isJdk17){
							scriptEngine = "OpenJDK Nashorn";
							LOG.debug("Using JDK17 nashorn bundled script engine [OpenJDK Nashorn]");
						} else {
							String msg = "Unable to find any supported ScriptEngineFactory, in " +
									"JDK8/11 jdk.nashorn.api.scripting.NashornScriptEngineFactory" +
									"or in JDK17: org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory";
							LOG.error(msg);
							getReport().addMessage("Pre-Processing Tasks", msg);
						}
				}

				// find the installed engine matching the chosen one
				if (scriptEngine != null) {
					try {
						// Exact, case-sensitive match against each bean's getEngine; the first
						// match wins.
						List<ScriptBean> installedScriptEngines = fScriptEngineManager.getInstalledScriptEngines();
						for (ScriptBean installedScriptEngine : installedScriptEngines) {
							if (scriptEngine.equals(installedScriptEngine.getEngine())) {
								matchedEngine = installedScriptEngine;
								LOG.debug("Found Matching ScriptBean");
								break;
							}
						}
						// With no match, the report lists every installed engine. matchedEngine
						// stays null, yet the script call below still runs.
						if (matchedEngine == null) {
							StringBuilder sb = new StringBuilder();
							for (ScriptBean anEngine : installedScriptEngines) {
								sb.append(anEngine.getEngine());
								sb.append(",");
							}
							String sbCsv = sb.toString();
							// Drops the trailing comma left by the loop above.
							sbCsv = sbCsv.substring(0, sbCsv.length() - 1);

							getReport().addMessage("Pre-Processing Tasks",
									"ERROR : failed to locate ScriptEngine: " + scriptEngine
									+ ", available engines are: " + sbCsv);
						}
					} catch (Exception e) {
						LOG.error("Unknown script type, unable to find Script Type from value: " + scriptType, e);
						getReport().addFormattedMessage("Pre-Processing Tasks",
								"Failure configuring Script Task for execution", e.getLocalizedMessage(),
								IJEMHInboundReport.EntryFormat.pre);
					}
				}
			}
		}
		//finally, we can run the script
		try {
			// This runs even when some config fields were absent, so the script, the headers and
			// the engine may be null. A failed run, thrown here or reported on the result, is
			// recorded in the report, and every bean gets its original value, so no header changes.
			ScriptPreProcResultBean scriptPreProcResultBean =
					fScriptEngineManager.runPreProcHeaderScript(headerScript, matchingHeaders,
												matchedEngine, inboundMailBytes, profileId, getReport());
			// A failure carried on the result is rethrown so it takes the same catch path as a
			// thrown one.
			if (scriptPreProcResultBean.getException() != null) {
				throw new IllegalStateException(scriptPreProcResultBean.getException());
			}
			// Pairs each name in the result's CSV with a new-values key, ignoring case, and stores
			// it under the CSV spelling. For example, CSV "subject" with value key "Subject" is
			// stored as "subject".
			Map<String, String> retrievedHeaderMap = new HashMap<>();
			String headerNames = scriptPreProcResultBean.getHeaderNames();
			if (headerNames != null) {
				String[] splitNames = headerNames.split(",");
				Map<String, String> headerNewValues = scriptPreProcResultBean.getHeaderNewValues();
				//make sure that they match up
				for (String splitName : splitNames) {
					for (Map.Entry<String, String> newValueEntry : headerNewValues.entrySet()) {
						if (splitName.equalsIgnoreCase(newValueEntry.getKey())) {
							retrievedHeaderMap.put(splitName, newValueEntry.getValue());
						}
					}
				}
				//since we got here, we can populate header beans with values set by script execution
				for (PreProcHeaderBean headerBean : headerBeans) {
					// If no names were paired, the beans keep whatever updated values they already
					// hold.
					if (!retrievedHeaderMap.isEmpty()) {
						for (Map.Entry<String, String> headerEntry : retrievedHeaderMap.entrySet()) {
							// This comparison is exact and case-sensitive, so a stored key
							// "subject" does not match a bean named "Subject"; that bean then
							// takes its original value from the fallback below.
							if (headerEntry.getKey().equals(headerBean.getHeaderName())) {
								//found matching header, set new val
								headerBean.setUpdatedVal(headerEntry.getValue());
							}
						}
						// The fallback makes an untouched header count as changed to its own value
						// in filterHeaders, not as removed.
						if (headerBean.getUpdatedVal() == null){
							//no updated value found implies matching of original value to new value
							headerBean.setUpdatedVal(headerBean.getOriginalVal());
						}
					}
				}
			}

			// finally task outcome info off bean
			if (scriptPreProcResultBean.getOutcome() != null) {
				// The report message shows "none" for a missing reason, but the task itself
				// receives the null reason.
				String msg = "Outcome set to: " + scriptPreProcResultBean.getOutcome() + ", with reason: " +
						((scriptPreProcResultBean.getOutcomeReason() != null) ? scriptPreProcResultBean.getOutcomeReason() : "none");
				getReport().addMessage("Pre-Processing Tasks", msg);
				setOutcome(scriptPreProcResultBean.getOutcome());
				setOutcomeReason(scriptPreProcResultBean.getOutcomeReason());
			}
		}catch(Exception sE){
			getReport().addFormattedMessage("Pre-Processing Tasks", "Script Execution Failure",
					sE.getLocalizedMessage(), IJEMHInboundReport.EntryFormat.pre);
			for (PreProcHeaderBean headerBean : headerBeans) {
				headerBean.setUpdatedVal(headerBean.getOriginalVal());
			}
		}
	}
	
	/**
	 * Per-header filtering yields null; changes for all headers are computed together in
	 * filterHeaders.
	 */
	@Override
	public String filterHeader(String header, String incomingValue, IJEMHRuntimeConfig config, List<ConfigField> taskConfig) {
		return null;
	}

	@Override
	public List<ConfigField> getDefaultConfig(int profileID) {
		LOG.debug("Testing retrieving profile ID from Config Action, ProfileID: " + profileID);
		// Stored before delegating, so the test case options come from this profile, not the one
		// captured in init.
		fProfileID = profileID;
		return getDefaultConfig();
	}
	
	/**
	 * Builds five fields in order: script type, matching headers, header script, body script and
	 * test case selector. Each gets a field type and weight that drive how it is edited.
	 */
	@Override
	public List<ConfigField> getDefaultConfig() {

		ConfigField scriptField;
		List<ConfigField> config = new ArrayList<>();

		scriptField = new ConfigField(ConfigKeys.SCRIPT_TYPE.enumVal, SCRIPT_TYPE_STR,
				"Identifies the engine required to execute the script", null, null);
		scriptField.getAttributes().setFieldType(ConfigField.FieldType.selectSingle);
		scriptField.getAttributes().setWeight(60);

		List<KeyValuePair> scriptTypeOptions = new ArrayList<>();
		ScriptPreProcTask.SupportedScriptType[] all = ScriptPreProcTask.SupportedScriptType.values();
		for (SupportedScriptType supportedScriptType : all) {
			scriptTypeOptions.add(new KeyValuePair(supportedScriptType.scriptTypeVal,
					supportedScriptType.scriptTypeVal));
		}
		// Options become "None" followed by one "engine : language" entry per installed engine.
		// The field's value is preset only when a default engine could be chosen.
		KeyValuePair matchingEngine = getAndAddAvailableScriptLanguages(scriptTypeOptions);
		if (matchingEngine != null) {
			scriptField.setValue(matchingEngine.getValue());
		}
		scriptField.getAttributes().setOptions(scriptTypeOptions);
		config.add(scriptField);

		scriptField = new ConfigField(ConfigKeys.MATCHING_HEADERS.enumVal, "Subject",
				"Lists case insensitive mail headers that are to be exposed for manipulation in the script", null, null);

		scriptField.getAttributes().setFieldType(ConfigField.FieldType.text);
		scriptField.getAttributes().setWeight(40);
		config.add(scriptField);

		// The script reads and writes headerBeans with lowercase keys, as the banner warns.
		String	defaultScript = "/* Enter custom Script here (example below) -- USE LOWER CASE HEADER NAMES! */ \n" +
				" var subject = headerBeans.get('subject').getOriginalVal(); \n" +
				" if(subject != null){ \n" +
				" print('old subject val was: ', subject); \n" +
				" var newSubject = 'ScriptPreProcHeader Subject Edit Example'; \n" +
				" headerBeans.get('subject').setUpdatedVal(newSubject); \n" +
				" }";

		scriptField = new ConfigField(ConfigKeys.HEADER_SCRIPT.enumVal, defaultScript,
				"Contains logic for examination and manipulation of headers", null, null);

		scriptField.getAttributes().setFieldType(ConfigField.FieldType.script);
		scriptField.getAttributes().setWeight(80);
		config.add(scriptField);
		
		// body script -- placeholder for now, no work done
		scriptField = new ConfigField(ConfigKeys.BODY_SCRIPT.enumVal, "//Body Script Markup goes here",
				"Contains logic for examination and manipulation of headers", null, null);

		scriptField.getAttributes().setFieldType(ConfigField.FieldType.script);
		scriptField.getAttributes().setWeight(80);
		config.add(scriptField);

		// add the test case picker
		scriptField = new ConfigField(ConfigKeys.TEST_CASE_SELECTOR.enumVal, "Test Case Picker",
				"Identifies the associated TestCases against the Profile to run HeaderScript and BodyScript against",
				null, null);
		scriptField.getAttributes().setFieldType(ConfigField.FieldType.selectSingle);
		scriptField.getAttributes().setWeight(60);

		// Options become "None" followed by one entry per test email of the profile held in
		// fProfileID.
		List<KeyValuePair> testCaseSelectOptions = new ArrayList<>();
		ScriptPreProcTask.SupportedTestCase[] allTestCases = ScriptPreProcTask.SupportedTestCase.values();
		for (SupportedTestCase supportedTestCase : allTestCases) {
			testCaseSelectOptions.add(new KeyValuePair(supportedTestCase.testCaseVal,
					supportedTestCase.testCaseVal));
		}
		getAndAddAvailableTestCases(testCaseSelectOptions);
		scriptField.getAttributes().setOptions(testCaseSelectOptions);
		config.add(scriptField);

		return config;
	}

	/**
	 * Appends one option per installed engine and returns the default pick. An empty engine list
	 * returns null without a pick, and a failure to list engines is logged and reported, also
	 * returning null.
	 */
	private KeyValuePair getAndAddAvailableScriptLanguages(List<KeyValuePair> scriptTypeOptions) {
		String engine;
		KeyValuePair matchingEngine = null;
		try{
			List<ScriptBean> installedScriptEngines = fScriptEngineManager.getInstalledScriptEngines();
			if (!installedScriptEngines.isEmpty()){
				for(ScriptBean installedScriptEngine: installedScriptEngines){
					String language = installedScriptEngine.getLanguage();
					engine = installedScriptEngine.getEngine();
					// Used as both key and value; populateHeaderBeanWithNewValues later splits on
					// " : " to recover the engine name.
					String engineLanguage = engine + " : " + language;
					scriptTypeOptions.add(new KeyValuePair(engineLanguage,engineLanguage));
				}
				matchingEngine = getFirstAvailableScriptEngineForPreProcTask(scriptTypeOptions,
						matchingEngine,
						installedScriptEngines);
			}
		}catch(Exception e){
			LOG.error("Unable to retrieve available Script Engines", e);
			getReport().addFormattedMessage("Pre-Processing Tasks",
					"Failure retrieving ScriptEngines", e.getLocalizedMessage(),
					IJEMHInboundReport.EntryFormat.pre);
		}
		return matchingEngine;
	}

	/**
	 * With exactly one engine, its option becomes the default; otherwise the choice falls to the
	 * JavaScript search. Callers pass null for matchingEngine.
	 */
	private KeyValuePair getFirstAvailableScriptEngineForPreProcTask(List<KeyValuePair> scriptTypeOptions,
																	 KeyValuePair matchingEngine,
																	 List<ScriptBean> installedScriptEngines) {
		if(installedScriptEngines.size() == 1){
			//check if single to be default of sorts
			String val = installedScriptEngines.get(0).getEngine() + " : " + installedScriptEngines.get(0).getLanguage();
			for (KeyValuePair scriptTypeOption : scriptTypeOptions) {
				if (scriptTypeOption.getValue().equals(val)) {
					matchingEngine = scriptTypeOption;
				}
			}
		}else {
			//not a single engine, try to find JS final option if possible
			matchingEngine = searchEnginesForJsScriptCapability(scriptTypeOptions, matchingEngine, installedScriptEngines);
		}
		return matchingEngine;
	}

	/**
	 * Checks every engine whose aliases contain "js" as a substring. The break only leaves the
	 * inner loop, so the last such engine in the list wins: for engines A and B that both have
	 * "js", B is returned.
	 */
	private KeyValuePair searchEnginesForJsScriptCapability(List<KeyValuePair> scriptTypeOptions,
															KeyValuePair matchingEngine,
															List<ScriptBean> installedScriptEngines) {
		for(ScriptBean installedScriptEngine : installedScriptEngines) {
			String aliases = installedScriptEngine.getAliases();
			//check for JS capabilities
			if (aliases.contains("js")) {
				String val = installedScriptEngine.getEngine() + " : " + installedScriptEngine.getLanguage();
				// then ensure the engine is marked as valid in configuration
				for (KeyValuePair scriptTypeOption : scriptTypeOptions) {
					if (scriptTypeOption.getValue().equals(val)) {
						matchingEngine = scriptTypeOption;
						break;
					}
				}
			}
		}
		return matchingEngine;
	}

	/**
	 * Each test email becomes an option labelled "ID 7" or "ID 7 - comment", with its id "7" as
	 * the value. A missing profile leaves the list unchanged apart from a debug log.
	 */
	private void getAndAddAvailableTestCases(List<KeyValuePair> allTestCases) {
		JEMHProfileEntity currentProfile = fAOS.getProfileById(fProfileID);
		if(currentProfile != null){
			JEMHTestCaseEmailEntity[] allTestCaseEmails = fAOS.getAllTestCaseEmails(currentProfile);
			for(JEMHTestCaseEmailEntity allTestCaseEmail: allTestCaseEmails){
				//first, build test case name
				String testCaseId = String.valueOf(allTestCaseEmail.getID());
				String testCaseName = "ID " + testCaseId;
				if(allTestCaseEmail.getComment() != null && !allTestCaseEmail.getComment().equals("")){
					testCaseName = testCaseName + " - " + allTestCaseEmail.getComment();
				}

				//now add to mixed map
				allTestCases.add(new KeyValuePair(testCaseName,testCaseId));
			}
		}else{
			LOG.debug("Unable to find Profile using ID: " + fProfileID);
		}

	}

	@Override
	public String getKey() {
		return SCRIPT_PRE_PROC_TASK_KEY;
	}

	@Override
	public String getName() {
		return "Script Task";
	}

	public String getDescription() {
		return "Use a supported scripting language and JEMH helper classes to manipulate headers and body, " +
				"usually with String regexp replacements";
	}

	@Override
	public boolean isScriptSelfTest() {
		// Always true; the deprecated runSelfTest below always reports success.
		return true;
	}

	/**
	 * Self test always OK.
	 *
	 * @param updatedConfig config passed in but not used.
	 * @return always true
	 */
	@Override
	@Deprecated
	public boolean runSelfTest(List<ConfigField> updatedConfig) {
		return true;
	}

	@Override
	public boolean isProcessedMultipleHeaders() {		
		// Always true; header changes are computed over the whole list in filterHeaders, not one
		// header at a time in filterHeader.
		return true;
	}

	public String getWiki() {
		return "https://wiki.example/spaces/JEMH/pages/2272919579/How+to+use+Script+Pre-Proc+Task";
	}
}
