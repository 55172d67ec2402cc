package com.rentavan.jira.emh.api;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.export.beans.CatchAddressBean;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.export.beans.NagiosFPConfigBean;
import com.rentavan.jira.emh.api.export.beans.PreProcTaskItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.api.export.beans.RegexpProcConfigBean;
import com.rentavan.jira.emh.api.export.beans.ScriptFPConfigBean;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Combines system settings, keys and data types with per-profile settings. Besides getters, it
 * holds per-message state through initWith, the setMatching* setters and clearMessage, so it is
 * more than a read-only view.
 */
public interface IJEMHRuntimeConfig extends IJEMHSystemConfigHelper, IJEMHKeys, IJEMHDataTypes {

	public static final String SUB_ADDRESS_REGEXP = "(.*)[+|#]([a-z|A-Z]*)([@].*)";

	/**
	 * Requires an uppercase letter followed by at least one more uppercase letter, digit or
	 * underscore, then a hyphen and digits. "ABC-123" matches, but "A-1" (only one char before the
	 * hyphen) and "abc-1" do not. The word boundaries also reject "ABC-12x" and "XABC-12" inside a
	 * longer word.
	 */
	public static final String DEFAULT_SUBJECT_ISSUE_KEY_REGEXP = "\\b[A-Z][A-Z_0-9]+-[0-9]+\\b";

	/**
	 * Mail header name, used as written, that marks machine-generated messages.
	 */
	public static final String AUTO_SUBMITTED = "Auto-Submitted";

	/**
	 * SimpleDateFormat pattern: two-digit day, abbreviated month name (locale dependent) and
	 * four-digit year, separated by slashes.
	 */
	public static final String FALLBACK_DEFAULT_DUE_DATE_FORMAT = "dd/MMM/yyyy";
	public static final String FALLBACK_DEFAULT_ISSUE_TYPE = "bug";

	public static final String KEY_JEMHUI_EMAIL_SOURCE = "_jemhEmailSource";
	/**
	 * Built from the constant above, so its value is "_jemhEmailSourceUserKey"; renaming the base
	 * key changes both.
	 */
	public static final String KEY_JEMHUI_EMAIL_SOURCE_USERKEY = KEY_JEMHUI_EMAIL_SOURCE + "UserKey";

	/**
	 * The create and comment defaults differ only in their prefix and share the same %Y, %T and %P
	 * tokens.
	 */
	public static final String DEFAULT_CREATE_EMAIL_NAME_FORMAT = "create-%Y-%T-%P";
	public static final String DEFAULT_COMMENT_EMAIL_NAME_FORMAT = "comment-%Y-%T-%P";

	public KeyValuePair[] getAliases();

	/**
	 * @deprecated Use of this value is deprecated in favour of use of
	 * {@link #getJiraUserSenderCFId()}
	 * @return JIRA User from plain text field custom field id
	 */
	@Deprecated
	public String getAssignJiraUsersNameToCustomField();

	/**
	 * @return Custom field id into which sender users name is written
	 * <br/>
	 * <b>NB</b> this supercedes / replaces {@link #getAssignJiraUsersNameToCustomField()}
	 */
	public String getJiraUserSenderCFId();

	/**
	 * @deprecated Use of this value is deprecated in favour of use of
	 * {@link #getJiraUserSenderEmailAddressCFId()}
	 * @return JIRA users email address custom field completion
	 */
	@Deprecated
	public String getAssignJiraUsersOriginalEmailAddressToCustomField();

	/**
	 * @return Id of the custom field into which email address original addresser was
	 * addressed.
	 * <br/>
	 * <b>NB</b> this supercedes / replaces {@link #getAssignJiraUsersOriginalEmailAddressToCustomField()}
	 */
	public String getJiraUserSenderEmailAddressCFId();

	/**
	 * @deprecated Use of this value is deprecated in favour of use of
	 * {@link #getNonJiraUserSenderNameCFId()}
	 * @return non JIRA users original name custom field completion
	 */
	@Deprecated
	public String getAssignNonJiraUsersOriginalNameToCustomField();

	/**
	 * @return Id of the custom field into which name of original addresser was
	 * written.
	 * <br/>
	 * <b>NB</b> this supercedes / replaces {@link #getAssignNonJiraUsersOriginalNameToCustomField()}
	 */
	public String getNonJiraUserSenderNameCFId();

