/*
 * Builds a mail-handler configuration from a properties file named by the "configFile" service
 * parameter, overlaid with the service parameters themselves, and exposes each setting through
 * getters. The constructor merges the two sources once, then runs the extract steps over the
 * merged map, each copying recognised keys into fields that otherwise keep their declared
 * defaults. The order of those steps matters: extractDefaults sets the default reporter before
 * extractUserCreationParams reads it. Several getters skip the stored settings and query Jira's
 * ApplicationProperties or ConstantsManager on each call, so they reflect live system options.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.JiraDurationUtils;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHSystemConfigHelper;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.CatchAddressBean;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;

import org.apache.log4j.Logger;

/**
 * Settings are fixed at construction and never re-read; any later change to the properties file or
 * service parameters needs a new instance.
 */
public class DefaultFileBasedConfigImpl extends com.rentavan.jira.emh.service.DefaultConfigAdapter {

    private static final Logger LOG = Logger.getLogger(DefaultFileBasedConfigImpl.class);
    
    /**
     * The raw service parameters as passed in, returned by getParams; settings read from the file
     * are not in this map.
     */
    private final Map<String, String> fPassedParams;
    private final ApplicationProperties fProps;
    
    private boolean fDebugPrintEmail = false;

    private String fDefaultReporterUserName;
    private boolean fDefaultReporterOverridesDerivedReporter = false;
    private String fAssignNonJiraUsersOriginalEmailAddressToCustomField = null;
    private String fAssignJiraUsersOriginalEmailAddressToCustomField = null;
    private boolean fCreateUsers;
    private boolean fNotifyUsers;
    private String fDefaultIssueLinkType = "relates";
    private String fDefaultSummary = null;
    
    private String[] fDefaultDateFormats = null;
    
    private boolean fProjectAutoAssign = false;
    private String fForceUserIdCase = null;
    private String fDefaultAutoJoinGroup = null;
    private String fCCHandling = null;
    private String fCCHandlingJiraUsersCustomFieldName = null;
    private String fCCHandlingNonJiraUsersCustomFieldName = null;
    private String fCreateUsersIDFrom;
    private boolean fIndicateWhichHandlerProcessedMail;
    private boolean fStripQuotes;
    private String fBulkHandlingAction;
    private int fEatEmptyBodyLinesMax = 0;
    private boolean fUseEmailSenderForSecurityChecks = false;
    private String fCustomEmailFromAddress = null;
    private String fCustomEmailFromName = null;
    /**
     * File properties overlaid by the passed parameters; kept after construction so
     * getDefaultCustomFieldValue can look up defaultCF.* keys on demand.
     */
    private Map<String, String> fMergedParams = null;
    private boolean fIsUseGenericEventEnabled;
    private boolean fUpdatesWithCommentsAlwaysTriggerUpdateEvents = false;
    private boolean fStrictJiraPermissions = true;
    private boolean fEnableAutomaticIssueAssignee = false;
    private int fDefaultIssueCommentLimit = 50;
	/**
	 * Holds 1048576 unless the defaultIssueCommentSizeLimitKb key supplies a number.
	 */
	private int fDefaultIssueCommentSizeLimitKb = 1024*1024;
	/**
	 * Only "forward" or "reject" are ever stored here; any other configured value leaves
	 * "forward".
	 */
	private String fIssueCommentLimitExceededAction = "forward";
	private boolean fIsIndicateSourcedByEmailHeader = false;
	private IJEMHSystemConfigHelper fConfigHelper;    
    private String[] fEnabledFieldProcessors = null;
    private IJEMHMessageMetaData fMessageMetaData;
    
    public DefaultFileBasedConfigImpl(final IJEMHActiveObjectService aos, final IJEMHTemplateManager tm,
                                      final IJEMHSystemConfigHelper configHelper, final Map<String, String> params,
                                      final ApplicationProperties props)
    {
        fPassedParams = params;
        fProps = props;
        
        fConfigHelper = configHelper;
        // The helper receives the raw parameters, not the merged map built below.
        fConfigHelper.setParams(params);
        
        try {
            // When no configFile key is present this is null, so the first extract call throws and
            // the catch below logs it, leaving every field at its declared default.
            fMergedParams = initEMHConfiguration(fPassedParams);
            //the merged params are passed into the sub methods, not the underlying passed params...
            extractProjectParams(fMergedParams);
            extractDefaults(fMergedParams);
            extractUserCreationParams(fMergedParams );
            extractCCParams( fMergedParams );
            extractDebugParams(fMergedParams);
            extractMiscParams(fMergedParams);                            
        } catch (final Exception e) {
            // Only the message is logged, not the stack trace, and construction still succeeds
            // with a partly filled configuration.
            LOG.warn("problem loading config info: " + e.getLocalizedMessage());
        }
    }
    
