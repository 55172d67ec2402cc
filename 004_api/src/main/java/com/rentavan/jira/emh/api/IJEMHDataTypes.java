/*
 * Shared configuration constants for email handling: option strings, header names, custom field
 * type keys, and enums whose constant names are the allowed values of settings. Interface fields
 * are implicitly public static final, and nested enums and classes are implicitly static, so
 * everything is reachable without an instance. Several String arrays gather related constants into
 * the full set of accepted values. JSD_REQUEST_PARTICPANT_FILTER.getValues builds the same kind of
 * set from its own enum names.
 */
package com.rentavan.jira.emh.api;

import java.util.HashSet;
import java.util.Set;

public interface IJEMHDataTypes {

    /**
     * Two distinct int theme identifiers; comparisons should use these constants rather than the
     * bare numbers.
     */
    int TEMPLATE_THEME_JSD = -2;
    int TEMPLATE_THEME_JIRA = 0;

    //Service Desk related constants
    String JSD_REQUEST_PARTICIPANTS_CF_TYPE_KEY = "com.atlassian.servicedesk:sd-request-participants";
    /**
     * These two type keys use a colon-separated form, while JSD_ORGANIZATIONS_CF is a plain field
     * name; the organizations field has both a name and a type key here.
     */
    String JSD_CUSTOMER_REQUEST_TYPE_CF_TYPE_KEY = "com.atlassian.servicedesk:vp-origin";
    String JSD_ORGANIZATIONS_CF = "Organizations";
    String JSD_ORGANIZATIONS_CF_TYPE_KEY = "com.atlassian.servicedesk:sd-customer-organizations";

    //create user from email constants
    String VALUE_CREATE_USERS_ID_FROM_ALTERNATE_PROVIDER = "alternate";
    String VALUE_CREATE_USERS_ID_FROM_FULL_EMAIL = "email";
    String VALUE_CREATE_USERS_ID_FROM_NAME = "name";

    String JIRA_FINGERPRINT_HEADER = "X-JIRA-FingerPrint";
    String PRECENDENCE_HEADER = "Precendence";
    /**
     * Built from the three constants above, so the accepted values cannot drift from them. Its
     * order is name, email, alternate, which differs from the order the constants are declared in.
     */
    String[] CREATE_USERS_ID_FROM_VALUES = new String[]{VALUE_CREATE_USERS_ID_FROM_NAME, VALUE_CREATE_USERS_ID_FROM_FULL_EMAIL, VALUE_CREATE_USERS_ID_FROM_ALTERNATE_PROVIDER};
    
    /**
     * For every enum here the constant name is the value, so renaming a constant changes what
     * name() returns and what valueOf accepts. values() follows declaration order, so reordering
     * constants changes ordinal() and the order of any list built from values().
     */
    enum OperatingMode{
        createAndComment,
        createOnly,
        commentOnly
    }
    
    enum ProjectMappingRuleType{
        domain,
        group,
        keyword,
        script        
    }
    
    enum ProjectMappingType {
        Additional,
        Default
    }
    
    enum ProjectMappingAutoJoinNewUsers {
        include,
        exclude
    }
    
    enum ContentTypePreference{
        text,
        html
    }
    
    /**
     * SpamHandling, NonCatchMailHandling and NoIssueDuringCommentOnlyModeHandling share some
     * constant names (drop, forward), but they are separate types and their constants are not
     * interchangeable.
     */
    enum SpamHandling {
        allow,
        drop,
        forward
    }
    
    enum NonCatchMailHandling {
        ignore,
        drop,
        forward
    }
    
    enum NoIssueDuringCommentOnlyModeHandling {
        drop,
        forward,
        reject
        
    }
    
    enum NotifyUsersOnIssueCreation {
        none,
        nonjira,
        jira,
        all,
        sender
    }
    
    enum PgpValidationFailActions{
        dropSilently,
        forward,
        reject
    }
    
    enum EmailFormatTypes{
        html,
        text
    }
    
