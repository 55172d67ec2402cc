/*
 * Matches an inbound email against regexp field-processor configurations and turns it into a map
 * of issue fields for the Jira mail handler. getFieldMaps and getFieldCount both go through
 * getFieldMap, which does its work once and caches the map in fFieldMap. That work picks the
 * configs whose From or To address lists match the email, extracts a value for each candidate with
 * getValueMatch, and hands the first winner to process. process uses createOrUpdateFromMessage
 * either to find an open issue by a JQL search on the association custom field or to stage create
 * fields, then addRegexpFields adds one entry per matching field mapping. The message, subject,
 * body, their quoted forms, the extracted value and the matched issue are instance fields shared
 * across these steps, and init must run before the first call.
 */
package com.rentavan.jira.emh.module.fieldproc;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.rentavan.jira.emh.api.IJEMHDataTypes.ContentTypePreference;
import com.rentavan.jira.emh.api.IJEMHDataTypes.OperatingMode;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.export.beans.RegexpFieldProcMappingBean;
import com.rentavan.jira.emh.api.export.beans.RegexpProcConfigBean;
import com.rentavan.jira.emh.api.extension.fieldproc.FieldProcessorException;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.api.extension.fieldproc.regexp.RegexpScriptResult;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.RegexUtil;
import com.rentavan.jira.emh.engine.support.RegexpFieldProcessorRenderHelper;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.service.EMHProcessingFailureException;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ScriptExecutionResultBean;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity.BodyContentType;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity.ScriptType;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity.ValueType;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpFieldMappingEntity.APPLY_ON;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;

/**
 * The Regexp FieldProcessor provide regular expression matching capabilities to extract data from structured email content.
 */
public class RegexpFieldProcessor extends AbstractFieldProcessor {

	/**
	 * log4j logger.
	 */
	private static final Logger LOG = Logger.getLogger(RegexpFieldProcessor.class);

	/**
	 * Handler key name - MUST BE unique
	 */
	private static final String HANDLER_KEY = IJEMHFieldProcessorKeys.AvailableProcessors.regexp.name();

	/**
	 * Handler name
	 */
	private static final String HANDLER_NAME = "Regexp field processor";

	/**
	 * Handler description
	 */
	private static final String HANDLER_DESC = "The Regexp FieldProcessor provide regular expression matching capabilities to extract data from strutured email content";

	/**
	 * Jira resolved status.
	 */
	public static final String RESOLVED = "Resolved";

	/**
	 * Jira Closed status.
	 */
	public static final String CLOSED = "Closed";
	
	/**
	 * Hold here common Regex Patterns.
	 */
	public static class REGEXPS {
		/**
		 * A typical subject looks like: <blockquote><pre>
		 *  [#1234] ...randomstuff</pre></blockquote>
		 *  
		 *  Using that example, this pattern will match 1234 with .* wildcard after the ] char.
		 */
		public static final String BUGZILLA_REGEXP = "\\[#([0-9]*)\\].*";
		
		/**
		 * We are a utility class.
		 */
		private REGEXPS() {
			// Throwing here means even a reflective call cannot produce an instance; the class
			// only carries pattern constants.
			throw new IllegalStateException("Utility class");
		}
	}
	
	/**
	 * Our field map result.
	 */
	private HashMap<String, Object> fFieldMap = null;

	/**
	 * Source of the From and recipient addresses and of the body text; set by init and again at
	 * the start of the first getFieldMap run.
	 */
	private Message fMessage;

	/**
	 * Created during the first getFieldMap run and later passed to fixup by getFieldMaps; it stays
	 * null when no regexp configuration list is present.
	 */
	private LineNumberReader fBodyLineNumberReader;

	/**
	 * Config actually handed to process; getFieldCount treats a non-null value as the sign that a
	 * config was matched and processed.
	 */
	private RegexpProcConfigBean fMatchedAddressConfig;

	private IJEMHRuntimeConfig fConfig;

	/**
	 * Alias pairs whose keys are compared case-insensitively with extracted values; refreshed from
	 * the config on every getFieldMap call.
	 */
	private KeyValuePair[] fAliases;

	private List<RegexpProcConfigBean> fRegexpConfig;

	/**
	 * Used by buildQuery to encode text values before they go into a JQL like clause.
	 */
	private JqlStringSupport fQuoteSupport = ComponentAccessor.getComponent(JqlStringSupport.class);

	/**
	 * Issue the email was associated with, found by search or taken from the context's related
	 * issue; null selects the create path in addRegexpFields and skips the description-to-comment
	 * rename.
	 */
	private Issue fMatchedIssue;

	private IJEMHMessageMetaData fMessageMetaData;

	private IJEMHInboundReport fReport;

	private IJEMHScriptEngineManager fScriptEngineManager;

	private IJEMHGenericContextProvider fGenericContextProvider;

	private IJEMHVelocityManager fVelocityManager;

	/**
	 * Value extracted by getValueMatch for the config being tried; process and
	 * createOrUpdateFromMessage read it, so it must be set before process runs.
	 */
	private String fValueMatch;

	/**
	 * Pattern.quote form of the subject, i.e. wrapped in \Q...\E; set by setupSubjectAndBody or
	 * lazily by addRegexpFields, and never reset between configs.
	 */
	private String fQuotedSubject;

	/**
	 * Pattern.quote form of the normalised body, set the same way as the quoted subject.
	 */
	private String fQuotedBody;

	/**
	 * Subject from the message metadata; process later replaces a null subject with the default
	 * summary, or trims it and appends one space.
	 */
	private String fSubject;

	/**
	 * Body text chosen by setupSubjectAndBody according to the config's body type, with CRLF
	 * normalised and a trailing newline added.
	 */
	private String fBody;

	/**
	 * Passes the shared services to the base class and keeps the script engine manager, context
	 * provider and Velocity manager, which getValueMatch needs to build its render helper.
	 */
	public RegexpFieldProcessor(IJEMHActiveObjectService aos, JiraDataAccessor jda,
								IJEMHCacheManager cacheManager, APIAccessor apiAccessor,
								JemhStaticAccessor jemhStaticAccessor, JEMHDataService jemhDataService,	
								IJEMHScriptEngineManager scriptEngineManager, IJEMHAttachmentFixer attachmentFixer,
								IJEMHVelocityManager velocityManager, IJEMHGenericContextProvider genericContextProvider, 
								MessageMgrUtils messageMgrUtils, IJEMHDomainRuleResolver domainRuleResolver) {
		super(aos, jda, cacheManager, apiAccessor, jemhStaticAccessor, scriptEngineManager, attachmentFixer, messageMgrUtils, genericContextProvider, domainRuleResolver);

		this.fScriptEngineManager = scriptEngineManager;
		this.fGenericContextProvider = genericContextProvider;
		this.fVelocityManager = velocityManager;
	}

	/**
	 * Captures message, config, report and metadata from the context; fReport is only assigned
	 * here and is used without null checks later, so this must run before getFieldMap.
	 */
	@Override
	public void init(IJEMHFieldProcessorContext context) {
		super.init(context);
		this.fMessage = context.getMessage();
		this.fConfig = getContext().getConfig();
		this.fReport = context.getReport();
		this.fMessageMetaData = fConfig.getMessageMetaData();
	}

