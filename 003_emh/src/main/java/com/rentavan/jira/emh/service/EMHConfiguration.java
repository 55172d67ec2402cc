/*
 * Builds a mail handler's settings once, in the constructor, from a map of service parameters and
 * the JIRA application properties. The parameters must name a properties file under configFile.
 * Its entries are loaded first and the service parameters are laid over them, and the merged map
 * is then read by a fixed sequence of extract steps into typed fields: flags, comma-split lists,
 * integer limits, aliases and per-project defaults. Getters return those fields as stored, while a
 * few methods read JIRA options live or search the merged map on demand for custom-field,
 * workflow-field and field-processor settings. The version string is cached in a static field that
 * every instance shares.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.bean.I18nBean;
import com.opensymphony.user.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

public class EMHConfiguration {

    private static final Logger LOG = Logger.getLogger(EMHConfiguration.class);
    private static final String JEMH_VERSION_FILENAME = "jemh-version.properties";
    private static final String JEMH_VERSION_KEY = "jemh.version";
    /**
     * Holds the marker "?" until getJemhVersion reads the version file; being static, one
     * successful read serves every instance in the class loader.
     */
    private static String gJemhVersion = "?";

    /**
     * The service parameters exactly as passed in; getParams returns this map, not the merged one,
     * so entries that came only from the config file are absent there.
     */
    private final Map<String, String> fPassedParams;
    private final ApplicationProperties fProps;

    public static final String KEY_PROJECT_AUTO_ASSIGN = "projectAutoAssign";
    public static final String KEY_EMAIL_FIELD_PROCESSOR_PACKAGE_LIST = "emailFieldProcessorPackageList";
    public static final String KEY_EMAIL_FIELD_PROCESSOR_PRIORITY_LOWER_LIMIT = "emailFieldProcessorPriorityLowerLimit";
    public static final String KEY_EMAIL_FIELD_PROCESSOR_PRIORITY_UPPER_LIMIT = "emailFieldProcessorPriorityUpperLimit";
    public static final String FALLBACK_DEFAULT_ISSUE_TYPE = "bug";
    public static final String KEY_DELETE_EMAIL = "deleteEmail";
    public static final String KEY_CC_ASSIGNEE = "ccAssignee";
    public static final String KEY_CATCHEMAIL = "catchEmail";
    public static final String KEY_CREATEUSERS = "createUsers";
    public static final String KEY_NOTIFYUSERS = "notifyUsers";
    public static final String KEY_NOTIFYUSERS_ON_ISSUE_CREATION = "notifyUsersOnIssueCreation";
    public static final String KEY_BULK = "bulk";
    public static final String AUTO_SUBMITTED = "Auto-Submitted";
    public static final String VALUE_BULK_VALUE_IGNORE = "ignore";
    public static final String VALUE_BULK_VALUE_FORWARD = "forward";
    public static final String VALUE_BULK_VALUE_DELETE = "delete";
    /**
     * The service parameter naming the properties file; without it
     * extractAndLoadEMHConfigurationFile throws and no setting is read at all.
     */
    public static final String KEY_EXTERNAL_PROPERTIES_FILE = "configFile";
    public static final String KEY_ALTERNATE_USERID_LOOKUP_CLASS_LIST = "alternateIDLookupClassList";
    public static final String KEY_EMAIL_DOMAIN_EQUIVALENCY = "domainEquivalency";
    public static final String KEY_DEBUG_PRINT_EMAIL = "debugPrintEmail";
    public static final String KEY_FORCE_USER_ID_CASE = "forceUserIdCase";
    public static final String KEY_FORCE_USER_ID_CASE_VALUE_TO_UPPER = "toUpper";
    public static final String KEY_FORCE_USER_ID_CASE_VALUE_TO_LOWER = "toLower";
    public static final String KEY_DEFAULT_ISSUE_TYPE = "defaultIssueType";
    public static final String KEY_DEFAULT_ISSUE_LINK_TYPE = "defaultIssueLinkType";
    public static final String KEY_DEFAULT_PRIORITY = "defaultPriority";
    public static final String KEY_DEFAULT_PROJECT = "defaultProject";
    public static final String KEY_DEFAULT_COMPONENT = "defaultComponent";
    public static final String FALLBACK_DEFAULT_DUE_DATE_FORMAT = "dd/MMM/yyyy";
    public static final String KEY_DEFAULT_REPORTER_USERNAME = "defaultReporterUsername";
    public static final String KEY_DEFAULT_REPORTER_OVERRIDES_DERIVED_REPORTER = "defaultReporterOverridesDerivedReporter";
    public static final String KEY_DEFAULT_DUE_DATE_FORMAT = "defaultDueDateFormat";
    public static final String KEY_DEFAULT_WORKLOG_SECURITY_ROLE = "defaultWorklogSecurityRole";
    public static final String KEY_DEFAULT_WORKLOG_SECURITY_GROUP = "defaultWorklogSecurityGroup";
    public static final String KEY_AUTO_JOIN_GROUP = "autoJoinGroup";
    public static final String KEY_CC_HANDLING = "ccHandling";
    public static final String KEY_CC_HANDLING_TARGET_CUSTOM_FIELD_NAME = "ccHandlingTargetCustomFieldName";
    public static final String KEY_CREATE_USERS_ID_FROM = "createUsersIDFrom";
    public static final String KEY_CREATE_USERS_FROM_EMAIL_DOMAIN_WHITELIST = "createUsersIDFromEmailDomainWhitelist";
    public static final String KEY_CREATE_USERS_FROM_EMAIL_BLACKLIST = "createUsersIDFromEmailBlacklist";
    public static final String VALUE_CREATE_USERS_ID_FROM_ALTERNATE_PROVIDER = "alternate";
    public static final String VALUE_CREATE_USERS_ID_FROM_NAME = "name";
    public static final String VALUE_CREATE_USERS_ID_FROM_FULL_EMAIL = "email";
    public static final String KEY_AUTO_FLUSH_OUTBOUND_MAIL_QUEUE = "autoFlushMailQueue";
    public static final String KEY_FOR_USER_IDS = "lowercaseUserids";
    public static final String KEY_BLACKLIST_SENDERS = "blacklistSenders";
    public static final String KEY_BLACKLIST_RECIPIENTS = "blacklistRecipients";
    public static final String KEY_WHITELIST_SENDERS = "whitelistSenders";
    public static final String KEY_GREYLIST_SENDERS = "greylistSenders";
    public static final String KEY_SILENTLY_DROP_BLACKLIST_MATCHES = "silentlyDropBlacklistMatches";
    public static final String KEY_SILENTLY_DROP_GREYLIST_SUBJECT_MATCHES = "silentlyDropGreylistSubjectMatches";
    public static final String KEY_GREYLIST_SENDERS_SUBJECT_REGEXPS = "greylistSendersSubjectRegexps";
    public static final String KEY_GREYLIST_RELATED_USER_EMAIL_BODY_REGEXPS = "greylistRelatedUserBodyRegexp";
    public static final String KEY_INDICATE_WHICH_HANDLER_PROCESSED_MAIL = "indicateWhichProcessorProcessedMail";
    public static final String KEY_STRIP_QUOTES = "stripQuotes";
    public static final String KEY_EAT_EMPTY_BODY_LINES_MAX = "eatEmptyBodyLinesMax";
    public static final String KEY_ASSIGN_NON_JIRA_USERS_ORIGINAL_EMAIL_ADDRESS_TO_CUSTOM_FIELD = "assignNonJiraUsersOriginalEmailAddressToCustomField";
    public static final String KEY_ASSIGN_JIRA_USERS_ORIGINAL_EMAIL_ADDRESS_TO_CUSTOM_FIELD = "assignJiraUsersOriginalEmailAddressToCustomField";
    public static final String KEY_USE_FIRST_WORD_ONLY_WORKFLOW_NAME_MATCH = "useFirstWordOnlyWorkflowNameMatch";
    public static final String KEY_USE_EMAIL_SENDER_FOR_SECURITY_CHECKS = "useEmailSenderForSecurityChecks";
    public static final String KEY_CUSTOM_EMAIL_FROM_ADDRESS = "customEmailFromAddress";
    public static final String KEY_CUSTOM_EMAIL_FROM_NAME = "customEmailFromName";
    /**
     * Custom-field defaults are keyed as this prefix plus the URL-encoded field name, so a field
     * named Due Date is looked up as defaultCF.Due+Date by getDefaultCustomFieldValue.
     */
    public static final String KEY_DEFAULT_CF_PREFIX = "defaultCF.";
    public static final String KEY_DEFAULT_WORKFLOW_FIELD_PREFIX = "defaultWorkflowField.";
    public static final String KEY_USE_GENERIC_EVENT_TYPE = "useGenericEventType";
    /**
     * Prefix for alias keys; extractAliases strips it, so alias.assignToMe is stored and looked up
     * as assignToMe.
     */
    public static final String KEY_ALIAS = "alias.";
    public static final String KEY_UPDATES_WITH_COMMENTS_ALWAYS_TRIGGER_COMMENT_EVENTS = "updatesWithCommentsAlwaysTriggerCommentEvent";
    public static final String KEY_JEMH_ADDRESSEE_REGEXPS = "jemhAddresseeRegexps";
    /**
     * Used with a trailing dot as the prefix that extractProjectDefaults matches, e.g.
     * projectDefault.PROJ.issueType.
     */
    public static final String KEY_PROJECT_DEFAULT = "projectDefault";

    /**
     * String values expected for the ccHandling key; extractCCParams stores the raw configured
     * string without comparing it to these.
     */
    public static class KEY_CC_HANDLING_VALUES {

        public static final String TO_WATCHER = "toWatcher";
        public static final String TO_CUSTOM_FIELD = "toCustomField";
    }

    /**
     * Attribute names that may follow a project key in projectDefault keys; nothing in this class
     * reads this constant.
     */
    public static final class PROJECT_DEFAULT_KEYS {

        public static final String EMAIL_SENDER_DOMAIN_MATCHES = "domainMatches";
    }

    /**
     * Boxed Boolean initialised to false, so isUseFirstWordOnlyWorkflowNameMatch never returns
     * null even when the key is absent.
     */
    private Boolean useFirstWordOnlyWorkflowNameMatch = false;
    private String[] fEmailFieldProcessorClassList;
    private String[] fEquivalentDomains;
    private boolean fDebugPrintEmail = false;
    private String fDefaultReporterUserName;
    private boolean fDefaultReporterOverridesDerivedReporter = false;
    private String fAssignNonJiraUsersOriginalEmailAddressToCustomField = null;
    private String fAssignJiraUsersOriginalEmailAddressToCustomField = null;
    /**
     * Set together with fNotifyUsers in extractUserCreationParams; see there for how their
     * defaults differ depending on whether createUsers is present.
     */
    private boolean fCreateUsers;
    private boolean fNotifyUsers;
    private String fNotifyUsersOnIssueCreation;
    /**
     * The four values documented for notifyUsersOnIssueCreation; extractMiscParams stores the
     * configured string without checking it against this list.
     */
    public static final String[] NOTIFY_USERS_ON_ISSUE_CREATION_VALUES = new String[]{"none", "nonjira", "jira", "all"};
    private String fDefaultProject;
    private String fDefaultPriority;
    private String fDefaultComponent;
    private String fDefaultIssueType = null;
    /**
     * Starts as relates and changes only when defaultIssueLinkType is configured.
     */
    private String fDefaultIssueLinkType = "relates";
    private String fDefaultDueDateFormat = null;
    private boolean fProjectAutoAssign = false;
    private String fForceUserIdCase = null;
    private String fCatchEmailAddress = null;
    private String fAutoJoinGroup = null;
    private String fCCHandling = null;
    private String fCCHandlingTargetCustomFieldName = null;
    // dueDateFormat is a JEMH property not a JIRA property
    private String fDueDateFormat = "dd/MMM/yyyy";

    /**
     * One of the VALUE_CREATE_USERS_ID_FROM_* strings is expected here; the raw value is stored as
     * given.
     */
    private String fCreateUsersIDFrom;
    private String[] fCreateUsersIDFromEmailDomainWhitelist;
    private String[] fCreateUsersIDFromEmailBlacklist;

    private String[] fAlternateUserIDLookupClassList;
    private boolean fAutoFlushMailQueue;
    private String[] fWhitelistSenders;
    private String[] fBlacklistSenders;
    private String[] fBlacklistRecipients;
    private String[] fGreylistSenders;
    private boolean fSilentlyDropBlacklistMatches = true;    // by default, never send notifications to such blacklisted addresses.
    private boolean fSilentlyDropGreylistSubjectMatches = true;	// by default, never send notifications to greylisted subjects addresses.
    private String[] fGreylistSendersSubjectRegexps;
    private String fGreylistRelatedUserEmailBodyRegexp = null;
    /**
     * Read in extractWhiteGreyBlackListingParams; false unless deleteEmail is exactly true,
     * ignoring case.
     */
    private boolean fDeleteMailAfterProcessing;
    private boolean fIndicateWhichHandlerProcessedMail;
    private String[] fEmailFieldProcessorPackageList;
    private int fEmailFieldProcessorPriorityUpperLimit = Integer.MAX_VALUE;        // by default assume not set, implying no upper limit check.
    private int fEmailFieldProcessorPriorityLowerLimit = 0;        // by default start executing all processors from priority 0
    private boolean fStripQuotes;
    private String fBulk;
    private int fEatEmptyBodyLinesMax = 0;    // DEFAULT to NOT eating any empty (i.e. quoted email parts that have been stripped!)
    private boolean fUseEmailSenderForSecurityChecks = false;
    private String fCustomEmailFromAddress = null;
    private String fCustomEmailFromName = null;
    private String fBodyRegexp;
    /**
     * Created on the first getJiraDurationUtils call and reused by every later call.
     */
    private JiraDurationUtils fJiraDurationUtils = null;
    private String fDefaultWorklogSecurityRole = null;
    private String fDefaultWorklogSecurityGroup = null;
    /**
     * Config-file entries overlaid with the service parameters; stays null if loading throws,
     * because the constructor's catch skips every extract step after it.
     */
    private Map<String, String> fMergedParams = null;
    private boolean fIsUseGenericEventEnabled;
    /**
     * Maps an alias name, without its prefix, to either a String or a String[] produced by
     * splitting the value on '='.
     */
    private final Map<String, Object> fAliases = new HashMap<String, Object>();
    private boolean fUpdatesWithCommentsAlwaysTriggerUpdateEvents = false;
    private String[] fJemhAddresseeRegexps = null;
    /**
     * Maps each project key to a Properties holding that project's default attributes; filled only
     * by extractProjectDefaults.
     */
    private final Map<String, Properties> fProjectDefaults = new HashMap<String, Properties>();

    /**
     * Order matters: the merged map must exist before any extract step, and extractDefaults must
     * run before extractUserCreationParams, because the latter reads fDefaultReporterUserName when
     * choosing which warning to log.
     */
    public EMHConfiguration(Map<String, String> params, ApplicationProperties props) {
        fPassedParams = params;
        fProps = props;
        try {
            fMergedParams = extractAndLoadEMHConfigurationFile(fPassedParams);
            extractFieldProcessorParams(fMergedParams);
            extractProjectParams(fMergedParams);
            extractAlternateIDLookupParams(fMergedParams);
            extractDefaults(fMergedParams);
            extractUserCreationParams(fMergedParams);
            extractCCParams(fMergedParams);
            extractDebugParams(fMergedParams);
            extractWhiteGreyBlackListingParams(fMergedParams);
            extractMiscParams(fMergedParams);
            extractAliases(fMergedParams);
            extractProjectDefaults(fMergedParams);
        } catch (Exception e) {
            LOG.warn("problem loading config info: " + e.getLocalizedMessage());
        }
    }

    /*
     *  projectDefault.<project key>.<default key> = value
     *  eg.
     *  projectDefault.PROJ.issueType = Bug
     *  projectDefault.PROJ.assignee = someuser
     */
    private void extractProjectDefaults(final Map<String, String> mergedParams) {
        // Walks every merged key, so project defaults may come from either the config file or the
        // service parameters.
        Iterator iterator = mergedParams.keySet().iterator();
        while (iterator.hasNext()) {
            String aKey = (String) iterator.next();
            // Example: projectDefault.PROJ.issueType=Bug gives the remainder PROJ.issueType, which
            // splits into [PROJ, issueType], so Bug is stored under issueType in PROJ's
            // Properties.
            if (aKey.startsWith(KEY_PROJECT_DEFAULT + ".")) {
                String remainder = aKey.substring(KEY_PROJECT_DEFAULT.length() + 1);
                String[] splitter = remainder.split("\\.");
                // A key like projectDefault.PROJ has only one segment and is skipped; extra
                // segments, as in projectDefault.PROJ.a.b, are dropped and the value is stored
                // under a.
                if (splitter.length < 2) {
                    LOG.warn("Ignoring project default key without attribute: " + aKey);
                    continue;
                }
                String projectKey = splitter[0];
                String attribute = splitter[1];
                // A project's Properties is created the first time its key is seen and reused by
                // its later keys; two keys that reduce to the same attribute leave whichever the
                // map iterates last.
                Properties p = fProjectDefaults.get(projectKey);
                if (p == null) {
                    p = new Properties();
                    fProjectDefaults.put(projectKey, p);
                }
                String val = mergedParams.get(aKey);
                p.put(attribute, val);
                LOG.info("Stored project [" + projectKey + "] default attribute [" + attribute + "] : " + val);
            }
        }

    }

    private void extractFieldProcessorParams(final Map<String, String> params) {
        if (params.containsKey(KEY_EMAIL_FIELD_PROCESSOR_PACKAGE_LIST)) {
            // Splits on bare commas without trimming, so "a, b" yields "a" and " b"; every
            // comma-split list in this class behaves the same way.
            fEmailFieldProcessorPackageList = params.get(KEY_EMAIL_FIELD_PROCESSOR_PACKAGE_LIST).split(",");
        }
        if (params.containsKey(KEY_EMAIL_FIELD_PROCESSOR_PRIORITY_LOWER_LIMIT)) {
            try {
                fEmailFieldProcessorPriorityLowerLimit = Integer.parseInt(params.get(KEY_EMAIL_FIELD_PROCESSOR_PRIORITY_LOWER_LIMIT));
            } catch (NumberFormatException nfe) {
                LOG.warn(KEY_EMAIL_FIELD_PROCESSOR_PRIORITY_LOWER_LIMIT + " - Expected numeric value, got: " + params.get(KEY_EMAIL_FIELD_PROCESSOR_PRIORITY_LOWER_LIMIT));
            }
        } else {
            // An absent key means processors run from priority 0.
            fEmailFieldProcessorPriorityLowerLimit = 0;
        }
        if (params.containsKey(KEY_EMAIL_FIELD_PROCESSOR_PRIORITY_UPPER_LIMIT)) {
            try {
                fEmailFieldProcessorPriorityUpperLimit = Integer.parseInt(params.get(KEY_EMAIL_FIELD_PROCESSOR_PRIORITY_UPPER_LIMIT));
            } catch (NumberFormatException nfe) {
                // On a non-numeric value the upper limit stays at its initializer
                // Integer.MAX_VALUE, i.e. no upper bound.
                LOG.warn(KEY_EMAIL_FIELD_PROCESSOR_PRIORITY_UPPER_LIMIT + " - Expected numeric value, got: " + params.get(KEY_EMAIL_FIELD_PROCESSOR_PRIORITY_UPPER_LIMIT));
            }
        } else {
            fEmailFieldProcessorPriorityUpperLimit = Integer.MAX_VALUE;
        }
    }

    /*
     * Parameters which don't fit into a specific category
     */
    private void extractMiscParams(final Map<String, String> params) {
        if (params.containsKey(KEY_BULK)) {
            fBulk = params.get(KEY_BULK);
        }
        // Read under a literal key that has no KEY_ constant; it fills fDueDateFormat, separate
        // from defaultDueDateFormat, which extractDefaults handles.
        if (params.containsKey("dueDateFormat")) {
            fDueDateFormat = params.get("dueDateFormat");
        }
        if (params.containsKey(KEY_AUTO_FLUSH_OUTBOUND_MAIL_QUEUE)) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1" and
            // every other string give false.
            fAutoFlushMailQueue = Boolean.parseBoolean(params.get(KEY_AUTO_FLUSH_OUTBOUND_MAIL_QUEUE));
        }
        if (params.containsKey(KEY_STRIP_QUOTES)) {
            fStripQuotes = Boolean.parseBoolean(params.get(KEY_STRIP_QUOTES));
        }
        if (params.containsKey(KEY_NOTIFYUSERS_ON_ISSUE_CREATION)) {
            fNotifyUsersOnIssueCreation = params.get(KEY_NOTIFYUSERS_ON_ISSUE_CREATION);
        }
        if (params.containsKey(KEY_ASSIGN_NON_JIRA_USERS_ORIGINAL_EMAIL_ADDRESS_TO_CUSTOM_FIELD)) {
            fAssignNonJiraUsersOriginalEmailAddressToCustomField = params.get(KEY_ASSIGN_NON_JIRA_USERS_ORIGINAL_EMAIL_ADDRESS_TO_CUSTOM_FIELD);
        }
        if (params.containsKey(KEY_ASSIGN_JIRA_USERS_ORIGINAL_EMAIL_ADDRESS_TO_CUSTOM_FIELD)) {
            fAssignJiraUsersOriginalEmailAddressToCustomField = params.get(KEY_ASSIGN_JIRA_USERS_ORIGINAL_EMAIL_ADDRESS_TO_CUSTOM_FIELD);
        }
        if (params.containsKey(KEY_USE_FIRST_WORD_ONLY_WORKFLOW_NAME_MATCH)) {
            useFirstWordOnlyWorkflowNameMatch = Boolean.parseBoolean(params.get(KEY_USE_FIRST_WORD_ONLY_WORKFLOW_NAME_MATCH));
        }
        if (params.containsKey(KEY_CATCHEMAIL)) {
            fCatchEmailAddress = params.get(KEY_CATCHEMAIL);
        }
        if (params.containsKey(KEY_EAT_EMPTY_BODY_LINES_MAX)) {
            // A non-numeric value throws NumberFormatException out of this method; the constructor
            // catches it and extractAliases and extractProjectDefaults then never run.
            fEatEmptyBodyLinesMax = Integer.parseInt(params.get(KEY_EAT_EMPTY_BODY_LINES_MAX));
        }
        if (params.containsKey(KEY_USE_EMAIL_SENDER_FOR_SECURITY_CHECKS)) {
            fUseEmailSenderForSecurityChecks = Boolean.parseBoolean(params.get(KEY_USE_EMAIL_SENDER_FOR_SECURITY_CHECKS));
        }

        if (params.containsKey(KEY_CUSTOM_EMAIL_FROM_ADDRESS)) {
            fCustomEmailFromAddress = params.get(KEY_CUSTOM_EMAIL_FROM_ADDRESS);
        }

        if (params.containsKey(KEY_CUSTOM_EMAIL_FROM_NAME)) {
            fCustomEmailFromName = params.get(KEY_CUSTOM_EMAIL_FROM_NAME);
        }

        if (params.containsKey(KEY_USE_GENERIC_EVENT_TYPE)) {
            fIsUseGenericEventEnabled = Boolean.parseBoolean(params.get(KEY_USE_GENERIC_EVENT_TYPE));
        }

        if (params.containsKey(KEY_UPDATES_WITH_COMMENTS_ALWAYS_TRIGGER_COMMENT_EVENTS)) {
            fUpdatesWithCommentsAlwaysTriggerUpdateEvents = Boolean.parseBoolean(params.get(KEY_UPDATES_WITH_COMMENTS_ALWAYS_TRIGGER_COMMENT_EVENTS));
        }

        if (params.containsKey(KEY_JEMH_ADDRESSEE_REGEXPS)) {
            // Each comma-separated piece is stored as a separate string; nothing here compiles or
            // validates them as regular expressions.
            fJemhAddresseeRegexps = params.get(KEY_JEMH_ADDRESSEE_REGEXPS).split(",");
        }
    }

    /*
     * CC handling parameters
     */
    private void extractCCParams(final Map<String, String> params) {
        if (params.containsKey(KEY_CC_HANDLING)) {
            fCCHandling = params.get(KEY_CC_HANDLING);
        }
        if (params.containsKey(KEY_CC_HANDLING_TARGET_CUSTOM_FIELD_NAME)) {
            fCCHandlingTargetCustomFieldName = params.get(KEY_CC_HANDLING_TARGET_CUSTOM_FIELD_NAME);
        }
    }

    /*
     * Domain equivalencies and alternate user id lookup classes, both comma separated
     */
    private void extractAlternateIDLookupParams(final Map<String, String> params) {
        // Both lists are stored as comma-split arrays and stay null when their key is absent.
        if (params.containsKey(KEY_EMAIL_DOMAIN_EQUIVALENCY)) {
            fEquivalentDomains = params.get(KEY_EMAIL_DOMAIN_EQUIVALENCY).split(",");
        }
        if (params.containsKey(KEY_ALTERNATE_USERID_LOOKUP_CLASS_LIST)) {
            fAlternateUserIDLookupClassList = params.get(KEY_ALTERNATE_USERID_LOOKUP_CLASS_LIST).split(",");
        }
    }

    private void extractProjectParams(final Map<String, String> params) {
        // Project auto assignment?
        if (params.containsKey(KEY_PROJECT_AUTO_ASSIGN)) {
            final String val = params.get(KEY_PROJECT_AUTO_ASSIGN);
            try {
                // Any value other than "true", ignoring case, sets auto-assignment to false;
                // parseBoolean itself does not throw.
                fProjectAutoAssign = Boolean.parseBoolean(val);
            } catch (final NumberFormatException fe) {
                LOG.error("Unable process '" + KEY_PROJECT_AUTO_ASSIGN + "' value: " + val);
            }
        }
    }

    /* parse parameter for aliases.
     * Format is:
     * "alias." prefix then alias name = value ...
     * A value containing "=" is stored split into an array.
     * eg.
     * alias.assignToMe = $AssignToCurrentUser
     * alias.closeResolution = Cant Reproduce
	*/
    private void extractAliases(final Map<String, String> mergedParams) {
        // Scans every merged key, so aliases may be defined in either the config file or the
        // service parameters.
        final Iterator<String> iterator = mergedParams.keySet().iterator();
        while (iterator.hasNext()) {
            final String aKey = iterator.next();
            if (aKey.startsWith(KEY_ALIAS)) {
                // Strips only the prefix: alias.closeResolution becomes closeResolution.
                final String actualKey = aKey.substring(KEY_ALIAS.length(), aKey.length());
                final String fullValue = mergedParams.get(aKey);
                final String[] values = fullValue.split("=");
                // String.split drops trailing empty strings, so "a=" yields one element and is
                // stored as the full string "a=", while "a=b" is stored as the array [a, b] and
                // "=b" as ["", b].
                if (values.length == 1) {
                    fAliases.put(actualKey, fullValue);
                } else {
                    fAliases.put(actualKey, (Object) values);
                }
            }
        }
    }

    private void extractUserCreationParams(final Map<String, String> params) {

        if (params.containsKey(KEY_CREATE_USERS_ID_FROM)) {
            fCreateUsersIDFrom = params.get(KEY_CREATE_USERS_ID_FROM);
        }
        if (params.containsKey(KEY_FORCE_USER_ID_CASE)) {
            // Matching is case-insensitive but the stored value is normalised to the constant,
            // e.g. TOLOWER becomes toLower; any other value leaves the field null.
            final String val = params.get(KEY_FORCE_USER_ID_CASE);
            if (val.equalsIgnoreCase(KEY_FORCE_USER_ID_CASE_VALUE_TO_LOWER)) {
                fForceUserIdCase = KEY_FORCE_USER_ID_CASE_VALUE_TO_LOWER;
            } else {
                if (val.equalsIgnoreCase(KEY_FORCE_USER_ID_CASE_VALUE_TO_UPPER)) {
                    fForceUserIdCase = KEY_FORCE_USER_ID_CASE_VALUE_TO_UPPER;
                }
            }
        }
        if (params.containsKey(KEY_AUTO_JOIN_GROUP)) {
            fAutoJoinGroup = params.get(KEY_AUTO_JOIN_GROUP);
        }

        // notifyUsers and the domain whitelist and email blacklist are read only when createUsers
        // is present; if it is absent, the else branch forces createUsers false and notifyUsers
        // true.
        if (params.containsKey(KEY_CREATEUSERS)) {
            fCreateUsers = Boolean.parseBoolean(params.get(KEY_CREATEUSERS));
            if (fCreateUsers) {
                // These branches only log; neither fCreateUsers nor fDefaultReporterUserName is
                // changed here, so both remain set for the code that reads them.
                if (fDefaultReporterUserName != null) {
                    if (isExternalUserManagementEnabled()) {
                        LOG.warn("Default Reporter Username set to '" + fDefaultReporterUserName + "', " + KEY_CREATEUSERS + " is set to true and external user management is enabled.");
                        LOG.warn("Ignoring the createUsers flag. Using the default Reporter username '" + fDefaultReporterUserName + "'.");
                    } else {
                        LOG.warn("Default Reporter Username set to '" + fDefaultReporterUserName + "' and " + KEY_CREATEUSERS + " is set to true.");
                        LOG.warn("Ignoring the Default Reporter Username, users will be created if they do not exist.");
                    }
                } else {
                    if (isExternalUserManagementEnabled()) {
                        LOG.warn("createUsers is set to true, but external user managment is enabled.  Users will NOT be created.");
                    }
                }
            }
            // If createUsers is present but notifyUsers is absent, fNotifyUsers keeps the boolean
            // default false, unlike the true it gets when createUsers is absent.
            if (params.containsKey(KEY_NOTIFYUSERS)) {
                fNotifyUsers = Boolean.parseBoolean(params.get(KEY_NOTIFYUSERS));
            }
            if (params.containsKey(KEY_CREATE_USERS_FROM_EMAIL_DOMAIN_WHITELIST)) {
                fCreateUsersIDFromEmailDomainWhitelist = params.get(KEY_CREATE_USERS_FROM_EMAIL_DOMAIN_WHITELIST).split(",");
            }

            if (params.containsKey(KEY_CREATE_USERS_FROM_EMAIL_BLACKLIST)) {
                fCreateUsersIDFromEmailBlacklist = params.get(KEY_CREATE_USERS_FROM_EMAIL_BLACKLIST).split(",");
            }

        } else {
            fCreateUsers = false;
            fNotifyUsers = true;    // always notify rather than stay silent about missing users!  Default value.
        }
    }

    private void extractDefaults(final Map<String, String> params) {
        // Each default is stored as the raw configured string, stays null when absent, and is not
        // checked against JIRA here.
        if (params.containsKey(KEY_DEFAULT_PROJECT)) {
            fDefaultProject = params.get(KEY_DEFAULT_PROJECT);
        }
        if (params.containsKey(KEY_DEFAULT_COMPONENT)) {
            fDefaultComponent = params.get(KEY_DEFAULT_COMPONENT);
        }
        if (params.containsKey(KEY_DEFAULT_PRIORITY)) {
            fDefaultPriority = params.get(KEY_DEFAULT_PRIORITY);
        }
        if (params.containsKey(KEY_DEFAULT_ISSUE_TYPE)) {
            fDefaultIssueType = params.get(KEY_DEFAULT_ISSUE_TYPE);
        }
        if (params.containsKey(KEY_DEFAULT_ISSUE_LINK_TYPE)) {
            fDefaultIssueLinkType = params.get(KEY_DEFAULT_ISSUE_LINK_TYPE);
        }
        if (params.containsKey(KEY_DEFAULT_REPORTER_USERNAME)) {
            fDefaultReporterUserName = params.get(KEY_DEFAULT_REPORTER_USERNAME);
        }
        if (params.containsKey(KEY_DEFAULT_REPORTER_OVERRIDES_DERIVED_REPORTER)) {
            fDefaultReporterOverridesDerivedReporter = Boolean.parseBoolean(params.get(KEY_DEFAULT_REPORTER_OVERRIDES_DERIVED_REPORTER));
        }
        // Without an explicit format, uses JIRA's jira.lf.date.dmy setting, falling back to the
        // default-backed text for the same key when the stored value is null.
        if (params.containsKey(KEY_DEFAULT_DUE_DATE_FORMAT)) {
            fDefaultDueDateFormat = params.get(KEY_DEFAULT_DUE_DATE_FORMAT);
        } else {
            fDefaultDueDateFormat = fProps.getString("jira.lf.date.dmy");
            if (fDefaultDueDateFormat == null) {
                // Not set, so use the default
                fDefaultDueDateFormat = fProps.getDefaultBackedText("jira.lf.date.dmy");
            }
        }
        /* default security role */
        if (params.containsKey(KEY_DEFAULT_WORKLOG_SECURITY_ROLE)) {
            fDefaultWorklogSecurityRole = params.get(KEY_DEFAULT_WORKLOG_SECURITY_ROLE);
        }

        /* default security group */
        if (params.containsKey(KEY_DEFAULT_WORKLOG_SECURITY_GROUP)) {
            fDefaultWorklogSecurityGroup = params.get(KEY_DEFAULT_WORKLOG_SECURITY_GROUP);
        }


    }

    private Map<String, String> extractAndLoadEMHConfigurationFile(final Map<String, String> params) {
        // Builds a new map, so the passed parameters are never modified and getParams still
        // returns only the service values.
        final Map<String, String> mergedProps = new HashMap<String, String>();

        if (params.containsKey(KEY_EXTERNAL_PROPERTIES_FILE)) {
            final String filename = params.get(KEY_EXTERNAL_PROPERTIES_FILE);
            InputStream is = null;
            // Only a name starting with the platform separator, such as /opt/jemh.properties on
            // Unix, is opened as a file; any other name is looked up as a classpath resource.
            if (filename.startsWith("" + File.separatorChar)) {
                final File f = new File(filename);
                if (f.exists()) {
                    LOG.info("An absolute config file was specified (and it exists): " + filename);
                    try {
                        is = new FileInputStream(f);
                    } catch (final FileNotFoundException e) {
                        // Reached only if the file disappears between exists() and opening; the
                        // stream stays null, which leads to the error log further down.
                        e.printStackTrace();
                    }
                } else {
                    LOG.error("An absolute config file was specified (but it doesn't exist): " + filename);
                }
            } else {
                is = this.getClass().getClassLoader().getResourceAsStream(filename);
                // Three lookups run in order: the class's own loader, the same loader with a
                // WEB-INF/classes/ prefix, then the thread's context loader; the first non-null
                // stream wins.
                LOG.info("EMH property file loaded through standard getClass.getClassloader: " + (is != null));
                if (is == null) {
                    LOG.info("attempt-1: resource load workaround, prefixing resource with WEB-INF/classes");
                    is = this.getClass().getClassLoader().getResourceAsStream("WEB-INF/classes/" + filename);
                    LOG.info("attempt-1 workaround successful: " + (is != null));
                }
                if (is == null) {
                    LOG.info("attempt-2: resource load workaround, thread.currentThread.getContextClassLoader");
                    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    is = loader.getResourceAsStream(filename);
                    LOG.info("attempt-2 workaround successful: " + (is != null));
                }
            }
            if (is != null) {
                final Properties p = new Properties();
                try {
                    // Properties.load reads key=value text in ISO 8859-1; every loaded entry is
                    // copied into the merged map as a String.
                    p.load(is);
                    final Iterator<?> iterator = p.keySet().iterator();
                    while (iterator.hasNext()) {
                        final String aKey = (String) iterator.next();
                        mergedProps.put(aKey, (String) p.get(aKey));
                    }
                } catch (final IOException e) {
                    // A read failure keeps whatever entries were copied before it and still goes
                    // on to merge the service parameters.
                    LOG.fatal("Failed to load config file: " + params.get(KEY_EXTERNAL_PROPERTIES_FILE));
                    e.printStackTrace();
                } finally {
                    try {
                        // Runs after both success and failure, so the stream is closed either way;
                        // a close failure is only logged.
                        is.close();
                    } catch (final IOException e) {
                        LOG.warn("Failed to close config file: " + filename);
                    }
                }
            } else {
                // file not found, only the service params will be used
                LOG.error("Unable to open Message Handler properties file, contents will be ignored: " + filename);
            }

            // ensure that those params which have been set explicitly in the service definition are included again, e.g. last wins over props file.
            final Iterator<String> iterator = params.keySet().iterator();
            // Example: deleteEmail=true in the file and deleteEmail=false in the service gives
            // false; a key present only in the file survives unchanged.
            while (iterator.hasNext()) {
                final String aKey = iterator.next();
                mergedProps.put(aKey, params.get(aKey));
            }
            return mergedProps;
        } else {
            // Without configFile nothing is merged; the exception is caught by the constructor,
            // leaving fMergedParams null and every field at its initial value.
            final String msg = "What? no " + KEY_EXTERNAL_PROPERTIES_FILE + "=somefile.properties set in the Service?  This is probably an ommision and is probably not going to work, look for stacks soon.";
            LOG.fatal(msg);
            throw new IllegalStateException(msg);
        }
    }

    private void extractDebugParams(final Map<String, String> params) {
        // Both debug flags stay false unless their keys are exactly true, ignoring case.
        if (params.containsKey(KEY_DEBUG_PRINT_EMAIL)) {
            final String paramVal = params.get(KEY_DEBUG_PRINT_EMAIL);
            fDebugPrintEmail = Boolean.parseBoolean(paramVal);
        }
        if (params.containsKey(KEY_INDICATE_WHICH_HANDLER_PROCESSED_MAIL)) {
            final String paramVal = params.get(KEY_INDICATE_WHICH_HANDLER_PROCESSED_MAIL);
            fIndicateWhichHandlerProcessedMail = Boolean.parseBoolean(paramVal);
        }
    }

    private void extractWhiteGreyBlackListingParams(final Map<String, String> params) {
        // The sender and recipient lists stay null when their keys are absent, so callers must
        // handle a null array as well as an empty one.
        if (params.containsKey(KEY_DELETE_EMAIL)) {
            fDeleteMailAfterProcessing = Boolean.parseBoolean(params.get(KEY_DELETE_EMAIL));
        }
        if (params.containsKey(KEY_WHITELIST_SENDERS)) {
            fWhitelistSenders = params.get(KEY_WHITELIST_SENDERS).split(",");
        }
        if (params.containsKey(KEY_BLACKLIST_SENDERS)) {
            fBlacklistSenders = params.get(KEY_BLACKLIST_SENDERS).split(",");
        }
        if (params.containsKey(KEY_BLACKLIST_RECIPIENTS)) {
            fBlacklistRecipients = params.get(KEY_BLACKLIST_RECIPIENTS).split(",");
        }
        if (params.containsKey(KEY_GREYLIST_SENDERS)) {
            fGreylistSenders = params.get(KEY_GREYLIST_SENDERS).split(",");
        }
        if (params.containsKey(KEY_SILENTLY_DROP_BLACKLIST_MATCHES)) {
            fSilentlyDropBlacklistMatches = Boolean.parseBoolean(params.get(KEY_SILENTLY_DROP_BLACKLIST_MATCHES));
        }
        if (params.containsKey(KEY_SILENTLY_DROP_GREYLIST_SUBJECT_MATCHES)) {
            fSilentlyDropGreylistSubjectMatches = Boolean.parseBoolean(params.get(KEY_SILENTLY_DROP_GREYLIST_SUBJECT_MATCHES));
        }
        if (params.containsKey(KEY_GREYLIST_SENDERS_SUBJECT_REGEXPS)) {
            fGreylistSendersSubjectRegexps = params.get(KEY_GREYLIST_SENDERS_SUBJECT_REGEXPS).split(",");
        }
        if (params.containsKey(KEY_GREYLIST_RELATED_USER_EMAIL_BODY_REGEXPS)) {
            fGreylistRelatedUserEmailBodyRegexp = params.get(KEY_GREYLIST_RELATED_USER_EMAIL_BODY_REGEXPS);
        }
    }

    /*
     * Check whether we need to let JIRA create user accounts
     */
    public boolean isExternalUserManagementEnabled() {
        // Called from extractUserCreationParams during construction, which works because the
        // constructor assigns fProps before loading any settings.
        boolean extUserMgmt = false;
        try {
            extUserMgmt = fProps.getOption("jira.option.user.externalmanagement");
        } catch (final Exception e) {
            // any failure reading the option is treated as external user management disabled
        }
        return extUserMgmt;
    }

    public boolean isUnassignableIssuesEnabled() {
        // Reads the JIRA option on every call rather than caching it, so a change in JIRA's
        // settings is seen without rebuilding this object; isAllowUnassignedIssues reads the same
        // option.
        return fProps.getOption("jira.option.allowunassigned");
    }

    public boolean isIssueWatchingEnabled() {
        // Like the other option checks below, a live read of a single boolean application option.
        return fProps.getOption("jira.option.watching");
    }

    public boolean isIssueVotingEnabled() {
        return fProps.getOption("jira.option.voting");
    }

    public boolean isIssueAttachmentsEnabled() {
        return fProps.getOption("jira.option.allowattachments");
    }

    public boolean isIssueLinkingEnabled() {
        return fProps.getOption("jira.option.issuelinking");
    }

    public boolean isAllowUnassignedIssues() {
        return fProps.getOption("jira.option.allowunassigned");
    }

    public String getDefaultSystemPriority() {
        // Returns the id of JIRA's configured default priority, falling back to the middle of the
        // priority list when none is configured.
        final ConstantsManager constantsManager = ManagerFactory.getConstantsManager();
        GenericValue defaultPriority = constantsManager.getDefaultPriority();
        if (defaultPriority == null) {
            LOG.error("Default priority was null. Using the 'middle' priority.");
            final Collection priorities = constantsManager.getPriorities();
            // With 5 priorities times is ceil(2.5) = 3, so the loop ends on the third; with 4 it
            // is 2, the second.
            final int times = (int) Math.ceil(priorities.size() / 2.0);
            final Iterator<GenericValue> priorityIt = priorities.iterator();
            for (int i = 0; i < times; i++) {
                defaultPriority = priorityIt.next();
            }
        }
        // Still null here only when no default is set and the priority list is empty, since times
        // is then 0 and the loop never assigns.
        if (defaultPriority == null) {
            throw new RuntimeException("Default priority not found");
        }
        // Returns the priority's id field, not its display name.
        return defaultPriority.getString("id");
    }

    /**
     * @return the params
     */
    public Map<String, String> getParams() {
        return fPassedParams;
    }

    /**
     * @return the props
     */
    public ApplicationProperties getProps() {
        return fProps;
    }

    /**
     * @return the emailFieldProcessorClassList
     */
    public String[] getEmailFieldProcessorClassList() {
        return fEmailFieldProcessorClassList;
    }

    public boolean isDebugPrintEmail() {
        return fDebugPrintEmail;
    }

    /**
     * @return the equivalentDomains
     */
    public String[] getEquivalentDomains() {
        return fEquivalentDomains;
    }

    /**
     * @return the defaultReporterUserName
     */
    public String getDefaultReporterUserName() {
        return fDefaultReporterUserName;
    }

    /**
     * @return the createUsers
     */
    public boolean isCreateUsers() {
        return fCreateUsers;
    }

    public boolean isNotifyUsers() {
        return fNotifyUsers;
    }

    /**
     * @return the defaultProject
     */
    public String getDefaultProject() {
        // Raw configured project value, or null when defaultProject is absent.
        return fDefaultProject;
    }

    /**
     * @return the defaultPriority
     */
    public String getDefaultPriority() {
        return fDefaultPriority;
    }

    /**
     * @return the defaultComponent
     */
    public String getDefaultComponent() {
        return fDefaultComponent;
    }

    /**
     * @return the defaultIssueType
     */
    public String getDefaultIssueType() {
        // Null unless defaultIssueType is configured; FALLBACK_DEFAULT_ISSUE_TYPE is not applied
        // in this getter.
        return fDefaultIssueType;
    }

    public String getDefaultIssueLinkType() {
        return fDefaultIssueLinkType;
    }

    public boolean isProjectAutoAssign() {
        return fProjectAutoAssign;
    }

    public String getForceUserIdCase() {
        // One of toLower, toUpper or null, as normalised by extractUserCreationParams.
        return fForceUserIdCase;
    }

    public String getAutoJoinGroup() {
        return fAutoJoinGroup;
    }

    public String getCCHandling() {
        // Raw ccHandling string, expected to match one of the KEY_CC_HANDLING_VALUES constants;
        // null when absent.
        return fCCHandling;
    }

    public String getDueDateFormat() {
        // dd/MMM/yyyy unless the dueDateFormat key is set; distinct from getDefaultDueDateFormat.
        return fDueDateFormat;
    }

    public String getCreateUsersIDFrom() {
        return fCreateUsersIDFrom;
    }

    public String[] getAlternateUserIDLookupClassList() {
        // Comma-split class names, or null when the key is absent.
        return fAlternateUserIDLookupClassList;
    }

    public boolean isAutoFlushMailQueue() {
        return fAutoFlushMailQueue;
    }

    public String[] getWhitelistSenders() {
        return fWhitelistSenders;
    }

    public String[] getBlacklistSenders() {
        return fBlacklistSenders;
    }

    public boolean isSilentlyDropBlacklistMatches() {
        // True by default, so blacklist matches are dropped silently unless the key says
        // otherwise.
        return fSilentlyDropBlacklistMatches;
    }

    public boolean isSilentlyDropGreylistSubjectMatches() {
        return fSilentlyDropGreylistSubjectMatches;
    }


    public String[] getGreylistSendersSubjectRegexps() {
        return fGreylistSendersSubjectRegexps;
    }

    public String getGreylistRelatedUserEmailBodyRegexp() {
        return fGreylistRelatedUserEmailBodyRegexp;
    }

    public boolean isDeleteMailAfterProcessing() {
        return fDeleteMailAfterProcessing;
    }

    public String[] getGreylistSenders() {
        return fGreylistSenders;
    }

    public boolean isIndicateWhichHandlerProcessedMail() {
        return fIndicateWhichHandlerProcessedMail;
    }

    public String[] getEmailFieldProcessorPackageList() {
        // Comma-split package names, or null when the key is absent.
        return fEmailFieldProcessorPackageList;
    }

    public int getEmailFieldProcessorPriorityLowerLimit() {
        // Together with the upper limit this bounds processor priorities; the defaults 0 and
        // Integer.MAX_VALUE impose no restriction above zero.
        return fEmailFieldProcessorPriorityLowerLimit;
    }

    public boolean isStripQuotes() {
        return fStripQuotes;
    }

    public int getEmailFieldProcessorPriorityUpperLimit() {
        return fEmailFieldProcessorPriorityUpperLimit;
    }

    public String getBulk() {
        // Raw bulk value; nothing here checks it against the ignore, forward or delete constants.
        return fBulk;
    }

    /**
     * Protected, unlike the other list getters, so only subclasses and classes in this package can
     * read the recipient blacklist.
     */
    protected String[] getBlacklistRecipients() {
        return fBlacklistRecipients;
    }

    public String[] getCreateUsersIDFromEmailDomainWhitelist() {
        return fCreateUsersIDFromEmailDomainWhitelist;
    }

    public String[] getCreateUsersIDFromEmailBlacklist() {
        return fCreateUsersIDFromEmailBlacklist;
    }

    public String getDefaultDueDateFormat() {
        // Null only if neither defaultDueDateFormat nor either JIRA lookup supplies a value, or if
        // construction failed before extractDefaults ran.
        return fDefaultDueDateFormat;
    }

    public String getApplicationProperty(final String key) {
        // Uses the default-backed lookup, so a key not set in JIRA's stored properties falls back
        // to JIRA's shipped default.
        return fProps.getDefaultBackedString(key);
    }

    public String getNotifyUsersOnIssueCreation() {
        return fNotifyUsersOnIssueCreation;
    }

    public String getBodyRegexp() {
        return fBodyRegexp;
    }

    public String getAssignNonJiraUsersOriginalEmailAddressToCustomField() {
        return fAssignNonJiraUsersOriginalEmailAddressToCustomField;
    }

    public String getAssignJiraUsersOriginalEmailAddressToCustomField() {
        return fAssignJiraUsersOriginalEmailAddressToCustomField;
    }

    public String getCCHandlingTargetCustomFieldName() {
        return fCCHandlingTargetCustomFieldName;
    }

    /**
     * @return the jiraDurationUtils
     */
    public JiraDurationUtils getJiraDurationUtils(final JiraAuthenticationContext jac, final TimeTrackingConfiguration ttf) {
        // The arguments are used only on the first call; later calls return the cached instance
        // even when different context or configuration objects are passed.
        if (fJiraDurationUtils == null) {
            fJiraDurationUtils = new JiraDurationUtils(fProps, jac, ttf);
        }
        return fJiraDurationUtils;
    }

    public boolean isCommentLevelVisibilityForGroupsEnabled() {
        // Live read of JIRA's option for group-level comment visibility.
        return fProps.getOption("jira.comment.level.visibility.groups");
    }

    public String getDefaultWorklogSecurityRole() {
        return fDefaultWorklogSecurityRole;
    }

    public String getDefaultWorklogSecurityGroup() {
        return fDefaultWorklogSecurityGroup;
    }

    public String getCatchEmailAddress() {
        return fCatchEmailAddress;
    }

    public Boolean isUseFirstWordOnlyWorkflowNameMatch() {
        // Returns the boxed field, initialised to false, so it is never null.
        return useFirstWordOnlyWorkflowNameMatch;
    }

    public boolean isDefaultReporterOverridesDerivedReporter() {
        return fDefaultReporterOverridesDerivedReporter;
    }

    public int getEatEmptyBodyLinesMax() {
        // 0 unless eatEmptyBodyLinesMax is configured as a number.
        return fEatEmptyBodyLinesMax;
    }

    public boolean isUseEmailSenderForSecurityChecks() {
        return fUseEmailSenderForSecurityChecks;
    }

    public String getCustomEmailFromAddress() {
        return fCustomEmailFromAddress;
    }

    public String getCustomEmailFromName() {
        return fCustomEmailFromName;
    }

    /*
     * Because we use URL encoding..we need to encode the custom field to find the key for the entry
     */
    public String getDefaultCustomFieldValue(String customFieldName) {
        // Returns null for a null name or when no defaultCF entry exists for the encoded name.
        String ret = null;

        if (customFieldName != null) {
            try {
                // URLEncoder turns spaces into + and escapes other reserved characters, so the
                // field Due Date is searched as defaultCF.Due+Date and the configured key must be
                // written in that encoded form.
                final String encodedStr = URLEncoder.encode(customFieldName, "UTF-8");
                final String searchStr = KEY_DEFAULT_CF_PREFIX + encodedStr;
                ret = fMergedParams.get(searchStr);
            } catch (final UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java runtime must support, so this branch is not
                // expected to run.
                e.printStackTrace();
            }
        }

        return ret;

    }

    public I18nHelper getI18Bean(User remoteUser) {
        // Builds a helper in the user's locale, or without a user a default one that also loads
        // the web action bundle; both then add the handler's own bundle.
        I18nBean i18nBean = null;
        LOG.info("Creating i18nBean for " + (remoteUser != null ? remoteUser.getName() : null));
        if (remoteUser != null) {
            i18nBean = new I18nBean(remoteUser);
        } else {
            i18nBean = new I18nBean();
            i18nBean.addResourceBundle(JiraWebActionSupport.class.getName());
        }
        // Added in both cases so the handler's own message keys resolve whether or not a user was
        // given.
        i18nBean.addResourceBundle(EMHIssueHandler.class.getName());
        LOG.info("Returning i18nBean: " + (i18nBean != null ? i18nBean : "null..."));
        return i18nBean;
    }

    public boolean isUseGenericEventEnabled() {
        return fIsUseGenericEventEnabled;
    }

    public String getDefaultWorkflowFieldValue(String fieldId) {
        // Same lookup as getDefaultCustomFieldValue under the defaultWorkflowField. prefix; a
        // field id such as resolution encodes to itself and is searched as
        // defaultWorkflowField.resolution.
        String ret = null;

        if (fieldId != null) {
            try {
                final String encodedStr = URLEncoder.encode(fieldId, "UTF-8");
                final String searchStr = KEY_DEFAULT_WORKFLOW_FIELD_PREFIX + encodedStr;
                ret = fMergedParams.get(searchStr);
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public String getJemhVersion() {
        // The "?" marker means not yet loaded; once a value is stored, the file is never read
        // again by any instance.
        if (gJemhVersion.equals("?")) {
            try {
                final Properties p = new Properties();
                // The try-with-resources block closes the stream after loading, even when load
                // throws.
                try (InputStream vis = getClass().getClassLoader().getResourceAsStream(JEMH_VERSION_FILENAME)) {
                    p.load(vis);
                }
                gJemhVersion = p.getProperty(JEMH_VERSION_KEY);
            } catch (final IOException ioe) {
                LOG.error("Unable to get JEMH Version from version file: " + JEMH_VERSION_FILENAME);
            }
        }
        return gJemhVersion;
    }

    public Object getAlias(String key) {
        // Returns null for an unknown alias, otherwise a String or, when the value contained '=',
        // a String[]; callers must check which type they got.
        return fAliases.get(key);
    }

    public boolean isUpdateWithCommentsAlwaysToTriggerUpdateEvents() {
        return fUpdatesWithCommentsAlwaysTriggerUpdateEvents;
    }

    public String[] getJemhAddresseeRegexps() {
        return fJemhAddresseeRegexps;
    }

    /*
     * pull out the set of parameters which relate to a particular field processor
     * and return them as a properties object.
     * Return null if no config found.
     */
    public Properties getFieldProcessorConfig(final String fpId) {
        // The trailing dot keeps one processor's id from matching another that merely starts with
        // it.
        final String MATCH_STR = fpId + ".";
        Properties p = new Properties();
        final Iterator<String> iterator = fMergedParams.keySet().iterator();
        while (iterator.hasNext()) {
            final String aKey = iterator.next();
            final int idx = aKey.indexOf(MATCH_STR);
            // indexOf == 0 is a prefix test: for fpId abc, abc.level matches but xabc.level and
            // abcd.level do not; matched keys are stored with the prefix still attached.
            if (idx == 0) {
                p.put(aKey, fMergedParams.get(aKey));
            }
        }
        // An empty result becomes null, so callers test for null rather than for an empty
        // Properties.
        if (p.size() == 0) {
            p = null;
        }
        return p;
    }

    public Map<String, Properties> getProjectDefaults() {
        // Returns the internal map itself, so changes made by a caller are seen by this instance
        // and by later callers.
        return fProjectDefaults;
    }

}
