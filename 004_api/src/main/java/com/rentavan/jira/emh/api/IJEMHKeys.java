/*
 * Collects the string names of configuration settings as constants, plus one mail header name.
 * Each KEY_ constant gives the name under which one setting is stored or looked up. At run time
 * only the string value counts, and it often reads differently from the Java name. Two values end
 * with a dot and are named as prefixes, and two more are allowed values of another setting rather
 * than setting names.
 */
package com.rentavan.jira.emh.api;

/**
 * Fields of an interface are implicitly public static final, so the repeated modifiers below add
 * nothing. Constant strings are inlined at compile time, so a changed value reaches other classes
 * only once they are compiled again.
 */
public interface IJEMHKeys {
	/**
	 * mime header used to pass outbound notification info
	 */
	public static final String X_JEMH_STATUS_NOTIFICATION = "X-NOTIFICATION-SUMMARY-FOR-JEMH";

	public static final String KEY_ASSIGN_JIRA_USERS_ORIGINAL_EMAIL_ADDRESS_TO_CUSTOM_FIELD = "assignJiraUsersOriginalEmailAddressToCustomField";
	public static final String KEY_ASSIGN_NON_JIRA_USERS_ORIGINAL_EMAIL_ADDRESS_TO_CUSTOM_FIELD = "assignNonJiraUsersOriginalEmailAddressToCustomField";
	public static final String KEY_AUTO_FLUSH_OUTBOUND_MAIL_QUEUE = "autoFlushMailQueue";
	public static final String KEY_BLACKLIST_RECIPIENTS = "blacklistRecipients";
	public static final String KEY_BLACKLIST_SENDERS = "blacklistSenders";
	public static final String KEY_BLACKLISTED_ATTACHMENT_TYPES = "blacklistedAttachmentTypes";
	public static final String KEY_BODY_DELIMIT_REGEXPS = "bodyDelimiterRegexps";
	public static final String KEY_BULK = "bulk";
	public static final String KEY_BULK_HANDLING_ACTION = "bulkHandlingAction";
	public static final String KEY_CATCHEMAIL = "catchEmail";
	public static final String KEY_CC_HANDLING = "ccHandling";
	public static final String KEY_CC_HANDLING_JIRA_USERS_CUSTOM_FIELD_NAME = "ccHandlingJiraUsersTargetCustomFieldName";
	public static final String KEY_CC_HANDLING_NON_JIRA_USERS_CUSTOM_FIELD_NAME = "ccHandlingNonJiraUsersTargetCustomFieldName";
	public static final String KEY_CREATE_USERS_FROM_EMAIL_BLACKLIST = "createUsersIDFromEmailBlacklist";
	public static final String KEY_CREATE_USERS_FROM_EMAIL_DOMAIN_WHITELIST = "createUsersIDFromEmailDomainWhitelist";
	public static final String KEY_CREATE_USERS_ID_FROM = "createUsersIDFrom";
	public static final String KEY_CREATEUSERS = "createUsers";
	public static final String KEY_CUSTOM_EMAIL_FROM_ADDRESS = "customEmailFromAddress";
	public static final String KEY_CUSTOM_EMAIL_FROM_NAME = "customEmailFromName";
	public static final String KEY_DEBUG_PRINT_EMAIL = "debugPrintEmail";
	/**
	 * The value carries a Username suffix that the constant name drops, so a search for the string
	 * must use defaultAssigneeUsername.
	 */
	public static final String KEY_DEFAULT_ASSIGNEE = "defaultAssigneeUsername";
	public static final String KEY_DEFAULT_ATTACHMENTS_ENABLED = "defaultAttachmentsEnabled";
	public static final String KEY_DEFAULT_AUTO_JOIN_GROUP = "defaultAutoJoinGroup";
	/**
	 * Like the value of KEY_DEFAULT_WORKFLOW_FIELD_PREFIX, this value ends with a dot, and both
	 * names call them prefixes. The dot is part of the string.
	 */
	public static final String KEY_DEFAULT_CF_PREFIX = "defaultCF.";
	public static final String KEY_DEFAULT_COMPONENT = "defaultComponent";
	public static final String KEY_DEFAULT_DIRECTIVE_PROCESSING_BEHAVIOUR = "defaultDirectiveProcessingBehaviour";
	public static final String KEY_DEFAULT_DUE_DATE_FORMAT = "defaultDueDateFormat";
	public static final String KEY_DEFAULT_ISSUE_COMMENT_LIMIT = "defaultIssueCommentLimit";
	public static final String KEY_DEFAULT_ISSUE_COMMENT_SIZE_LIMIT_KB = "defaultIssueCommentSizeLimitKb";
	public static final String KEY_DEFAULT_ISSUE_LINK_TYPE = "defaultIssueLinkType";
	public static final String KEY_DEFAULT_ISSUE_TYPE = "defaultIssueType";
	public static final String KEY_DEFAULT_LABELS = "defaultLabels";
	public static final String KEY_DEFAULT_ON_COMMENT_ADVANCE_FROM_WORKFLOW_STATES = "defaultOnCommentAdvanceFromWorkflowStates";
	public static final String KEY_DEFAULT_ON_COMMENT_ADVANCE_TO_WORKFLOW_STATE = "defaultOnCommentAdvanceToWorkflowState";
	public static final String KEY_DEFAULT_PRIORITY = "defaultPriority";
	/**
	 * This is not KEY_PROJECT_DEFAULT, whose value projectDefault is a separate setting name with
	 * the same words in reverse order.
	 */
	public static final String KEY_DEFAULT_PROJECT = "defaultProject";
	public static final String KEY_DEFAULT_REPORTER_OVERRIDES_DERIVED_REPORTER = "defaultReporterOverridesDerivedReporter";
	public static final String KEY_DEFAULT_REPORTER_USERNAME = "defaultReporterUsername";
	public static final String KEY_DEFAULT_SUMMARY = "defaultSummary";
	public static final String KEY_DEFAULT_WORKFLOW_ADVANCE = "defaultWorkflowAdvance";
	public static final String KEY_DEFAULT_WORKFLOW_FIELD_PREFIX = "defaultWorkflowField.";
	public static final String KEY_DEFAULT_WORKLOG_SECURITY_GROUP = "defaultWorklogSecurityGroup";
	public static final String KEY_DEFAULT_WORKLOG_SECURITY_ROLE = "defaultWorklogSecurityRole";
	public static final String KEY_DELETE_EMAIL = "deleteEmail";