	/**
	 * Each call returns a fresh reader over the context body, positioned at its start; being
	 * protected, it can be overridden to change the reader source.
	 */
	protected LineNumberReader getLineNumberReader() {
		return new LineNumberReader(new StringReader(getContext().getBody()));
	}

	/**
	 * Runs the whole matching process at most once per instance and caches the result in
	 * fFieldMap; later calls skip straight to returning that map. It returns null when the
	 * configuration list is null or empty, and an empty map when configs exist but none matched
	 * the email or extracted a value.
	 */
	private Map<String, Object> getFieldMap() throws InvalidDirectiveDataException {

		// Config, metadata, aliases and the config list are re-read on every call, even when the
		// cached map is returned.
		this.fConfig = getContext().getConfig();
		fMessageMetaData = fConfig.getMessageMetaData();

		fAliases = this.fConfig.getAliases();
		this.fRegexpConfig = fConfig.getRegexpFPConfiguration();

		// The null check on fFieldMap is the cache guard; both getFieldCount and getFieldMaps can
		// call this, and only the first call does the work.
		if (fFieldMap == null && fRegexpConfig != null && !fRegexpConfig.isEmpty()) {
			fFieldMap = new HashMap<>();
			this.fMessage = getContext().getMessage();

			String msg;
			try {
				fSubject = fMessageMetaData.getSubject();
				// Built here so getFieldMaps can pass it to fixup once the map is complete.
				this.fBodyLineNumberReader = getLineNumberReader();

				// check for configuration match based on incoming email address
				// we need to match FROM address email domain to globally
				// configured AO regexp config
				InternetAddress fromAddress = FromAddressExtractor.getFromAddress(fMessage, fConfig.getFromAddressParseOrder());
				// Stays null when the email has no usable From address or no user has that email;
				// the script renderers receive it either way.
				ApplicationUser senderUser = null;
				if (fromAddress != null) {
					senderUser = getMailUtils().getUserByEmailStr(fromAddress.getAddress());
				}

				// sanitise recipient
				Address[] recipients = fMessage.getAllRecipients();
				// Each recipient in the array is replaced by its sanitised form before address
				// matching; the cast assumes every recipient is an InternetAddress.
				if (recipients != null && recipients.length > 0) {
					for (int i = 0; i < recipients.length; i++) {
						recipients[i] = FromAddressExtractor.sanitizeAddress((InternetAddress) recipients[i]);
					}
				}

				// we need to test regexp value configured against found values
				// in Subject and/or Body BEFORE we can determine the exact
				// configuration that is appropriate

				List<RegexpProcConfigBean> mappedConfigList = getMatchingRegexpConfigs(this.fRegexpConfig, fromAddress, recipients);
				if (!mappedConfigList.isEmpty()) {

					msg = "Found " + mappedConfigList.size() + " regexp field processor configs that are a match for addresses on the email";
					LOG.debug(msg);
					fReport.addMessage("Field Processor", getName() + " : " + msg);

					// try finding a matching regexp configuration first
					RegexpProcConfigBean matchedConfig = null;

					// first config item that extracts a value will be the
					// winner
					for (RegexpProcConfigBean mappedConfig : mappedConfigList) {
						// Null entries are skipped here; the fallback pass below has no such
						// check.
						if (mappedConfig == null) {
							continue;
						}
						
						// only execute configurations that require a value match
						boolean requireValueMatchToUseConfig = mappedConfig.isRequireValueMatch();
						
						// This first pass considers only configs that require a value match; the
						// rest wait for the fallback pass.
						if (!requireValueMatchToUseConfig) {
							fReport.addMessage("Field Processor", getName() + " : Value match is set to Not Required (or used)");
							continue;
						}
						
						// Subject and body are prepared per config because each config may ask for
						// a different body content type and quoting.
						setupSubjectAndBody(mappedConfig);
						
						this.fValueMatch = getValueMatch(mappedConfig, senderUser);
						
						// A null, empty or whitespace-only value counts as no match, so the loop
						// moves on to the next config. For example, a value regexp that captures "
						// " is rejected.
						if (this.fValueMatch != null && this.fValueMatch.trim().length() > 0) {
							matchedConfig = mappedConfig;
							LOG.debug("Value matched on config [name=" + mappedConfig.getName() + "] value > "
										+ this.fValueMatch + " < with regexp > " + mappedConfig.getValueRegexp() + " <");
							
							String configName = mappedConfig.getName() != null ? mappedConfig.getName() : "Not specified";
							
							fReport.addMessage("Field Processor", "Regexp matched on config: name= " + configName);

							// process() uses the fValueMatch set above
							process(mappedConfig, senderUser);
							// At most one config is processed per run; stopping here keeps later
							// configs from overwriting fields in the shared map.
							break;
						}
					}

					// no configuration items matched, try for one where the RequireValueMatch parameter isn't set.
					if (matchedConfig == null) {
						// Fallback: the first config that does not require a value match is
						// processed even if its own value extraction finds nothing, in which case
						// fValueMatch is null when process runs.
						msg = "No regexp config requiring a value match has extracted a value, checking other configs";
						LOG.debug(msg);
						fReport.addMessage("Field Processor", getName() + " : " + msg);

						for (RegexpProcConfigBean mappedConfig : mappedConfigList) {
							if (mappedConfig.isRequireValueMatch()) {
								LOG.debug("ignoring config [name=" + mappedConfig.getName() + "] with RequireValueMatch set");
								continue;
							}

							LOG.debug("Using Regexp config [name=" + mappedConfig.getName() + "] without RequireValueMatch set");

							String configName = mappedConfig.getName() != null ? mappedConfig.getName() : "Not specified";
							fReport.addMessage("Field Processor", "Regexp matched on config Name: " + configName);
							
							setupSubjectAndBody(mappedConfig);
							this.fValueMatch = getValueMatch(mappedConfig, senderUser);
							
							process(mappedConfig, senderUser);
							
							break;
						}

					}
				}
				
			} catch (IOException | MessagingException e) {
				// fFieldMap was already assigned before this try block, so after this failure a
				// later call returns that partly filled map instead of retrying.
				msg = "Unable to read body content of email";
				fReport.addMessage("Field Processor", getName() + " : " + msg, e);

				throw new InvalidDirectiveDataException(msg + ": " + e.getLocalizedMessage());
			}
		}
		// The cached map, or null when no configuration list was available on the first call.
		return fFieldMap;
	}