	/**
	 * @deprecated Use of this value is deprecated in favour of use of
	 * {@link #getNonJiraUserSenderEmailAddressCFId()}
	 * @return non JIRA users email address custom field completion
	 */
	@Deprecated
	public String getAssignNonJiraUsersOriginalEmailAddressToCustomField();

	/**
	 * @return Id of the custom field into which email address original addresser was
	 * addressed.
	 * <br/>
	 * <b>NB</b> this supercedes / replaces {@link #getAssignNonJiraUsersOriginalEmailAddressToCustomField()}
	 */
	public String getNonJiraUserSenderEmailAddressCFId();

	public String[] getWhitelistedAttachmentTypes();

	public String[] getBlacklistedAttachmentTypes();

	public String[] getBlacklistedAttMimeTypes();

	public String[] getBlacklistRecipients();

	public String[] getBlacklistSenders();

	public String[] getNonRenamedAtts();

	public OperatingMode getOperatingMode();

	/**
	 * @deprecated Use of this value is deprecated in favour of use of
	 * {@link #getFingerprintHandlingAction()}
	 * @return Ignore or Fail to process Bulk Messages ("Precedence: Bulk", etc)
	 */
	@Deprecated
	public String getBulkHandlingAction();

	/**
	 * 
	 * @return FingerPrintHandlingActions enum of action.
	 */
	public FingerprintHandlingActions getFingerprintHandlingAction();

	public ArchivedIssueHandlingActions getArchivedIssueAction();

	public List<CatchAddressBean> getCatchEmailAddresses();

	/**
	 * Evaluates the given message against project mapping domain rules and returns the match as a
	 * CatchEmailResult.
	 */
	public CatchEmailResult getProjectMappingDomainRuleAddresseeMatch(Message message);

	public String[] getCatchEmailHeaders();

	public String[] getCCHandling();

	public JSD_REQUEST_PARTICPANT_FILTER getJsdRequestParticipantFilter();

	/**
	 * @deprecated This function is deprecated in favour of {@link #getCCHandlingJiraUsersCFId()}
	 * @return Custom Field (by name) into which to put JIRA users as read from CC list
	 */
	@Deprecated
	public String getCCHandlingJiraUsersCustomFieldName();

	/**
	 * @return CustomField ID into which to put JIRA users as read from CC list
	 */
	public String getCCHandlingJiraUsersCFId();

	/**
	 * @deprecated This function is deprecated in favour of {@link #getCCHandlingNonJiraUsersCFId()}
	 * @return Custom Field (by name) into which to put non JIRA users as read from CC list
	 */
	@Deprecated
	public String getCCHandlingNonJiraUsersCustomFieldName();

	/**
	 * @return CustomField ID into which to put non JIRA users as read from CC list
	 */
	public String getCCHandlingNonJiraUsersCFId();

	/**
	 * @deprecated This function is deprecated in favour of {@link #getCCEmailAddressesCFId()}
	 * @return Custom Field (by Name)  to put CC headers into
	 */
	@Deprecated
	public String getCCEmailAddressesCustomFieldName();

	/**
	 * @return Custom Field ID to put CC headers into
	 */
	public String getCCEmailAddressesCFId();

	public String getCreateUsersIDFrom();


	public CreateUserFromEmailCondition getCreateUsersFromEmailCondition();

	public String getAlternateIdProvider();

	public String[] getCreateUsersIDFromEmailDomainBlacklist();

	public String[] getCreateUsersIDFromEmailDomainWhitelist();

	public String getCustomEmailFromAddress();

	public String getCustomEmailFromName();

	public String getCustomEmailReplyToAddress();

	public String getCustomEmailReplyToName();

	public String[] getDefaultAutoJoinGroups();

	public UserAutoJoinGroupCondition getAutoJoinGroupCond();

	public boolean isAutoJoinNewUsersGroup();

	public String getDefaultCommentVisibility();

	/**
	 * Looks up the default value by custom field name. The overload below takes the CustomField
	 * itself plus a forceValue flag.
	 */
	public String getDefaultCustomFieldValue(String customFieldName, Message message);

	public String getDefaultCustomFieldValue(CustomField customField, boolean forceValue, Message message);

	public boolean isDefaultCustomFieldRuleMatch(String customFieldName, Issue issue);

