package com.rentavan.jira.emh.service;

/**
 * Interface fields are always public, static and final. The explicit final static modifiers below
 * change nothing, and every constant here behaves the same way.
 */
public interface IJEMHDefinitions {

    /**
     * The string values, not the constant names, are the keys that are looked up. Renaming a
     * constant is harmless, but changing a value changes which key is read.
     */
    String KEY_PROJECT_AUTO_ASSIGN = "projectAutoAssign";

    // package of this interface, the default field processor package
    String DEFAULT_JEMH_FIELD_PROCESSOR_PACKAGE
            = IJEMHDefinitions.class.getPackage().getName();

    /**
     * A list of packages searched for field processors, alongside the default package named above.
     */
    String KEY_EMAIL_FIELD_PROCESSOR_PACKAGE_LIST = "emailFieldProcessorPackageList";
    /**
     * The lower and upper limits are read as a pair that bounds field processor priority.
     */
    String KEY_EMAIL_FIELD_PROCESSOR_PRIORITY_LOWER_LIMIT = "emailFieldProcessorPriorityLowerLimit";
    String KEY_EMAIL_FIELD_PROCESSOR_PRIORITY_UPPER_LIMIT = "emailFieldProcessorPriorityUpperLimit";

    /**
     * Issue type name used when no default issue type is configured.
     */
    String FALLBACK_DEFAULT_ISSUE_TYPE = "bug";

    final static String KEY_DELETE_EMAIL = "deleteEmail";
    final static String KEY_CC_ASSIGNEE = "ccAssignee";
    final static String KEY_CATCHEMAIL = "catchEmail";
    final static String KEY_CREATEUSERS = "createUsers";
    final static String KEY_NOTIFYUSERS = "notifyUsers";
    final static String KEY_NOTIFYUSERS_ON_ISSUE_CREATION = "notifyUsersOnIssueCreation";
    final static String KEY_BULK = "bulk";
    /**
     * Matches the name of the standard Auto-Submitted mail header.
     */
    final static String AUTO_SUBMITTED = "Auto-Submitted";
    /**
     * Allowed values for KEY_BULK. "forward" is also the value of
     * CommentLimitExceededActions.ACTION_FORWARD, but each belongs to a different key.
     */
    final static String VALUE_BULK_VALUE_IGNORE = "ignore";
    final static String VALUE_BULK_VALUE_FORWARD = "forward";
    final static String VALUE_BULK_VALUE_DELETE = "delete";
    final static String KEY_EXTERNAL_PROPERTIES_FILE = "configFile";
    final static String KEY_ENABLE_AUTOMATIC_ISSUE_ASSIGNEE = "enableAutomaticIssueAssignee";
    /**
     * The stored key reads "alternateIDLookupClassList", not the constant's wording.
     */
    final static String KEY_ALTERNATE_USERID_LOOKUP_CLASS_LIST = "alternateIDLookupClassList";
    final static String KEY_EMAIL_DOMAIN_EQUIVALENCY = "domainEquivalency";
    final static String KEY_DEBUG_PRINT_EMAIL = "debugPrintEmail";
    final static String KEY_FORCE_USER_ID_CASE = "forceUserIdCase";
    /**
     * Allowed values for KEY_FORCE_USER_ID_CASE.
     */
    final static String KEY_FORCE_USER_ID_CASE_VALUE_TO_UPPER = "toUpper";
    final static String KEY_FORCE_USER_ID_CASE_VALUE_TO_LOWER = "toLower";

    /**
     * Default issue type name
     */
    String KEY_DEFAULT_ISSUE_TYPE = "defaultIssueType";

    /**
     * Default issue link type
     */
    String KEY_DEFAULT_ISSUE_LINK_TYPE = "defaultIssueLinkType";

    /**
     * default priority name
     */
    String KEY_DEFAULT_PRIORITY = "defaultPriority";

    /**
     * Default project name
     */
    String KEY_DEFAULT_PROJECT = "defaultProject";

    /**
     * Default Component Name
     */
    String KEY_DEFAULT_COMPONENT = "defaultComponent";

    /**
     * Default Summary
     */
    String KEY_DEFAULT_SUMMARY = "defaultSummary";

    /**
     * Fallback Due Date Format
     */
    String FALLBACK_DEFAULT_DUE_DATE_FORMAT = "dd/MMM/yyyy";

    /**
     * name of user to be used as the default reporter when processing emails.
     */
    String KEY_DEFAULT_REPORTER_USERNAME = "defaultReporterUsername";

    /**
     * whether the default reporter overrides the reporter derived from the email.
     */
    String KEY_DEFAULT_REPORTER_OVERRIDES_DERIVED_REPORTER = "defaultReporterOverridesDerivedReporter";

    /**
     * Default Due Date Format
     */
    String KEY_DEFAULT_DUE_DATE_FORMAT = "defaultDueDateFormat";

