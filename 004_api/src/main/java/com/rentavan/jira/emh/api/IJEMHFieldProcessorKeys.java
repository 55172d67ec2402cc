package com.rentavan.jira.emh.api;

/**
 * Just for housing some useful constants that easy access across the system.
 * 
 */
public interface IJEMHFieldProcessorKeys {
    /**
     * The name of an enum entry in {@link AvailableProcessors}, can be used as the value against {@link #KEY_FIELD_PROCESSOR_HINT} in the processorValues
     */
    public enum AvailableProcessors {
        /**
         * Constant names are all lowercase. A processor hint stored under KEY_FIELD_PROCESSOR_HINT
         * can only resolve to one of these through valueOf if it matches exactly. For example,
         * "regexp" resolves, but "RegExp" or "Regexp" makes valueOf throw
         * IllegalArgumentException. Renaming or removing a constant changes which hint strings
         * resolve, and name() returns the same lowercase text. The list has eleven entries, from
         * basic through script.
         */
        basic, atprefix, colonsuffix, subject, regexp, xml, csv, xheader, nagios, webform, script
    }

    /**
     * Key for joining a group taken from an issue custom field value.
     */
    String JOIN_GROUP_TO_CUSTOM_FIELD = "joinGroupToCustomField";

    /**
     * Key for joining a group to a project role.
     */
    String JOIN_GROUP_TO_PROJECT_ROLE = "joinGroupToProjectRole";

    /**
     * A key to be used in the processorValues that matches the relevant {@link #AvailableProcessors} value name
     */
    String KEY_FIELD_PROCESSOR_HINT = "processorName";

    /**
     * Internal keys start with this string
     */
    String JEMH_INTERNAL_KEY_PREFIX = "_jemh_";

    /**
     * String for 'customfield_'
     */
    String CUSTOM_FIELD_US = "customfield_";

    /**
     * JEMH internal key for storing the raw message into the processorValues.
     */
    String RAW_MESSAGE = JEMH_INTERNAL_KEY_PREFIX + "RawMessage";

    /**
     * JEMH internal key for storing a map of contentIds to filenames
     */
    String CONTENT_ID_FILENAME_MAP = JEMH_INTERNAL_KEY_PREFIX + "ContentIdFilenameMap";

    /**
     * Internal key to store the issue details that were extracted from the directives
     */
    String DIRECTIVE_DEFINED_ISSUE = JEMH_INTERNAL_KEY_PREFIX + "directiveDefinedIssue";

    /**
     * The key used in the issue details, used to store an 'Issue Value' of issue summary.
     */
    String KEY_SUMMARY = "summary";

    /**
     * The key used as a fallback in the issue details, used to store the email subject for use as the issue summary.
     */
    String KEY_FALLBACK_EMAIL_SUBJECT_SUMMARY = JEMH_INTERNAL_KEY_PREFIX + "FallbackSummary";

    /**
     * The key used to access the project mapping rule that was matched.
     */
    String PROJECT_MAPPING_RULE = JEMH_INTERNAL_KEY_PREFIX + "ProjectMappingRule";

    /**
     * The key used to store additional values of a project mapping into the processorValues.
     */
    String ADDITIONAL_MAP_VALUES_KEY = JEMH_INTERNAL_KEY_PREFIX + "AdditionalMapValues";

    /**
     * The key used in the issue details, used to store a list of groups that should be joined by the matched users
     */
    String MAPPING_AUTO_JOIN_GROUPS = JEMH_INTERNAL_KEY_PREFIX + "AutoJoinGroups";

    /**
     * The key used in the issue details, used to store the audience of the auto join groups
     */
    String MAPPING_AUTO_JOIN_GROUPS_AUDIENCE = JEMH_INTERNAL_KEY_PREFIX + "AutoJoinGroupsAudience";

    /**
     * The key used in the issue details, used to store a JIRA user ID of a person to whom the issue should be assigned
     */
    String KEY_ASSIGNEE = "assignee";
    /**
     * The key used in the issue details, used to store a JIRA user ID of a person whose WATCH list the issue should be added
     */
    String KEY_WATCHERS = "watchers";

    /**
     * The key used in the issue details, used to store a JIRA user ID of a person who reported the issue
     */
    String KEY_REPORTER = "reporter";

    /**
     * The key used in the issue details, used to store a reporter ID of a person who sent email
     */
    String KEY_EMAIL_SENDER_USERID = "emailSenderAsUser";

    /**
     * The key representing a JEMH-internal recipient field
     */
    String KEY_JEMH_RECIPIENT = JEMH_INTERNAL_KEY_PREFIX + "recipient";

    /**
     * The key used in the issue details, used to store a type of the issue
     */
    String KEY_ISSUETYPE = "issueType";
    /**
     * The key used in the issue details, marks the issue key to file subtask under
     */
    String KEY_PARENT_ISSUE_KEY = "parentIssueKey";

