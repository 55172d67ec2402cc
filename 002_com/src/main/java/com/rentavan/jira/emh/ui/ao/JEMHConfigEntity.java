/*
 * Holds every setting of one mail-handling configuration as a single table row mapped by the
 * Active Objects library. Each getter and setter pair with a matching name and type becomes one
 * column, and no method here carries logic or validation. Plain values cover issue creation, user
 * creation, thread matching, subject and body cleanup, HTML rendering, attachments, sender
 * filtering, events and directives. The @OneToMany and @OneToOne getters store nothing in this
 * table; the library resolves them by finding rows in related tables whose reference points back
 * at this configuration, such as JEMHCustomFieldDefaultEntity and JEMHEnabledMsgFilterEntity rows
 * through their getConfiguration. The row itself points at its owning profile through one
 * reference column.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.OneToMany;
import net.java.ao.OneToOne;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The library uses this explicit table name instead of deriving one from the interface name.
 * Changing it makes the entity read and write a different table and leaves existing rows where
 * they are.
 */
@Table("config")
public interface JEMHConfigEntity extends JEMHEntity {

	/**
	 * Fields declared in an interface are implicitly static and final, so this is a fixed constant
	 * shared by all callers, not a stored column, since the library maps only accessor methods. No
	 * method in this interface compares the value given to setProcessingThrottle against it; any
	 * such bound has to be applied where the throttle is set or read.
	 */
	public static int MAX_PROCESSING_THROTTLE = 15000;

	/**
	 * Backed by a reference column on this table that holds the profile row's id. The getter turns
	 * that id back into the profile entity, and the setter changes which profile this
	 * configuration belongs to.
	 */
	public JEMHProfileEntity getJEMHProfileEntity();

	public void setJEMHProfileEntity(JEMHProfileEntity entity);

	// Issue Create
	@StringLength(StringLength.UNLIMITED)
	public String getPrivilegedUser();

	/**
	 * The column name comes from the accessor name, so a getter and setter must share the name and
	 * type to map to the same column. Renaming both points them at a new column instead of
	 * carrying the stored values over.
	 */
	public void setPrivilegedUser(String userName);

	/**
	 * Primitive boolean accessors like this one hand callers only true or false, so these flags
	 * have no separate unset state as seen through the getter.
	 */
	public boolean isStrictJiraPermissions();

	public void setStrictJiraPermissions(boolean strictPerms);

	public boolean isReporterOverridesDerived();

	public void setReporterOverridesDerived(boolean override);

	public boolean isAllowAnonymousCommenting();

	public void setAllowAnonymousCommenting(boolean emailCommenting);

	public boolean isUseEmailSenderForSecurity();

	public void setUseEmailSenderForSecurity(boolean emailSecurity);

	public boolean isCommentVisibilityForGroups();

	public void setCommentVisibilityForGroups(boolean commentGroups);

	public boolean isTreatUnprivAsNonJira();

	public void setTreatUnprivAsNonJira(boolean unprivAsNonJira);

	public String getUnprivReporterAction();

	public void setUnprivReporterAction(String unprivActn);

	public String getUnprivReporterCondition();

	public void setUnprivReporterCondition(String unprivCond);

	/**
	 * UNLIMITED makes the library create an unbounded text column, so a value of any length can be
	 * stored in this field.
	 */
	@StringLength(StringLength.UNLIMITED)
	public String getIssueSecurityLevel();

	public void setIssueSecurityLevel(String secLevel);

	@StringLength(StringLength.UNLIMITED)
	public String getCommentVisibility();

	public void setCommentVisibility(String commentVis);

	public boolean isCommentVisOptional();
	
	public void setCommentVisOptional(boolean commentVisOptional);

	public boolean isJsdExternalCommentsEnabled();
	
	public void setJsdExternalCommentsEnabled(boolean jsdExternalMode);

	/**
	 * Deprecation only warns Java callers. Because the accessors are still declared, the library
	 * keeps mapping this field, and the component and fallback fields below, to columns, so stored
	 * data stays readable.
	 */
	@Deprecated
	@StringLength(StringLength.UNLIMITED)
	public String getProject();

	public void setProject(String project);

	@Deprecated
	@StringLength(StringLength.UNLIMITED)
	public String getComponent();

	public void setComponent(String component);

	@Deprecated
	@StringLength(StringLength.UNLIMITED)
	public String getFallbackProjectIssueType();