    /**
     * Intentionally a no-op: parameters are taken once through the constructor.
     */
    public final void setParams(final Map<String, String> params) {
        //unsupported here, file instead... 
    }
    
    private Map<String, String> initEMHConfiguration(final Map<String, String> params) {
        Map<String, String> mergedConfig =  null;
        
        // The file name is the only parameter read before merging; without it no file is loaded
        // and null is returned.
        final String configFile = params.get("configFile");
        if(params.get("configFile") != null){
            LOG.info("Loading JEMH Configuration file : "+ configFile);
            mergedConfig = extractAndLoadEMHConfigurationFile(params);
        }
        if(mergedConfig == null) {
        	LOG.error("No valid configuration found.");
        }
        
        return mergedConfig;
    }
    
    private Map<String, String> extractAndLoadEMHConfigurationFile(final Map<String, String> params) {
        final Map<String, String> mergedProps = new HashMap<String, String>();
        
        // A null parameter map yields an empty merged map rather than null.
        if (params == null)  {
        	LOG.info("No service context params found (might be servlet init...)");
            return mergedProps;
        }         
        
        // Throws IllegalStateException when configFile is absent, after logging at fatal level.
        if (!params.containsKey("configFile" )) {
            final String msg = "What? no configFile=somefile.properties set in the Service?  This is probably an ommision and is probably not going to work, look for stacks soon.";
            LOG.fatal(msg);
            throw new IllegalStateException(msg);
        } else {
            final String filename = params.get("configFile");
            // The resource is searched three ways in turn: this class's loader with the plain
            // name, the same loader with a WEB-INF/classes/ prefix, then the thread context loader
            // with the plain name.
            InputStream is = DefaultFileBasedConfigImpl.this.getClass().getClassLoader().getResourceAsStream(filename);
            LOG.debug("EMH property file loaded through standard getClass.getClassloader: " + (is != null));
            
            if (is == null) {
                // a workaround to allow loading of resources from a plugin's classpath (eg WEB-INF/classes)
            	LOG.debug("attempt-1: resource load workaround, prefixing resource with WEB-INF/classes");
                is = DefaultFileBasedConfigImpl.this.getClass().getClassLoader().getResourceAsStream("WEB-INF/classes/" + filename);
                LOG.debug("attempt-1 workaround successful: " + (is != null));
            }
            if (is == null) {
                // Tries to extract the classloader via thread.currentthread
            	LOG.debug("attempt-2: resource load workaround, thread.currentThread.getContextClassLoader");
                final ClassLoader loader = Thread.currentThread().getContextClassLoader();
                is = loader.getResourceAsStream(filename);
                LOG.debug("attempt-2 workaround successful: " + (is != null));            	
            }
            
            // If no lookup finds the file its contents are skipped and only the passed parameters
            // make up the merged map.
            if (is != null) {
                extractConfigFileProperties(params, mergedProps, is);
            } else {
                LOG.error("Unable to open Message Handler properties file, contents will be ignored: " + 
                		filename );
            }
            
            // Passed parameters are copied last so they override file entries with the same key;
            // for example, createUsers=false in the file and createUsers=true in the service gives
            // true.
            for (final String aKey : params.keySet()) {
                mergedProps.put(aKey, params.get(aKey));
            }
        }
        
        return mergedProps;        
    }
    
    /**
     * Copies every key and value from the stream into mergedProps, casting both to String; a read
     * failure is logged as fatal and leaves mergedProps with whatever was copied before it.
     */
    private void extractConfigFileProperties(final Map<String, String> params, final Map<String, String> mergedProps, final InputStream is) {
        final Properties p = new Properties();
        try {
            p.load(is);
            is.close();
            for ( final Object o: p.keySet()) {
                final String aKey = (String) o; 
                mergedProps.put(aKey, (String) p.get(aKey));
            }
        } catch (final IOException e) {
            LOG.fatal("Failed to load config file: " + params.get("configFile") , e);
        }
    }
    