	public String[] getDateFormats();

	public String[] getDateTimeFormats();

	public String getDefaultDueDateDays();

	public int getDefaultIssueCommentLimit();

	public int getDefaultIssueCommentSizeLimitKb();

	public String getDefaultIssueLinkType();

	public boolean isCommentVisibilityOptional();

	public ProjectMappingEvalStrategy getProjectMappingEvalStrategy();

	public String getDefaultReporterUserKey();

	public String getDefaultSummary();

	public String getDefaultComment();

	public String getDefaultWorklogSecurityGroup();

	public String getDefaultWorklogSecurityRole();

	public String getDirectiveProcessingBehaviour();

	public boolean isUseTranslatedFieldNames();

	public String[] getWhitelistDirectives();

	public String[] getBlacklistDirectives();

	public String[] getDirectiveGroups();

	public int getEatEmptyBodyLinesMax();

	public String[] getEnabledFieldProcessors();

	public String getForceUserIdCase();

	/**
	 * The template getters return boxed Integer, so a value may be null and must be checked before
	 * unboxing to int.
	 */
	public Integer getHintogramEmailTemplate();

	public Integer getIndicateSourcedByEmailTemplate();

	public Integer getForwardEmailTemplate();

	public Integer getUserSignupEmailTemplate();

	public Integer getThreadMatchRejectTemplate();

	public int calculateFinalCharLimit();

	public String getIssueCommentLimitExceededAction();

	public String getNonJiraIssueFormat();

	@Override
	public JiraDurationUtils getJiraDurationUtils(JiraAuthenticationContext jiraAuthenticationContext);

	public NagiosFPConfigBean getNagiosConfiguration();

	/**
	 * @return ScriptFPConfigBean
	 */
	public ScriptFPConfigBean getScriptConfigBean();

	public String getOverrideHintOgramEmailAddress();

	public ApplicationUser getPrivilegedUser();

	public ConfigurationBean getConfiguration();

	public int getProfileId();

	public String getProfileGroupKey();

	public boolean isProfileGroupDefault();

	public boolean isGroupOutcomeControlEnabled();

	/**
	 * Outcomes in this set are the ones the configuration lists to ignore. An empty set names
	 * none.
	 */
	public Set<IJEMHFPAuditEventEntiyDef.ProcessingOutcome> getProcessOutcomesToIgnore();

	public String getProfileName();

	public int getProfileGroupOrder();

	public List<ProjectMappingItemBean> getProjectDefaults();

	public boolean isSenderMustHaveAcct();

	public String[] getWhitelistSenders();

	public boolean isAddSenderAsWatcher();

	@Override
	public boolean isAllowUnassignedIssues();

	public boolean isAutoFlushMailQueue();

	public boolean isCommentLevelVisibilityForGroupsEnabled();

	public boolean isCreateUsers();

	public String getUserDirectoryForCreate();

	public boolean isCreateUserSignupEmail();

	public boolean isDebugPrintEmail();

	public boolean isDefaultReporterOverridesDerivedReporter();

	public boolean isEnableAutomaticIssueAssignee();

	@Override
	public boolean isExternalUserManagementEnabled();

	public boolean isHintOgramEnabled();

	public boolean isNotifyOfAllIssueCreationFailure();

	/**
	 * @deprecated This config is deprecated
	 * @return the custom event fire mode
	 */
	@Deprecated
	public CustomEventFireMode getCustomEventFireMode();

	/**
	 * @deprecated use of this custom header is deprecated
	 */
	@Deprecated
	public boolean isIndicateSourcedByEmailHeader();

	public CommentHeaderCondition getCommentHeaderCondition();

	public boolean isIndicateWhichHandlerProcessedMail();

	@Override
	public boolean isIssueAttachmentsEnabled();

	public boolean isEmbeddedAttsEnabled();

	@Override
	public boolean isIssueLinkingEnabled();

	@Override
	public boolean isIssueVotingEnabled();

	@Override
	public boolean isIssueWatchingEnabled();

	public boolean isNotifyUsers();

	public boolean isProjectAutoAssign();

	public boolean isProjectAutoAssignSubAddresses();

	public BlacklistOutcomeHandling getBlacklistOutcomeHandling();

	public boolean isStripQuotes();

	@Override
	public boolean isUnassignableIssuesEnabled();