    enum UsageEntityTypes{
        CURRENT,
        HOURLY,
        DAILY,
        MONTHLY
    }
    
    enum UserAutoJoinGroupCondition {
        onUserCreation,
        forAllJiraUsers,
        onCreationOrForUsersWithoutGroups
    }
    
    enum AttachEmailToIssueCondition{
        never,
        onCreate,
        onComment,
        onCreateAndComment
    }
    
    enum AddOrigBodyToIssueCondition{
        never,
        onCreate,
        onComment,
        onCreateAndComment
    }
    
    enum AutoLabelCaptureMode{
        fullSubject,
        subjectAfterDelimiter,
        smartSubject
    }
    
    enum HtmlImageHandling{
        none,
        seeAttached,
        thumbnail,
        fullSize
    }
    
    enum HtmlLinkHandling{
        none,
        summary,
        inline
    }

    enum HtmlNewlineOption{
        none,
        newlineAfter,
        newlineBefore,
        beforeAndAfter
    }
    
    /**
     * Repeats every HtmlNewlineOption constant in the same order and adds wikiBreak last. The
     * shared constants therefore have equal ordinals, but the two types cannot be assigned to each
     * other.
     */
    enum HtmlNewlineWikiBreakOption{
        none,
        newlineAfter,
        newlineBefore,
        beforeAndAfter,
        wikiBreak
    }
    
    enum AuditReProcessingOption {
    	withNoCreateOrComment,
    	withException
    }
    
    enum OnCommentEventBehaviour {
    	alwaysFireComment,
    	alwaysFireUpdate,
    	eventByElection;
    }
    
    /**
     * Because none comes first, the ordinal of each heading constant equals its level: none is 0,
     * h1 is 1 and h6 is 6.
     */
    enum HtmlHeadingLevel {
    	none, h1, h2, h3, h4, h5, h6
    }
    
    enum HtmlHrTagHandling{
    	none,
    	textline,
    	withNoWhitespace,
    	withWhitespace;
    }
    
    enum HtmlTableRendering {
        none,
    	wiki// out to Wiki style markup as best possible.
    }
    
    enum HtmlPreTagHandling{
        none,
        noformat
    }
    
    enum HtmlBlkQtTagHandling{
        none,
        quoted
    }

    enum HtmlCodeTagHandling{
        none,
        noformat,
        code,
        codeWithTitle
    }

    /**
     * The tag-handling enums from here to HtmlCiteTagHandling each declare the same two constants,
     * none then on, as separate types, so each setting is typed on its own.
     */
    enum HtmlBoldTagHandling{
        none,
        on
    }

    enum HtmlItalicTagHandling{
        none,
        on
    }

    enum HtmlUnderlineTagHandling{
        none,
        on
    }

    enum HtmlOrderedListTagHandling{
        none,
        on
    }

    enum HtmlUnorderedListTagHandling{
        none,
        on
    }
    
    enum HtmlTextColourHandling{
        none,
        on
    }
    
    enum HtmlSupTagHandling{
        none,
        on
    }
    
    enum HtmlSubTagHandling{
        none,
        on
    }
    
    enum HtmlStrikeTagHandling{
        none,
        on
    }
    
    enum HtmlEmTagHandling{
        none, 
        on
    }

    enum HtmlCiteTagHandling{
        none, 
        on
    }

    
    /**
     * The trailing semicolon with no body after it is allowed and has no effect.
     */
    enum BlacklistOutcomeHandling {
        ignore,
        drop,
        forward,
        reject; 
    }
    
    enum JEMHBlacklistingEntityTypes {
        subject,
        size,
        fingerprint,
        url;
    }
    
    enum ThreadMatchLimitType{
        none,
        open,
        openOrResolvedInLast30days,
        notWithResolutions,
        matchesJql
    }
    