    /**
     * Boolean settings use Boolean.parseBoolean, so only "true" in any case gives true and every
     * other value, including a typo, gives false.
     */
    private void extractMiscParams(final Map<String, String> params) {
        if (params.containsKey("bulkHandlingAction")) {
            fBulkHandlingAction = params.get("bulkHandlingAction");
        }
        
        if (params.containsKey("stripQuotes")) {
            fStripQuotes = Boolean.parseBoolean(params.get("stripQuotes")); 
        }
        
        if (params.containsKey("assignNonJiraUsersOriginalEmailAddressToCustomField")) {
            fAssignNonJiraUsersOriginalEmailAddressToCustomField = params.get("assignNonJiraUsersOriginalEmailAddressToCustomField");
        }

        if (params.containsKey("assignJiraUsersOriginalEmailAddressToCustomField")) {
            fAssignJiraUsersOriginalEmailAddressToCustomField = params.get("assignJiraUsersOriginalEmailAddressToCustomField");
        }
        if (params.containsKey("eatEmptyBodyLinesMax")) {
            final String oStr = params.get("eatEmptyBodyLinesMax");
            // Integer.parseInt accepts only a plain decimal number; " 3" or "three" throws and
            // aborts the remaining extract steps.
            fEatEmptyBodyLinesMax = Integer.parseInt(oStr);
        }
        
        if (params.containsKey("useEmailSenderForSecurityChecks")) {
            fUseEmailSenderForSecurityChecks = Boolean.parseBoolean(params.get("useEmailSenderForSecurityChecks"));
        }
        
        if (params.containsKey("customEmailFromAddress")) {
            fCustomEmailFromAddress = params.get("customEmailFromAddress");
        }
        
        if(params.containsKey("customEmailFromName")){
            fCustomEmailFromName = params.get("customEmailFromName");
        }
        
        if(params.containsKey("useGenericEventType")){
            fIsUseGenericEventEnabled = Boolean.parseBoolean(params.get("useGenericEventType"));
        }
        
        // The key updatesWithCommentsAlwaysTriggerCommentEvent feeds the field read by
        // isUpdateWithCommentsAlwaysToTriggerUpdateEvents.
        if (params.containsKey("updatesWithCommentsAlwaysTriggerCommentEvent")) {
            fUpdatesWithCommentsAlwaysTriggerUpdateEvents = Boolean.parseBoolean(params.get("updatesWithCommentsAlwaysTriggerCommentEvent"));
        }
        
        if (params.containsKey("strictJiraPermissions")) {
            // Defaults to true, so this key is only needed to switch strict permissions off.
            fStrictJiraPermissions = Boolean.parseBoolean(params.get("strictJiraPermissions"));
        }
        
        if (params.containsKey("enableAutomaticIssueAssignee")) {
            fEnableAutomaticIssueAssignee = Boolean.parseBoolean(params.get("enableAutomaticIssueAssignee"));
        }
        if (params.containsKey("indicateSourcedByEmailHeader")) {
            fIsIndicateSourcedByEmailHeader = Boolean.parseBoolean(params.get("indicateSourcedByEmailHeader"));
        }
    }
    
    /**
     * All three values are stored as raw strings; getCCHandling splits the first one when asked.
     */
    private void extractCCParams(final Map<String, String> params) {
        if (params.containsKey("ccHandling")) {
            fCCHandling = params.get("ccHandling");
        }
        
        if (params.containsKey("ccHandlingJiraUsersTargetCustomFieldName")) {
            fCCHandlingJiraUsersCustomFieldName = params.get("ccHandlingJiraUsersTargetCustomFieldName");
        }
        
        if (params.containsKey("ccHandlingNonJiraUsersTargetCustomFieldName")) {
            fCCHandlingNonJiraUsersCustomFieldName = params.get("ccHandlingNonJiraUsersTargetCustomFieldName");
        }
    }
    