	public void setFallbackProjectIssueType(String fallback);

	public boolean isProjectAutoAssign();

	public void setProjectAutoAssign(boolean projectAutoAssign);

	@StringLength(StringLength.UNLIMITED)
	public void setProjAssignFromSubj(String projRegExp);

	public String getProjAssignFromSubj();

	public boolean isUseSubAddresses();

	public void setUseSubAddresses(boolean subAddr);

	@StringLength(StringLength.UNLIMITED)
	public void setProjectMappingEvalStrategy(String evalStrategy);

	public String getProjectMappingEvalStrategy();

	/**
	 * A one-to-many relation has only this getter. The library fills the array by querying the
	 * mapping table for rows whose reference points at this configuration, so adding or removing a
	 * mapping means saving or deleting such a row, not changing this entity.
	 */
	@OneToMany
	public JEMHProjectMappingEntity[] getProjectMappings();

	@StringLength(StringLength.UNLIMITED)
	public String getSummary();

	public void setSummary(String summary);

	@StringLength(StringLength.UNLIMITED)
	public String getComment();

	public void setComment(String comment);

	@StringLength(StringLength.UNLIMITED)
	public String getLabel();

	public void setLabel(String label);

	public boolean getAddSenderAsWatcher();

	public void setAddSenderAsWatcher(boolean sndrWatch);

	@StringLength(StringLength.UNLIMITED)
	public String getIssueLinkType();

	public void setIssueLinkType(String issueLinkType);

	@StringLength(StringLength.UNLIMITED)
	public String getWorklogSecurityRole();

	public void setWorklogSecurityRole(String wklogSecRole);

	@StringLength(StringLength.UNLIMITED)
	public String getWorklogSecurityGroup();

	public void setWorklogSecurityGroup(String wklogSecGrp);

	/**
	 * Here and in other pairs the setter comes first. Declaration order has no effect on the
	 * mapping, which pairs accessors by name.
	 */
	public void setThrdPtyCfGenHndl(boolean thrdPty);

	public boolean isThrdPtyCfGenHndl();

	@StringLength(StringLength.UNLIMITED)
	public void setDefaultDueDateDays(String days);

	public String getDefaultDueDateDays();

	/**
	 * Deprecated, yet still mapped to a column since both accessors remain declared. The date and
	 * date-time format lists below are separate unbounded columns.
	 */
	@Deprecated
	public String getDueDateFormat();

	@Deprecated
	public void setDueDateFormat(String format);

	@StringLength(StringLength.UNLIMITED)
	public String getDateFormats();

	public void setDateFormats(String frmts);

	@StringLength(StringLength.UNLIMITED)
	public String getDateTimeFormats();

	public void setDateTimeFormats(String frmts);

	/**
	 * The comment limit and maximum size are primitive ints, so they always read as numbers. What
	 * zero or a negative value means is decided by the code that reads them.
	 */
	public int getIssueCommentLimit();

	public void setIssueCommentLimit(int limit);

	public int getIssueCommentMaxKb();

	public void setIssueCommentMaxKb(int limit);

	@StringLength(StringLength.UNLIMITED)
	public String getIssueCommentLimitAction();

	public void setIssueCommentLimitAction(String action);

	public String getReporterUserName();

	public void setReporterUserName(String userName);

	public boolean isEnableAutoIssueAssignee();

	public void setEnableAutoIssueAssignee(boolean assignAutoAssign);

	public boolean isCreateUsers();

	public void setCreateUsers(boolean createUsers);

	@StringLength(StringLength.UNLIMITED)
	public String getUserDirectoryForCreate();

	public void setUserDirectoryForCreate(String userDirectoryForCreate);

	public boolean isCreateUserSignupEmail();

	public void setCreateUserSignupEmail(boolean createUsers);

	public boolean isNotifyUsers();

	public void setNotifyUsers(boolean notify);

	@StringLength(StringLength.UNLIMITED)
	public String getCreateUsersIDFrom();

	public void setCreateUsersIDFrom(String token);

	@StringLength(StringLength.UNLIMITED)
	public String getCreateUsersOption();

	public void setCreateUsersOption(String option);

	@StringLength(StringLength.UNLIMITED)
	public String getCreateUsersEmailCond();

	public void setCreateUsersEmailCond(String cond);

	@StringLength(StringLength.UNLIMITED)
	public String getForceUserIdCase();

	public void setForceUserIdCase(String caseMode);