	public boolean isUpdateWithCommentsAlwaysToTriggerUpdateEvents();

	public OnCommentEventBehaviour getOnCommentEventBehaviour();

	public boolean isUseEmailSenderForSecurityChecks();

	public boolean isUseGenericEventEnabled();

	public boolean isProjLeadForForward();

	public Set<JEMHUserBean> getForwardUsers();

	public String getForwardEmails();

	public String getIssueSecurityLevel();

	public String getHtmlExtractMethod();

	public HtmlImageHandling getHtmlImageHandling();

	public boolean isUseProvidedHtmlImageAttributes();

	public String getHtmlImageAttributes();

	public HtmlLinkHandling getHtmlLinkHandling();

	public boolean isAssigneeFirstValidUser();

	public String getSubjectCleanupRegexps();

	public String getBodyCleanupRegexps();

	public String getSubjectIssueKeyRegexp();

	public String getForwardSubjectPrefixes();

	public boolean isPreValidateCustomFieldValues();

	public boolean isHideHtmlLinks();

	public boolean isRemoveNbsp();

	public boolean isIgnoreSubjectIssueKeys();

	public List<RegexpProcConfigBean> getRegexpFPConfiguration();

	public AttachEmailToIssueCondition getAddEmailToIssueCond();

	public AddOrigBodyToIssueCondition getAddOrigEmailBodyToIssue();

	public boolean isDisableAttZipWrapper();

	public String getCreateEmailNameFormat();

	public String getCommentEmailNameFormat();

	public String getProjAssignFromSubj();

	public int getCustomEventOnComment();

	public ContentTypePreference getBodyFormatPreference();

	public List<LdapDetailsDTO> getLdapConfigs();

	public boolean isAutoLabelEnabled();

	public List<String> getAutoLabelIgnores();

	public Map<String, String> getAutoLabelSubstitutions();

	public int getAutoLabelMinCharCount();

	public int getAutoLabelMaxCharCount();

	public String getAutoLabelSubjectDelimiter();

	public AutoLabelCaptureMode getAutoLabelCaptureMode();

	public boolean isAutoLabelAddSuggestions();

	public boolean isAutoLabelAddUniqueOriginals();

	public boolean isCanCreateLabels();

	public boolean isAutoLabelSenderDomain();

	public AutoLabelSenderStorage getAutoLabelSenderStorage();

	public Set<String> getWhitelistAutoLabelSenderDomains();

	public Set<String> getBlacklistAutoLabelSenderDomains();

	/**
	 * @deprecated for removal in favour of {@link #getSenderDomainCfId()}
	 * @return name of the custom field in which the domain is stored
	 */
	@Deprecated
	public String getSenderDomainCf();

	/**
	 * @return id of the custom field in which the domain is stored
	 */
	public String getSenderDomainCfId();

	public int getCustomEventOnCreate();

	public boolean isColonSuffixMultilineDisabled();

	public boolean isAddAttachImgLinks();

	public boolean isAddAttachFileLinks();

	/**
	 * @deprecated for removal in favour of {@link #getEmailSentDateCFId()}
	 * @return use the custom field id
	 */
	@Deprecated
	public String getEmailSentDateCF();

	/**
	 * @return Id of custom field to hold original email sent date
	 */
	public String getEmailSentDateCFId();

	public boolean isAllowAnonymousCommenting();

	public SpamHandling getXspamFlagHandling();

	public String getNonCatchmailMatchAction();

	public String getNoIssOnCommentAction();

	public boolean isNormaliseNewlines();

	public boolean isUseReprocessedMessage();

	public boolean isThreadCheckDisabled();

	public boolean isMergeResentMessages();

	public ThreadMatchLimitType getThreadMatchLimit();

	public boolean isThreadMatchRejectEnforced();

	public String[] getThreadMatchNotWithResolutions();

	public String getThreadMatchJql();

	public boolean isNotifyThreadMatchReject();

	public ThreadMatchRejectFromSource getThreadMatchRejectFromSrc();

	/**
	 * Unlike the other custom field ids in this interface, which are Strings, this id is a
	 * primitive long, so it cannot be null.
	 */
	public long getThreadRejectSenderCfId();

	public String getNoCommentHeaderAddresses();

	public HtmlNewlineOption getHtmlDivTagHandling();

	public HtmlNewlineOption getHtmlSpanTagHandling();