    private void extractProjectParams(final Map<String, String> params) {       
        if (params.containsKey("projectAutoAssign")) {
            final String val = params.get("projectAutoAssign");
            try {
                fProjectAutoAssign = Boolean.parseBoolean(val);
            } catch (final NumberFormatException fe) {
                LOG.error("Unable process 'projectAutoAssign' value: " + val);
            }
        }
    }
    
    private void extractUserCreationParams(final Map<String, String> params) {        
        if (params.containsKey("createUsersIDFrom"))
        {
            fCreateUsersIDFrom = params.get("createUsersIDFrom");
        }
        if (params.containsKey("forceUserIdCase"))
        {
            final String val = params.get("forceUserIdCase");
            // Matching ignores case but the stored value is the canonical spelling, e.g. "TOLOWER"
            // becomes "toLower"; any other value leaves the field null.
            if (val.equalsIgnoreCase("toLower"))
            {
                fForceUserIdCase = "toLower";
            } else if (val.equalsIgnoreCase("toUpper"))
            {
                fForceUserIdCase = "toUpper";
            }
        }
        if (params.containsKey("defaultAutoJoinGroup"))
        {
            fDefaultAutoJoinGroup = params.get("defaultAutoJoinGroup");
        }
        // Without a createUsers key users are not created and notification defaults to on; with
        // the key present, notification stays false unless notifyUsers is also set.
        if (!params.containsKey("createUsers")) {
            fCreateUsers = false;
            fNotifyUsers = true;
        } else {
            createConfigUsers(params);
        }
    }
    
	/**
	 * Sets fCreateUsers and fNotifyUsers; the remaining branches only log how the flags combine
	 * with the default reporter and external user management, and change no field.
	 */
	private void createConfigUsers(final Map<String, String> params) {
		fCreateUsers = Boolean.parseBoolean(params.get("createUsers"));
        if (fCreateUsers) {
            // fDefaultReporterUserName is already filled here because extractDefaults runs before
            // extractUserCreationParams in the constructor.
            if (fDefaultReporterUserName != null) {
                if (isExternalUserManagementEnabled()) {
                    LOG.warn("Default Reporter Username set to '" + fDefaultReporterUserName + "', " + 
                        "createUsers" + " is set to true and external user management is enabled.");
                    LOG.warn("Ignoring the createUsers flag. Using the default Reporter username '" + 
                        fDefaultReporterUserName + "'.");
                }
                else {
                    LOG.warn("Default Reporter Username set to '" + fDefaultReporterUserName + "' and " + 
                        "createUsers" + " is set to true.");
                    LOG.warn("Ignoring the Default Reporter Username, users will be created if they do not exist.");
                }
            }
            else if (isExternalUserManagementEnabled()) {
                LOG.warn("createUsers is set to true, but external user managment is enabled.  Users will NOT be created.");
            }
        }
        if (params.containsKey("notifyUsers")) {
            fNotifyUsers = Boolean.parseBoolean(params.get("notifyUsers"));
        }
    }

    private void extractDefaults(final Map<String, String> params) {
        if (params.containsKey("defaultIssueLinkType")) {
            fDefaultIssueLinkType = params.get("defaultIssueLinkType");
        }
        if (params.containsKey("defaultReporterUsername")) {
            fDefaultReporterUserName = params.get("defaultReporterUsername");
        }
        
        if (params.containsKey("defaultReporterOverridesDerivedReporter")) {
            fDefaultReporterOverridesDerivedReporter = Boolean.parseBoolean(params.get("defaultReporterOverridesDerivedReporter"));
        }

        // The date format comes from defaultDueDateFormat if given, otherwise from Jira's
        // jira.lf.date.dmy property, falling back to its default-backed text when that property is
        // null or empty; with no ApplicationProperties the field stays null.
        if (params.containsKey("defaultDueDateFormat")) {
            fDefaultDateFormats = new String[]{params.get("defaultDueDateFormat")};            
        } else if(fProps != null) {
            try {
                fDefaultDateFormats = new String[]{fProps.getString("jira.lf.date.dmy")};
                if (fDefaultDateFormats[0] == null || fDefaultDateFormats[0].isEmpty()) {
                    fDefaultDateFormats = new String[]{fProps.getDefaultBackedText("jira.lf.date.dmy")};
                }
            } catch (final Exception e) {
                // A failed lookup is logged at info level and leaves whatever array was assigned
                // before the failure.
                LOG.info(e);
            }
        }
        
        if (params.containsKey("defaultSummary")) {
            // Leading and trailing whitespace is removed, so "  New request " is stored as "New
            // request".
            fDefaultSummary = params.get("defaultSummary").trim();
        }
        if (params.containsKey("defaultIssueCommentLimit")) {
            // Overrides the default of 50.
            fDefaultIssueCommentLimit = Integer.parseInt(params.get("defaultIssueCommentLimit"));
        }
        if (params.containsKey("defaultIssueCommentSizeLimitKb")) {
            fDefaultIssueCommentSizeLimitKb = Integer.parseInt(params.get("defaultIssueCommentSizeLimitKb"));
        }
        if (params.containsKey("issueCommentLimitExceededAction")) {
            String val = params.get("issueCommentLimitExceededAction");
            if(val.equalsIgnoreCase("forward")){
            	fIssueCommentLimitExceededAction = "forward";
            } else if(val.equalsIgnoreCase("reject")) {
                fIssueCommentLimitExceededAction = "reject";
            }
        }
    }