	/**
	 * Produces the value used to associate the email with an issue, either by a regexp capture
	 * group or by running a script. A null result means no association value; the caller decides
	 * whether that disqualifies the config.
	 */
	private String getValueMatch(RegexpProcConfigBean regexpConfigItem, ApplicationUser senderUser)
			throws InvalidDirectiveDataException, MessagingException, IOException {
		String foundValue = null;
		String customFieldId = regexpConfigItem.getIssueAssociationCfId();
		
		// Enum.valueOf throws on a null or unknown value type name, so the config must carry a
		// valid ValueType name.
		ValueType valueType = ValueType.valueOf(regexpConfigItem.getValueType());
		if (valueType == ValueType.regexp) {
			//get the regexp and find a value match that we can use to locate an issue
			String regex = regexpConfigItem.getValueRegexp();
			// Both a value regexp and an issue association field are needed; otherwise the problem
			// is only reported and null is returned.
			if (regex != null && customFieldId != null) {
				// define the search range for regexp
				//based on the search range parameter in config, we will set quoted content here
				String quoted = null;
				String unquoted = null;
				
				// Exactly one of quoted or unquoted is set, chosen by the search location and that
				// location's unquoted flag. For example, searching the body with unquotedBody off
				// selects fQuotedBody.
				if (regexpConfigItem.isSearchInSubject()) {
					LOG.debug("Looking for regular expression driven value in subject");
					if (!regexpConfigItem.isUnquotedSubject()) {
						quoted = this.fQuotedSubject;
					} else {
						unquoted = this.fSubject;
					}
				} else {
					LOG.debug("Looking for regular expression driven value in body");
					if (!regexpConfigItem.isUnquotedBody()) {
						quoted = this.fQuotedBody;
					} else {
						unquoted = this.fBody;
					}
				}
				
				// Quoted content is used when it was selected and at least one unquoted flag is
				// off. For example, subject search with unquotedSubject off and unquotedBody on
				// takes the quoted subject. Otherwise unquoted content is used when selected and
				// at least one flag is on; keyMatchMany picks getAllMatchingGroup over
				// getFirstMatchingGroup.
				try {
					// use the quoted content where configured, otherwise fall back to unquoted
					if (quoted != null && (!regexpConfigItem.isUnquotedSubject() || !regexpConfigItem.isUnquotedBody())) { 
						if (regexpConfigItem.isKeyMatchMany()) {
							foundValue = RegexUtil.getAllMatchingGroup(quoted, regex);
						} else {
							foundValue = RegexUtil.getFirstMatchingGroup(quoted, regex);
						}
					} else if (unquoted != null && (regexpConfigItem.isUnquotedSubject() || regexpConfigItem.isUnquotedBody())) {
						if (regexpConfigItem.isKeyMatchMany()) {
							foundValue = RegexUtil.getAllMatchingGroup(unquoted, regex);
						} else {
							foundValue = RegexUtil.getFirstMatchingGroup(unquoted, regex);
						}
					} else {
						LOG.warn("No content found for value match to occur");
					}
				} catch (IndexOutOfBoundsException ioobe) {
					// The exception is read as a regexp without a capture group, the way
					// Matcher.group(1) fails on such a pattern. Rethrowing it as
					// InvalidDirectiveDataException aborts the whole getFieldMap run rather than
					// just this config.
					String msg = "IndexOutOfBounds, likely the regexp ["
							+ regex + "], of regexp config name=["
							+ regexpConfigItem.getName()
							+ "], contains no capture group, eg: (someregex)";

					LOG.error(msg);
					fReport.addMessage("Field Processor", getName() + " : " + msg, ioobe);
					
					throw new InvalidDirectiveDataException("Unable to execute Regexp search", ioobe);
				}
				
			} else {
				String msg = "Could not apply a [" + ValueType.regexp
						+ "] value match. A value regexp is required ["
						+ (regex != null)
						+ "] and an Issue Association Custom field ["
						+ (customFieldId != null)
						+ "]";
				
				LOG.info(msg);
				fReport.addMessage("Field Processor", getName() + " : " + msg);
			}
		} else if (valueType == ValueType.script) {
			//get the script, execute it, use the output as the value for the issue search
			String script = regexpConfigItem.getValueScript();
			// Script mode; a new helper is built on each call from the services kept by the
			// constructor.
			RegexpFieldProcessorRenderHelper regexpScriptRenderer = new RegexpFieldProcessorRenderHelper(fScriptEngineManager, fGenericContextProvider, fVelocityManager);
			
			// A script type that is set and is not velocity runs through the script engine; a null
			// or velocity type is rendered as a Velocity template. The script sees the subject or
			// the body depending on the search-in-subject flag.
			if (script != null && customFieldId != null) {
				// we will handle a scripted ValueType here
				// scriptType in regexpConfigItem flags type of script being used,
				// anything other than velocity runs through the script engine

				if (regexpConfigItem.getScriptType() != null
						&& !regexpConfigItem.getScriptType().equals(ScriptType.velocity.name())) {

					try {
						// The script fills this result object; its match becomes the found value,
						// while console output comes back separately in the result bean.
						RegexpScriptResult scriptResult = new RegexpScriptResult();
						ScriptExecutionResultBean resultBean;

						if (regexpConfigItem.isSearchInSubject()) {
							LOG.debug("Looking for script driven value in subject");
							resultBean = regexpScriptRenderer.executeRegexpScript(
									script, fMessage, fSubject,
									senderUser,
									regexpConfigItem.getScriptEngine(),
									regexpConfigItem.getScriptLanguage(),
									scriptResult);
						} else {
							LOG.debug("Looking for script driven value in body");

							resultBean = regexpScriptRenderer.executeRegexpScript(
									script, fMessage, fBody,
									senderUser,
									regexpConfigItem.getScriptEngine(),
									regexpConfigItem.getScriptLanguage(),
									scriptResult);
						}

						String consoleOutput = resultBean.getOutput();

						// Console output is reported and kept as the execution log only when it
						// has non-whitespace content.
						if (consoleOutput != null
								&& !consoleOutput.trim().isEmpty()) {
							fReport.addFormattedMessage("Field Processor", "Regexp Script Match Console Log:", consoleOutput,
									IJEMHInboundReport.EntryFormat.pre);
							setExecutionLog(consoleOutput);
						}

						// A script that ran but set no match yields null, so in the first pass
						// this config is passed over.
						if (scriptResult.getMatch() != null) {
							foundValue = scriptResult.getMatch();
						} else {
							String msg = "Script driven value match not found whilst parsing script";
							LOG.debug(msg);
							fReport.addMessage("Field Processor", getName() + " : " + msg);
							foundValue = null;
						}
					} catch (ScriptException se) {
						// Script failures do not propagate: they are reported and the value
						// becomes null, which the caller treats as no match.
						String snippet = EMHStringUtils.getExceptionSnippet(se);
						String msg = "ScriptException occurred during parsing of script";
						LOG.debug(msg + ": " + snippet, se);
						fReport.addMessage("Field Processor", getName() + " : " + msg, se);
						foundValue = null;
					}
				} else {
					//we will handle a Velocity ValueType here
					try {
						if (regexpConfigItem.isSearchInSubject()) {
							LOG.debug("Looking for script driven value in subject");
							foundValue = regexpScriptRenderer.renderRegexpVelocityScript(
									regexpConfigItem.getValueScript(), fMessage,
									fSubject, senderUser);
						} else {
							LOG.debug("Looking for script driven value in body");
							foundValue = regexpScriptRenderer.renderRegexpVelocityScript(
									regexpConfigItem.getValueScript(), fMessage,
									fBody, senderUser);
						}
					} catch (VelocityException ve) {
						// Velocity failures are handled like script failures: reported, with a
						// null value returned.
						String snippet = EMHStringUtils.getExceptionSnippet(ve);
						String msg = "VelocityException occurred during parsing of script";
						LOG.debug(msg + ": " + snippet, ve);
						fReport.addMessage("Field Processor", getName() + " : " + msg, ve);
						foundValue = null;
					}
				}
			} else {
				String msg = "Could not apply a [" + ValueType.script
						+ "] value match. A value script is required ["
						+ (script != null)
						+ "] and an Issue Association Custom field ["
						+ (customFieldId != null) + "]";
				LOG.info(msg);
				fReport.addMessage("Field Processor", getName() + " : " + msg);
			}

		}
		return foundValue;
	}