    /**
     * default worklog security role
     */
    String KEY_DEFAULT_WORKLOG_SECURITY_ROLE = "defaultWorklogSecurityRole";

    /**
     * default worklog security group
     */
    String KEY_DEFAULT_WORKLOG_SECURITY_GROUP = "defaultWorklogSecurityGroup";

    /**
     * Default Comment Limit Value
     */
    String KEY_DEFAULT_ISSUE_COMMENT_LIMIT = "defaultIssueCommentLimit";

    /**
     * Default Comment Limit Size Value
     */
    String KEY_DEFAULT_ISSUE_COMMENT_SIZE_LIMIT_KB = "defaultIssueCommentSizeLimitKb";

    /**
     * Recognised limit handling options
     */
    public static class CommentLimitExceededActions {

        /**
         * Values for KEY_ISSUE_COMMENT_LIMIT_EXCEEDED_ACTION.
         */
        public static final String ACTION_FORWARD = "forward";
        public static final String ACTION_REJECT = "reject";

    }

    /**
     * Comment Limit Exceeded Behaviour
     */
    String KEY_ISSUE_COMMENT_LIMIT_EXCEEDED_ACTION = "issueCommentLimitExceededAction";

    /**
     * Simple directive processing options
     */
    static public class DirectiveProcessingOptions {

        /**
         * A value for KEY_DEFAULT_DIRECTIVE_PROCESSING_BEHAVIOUR.
         */
        public static final String ON_COMMENT = "oncomment";
    }
    String KEY_DEFAULT_DIRECTIVE_PROCESSING_BEHAVIOUR = "defaultDirectiveProcessingBehaviour";

    /**
     * Default Attachment Handling Behaviour
     */
    String KEY_DEFAULT_ATTACHMENTS_ENABLED = "defaultAttachmentsEnabled";

    String KEY_AUTO_JOIN_GROUP = "autoJoinGroup";

    String KEY_CC_HANDLING = "ccHandling";

    String KEY_CC_HANDLING_JIRA_USERS_CUSTOM_FIELD_NAME = "ccHandlingJiraUsersTargetCustomFieldName";

    String KEY_CC_HANDLING_NON_JIRA_USERS_CUSTOM_FIELD_NAME
            = "ccHandlingNonJiraUsersTargetCustomFieldName";

    /**
     * Values for KEY_CC_HANDLING. TO_CUSTOM_FIELD relies on the two custom field name keys above.
     */
    static public class KEY_CC_HANDLING_VALUES {

        public static final String TO_WATCHER = "toWatcher";
        public static final String TO_CUSTOM_FIELD = "toCustomField";

    }

    // how to derive userids from email addresses.
    String KEY_CREATE_USERS_ID_FROM = "createUsersIDFrom";

    // comma sep list of email source domains from which new user ids are derived
    String KEY_CREATE_USERS_FROM_EMAIL_DOMAIN_WHITELIST = "createUsersIDFromEmailDomainWhitelist";

    String KEY_CREATE_USERS_FROM_EMAIL_BLACKLIST = "createUsersIDFromEmailBlacklist";

    /**
     * key values for use with KEY_CREATE_USERS_ID_FROM
     */
    String VALUE_CREATE_USERS_ID_FROM_ALTERNATE_PROVIDER = "alternate";
    /**
     * Values for KEY_CREATE_USERS_ID_FROM, alongside
     * VALUE_CREATE_USERS_ID_FROM_ALTERNATE_PROVIDER.
     */
    String VALUE_CREATE_USERS_ID_FROM_NAME = "name";
    String VALUE_CREATE_USERS_ID_FROM_FULL_EMAIL = "email";

    String KEY_AUTO_FLUSH_OUTBOUND_MAIL_QUEUE = "autoFlushMailQueue";

    /**
     * Forces all userids processed by this profile to be forced to lower case.
     */
    String KEY_FOR_USER_IDS = "lowercaseUserids";

    final static String KEY_BLACKLIST_SENDERS = "blacklistSenders";

    // match the recipient the email was *addressed* to either directly or indirectly (e.g. via CC).
    final static String KEY_BLACKLIST_RECIPIENTS = "blacklistRecipients";

    final static String KEY_WHITELIST_SENDERS = "whitelistSenders";

    final static String KEY_GREYLIST_SENDERS = "greylistSenders";

    /**
     * Blacklist and greylist-subject matches each have their own silent-drop switch.
     */
    final static String KEY_SILENTLY_DROP_BLACKLIST_MATCHES
            = "silentlyDropBlacklistMatches";
    final static String KEY_SILENTLY_DROP_GREYLIST_SUBJECT_MATCHES
            = "silentlyDropGreylistSubjectMatches";

    final static String KEY_GREYLIST_SENDERS_SUBJECT_REGEXPS
            = "greylistSendersSubjectRegexps";