	public HtmlNewlineOption getHtmlTableTagHandling();

	public HtmlNewlineOption getHtmlImgTagHandling();

	public HtmlNewlineOption getHtmlParaTagHandling();

	public HtmlNewlineWikiBreakOption getHtmlBreakTagHandling();

	public HtmlHeadingLevel getHtmlHeadingEnabledLevel();

	public HtmlHrTagHandling getHtmlHrTagHandling();

	public HtmlPreTagHandling getHtmlPreTagHandling();

	public HtmlBlkQtTagHandling getHtmlBlkQtTagHandling();

	public HtmlCodeTagHandling getHtmlCodeTagHandling();

	public HtmlTextColourHandling getHtmlTextColourHandling();

	public HtmlSubTagHandling getHtmlSubTagHandling();

	public HtmlSupTagHandling getHtmlSupTagHandling();

	public HtmlEmTagHandling getHtmlEmTagHandling();

	public HtmlCiteTagHandling getHtmlCiteTagHandling();

	public HtmlTableRendering getHtmlTableRendering();

	public HtmlBoldTagHandling getHtmlBoldTagHandling();

	public HtmlItalicTagHandling getHtmlItalicTagHandling();

	public HtmlStrikeTagHandling getHtmlStrikeTagHandling();

	public HtmlUnderlineTagHandling getHtmlUnderlineTagHandling();

	public HtmlOrderedListTagHandling getHtmlOrderedListTagHandling();

	public HtmlUnorderedListTagHandling getHtmlUnorderedListTagHandling();

	public boolean isEnableGenericThirdPartyCFHandling();

	public IJEMHMessageFilterProvider[] getEnabledMessageFilters();

	public boolean isTreatUnprivilegedAsNonJira();

	public String getUnprivReporterAction();

	public String getUnprivReporterCondition();

	public List<PreProcTaskItemBean> getPreProcTasks();

	/**
	 * Config fields are returned per task, so each IJEMHMailHeaderPreProcTask gets its own list.
	 */
	public List<ConfigField> getPreProcTaskConfig(IJEMHMailHeaderPreProcTask preProcTask);

	public boolean isEscapeWikiMarkup();

	public boolean isUseXpriorityHeader();

	public FromAddressParseOrder getFromAddressParseOrder();

	public LdapDetailsDTO getDlLdapConfig();

	public boolean isAddIssueEntityProps();

	public UserCreationOption getCreateUsersOption();

	/**
	 * The parameter keeps the name "string" as declared.
	 */
	public String getPrecedenceFilterAction(String string);

	public ProjectMappingItemBean getDefaultMapping();

	/**
	 * These setters modify the object, so it carries state beyond static configuration.
	 * getMappedProjectKey and clearMessage belong to the same per-message state.
	 */
	public void setMatchingParent(ProjectMappingItemBean parentProjectMapping);

	public void setMatchingDomainRule(ProjectDomainMappingBean projectDomainBean);

	public void setMatchingGroupRule(ProjectGroupMappingBean projectGroupMappingItemBean);

	public void setMatchingKeywordRule(ProjectKeywordMappingBean projectKeywordMappingBean);

	public void setMatchingScriptRule(ProjectScriptMappingBean projectScriptMappingItemBean);

	public String getMappedProjectKey();

	public void clearMessage();

	/**
	 * Reads the javax.mail Message, so mail access failures surface as MessagingException. The
	 * result is a ProcessingOutcome, the same type used by getProcessOutcomesToIgnore.
	 */
	public IJEMHFPAuditEventEntiyDef.ProcessingOutcome initWith(Message message, IJEMHFPAuditEventEntiyDef fpAuditEntity) throws MessagingException;

	public IJEMHMessageMetaData getMessageMetaData();

	public JsdCommentVisibilityType getAgentCommentVisibility();

	public JsdCommentVisibilityType getCollabCommentVisibility();

	public boolean isJsdExternalCommentsEnabled();

	public int getProcessingThrottle();

	public boolean isAddOrgMemberAsReqPart();

	/**
	 * Returns a javax.mail Message, distinct from the one passed to initWith, as its name marks it
	 * post-processed.
	 */
	public Message getPostProcessedMessage();

	public String getCustomActionFromConfig(String actionKey, String defaultAction);

	public Set<String> getCustomMessageFilterHeaders();

}