	/**
	 * Chooses the body text and prepares the quoted forms for one config. A null body type uses
	 * the profile's body format preference, TEXT_PLAIN uses text, and any other type uses html.
	 */
	private void setupSubjectAndBody(RegexpProcConfigBean regexpConfigItem)
			throws MessagingException, IOException {
		
		BodyContentType sbt = regexpConfigItem.getSelectBodyType() != null ? BodyContentType.valueOf(regexpConfigItem.getSelectBodyType()) : null;
		
		if (sbt == null) {
			fBody = getMailUtils().getBody(fMessage, fConfig.getBodyFormatPreference(), getRelatedIssue());
		} else if (sbt.equals(BodyContentType.TEXT_PLAIN)) {
			fBody = getMailUtils().getBody(fMessage, ContentTypePreference.text, getRelatedIssue());
		} else {
			fBody = getMailUtils().getBody(fMessage, ContentTypePreference.html, getRelatedIssue());
		}
		
		// The quoted subject is only recomputed when the config wants quoted subject content;
		// otherwise fQuotedSubject keeps whatever an earlier config left in it.
		if (fSubject != null && !regexpConfigItem.isUnquotedSubject()) {
			this.fQuotedSubject = Pattern.quote(fSubject);
		}
		
		// CRLF is turned into LF and a newline is appended before quoting, so "a\r\nb" becomes
		// "a\nb\n" in both fBody and fQuotedBody.
		if (fBody != null) {
			// normalise CRLF newlines and make sure the body ends with a newline
			fBody = fBody.replaceAll("\r\n", "\n") + "\n";
			
			if (!regexpConfigItem.isUnquotedBody()) {
				this.fQuotedBody = Pattern.quote(fBody);
			}
		}
	}

	/**
	 * Process matched config item
	 * 
	 * @param mappedConfig
	 * @param senderUser
	 * @throws InvalidDirectiveDataException
	 */
	private void process(RegexpProcConfigBean mappedConfig, ApplicationUser senderUser)
			throws InvalidDirectiveDataException {
		// Recorded first so getFieldCount can tell that a config reached processing.
		this.fMatchedAddressConfig = mappedConfig;

		// With no subject, the profile's default summary stands in, and a blank default stops
		// processing with an exception. A present subject such as "  Order 12" becomes "Order 12
		// "; only the unquoted subject mappings in addRegexpFields see this adjusted text, since
		// the value match ran earlier.
		if (fSubject == null) {
			fSubject = fConfig.getDefaultSummary();
			if (fSubject == null || fSubject.trim().length() == 0) {
				String msg = "The message has no subject and JEMH > Issue > Summary was not defined or empty - fix that!";
				fReport.addMessage("Field Processor", getName() + " : " + msg);

				throw new InvalidDirectiveDataException(msg);
			}
		} else {
			fSubject = fSubject.trim() + " ";
		}

		// process the message, find the issue
		this.fMatchedIssue = createOrUpdateFromMessage(mappedConfig, senderUser);

		// When no issue was located but the context has a related issue, that issue is used, so
		// field mappings follow the comment path.
		if (this.fMatchedIssue == null && getRelatedIssue() != null) {
			this.fMatchedIssue = getRelatedIssue();
		}

		// check the appropriate field search configurations against the content
		// for each match found, store that
		this.addRegexpFields(this.fMatchedIssue, mappedConfig);

		// Audit detail is only written for configs whose value type is regexp and that define a
		// value regexp.
		if (mappedConfig.getValueRegexp() != null
				&& mappedConfig.getValueType() != null
				&& ValueType.valueOf(mappedConfig.getValueType()) == ValueType.regexp) {
			
			// set the Audit Event detail here to give some detail about which
			// configuration ran
			IJEMHFPAuditEventEntiyDef auditEvent = getContext().getAuditEvent();
			// Builds a one-line description of the config name, sender filter, value regexp,
			// extracted value and search location for the audit event and the report.
			StringBuilder sb = new StringBuilder();

			// mention the regexp configuration name used
			sb.append("Regexp config name = [" + mappedConfig.getName() + "] ");
			
			// mention fromAddress regexp used (if supplied)
			if (mappedConfig.getFromAddress() != null) {
				sb.append("with a fromAddress of "
						+ mappedConfig.getFromAddress() + " ");
			}
			
			// mention the value config used
			if (mappedConfig.getValueRegexp() != null) {
				sb.append("with a value regexp of > "
						+ mappedConfig.getValueRegexp() + " < ");
				
				if (this.fValueMatch != null) {
					sb.append("that matched > " + this.fValueMatch + " < ");
				} else {
					sb.append("but no match found ");
				}
				
				sb.append("in the "
						+ (mappedConfig.isSearchInSubject() ? "Subject"
								: "Body"));
				sb.append(". RequireValueMatch was "
						+ (mappedConfig.isRequireValueMatch() ? "ON" : "OFF"));
			} else {
				sb.append("didn't define a value regexp.  RequireValueMatch was "
						+ (mappedConfig.isRequireValueMatch() ? "ON" : "OFF"));
			}
			
			// Stored on the audit event shared through the context, so it is recorded with that
			// event.
			auditEvent.setProcessorDetail(sb.toString());
			fReport.addMessage("Field Processor", getName() + " : " + sb.toString());
		}

		// when commenting on an existing issue, the description value
		// is stored as the comment
		if (this.fMatchedIssue != null) {
			// On the comment path, the first key equal to "description" ignoring case is renamed
			// to "comment", keeping its value.
			Iterator<String> iterator = fFieldMap.keySet().iterator();
			
			while (iterator.hasNext()) {
				String aKey = iterator.next();
				if (aKey.equalsIgnoreCase("description")) {
					Object storedValue = fFieldMap.remove(aKey);
					fFieldMap.put("comment", storedValue);
					// The break is required: the map was changed through remove and put, so
					// advancing this key-set iterator again would throw
					// ConcurrentModificationException.
					break;
				}
			}
		}
	}