    /**
     * The key used in the issue details, marks the issue key to perform action on
     */
    String KEY_ISSUE_KEY = "issueKey";

    /**
     * The key used in the issue details, used to store a labels to add to the issue
     */
    String KEY_LABELS = "labels";
    /**
     * The key using which explicit project is addressed
     */
    String KEY_PROJECT = "project";

    /**
     * The key used in the issue details, used to store a priority to assign to the issue
     */
    String KEY_PRIORITY = "priority";
    /**
     * The key used in the issue details, used to store a custom description to assign to the issue
     */
    String KEY_DESCRIPTION = "description";
    /**
     * The key used in the issue details, used to store a comment to add to the issue.
     */
    String KEY_COMMENT = "comment";
    /**
     * The key used in the issue details, used to store a components to be added to the issue
     */
    String KEY_COMPONENTS = "components";
    /**
     * The key used in the issue details, used to store a due date of the issue
     */
    String KEY_DUE_DATE = "dueDate";
    /**
     * The key used in the issue details, used to store due date format
     */
    String KEY_DUE_DATE_FORMAT = "dueDateFormat";
    /**
     * The key used in the issue details, used to store a CC users list
     */
    String KEY_CC_USERS = "ccusers";
    /**
     * The key used in the issue details, used to store a work estimate, don't confuse with {@link #KEY_LOG_WORK_DONE}
     */
    String KEY_WORK_ESTIMATE = "workEstimate";
    /**
     * The key used in the issue details, used to store a worklog keep estimate value.
     */
    String KEY_WORKLOG_KEEP_ESTIMATE = IJEMHFieldProcessorKeys.KEY_WORKLOG + ".keepEstimate";
    /**
     * The key used in the issue details, used to store a worklog time spent.
     */
    String KEY_WORKLOG_TIME_SPENT = IJEMHFieldProcessorKeys.KEY_WORKLOG + ".timeSpent";
    /**
     * The key used in the issue details, used to store a worklog new remaining estimate.
     */
    String KEY_WORKLOG_NEW_REMAINING_ESTIMATE = IJEMHFieldProcessorKeys.KEY_WORKLOG + ".newEstimate";
    /**
     * The key used in the issue details, used to store a worklog start date.
     */
    String KEY_WORKLOG_START_DATE = IJEMHFieldProcessorKeys.KEY_WORKLOG + ".startDate";
    /**
     * The key used in the issue details, used to store the environment field content
     */
    String KEY_ENVIRONMENT = "environment";
    /**
     * The key used in the issue details, used to store the list of values as to what issue it links to.
     */
    String KEY_LINKTO = "linkto";
    /**
     * The key used in the issue details, used to store the list of issue version names that are affected by this issue
     */
    String KEY_AFFECTS_VERSIONS = "affectsVersions";
    /**
     * The key used in the issue details, used to store the list of version names that will fix this issue
     */
    String KEY_FIX_VERSIONS = "fixVersions";
    /**
     * The key used in the issue details, used to store the number to increase vote with
     */
    String KEY_VOTE = "vote";
    /**
     * The key used in the issue details, used to log work
     */
    String KEY_LOG_WORK_DONE = "logWorkDone";
    /**
     * The key used in the issue details, used to store the name of the security level to apply to the issue.
     */
    String KEY_SECURITY_LEVEL = "securityLevel";

    /**
     * Prefix for parameter keys.
     */
    String KEY_PARAM = "_param_";

    /**
     * The key for attachments of the email.
     */
    String KEY_ATTACHMENTS = KEY_PARAM + "attachments";

    /**
     * The key for embedded attachments.
     */
    String KEY_EMBEDDED_ATTACHMENTS = JEMH_INTERNAL_KEY_PREFIX + "embeddedAttachments";

    /**
     * The key used in the issue details, used to control stripping of comments
     */
    String KEY_STRIP_COMMENTS = "stripComments";

    /**
     * The key prefix used in the issue details for worklog values
     */
    String KEY_WORKLOG = "wl";

    /**
     * The key used in the issue details, used to set worklog visibility, should be used together with {@link #KEY_WORKLOG}
     */
    String KEY_WORKLOG_VIEWAWBLE = KEY_WORKLOG + ".viewable";

    /**
     * The key used in the issue details, used to restrict worklog visibility to a role
     */
    String KEY_WORKLOG_VIEWABLE_ROLE = KEY_WORKLOG_VIEWAWBLE + ".role";

    /**
     * The key used in the issue details, used to restrict worklog visibility to a group
     */
    String KEY_WORKLOG_VIEWABLE_GROUP = KEY_WORKLOG_VIEWAWBLE + ".group";