	public static final String KEY_EAT_EMPTY_BODY_LINES_MAX = "eatEmptyBodyLinesMax";

	public static final String KEY_EMAIL_DOMAIN_EQUIVALENCY = "domainEquivalency";
	public static final String KEY_ENABLE_AUTOMATIC_ISSUE_ASSIGNEE = "enableAutomaticIssueAssignee";
	public static final String KEY_ENABLED_FIELD_PROCESSORS = "enabledFieldProcessors";
	/**
	 * The constant name speaks of an external properties file, but the stored name is the shorter
	 * configFile.
	 */
	public static final String KEY_EXTERNAL_PROPERTIES_FILE = "configFile";

	/**
	 * The next two constants are not setting names despite their KEY_ names. They are the values
	 * this setting can hold, toLower or toUpper.
	 */
	public static final String KEY_FORCE_USER_ID_CASE = "forceUserIdCase";
	public static final String KEY_FORCE_USER_ID_CASE_VALUE_TO_LOWER = "toLower";
	public static final String KEY_FORCE_USER_ID_CASE_VALUE_TO_UPPER = "toUpper";
	public static final String KEY_GREYLIST_RELATED_USER_EMAIL_BODY_REGEXPS = "greylistRelatedUserBodyRegexp";
	public static final String KEY_GREYLIST_SENDERS = "greylistSenders";
	public static final String KEY_GREYLIST_SENDERS_SUBJECT_REGEXPS = "greylistSendersSubjectRegexps";
	public static final String KEY_INDICATE_SOURCED_BY_EMAIL_HEADER = "indicateSourcedByEmailHeader";
	public static final String KEY_INDICATE_SOURCED_BY_EMAIL_TEMPLATE = "indicateSourcedByEmailTemplate";
	/**
	 * The constant name says handler while the value says Processor. The value
	 * indicateWhichProcessorProcessedMail is the one that counts.
	 */
	public static final String KEY_INDICATE_WHICH_HANDLER_PROCESSED_MAIL = "indicateWhichProcessorProcessedMail";
	public static final String KEY_ISSUE_COMMENT_LIMIT_EXCEEDED_ACTION = "issueCommentLimitExceededAction";
	public static final String KEY_JEMH_ADDRESSEE_REGEXPS = "jemhAddresseeRegexps";
	/**
	 * The value is just profileId, with none of the extra words in the constant name.
	 */
	public static final String KEY_JEMHUI_PROFILE_ID = "profileId";
	public static final String KEY_NOTIFYUSERS = "notifyUsers";
	public static final String KEY_NOTIFYUSERS_ON_ISSUE_CREATION = "notifyUsersOnIssueCreation";
	/**
	 * The value spells HintOgram with a capital O, so an exact match on the string must use that
	 * casing.
	 */
	public static final String KEY_OVERRIDE_HINTOGRAM_EMAIL_ADDRESS = "overrideHintOgramEmailAddress";
	public static final String KEY_PROJECT_AUTO_ASSIGN = "projectAutoAssign";
	public static final String KEY_PROJECT_DEFAULT = "projectDefault";
	public static final String KEY_SILENTLY_DROP_BLACKLIST_MATCHES = "silentlyDropBlacklistMatches";
	public static final String KEY_SILENTLY_DROP_GREYLIST_SUBJECT_MATCHES = "silentlyDropGreylistSubjectMatches";
	public static final String KEY_STRICT_JIRA_PERMISSIONS = "strictJiraPermissions";
	public static final String KEY_STRIP_QUOTES = "stripQuotes";
	/**
	 * The value ends in the singular Event, while the constant name ends in EVENTS.
	 */
	public static final String KEY_UPDATES_WITH_COMMENTS_ALWAYS_TRIGGER_COMMENT_EVENTS = "updatesWithCommentsAlwaysTriggerCommentEvent";