	@StringLength(StringLength.UNLIMITED)
	public String getAutoJoinGroups();

	public void setAutoJoinGroups(String groups);

	@StringLength(StringLength.UNLIMITED)
	public String getAutoJoinGroupCond();

	public void setAutoJoinGroupCond(String cond);

	@StringLength(StringLength.UNLIMITED)
	public String getAlternateIdProviderKey();

	public void setAlternateIdProviderKey(String singleLineRegExp);

	@StringLength(StringLength.UNLIMITED)
	public void setCreateUsersEmailWhitelist(String whiteList);

	public String getCreateUsersEmailWhitelist();

	@StringLength(StringLength.UNLIMITED)
	public String getCreateUsersEmailBlacklist();

	public void setCreateUsersEmailBlacklist(String blackList);

	/**
	 * Defaults come from cfdefault rows whose configuration reference, set through
	 * JEMHCustomFieldDefaultEntity.setConfiguration, equals this entity. With no setter here,
	 * adding a default means creating such a row and setting its configuration to this one.
	 */
	@OneToMany
	public JEMHCustomFieldDefaultEntity[] getCustomFieldDefaults();

	/**
	 * Aliases are resolved the same way, from rows in the alias table that refer back to this
	 * configuration.
	 */
	@OneToMany
	public JEMHAliasEntity[] getAliases();

	/**
	 * The operating mode is stored as a plain int, and nothing here restricts which numbers can be
	 * written.
	 */
	public void setOperatingMode(int actPassive);

	public int getOperatingMode();

	/**
	 * The deprecated bulk-handling, fingerprint, catch-address and addressee fields still map to
	 * columns. A separate set of catch addresses is reached through getCatchAddressValues at the
	 * end of this interface.
	 */
	@Deprecated
	@StringLength(StringLength.UNLIMITED)
	public String getBulkHandlingAction();

	@Deprecated
	public void setBulkHandlingAction(String action);

	@Deprecated
	@StringLength(StringLength.UNLIMITED)
	public String getFingerprintHandling();

	@Deprecated
	public void setFingerprintHandling(String fpHandling);

	@StringLength(StringLength.UNLIMITED)
	public String getCatchEmailHeaders();

	public void setCatchEmailHeaders(String headersTo);

	@Deprecated
	@StringLength(StringLength.UNLIMITED)
	public String getCatchEmailAddress();

	@Deprecated
	public void setCatchEmailAddress(String catchAddress);

	@Deprecated
	@StringLength(StringLength.UNLIMITED)
	public String getJemhAddresseeRegexps();

	@Deprecated
	public void setJemhAddresseeRegexps(String jemhToRegExp);

	@StringLength(StringLength.UNLIMITED)
	public String getNonCatchmailMatchAction();

	public void setNonCatchmailMatchAction(String nonCatchAction);

	@StringLength(StringLength.UNLIMITED)
	public String getNoIssOnCommentAction();

	public void setNoIssOnCommentAction(String noIssAction);

	@StringLength(StringLength.UNLIMITED)
	public String getFromAddressParseOrder();

	public void setFromAddressParseOrder(String addressPriority);

	public void setUseReprocessedMessage(boolean reprocessedMessage);

	public boolean isUseReprocessedMessage();

	@OneToMany
	public JEMHPreProcTaskEntity[] getPreProcTasks();

	public void setThreadCheckDisabled(boolean noThreadChecks);

	public boolean isThreadCheckDisabled();

	public void setMergeResentMessages(boolean mergeResent);

	public boolean isMergeResentMessages();

	/**
	 * The thread match limit is stored as text rather than a number. Parsing it, and handling a
	 * blank or non-numeric value, falls to the code that reads it.
	 */
	public void setThreadMatchLimit(String limit);

	public String getThreadMatchLimit();

	public void setThreadMatchRejectEnforced(boolean reject);

	public boolean isThreadMatchRejectEnforced();

	public void setThreadMatchNotwithResl(String resl);

	public String getThreadMatchNotwithResl();

	@StringLength(StringLength.UNLIMITED)
	public String getThreadMatchJql();

	public void setThreadMatchJql(String threadJql);

	public boolean isNotifyThreadMatchReject();

	public void setNotifyThreadMatchReject(boolean threadNotify);

	@StringLength(StringLength.UNLIMITED)
	public String getThreadMatchRejectFromSrc();

	public void setThreadMatchRejectFromSrc(String threadRejectFrom);