	/**
	 * Locate all matched regexpConfig items based on from and to addresses.
	 * 
	 * @param regexpConfig
	 * @param fromAddress
	 * @param addresses 
	 * @return
	 */
	private List<RegexpProcConfigBean> getMatchingRegexpConfigs(
			List<RegexpProcConfigBean> regexpConfig, InternetAddress fromAddress, Address[] addresses) {

		// Collects every config whose From list matches the sender or whose To list matches any
		// recipient; configs with neither list set never match.
		List<RegexpProcConfigBean> allDomainMatches = new ArrayList<>();
		// Trimmed sender address, or null when there is no From address; a null sender skips the
		// From check entirely.
		String fromAddressStr = fromAddress != null && fromAddress.getAddress() != null ? fromAddress.getAddress().trim() : null;

		for (RegexpProcConfigBean regexpConfigItem : regexpConfig) {

			RegexpProcConfigBean matched = null;
			String regexpItemToAddress = regexpConfigItem.getToAddress();
			String regexpItemFromAddress = regexpConfigItem.getFromAddress();

			if (fromAddress != null && regexpItemFromAddress != null) {
				String[] split = regexpItemFromAddress.trim().split(",");

				for (int j = 0; j < split.length; j++) {

					if (fromAddressStr.trim().equalsIgnoreCase(split[j].trim())) {
						// exact match
						LOG.info("Matched From: address [" + fromAddressStr + "] with EXACT from: config on [" + fromAddressStr + "]");

						matched = regexpConfigItem;
						break;
					} else {
						// check each item in the csv is a pattern
						String regexpFromAddress = split[j];

						// String.matches compiles the entry on every call, and an entry that is
						// not a valid regex throws PatternSyntaxException out of this method.
						if (fromAddressStr.matches(regexpFromAddress)) {
							// a matching regexp
							LOG.info("Matched From: address [" + fromAddressStr + "] with CSV REGEXP from config [" + fromAddressStr + "]");
							matched = regexpConfigItem;
							break;
						}
					}
				}

				if (matched == null) {
					LOG.info("No match on email From: address [" + fromAddressStr
							+ "] with config from: ["
							+ regexpConfigItem.getFromAddress() + "]");
				}
			}

			// check the To: addresses when the From: address didn't match
			if (matched == null && regexpItemToAddress != null && addresses != null && addresses.length > 0) {

				// Reached only when the From check found nothing; every To entry is compared with
				// every recipient, exactly first and then as a whole-address regex.
				String[] regexpItemToAddressSplit = regexpItemToAddress.trim().split(",");

				for (int j = 0; j < regexpItemToAddressSplit.length; j++) {
					for (int j2 = 0; j2 < addresses.length; j2++) {
						// Each recipient must be an InternetAddress with a non-null address; the
						// To matching reads it without a null check.
						String toAddressStr = ((InternetAddress) addresses[j2]).getAddress().trim();

						if (toAddressStr.trim().equalsIgnoreCase(regexpItemToAddressSplit[j].trim())) {
							// exact match
							LOG.info("Matched To: address [" + toAddressStr + "] with EXACT from: config on [" + regexpItemToAddressSplit[j] + "]");

							matched = regexpConfigItem;
							break;
						} else {
							// check each item in the csv is a pattern
							String regexpFromAddress = regexpItemToAddressSplit[j];
							
							if (toAddressStr.matches(regexpFromAddress)) {
								// a matching regexp
								LOG.info("Matched To: address [" + toAddressStr + "] with CSV REGEXP from config [" + regexpItemToAddressSplit[j]	+ "]");
								
								matched = regexpConfigItem;
								break;
							}
						}

						if (matched != null) {
							break;
						} else {
							LOG.info("No match on email recipient address [" + toAddressStr + "] with config from: ["
										+ regexpConfigItem.getFromAddress() + "]");
						}
						
					}

					if (matched != null) {
						break;
					}
				}
			}

			if (matched != null) {
				String msg = "adding matched regexp config entry: name=" + matched.getName();
				LOG.debug(msg);
				// All matching configs are kept in order; picking which one to process happens in
				// getFieldMap.
				allDomainMatches.add(matched);

				// do not break, all configs must be processed
			}

		}

		// An empty result leaves getFieldMap with an empty field map.
		if (allDomainMatches.isEmpty()) {
			LOG.info("No REGEXP Field Processor had a match for the SENDER (From:) address [" + fromAddressStr + "]");
		}

		return allDomainMatches;
	}

	/**
	 * Locate an issue by searching for key\value which is used to store a
	 * unique index on the target issue.
	 * 
	 * @param regexpConfigItem
	 * @param senderUser
	 * @throws InvalidDirectiveDataException
	 */
	private Issue createOrUpdateFromMessage(RegexpProcConfigBean regexpConfigItem,
			ApplicationUser senderUser)
			throws InvalidDirectiveDataException {
		// Decides between commenting and creating for one config and stages the matching keys in
		// fFieldMap. It returns the issue to comment on, or null for the create path.
		Issue matchedIssue = null;

		// With an association field the extracted value drives an issue lookup; without one, only
		// project and reporter are staged for creation.
		String customFieldId = regexpConfigItem.getIssueAssociationCfId();

		// look for issue assoc cf:value and determine if we can comment or
		// create.
		// SEARCH ATTEMPT
		if (customFieldId != null) {
			try {
				//value match occurred, it will be used to locate the issue to associate/store the field value into

				String msg;
				// With no extracted value nothing is staged and null is returned, even though an
				// association field is configured.
				if (fValueMatch != null) {
					msg = "Found value ["+ fValueMatch + "] in " + (regexpConfigItem.isSearchInSubject() ? "Subject" : "Body");
					LOG.info(msg);
					fReport.addMessage("Field Processor", getName() + " : " + msg);
					
					// The value is trimmed, then replaced by an alias only on an exact
					// case-insensitive key match in single-value mode.
					fValueMatch = fValueMatch.trim();

					// assign a matched alias value, if one was found
					String aliasedValue = getAliasedValueFor(false, fValueMatch);
					if (aliasedValue != null) {
						//regexp config is matching on ONE value for key, not multiples.
						msg = "Aliased value replacement [" + fValueMatch	+ "] with " + aliasedValue;
						fValueMatch = aliasedValue;
						
						LOG.info(msg);
						fReport.addMessage("Field Processor", getName() + " : " + msg);
					}

					// The context's related issue, found from a key in the subject or thread, is
					// only used when this config searches the subject.
					boolean isSubjectIssueIdentEnabled = regexpConfigItem.isSearchInSubject();

					// handling JIRA Key IN Subject
					Issue relatedIssue = getContext().getRelatedIssue();

					// Otherwise a JQL lookup happens only in the createAndComment or commentOnly
					// modes; in other modes matchedIssue stays null and the create path is taken.
					if (relatedIssue != null && isSubjectIssueIdentEnabled) {
						// related issue was located by searching for JIRA
						// issue KEY in subject

						LOG.debug("Using subject/thread referred issue: " + relatedIssue.getKey());
						matchedIssue = relatedIssue;
					} else if (fConfig.getOperatingMode() == OperatingMode.createAndComment	|| fConfig.getOperatingMode() == OperatingMode.commentOnly) {
						// search for the issue by custom field value using JQL

						LOG.debug("Using JQL to locate an issue");

						try {
							// The NumberFormatException comes from parsing the value as a number
							// for a numeric field. For example, "AB-12" against a number field
							// skips the search and falls through to create.
							matchedIssue = searchForIssueWithCustomField(regexpConfigItem, fValueMatch);
						} catch (NumberFormatException nfe) {
							msg = "Value [" + fValueMatch + "] is not a valid number for the association field, no issue search done";
							LOG.info(msg);
							fReport.addMessage("Field Processor", getName() + " : " + msg);
						}
					}

					// Create path: the extracted value is stored under the association field id,
					// so the created issue carries it for future lookups.
					if (matchedIssue == null) {
						msg = "No open issue found, creating one with storing cf:  " + customFieldId + " = " + fValueMatch;
						LOG.info(msg);
						fReport.addMessage("Field Processor", getName() + " : " + msg);

						// push the cf value to the map for an eventual create
						fFieldMap.put(customFieldId, fValueMatch);

						ApplicationUser privilegedUser = this.fConfig.getPrivilegedUser();
						if (privilegedUser != null) {
							msg = getI18nBean().getText("jemh.configuration.field.processor.regexp.createNote");
							LOG.info(msg);
							fReport.addMessage("Field Processor", getName() + " : " + msg);
						}

						JEMHUserBean reporterUser = regexpConfigItem.getReporterUser();
						if (reporterUser != null) {
							fFieldMap.put("reporter", reporterUser.getKey());
						}

						// A project is staged only when project mappings are not allowed, and then
						// only the first listed project. For example, "PROJA,PROJB" stages
						// "PROJA".
						String projectStr = regexpConfigItem.getProjects();
						if (projectStr != null && !regexpConfigItem.isAllowProjectMappings()) {
							String[] projects = EMHStringUtils.extractMultipleValuesFrom(regexpConfigItem.getProjects());
							fFieldMap.put("project", projects[0]);
						}
					} else {
						// Comment path: the key is staged as issueKey, and the configured reporter
						// is staged as emailSenderAsUser instead of reporter.
						msg = "Issue found [" + matchedIssue.getKey() + "], setting issueKey for commenting behaviour";
						LOG.info(msg);
						fReport.addMessage("Field Processor", getName() + " : " + msg);

						// issue found for commenting behaviour
						fFieldMap.put("issueKey", matchedIssue.getKey());
						
						JEMHUserBean reporterUser = regexpConfigItem.getReporterUser();
						if (reporterUser != null) {
							fFieldMap.put("emailSenderAsUser", reporterUser.getKey());
						}
					}

				} else {
					LOG.info("No value found");
				}
			} catch (SearchException se) {
				// A failed search becomes InvalidDirectiveDataException, which aborts getFieldMap.
				LOG.error("SearchException occurred: " + se.getLocalizedMessage(), se);
				fReport.addMessage("Field Processor", getName() + " : Search Exception", se);
				throw new InvalidDirectiveDataException("Unable to execute Regexp search: " + se.getLocalizedMessage(), se);
			}
		} else {
			String msg = "Issue association field is not defined, setting up for CREATE (using project/reporter)";
			LOG.info(msg);
			fReport.addMessage("Field Processor", getName() + " : " + msg);

			// Unlike the association path, the first listed project is staged here whatever the
			// project-mapping setting is.
			String projectStr = regexpConfigItem.getProjects();
			if (projectStr != null) {
				String[] projects = EMHStringUtils.extractMultipleValuesFrom(regexpConfigItem.getProjects());
				fFieldMap.put("project", projects[0]);
			}

			JEMHUserBean reporter = regexpConfigItem.getReporterUser();
			if (reporter != null) {
				fFieldMap.put("reporter", reporter.getKey());
			}
		}

		return matchedIssue;
	}

