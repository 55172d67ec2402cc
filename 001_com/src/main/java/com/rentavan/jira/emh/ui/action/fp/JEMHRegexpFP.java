/*
 * Backs the Jira admin screens that create, edit and delete a profile's Regexp Field Processor
 * configurations and their per-field mappings. Most do* actions call testForRedirect and then
 * initProfile, which loads the profile entity by fProfileId and the cached ProfileBean. Request
 * parameters arrive through the setters, which store null for blank text via getNulled and turn
 * checkbox values of "on" into booleans. Updates are validated, written to the active-object
 * entity with saveJEMHConfigEntity and followed by a redirect back to the config page; when errors
 * are found the action returns "success" to redisplay the form. The view also calls getters such
 * as getExpectedMatchValue and isRegexpFieldMappingValid to evaluate the stored test case email
 * against the configured regexps or scripts.
 */
package com.rentavan.jira.emh.ui.action.fp;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.RegexpFieldProcMappingBean;
import com.rentavan.jira.emh.api.export.beans.RegexpProcConfigBean;
import com.rentavan.jira.emh.api.extension.fieldproc.regexp.RegexpScriptResult;
import com.rentavan.jira.emh.api.integration.beans.ScriptBean;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.RegexUtil;
import com.rentavan.jira.emh.engine.support.RegexpFieldProcessorRenderHelper;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.rest.ui.model.TestCaseBean;
import com.rentavan.jira.emh.service.AuditEventStub;
import com.rentavan.jira.emh.service.DefaultProfileBasedConfigImpl;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.action.JEMHTab;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity.BodyContentType;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity.ValueType;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpFieldMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpFieldMappingEntity.APPLY_ON;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.Message;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;

/**
 * Jira EMH Regexp Field Processor Action
 * Edits Regexp Field Processor configurations and their field mappings, validating them
 *  against the configured test case email.
 *
 */