    /**
     * The stored key is "greylistRelatedUserBodyRegexp", singular, although the constant name ends
     * in REGEXPS.
     */
    final static String KEY_GREYLIST_RELATED_USER_EMAIL_BODY_REGEXPS
            = "greylistRelatedUserBodyRegexp";
    final static String KEY_INDICATE_SOURCED_BY_EMAIL_HEADER
            = "indicateSourcedByEmailHeader";
    final static String KEY_INDICATE_SOURCED_BY_EMAIL_TEMPLATE
            = "indicateSourcedByEmailTemplate";

    /**
     * show which processor handled a mail.
     */
    final static String KEY_INDICATE_WHICH_HANDLER_PROCESSED_MAIL = "indicateWhichProcessorProcessedMail";

    final static String KEY_STRIP_QUOTES = "stripQuotes";

    /**
     * The key is plural, so more than one delimiter expression can be given.
     */
    public static final String KEY_BODY_DELIMIT_REGEXPS = "bodyDelimiterRegexps";
    /**
     * The key name ends in Max, so the value is a count limit on empty body lines.
     */
    public static final String KEY_EAT_EMPTY_BODY_LINES_MAX = "eatEmptyBodyLinesMax";

    /**
     * when processing non-JIRA users assign their email addresses to the following custom field name
     */
    final static String KEY_ASSIGN_NON_JIRA_USERS_ORIGINAL_EMAIL_ADDRESS_TO_CUSTOM_FIELD = "assignNonJiraUsersOriginalEmailAddressToCustomField";

    /**
     * when processing JIRA users assign their email addresses to the following custom field name
     */
    final static String KEY_ASSIGN_JIRA_USERS_ORIGINAL_EMAIL_ADDRESS_TO_CUSTOM_FIELD
            = "assignJiraUsersOriginalEmailAddressToCustomField";
    // match the workflow name on the first word only
    final static String KEY_USE_FIRST_WORD_ONLY_WORKFLOW_NAME_MATCH = "useFirstWordOnlyWorkflowNameMatch";

    /**
     * which email address to use for the security checks.
     */
    final static String KEY_USE_EMAIL_SENDER_FOR_SECURITY_CHECKS
            = "useEmailSenderForSecurityChecks";

    /**
     * allow the from address to be overridden via config
     */
    final static String KEY_CUSTOM_EMAIL_FROM_ADDRESS = "customEmailFromAddress";
    final static String KEY_CUSTOM_EMAIL_FROM_NAME = "customEmailFromName";

    /**
     * This and the next key are prefixes ending in a dot, which are joined to a name. For example,
     * "defaultCF." + "Severity" gives "defaultCF.Severity".
     */
    String KEY_DEFAULT_CF_PREFIX = "defaultCF.";
    String KEY_DEFAULT_WORKFLOW_FIELD_PREFIX = "defaultWorkflowField.";
    /**
     * The "From" key names the states an issue advances from on comment, and the "To" key names
     * the single target state.
     */
    String KEY_DEFAULT_ON_COMMENT_ADVANCE_FROM_WORKFLOW_STATES
            = "defaultOnCommentAdvanceFromWorkflowStates";
    String KEY_DEFAULT_ON_COMMENT_ADVANCE_TO_WORKFLOW_STATE
            = "defaultOnCommentAdvanceToWorkflowState";

    String KEY_USE_GENERIC_EVENT_TYPE = "useGenericEventType";

    // supports "from" naming for custom fields
    String KEY_ALIAS = "alias.";

    // Flag field - updates with comments always trigger comment events
    String KEY_UPDATES_WITH_COMMENTS_ALWAYS_TRIGGER_COMMENT_EVENTS = "updatesWithCommentsAlwaysTriggerCommentEvent";

    // optional addressee regular expressions, so that we ignore all messages not addressed to one of these destinations
    // (e.g. the opposite of the "blacklist recipient")
    String KEY_JEMH_ADDRESSEE_REGEXPS = "jemhAddresseeRegexps";

    /**
     * The capital O in "overrideHintOgramEmailAddress" is part of the key string.
     */
    String KEY_OVERRIDE_HINTOGRAM_EMAIL_ADDRESS = "overrideHintOgramEmailAddress";

    String KEY_PROJECT_DEFAULT = "projectDefault";

    /**
     * Sub-keys for KEY_PROJECT_DEFAULT. One matches on the sender's domain and the other on the
     * addressee's domain.
     */
    public final static class PROJECT_DEFAULT_KEYS {

        // sender
        public final static String EMAIL_SENDER_DOMAIN_MATCHES = "domainFromMatches";
        // addressee
        public final static String EMAIL_ADDRESSEE_DOMAIN_MATCHES = "domainAddresseeMatches";
    }

    /**
     * Stored as "defaultWorkflowAdvance", separate from the on-comment advance keys.
     */
    String KEY_DEFAULT_WORKFLOW_ADVANCE = "defaultWorkflowAdvance";

    String KEY_STRICT_JIRA_PERMISSIONS = "strictJiraPermissions";

}