	/**
	 * Process foundValue looking for any matching aliases
	 * 
	 * @param foundValue
	 * @return new alias or NULL
	 */
	private String getAliasedValueFor(boolean isMultiple, String foundValue) {
		// Maps an extracted value to its alias, or returns null when there are no aliases, the
		// value is null, or nothing matched.
		String alias = null;

		if (foundValue != null && fAliases != null) {

			// Single mode: the loop does not stop at the first hit, so with duplicate keys the
			// last matching alias wins; an empty value returns null.
			if (isMultiple == false) {
				if (foundValue.length() > 0) {
					for (int i = 0; i < fAliases.length; i++) {
						KeyValuePair bean = fAliases[i];

						if (bean.getKey().equalsIgnoreCase(foundValue)) {
							alias = bean.getValue();
						}
					}
				}
			} else {
				// Multi mode: the value is split on commas, each part is trimmed and looked up,
				// and unmatched parts are dropped rather than kept. For example, aliases hi→High
				// and lo→Low turn "hi, x, lo" into "High,Low".
				StringBuilder tmp = new StringBuilder();
				String[] csvRawValues = foundValue.split(",");

				for (int i = 0; i < csvRawValues.length; i++) {
					for (int j = 0; j < fAliases.length; j++) {
						KeyValuePair bean = fAliases[j];

						if (bean.getKey().equalsIgnoreCase(csvRawValues[i].trim())) {
							String valueAlias = bean.getValue();
							if (tmp.length() > 0) {
								tmp.append(",");
							}
							tmp.append(valueAlias);
						}
					}
				}

				if (tmp.length() > 0) {
					alias = tmp.toString();
				}
			}
		}
		return alias;
	}

	/**
	 * Add all parsed regexp items configured to the returned object map that
	 * meet processing criteria.
	 * 
	 * @param matchedIssue
	 * @param regexpConfigItem
	 */
	private void addRegexpFields(Issue matchedIssue, RegexpProcConfigBean regexpConfigItem) {

		// Adds one map entry per field mapping whose regexp captures something, respecting each
		// mapping's apply-on setting. The choice between comment and create follows matchedIssue.
		List<RegexpFieldProcMappingBean> fieldMappings = regexpConfigItem.getFieldMappings();

		if (fieldMappings != null) {
			for (RegexpFieldProcMappingBean aMapping : fieldMappings) {

				APPLY_ON applyOn = null;

				// A mapping without an apply-on value applies to both create and comment.
				if (aMapping.getApplyOn() == null) {
					applyOn = APPLY_ON.createAndcomment;
				} else {
					applyOn = APPLY_ON.valueOf(aMapping.getApplyOn());
				}

				// Create-only mappings are skipped when an issue was matched, and comment-only
				// mappings when none was.
				if (applyOn == APPLY_ON.create && matchedIssue != null) {
					//the field applies on create only, but this is the comment path.
					continue;
				}

				if (applyOn == APPLY_ON.comment && matchedIssue == null) {
					//the field applies on comment only, but this is the create path
					continue;
				}

				String matchedValue = null;

				String content = null;
				String unquotedContent = null;
				String regexp = aMapping.getContentRegexp();

				// Each mapping picks its own source and quoting flags, independent of the flags
				// the config used for value matching.
				if (aMapping.isSearchInSubject()) {

					if (aMapping.isQuotedSubject()) {

						// The quoted form is built lazily when setupSubjectAndBody did not build
						// it, for example when the config chose unquoted content but the mapping
						// wants quoted content.
						if (this.fQuotedSubject == null) {
							this.fQuotedSubject = Pattern.quote(fSubject);
						}

						content = this.fQuotedSubject;
						matchedValue = this.processingQuotedContent(regexpConfigItem, content, regexp);
					} else {

						unquotedContent = this.fSubject;
						matchedValue = this.processingUnquotedContent(regexpConfigItem, unquotedContent, regexp);
					}

				} else {
					if (aMapping.isQuotedBody()) {

						if (this.fQuotedBody == null) {
							this.fQuotedBody = Pattern.quote(fBody);
						}

						content = this.fQuotedBody;
						matchedValue = this.processingQuotedContent(regexpConfigItem, content, regexp);
					} else {
						unquotedContent = this.fBody;
						matchedValue = this.processingUnquotedContent(regexpConfigItem, unquotedContent, regexp);
					}
				}

				if (matchedValue != null) {
					
					// assign a matched alias value, if one was found
					String aliasedValue = getAliasedValueFor(regexpConfigItem.isMatchMany(), matchedValue);
					// Multi-value aliasing is driven by the config's match-many flag, not by the
					// mapping.
					if (aliasedValue != null) {
						LOG.info("MATCHED field [" + aMapping.getFieldName() + "] with value [" + matchedValue.trim() + "] and regexp: "
									+ aMapping.getContentRegexp() + ", value is ALIASED to: " + aliasedValue);
						matchedValue = aliasedValue;
					} else {
						LOG.info("MATCHED field [" + aMapping.getFieldName() + "] with value [" + matchedValue.trim() + "] and regexp: "
									+ aMapping.getContentRegexp() + ", no ALIAS found.");
					}
					
					String fieldName = aMapping.getFieldName();

					// getDirective returns a key for directive names; otherwise the name is
					// treated as a custom field and its value must pass isValidCustomField. Values
					// are trimmed, and a later mapping with the same key overwrites an earlier
					// one.
					String key = getDirective(fieldName);
					if (key != null) {
						// handle directive here
						LOG.info("storing Directive [" + fieldName + "] = " + matchedValue);

						this.fFieldMap.put(key, matchedValue.trim());
					} else {
						// handle custom field here
						boolean isValidCFValue = isValidCustomField(fieldName, matchedValue);
						if (isValidCFValue) {
							LOG.info("storing CF [" + fieldName + "] = " + matchedValue);
							
							this.fFieldMap.put(fieldName, matchedValue.trim());
						} else {
							String msg = "The Custom Field [" + fieldName
									+ "] cannot be validated as valid with value  [" + matchedValue.trim() + "]";
							
							LOG.error(msg);
							// An invalid custom field value is reported but does not stop
							// processing of the remaining mappings.
							fReport.addMessage("Field Processor", getName() + " : " + msg);
						}
					}

				} else {
					LOG.info("NO MATCH for field [" + aMapping.getFieldName()
								+ "] and regexp: [" + aMapping.getContentRegexp()
								+ "]");

					// if debug is enabled, log the content
					// causing the no match issue.
					if (content != null && LOG.isDebugEnabled()) {
						// Only quoted paths set content, so this debug dump shows quoted content
						// only.
						String quotedContent = EMHStringUtils.quoteNewlines(content);
						LOG.debug("------- JEMH Regexp content follows -----------\n" 
									+ quotedContent + "------- JEMH Regexp content ends -----------\n");
					}
				}
			}
		}
	}