    /**
     * CustomFieldDefaultApplyRule and USE_WORKFLOW_DURING_CONDITION declare the same three names
     * in the same order but remain distinct types.
     */
    enum CustomFieldDefaultApplyRule {
        create,
        comment,
        createAndComment
    }
    
    enum CustomFieldValueTypes {
        Text,
        Velocity,
        Script
    }
    
    enum EntitySchemeNotificaitonMaxHandling {
        capAndNotifyLead,
        sendAllAndNotifyLead,
        sendNoneAndNotifyLead
    }
    
    enum MimMultipartTypes{
        related,
        mixed;
    }
    
    enum ProjectMappingEvalStrategy {
        firstMatchWins,
        rulePriority;
    }
    
    enum UnprivilegedReporterAction {
        nonJira,
        jira;
    }
    
    enum UnprivilegedReporterCondition {
        noGroups,
        noAccess;
    }

    enum ProjectMappingSortMethods{
        byKey,
        byIndex;
    }
    
    enum NotifyMeConditions{
        userPreference,
        always,
        forSelectedEvents;
    }
    
    enum CommentHeaderCondition {
        none,
        nonJira,
        jiraAndNonJira;
    }
    
    enum RememberMeAdminOptions{
        setForThisProject;
    }
    
    enum RememberMeSysAdminOptions{
        setSystemDefault;
    }
    
    enum AutoLabelSenderStorage{
        label,
        customField;
    }
    
    enum EmailSourceType{
        mailbox,
        testcase,
        api,
        reprocessed,
        directiveSet,
        ticketCollector;
    }
    
    /**
     * Still usable, but flagged as deprecated wherever it is referenced.
     */
    @Deprecated
    enum BodyCleanupOrder {
    	beforeDirectives,
    	afterDirectives;
    }

    enum CleanupType {
    	subject,
    	body;
    }

    enum ThreadMatchRejectFromSource {
    	profileOrSystem,
    	issueCustomField;
    }

    enum SectionLimit {
        cache,
        defaults,
        fake;
    }

    /**
     * A nested class used only as a namespace for constants. VALUES lists Return-Path before
     * X-Original-Sender.
     */
    public static class FallbackFromAddressHeaders{
        public static final String RETURN_PATH = "Return-Path";
        public static final String X_ORIG_SENDER = "X-Original-Sender";
        public static final String[] VALUES = new String[]{RETURN_PATH,X_ORIG_SENDER};
    }
    
    public static class CommentLimitActions {
        public static final String ACTION_FORWARD = "forward";
        public static final String ACTION_REJECT = "reject";
        public static final String ACTION_TRUNCATE = "truncate";

        /**
         * Array order is forward, reject, truncate, matching the order the constants are declared
         * in.
         */
        public static final String[] VALUES = new String[] { ACTION_FORWARD, ACTION_REJECT, ACTION_TRUNCATE };
    }

    enum FingerprintHandlingActions {
        allow, forward, drop
    }

    /**
     * ALL_VALUES starts with TO_WATCHER, so its order differs from the order the constants are
     * declared in.
     */
    public static class KEY_CC_HANDLING_VALUES {
        public static final String TO_CUSTOM_FIELD = "toCustomField";
        public static final String TO_WATCHER = "toWatcher";
        public static final String TO_JSD_REQUEST_PARTICIPANTS = "toJSDRequestParticipants";
        public static final String FISRT_CC_TO_ASSIGNEE = "firstCCIsAssignee";

        public static final String[] ALL_VALUES = new String[]{
            TO_WATCHER, TO_CUSTOM_FIELD, TO_JSD_REQUEST_PARTICIPANTS, FISRT_CC_TO_ASSIGNEE
        };
    }
    
    enum JSD_REQUEST_PARTICPANT_FILTER {
        none, // User doesn't even require the use jira permission to add as request participant
        requireCustomerRole, // User must have jira-servicedesk-users role and must be in at least one organization
        requireOnlyCustomerRole,// User must have jira-servicedesk-users role and must NOT have use-jira permission via other roles
        requireNoUseJIRA; // User must NOT have use-jira permission