@SuppressWarnings("serial")
@WebSudoRequired
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class JEMHRegexpFP extends JEMHTab
{
	private final static Logger LOG = Logger.getLogger( JEMHRegexpFP.class );
	// Services injected through the constructor; they are transient, so they are not part of the
	// action's serialized state.
	private final transient IJEMHActiveObjectService fAos;
	private final transient IJEMHGenericContextProvider fGenericContextProvider;
	private final transient JEMHDataService fJemhDataService;
	private final transient JEMHModuleFactory fJemhModuleFactory;
	private final transient APIAccessor fApiAccessor;
	private final transient IJEMHCacheManager fJemhCacheManager;
	private final transient IJEMHAuditTrailManager fAuditTrailManager;
	private final transient CustomFieldManager fCustomFieldManager;
	private final transient IJEMHScriptEngineManager fScriptEngineManager;
	private final transient JemhStaticAccessor fJemhStaticAccessor;
	private final transient IJEMHAttachmentFixer fAttachmentFixer;
	private final transient MessageMgrUtils fMessageMgrUtils;
	private final transient JiraStaticAccessor fJiraStaticAccessor;
	private final transient IJEMHAdviceManager fAdviceManager;
	private final transient IJEMHDomainRuleResolver fDomainRuleResolver;
	
	// Set by initProfile on each action call. Getters that dereference fProfile or fProfileBean,
	// such as getConfiguration and getProfileID, need initProfile to have run first or they throw
	// NullPointerException.
	private transient JEMHConfigEntity fConfiguration;
	private transient JEMHProfileEntity fProfile;
	private transient ProfileBean fProfileBean;
	
	// Filled lazily by getRegexpConfigEntryForEdit from the cached profile bean and then reused
	// for the rest of the request, so it holds the cached configuration rather than the values
	// just posted.
	private transient RegexpProcConfigBean fRegexpConfigForEdit = null;
	
	private String fName;
	// fProfileId and fRegexpEntryId stay at -1 until their setters run. A non-positive
	// fRegexpEntryId makes doUpdate skip the write and makes getRegexpConfigEntryForEdit return
	// null.
	private int fProfileId = -1;
	private boolean fIsEdit;
	private int fRegexpEntryId = -1;
	private boolean fIsCreate;
	
	// Form values for one regexp configuration, copied onto the entity by updateEntity. Most
	// string setters pass their input through getNulled, and the validation below tests these
	// fields against null.
	private String fProjects;
	private String fFromAddress;
	private String fToAddress;
	private boolean fSearchInSubject;
	private boolean fUnquotedSubject;
	private boolean fUnquotedBody;
	private String fValueRegexp;
	private boolean fRequireValueMatch;
	private String fResolvedStatuses;
	private String fReporter;
	private String fTestCaseEmail;
	// Selects the field mapping to edit or delete. A value of zero or less makes doUpdateField
	// create a new mapping instead of updating one.
	private int fMappedFieldId;
	private boolean fIsEditField;
	private String fFieldName;
	private String fContentRegexp;
	private String fExpectedValue;
	private String fExpectedMatchValue;
	
	private BodyContentType fSelectBodyType;
	// Checkbox flags stay false unless their setter receives exactly "on".
	private boolean fKeyMatchMany;
	private boolean fFieldMatchMany;
	private boolean fAllowProjectMappings;
	private boolean fUseSubjectIssueKey;
	private boolean fUseElection;
	private boolean fQuotedSubject;
	private boolean fQuotedBody;
	// Defaults to createAndcomment, so a mapping saved without an applyOn parameter still has a
	// value; setApplyOn leaves it unchanged on null input.
	private APPLY_ON fApplyOn = APPLY_ON.createAndcomment;
	private ValueType fValueType;
	private String fValueScript;
	private String fIssueAssociationCfId;
	private String fScriptEngine;
	private String fScriptLanguage;
	private String fScriptType;


	public JEMHRegexpFP( JiraStaticAccessor jiraStaticAccessor,
			JEMHDataService jemhDataService, IJEMHGenericContextProvider contextProvider,
			IJEMHActiveObjectService aos, IJEMHAuditTrailManager auditTrailManager,
			JEMHModuleFactory jemhModuleFactory, MessageMgrUtils messageMgrUtils,
			IJEMHCacheManager jemhCacheManager
			, @ComponentImport PluginLicenseManager plm
			, APIAccessor apiAccessor
			, ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension
			, @ComponentImport CustomFieldManager customFieldManager
			, IJEMHAttachmentFixer attachmentFixer
			, JemhStaticAccessor jemhStaticAccessor
			, IJEMHScriptEngineManager scriptEngineManager
			, IJEMHAdviceManager adviceManager
			, IJEMHDomainRuleResolver domainRuleResolver) {
		
		// Passes the shared services and the Velocity manager to JEMHTab. The rest of the
		// constructor keeps the services this action uses directly and sets the edit type to
		// "regexp"; doEditField later switches it to "regexp-field".
		super(jiraStaticAccessor,jemhDataService, aos, jiraStaticAccessor.getJiraDataAccessor(), plm, resourceBundleMessageSourceExtension, jemhStaticAccessor.getVelocityManager());
		fAos = aos;
		fGenericContextProvider = contextProvider;
		fJemhDataService = jemhDataService;
		fJemhModuleFactory = jemhModuleFactory;
		fMessageMgrUtils = messageMgrUtils;
		fAuditTrailManager = auditTrailManager;
		fJemhCacheManager = jemhCacheManager;
		fApiAccessor = apiAccessor;
		fCustomFieldManager = customFieldManager;
		fAttachmentFixer = attachmentFixer;
		fJemhStaticAccessor = jemhStaticAccessor;
		fScriptEngineManager = scriptEngineManager;
		fJiraStaticAccessor = jiraStaticAccessor;
		fDomainRuleResolver = domainRuleResolver;
		setCustomEditType("regexp");
		fAdviceManager = adviceManager;

	}
	
	public ConfigurationBean getConfiguration() {
		return fProfileBean.getConfiguration();
	}
	
	public int getProfileID() {
		return fProfile.getID();
	}
	
	public ProfileBean getProfile() {
		return fProfileBean;
	}
	
	@Override
	public String getTabClassAddition( String tabName ) {
		// The profiles tab gets the selected class only when support is enabled; otherwise every
		// tab name gets an empty string.
		String classAdd = "";
		if( isSupportEnabled() ) {
			classAdd = tabName.equals("profiles") ? "aui-nav-selected" : "";
		}
		return classAdd; 
	}
	
	// Loads the profile entity for fProfileId and throws IllegalStateException when none exists.
	// It then takes the profile's configuration entity and the cached ProfileBean for the same ID,
	// which later reads of the configuration go through.
	private void initProfile() {
		fProfile = fAos.getProfileById( fProfileId );
		if( fProfile == null ) {
			throw new IllegalStateException( "Profile not found with ID: "+fProfileId );
		}
		fConfiguration = fProfile.getConfiguration();
		fProfileBean = fJemhCacheManager.getProfile(fProfile.getID());
	}

	@Override
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doExecute() 
	{
		// Shows the regexp configuration page in edit mode. When testForRedirect reports a
		// redirect, null is returned and no view is chosen.
		String ret = null;
		if (!testForRedirect()){
			initProfile();
			fIsEdit = true;
			ret = "success";
		}
        return ret;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doEdit() {
		// Same as doExecute but also sets fIsCreate, which the view reads through isCreate.
		String ret = null;
		if (!testForRedirect()){
			initProfile();
			fIsEdit = true;
			fIsCreate = true;
			ret = "success";
		}
        return ret;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doEditField() {
		// Prepares the field mapping form by setting both edit flags and the "regexp-field" edit
		// type. doUpdateField also calls this to re-show the form after validation errors.
		String ret = null;
		if (!testForRedirect()){
			initProfile();
			fIsEdit = true;
			fIsEditField = true;
			setCustomEditType("regexp-field");
			fIsCreate = true;
			ret = "success";
		}
        return ret;
	}
	
	public boolean isEditField() {
		return fIsEditField;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doCreateField() {
		// Creating a mapping uses the same form as editing it; with fMappedFieldId left at 0, the
		// later doUpdateField save creates a new mapping.
		String ret = null;
		if (!testForRedirect()){
			ret = doEditField();
		}
        return ret;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doCreate() {
		String ret = null;
		if (!testForRedirect()){
			initProfile();
			// Creates and saves a placeholder entry named "new config" whose reporter is the
			// logged-in user's key, so the entry exists with an ID before the form is shown.
			JEMHRegexpConfigurationEntity entity = fAos.createRegexpFPConfigEntity();
			entity.setName( "new config" );
			entity.setReporter( fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey() );
			entity.setConfiguration( fConfiguration );
			fAos.saveJEMHConfigEntity( entity , fProfile );
			// The new ID is kept so doEdit, and the form it renders, work on this entry; doEdit
			// runs testForRedirect and initProfile a second time.
			fRegexpEntryId = entity.getID();
			ret = doEdit();
		}
        return ret;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)
	public String doUpdate() {
		// Validates the posted config form and, when it passes, writes it to the existing entry
		// and redirects back to the page for the same profile, entry and section. It returns
		// "success" to redisplay the form when validation failed or the entry is missing. When
		// fRegexpEntryId is not positive, nothing is saved and null is returned without a
		// redirect.
		String ret = null;
		if (!testForRedirect()){
			initProfile();
			fIsEdit = true;
			validateUpdate();
			if (hasAnyErrors()){
				ret = "success";	
			} else
			if (this.fRegexpEntryId > 0){
				JEMHRegexpConfigurationEntity entity = fAos.getRegexpFPConfigEntity(fRegexpEntryId );
				if (entity != null){
					updateEntity(entity);
					
					// The atl_token is appended because the target action is XSRF-checked.
					String url = "/secure/admin/jemh/JEMHRegexpFP.jspa?profileId=" + fProfile.getID() + "&regexpEntryId=" + fRegexpEntryId +"&section=" + this.getJemhFormSection() +"&atl_token=" + getFormToken();
					getRedirect(url);
				}
				else {
					addError("error", "Unable to find/update regexp entity with id " +fRegexpEntryId );
					ret = "success";
				}
			}
		}
        return ret;
	}
	
	public List<TestCaseBean> getProjectTestCases( ) {
		// Wraps each stored test case email of the loaded profile in a TestCaseBean for the view;
		// needs initProfile to have run first.
		JEMHTestCaseEmailEntity[] all = fAos.getAllTestCaseEmails(fProfile);
		List<TestCaseBean> testCases = new ArrayList<>();
		for( int i = 0; i < all.length; i++ ) {
			TestCaseBean aBean = new TestCaseBean( all[i] );
			testCases.add( aBean );
		}
		return testCases;
	}

	private void updateEntity(JEMHRegexpConfigurationEntity entity) {
		
		// Copies every form field onto the entity and saves it against the profile.
		// fExpectedMatchValue is the value stored as the entity's expected value, which
		// isRegexpConfigurationValid later compares with the computed match.
		entity.setKeyMatchMany(fKeyMatchMany);
		entity.setMatchMany(fFieldMatchMany);
		entity.setProjects( fProjects );
		entity.setAllowProjectMappings(fAllowProjectMappings);
		entity.setToAddress(fToAddress);
		entity.setFromAddress(fFromAddress);
		entity.setSearchInSubject(fSearchInSubject);
		entity.setUnquotedSubject(fUnquotedSubject);
		entity.setUnquotedBody(fUnquotedBody);
		entity.setIssueAssociationCfId(fIssueAssociationCfId);
		entity.setRequireValueMatch( fRequireValueMatch );
		entity.setValueType( fValueType );
		entity.setValueRegexp( fValueRegexp );
		entity.setEngine( fScriptEngine );
		entity.setLanguage( fScriptLanguage );
		entity.setScriptType( fScriptType );
		entity.setValueScript(fValueScript);
		entity.setExpectedValue( fExpectedMatchValue );
		entity.setResolvedStatuses(fResolvedStatuses);
		entity.setUseSubjectIssueKey( fUseSubjectIssueKey );
		entity.setUseElection( fUseElection );
		entity.setName( fName );
		// The reporter name is turned into a user key. An absent or unknown name stores null,
		// which clears the reporter on the entity.
		String reporterUserKey = null;
		if (fReporter != null){
			ApplicationUser appUser = ComponentAccessor.getUserManager().getUserByName(fReporter);
			if (appUser != null) {
				reporterUserKey = appUser.getKey();
			}
		}
		entity.setReporter( reporterUserKey );
		entity.setSelectBodyType( fSelectBodyType );
		entity.setTestCaseEmail( fTestCaseEmail );
		fAos.saveJEMHConfigEntity(entity , fProfile);
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)
	public String doUpdateField() {
		// Saves a field mapping: the existing one when fMappedFieldId is positive, otherwise a new
		// one. Both are linked to the config at fRegexpEntryId and stamped with the current time
		// and user. validateUpdateField records its errors first; the save is not gated on them,
		// and the errors only decide between redirecting and re-showing the form.
		String ret = null;
		if (!testForRedirect()) {
			initProfile();
			fIsEdit = true;
			validateUpdateField();

			// A positive ID that no longer resolves adds an error and saves nothing.
			if (fMappedFieldId > 0) {
				JEMHRegexpFieldMappingEntity entity = fAos.getRegexpFPFieldMappingEntity(fMappedFieldId);
				if (entity != null) {
					JEMHRegexpConfigurationEntity regexpEntry = fAos.getRegexpFPConfigEntity(fRegexpEntryId);
					entity.setRegexpConfig(regexpEntry);
					entity.setUpdated(new Timestamp(System.currentTimeMillis()));
					entity.setUpdatedBy(getLoggedInUser().getKey());
					entity.setFieldName(fFieldName);
					entity.setSearchInSubject(fSearchInSubject);
					entity.setQuotedBody(fQuotedBody);
					entity.setQuotedSubject(fQuotedSubject);
					entity.setApplyOn(fApplyOn.name());
					entity.setContentRegexp(fContentRegexp);
					entity.setTestCaseExpects(fExpectedValue);
					fMappedFieldId = entity.getID();
					fAos.saveJEMHConfigEntity(entity, fProfile);
				} else {
					addError("error", "Unable to find/update regexp entity with id " + fRegexpEntryId);
					ret = "success";
				}
			}
			else {
				// New mappings take their ID from the freshly created entity, so the redirect and
				// any later edit refer to the saved row.
				JEMHRegexpFieldMappingEntity entity = fAos.createRegexpFPFieldMappingEntity();
				JEMHRegexpConfigurationEntity regexpEntry = fAos.getRegexpFPConfigEntity(fRegexpEntryId);
				entity.setRegexpConfig(regexpEntry);
				entity.setUpdated(new Timestamp(System.currentTimeMillis()));
				entity.setUpdatedBy(getLoggedInUser().getKey());
				entity.setFieldName(fFieldName);
				entity.setSearchInSubject(fSearchInSubject);
				entity.setQuotedBody(fQuotedBody);
				entity.setQuotedSubject(fQuotedSubject);
				entity.setApplyOn(fApplyOn.name());
				entity.setContentRegexp(fContentRegexp);
				entity.setTestCaseExpects(fExpectedValue);
				fMappedFieldId = entity.getID();
				fAos.saveJEMHConfigEntity(entity, fProfile);
			}
			// Redirects only when neither validation nor the missing-entity branch added an error;
			// otherwise doEditField restores the edit state for the redisplayed form.
			if (!hasAnyErrors()){
				String url = "/secure/admin/jemh/JEMHRegexpFP.jspa?profileId=" + fProfile.getID() + "&regexpEntryId=" + fRegexpEntryId +"&section=" + getJemhFormSection() +"&atl_token=" + getFormToken();
				getRedirect(url);
			} else {
				doEditField();
				ret = "success";
			}
		}
		return ret;
	}
	
	private void validateUpdateField() {
		// Checks the mapping form. The field name must resolve to a custom field by name or ID, or
		// to a standard issue attribute through getDirective. The expected value is required. The
		// content regexp must compile and, applied to the parent config's test case email, give a
		// CSV of matches equal to the expected value. The comparison is exact, so whitespace and
		// separators in the expected value must match too.
		JiraDataAccessor dataHelper = getJiraDataHelper();
		if( fFieldName == null ) {
			addError("fieldName", "There is no mapped field name given, without which no value can be associated, it should be removed");
		} else {
			CustomField cf = dataHelper.getCustomFieldByNameOrId(fFieldName);
			if (cf == null) {
				//look for a JEMH directive
				String jemhDirective = getDirective(fFieldName);
				if (jemhDirective == null){
					addError("fieldName", "No Custom Field or JEMH Directive could be found with Name or ID [" + fFieldName +"]");
				}
			}
		}
		if( fExpectedValue == null ) {
			addError("expectedValue", "The mandatory field Expected Value was not found");
		}
		// The regexp check needs a saved parent entry. If fRegexpEntryId is not positive or either
		// input is missing, the missing-regexp error is reported even when a regexp was given.
		if( fRegexpEntryId > 0 && fContentRegexp != null && fExpectedValue != null ) {
			try {
				// DOTALL lets . run across the line breaks of a multi-line email, and
				// CASE_INSENSITIVE ignores letter case.
				Pattern p = Pattern.compile(fContentRegexp, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
				String testCaseEmail = getRegexpConfigEntryForEdit().getTestCaseEmail();
				// With no stored test case email there is nothing to test against, so the regexp
				// passes without an error.
				if( testCaseEmail != null ) {

					// Uses the same trailing newline that getExpectedMatchValue adds for the value
					// regexp, so the two checks see identical input.
					List<String> matches = getValidationUpdateMatches(p, testCaseEmail+"\n");
					String matchesAsCsv = EMHStringUtils.toCSV(matches);
					// A pattern that finds nothing, times out or throws while matching yields an
					// empty list and is reported as a non-match.
					if (matches.isEmpty()){
						addError("contentRegexp","The field Content Regexp [ " + fContentRegexp + " ] did not match against the provided test case email.");							
					}
					else
					if( !matchesAsCsv.equals(fExpectedValue) ) {

						// The logging below walks the expected text one character at a time and
						// logs each differing position. For example, expected "ab" against got
						// "ac" logs one mismatch at index 1 with "a" as the text before. Every
						// expected position past the end of the match logs "ran out".
						LOG.info("Expected ("+fExpectedValue.length() + " chars): "+fExpectedValue);
						LOG.info("Got: ("+matchesAsCsv.length() + " chars): "+matchesAsCsv);
						
						char[] matchChars = matchesAsCsv.toCharArray();
						char[] expectedChars = fExpectedValue.toCharArray();
						
						LOG.info("Expected "+expectedChars.length + " chars, got " + matchChars.length);
						for( int i = 0; i < expectedChars.length; i++ ) {
							if( i < matchChars.length ) {
								if( matchChars[i] != expectedChars[i] ) {
									LOG.info("Mismatch in regexp data, expected ["+expectedChars[i]+"] but got ["+matchChars[i]+"], textbefore: " + matchesAsCsv.substring(0, i));
								} 
							} else {
								LOG.info("Match ran out of characters");
							}
						}
						addError("contentRegexp","The field Content Regexp [ " + fContentRegexp + " ] capture group 1 failed (capture groups are indicated as the text within the first set of round brackets to identify required text).\nGot: " + matchesAsCsv + "\nExpected: " + fExpectedValue );
					}
				}
				
			} catch( PatternSyntaxException pse ) {
				addError("contentRegexp","The field Content Regexp [ " + fContentRegexp + " ] has a syntax error");
			}
			
		} else {
			addError("contentRegexp", "The mandatory field Content Regexp field is missing" );
		}
	}
	
	private List<String> getValidationUpdateMatches( Pattern p, String qr ) {
		// Runs the pattern with a time-limited matcher. In single mode only the first find counts;
		// in match-many mode, taken from the cached parent config, every find is added. A timeout
		// or other exception is logged and returns whatever was collected, so callers see it as no
		// match or a partial match. For example, input "#12 #34" with #(\d+) gives [12] in single
		// mode and [12, 34] in match-many mode.
		Matcher m = TimeLimitedMatcherFactory.matcher(p, qr);
		boolean isMatchMany = getRegexpConfigEntryForEdit().isMatchMany();
		List<String> matches = new ArrayList<>();
		try {
			if (!isMatchMany){
				if (m.find()){
					String matchedValue;
					//get capture group 1
					if (m.groupCount() >= 1){
						matchedValue = m.group(1);
					} else {
						//as no capture group we use the match
						matchedValue = m.group();
					}
					if (matchedValue != null) {
						matchedValue = matchedValue.trim();
						matches.add(matchedValue);
					}
				}
			} else {
				while (m.find()) {
					matchValue(m, matches);
				}
			}
		} catch( TimeLimitedMatcherFactory.RegexTimeoutException e ) {
			LOG.warn("Timeout evaluating regular expression", e);
		} catch( Exception e ) {
			LOG.warn("Exception evaluating regular expression", e);
		}
		
		return matches;
	}

	private void matchValue(Matcher m, List<String> matches) {
		// Adds the trimmed value of the current find to the list. Because groupCount is checked
		// first, group(1) is requested only when the pattern defines it.
		try{
			
			String matchedValue;
			//get capture group 1
			if (m.groupCount() >= 1){
				matchedValue = m.group(1);
			} else {
				//as no capture group we use the match
				matchedValue = m.group();
			}
			if (matchedValue != null) {
				matchedValue = matchedValue.trim();
				matches.add(matchedValue);
			}
		} catch (IndexOutOfBoundsException e) {
			addError("contentRegexp","The field Content Regexp [ " + fContentRegexp + " ] did not contain a capture group, eg .*(#[0-9]{4}) would match 1234 in: (#1234)");
		}
	
	}

	private String getDirective(String aKey) {
		// Case-insensitive lookup in the standard issue attribute list. It returns the list's own
		// spelling of the first matching entry, or null when nothing matches.
		String correctedCaseKey = null;
		for (int i = 0; i < IJEMHFieldProcessorKeys.STANDARD_JIRA_ISSUE_ATTRIBUTES.length; i++) {
			if (IJEMHFieldProcessorKeys.STANDARD_JIRA_ISSUE_ATTRIBUTES[i].equalsIgnoreCase(aKey)) {
				correctedCaseKey = IJEMHFieldProcessorKeys.STANDARD_JIRA_ISSUE_ATTRIBUTES[i];
				break;
			}
		}
		return correctedCaseKey;
	}

	private void validateUpdate()
	{
		// Checks the config form: the reporter must exist, every project in the multi-value list
		// must resolve by key or name, at least one of From and To must be present, and the issue
		// association field must resolve by name or ID.
		JiraDataAccessor dataHelper = getJiraDataHelper();
		
		// Errors collected earlier are dropped, so only this validation decides the outcome in
		// doUpdate.
		Map<String,String> errors = getErrors();
		Set<String> keys = errors.keySet();
		if (!keys.isEmpty()){
			for (String key : keys){
				errors.remove(key);
			}
		}
		if( fReporter != null ) {
			ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(fReporter);
			if( user == null ) {
				addError("reporter", "Regexp config# " + fRegexpEntryId + ": the reporter could noty be found by KEY: " + fReporter+", Check user KEY" );
			}
		}
		if( fProjects != null ) {
			String[] projects = EMHStringUtils.extractMultipleValuesFrom(fProjects);
			for( String project : projects ) {
				Project p = dataHelper.getProjectByNameOrKey(project);
				if( p == null ) {
					addError("projects", "Regexp config# " + fRegexpEntryId + ": the Project [" + project + "] could not be found as a valid Project KEY or Name" );
				}
			}
		}
		if( fFromAddress == null && fToAddress == null ) {
			addError( "fromAddress", "Regexp config# " + fRegexpEntryId + ": either the To: or From: address need to be set so the Field Processor can assert ownership of it" );
		}
		else {
			String field;
			String checkAddr;
			// Only one address is checked, and From takes precedence over To. It passes if it
			// parses as a strict InternetAddress or, failing that, compiles as a regexp, so a
			// pattern such as .*@.* is accepted.
			if( fFromAddress != null ) {
				field = "fromAddress";
				checkAddr = fFromAddress;
			}
			else {
				field = "toAddress";
				checkAddr = fToAddress;
			}
			try {
				// Passing true applies the strict RFC 822 syntax check; a strict parse failure
				// falls through to the regexp test.
				new InternetAddress(checkAddr, true);
			}
			catch( AddressException ae ) {
				try {
					Pattern.compile(checkAddr);
				}
				catch( PatternSyntaxException pse ) {
					addError(field, "Regexp config# " + fRegexpEntryId + ": the address ["+checkAddr+"] appears to be an invalid email address and an invalid regexp?");					
				}
			}
		}
		// The issue association field is optional; only a given value is checked.
		if (fIssueAssociationCfId != null){
			CustomField cf = dataHelper.getCustomFieldByNameOrId(fIssueAssociationCfId);
			if (cf == null){
				addError("issueAssociationCfId", "Regexp config# " + fRegexpEntryId + ": no custom field could be found with ID [" + fIssueAssociationCfId +"]");
			}
		}
		if (fReporter != null){
			// preCall prepares Jira's thread-local state before the UserUtils lookup of the
			// reporter.
			JiraThreadLocalUtils.preCall();
			ApplicationUser u = UserUtils.getUser(fReporter);
			if( u == null ) {
				addError("reporter", "Regexp config# " + fRegexpEntryId + ": the Reporter [" + fReporter + "] user could not be found." );
			}
		}
		
	}

	public boolean isCreate() {
		return fIsCreate;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doDelete()
	{
		// Deletes the config entry, calls saveJEMHConfigEntity with a null entity for the profile,
		// and redirects to the profile's regexp page without an entry ID. An unknown ID re-shows
		// the page with an error. Unlike most other actions, it does not call testForRedirect.
		initProfile();
		JEMHRegexpConfigurationEntity regexpConfig = fAos.getRegexpFPConfigEntity(fRegexpEntryId);
		if( regexpConfig == null ) {
			addError("regexpEntry", "The Regexp entry ["+fRegexpEntryId+"] could not be found");
			fIsEdit = true;
			return "success";
		} else {
			fAos.delete(regexpConfig);
			fAos.saveJEMHConfigEntity(null, fProfile);
			String url = "/secure/admin/jemh/JEMHRegexpFP.jspa?profileId=" + fProfile.getID() + "&section=" + getJemhFormSection() + "&atl_token=" + getFormToken();
			getRedirect(url);
		}
		return null;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doDeleteField()
	{
		String ret = null;
		// Works like doDelete but for one field mapping. It returns null after a redirect and
		// "success" when the mapping is not found.
		initProfile();
		JEMHRegexpFieldMappingEntity mappedField = fAos.getRegexpFPFieldMappingEntity(fMappedFieldId);
		if( mappedField == null ) {
			addError("mappedField", "The Regexp Mapped Field ["+fMappedFieldId+"] could not be found");
			fIsEdit = true;
			ret = "success";
		} else {
			fAos.delete(mappedField);
			fAos.saveJEMHConfigEntity(null, fProfile);
			String url = "/secure/admin/jemh/JEMHRegexpFP.jspa?profileId=" + fProfile.getID() + "&section=" + getJemhFormSection() + "&atl_token=" + getFormToken();
			getRedirect(url);
		}
		return ret;
	}
	
	public Project getProjectByNameOrKey(String nameOrKey) {
		return getJiraDataHelper().getProjectByNameOrKey(nameOrKey);
	}
	
	public URI getProjectAvatarUri(String key) {
		return getJiraDataHelper().getProjectAvatarUri(key);
	}
	
	@Override
	public String getUserAvatarUrl(String avatarUserId) {
		return getJiraDataHelper().getAvatarAbsoluteURL(getLoggedInUser(), avatarUserId);
	}
	
	public boolean isEditAction() {
		return fIsEdit;
	}
	
	public void setSection( String section ) {
		setJemhFormSection(section);
	}
	
	public void setMappedFieldId( String value ) {
		// Integer.parseInt throws NumberFormatException on empty or non-numeric input, unlike
		// setRegexpEntryId, which skips empty strings.
		this.fMappedFieldId = Integer.parseInt( value );
	}

	public int getFieldId() {
		return fMappedFieldId;
	}

	public void setProfileId( String value ) {
		// Needs a numeric value; initProfile later fails if no profile has this ID.
		this.fProfileId = Integer.parseInt( value );
	}
	
	public void setRegexpEntryId( String value ) {
		// An empty value leaves the entry ID unchanged, which is -1 by default.
		if( value.length() > 0 ) {
			fRegexpEntryId = Integer.parseInt( value );
		}
	}
	
	public int getRegexpConfigEntryId() {
		return fRegexpEntryId;
	}

	/**
	 * For use in the field mapping edit
	 */
	public RegexpFieldProcMappingBean getMappedField()
	{
		RegexpFieldProcMappingBean ret = null;
		// Needs getRegexpConfigEntryForEdit to find an entry, since the result is dereferenced
		// directly. The loop does not stop early, so if IDs repeat the last matching mapping wins;
		// null means no mapping has fMappedFieldId.
		RegexpProcConfigBean entry = getRegexpConfigEntryForEdit();
		List<RegexpFieldProcMappingBean> fieldMappings = entry.getFieldMappings();
		for( RegexpFieldProcMappingBean aMappingBean : fieldMappings )
		{
			if( aMappingBean.getId() == fMappedFieldId )
			{
				ret = aMappingBean;
			}
		}
		return ret;
	}
	
	// Caches the config in the cached profile configuration whose ID equals fRegexpEntryId.
	// Returns null when the ID is not positive or not found, and searches again on the next call
	// because the cache is set only on a hit.
	public RegexpProcConfigBean getRegexpConfigEntryForEdit()
	{
		if( fRegexpConfigForEdit == null && fRegexpEntryId > 0 ){
			List<RegexpProcConfigBean> listOfConfigs = this.fProfileBean.getConfiguration().getRegexpProcConfig();
			for( RegexpProcConfigBean aRegexpConfig : listOfConfigs ) {
				if( aRegexpConfig.getId() == fRegexpEntryId ) {
					fRegexpConfigForEdit = aRegexpConfig;
					break;
				}
			}
		}
		return fRegexpConfigForEdit;
	}
	
	public boolean isRegexpConfigurationValid( RegexpProcConfigBean aConfig ) {
		// A config is valid when its computed match value equals its stored expected value and it
		// has a From or To address. When value matching is not required, an empty expected value
		// together with an issue association field that does not resolve also counts as valid. For
		// example, with matching off, expected "" and an unknown field ID, the result is true if
		// an address is set; expected "ABC-1" needs the computed value to be exactly "ABC-1".
		boolean valid = false;
		try {
			String matchingIssueValue = getExpectedMatchValue(aConfig);
			String expected = aConfig.getExpectedValue(); 
			if( aConfig.isRequireValueMatch() ) {
				valid = matchingIssueValue != null && expected != null && matchingIssueValue.equals(expected);
			} else {
				//they have not specified RequireValueMatch, but then we need something to bind
				if( ( expected == null || expected.isEmpty() ) 
						&& !isCustomFieldValid( aConfig.getIssueAssociationCfId() ) ) 
				{
					valid = true;
				} else {
					valid = matchingIssueValue != null && expected != null && matchingIssueValue.equals(expected);
				}
			}
			// The address check applies on every path, so a config with neither address is never
			// valid.
			if( valid ) {
				valid = aConfig.getFromAddress() != null || aConfig.getToAddress() != null;
			}
		} catch( PatternSyntaxException pse ) {
			LOG.error("Regexp not valid: "+ pse.getLocalizedMessage() );
		}
		return valid;
	}
	
	public boolean isRegexpFieldMappingValid( RegexpProcConfigBean aConfig ) {
		// True only when every mapping's result equals its test-case expectation, and false for a
		// null config. A config with no mappings counts as valid because a count of 0 equals the
		// list size. For example, with three mappings and two matching, the count is 2 against a
		// size of 3, so the result is false.
		boolean valid = false;
		int validMappingCount = 0;
		if( aConfig != null ) {
			List<RegexpFieldProcMappingBean> mappings = aConfig.getFieldMappings();
			for( RegexpFieldProcMappingBean mapping : mappings ) {
				String result = getFieldMatchResult(aConfig, mapping);
				if( result != null ) {
					int resultLen = result.length();
					String expectedValue = mapping.getTestCaseExpects();
					if( expectedValue != null ) {
						int expectedLen = expectedValue.length();
						if( resultLen == expectedLen && result.equals(expectedValue) ) {
							validMappingCount++;
						}
					}
				}
			}
			if( validMappingCount == mappings.size() ) {
				valid = true;
			}
		}
		return valid;
	}
	
	public boolean isCustomFieldValid( String id ) {
		// Tries the value as a custom field ID first and then as a name, and logs when neither
		// resolves.
		boolean valid = false;
		CustomField cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject( id );
		if( cf != null ) {
			valid = true;
		} else {
			cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName( id );
			if( cf != null ) {
				valid = true;
			} else {
				LOG.info("Regexp referred cutom field is not valid as an ID or Name: " + id);
			}
		}
		return valid;
	}
	
	public String getFieldMatchResult( RegexpProcConfigBean aConfig, RegexpFieldProcMappingBean mapping ) {
		return RegexUtil.getFieldMatchResult(aConfig, mapping);
	}
	
	public String getExpectedMatchValue( RegexpProcConfigBean aConfigItem ){
		// Computes the value a config extracts from its stored test case email, for comparison
		// with its expected value. The regexp type delegates to RegexUtil with the config's
		// match-many flag, and a syntax error becomes a readable message instead of null. The
		// script type parses the test case as a mail message, extracts its body and subject, and
		// renders the script over them. Null is returned when there is no test case, when the
		// chosen type has no regexp or script, or when script handling throws.
		String ret = null;
		ValueType vt = JEMHRegexpConfigurationEntity.ValueType.valueOf( aConfigItem.getValueType() );
		if (aConfigItem.getTestCaseEmail() != null){
			if( vt == JEMHRegexpConfigurationEntity.ValueType.regexp && aConfigItem.getValueRegexp() != null ) {
				try{
					//a trailing newline is appended so a regexp ending in $ can match
					ret = RegexUtil.getRegexpMatchResult(aConfigItem.isMatchMany(), aConfigItem.getTestCaseEmail()+"\n", aConfigItem.getValueRegexp());
				} catch( PatternSyntaxException pse ) {
					ret = "Oops, looks like there is a problem with the value regexp, check brackets:\n" + EMHStringUtils.getExceptionSnippet(pse);
				}
			}
			else
			if( vt == JEMHRegexpConfigurationEntity.ValueType.script && aConfigItem.getValueScript() != null ) {
				
				String emailBody = null;
				String emailSubject = null;
				Message message = null;
				try{
					// The test case text is parsed as UTF-8 bytes. If no message results, render
					// still runs, with null message, body and subject.
					message = getMessage( aConfigItem.getTestCaseEmail().getBytes(StandardCharsets.UTF_8) );
					if( message != null ) {
					    IJEMHInboundReport report = new InboundMailProcessingReport();
				        // The runtime config is initialised with the message and an AuditEventStub
				        // before the mail utilities use it, because getBody extracts the body
				        // through that profile-based configuration.
				        IJEMHRuntimeConfig runtimeConfig = new DefaultProfileBasedConfigImpl(fAuditTrailManager, fApiAccessor, fJemhDataService, fGenericContextProvider, fJemhModuleFactory, fJemhCacheManager, getSupport(), fAos, fAttachmentFixer, fMessageMgrUtils, report, fProfileBean, fJemhStaticAccessor.getVelocityManager(), fDomainRuleResolver);
				        runtimeConfig.initWith(message, new AuditEventStub());
				        EMHMailAndUserUtils mailUtils = new EMHMailAndUserUtils(runtimeConfig, report, fMessageMgrUtils, fJemhCacheManager, fAos, fApiAccessor, fGenericContextProvider);
						emailBody = mailUtils.getBody(message, null);
						emailSubject = message.getSubject();
					}
					ret = render( aConfigItem, ret, message, emailBody, emailSubject );
				} catch( Exception e ) {
					LOG.error("Testcase content is not valid to parse as an email. some fields will not be available ($message, $subject)", e);
				}
				
			}
		} else {
			LOG.error("No self test email testcase is present.  Unable to validate fields");
		}
		return ret;
	}

	private String render( RegexpProcConfigBean aConfigItem, String ret, Message message, String emailBody, String emailSubject ) {
		// Picks the evaluator by script type: any non-null type other than velocity runs the
		// script through the configured engine and language and takes the match from
		// RegexpScriptResult. Velocity, or a null type, renders a Velocity template. The
		// search-in-subject flag chooses the subject or the body as input. Failures are logged and
		// leave ret as passed in, which is null when called from getExpectedMatchValue.
		RegexpFieldProcessorRenderHelper regexpScriptRenderer 
		= new RegexpFieldProcessorRenderHelper(fScriptEngineManager, fGenericContextProvider, fJemhStaticAccessor.getVelocityManager());
		if (aConfigItem.getScriptType() != null
				&& !aConfigItem.getScriptType().equals(JEMHRegexpConfigurationEntity.ScriptType.velocity.name())
			){
			try{
				ApplicationUser contextUser = getLoggedInUser();
				RegexpScriptResult scriptResult = new RegexpScriptResult();
				if (aConfigItem.isSearchInSubject()){
					LOG.debug("Looking for script driven value in subject");
					regexpScriptRenderer.executeRegexpScript( aConfigItem.getValueScript(), message, emailSubject, contextUser,
								aConfigItem.getScriptEngine(), aConfigItem.getScriptLanguage(), scriptResult);
				} else {
					LOG.debug("Looking for script driven value in body");
					
					regexpScriptRenderer.executeRegexpScript( aConfigItem.getValueScript(), message, emailBody, contextUser, 
							aConfigItem.getScriptEngine(), aConfigItem.getScriptLanguage(), scriptResult);
				}
				// A script that sets no match yields a fixed message rather than null, so this
				// branch gives the view text to show.
				ret = scriptResult.getMatch() != null ? scriptResult.getMatch() : "Value Match not set or template was empty"; 
			} catch (ScriptException se){
				LOG.error("Script Exception:\n\n"
						+ EMHStringUtils.getExceptionSnippet(se) + "\n\n---\n" + ret + "\n---\n", se);
			}catch (Exception e){
				LOG.error("Rendering Failure:\n\n"
						+ EMHStringUtils.getExceptionSnippet(e) + "\n\n---\n" + ret + "\n---\n", e);
			}
		} else {
			try{
				ApplicationUser contextUser = getLoggedInUser();
				if (aConfigItem.isSearchInSubject()){
					LOG.debug("looking for script driven compound key in subject");
					ret = regexpScriptRenderer.renderRegexpVelocityScript( aConfigItem.getValueScript(), message, emailSubject, contextUser );
				} else {
					LOG.debug("looking for script driven compound key in body");
					ret = regexpScriptRenderer.renderRegexpVelocityScript( aConfigItem.getValueScript(),  message, emailBody, contextUser);

				}
				// An empty render and a known Velocity error output are turned into short
				// messages. For the error, the entities for <, > and quotes are unescaped and the
				// text is cut just before getEncodedBodyForContent, with " ..." appended.
				if( ret.length() == 0 ) {
					ret = "No Content or the template evaluated to empty.";
				} else if( ret.startsWith("An error occurred whilst rendering this message.")
						&& ret.indexOf("getEncodedBodyForContent") != -1 ){
					ret = ret.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
					ret = ret.substring(0, ret.indexOf("getEncodedBodyForContent")) + " ...";
				}
			} catch (VelocityException e){
				LOG.error("Rendering Failure:\n\n"
						+ EMHStringUtils.getExceptionSnippet(e) + "\n\n---\n" + ret + "\n---\n", e);
			}
		}
		return ret;
	}
	

	/**
	 * Note projects holds multiple Project keys or names
	 */
	public void setProjects( String projects ) {
		// Stored as the raw multi-value text; validateUpdate splits it with
		// extractMultipleValuesFrom and checks each project by key or name.
		fProjects = getNulled(projects);
	}
	
	public void setAllowProjectMappings( String value ) {
		// Any value other than "on", including "true", gives false, and the value must not be
		// null.
		fAllowProjectMappings = value.equals("on");
	}
	
	public void setToAddress( String address ) {
		fToAddress = getNulled( address );
	}
	
	public void setFromAddress( String address ) {
		fFromAddress = getNulled( address );
	}
	
	public void setSearchInSubject( String value ) {
		fSearchInSubject = value.equals("on");
	}
	
	public void setUnquotedSubject( String value ) {
		fUnquotedSubject = value.equals("on");
	}
	
	public void setUnquotedBody( String value ) {
		fUnquotedBody = value.equals("on");
	}
	
	public void setValueRegexp( String regexp ) {
		fValueRegexp = getNulled( regexp );
	}
	
	public void setValueType( String type ) {
		// valueOf throws IllegalArgumentException for a name that is not a ValueType constant and
		// NullPointerException for null.
		fValueType = JEMHRegexpConfigurationEntity.ValueType.valueOf(type);
	}
	
	public void setValueScript(String script){
		fValueScript = getNulled( script );
	}

	public ValueType[] getValueTypes() {
		return JEMHRegexpConfigurationEntity.ValueType.values();
	}
	
	public List<ScriptBean> getInstalledScriptEngines() throws Exception {
		return fScriptEngineManager.getInstalledScriptEngines();
	}
	
	public void setScriptEngine( String engine ) {
		this.fScriptEngine = engine;
	}
	
	public void setScriptLanguage( String language ){
		this.fScriptLanguage = language;
	}
	
	public void setScriptType( String scriptType ){
		// A null type means velocity. Otherwise a value of the form engine_language also sets the
		// engine and the language from its first two parts. For example, "a_b" sets engine "a" and
		// language "b", while a value without an underscore leaves both unchanged.
		if (scriptType == null){
			this.fScriptType = JEMHRegexpConfigurationEntity.ScriptType.velocity.name();
		} else {
			this.fScriptType = scriptType;
			String[] scriptEngineLanguage = scriptType.split("_");
			if (scriptEngineLanguage.length > 1){
				setScriptEngine( scriptEngineLanguage[0] );
				setScriptLanguage( scriptEngineLanguage[1] );
			}
		}
	}
	
	public void setResolvedStatuses( String statuses ) {
		fResolvedStatuses = getNulled( statuses );
	}
	
	public void setReporter( String reporter ) {
		fReporter = getNulled( reporter );
	}
	
	public void setSelectBodyType( String bodyType ) {
		// When getNulled yields null, the previous body type is kept, which is null by default,
		// rather than passing the value to valueOf.
		if( getNulled(bodyType) != null ) {
			fSelectBodyType = JEMHRegexpConfigurationEntity.BodyContentType.valueOf( bodyType );
		}
	}
	
	public BodyContentType[] getSelectBodyTypes() {
		return JEMHRegexpConfigurationEntity.BodyContentType.values();
	}

	public void setTestCaseEmail(String testCaseEmail) {
		// Normalises pasted text: empty becomes null, carriage returns are removed so line breaks
		// are plain \n, and the result is trimmed, which also drops the newline appended just
		// before. For example, "Subject: x\r\n\r\nbody \r\n" becomes "Subject: x\n\nbody".
		if (testCaseEmail != null){
			if (testCaseEmail.isEmpty()){
				testCaseEmail = null;
			} else {
				//non-breaking spaces are replaced by plain spaces
				testCaseEmail = testCaseEmail.replace("\r", "").replace(String.valueOf((char) 160), " ") + "\n";
				testCaseEmail = testCaseEmail.trim();
			}
		}
		this.fTestCaseEmail = testCaseEmail;
	}
	
	public void setUseSubjectIssueKey( String value ) {
		fUseSubjectIssueKey = value.equals("on");
	}
	
	public void setKeyMatchMany( String value ) {
		fKeyMatchMany = value.equals("on");
	}

	public void setFieldMatchMany(String value) {
		fFieldMatchMany = value.equals("on");
	}
	
	public void setFieldName( String fieldName ) {
		fFieldName = getNulled( fieldName );
	}
	
	public void setSearchIn( String value ) {
		// Writes the same field as setSearchInSubject, so either parameter name sets the subject
		// search flag.
		fSearchInSubject = value.equals("on");
	}
	
	public void setQuotedSubject( String value ) {
		fQuotedSubject = value.equals("on");
	}
	
	public void setQuotedBody( String value ) {
		fQuotedBody = value.equals("on");
	}
	
	public void setApplyOn( String value ) {
		// valueOf rejects names that are not APPLY_ON constants; null or blank input keeps the
		// createAndcomment default.
		String str = getNulled(value);
		if( str != null ) {
			fApplyOn = APPLY_ON.valueOf(str);
		}
	}

	public void setRequireValueMatch(String value) {
		fRequireValueMatch = value.equals("on");
	}

	public void setContentRegexp(String regexp) {
		fContentRegexp = getNulled(regexp);
	}

	public void setExpectedValue( String value ) {
		fExpectedValue = getNulled(value);
		if( fExpectedValue != null ) {
			// Carriage returns are stripped so a value typed with \r\n line endings can equal the
			// match CSV computed from the test case, which holds only \n line breaks.
			fExpectedValue = fExpectedValue.replace("\r", "");
		}
	}
	
	public void setUseElection( String value ) {
		fUseElection = value.equals("on");
	}

	public void setExpectedMatchValue(String expectedMatchValue) {
		fExpectedMatchValue = getNulled(expectedMatchValue);
	}
	
	public String quoteContent( String content ) {
		// Character 160 is turned into a plain space before EMHStringUtils quotes the newlines for
		// display.
		return EMHStringUtils.quoteNewlines(content.replace(String.valueOf((char) 160), " "));
	}
	
	public List<RegexpProcConfigBean> sortRegexpConfigs( List<RegexpProcConfigBean> tosort ) {
		// Sorts the list in place by ascending ID, with null entries first, and returns the same
		// list. Null lists and lists of zero or one entry are returned untouched.
		if( tosort != null && tosort.size() > 1 ) {
			tosort.sort(new Comparator<RegexpProcConfigBean>() {
				@Override
				public int compare(RegexpProcConfigBean o1, RegexpProcConfigBean o2) {
					if( o1 == null && o2 == null ) {
						return 0;
					}
					if( o1 == null ) {
						return -1;
					}
					if( o2 == null ) {
						return +1;
					}
					return Integer.compare(o1.getId(), o2.getId());
				}
			});
		}
		return tosort;
	} 
	
	public List<CustomField> getAllCustomFields() {
		return fCustomFieldManager.getCustomFieldObjects();
	}
	
	public void setIssueAssociationCfId( String cfId ) {
		fIssueAssociationCfId = getNulled(cfId);
	}
	
	public void setName( String name ) {
		// Trims the name but keeps an empty result, unlike the getNulled setters; the input must
		// not be null.
		fName = name.trim();
	}
	
	public int getTotalMappingAdvisories() {
		// Counts the advisories the advice manager reports for the loaded profile bean.
		return fAdviceManager.getTotalAdvisories(fProfileBean);
	}
	
	public int getProjectMappingsCount() {
		// Returns zero when the configuration has no project mapping list at all.
		int result = 0;
		List<ProjectMappingItemBean> projectMappings = this.fProfileBean.getConfiguration().getProjectMappings();
		if( projectMappings != null ) {
			result = projectMappings.size();
		}
		return result;
	}
}