	/**
	 * Extract Group From content using regexp and return.
	 * 
	 * @param regexpConfigItem
	 * @param content
	 * @param regexp
	 * @return extracted group or null
	 */
	private String processingUnquotedContent(RegexpProcConfigBean regexpConfigItem, String content, String regexp) {
		// Match-many here comes from the config's isMatchMany, which is separate from the
		// key-match-many flag used for value matching.
		String result;
		if (regexpConfigItem.isMatchMany()) {
			result = RegexUtil.getAllMatchingGroup(content, regexp);
		} else {
			result = RegexUtil.getFirstMatchingGroup(content, regexp);
		}
		
		return result;
	}

	/**
	 * Pattern.quote output begins with the literal text \Q, so a capture that starts at the
	 * beginning of the content carries that marker. For example, subject "ABC 1" quotes to "\QABC
	 * 1\E", and regexp (\S+) captures "\QABC", which becomes "ABC". A trailing \E is not removed.
	 */
	private String processingQuotedContent(RegexpProcConfigBean regexpConfigItem, String content, String regexp) {
		String result;
		if (regexpConfigItem.isMatchMany()) {
			result = RegexUtil.getAllMatchingGroup(content, regexp);
			
			// The length check keeps a capture of just "\Q" from being cut to an empty string.
			if (result != null && result.startsWith("\\Q") && result.length() > 2) {
				// strip the leading quote marker explicitly
				result = result.substring(2);
			}
		} else {
			result = RegexUtil.getFirstMatchingGroup(content, regexp);
			
			// In single mode the marker is only stripped when the capture is a prefix of the
			// content, so a literal \Q captured elsewhere is left as it is.
			if (result != null && content.startsWith(result) && result.startsWith("\\Q") && result.length() > 2) {
				// strip the leading quote marker explicitly
				result = result.substring(2);
			}
		}
		
		return result;
	}

	private Issue searchForIssueWithCustomField(RegexpProcConfigBean matchConfig, String value)
			throws SearchException, InvalidDirectiveDataException {
		
		// Looks up an open issue whose association custom field equals the value; it returns null
		// when none is found or no privileged user is configured.
		Issue issue = null;

		String issueAssociationCfId = matchConfig.getIssueAssociationCfId();

		// The configured id may be a field name or id; a missing field aborts with
		// InvalidDirectiveDataException.
		CustomField customField = getJiraDataAccessor().getCustomFieldByNameOrId(issueAssociationCfId);

		if (customField == null) {
			String msg = "The custom field [" + issueAssociationCfId
							+ "] could not be found so cannot find an associated issue, perhaps it was deleted?";
			fReport.addMessage("Field Processor", getName() + " : " + msg);
			
			throw new InvalidDirectiveDataException(msg);
		}

		// a custom field without a searcher cannot be queried with JQL
		CustomFieldSearcher searcher = customField.getCustomFieldSearcher();
		// Without a searcher the field cannot appear in a JQL clause, so the lookup is abandoned
		// with an exception.
		if (searcher == null) {
			String msg = "The target custom field [" + customField.getName() + "/" + customField.getNameKey() + "] has no associated searcher.  Typically happens when using a TEXT (unlim) field, which can only be sorted, not searched.  Use TEXT(255).";
			
			fReport.addMessage("Field Processor", getName() + " : "	+ msg);
			
			throw new InvalidDirectiveDataException(msg);
		}
		
		Query query = buildQuery(matchConfig, value, customField);

		SearchService searchService = ComponentAccessor.getComponent(SearchService.class);
		
		ApplicationUser privilegedUser = this.fConfig.getPrivilegedUser();
		
		// The search runs as the privileged user to see all projects; without one no search
		// happens, the method returns null and the caller takes the create path.
		if (privilegedUser == null) {
			fReport.addMessage("Field Processor", getName() + " : " 
					+ "Profile Privileged user not set/found, it's required for system wide JQL query, see Security > Privileged User (sysadmin).  No regexp field proc smart commenting will happen.");
		} else {
			// The unlimited pager returns every hit, and all of them are scanned below.
			SearchResults<Issue> searchResults = searchService.search(privilegedUser, query, PagerFilter.getUnlimitedFilter());
			List<Issue> issues = searchResults.getResults();

			// check any returned issues for an exact match of customfield
			String jql = query.toString();
			LOG.debug("JQL expression used: " + jql);
			LOG.debug("There are ["	+ issues.size() + "] matching issues, filtering CF [" + issueAssociationCfId + "] value: [" + value + "]");
			
			if (!issues.isEmpty()) {
				// The JQL like clause on text fields does a contains match, so hits are re-checked
				// exactly: String values ignoring case, Double values numerically. For example,
				// value "12" might return an issue holding "123", which is rejected here. The
				// first exact hit wins, and other value types never match.
				for (Issue anIssue : issues) {
					Object obj = customField.getValue(anIssue);
					
					if (obj != null) {
						if (obj instanceof String) {
							String s = (String) obj;
							
							if (s.equalsIgnoreCase(value)) {
								LOG.info("Matched String [" + anIssue.getKey() + "] with customField [" + issueAssociationCfId	+ "=" + value + "]");
								
								issue = anIssue;
								break;
							}
						} else if (obj instanceof Double) {
							// For a number field, "12" was queried as Long 12 and is compared here
							// as Double 12.0, which Double.valueOf("12") equals; a non-numeric
							// value throws NumberFormatException to the caller.
							if (obj.equals(Double.valueOf(value))) {
								LOG.info("Matched Long [" + anIssue.getKey() + "] with customField [" + issueAssociationCfId + "=" + value + "]");
								
								issue = anIssue;
								break;
							}
						}

						LOG.info("NO Match on [" + anIssue.getKey() + "] with customField ["
									+ issueAssociationCfId + "], wanted [" + value + "] got [" + obj + "]");
					}
				}
			}
		}

		if (issue == null) {
			// not found
			LOG.debug("No issues matches found.");
		}

		return issue;
	}