    /**
     * Returns the same constant for every configuration; no key changes it.
     */
    public final String getDirectiveProcessingBehaviour() {
        return "createorcomment";
    }
    
    private void extractDebugParams(final Map<String, String> params) {
        if (params.containsKey("debugPrintEmail")) {
            final String paramVal = params.get("debugPrintEmail");
            fDebugPrintEmail = Boolean.parseBoolean(paramVal);
        }
        
        if (params.containsKey("indicateWhichProcessorProcessedMail")) {
            final String paramVal = params.get("indicateWhichProcessorProcessedMail");
            fIndicateWhichHandlerProcessedMail = Boolean.parseBoolean(paramVal);
        }
    }
    
    /**
     * Returns false when ApplicationProperties is missing or the option lookup throws, so callers
     * treat those cases as external management being off.
     */
    public final boolean isExternalUserManagementEnabled() {
        boolean extUserMgmt = false;
        if(fProps != null) {
            try {
                extUserMgmt = fProps.getOption("jira.option.user.externalmanagement");
            } catch (final Exception e) {
                LOG.info(e);
            }
        }
        return extUserMgmt;
    }
    
    /**
     * Reads the same Jira option as isAllowUnassignedIssues.
     */
    public final boolean isUnassignableIssuesEnabled() {
        return fProps.getOption("jira.option.allowunassigned");
    }

    /**
     * Each of these option getters returns false when ApplicationProperties is null, and otherwise
     * reads the option live on every call.
     */
    public final boolean isIssueWatchingEnabled() {
        return (fProps != null && fProps.getOption("jira.option.watching"));
    }

    public final boolean isIssueVotingEnabled() {
        return (fProps != null && fProps.getOption("jira.option.voting"));
    }

    public final boolean isIssueAttachmentsEnabled() {
        return (fProps != null && fProps.getOption("jira.option.allowattachments"));
    }
    
	public final boolean isIssueLinkingEnabled() {
        return (fProps != null && fProps.getOption("jira.option.issuelinking"));
    }

    public final boolean isAllowUnassignedIssues() {
        return (fProps != null && fProps.getOption("jira.option.allowunassigned"));
    }

    /**
     * Returns the id of Jira's default priority, or, when none is set, of the middle priority in
     * the manager's order; null only when no priority can be found.
     */
    public final String getDefaultSystemPriority() {

        String ret = null;

        ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();
        Priority defaultPriority = constantsManager.getDefaultPriority();

        if (defaultPriority == null) {

            LOG.error("Default priority was null. Using the 'middle' priority.");

            Collection<Priority> priorities = constantsManager.getPriorities();

            // The iterator is advanced ceil(n/2) times, so with 5 priorities it stops on the third
            // and with 4 on the second; with none the loop does not run and the priority stays
            // null.
            int times = (int) Math.ceil(priorities.size() / 2.00d);

            Iterator<Priority> priorityIt = priorities.iterator();
            for (int i = 0; i < times; i++) {
                defaultPriority = priorityIt.next();
            }
        }

        if (defaultPriority == null) {
            try {
                // The exception is thrown and caught on the spot only to be logged; the method
                // then returns null.
                throw new DefaultPriorityNotFoundException("Default Priority Not Found");
            } catch (final DefaultPriorityNotFoundException e) {
                LOG.info(e);
            }
        } else {
            ret = defaultPriority.getId();
        }

        return ret;
    }