    /**
     * The key used in the issue details, used to store worklog parameters
     */
    String KEY_WORKLOG_PARAMS = KEY_WORKLOG + ".params";

    /**
     * The key used with workflow directive. Holds all parameters added against the workflow directive
     */
    String KEY_WORKFLOW_PARAMS = IJEMHFieldProcessorKeys.KEY_WORKFLOW + ".params";
    /**
     * The key used in the issue details, used to add workflow action to the issue
     */
    String KEY_WORKFLOW = "workflow";
    /**
     * The key used in the issue details, used to mark 'JIRA side only'
     */
    String KEY_VIEWABLE = "viewable";

    /**
     * The key used in the issue details, used to store a status of the issue
     */
    String KEY_ISSUETYPE_STATUS = "issueType.status";

    /**
     * The key used in the issue details, used to define the resolution used by the workflow.
     */
    String KEY_WORKFLOW_RESOLUTION = "workflow.resolution";

    /**
     * The key for the "notify on edit" feature.
     * 
     */
    String KEY_NOTIFY_ON_EDIT = "notifyOnEdit";

    /**
     * Default issue link direction to use.
     */
    String DEFAULT_ISSUE_LINK_DIRECTION = "to";

    /**
     * The key used to override a recipient in HinTOGram mode.
     */
    String KEY_OVERRIDE_HINTOGRAM_EMAIL_DELIVERY_ADDRESS = "overrideHintOgramEmailAddress";

    /**
     * The key to access the name or id of an issue template
     */
    String KEY_ISSUE_TEMPLATE = "issueTemplate";

    /**
     * Keys that match a known issue field.
     */
    String[] STANDARD_JIRA_ISSUE_ATTRIBUTES = new String[] { KEY_PROJECT, KEY_LABELS, KEY_ISSUETYPE, KEY_PARENT_ISSUE_KEY, KEY_ISSUE_KEY, KEY_SUMMARY,
            KEY_REPORTER, KEY_ASSIGNEE, KEY_PRIORITY, KEY_DESCRIPTION, KEY_COMPONENTS, KEY_DUE_DATE, KEY_DUE_DATE_FORMAT, KEY_WORK_ESTIMATE, KEY_ENVIRONMENT,
            KEY_WATCHERS,
            KEY_LINKTO, KEY_AFFECTS_VERSIONS, KEY_FIX_VERSIONS, KEY_VOTE, KEY_LOG_WORK_DONE, KEY_SECURITY_LEVEL, KEY_ATTACHMENTS, KEY_STRIP_COMMENTS,
            KEY_VIEWABLE, KEY_WORKFLOW, KEY_WORKLOG_VIEWABLE_GROUP, KEY_WORKLOG_VIEWABLE_ROLE, KEY_WORKLOG_KEEP_ESTIMATE, KEY_WORKLOG_TIME_SPENT,
            KEY_WORKLOG_NEW_REMAINING_ESTIMATE, KEY_WORKLOG_START_DATE, KEY_OVERRIDE_HINTOGRAM_EMAIL_DELIVERY_ADDRESS, KEY_COMMENT, KEY_WORKFLOW_RESOLUTION,
            KEY_ISSUE_TEMPLATE, KEY_ISSUETYPE_STATUS };

    /**
     * Custom directive keys used in JEMH.
     */
    String[] CUSTOM_DIRECTIVES = new String[] { KEY_NOTIFY_ON_EDIT };

    /**
     * Special property key used to signal that the reporter override check should be defeated.
     */
    String DEFEAT_REPORTER_OVERRIDE_CHECK = JEMH_INTERNAL_KEY_PREFIX + "defeatReporterOverrideCheck";

    /**
     * The key used in the issue details, used to add the issue to a sprint.
     */
    String KEY_SPRINT = "sprint";

    /**
     * The key used in the issue details, used to add the organization ids to issue create request.
     */
    String KEY_ORGANIZATIONS = "organizations";

    /**
     * Key representing the JSD internal comment behaviour.
     */
    String KEY_JSD_AGENT_INTERNAL_COMMENT = "internalComment";

    /**
     * The key used in the issue details, used define JSD Approval name to add to issue create request.
     */
    String KEY_JSD_APPROVAL = "jsd.approval";

    /**
     * The key used in the issue details, used define JSD Approval decision to add to issue create request.
     */
    String KEY_JSD_APPROVAL_DECISION = "jsd.approval.decision";

    /**
     * Key for body content that has been stripped.
     */
    String STRIPPED_BODY_CONTENT = JEMH_INTERNAL_KEY_PREFIX + "strippedContent";

    /**
     * A key used to communicate which non-JIRA users were added as watchers.
     */
    String NON_JIRA_WATCHERS = JEMH_INTERNAL_KEY_PREFIX + "nonJiraWatchers";
}