	/**
	 * Builds a JQL query combining the project filter, the exclusion of resolved statuses and the
	 * custom field clause, all joined by AND.
	 */
	private Query buildQuery(RegexpProcConfigBean matchConfig, String value, CustomField cf) throws InvalidDirectiveDataException {
		if (cf == null) {
			throw new InvalidDirectiveDataException("The customField [" + matchConfig.getIssueAssociationCfId()
													+ "] cannot be found as a Name or ID");
		}

		// defaultAnd makes each clause added below join the previous ones with AND.
		JqlClauseBuilder builder = JqlQueryBuilder.newBuilder().where().defaultAnd();
		
		// Only these two field type families get special handling; any other type falls back to a
		// string equality clause.
		CustomFieldType cft = cf.getCustomFieldType();
		boolean isNumeric = cft instanceof NumberCFType;
		boolean isText = cft instanceof RenderableTextCFType;
		
		String projectsStr = matchConfig.getProjects();
		
		if (projectsStr != null) {
			//Project is a CSV list
			String[] projects = EMHStringUtils.extractMultipleValuesFrom(projectsStr);
			Collection<String> projectCollection = new ArrayList<>(Arrays.asList(projects));
			
			// Restricts the search to the configured projects.
			builder.project().in().strings(projectCollection);
		}
		
		Collection<String> resolvedStatusCollection = new ArrayList<>();
		// Configured resolved statuses are converted to status ids; without them, issues in
		// Resolved or Closed are excluded by name, so only issues in other statuses are found.
		if (matchConfig.getResolvedStatuses() != null) {
			//valid status ids converts resolved state names to IDs and it is a comma separated string of said IDs.
			String[] statuses = getValidStatusIdsFromCSV(matchConfig.getResolvedStatuses());
			
			resolvedStatusCollection.addAll(Arrays.asList(statuses));
		} else {
			fReport.addMessage("Field Processor", "Regexp field proc resolved status empty, using Resolved and Closed by default");
			resolvedStatusCollection.add(RegexpFieldProcessor.RESOLVED);
			resolvedStatusCollection.add(RegexpFieldProcessor.CLOSED);
		}
		
		LOG.info("Using default issue status filter for not in: " + EMHStringUtils.toCSV(resolvedStatusCollection));
		builder.status().notIn().strings(resolvedStatusCollection);

		// Text fields get an encoded like clause, number fields an equality on
		// Long.parseLong(value), which throws for values such as "12.5".
		if (isText) {
			String escapedValue = fQuoteSupport.encodeStringValue(value);

			// text fields are matched with a contains (like) clause
			builder.customField(cf.getIdAsLong()).like(escapedValue);
		} else if (isNumeric) {
			builder.customField(cf.getIdAsLong()).eq(Long.parseLong(value));
		} else {
			LOG.warn("Unsupported Type: " + cft.getName() + " (not Text or Numeric) for Regexp comparison, default to equals, ymmv.");
			builder.customField(cf.getIdAsLong()).eq(value);
		}

		return builder.buildQuery();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<Map<String, Object>> getFieldMaps() throws FieldProcessorException {

		// Returns the processed map first, followed by any additional result maps, or an empty
		// list when no configuration list was available.
		List<Map<String, Object>> processedMapList = new ArrayList<>();

		Map<String, Object> extractedFieldMap;

		try {
			extractedFieldMap = getFieldMap();

			// Null means no configuration list, which is not an error here.
			if (extractedFieldMap == null) {
				return processedMapList;
			}

			processedMapList.add(extractedFieldMap);

			// The list holds the same map object, so any change fixup makes to it also appears in
			// the returned result.
			fixup(extractedFieldMap, fBodyLineNumberReader);

		} catch (InvalidDirectiveDataException e) {
			// Both failure kinds are reported and wrapped as FieldProcessorException for the
			// caller.
			String msg = "InvalidDirectiveDataException";
			fReport.addMessage("Field Processor", getName() + " : " + msg, e);
			
			throw new FieldProcessorException(e);
		} catch (EMHProcessingFailureException e) {
			String msg = "EMHProcessingFailureException";
			fReport.addMessage("Field Processor", getName() + " : " + msg);
			
			throw new FieldProcessorException(e);
		}

		LOG.debug("Fields Found:");
		// fFieldMap is the same object as extractedFieldMap, so this logs what is actually
		// returned.
		Iterator<String> iterator = fFieldMap.keySet().iterator();
		
		while (iterator.hasNext()) {
			String aKey = iterator.next();
			
			LOG.debug("Key: " + aKey + " = " + fFieldMap.get(aKey));
		}

		// add any additional result maps
		Collection<Map<String, Object>> additionalMaps = getAdditionalResultMaps();
		// Extra maps from the base class are appended after the main map.
		if (additionalMaps != null) {
			processedMapList.addAll(additionalMaps);
		}

		return processedMapList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getFieldCount() {
		// Returns -1 when no config was processed or building the map failed, 100 when the matched
		// config opts out of election, and otherwise the number of map entries. For example, an
		// election-enabled config that produced three entries scores 3.
		int ret = -1;
		
		try {
			// Because getFieldMap caches its result, calling this before getFieldMaps does not
			// cause a second run.
			final Map<String, Object> regexpLocateFieldMap = getFieldMap();
			//only set when a config was matched and processed
			if (fMatchedAddressConfig != null) {
				if (!fMatchedAddressConfig.isUseElection()) {
					ret = 100; // bypass election at all costs
				} else {
					// return the number of entries found
					// effectively using our self commissioned election
					ret = regexpLocateFieldMap.size();
				}
			}
		} catch (InvalidDirectiveDataException me) {
			LOG.error("Unable to getFieldCount / build field resultMap: " + me.getLocalizedMessage(), me);
			fReport.addMessage("Field Processor", getName() + " : Unable to build field resultMap", me);
		}

		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return HANDLER_NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKey() {
		// The key is the name of the regexp entry in the processor key enum.
		return HANDLER_KEY;
	}

	public String getDescription() {
		return HANDLER_DESC;
	}
}