    /**
     * Gives the raw service parameters, not the merged map, so file-only settings are not visible
     * through it.
     */
    public Map<String, String> getParams() {
        return fPassedParams;
    }

    public ApplicationProperties getApplicationProperties() {
        return fProps;
    }

    public final boolean isDebugPrintEmail() {
        return fDebugPrintEmail;
    }
    
    /**
     * Returns the configured defaultReporterUsername value as given, with no lookup or conversion.
     */
    public final String getDefaultReporterUserKey() {
        return fDefaultReporterUserName;
    }

    public final boolean isCreateUsers() {
        return (fCreateUsers);
    }
    
    public final boolean isNotifyUsers() {
        return fNotifyUsers;
    }

    public final String getDefaultIssueLinkType() {
        return fDefaultIssueLinkType;
    }

    public final boolean isProjectAutoAssign() {
        return fProjectAutoAssign;
    }

    public final String getForceUserIdCase() {
        return fForceUserIdCase;
    }
    
    /**
     * Wraps the single configured group in a one-element array, or returns null when none is
     * configured.
     */
    public final String[] getDefaultAutoJoinGroups() {
        if (fDefaultAutoJoinGroup != null) {
            return new String[] {fDefaultAutoJoinGroup};
        } 
        
        return null;
    }
    
    /**
     * Splits on bare commas with no trimming, so "watchers, customfield" yields "watchers" and "
     * customfield" with its leading space; returns null when ccHandling is unset.
     */
    public final String[] getCCHandling() {
        String[] data = null;
        if (fCCHandling != null) {
            data = fCCHandling.split(",");
        }
        return data;
    }

    public final String getCreateUsersIDFrom()
    {
        return fCreateUsersIDFrom;
    }
    
    public final boolean isIndicateWhichHandlerProcessedMail() {
        return fIndicateWhichHandlerProcessedMail;
    }

    public final String[] getEnabledFieldProcessors() {
        return fEnabledFieldProcessors == null ? null : fEnabledFieldProcessors;
    }

    public final boolean isStripQuotes() {
        return fStripQuotes;
    }

    public final String getBulkHandlingAction() {
        return fBulkHandlingAction;
    }
        
    /**
     * One-element array from extractDefaults, or null when neither the parameter nor
     * ApplicationProperties supplied a format.
     */
    public final String[] getDateFormats() {
        return fDefaultDateFormats;
    }

    /**
     * Delegates to Jira's default-backed lookup for any key, with no caching.
     */
    public final String getApplicationProperty(final String key) {
        return fProps.getDefaultBackedString(key);
    }
    
    public final String getAssignNonJiraUsersOriginalEmailAddressToCustomField() {
        return fAssignNonJiraUsersOriginalEmailAddressToCustomField;
    }
    
    public final String getAssignJiraUsersOriginalEmailAddressToCustomField() {
        return fAssignJiraUsersOriginalEmailAddressToCustomField;
    }
    
    public final String getCCHandlingJiraUsersCustomFieldName() {
        return fCCHandlingJiraUsersCustomFieldName;
    }
    
    public final String getCCHandlingNonJiraUsersCustomFieldName() {
        return fCCHandlingNonJiraUsersCustomFieldName;
    }
    
    /**
     * Delegates to the helper supplied at construction; the authentication context is passed
     * through unchanged.
     */
    public JiraDurationUtils getJiraDurationUtils(final JiraAuthenticationContext jac) {
        return fConfigHelper.getJiraDurationUtils(jac);
    }
    
    public final boolean isCommentLevelVisibilityForGroupsEnabled() {
    	return fProps.getOption("jira.comment.level.visibility.groups");
    }
    
    /**
     * Always an empty list; no catch addresses are read from the configuration.
     */
    public final List<CatchAddressBean> getCatchEmailAddresses() {
        return Collections.emptyList();    	
    }
    
    public final boolean isDefaultReporterOverridesDerivedReporter() {
        return fDefaultReporterOverridesDerivedReporter;
    }
    
