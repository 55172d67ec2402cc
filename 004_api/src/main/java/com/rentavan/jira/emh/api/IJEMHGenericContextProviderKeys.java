/*
 * Constant String keys shared across the system, each named for the object or value it identifies,
 * such as managers, utilities, message parts and number types. As interface fields they are
 * implicitly public static final. Lookups by these keys are case-sensitive, so keys that differ
 * only in letter case are still distinct.
 */
package com.rentavan.jira.emh.api;

/**
 * Just for housing some useful constants that easy access across the system.
 *
 */
public interface IJEMHGenericContextProviderKeys {
	
	String APPLICATION_PROPERTIES_KEY = "applicationProperties";
	String CONTEXT_KEY = "context";
	String I18N_KEY = "i18n";
	String ACTION_USER_KEY = "actionUser";
	/**
	 * actionUser and actionerUser are separate keys, so code reading one will not see a value
	 * stored under the other.
	 */
	String ACTIONER_USER_KEY = "actionerUser";
	String URL_KEY = "url";
	/**
	 * BASE_URL_KEY ("baseurl") and URL_KEY ("url") are distinct keys.
	 */
	String BASE_URL_KEY = "baseurl";
	String STRING_UTILS_KEY = "stringUtils";
	String PAD_SIZE_KEY = "padSize";	
	String DATE_FORMATTER_KEY = "dateFormatter";
	String LFBEAN_KEY = "lfbean";
	String RENDERER_MANAGER_KEY = "rendererManager";
	String USER_PROPERTY_MANAGER_KEY = "userPropertyManager";
	String USER_MANAGER_KEY = "userManager";
	String WATCHER_MANAGER_KEY = "watcherManager";
	String PROJECT_MANAGER_KEY = "projectManager";
	String ISSUE_MANAGER_KEY = "issueManager";
	String WIKI_RENDER_KEY = "wikiRenderer";
	String JEMH_VERSION_KEY = "jemhVersion";
	String JEMH_MACROS_KEY = "jemhMacros";
	String JEMH_DATE_UTILS_KEY = "jemhDateUtils";
	String JEMH_UTILS_KEY = "jemhUtils";
	String JEMH_DIRECTIVE_SET_LINK_MANAGER_KEY = "jemhDirectiveSetLinkManager";
	/**
	 * These two keys use capitalised, hyphenated spelling, unlike the camelCase keys around them,
	 * and must be matched exactly.
	 */
	String PRECEDENCE_KEY = "Precedence";
	String AUTO_SUBMITTED_KEY = "Auto-Submitted";
	String ALL_COMMENTS_KEY = "allComments";
	String ALL_USERS_KEY = "allUsers";
	String ALL_ROLES_KEY = "allRoles";
	String CUSTOM_FIELD_MANAGER_KEY = "customFieldManager";
	String ISSUE_LINK_SERVICE_KEY = "issueLinkService";
	String REMOTE_ISSUE_LINK_SERVICE_KEY = "remoteIssueLinkService";
	String OBJECT_FACADE_KEY = "objectFacade";
	String OBJECT_TYPE_FACADE_KEY = "objectTypeFacade";
	String OBJECT_SCHEMA_FACADE_KEY = "objectSchemaFacade";
	String OBJECT_TYPE_ATTRIBUTE_FACADE_KEY = "objectTypeAttributeFacade";
	
	String JIRA_LOGO_URL_KEY = "jiraLogoUrl";
	/**
	 * Spelled all in lower case, unlike the camelCase jemhUtils key above.
	 */
	String JIRA_UTILS_KEY = "jirautils";
	String FROM_ADDRESS_KEY= "fromAddress";
	String SENDER_USER_KEY = "senderUser";
	String ALL_ADDRESSES_KEY = "allAddresses";
	String SUBJECT_KEY = "subject";
	String TO_ADDRESSES_KEY = "toAddresses";
	String CC_ADDRESSES_KEY = "ccAddresses";
	String BCC_ADDRESSES_KEY = "bccAddresses";
	String SENT_DATE_KEY = "sentDate";
	String RECEIVED_DATE_KEY = "receivedDate";
	String BODY_KEY = "body";
	String COMMENT_MANAGER_KEY = "commentManager";
	String PROJECT_ROLE_MANAGER_KEY = "projectRoleManager";
	
	String SEARCH_SERVICE_KEY = "searchService";
	String USER_SEARCH_SERVICE_KEY = "userSearchService";
	String GROUP_MANAGER_KEY = "groupManager";

	
	String MESSAGE_KEY = "message";
	
	//used for custom field extracted values
	String EXTRACTED_RESULT_MAP_KEY = "extractedResultMap";
	String RELATED_ISSUE_KEY = "relatedIssue";
	
	//number types for use in templates
	String LONG_KEY = "Long";
	/**
	 * Capitalised like the type name, alongside LONG_KEY ("Long").
	 */
	String INTEGER_KEY = "Integer";

    //for template theme switching
    String CONTEXT_TYPE = "contextType";

    /**
     * "textutils" and "textUtils" differ only in case, so they are two separate keys that can hold
     * different values.
     */
    String TEXT_UTILS = "textutils";
    String TEXT_UTILS_UP = "textUtils";

    //for paging
    String PAGER_FILTER_KEY = "pagerFilter";

    //for finding JQL query builder
    String JQL_QUERY_BUILDER_KEY = "jqlQueryBuilder";
}