	/**
	 * A primitive long holding a custom field id, so it cannot be null, unlike the Integer
	 * template ids further down.
	 */
	public long getThreadRejectSenderCfId();

	public void setThreadRejectSenderCfId(long threadSenderCfId);

	public boolean isIgnoreSubjectIssueKeys();

	public void setIgnoreSubjectIssueKeys(boolean ignoreKeys);

	/**
	 * The issue key pattern has no length annotation, so it is held to the default bounded column,
	 * unlike the cleanup expressions below.
	 */
	public String getSubjectIssueKeyRegexp();

	public void setSubjectIssueKeyRegexp(String regExp);

	@StringLength(StringLength.UNLIMITED)
	public String getSubjectCleanupRegexps();

	public void setSubjectCleanupRegexps(String jsonArray);

	@StringLength(StringLength.UNLIMITED)
	public String getBodyCleanupRegexps();

	public void setBodyCleanupRegexps(String jsonArray);

	@Deprecated
	@StringLength(StringLength.UNLIMITED)
	public String getBodyCleanupOrder();

	@Deprecated
	public void setBodyCleanupOrder(String bodyCleanupOrder);

	@StringLength(StringLength.UNLIMITED)
	public String getForwardSubjectPrefixes();

	public void setForwardSubjectPrefixes(String jsonArray);

	public boolean isNormaliseNewlines();

	public void setNormaliseNewlines(boolean normaliseNewlines);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlExtractMethod();

	public void setHtmlExtractMethod(String htmlExtractMethod);

	public String getHtmlImageHandling();

	public void setHtmlImageHandling(String htmlImageHandling);

	public boolean isUseProvidedImgAttr();

	public void setUseProvidedImgAttr(boolean useProvidedImgAttr);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlImageAttributes();

	public void setHtmlImageAttributes(String htmlImageAttributes);

	/**
	 * Each HTML element kind has its own unbounded text column. Supporting another element kind
	 * means declaring a new getter and setter pair, which adds a column to the table.
	 */
	@StringLength(StringLength.UNLIMITED)
	public String getHtmlLinkHandling();