	public static final String KEY_USE_EMAIL_SENDER_FOR_SECURITY_CHECKS = "useEmailSenderForSecurityChecks";
	public static final String KEY_USE_FIRST_WORD_ONLY_WORKFLOW_NAME_MATCH = "useFirstWordOnlyWorkflowNameMatch";
	public static final String KEY_USE_GENERIC_EVENT_TYPE = "useGenericEventType";
	public static final String KEY_WHITELIST_SENDERS = "whitelistSenders";

	public static final String KEY_FORWARD_USER = "forwardUser";

	/**
	 * Each setting name from here to the end is distinct. Sender and recipient, and Jira and
	 * non-Jira users, each get their own name.
	 */
	public static final String KEY_JIRA_USER_SENDER_NAME_CF = "jiraUserSenderNameCF";
	public static final String KEY_JIRA_USER_SENDER_EMAIL_CF = "jiraUserSenderEmailCF";
	public static final String KEY_NONJIRA_USER_SENDER_NAME_CF = "nonJiraUserSenderNameCF";
	public static final String KEY_NONJIRA_USER_SENDER_EMAIL_CF = "nonJiraUserSenderEmailCF";
	public static final String KEY_NONJIRA_USER_RECIPIENT_EMAIL_CF = "nonJiraUserRecipientEmailCF";
	public static final String KEY_JIRA_USER_RECIPIENT_CF = "jiraUserRecipientCF";
	public static final String KEY_CC_HEADER_RECIPIENT_CF = "ccHeaderRecipientCF";
	public static final String KEY_EMAIL_SENT_DATE_CF = "emailSentDateCF";
	public static final String KEY_LABEL_SENDER_DOMAIN_CF = "labelSenderDomainCF";
	public static final String KEY_SCRIPT_CONTEXT_NAME_CF = "scriptContextCF";

}