        /**
         * Returns a new HashSet on each call, filled with the name() of every constant, so a
         * caller can change it without affecting other callers. For example, it holds the four
         * strings none, requireCustomerRole, requireOnlyCustomerRole and requireNoUseJIRA.
         * Iteration order follows hashing, not declaration order.
         */
        public static Set<String> getValues() {
            Set<String> result = new HashSet<String>();
            final JSD_REQUEST_PARTICPANT_FILTER [] partFilters = JSD_REQUEST_PARTICPANT_FILTER.values();
            for (JSD_REQUEST_PARTICPANT_FILTER partFilter : values()) {
                result.add(partFilter.name());
            }
            return result;
        }
    }

    public static class KEY_DEFAULT_DIRECTIVE_PROCESSING_BEHAVIOUR_OPTIONS {
        /**
         * These stored strings are all lower case and differ from the constant names; for example,
         * CREATE_AND_COMMENT maps to "createorcomment".
         */
        public static final String CREATE_AND_COMMENT ="createorcomment";
        public static final String DISABLED ="disabled";
        public static final String ON_COMMENT ="oncomment";
        public static final String ON_CREATE ="oncreate";

        public static final String[] VALUES = new String[]{
                CREATE_AND_COMMENT,ON_CREATE,ON_COMMENT,DISABLED
        };
    }

    enum USE_WORKFLOW_DURING_CONDITION {
        create, 
        comment,
        createAndComment
    }
    
    enum WORKFLOW_RUN_AS_OPTIONS
    {
        emailSenderUserOnly,
        nominatedUserOnly,
        issueAssigneeOnly
    }
    
    enum RUN_WORKFLOW_CONDITION
    {
        forAssignee,
        forNonAssignee
    }

    enum PRECEDENCE_TYPES {
        bulk, list, junk;
    }

    enum CreateUserFromEmailCondition{
        always,
        existInAlternateOnly;
    }

    enum PROPERTY_GROUP {
        PreProcTask;
    }

    enum VARIABLE_REPLACEMENTS {
        reporter;
    }

    enum POST_FUNCTION_NOTIFICATION_ENTITY {
        reporter, currentAssignee, allWatchers, currentUser, projectLead, componentLeads, requestParticipants;
    }

    enum FromAddressParseOrder{
        replyToThenFrom,
        fromThenReplyTo;
    }

    enum NOTIFICATION_TYPE {
        eventListener, postFunction, adHoc, rejection, hint;
    }

    enum DIRECTIVE_SET_STATUS {
        enabled, disabled
    }
    
    enum DEFAULT_LABEL_HANDLING {
        inherit, override;
    }

    enum JsdCommentVisibilityType {
        PUBLIC, PRIVATE;
    }

    enum NotificationSourceType{
        ISSUE_EVENT, POST_FUNCTION, AD_HOC, USER_EVENT
    }
    
    /**
     * Its constant names overlap NotificationSourceType (AD_HOC, POST_FUNCTION), but the two enums
     * are unrelated types.
     */
    enum AdHocNotificationType {
        AD_HOC, POST_FUNCTION
    }

    /**
     * Constants are upper case, and valueOf matches names exactly, so "forward" would not resolve
     * to FORWARD.
     */
    enum ArchivedIssueHandlingActions {
        FORWARD, REJECT, INHERIT;
    }

    enum TemplateAuditEventTypes {
        UPDATE, RESTORE, DELETE, CREATE;
    }

    enum ProfileAuditEventType {
        UPDATE, DELETE, CREATE, COPY, IMPORT, RESTORE;
    }

    enum CustomEventFireMode {
    	SINGLE, BUNDLE, BOTH;
    }

    /**
     * The options in the user creation property.
     */
    enum UserCreationOption {
        /**
         * Constant names are lower case; valueOf("all") resolves to all, while "ALL" throws
         * IllegalArgumentException.
         */
        lazy, sender, recipients, all;
    }
}