	public void setHtmlLinkHandling(String htmlLinkHandling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlHeadingLevel();

	public void setHtmlHeadingLevel(String htmlHeadingLevel);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlTableRendering();

	public void setHtmlTableRendering(String htmlTableRendering);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlHrTagHandling();

	public void setHtmlHrTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlPreTagHandling();

	public void setHtmlPreTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlBlkqtTagHandling();

	public void setHtmlBlkqtTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlCodeTagHandling();

	public void setHtmlCodeTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlBoldTagHandling();

	public void setHtmlBoldTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlItalicTagHandling();

	public void setHtmlItalicTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlStrikeTagHandling();

	public void setHtmlStrikeTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlUnderlineTagHandling();

	public void setHtmlUnderlineTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlTextColourHandling();

	public void setHtmlTextColourHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlOlTagHandling();

	public void setHtmlOlTagHandling(String htmlOlTagHandling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlUlTagHandling();

	public void setHtmlUlTagHandling(String htmlUlTagHandling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlSubTagHandling();

	public void setHtmlSubTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlSupTagHandling();

	public void setHtmlSupTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlEmTagHandling();

	public void setHtmlEmTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlCiteTagHandling();

	public void setHtmlCiteTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlDivTagHandling();

	public void setHtmlDivTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlSpanTagHandling();

	public void setHtmlSpanTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlTableTagHandling();

	public void setHtmlTableTagHandling(String handling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlImgTagHandling();

	public void setHtmlImgTagHandling(String htmlImgTagHandling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlParaTagHandling();

	public void setHtmlParaTagHandling(String htmlParaTagHandling);

	@StringLength(StringLength.UNLIMITED)
	public String getHtmlBreakTagHandling();

	public void setHtmlBreakTagHandling(String htmlBrTagHandling);

	public boolean isHideHtmlLinks();

	public void setHideHtmlLinks(boolean htmlLinksHidden);

	public boolean isRemoveNbsp();

	public void setRemoveNbsp(boolean removeNbsp);

	public boolean isPreValidateCfValues();

	public void setPreValidateCfValues(boolean preValidateCfValues);

	@StringLength(StringLength.UNLIMITED)
	public String getEmailSentDateCF();

	public void setEmailSentDateCF(String emailSentCF);

	/**
	 * A one-to-one relation is stored on the auto-label side: that entity holds the reference to
	 * this configuration. There is no setter here, so the link is made from that entity.
	 */
	@OneToOne
	public JEMHAutoLabelConfigEntity getAutoLabelConfig();

	/**
	 * The deprecated delimiter expressions remain mapped alongside the current subject and body
	 * cleanup columns above, and nothing here keeps the two sets in step.
	 */
	@Deprecated
	@StringLength(StringLength.UNLIMITED)
	public String getBodyDelimiterRegexps();

	@Deprecated
	public void setBodyDelimiterRegexps(String oldJsonArray);

	@StringLength(StringLength.UNLIMITED)
	@Deprecated
	public String getOnCommentDelimRegexps();

	@Deprecated
	public void setOnCommentDelimRegexps(String oldJsonArray);

	public int getEatEmptyBodyLinesMax();

	public void setEatEmptyBodyLinesMax(int eatEmptyBodyLines);

	@Deprecated
	public boolean isIndicateSourcedByEmail();

	@Deprecated
	public void setIndicateSourcedByEmail(boolean isIndicateSourcedByEmail);

	public String getCommentHeaderCondition();

	public void setCommentHeaderCondition(String commentHeaderCondition);

	@StringLength(StringLength.UNLIMITED)
	public void setNoCommentHdrAddresses(String noCommentHdrAddresses);

	public String getNoCommentHdrAddresses();

	public void setNonJiraIssueFormat(String nonJiraIssueFormat);

	public String getNonJiraIssueFormat();

	/**
	 * Template ids are Integer rather than int, so null can be stored and read back. A caller can
	 * therefore tell an unset template apart from an id of zero.
	 */
	public void setHintogramTmplId(Integer templateId);

	public Integer getHintogramTmplId();

	public void setSourcedByTmplId(Integer templateId);

	public Integer getSourcedByTmplId();

	public void setForwardTmplId(Integer templateId);

	public Integer getForwardTmplId();

	public void setUserCreateTmplId(Integer templateId);

	public Integer getUserCreateTmplId();

	public void setThreadRejectTmplId(Integer templateId);

	public Integer getThreadRejectTmplId();

	public boolean isStripQuotes();

	public void setStripQuotes(boolean stripQuotes);

	public void setIssueAttachmentsEnabled(boolean attachEmailsEnabled);

	public boolean isIssueAttachmentsEnabled();

	@Deprecated
	public void setAddEmailToIssue(boolean addEmailToIssue);

	@Deprecated
	public boolean isAddEmailToIssue();

	public void setAddOrigEmailBodyToIssue(String attachEmlCondition);

	public String getAddOrigEmailBodyToIssue();

	public void setAddEmailToIssueCond(String addEmailToIssueCond);

	public String getAddEmailToIssueCond();

	public void setEmbeddedAttsEnabled(boolean embeddedAttsEnabled);

	public boolean isEmbeddedAttsEnabled();

	@Deprecated
	public void setAddedEmailNameFormat(String addedEmailNameFormat);

	@Deprecated
	public String getAddedEmailNameFormat();

	public void setDisableAttZipWrapper(boolean disableAttZipWrapper);

	public boolean isDisableAttZipWrapper();

	public void setCreateEmailNameFormat(String createEmailNameFormat);

	public String getCreateEmailNameFormat();

	public void setCommentEmailNameFormat(String commentEmailNameFormat);

	public String getCommentEmailNameFormat();

	public void setAddAttachImgLinks(boolean addAttImg);

	public boolean isAddAttachImgLinks();

	public void setAddAttachFileLinks(boolean addAttFile);

	public boolean isAddAttachFileLinks();

	@StringLength(StringLength.UNLIMITED)
	public void setWhitelistedAttachmentTypes(String whitelistedAttachmentTypes);

	public String getWhitelistedAttachmentTypes();

	@StringLength(StringLength.UNLIMITED)
	public void setBlacklistedAttachmentTypes(String blacklist);

	public String getBlacklistedAttachmentTypes();

	@StringLength(StringLength.UNLIMITED)
	public void setBlacklistedAttMimeTypes(String blacklist);

	public String getBlacklistedAttMimeTypes();

	@StringLength(StringLength.UNLIMITED)
	public void setNonRenamedAtts(String nonRenamedAtts);

	public String getNonRenamedAtts();

	public String getCustomEmailFromAddress();

	public void setCustomEmailFromAddress(String customEmailFrom);

	public String getCustomEmailFromName();

	public void setCustomEmailFromName(String customEmailFromName);

	/**
	 * The column definition caps this at 64 characters, unlike the unannotated custom from address
	 * and name above, which use the default limit.
	 */
	@StringLength(64)
	public String getCustomEmailReplyToAddress();

	public void setCustomEmailReplyToAddress(String customEmailReplyTo);

	/**
	 * Capped at 32 characters, so a longer reply-to display name cannot be stored in this column.
	 */
	@StringLength(32)
	public String getCustomEmailReplyToName();

	public void setCustomEmailReplyToName(String customEmailReplyToName);

	public boolean isAutoFlushMailQueue();

	public void setAutoFlushMailQueue(boolean flushMailQueue);

	/**
	 * A deprecated single int id. The LdapConfigs value below is a separate string column, and
	 * this one is still mapped.
	 */
	@Deprecated
	public int getLdapConfigId();

	@Deprecated
	public void setLdapConfigId(int ldapConfigId);

	public String getLdapConfigs();

	public void setLdapConfigs(String ldapConfigs);

	public String getAssignNonJiraUserEmailCF();

	public void setAssignNonJiraUserEmailCF(String assignNonJiraUserEmailCF);

	public String getAssignNonJiraUserNameCF();

	public void setAssignNonJiraUserNameCF(String assignNonJiraUserNameCF);

	public String getAssignJiraUserEmailCF();

	public void setAssignJiraUserEmailCF(String assignJiraUserEmailCF);

	public void setAssignJiraUserNameCF(String assignJiraUserNameCF);

	public String getAssignJiraUserNameCF();

	public void setAddOrgMemberAsReqPart(boolean addOrgMemberAsReqPart);

	public boolean isAddOrgMemberAsReqPart();

	public boolean isAssigneeFirstValidUser();

	public void setAssigneeFirstValidUser(boolean assigneeFirstValidUser);

	public String getCCHandling();

	public void setCCHandling(String ccAction);

	public String getCCHandlingJiraUsersCF();

	public void setCCHandlingJiraUsersCF(String ccJiraUsersCF);

	public String getCCHandlingNonJiraUsersCF();

	public void setCCHandlingNonJiraUsersCF(String ccNonJiraUsersCF);

	public String getCCEmailAddressesCF();

	public void setCCEmailAddressesCF(String ccEmailAddressesCF);

	public boolean isSenderMustHaveAcct();

	public void setSenderMustHaveAcct(boolean senderMustHaveAcct);

	@StringLength(StringLength.UNLIMITED)
	public String getWhitelistSenders();

	public void setWhitelistSenders(String whitelistSenders);

	@Deprecated
	public String getXspamFlagHandling();

	@Deprecated
	public void setXspamFlagHandling(String xspamFlagHandling);

	@StringLength(StringLength.UNLIMITED)
	public String getGreylistSubjectRegexps();

	public void setGreylistSubjectRegexps(String subjectRegExp);

	public boolean isDropGreylistSubjectMatches();

	public void setDropGreylistSubjectMatches(boolean drop);

	@StringLength(StringLength.UNLIMITED)
	public String getGreylistEmailBodyRegexp();

	public void setGreylistEmailBodyRegexp(String bodyRegExp);

	@StringLength(StringLength.UNLIMITED)
	public String getGreylistSenders();

	public void setGreylistSenders(String senderEmailEx);

	@StringLength(StringLength.UNLIMITED)
	public String getBlacklistSenders();

	public void setBlacklistSenders(String senderEmailEx);

	@StringLength(StringLength.UNLIMITED)
	public String getBlacklistRecipients();

	public void setBlacklistRecipients(String recipientEmailEx);

	/**
	 * A deprecated boolean that coexists with the string BlacklistHandling column below. Both stay
	 * mapped, and nothing here keeps them consistent.
	 */
	@Deprecated
	public boolean isDropBlacklistMatches();

	@Deprecated
	public void setDropBlacklistMatches(boolean dropBlacklistMatches);

	public String getBlacklistHandling();

	public void setBlacklistHandling(String blacklistHandling);

	public void setProjLeadForForward(boolean fwdProjLead);

	public boolean isProjLeadForForward();

	public void setForwardUser(String register);

	public String getForwardUser();

	public void setForwardEmail(String emailAddress);

	public String getForwardEmail();

	public void setHintogramEnabled(boolean hintogramEnabled);

	public boolean isHintogramEnabled();

	public String getOverrideHintEmlAddress();

	public void setOverrideHintEmlAddress(String overrideHintEmlAddress);

	public void setNotifyOfCreationFailure(boolean notifyOnFailure);

	public boolean isNotifyOfCreationFailure();

	public boolean isUseGenericEventEnabled();

	public void setUseGenericEventEnabled(boolean useGenericEventEnabled);

	/**
	 * Event ids on create and comment are primitive ints, so they can't be null. Which number
	 * means no custom event is decided by the reading code.
	 */
	public int getCustomEventOnCreate();

	public void setCustomEventOnCreate(int customEventOnCreate);

	public void setCustomEventOnComment(int customEventOnComment);

	public int getCustomEventOnComment();

	/**
	 * Only the getter is deprecated, not the setter, so writes to this column compile without
	 * warnings while reads warn.
	 */
	@Deprecated
	@StringLength(StringLength.UNLIMITED)
	public String getCustomEventFireMode();

	public void setCustomEventFireMode(String customEventFireMode);

	@Deprecated
	public boolean isUpdateWithCommentsAreUpd();

	@Deprecated
	public void setUpdateWithCommentsAreUpd(boolean updateWithCommentsAreUpd);

	public String getOnCommentEventBehaviour();

	public void setOnCommentEventBehaviour(String onCommentEventBehaviour);

	public boolean isDebugPrintEmail();

	public void setDebugPrintEmail(boolean debugPrintEmail);

	public String getDirectiveProcessingBehaviour();

	public void setDirectiveProcessingBehaviour(String directiveProcessingBehaviour);

	public boolean isUseTranslatedFieldNames();

	public void setUseTranslatedFieldNames(boolean useTranslatedFieldNames);

	@StringLength(StringLength.UNLIMITED)
	public String getWhitelistDirectives();

	public void setWhitelistDirectives(String whitelistDirs);

	@StringLength(StringLength.UNLIMITED)
	public String getBlacklistDirectives();

	public void setBlacklistDirectives(String blacklistDirs);

	@StringLength(StringLength.UNLIMITED)
	public String getDirectiveGroups();

	public void setDirectiveGroups(String directiveGroups);

	/**
	 * Enabled field processors, regexp processor settings and message filters are child rows
	 * referring to this configuration. The Nagios, web form, colon suffix and script settings
	 * below are one-to-one entities that each hold their own reference back here.
	 */
	@OneToMany
	public JEMHFieldProcessorEntity[] getEnabledFieldProcessors();

	public boolean isIndicateActiveProcessor();

	public void setIndicateActiveProcessor(boolean indicate);

	@OneToOne
	public JEMHNagiosConfigurationEntity getNagiosConfiguration();

	@OneToMany
	public JEMHRegexpConfigurationEntity[] getRegexpProcConfig();

	@OneToOne
	public JEMHWebFormConfigEntity getWebFormConfiguration();

	@OneToOne
	public JEMHColonSuffixFPEntity getColonSuffixProcConfig();

	@OneToOne
	public JEMHScriptFPEntity getScriptConfiguration();

	public String getBodyFormatPreference();

	public void setBodyFormatPreference(String bodyFormatPreference);

	/**
	 * Filters come from ENABLED_MSG_FILTERS rows whose configuration reference equals this entity,
	 * each naming one filter by its key. Enabling a filter for this configuration means saving
	 * such a row.
	 */
	@OneToMany
	public JEMHEnabledMsgFilterEntity[] getMessageFilters();

	public boolean isUseXpriorityHeader();
	public void setUseXpriorityHeader(boolean useXpri);

	/**
	 * Stored as a plain default-length string, and nothing here checks its content.
	 */
	public String getJsdReqParticFilter();
	public void setJsdReqParticFilter(String json);

	/**
	 * Another int LDAP id, separate from both the deprecated LdapConfigId and the LdapConfigs
	 * string.
	 */
	public void setDlLdapConfigId(int dlLdapConfigId);

	public int getDlLdapConfigId();

	public boolean isAddIssueEntityProps();
	public void setAddIssueEntityProps(boolean addEntityProps);
		
	/**
	 * A primitive int column. The MAX_PROCESSING_THROTTLE constant declared above is not applied
	 * by this setter.
	 */
	public int getProcessingThrottle();
	public void setProcessingThrottle(int throttle);
	
	@OneToMany
	public JEMHCatchAddressEntity[] getCatchAddressValues();
}