    public final int getEatEmptyBodyLinesMax() {
        return fEatEmptyBodyLinesMax;
    }

    public final boolean isUseEmailSenderForSecurityChecks() {
        return fUseEmailSenderForSecurityChecks;
    }
    
    public final String getCustomEmailFromAddress() {
        return fCustomEmailFromAddress;
    }
    
    public final String getCustomEmailFromName() {
        return fCustomEmailFromName;
    }

    /**
     * Looks up "defaultCF." plus the URL-encoded custom field id in the merged map, returning null
     * when the field, the map or the key is missing.
     */
    public String getDefaultCustomFieldValue(final CustomField customFieldName, final boolean isCreating, final Message incomingMessage) {
        String ret = null;
        if (customFieldName != null)
        {
            try {
                String encodedStr = URLEncoder.encode(customFieldName.getId(), "UTF-8");
                // Only the first "+" from URL encoding becomes %20; an id "my field x" encodes to
                // "my+field+x" and is searched as "defaultCF.my%20field+x".
                encodedStr = encodedStr.replaceFirst("\\+", "%20");
                final String searchStr = "defaultCF." + encodedStr;
                // The isCreating flag and the message are not used in this lookup; the result
                // depends only on the field id.
                ret = fMergedParams == null ? null : fMergedParams.get(searchStr);
            } catch (final UnsupportedEncodingException e) {
                LOG.error("UnsupportedEncodingException : " + e.getLocalizedMessage(), e);
            }
        }
        return ret;
    }
    
    public final boolean isUseGenericEventEnabled() {
        return fIsUseGenericEventEnabled;
    }

    /**
     * Version and plugin key both come from the helper passed to the constructor.
     */
    public final String getJemhVersion() {
        return fConfigHelper.getJemhVersion();
    }
    
    public final String getJemhPluginKey() {
        return fConfigHelper.getJemhPluginKey();
    }

    public final boolean isUpdateWithCommentsAlwaysToTriggerUpdateEvents() {
        return fUpdatesWithCommentsAlwaysTriggerUpdateEvents;
    }

    public final String getDefaultSummary() {
        return fDefaultSummary;
    }
    
    public final boolean isEnableAutomaticIssueAssignee() {
        return fEnableAutomaticIssueAssignee;
    }
    
    public final int getDefaultIssueCommentLimit() {
    	return fDefaultIssueCommentLimit;
    }
    
    public final int getDefaultIssueCommentSizeLimitKb() {
    	return fDefaultIssueCommentSizeLimitKb;
    }
    
    public final String getIssueCommentLimitExceededAction() {
    	return fIssueCommentLimitExceededAction;
    }

    public final boolean isIndicateSourcedByEmailHeader() {
    	return fIsIndicateSourcedByEmailHeader;
    }
    
    /**
     * Both of these return true for every configuration; no key changes them.
     */
    public final boolean isHintOgramEnabled() {
		return true;
	}

    public final boolean isJemhSnapshot() {
		return true;
	}
    
    /**
     * Always prefers the plain-text body regardless of configuration.
     */
    public IJEMHDataTypes.ContentTypePreference getBodyFormatPreference() {
        return IJEMHDataTypes.ContentTypePreference.text;
    }

    public final boolean isColonSuffixMultilineDisabled() {
        return false;
    }
    
    public IJEMHMessageMetaData getMessageMetaData()
    {
    	// When no metadata is stored, a new MessageMetaDataImpl with every argument null is built
    	// on each call, so callers never receive null.
    	return fMessageMetaData == null ? new MessageMetaDataImpl(null, null, null, null, null, null, null, null) : fMessageMetaData;
    }

    @Override
    public IJEMHFPAuditEventEntiyDef.ProcessingOutcome initWith(Message message, IJEMHFPAuditEventEntiyDef auditEvent)
    {
        // Reports CAN_HANDLE for every message without inspecting it or the audit event.
        return IJEMHFPAuditEventEntiyDef.ProcessingOutcome.CAN_HANDLE;
    }

    @Override
    public Set<IJEMHFPAuditEventEntiyDef.ProcessingOutcome> getProcessOutcomesToIgnore()
    {
        // An empty set means no processing outcome is ignored.
        return Collections.emptySet();
    }
}
