/*
 * Holds one mail-handling configuration as a flat set of properties that can be written to and
 * read from an XML document rooted at a Configuration element, and that can also travel through
 * Java serialization. Almost every member is a getter/setter pair over one private field. Nested
 * beans and lists (aliases, filters, field processors, project mappings, catch addresses, LDAP
 * items and others) become child elements, lists inside named wrapper elements. Setters store
 * their arguments exactly as passed, with no validation, parsing or copying, and getters return
 * the stored object itself. The only logic beyond storage is a project-mapping lookup by id, a
 * deprecated id accessor that logs each call, and a reset of the forward-user set.
 */
package com.rentavan.jira.emh.api.export.beans;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.ao.IJEMHEntityLifecycle;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;

/**
 * The JAXB annotations in this class sit on accessors rather than fields, so the XML shape of each
 * annotated list or nested bean is defined by its getter or setter. Renaming the annotated method
 * or changing its wrapper or element names changes the layout of written files. Files that still
 * use the old names then no longer fill that property when read back.
 */
@XmlRootElement(name = "Configuration")
// order fields alphabetically in the XML file
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ConfigurationBean implements Serializable, IJEMHEntityLifecycle
{
	/**
	 * The logger is static, so it is not part of serialized state. Its only use here is the
	 * warning in the deprecated getID accessor.
	 */
	private static final Logger LOG = Logger.getLogger(ConfigurationBean.class);

	/**
	 * Java serialization only accepts a stream whose stored UID equals this value. Changing the
	 * number makes every previously serialized instance unreadable. Keeping it while adding fields
	 * lets older streams load, with the new fields at their default values.
	 */
	private static final long serialVersionUID = -7430543130414388855L;

	/**
	 * Plain setting fields start at the language defaults, false, 0 or null. The exceptions are
	 * the template ids, which are explicitly 0, and the custom event fire mode further down. Any
	 * setting that a caller or reader never sets therefore keeps that starting value.
	 */
	private boolean fAddSenderAsWatcher;
	private boolean fReporterOverridesDerived;
	private boolean fUseEmailSenderForSecurity;
	private boolean fCommentVisibilityForGroups;
	private boolean fJsdExternalCommentsEnabled;
	private String fCommentVisibility;
	private String fIssueSecurityLevel;
	private boolean fUseSubAddresses;
	private boolean fProjectAutoAssign;
	private boolean fUseXpriorityHeader;
	private String fSummary;
	private String fComment;
	private String fLabel;
	private String fIssueLinkType;
	private String fWorklogSecurityGroup;
	private String fWorklogSecurityRole;
	private String fDateFormats;
	private String fDateTimeFormats;
	/**
	 * Both comment limits are bare ints with no range check anywhere in this class. Zero or
	 * negative values are stored and returned unchanged, and how such values are treated is up to
	 * whatever reads them.
	 */
	private int fIssueCommentLimit;
	private int fIssueCommentMaxChars;
	private String fIssueCommentLimitAction;
	private boolean fEnableAutoIssueAssignee;
	private boolean fIsCreateUsers;
	private boolean fNotifyUsers;
	private String fCreateUsersIDFrom;
	private String fCreateUsersEmailCondition;
	private String fForceUserIdCase;
	private String fAutoJoinGroups;
	private String fCreateUsersEmailBlacklist;
	private String fCreateUsersEmailWhitelistRegexps;
	/**
	 * These two fields back the deprecated catch-address and addressee accessors. The deprecation
	 * only causes compiler warnings, so the values are still stored, returned and carried by Java
	 * serialization like any other field.
	 */
	private String fCatchEmailAddress;
	private String fBulkHandlingAction;
	private String fXSpamAction;
	private String fJemhAddresseeRegexps;
	private String fBodyDelimiterRegexps;
	private int fEatEmptyBodyLinesMax;
	private boolean fIndicateSourcedByEmail;
	private boolean fStripQuotes;
	private boolean fIssueAttachmentsEnabled;
	private String fBlacklistedAttachmentTypes;
	private String fCustomEmailFromAddress;
	private String fCustomEmailFromName;
	private String fCustomEmailReplyToAddress;
	private String fCustomEmailReplyToName;
	private boolean fAutoFlushMailQueue;
	private String fAssignNonJiraUserNameCF;
	private String fAssignNonJiraUserEmailCF;
	private String fAssignJiraUserNameCF;
	private String fAssignJiraUserEmailCF;
	private String fCCHandlingNonJiraUsersCF;
	private String fCCHandlingJiraUsersCF;
	private boolean fAddOrgMemberAsReqPart;
	private String fWhitelistSenders;
	private String fBlacklistSenders;
	private String fBlacklistRecipients;
	private String fBlacklistHandling;
	private String fForwardEmails;
	private boolean fProjLeadForForward;
	private String fForwardSubjectPrefixes;
	private String fOverrideHintEmlAddress;
	private String fNotifyUsersOnIssueCreation;
	private boolean fUseGenericEventEnabled;
	private boolean fUpdateWithCommentsAreUpd;
	private boolean fDebugPrintEmail;
	private String fDirectiveProcessingBehaviour;
	private boolean fIndicateActiveProcessor;
	private String fCCHandling;
	
	private String fThreadMatchJqlQuery;

	/**
	 * The keyword transient only affects Java serialization. After a round trip through an object
	 * stream, these lists and nested beans come back null, and the JAXB annotations on their
	 * accessors are unaffected by it. Code that reads a deserialized instance must therefore
	 * handle null for each of them.
	 */
	private transient List<AliasItemBean> fAliases;
	private transient List<MsgFilterItemBean> fMessageFilters;
	private transient List<FieldProcessorItemBean> fFieldProcessors;
	private transient List<ProjectMappingItemBean> fProjectMappings;
	private transient List<CustomFieldSelectionBean> fConfigCFSelections;
	private transient NagiosFPConfigBean fNagiosConfig;
	private String fHtmlExtractMethod;

	private String fCcEmailAddressesCf;
	private String fSubjectCleanupRegexps;
	private String fBodyCleanupRegexps;
	private String fBodyCleanupOrder;
	private boolean fOverrideUserNotifySelf;
	/**
	 * The template ids are set to 0 explicitly, which is the same as the int default. A getter
	 * returns 0 whenever no template id has been set.
	 */
	private int fHintogramTmplId = 0;
	private int fIssueCreatedTmplId = 0;
	private int fSourcedByTmplId = 0;
	private int fForwardByTmplId = 0;
	private int fIndicateSourcedByEmailTmpl = 0;
	private int fUserCreateTmplId = 0;
	private int fThreadMatchRejectTmplId = 0;
	private boolean fHintogramEnabled;
	private boolean fNotifyOfAllIssueCreationFailure;
	private boolean fPreValidateCfValues;
	private String fSubjectIssueKeyRegexp;
	private boolean fHideHtmlLinks;
	private boolean fRemoveNbsp;
	private boolean fIgnoreSubjectIssueKeys;

	private transient List<RegexpProcConfigBean> fRegexpFieldProcConfigs;
	private String fHtmlImageHandling;

	private String fProjectAssignFromSubject;
	private String fNonJiraIssueFormat;
	private int fCustomEventOnComment;
	private String fBodyFormatPreference;
	private String fFromAddressParseOrder;
	private transient AutoLabelConfigBean fAutoLabelConfig;
	private transient ColonSuffixFPBean fColonSuffixFpConfig;
	private boolean fAddAttachmentImageLinks;
	private boolean fAddAttachmentFileLinks;
	private String fAlternateIdProviderKey;
	private String fEmailSentDateCF;
	private int fCustomEventOnCreate;
	private String fNonCatchmailMatchAction;
	private String fNoIssueCommentOnlyAction;
	private boolean fNormaliseNewlines;
	private String fAddEmailToIssueCond;
	private boolean fThreadCheckDisabled;
	private boolean fMergeResentMessages;
	private String fAddOrigEmailBodyToIssue;
	private String fNoCommentHeaderAddresses;
	private String fOnCommentDelimRegexps;
	private String fAutoJoinGroupCond;
	private boolean fUseProvidedHtmlImageAttributes;
	private String fHtmlImageAttributes;
	private String fHtmlLinkHandling;
	private String fDefaultDueDateDays;
	private String fHtmlDivTagHandling;
	private String fHtmlSpanTagHandling;
	private String fWhitelistedAttachmentTypes;
	private String fHtmlTableTagHandling;
	private String fHtmlImgTagHandling;
	private String fHtmlParaTagHandling;
	private String fHtmlBreakTagHandling;
	private String fHtmlHeadingEnabledLevel;
	private String fHtmlHrTagHandling;
	private String fHtmlPreTagHandling;
	private String fHtmlBlkQtTagHandling;
	private String fHtmlCodeTagHandling;
	private String fWhitelistDirectives;
	private String fBlacklistDirectives;
	private boolean fUseReprocessedMessage;
	private boolean fIsTreatUnprivilegedAsNonJira;
	private String fUnprivReporterAction;
	private String fUnprivReporterCondition;
	private String fOnCommentEventBehaviour;
	private String fEnabledPreProcTasks;
	private transient List<PreProcTaskItemBean> fPreProcTasks;
	private boolean fAssigneeFirstValidUser;
	private String fThreadMatchLimit;
	private String fThreadMatchNotWithResolutions;
	private String fUserDirectoryForCreate;
	private String fCatchEmailHeaders;
	private String fCommentHeaderCondition;
	private String fHtmlSupTagHandling;
	private String fHtmlSubTagHandling;
	private String fHtmlUlTagHandling;
	private String fHtmlOlTagHandling;
	private String fHtmlTextColourHandling;
	private String fHtmlUnderlineTagHandling;
	private String fHtmlStrikeTagHandling;
	private String fHtmlItalicTagHandling;
	private String fHtmlBoldTagHandling;
	private String fHtmlTableRendering;
	private String fBlacklistedAttMimeTypes;
	private String fOperatingMode;
	private String fDirectiveGroups;
	private String fJsdRequestParticipantFilter;
	private String fProjectMappingEvalStrategy;
	private boolean fAllowAnonymousCommenting;
	private String fThreadMatchRejectFromSrc;
	private String fThreadRejectSenderCfId;
	private boolean fNotifyThreadMatchReject;
	private String fDlFilter;
	/**
	 * This is a bare int id. This class never checks it against the items held in the ldapConfigs
	 * list.
	 */
	private int fDlLdapConfigId;
	private String fDlExpandAttr;
	private boolean fIsSenderMustHaveAcct;
	private boolean fDisableAttZipWrapper;
	private String fCreateEmailNameFormat;
	private String fCommentEmailNameFormat;
	private boolean fEmbeddedAttsEnabled;
	private boolean fThrdPtyCfGenHndl;
	private boolean fAddIssueEntityProps;
	private int fProcessingThrottle;
	private transient List<LDAPConfigItemBean> fLdapConfigItems;

	private String fLdapConfigName;
	
	/**
	 * One field backs both getConfigId and the deprecated getID, so the two always return the same
	 * number.
	 */
	private int fConfigId;

	private boolean fIsCreateUserSignupEmail;
	/**
	 * Unlike the transient nested beans, this bean and the three user fields below are written by
	 * default Java serialization. Serializing this object therefore only succeeds if their runtime
	 * types are themselves serializable.
	 */
	private ScriptFPConfigBean fScriptFpConfig;
	private boolean fCommentVisOptional;
	private boolean fThreadMatchRejectEnforced;
	private transient List<CatchAddressBean> fCatchAddresses;

	private JEMHUserBean fReporterUser;
	private JEMHUserBean fPrivilegedUserBean;
	private Set<JEMHUserBean> fForwardUsers;

	/**
	 * This is the only non-template field given an explicit starting value. A new instance reports
	 * BOTH until the setter replaces it, and passing null to the setter replaces BOTH with null.
	 */
	private IJEMHDataTypes.CustomEventFireMode fCustomEventFireMode = IJEMHDataTypes.CustomEventFireMode.BOTH;

	private boolean fUseTranslatedFieldNames;
	private String fCreateUserFromEmailCondition;
	private String fNonRenamedAtts;
	private String fEmTagHandling;

	private String fHtmlCiteTagHandling;
	private boolean fEscapeWikiMarkup;
	private String fProjectMappingSortMethod;
	/**
	 * These are plain counters set from outside. Nothing in this class increments them or ties
	 * them to the size of the projectMappings list.
	 */
	private int fProjectMappingsNotExported;
	private int fProjectMappingsNotImported;

	/**
	 * The audit fields are excluded from XML through their accessors further down. They are not
	 * transient, though, so Java serialization still carries all four.
	 */
	private String fCreatedByBean;
	private String fUpdatedByBean;
	private Timestamp fCreated;
	private Timestamp fUpdated;
	/**
	 * Unlike the fire mode, this enum has no starting value and stays null until set. It is
	 * separate from the createUsers boolean, and nothing here keeps the two consistent.
	 */
	private IJEMHDataTypes.UserCreationOption fCreateUsersOption;

	/**
	 * The mapping annotation is placed on the setter rather than the getter. JAXB reads the
	 * annotations of a getter/setter pair as one property, so the mapping for this bean should
	 * stay on this one method.
	 */
	@XmlElementRef
	public void setAutoLabelConfig(AutoLabelConfigBean autoLabelConfigBean)
	{
		// The caller's object is stored itself, so later changes made through that reference show
		// up here.
		fAutoLabelConfig = autoLabelConfigBean;
	}

	public AutoLabelConfigBean getAutoLabelConfig()
	{
		return fAutoLabelConfig;
	}

	/**
	 * The list is written inside an Aliases wrapper, with one child element per item. The stored
	 * list is returned directly, so adding to it changes this configuration. While the list is
	 * null, which is its starting state, the wrapper element is left out of the output. An empty
	 * list gives an empty wrapper.
	 */
	@XmlElementWrapper(name = "Aliases")
	@XmlElementRef(name = "Alias")
	public List<AliasItemBean> getAliases()
	{
		return this.fAliases;
	}

	public void setAliases(List<AliasItemBean> alias)
	{
		// The caller's list is kept as it is, so later changes made through the original reference
		// are visible here.
		this.fAliases = alias;
	}

	/**
	 * These task beans are independent of the enabledPreProcTasks string property. Setting one
	 * does not update the other.
	 */
	@XmlElementWrapper(name = "PreProcTasks")
	@XmlElementRef(name = "PreProcTask")
	public List<PreProcTaskItemBean> getPreProcTasks()
	{
		return this.fPreProcTasks;
	}

	public void setPreProcTasks(List<PreProcTaskItemBean> tasks)
	{
		this.fPreProcTasks = tasks;
	}

	/**
	 * Item order in the list is the order written to XML and the order read back. Callers that
	 * depend on filter order should therefore keep the list sorted themselves.
	 */
	@XmlElementWrapper(name = "MessageFilters")
	@XmlElementRef(name = "Filter")
	public List<MsgFilterItemBean> getMessageFilters()
	{
		return this.fMessageFilters;
	}

	public void setMessageFilters(List<MsgFilterItemBean> msgfilters)
	{
		this.fMessageFilters = msgfilters;
	}

	/**
	 * The wrapper name EnabledFieldProcessors differs from the property name. Files written with
	 * this name only load back into this list while both annotation names stay as they are.
	 */
	@XmlElementWrapper(name = "EnabledFieldProcessors")
	@XmlElementRef(name = "FieldProcessor")
	public List<FieldProcessorItemBean> getFieldProcessors()
	{
		return fFieldProcessors;
	}

	public void setFieldProcessors(List<FieldProcessorItemBean> fpList)
	{
		this.fFieldProcessors = fpList;
	}

	/**
	 * This is a single nested element with no wrapper. Unlike the auto-label, colon-suffix and
	 * other single nested beans, its field is not transient, so it also survives Java
	 * serialization.
	 */
	@XmlElementRef(name = "ScriptFieldProcessorConfig")
	public ScriptFPConfigBean getScriptConfiguration()
	{
		return fScriptFpConfig;
	}

	public void setScriptConfiguration(ScriptFPConfigBean config)
	{
		this.fScriptFpConfig = config;
	}

	@XmlElementRef(name = "ColonSuffixFieldProcConfig")
	public ColonSuffixFPBean getColonSuffixConfiguration()
	{
		// This returns null until a value is set or read in, so callers must check for null before
		// using it.
		return fColonSuffixFpConfig;
	}

	public void setColonSuffixConfiguration(ColonSuffixFPBean colonSuffixFpConfig)
	{
		this.fColonSuffixFpConfig = colonSuffixFpConfig;
	}

	@XmlElementWrapper(name = "RegexpFieldProcConfigs")
	@XmlElementRef(name = "RegexpFieldProcConfig")
	public List<RegexpProcConfigBean> getRegexpProcConfig()
	{
		// The getter and setter use the name regexpProcConfig while the wrapper element is
		// RegexpFieldProcConfigs. The stored list is returned as is, and null until set.
		return fRegexpFieldProcConfigs;
	}

	public void setRegexpProcConfig(List<RegexpProcConfigBean> regexpConfigs)
	{
		this.fRegexpFieldProcConfigs = regexpConfigs;
	}

	// single Nagios FP configuration section
	@XmlElementRef(name = "NagiosFPConfiguration")
	public NagiosFPConfigBean getNagiosConfiguration()
	{
		// This returns the single stored bean, or null when none has been set or after a Java
		// serialization round trip, because the field is transient.
		return this.fNagiosConfig;
	}

	public void setNagiosConfiguration(NagiosFPConfigBean ncb)
	{
		this.fNagiosConfig = ncb;
	}

	/**
	 * This is the list that getProjectMappingById searches. Its order matters there, because the
	 * later of two items with the same id wins.
	 */
	@XmlElementWrapper(name = "ProjectMappings")
	@XmlElementRef(name = "ProjectMapping")
	public List<ProjectMappingItemBean> getProjectMappings()
	{
		return fProjectMappings;
	}

	public void setProjectMappings(List<ProjectMappingItemBean> pmList)
	{
		this.fProjectMappings = pmList;
	}
	
	/**
	 * The lookup scans the stored list from start to end, comparing each item's getId with pmId.
	 * It overwrites the result on every match and never stops early, so the last match is
	 * returned. For ids [3, 7, 3], pmId 3 gives the third item and pmId 5 gives null.
	 */
	public ProjectMappingItemBean getProjectMappingById(int pmId)
	{
		// Starting at null makes a missing list, an empty list and an unmatched id all give the
		// same result.
		ProjectMappingItemBean chosenProjectMapping = null;
		// use project mappings passed in, if any
		if (fProjectMappings != null)
		{
			for (ProjectMappingItemBean projectMapping : this.fProjectMappings)
			{
				// There is no break after a hit, so the loop always visits every item. That makes
				// the cost equal to the list length even when the first item matches, and it is
				// why duplicates resolve to the later entry.
				if(projectMapping.getId() == pmId)
				{
					chosenProjectMapping = projectMapping;
				} // if
			} // for
		} // if

		// Callers must handle null, because nothing here throws when no mapping has the id.
		return chosenProjectMapping;
	} // getProjectMappingById
	
	/**
	 * The backing field is named fConfigCFSelections, but the XML uses the CustomFieldSelections
	 * wrapper and the element names set on this accessor.
	 */
	@XmlElementWrapper(name = "CustomFieldSelections")
	@XmlElementRef(name = "CustomFieldSelection")
	public List<CustomFieldSelectionBean> getCustomFieldSelections()
	{
		return fConfigCFSelections;
	}

	public void setCustomFieldSelections(List<CustomFieldSelectionBean> cfSelections)
	{
		this.fConfigCFSelections = cfSelections;
	}

	/**
	 * This boolean is read with a get prefix instead of is. JavaBeans accepts either form for a
	 * boolean, so the property name is addSenderAsWatcher in both cases.
	 */
	public boolean getAddSenderAsWatcher()
	{
		return fAddSenderAsWatcher;
	}

	public void setAddSenderAsWatcher(boolean enabled)
	{
		this.fAddSenderAsWatcher = enabled;
	}

	public boolean isReporterOverridesDerived()
	{
		return fReporterOverridesDerived;
	}

	public void setReporterOverridesDerived(boolean override)
	{
		this.fReporterOverridesDerived = override;
	}

	public boolean isUseEmailSenderForSecurity()
	{
		return fUseEmailSenderForSecurity;
	}

	public void setUseEmailSenderForSecurity(boolean useSender)
	{
		this.fUseEmailSenderForSecurity = useSender;
	}

	/**
	 * This group flag and the commentVisibility string next to it are separate fields. Setting
	 * either one leaves the other unchanged.
	 */
	public boolean isCommentVisibilityForGroups()
	{
		return fCommentVisibilityForGroups;
	}

	public void setCommentVisibilityForGroups(boolean commentLevelVisibilityForGroupsEnabled)
	{
		this.fCommentVisibilityForGroups = commentLevelVisibilityForGroupsEnabled;
	}

	public String getCommentVisibility()
	{
		return fCommentVisibility;
	}

	public void setCommentVisibility(String visibility)
	{
		this.fCommentVisibility = visibility;
	}

	/**
	 * This optional flag is also independent of the commentVisibility string. Nothing here derives
	 * one value from the other.
	 */
	public boolean isCommentVisOptional()
	{
		return fCommentVisOptional;
	}

	public void setCommentVisOptional(boolean optional)
	{
		this.fCommentVisOptional = optional;
	}

	public boolean isProjectAutoAssign()
	{
		return fProjectAutoAssign;
	}

	public void setProjectAutoAssign(boolean isAutoAssign)
	{
		fProjectAutoAssign = isAutoAssign;
	}

	public boolean isUseSubAddresses()
	{
		return fUseSubAddresses;
	}

	public void setUseSubAddresses(boolean useSubAddresses)
	{
		fUseSubAddresses = useSubAddresses;
	}

	/**
	 * The subject cleanup expressions are held as one string and are neither split nor compiled
	 * here. An invalid pattern is therefore accepted without any error at set time.
	 */
	public void setSubjectCleanupRegexps(String regexps)
	{
		this.fSubjectCleanupRegexps = regexps;
	}

	public String getSubjectCleanupRegexps()
	{
		return this.fSubjectCleanupRegexps;
	}

	public void setBodyCleanupRegexps(String regexps)
	{
		this.fBodyCleanupRegexps = regexps;
	}

	public String getBodyCleanupRegexps()
	{
		return this.fBodyCleanupRegexps;
	}

	/**
	 * The cleanup order is plain text, and this class does not check it against the body cleanup
	 * expressions.
	 */
	public void setBodyCleanupOrder(String bodyCleanupOrder)
	{
		this.fBodyCleanupOrder = bodyCleanupOrder;
	}

	public String getBodyCleanupOrder()
	{
		return this.fBodyCleanupOrder;
	}

	public String getSummary()
	{
		return fSummary;
	}

	public void setSummary(String summary)
	{
		fSummary = summary;
	}

	public String getComment()
	{
		return fComment;
	}

	public void setComment(String comment)
	{
		fComment = comment;
	}

	public String getIssueLinkType()
	{
		return fIssueLinkType;
	}

	public void setIssueLinkType(String issueLinkType)
	{
		fIssueLinkType = issueLinkType;
	}

	public String getWorklogSecurityRole()
	{
		return fWorklogSecurityRole;
	}

	public void setWorklogSecurityRole(String worklogSecurityRole)
	{
		fWorklogSecurityRole = worklogSecurityRole;
	}

	public String getWorklogSecurityGroup()
	{
		return fWorklogSecurityGroup;
	}

	public void setWorklogSecurityGroup(String worklogSecurityGroup)
	{
		fWorklogSecurityGroup = worklogSecurityGroup;
	}

	public String getDateFormats()
	{
		return fDateFormats;
	}

	/**
	 * Date formats are stored as one raw string. No pattern is parsed or checked when it is set.
	 */
	public void setDateFormats(String dueDateFormats)
	{
		this.fDateFormats = dueDateFormats;
	}

	public String getDateTimeFormats()
	{
		return this.fDateTimeFormats;
	}

	public void setDateTimeFormats(String dueDateTimeFormats)
	{
		this.fDateTimeFormats = dueDateTimeFormats;
	}

	/**
	 * The default due date is kept as text rather than a number. A non-numeric value is stored
	 * without complaint, and any conversion is left to whoever reads it.
	 */
	public void setDefaultDueDateDays(String defaultDueDateDays)
	{
		this.fDefaultDueDateDays = defaultDueDateDays;
	}

	public String getDefaultDueDateDays()
	{
		return this.fDefaultDueDateDays;
	}

	public int getIssueCommentLimit()
	{
		return fIssueCommentLimit;
	}

	/**
	 * The count is stored as given. Negative or zero values are not rejected here.
	 */
	public void setIssueCommentLimit(int commentCountLimit)
	{
		fIssueCommentLimit = commentCountLimit;
	}

	public int getIssueCommentMaxChars()
	{
		return fIssueCommentMaxChars;
	}

	/**
	 * The character limit is stored as given. It is not compared with the comment count limit or
	 * with the limit action string.
	 */
	public void setIssueCommentMaxChars(int commentPayloadCharacters)
	{
		fIssueCommentMaxChars = commentPayloadCharacters;
	}

	public String getIssueCommentLimitAction()
	{
		return fIssueCommentLimitAction;
	}

	public void setIssueCommentLimitAction(String action)
	{
		fIssueCommentLimitAction = action;
	}

	public boolean isEnableAutoIssueAssignee()
	{
		return fEnableAutoIssueAssignee;
	}

	public void setEnableAutoIssueAssignee(boolean enable)
	{
		fEnableAutoIssueAssignee = enable;
	}

	/**
	 * The accessors are isCreateUsers and setCreateUsers, so the bean property is createUsers,
	 * whatever the backing field is called.
	 */
	public boolean isCreateUsers()
	{
		return fIsCreateUsers;
	}

	public String getUserDirectoryForCreate()
	{
		return fUserDirectoryForCreate;
	}

	public void setUserDirectoryForCreate(String directory)
	{
		this.fUserDirectoryForCreate = directory;
	}

	public void setCreateUsers(boolean create)
	{
		fIsCreateUsers = create;
	}

	/**
	 * This condition and createUserFromEmailCondition further down write two different fields.
	 * Setting one leaves the other untouched.
	 */
	public String getCreateUsersEmailCondition()
	{
		return fCreateUsersEmailCondition;
	}

	public void setCreateUsersEmailCondition(String cond)
	{
		this.fCreateUsersEmailCondition = cond;
	}

	public boolean isNotifyUsers()
	{
		return fNotifyUsers;
	}

	public void setNotifyUsers(boolean notify)
	{
		fNotifyUsers = notify;
	}

	public String getCreateUsersIDFrom()
	{
		return fCreateUsersIDFrom;
	}

	public void setCreateUsersIDFrom(String createFrom)
	{
		this.fCreateUsersIDFrom = createFrom;
	}

	/**
	 * This is a separate field from createUsersEmailCondition, despite the similar name. Both can
	 * hold different values at the same time.
	 */
	public void setCreateUserFromEmailCondition(String cond)
	{
		this.fCreateUserFromEmailCondition = cond;
	}

	public String getCreateUserFromEmailCondition()
	{
		return fCreateUserFromEmailCondition;
	}

	public String getForceUserIdCase()
	{
		return fForceUserIdCase;
	}

	public void setForceUserIdCase(String forceTo)
	{
		this.fForceUserIdCase = forceTo;
	}

	/**
	 * The singular accessor name reads and writes the plural-named field, so the property name
	 * that callers and bindings see is autoJoinGroup.
	 */
	public String getAutoJoinGroup()
	{
		return fAutoJoinGroups;
	}

	public void setAutoJoinGroup(String autoJoinGroupsCsv)
	{
		this.fAutoJoinGroups = autoJoinGroupsCsv;
	}

	/**
	 * The join condition and the group string are independent values. A condition can be set while
	 * no groups are set, and the reverse.
	 */
	public void setAutoJoinGroupCond(String condition)
	{
		this.fAutoJoinGroupCond = condition;
	}

	public String getAutoJoinGroupCond()
	{
		return fAutoJoinGroupCond;
	}

	/**
	 * The accessors are named createUsersEmailWhitelist while the field holds expressions under a
	 * longer name. The whitelist and the blacklist below are stored independently and never
	 * checked against each other.
	 */
	public void setCreateUsersEmailWhitelist(String regexps)
	{
		this.fCreateUsersEmailWhitelistRegexps = regexps;
	}

	public String getCreateUsersEmailWhitelist()
	{
		return fCreateUsersEmailWhitelistRegexps;
	}

	public String getCreateUsersEmailBlacklist()
	{
		return fCreateUsersEmailBlacklist;
	}

	public void setCreateUsersEmailBlacklist(String regexps)
	{
		this.fCreateUsersEmailBlacklist = regexps;
	}

	public String getBulkHandlingAction()
	{
		return fBulkHandlingAction;
	}

	public void setBulkHandlingAction(String bulkProcessingAction)
	{
		this.fBulkHandlingAction = bulkProcessingAction;
	}

	/**
	 * This deprecated single address is kept alongside the catchAddresses list further down.
	 * Neither accessor reads or updates the other, so the two can hold different addresses.
	 */
	@Deprecated
	public String getCatchEmailAddress()
	{
		return fCatchEmailAddress;
	}

	@Deprecated
	public void setCatchEmailAddress(String catchEmail)
	{
		this.fCatchEmailAddress = catchEmail;
	}

	/**
	 * This deprecated value is still stored and returned unchanged, and nothing here maps it onto
	 * the newer catch-address or header settings.
	 */
	@Deprecated
	public String getJemhAddresseeRegexps()
	{
		return this.fJemhAddresseeRegexps;
	}

	@Deprecated
	public void setJemhAddresseeRegexps(String regexp)
	{
		this.fJemhAddresseeRegexps = regexp;
	}

	public void setCatchEmailHeaders(String headers)
	{
		this.fCatchEmailHeaders = headers;
	}

	public String getCatchEmailHeaders()
	{
		return fCatchEmailHeaders;
	}

	public String getBodyDelimiterRegexps()
	{
		return fBodyDelimiterRegexps;
	}

	public void setBodyDelimiterRegexps(String regexps)
	{
		this.fBodyDelimiterRegexps = regexps;
	}

	/**
	 * The maximum is stored without a range check, so a negative value is kept as it is.
	 */
	public int getEatEmptyBodyLinesMax()
	{
		return this.fEatEmptyBodyLinesMax;
	}

	public void setEatEmptyBodyLinesMax(int max)
	{
		this.fEatEmptyBodyLinesMax = max;
	}

	/**
	 * This deprecated flag has its own field, separate from the indicateSourcedByEmailTmpl
	 * template id below. Setting the flag does not set a template, and setting a template does not
	 * change the flag.
	 */
	@Deprecated
	public boolean isIndicateSourcedByEmail()
	{
		return fIndicateSourcedByEmail;
	}

	/**
	 * @see #isIndicateSourcedByEmail()
	 */
	@Deprecated
	public void setIndicateSourcedByEmail(boolean indicate)
	{
		this.fIndicateSourcedByEmail = indicate;
	}

	/**
	 * Set the indicate sourced by email template ID.
	 * @param template the template ID
	 */
	public void setIndicateSourcedByEmailTmpl(int template)
	{
		fIndicateSourcedByEmailTmpl = template;
	}

	/**
	 * Get the template ID for indicating the issue was sourced from email.
	 * @return the template ID
	 */
	public int getIndicateSourcedByEmailTmpl()
	{
		return fIndicateSourcedByEmailTmpl;
	}

	public void setCommentHeaderCondition(String condition)
	{
		this.fCommentHeaderCondition = condition;
	}

	public String getCommentHeaderCondition()
	{
		return this.fCommentHeaderCondition;
	}

	/**
	 * This is a plain flag. Whether quotes are stripped is decided by code that reads it, not
	 * here.
	 */
	public boolean isStripQuotes()
	{
		return fStripQuotes;
	}

	public void setStripQuotes(boolean strip)
	{
		this.fStripQuotes = strip;
	}

	public void setIssueAttachmentsEnabled(boolean attachmentsEnabled)
	{
		this.fIssueAttachmentsEnabled = attachmentsEnabled;
	}

	public boolean isIssueAttachmentsEnabled()
	{
		return fIssueAttachmentsEnabled;
	}

	/**
	 * The accessors use the short name addAttachImgLinks for the field holding attachment image
	 * links, and the file-link pair below follows the same pattern.
	 */
	public void setAddAttachImgLinks(boolean addAttach)
	{
		this.fAddAttachmentImageLinks = addAttach;
	}

	public boolean isAddAttachImgLinks()
	{
		return this.fAddAttachmentImageLinks;
	}

	public void setAddAttachFileLinks(boolean addAttach)
	{
		this.fAddAttachmentFileLinks = addAttach;
	}

	public boolean isAddAttachFileLinks()
	{
		return this.fAddAttachmentFileLinks;
	}

	/**
	 * The file-type blacklist, the MIME-type blacklist and the type whitelist are three
	 * independent strings. Nothing here checks them against each other, so an entry may appear in
	 * more than one.
	 */
	public void setBlacklistedAttachmentTypes(String blacklistedAttachmentTypes)
	{
		this.fBlacklistedAttachmentTypes = blacklistedAttachmentTypes;
	}

	public String getBlacklistedAttachmentTypes()
	{
		return fBlacklistedAttachmentTypes;
	}

	public void setBlacklistedAttMimeTypes(String blacklistedAttMimeTypes)
	{
		this.fBlacklistedAttMimeTypes = blacklistedAttMimeTypes;
	}

	public String getBlacklistedAttMimeTypes()
	{
		return this.fBlacklistedAttMimeTypes;
	}

	public void setWhitelistedAttachmentTypes(String whitelistedAttachmentTypes)
	{
		this.fWhitelistedAttachmentTypes = whitelistedAttachmentTypes;
	}

	public String getWhitelistedAttachmentTypes()
	{
		return fWhitelistedAttachmentTypes;
	}

	/**
	 * The custom From and Reply-To addresses and names are four separate fields. Setting an
	 * address does not fill in its name, and setting a name does not fill in its address.
	 */
	public String getCustomEmailFromAddress()
	{
		return fCustomEmailFromAddress;
	}

	public void setCustomEmailFromAddress(String address)
	{
		this.fCustomEmailFromAddress = address;
	}

	public String getCustomEmailReplyToAddress()
	{
		return fCustomEmailReplyToAddress;
	}

	public void setCustomEmailReplyToAddress(String customEmailReplyToAddress)
	{
		fCustomEmailReplyToAddress = customEmailReplyToAddress;
	}

	public String getCustomEmailReplyToName()
	{
		return fCustomEmailReplyToName;
	}

	public void setCustomEmailReplyToName(String customEmailReplyToName)
	{
		fCustomEmailReplyToName = customEmailReplyToName;
	}

	public String getCustomEmailFromName()
	{
		return fCustomEmailFromName;
	}

	public void setCustomEmailFromName(String name)
	{
		this.fCustomEmailFromName = name;
	}

	public boolean isAutoFlushMailQueue()
	{
		return fAutoFlushMailQueue;
	}

	public void setAutoFlushMailQueue(boolean flush)
	{
		this.fAutoFlushMailQueue = flush;
	}

	/**
	 * Each assignee custom field reference is kept as an opaque string. The four setters below
	 * write four distinct fields and are not cross-checked.
	 */
	public void setAssignNonJiraUserNameCF(String assignNonJiraUserNameCF)
	{
		this.fAssignNonJiraUserNameCF = assignNonJiraUserNameCF;
	}

	public String getAssignNonJiraUserNameCF()
	{
		return fAssignNonJiraUserNameCF;
	}

	public void setAssignNonJiraUserEmailCF(String field)
	{
		this.fAssignNonJiraUserEmailCF = field;
	}

	public String getAssignNonJiraUserEmailCF()
	{
		return fAssignNonJiraUserEmailCF;
	}

	public void setAssignJiraUserNameCF(String assignJiraUserNameCF)
	{
		this.fAssignJiraUserNameCF = assignJiraUserNameCF;
	}

	public String getAssignJiraUserNameCF()
	{
		return fAssignJiraUserNameCF;
	}

	public void setAssignJiraUserEmailCF(String field)
	{
		this.fAssignJiraUserEmailCF = field;
	}

	public String getAssignJiraUserEmailCF()
	{
		return fAssignJiraUserEmailCF;
	}

	public void setAddOrgMemberAsReqPart(boolean enabled)
	{
		this.fAddOrgMemberAsReqPart = enabled;
	}

	public boolean isAddOrgMemberAsReqPart()
	{
		return fAddOrgMemberAsReqPart;
	}

	/**
	 * The accessors use the name CCEmailAddressesCF while the field is fCcEmailAddressesCf. The
	 * value is an opaque string reference.
	 */
	public void setCCEmailAddressesCF(String cf)
	{
		this.fCcEmailAddressesCf = cf;
	}

	public String getCCEmailAddressesCF()
	{
		return fCcEmailAddressesCf;
	}

	/**
	 * The CC handling mode and the two CC custom field references below are stored independently,
	 * and none is required by another.
	 */
	public String getCCHandling()
	{
		return this.fCCHandling;
	}

	public void setCCHandling(String handling)
	{
		this.fCCHandling = handling;
	}

	public String getCCHandlingJiraUsersCF()
	{
		return fCCHandlingJiraUsersCF;
	}

	public void setCCHandlingJiraUsersCF(String field)
	{
		this.fCCHandlingJiraUsersCF = field;
	}

	public String getCCHandlingNonJiraUsersCF()
	{
		return fCCHandlingNonJiraUsersCF;
	}

	public void setCCHandlingNonJiraUsersCF(String field)
	{
		this.fCCHandlingNonJiraUsersCF = field;
	}

	/**
	 * Sender and recipient lists are each held as a single unparsed string. A sender present in
	 * both the whitelist and the blacklist is accepted here without conflict.
	 */
	public String getWhitelistSenders()
	{
		return fWhitelistSenders;
	}

	public void setWhitelistSenders(String csvSenders)
	{
		this.fWhitelistSenders = csvSenders;
	}

	public String getBlacklistSenders()
	{
		return fBlacklistSenders;
	}

	public void setBlacklistSenders(String csvSenders)
	{
		this.fBlacklistSenders = csvSenders;
	}

	public String getBlacklistRecipients()
	{
		return fBlacklistRecipients;
	}

	public void setBlacklistRecipients(String csvSenders)
	{
		this.fBlacklistRecipients = csvSenders;
	}

	/**
	 * The handling value is stored as text and is not checked against any fixed set of choices
	 * here.
	 */
	public String getBlacklistHandling()
	{
		return fBlacklistHandling;
	}

	public void setBlacklistHandling(String blacklistHandling)
	{
		this.fBlacklistHandling = blacklistHandling;
	}

	/**
	 * This flag is independent of the forwardUsers set and the forwardEmails string further down.
	 */
	public void setProjLeadForForward(boolean projLeadForForward)
	{
		this.fProjLeadForForward = projLeadForForward;
	}

	public boolean isProjLeadForForward()
	{
		return fProjLeadForForward;
	}

	/**
	 * The prefixes are held as one string. No splitting or trimming happens when the value is
	 * stored.
	 */
	public void setForwardSubjectPrefixes(String prefixes)
	{
		this.fForwardSubjectPrefixes = prefixes;
	}

	public String getForwardSubjectPrefixes()
	{
		return this.fForwardSubjectPrefixes;
	}

	public String getOverrideHintEmlAddress()
	{
		return this.fOverrideHintEmlAddress;
	}

	public void setOverrideHintEmlAddress(String override)
	{
		this.fOverrideHintEmlAddress = override;
	}

	/**
	 * Despite its name, this holds a String, not a boolean, so any text is accepted as the value.
	 */
	public String getNotifyUsersOnIssueCreation()
	{
		return this.fNotifyUsersOnIssueCreation;
	}

	public void setNotifyUsersOnIssueCreation(String notifyOfUserCreation)
	{
		this.fNotifyUsersOnIssueCreation = notifyOfUserCreation;
	}

	public boolean isUseGenericEventEnabled()
	{
		return this.fUseGenericEventEnabled;
	}

	public void setUseGenericEventEnabled(boolean useGeneric)
	{
		this.fUseGenericEventEnabled = useGeneric;
	}
	
	/**
	 * This is a plain flag, stored exactly as passed.
	 */
	public boolean isUpdateWithCommentsAreUpd()
	{
		return this.fUpdateWithCommentsAreUpd;
	}

	public void setUpdateWithCommentsAreUpd(boolean commentsWithUpdatesAreUpdates)
	{
		this.fUpdateWithCommentsAreUpd = commentsWithUpdatesAreUpdates;
	}

	/**
	 * This is a plain flag. Nothing in this class prints anything because of it.
	 */
	public boolean isDebugPrintEmail()
	{
		return this.fDebugPrintEmail;
	}

	public void setDebugPrintEmail(boolean debug)
	{
		this.fDebugPrintEmail = debug;
	}

	/**
	 * Get the directive processing behaviour value for the configuration.
	 * @return the directive processing behaviour string
	 */
	public String getDirectiveProcessingBehaviour()
	{
		return this.fDirectiveProcessingBehaviour;
	}

	/**
	 * This is used to store the directive processing behaviour value.
	 * @param behaviour the directive value to store in the configuration
	 */
	public void setDirectiveProcessingBehaviour(String behaviour)
	{
		this.fDirectiveProcessingBehaviour = behaviour;
	}

	public boolean isIndicateActiveProcessor()
	{
		return this.fIndicateActiveProcessor;
	}

	public void setIndicateActiveProcessor(boolean indicate)
	{
		this.fIndicateActiveProcessor = indicate;
	}

	public void setIssueSecurityLevel(String level)
	{
		fIssueSecurityLevel = level;
	}

	public String getIssueSecurityLevel()
	{
		return fIssueSecurityLevel;
	}

	/**
	 * The HTML extraction method and the image, link and tag handling values below are opaque
	 * strings. This class keeps no list of accepted values.
	 */
	public void setHtmlExtractMethod(String htmlExtractMethod)
	{
		this.fHtmlExtractMethod = htmlExtractMethod;
	}

	public String getHtmlExtractMethod()
	{
		return this.fHtmlExtractMethod;
	}

	public void setHtmlImageHandling(String handling)
	{
		this.fHtmlImageHandling = handling;
	}

	public String getHtmlImageHandling()
	{
		return this.fHtmlImageHandling;
	}

	/**
	 * This flag and the htmlImageAttributes string are separate. Setting attributes does not turn
	 * the flag on.
	 */
	public boolean isUseProvidedHtmlImageAttributes()
	{
		return this.fUseProvidedHtmlImageAttributes;
	}

	public void setUseProvidedHtmlImageAttributes(boolean value)
	{
		this.fUseProvidedHtmlImageAttributes = value;
	}

	public String getHtmlImageAttributes()
	{
		return this.fHtmlImageAttributes;
	}

	public void setHtmlImageAttributes(String attributes)
	{
		this.fHtmlImageAttributes = attributes;
	}

	public void setHtmlLinkHandling(String handling)
	{
		this.fHtmlLinkHandling = handling;
	}

	public String getHtmlLinkHandling()
	{
		return this.fHtmlLinkHandling;
	}

	/**
	 * This is a plain flag, stored as passed with no dependency on the notifyUsers setting.
	 */
	public void setOverrideUserNotifySelf(boolean overrideUserNotifySelf)
	{
		this.fOverrideUserNotifySelf = overrideUserNotifySelf;
	}

	public boolean isOverrideUserNotifySelf()
	{
		return fOverrideUserNotifySelf;
	}

	/**
	 * Set the HTML template ID for Hintogram emails.
	 * @param hintogramTmplId the hintogram template ID to use
	 */
	public void setHintogramTmplId(int hintogramTmplId)
	{
		fHintogramTmplId = hintogramTmplId;
	}

	/**
	 * Get the HTML template ID for the Hintogram emails. 
	 * @return the template ID value
	 */
	public int getHintogramTmplId()
	{
		return fHintogramTmplId;
	}

	/**
	 * Set the issue created template ID.
	 * @param tmplId the issue created template ID.
	 */
	public void setIssueCreatedTmplId(int tmplId)
	{
		fIssueCreatedTmplId = tmplId;
	}

	/**
	 * Get the issue created template ID.
	 * @return an integer numeric template ID.
	 */
	public int getIssueCreatedTmplId()
	{
		return fIssueCreatedTmplId;
	}

	/**
	 * Set the sourced by template ID.
	 * @param tmplId the template ID
	 */
	public void setSourcedByTmplId(int tmplId)
	{
		fSourcedByTmplId = tmplId;
	}

	/**
	 * Get the sourced by template ID.
	 * @return the template ID
	 */
	public int getSourcedByTmplId()
	{
		return fSourcedByTmplId;
	}

	/**
	 * Set the template ID to be used for Forward: emails.
	 * @param tmplId the template ID
	 */
	public void setForwardTmplId(int tmplId)
	{
		fForwardByTmplId = tmplId;
	}

	/**
	 * Get the Forward: email template ID.
	 * @return Forward template ID
	 */
	public int getForwardTmplId()
	{
		return fForwardByTmplId;
	}

	/**
	 * Get the template ID for the user creation notification.
	 * @return the template ID
	 */
	public int getUserCreateTmplId()
	{
		return fUserCreateTmplId;
	}

	/**
	 * Set the template ID to be used to create email messages for user creation.
	 * @param tmplId the template ID
	 */
	public void setUserCreateTmplId(int tmplId)
	{
		this.fUserCreateTmplId = tmplId;
	}

	/**
	 * Enabling this flag does not set a template id. getHintogramTmplId stays 0 until
	 * setHintogramTmplId is called.
	 */
	public void setHintogramEnabled(boolean hintogramEnabled)
	{
		this.fHintogramEnabled = hintogramEnabled;
	}

	public boolean isHintogramEnabled()
	{
		return fHintogramEnabled;
	}

	public void setNotifyOfAllIssueCreationFailure(boolean notifyOfAllIssueCreationFailure)
	{
		this.fNotifyOfAllIssueCreationFailure = notifyOfAllIssueCreationFailure;
	}

	public boolean isNotifyOfAllIssueCreationFailure()
	{
		return fNotifyOfAllIssueCreationFailure;
	}

	/**
	 * Null is accepted and replaces the BOTH starting value, after which the getter returns null.
	 */
	public void setCustomEventFireMode(IJEMHDataTypes.CustomEventFireMode type)
	{
		fCustomEventFireMode = type;
	}

	public IJEMHDataTypes.CustomEventFireMode getCustomEventFireMode()
	{
		return fCustomEventFireMode;
	}

	public boolean isPreValidateCfValues()
	{
		return fPreValidateCfValues;
	}

	public void setPreValidateCfValues(boolean preValidateCfValues)
	{
		this.fPreValidateCfValues = preValidateCfValues;
	}

	/**
	 * The expression is stored as text and not compiled here. It is independent of the
	 * ignoreSubjectIssueKeys flag below.
	 */
	public void setSubjectIssueKeyRegexp(String subjectIssueKeyRegexp)
	{
		this.fSubjectIssueKeyRegexp = subjectIssueKeyRegexp;
	}

	public String getSubjectIssueKeyRegexp()
	{
		return this.fSubjectIssueKeyRegexp;
	}

	public boolean isHideHtmlLinks()
	{
		return this.fHideHtmlLinks;
	}

	public void setHideHtmlLinks(boolean hide)
	{
		this.fHideHtmlLinks = hide;
	}

	public boolean isRemoveNbsp()
	{
		return this.fRemoveNbsp;
	}

	public void setRemoveNbsp(boolean remove)
	{
		this.fRemoveNbsp = remove;
	}
	/**
	 * This is a plain flag with no effect inside this class.
	 */
	public void setUseReprocessedMessage(boolean useit)
	{
		this.fUseReprocessedMessage = useit;
	}

	public boolean isUseReprocessedMessage()
	{
		return this.fUseReprocessedMessage;
	}

	public void setIgnoreSubjectIssueKeys(boolean ignoreSubjectIssueKeys)
	{
		this.fIgnoreSubjectIssueKeys = ignoreSubjectIssueKeys;
	}

	public boolean isIgnoreSubjectIssueKeys()
	{
		return this.fIgnoreSubjectIssueKeys;
	}

	/**
	 * The accessors use the shortened name projAssignFromSubj for the field
	 * fProjectAssignFromSubject, so code that works through the property must use the accessor
	 * name.
	 */
	public void setProjAssignFromSubj(String projAssignFromSubj)
	{
		fProjectAssignFromSubject = projAssignFromSubj;
	}

	public String getProjAssignFromSubj()
	{
		return fProjectAssignFromSubject;
	}

	public void setNonJiraIssueFormat(String nonJiraIssueFormat)
	{
		this.fNonJiraIssueFormat = nonJiraIssueFormat;
	}

	public String getNonJiraIssueFormat()
	{
		return this.fNonJiraIssueFormat;
	}

	/**
	 * The event id is an int with no range check. An unset configuration returns 0, the same value
	 * as an explicit 0.
	 */
	public void setCustomEventOnComment(int customEventOnComment)
	{
		this.fCustomEventOnComment = customEventOnComment;
	}

	public int getCustomEventOnComment()
	{
		return this.fCustomEventOnComment;
	}

	public void setBodyFormatPreference(String bodyFormatPreference)
	{
		this.fBodyFormatPreference = bodyFormatPreference;
	}

	public String getBodyFormatPreference()
	{
		return this.fBodyFormatPreference;
	}

	public void setFromAddressParseOrder(String fromAddressParseOrder)
	{
		this.fFromAddressParseOrder = fromAddressParseOrder;
	}

	public String getFromAddressParseOrder()
	{
		return this.fFromAddressParseOrder;
	}

	/**
	 * Get the bound event ID for create actions should use.
	 * @return the event ID value
	 */
	public int getCustomEventOnCreate()
	{
		return this.fCustomEventOnCreate;
	}

	/**
	 * The create event id is stored without a range check and separately from the comment event
	 * id, and 0 is returned when it is unset.
	 */
	public void setCustomEventOnCreate(int customEventOnCreate)
	{
		this.fCustomEventOnCreate = customEventOnCreate;
	}

	/**
	 * Set the alternate ID provider key.
	 */
	public void setAlternateIdProviderKey(String key)
	{
		this.fAlternateIdProviderKey = key;
	}

	/**
	 * This returns the key exactly as set, or null if it has never been set.
	 */
	public String getAlternateIdProviderKey()
	{
		return this.fAlternateIdProviderKey;
	}

	public void setEmailSentDateCF(String emailSentDateCF)
	{
		this.fEmailSentDateCF = emailSentDateCF;
	}

	public String getEmailSentDateCF()
	{
		return this.fEmailSentDateCF;
	}

	public String getNonCatchmailMatchAction()
	{
		return this.fNonCatchmailMatchAction;
	}

	public void setNonCatchmailMatchAction(String action)
	{
		this.fNonCatchmailMatchAction = action;
	}

	/**
	 * The accessor name noIssOnCommentAction differs from the field name. The value is free text.
	 */
	public void setNoIssOnCommentAction(String action)
	{
		this.fNoIssueCommentOnlyAction = action;
	}

	public String getNoIssOnCommentAction()
	{
		return this.fNoIssueCommentOnlyAction;
	}

	public void setNormaliseNewlines(boolean normalise)
	{
		this.fNormaliseNewlines = normalise;
	}

	public boolean isNormaliseNewlines()
	{
		return this.fNormaliseNewlines;
	}

	public String getAddEmailToIssueCond()
	{
		return fAddEmailToIssueCond;
	}

	public void setAddEmailToIssueCond(String addEmailToIssueCond)
	{
		this.fAddEmailToIssueCond = addEmailToIssueCond;
	}

	/**
	 * Despite the boolean-sounding name, this stores a condition string, which is kept as given.
	 */
	public void setAddOrigEmailBodyToIssue(String condition)
	{
		this.fAddOrigEmailBodyToIssue = condition;
	}

	public String getAddOrigEmailBodyToIssue()
	{
		return fAddOrigEmailBodyToIssue;
	}

	/**
	 * This flag does not clear or override the thread match limit, resolution list or JQL query
	 * settings. Each keeps its own value.
	 */
	public void setThreadCheckDisabled(boolean disable)
	{
		this.fThreadCheckDisabled = disable;
	}

	public boolean isThreadCheckDisabled()
	{
		return this.fThreadCheckDisabled;
	}

	/**
	 * Set whether thread match rejection is enforced.
	 * @param enabled true to enforce
	 */
	public void setThreadMatchRejectEnforced(boolean enabled)
	{
		this.fThreadMatchRejectEnforced = enabled;
	}

	/**
	 * Is thread match rejection enforced?
	 * @return true if enforced
	 */
	public boolean isThreadMatchRejectEnforced()
	{
		return this.fThreadMatchRejectEnforced;
	}

	public void setMergeResentMessages(boolean enabled)
	{
		this.fMergeResentMessages = enabled;
	}

	public boolean isMergeResentMessages()
	{
		return this.fMergeResentMessages;
	}

	/**
	 * The limit is kept as a string, not a number, so non-numeric text is stored without error.
	 */
	public void setThreadMatchLimit(String type)
	{
		this.fThreadMatchLimit = type;
	}

	public String getThreadMatchLimit()
	{
		return this.fThreadMatchLimit;
	}

	/**
	 * The resolutions are one unparsed string, and no splitting or trimming happens here.
	 */
	public void setThreadMatchNotWithResolutions(String csvResolutions)
	{
		this.fThreadMatchNotWithResolutions = csvResolutions;
	}

	public String getThreadMatchNotWithResolutions()
	{
		return this.fThreadMatchNotWithResolutions;
	}

	/**
	 * The accessor name noCommentHdrAddresses differs from the field name. The addresses are held
	 * as one unparsed string.
	 */
	public void setNoCommentHdrAddresses(String addresses)
	{
		this.fNoCommentHeaderAddresses = addresses;
	}

	public String getNoCommentHdrAddresses()
	{
		return this.fNoCommentHeaderAddresses;
	}

	public void setOnCommentDelimRegexps(String regexps)
	{
		this.fOnCommentDelimRegexps = regexps;
	}

	public String getOnCommentDelimRegexps()
	{
		return this.fOnCommentDelimRegexps;
	}

	/**
	 * Each HTML tag handling setting from here on has its own field and getter/setter pair, with
	 * values that are opaque strings. Supporting another tag in this bean means adding a field and
	 * a matching pair.
	 */
	public void setHtmlDivTagHandling(String htmlDivTagHandling)
	{
		this.fHtmlDivTagHandling = htmlDivTagHandling;
	}

	public String getHtmlDivTagHandling()
	{
		return this.fHtmlDivTagHandling;
	}

	public void setHtmlSpanTagHandling(String htmlSpanTagHandling)
	{
		this.fHtmlSpanTagHandling = htmlSpanTagHandling;
	}

	public String getHtmlSpanTagHandling()
	{
		return this.fHtmlSpanTagHandling;
	}

	public String getHtmlTableTagHandling()
	{
		return this.fHtmlTableTagHandling;
	}

	public void setHtmlTableTagHandling(String val)
	{
		this.fHtmlTableTagHandling = val;
	}

	public String getHtmlImgTagHandling()
	{
		return this.fHtmlImgTagHandling;
	}

	public void setHtmlImgTagHandling(String val)
	{
		this.fHtmlImgTagHandling = val;
	}

	public String getHtmlParaTagHandling()
	{
		return this.fHtmlParaTagHandling;
	}

	public void setHtmlParaTagHandling(String val)
	{
		this.fHtmlParaTagHandling = val;
	}

	public String getHtmlBreakTagHandling()
	{
		return this.fHtmlBreakTagHandling;
	}

	public void setHtmlBreakTagHandling(String val)
	{
		this.fHtmlBreakTagHandling = val;
	}

	/**
	 * The heading level is stored as a string rather than an int. No range or numeric check is
	 * applied when it is set.
	 */
	public String getHtmlHeadingEnabledLevel()
	{
		return this.fHtmlHeadingEnabledLevel;
	}

	public void setHtmlHeadingEnabledLevel(String val)
	{
		this.fHtmlHeadingEnabledLevel = val;
	}

	public String getHtmlHrTagHandling()
	{
		return this.fHtmlHrTagHandling;
	}

	public void setHtmlHrTagHandling(String val)
	{
		this.fHtmlHrTagHandling = val;
	}

	public String getHtmlPreTagHandling()
	{
		return this.fHtmlPreTagHandling;
	}

	public void setHtmlPreTagHandling(String val)
	{
		this.fHtmlPreTagHandling = val;
	}

	public String getHtmlBlkQtTagHandling()
	{
		return this.fHtmlBlkQtTagHandling;
	}

	public void setHtmlBlkQtTagHandling(String val)
	{
		this.fHtmlBlkQtTagHandling = val;
	}

	public String getHtmlCodeTagHandling()
	{
		return this.fHtmlCodeTagHandling;
	}

	public void setHtmlCodeTagHandling(String val)
	{
		this.fHtmlCodeTagHandling = val;
	}

	/**
	 * The table rendering value is separate from the table tag handling value above. Both can be
	 * set independently.
	 */
	public void setHtmlTableRendering(String val)
	{
		this.fHtmlTableRendering = val;
	}

	public String getHtmlTableRendering()
	{
		return this.fHtmlTableRendering;
	}

	public String getHtmlBoldTagHandling()
	{
		return this.fHtmlBoldTagHandling;
	}

	public void setHtmlBoldTagHandling(String handling)
	{
		this.fHtmlBoldTagHandling = handling;
	}

	public String getHtmlItalicTagHandling()
	{
		return this.fHtmlItalicTagHandling;
	}

	public void setHtmlItalicTagHandling(String handling)
	{
		this.fHtmlItalicTagHandling = handling;
	}

	/**
	 * The accessors use the name htmlEmTagHandling while the backing field is fEmTagHandling.
	 */
	public void setHtmlEmTagHandling(String htmlEmTagHandling)
	{
		this.fEmTagHandling = htmlEmTagHandling;
	}

	public String getHtmlEmTagHandling()
	{
		return this.fEmTagHandling;
	}

	public void setHtmlCiteTagHandling(String htmlCiteTagHandling)
	{
		this.fHtmlCiteTagHandling = htmlCiteTagHandling;
	}

	public String getHtmlCiteTagHandling()
	{
		return this.fHtmlCiteTagHandling;
	}

	public String getHtmlStrikeTagHandling()
	{
		return this.fHtmlStrikeTagHandling;
	}

	public void setHtmlStrikeTagHandling(String handling)
	{
		this.fHtmlStrikeTagHandling = handling;
	}

	public String getHtmlUnderlineTagHandling()
	{
		return this.fHtmlUnderlineTagHandling;
	}

	public void setHtmlUnderlineTagHandling(String handling)
	{
		this.fHtmlUnderlineTagHandling = handling;
	}

	public String getHtmlTextColourHandling()
	{
		return this.fHtmlTextColourHandling;
	}

	public void setHtmlTextColourHandling(String handling)
	{
		this.fHtmlTextColourHandling = handling;
	}

	public String getHtmlOlTagHandling()
	{
		return this.fHtmlOlTagHandling;
	}

	public void setHtmlOlTagHandling(String handling)
	{
		this.fHtmlOlTagHandling = handling;
	}

	public String getHtmlUlTagHandling()
	{
		return this.fHtmlUlTagHandling;
	}

	public void setHtmlUlTagHandling(String handling)
	{
		this.fHtmlUlTagHandling = handling;
	}

	public String getHtmlSubTagHandling()
	{
		return this.fHtmlSubTagHandling;
	}

	public void setHtmlSubTagHandling(String handling)
	{
		this.fHtmlSubTagHandling = handling;
	}

	public String getHtmlSupTagHandling()
	{
		return this.fHtmlSupTagHandling;
	}

	public void setHtmlSupTagHandling(String handling)
	{
		this.fHtmlSupTagHandling = handling;
	}

	/**
	 * The whitelist, the blacklist and the directive groups below are three independent strings. A
	 * directive listed in both lists is accepted here.
	 */
	public String getWhitelistDirectives()
	{
		return this.fWhitelistDirectives;
	}

	public void setWhitelistDirectives(String csv)
	{
		this.fWhitelistDirectives = csv;
	}

	public String getBlacklistDirectives()
	{
		return this.fBlacklistDirectives;
	}

	public void setBlacklistDirectives(String csv)
	{
		this.fBlacklistDirectives = csv;
	}

	public void setDirectiveGroups(String csv)
	{
		this.fDirectiveGroups = csv;
	}

	public String getDirectiveGroups()
	{
		return this.fDirectiveGroups;
	}

	/**
	 * The accessors are isTreatUnprivilegedAsNonJira and setTreatUnprivilegedAsNonJira over a
	 * field whose name adds Is. The property name follows the accessors.
	 */
	public boolean isTreatUnprivilegedAsNonJira()
	{
		return fIsTreatUnprivilegedAsNonJira;
	}

	public void setTreatUnprivilegedAsNonJira(boolean treat)
	{
		this.fIsTreatUnprivilegedAsNonJira = treat;
	}

	/**
	 * The action and the condition below are separate strings, and neither is required for the
	 * other to be stored.
	 */
	public String getUnprivReporterAction()
	{
		return fUnprivReporterAction;
	}

	public void setUnprivReporterAction(String action)
	{
		this.fUnprivReporterAction = action;
	}

	public String getUnprivReporterCondition()
	{
		return this.fUnprivReporterCondition;
	}

	public void setUnprivReporterCondition(String condition)
	{
		this.fUnprivReporterCondition = condition;
	}

	public void setOnCommentEventBehaviour(String onCommentEventBehaviour)
	{
		this.fOnCommentEventBehaviour = onCommentEventBehaviour;
	}

	public String getOnCommentEventBehaviour()
	{
		return this.fOnCommentEventBehaviour;
	}

	/**
	 * This string is stored independently of the preProcTasks bean list. Updating one never
	 * changes the other.
	 */
	public void setEnabledPreProcTasks(String enabledPreProcTasks)
	{
		this.fEnabledPreProcTasks = enabledPreProcTasks;
	}

	public String getEnabledPreProcTasks()
	{
		return this.fEnabledPreProcTasks;
	}

	public void setAssigneeFirstValidUser(boolean assigneeFirstValidUser)
	{
		this.fAssigneeFirstValidUser = assigneeFirstValidUser;
	}

	public boolean isAssigneeFirstValidUser()
	{
		return this.fAssigneeFirstValidUser;
	}

	/**
	 * The mode is free text, and no fixed set of values is enforced here.
	 */
	public String getOperatingMode()
	{
		return this.fOperatingMode;
	}

	public void setOperatingMode(String mode)
	{
		this.fOperatingMode = mode;
	}

	public boolean isUseXpriorityHeader()
	{
		return fUseXpriorityHeader;
	}

	public void setUseXpriorityHeader(boolean useXpriorityHeader)
	{
		this.fUseXpriorityHeader = useXpriorityHeader;
	}

	public String getJsdRequestParticipantFilter()
	{
		return this.fJsdRequestParticipantFilter;
	}

	public void setJsdRequestParticipantFilter(String value)
	{
		this.fJsdRequestParticipantFilter = value;
	}
	
	/**
	 * The evaluation strategy and projectMappingSortMethod further down are separate strings with
	 * no link between them here.
	 */
	public String getProjectMappingEvalStrategy()
	{
		return fProjectMappingEvalStrategy;
	}

	public void setProjectMappingEvalStrategy(String val)
	{
		this.fProjectMappingEvalStrategy = val;
	}

	public void setAllowAnonymousCommenting(boolean allowAnonymousCommenting)
	{
		this.fAllowAnonymousCommenting = allowAnonymousCommenting;
	}

	public boolean isAllowAnonymousCommenting()
	{
		return this.fAllowAnonymousCommenting;
	}

	/**
	 * Get the thread match reject notification email template ID.
	 * @return the template ID
	 */
	public Integer getThreadMatchRejectTmplId()
	{
		// The int field is boxed on return, so this getter never returns null. An unset value
		// comes back as 0.
		return this.fThreadMatchRejectTmplId;
	}

	/**
	 * The Integer argument is unboxed when it is assigned to the int field, so passing null throws
	 * a NullPointerException and leaves the previous value in place.
	 */
	public void setThreadMatchRejectTmplId(Integer tmplId)
	{
		this.fThreadMatchRejectTmplId = tmplId;
	}

	/**
	 * The source setting, the sender field id below and the notify flag are three independent
	 * values, none validated here.
	 */
	public void setThreadMatchRejectFromSrc(String threadMatchRejectFromSrc)
	{
		this.fThreadMatchRejectFromSrc = threadMatchRejectFromSrc;
	}

	public String getThreadMatchRejectFromSrc()
	{
		return this.fThreadMatchRejectFromSrc;
	}

	public String getThreadRejectSenderCfId()
	{
		return this.fThreadRejectSenderCfId;
	}

	public void setThreadRejectSenderCfId(String id)
	{
		this.fThreadRejectSenderCfId = id;
	}

	public void setNotifyThreadMatchReject(boolean notifyThreadMatchReject)
	{
		this.fNotifyThreadMatchReject = notifyThreadMatchReject;
	}

	public boolean isNotifyThreadMatchReject()
	{
		return this.fNotifyThreadMatchReject;
	}

	public void setDlFilter(String dlFilter)
	{
		this.fDlFilter = dlFilter;
	}

	public String getDlFilter()
	{
		return this.fDlFilter;
	}

	/**
	 * The LDAP id is an int with no range check. An unset configuration returns 0.
	 */
	public void setDlLdapConfigId(int dlLdapConfigId)
	{
		this.fDlLdapConfigId = dlLdapConfigId;
	}

	public int getDlLdapConfigId()
	{
		return this.fDlLdapConfigId;
	}

	/**
	 * The attribute name is stored as given. It is not checked against the LDAP configuration
	 * chosen by dlLdapConfigId.
	 */
	public void setDlExpandAttr(String attr)
	{
		this.fDlExpandAttr = attr;
	}

	public String getDlExpandAttr()
	{
		return this.fDlExpandAttr;
	}

	public void setSenderMustHaveAcct(boolean senderMustHaveAcct)
	{
		this.fIsSenderMustHaveAcct = senderMustHaveAcct;
	}

	public boolean isSenderMustHaveAcct()
	{
		return this.fIsSenderMustHaveAcct;
	}

	public void setDisableAttZipWrapper(boolean disable)
	{
		this.fDisableAttZipWrapper = disable;
	}

	public boolean isDisableAttZipWrapper()
	{
		return this.fDisableAttZipWrapper;
	}

	/**
	 * Each name format is an unparsed string, and the create format and the comment format are
	 * kept in separate fields.
	 */
	public void setCreateEmailNameFormat(String format)
	{
		this.fCreateEmailNameFormat = format;
	}

	public String getCreateEmailNameFormat()
	{
		return this.fCreateEmailNameFormat;
	}

	public void setCommentEmailNameFormat(String format)
	{
		this.fCommentEmailNameFormat = format;
	}

	public String getCommentEmailNameFormat()
	{
		return this.fCommentEmailNameFormat;
	}

	public void setEmbeddedAttsEnabled(boolean embeddedAttsEnabled)
	{
		this.fEmbeddedAttsEnabled = embeddedAttsEnabled;
	}

	public boolean isEmbeddedAttsEnabled()
	{
		return this.fEmbeddedAttsEnabled;
	}

	/**
	 * This is a plain flag with an abbreviated name, stored as passed.
	 */
	public void setThrdPtyCfGenHndl(boolean enabled)
	{
		this.fThrdPtyCfGenHndl = enabled;
	}

	public boolean isThrdPtyCfGenHndl()
	{
		return fThrdPtyCfGenHndl;
	}

	public boolean isAddIssueEntityProps()
	{
		return fAddIssueEntityProps;
	}

	public void setAddIssueEntityProps(boolean value)
	{
		this.fAddIssueEntityProps = value;
	}

	public String getLabel()
	{
		return fLabel;
	}

	public void setLabel(String label)
	{
		fLabel = label;
	}

	/**
	 * Here the wrapper and element annotations sit on the setter rather than the getter. The pair
	 * is still mapped as one property, so further mapping changes belong on this method.
	 */
	@XmlElementWrapper(name = "LdapConfigs")
	@XmlElementRef(name = "LdapConfig")
	public void setLdapConfigs(List<LDAPConfigItemBean> ldapConfigList)
	{
		this.fLdapConfigItems = ldapConfigList;
	}

	public List<LDAPConfigItemBean> getLdapConfigs()
	{
		// This returns the stored list itself, or null when none has been set or after Java
		// deserialization, because the field is transient.
		return fLdapConfigItems;
	}

	/**
	 * Access the LDAP configurator name
	 */
	@Deprecated
	public String getLdapConfigName()
	{
		// This deprecated single name lives beside the ldapConfigs list, and the two are not
		// linked in either direction.
		return this.fLdapConfigName;
	}

	/**
	 * Set the LDAP configurator name
	 */
	@Deprecated
	public void setLdapConfigName(String ldapConfigName)
	{
		this.fLdapConfigName = ldapConfigName;
	}

	/**
	 * @see #getConfigId()
	 */
	@Deprecated
	public int getID()
	{
		// Each call logs at error level and also writes a line to standard output, then returns
		// the same value as getConfigId. Callers that still use it get the right id but leave a
		// trace in both the log and the console.
		LOG.error("DEPRECATED CONFIG.getID() call");
		System.out.println("config.getID() called");
		return this.fConfigId;
	}

	public int getConfigId()
	{
		return this.fConfigId;
	}

	/**
	 * There is no uniqueness or sign check, so two instances can hold the same id, and 0 is what
	 * an unset configuration reports.
	 */
	public void setConfigId(int id)
	{
		this.fConfigId = id;
	}

	public boolean isCreateUserSignupEmail()
	{
		return this.fIsCreateUserSignupEmail;
	}

	public void setCreateUserSignupEmail(boolean val)
	{
		this.fIsCreateUserSignupEmail = val;
	}

	public String getXSpamAction()
	{
		return this.fXSpamAction;
	}

	/**
	 * The action text is stored as given and not checked against any fixed set of values.
	 */
	public void setXSpamAction(String xSpamAction)
	{
		this.fXSpamAction = xSpamAction;
	}

	public boolean isJsdExternalCommentsEnabled()
	{
		return this.fJsdExternalCommentsEnabled;
	}

	public void setJsdExternalCommentsEnabled(boolean enabled)
	{
		this.fJsdExternalCommentsEnabled = enabled;
	}

	public int getProcessingThrottle()
	{
		return fProcessingThrottle;
	}

	/**
	 * The throttle value is stored with no range check, so zero and negative values are kept as
	 * they are.
	 */
	public void setProcessingThrottle(int processingThrottle)
	{
		this.fProcessingThrottle = processingThrottle;
	}

	/**
	 * This list lives alongside the deprecated catchEmailAddress value, and neither one is derived
	 * from the other. The stored list is returned directly and is null until set.
	 */
	@XmlElementWrapper(name = "CatchAddresses")
	@XmlElementRef(name = "CatchAddress")
	public List<CatchAddressBean> getCatchAddresses()
	{
		return fCatchAddresses;
	}

	public void setCatchAddresses(List<CatchAddressBean> catchAddresses)
	{
		this.fCatchAddresses = catchAddresses;
	}

	/**
	 * The query is held as text only. No JQL is parsed or validated here.
	 */
	public void setThreadMatchJqlQuery(String jqlQuery)
	{
		this.fThreadMatchJqlQuery = jqlQuery;
	}

	public String getThreadMatchJqlQuery()
	{
		return this.fThreadMatchJqlQuery;
	}

	public JEMHUserBean getReporterUser()
	{
		return fReporterUser;
	}

	/**
	 * The caller's user bean is stored itself, not a copy. It is also written by Java
	 * serialization, because the field is not transient.
	 */
	public void setReporterUser(JEMHUserBean userBean)
	{
		this.fReporterUser = userBean;
	}

	public JEMHUserBean getPrivilegedUserBean()
	{
		return fPrivilegedUserBean;
	}

	/**
	 * The privileged user is independent of the reporter user. Both can refer to the same bean or
	 * to different ones.
	 */
	public void setPrivilegedUserBean(JEMHUserBean userBean)
	{
		this.fPrivilegedUserBean = userBean;
	}

	/**
	 * The wrapper and element names are lower-case here, unlike the capitalised names used for the
	 * other lists. The set starts null, so callers must handle null until setForwardUsers or
	 * clearForwardUsers has run.
	 */
	@XmlElementWrapper(name = "forwardUsers")
	@XmlElementRef(name = "forwardUser")
	public Set<JEMHUserBean> getForwardUsers()
	{
		return fForwardUsers;
	}

	public void setForwardUsers(Set<JEMHUserBean> usersBean)
	{
		// The given set is stored as it is. Whether two user beans count as duplicates depends on
		// the equality rules of that set and of JEMHUserBean.
		this.fForwardUsers = usersBean;
	}

	public void clearForwardUsers()
	{
		// This assigns a new empty set instead of emptying the current one. A set obtained earlier
		// from getForwardUsers, or passed to setForwardUsers, keeps its members and is no longer
		// attached to this bean. Afterwards getForwardUsers returns an empty set, not null, until
		// setForwardUsers is called again.
		this.fForwardUsers = new HashSet<>();
	}

	public String getForwardEmails()
	{
		return fForwardEmails;
	}

	/**
	 * The forward email string is kept apart from the forwardUsers set, and neither is built from
	 * the other.
	 */
	public void setForwardEmails(String forwardEmails)
	{
		this.fForwardEmails = forwardEmails;
	}

	public void setUseTranslatedFieldNames(boolean use)
	{
		this.fUseTranslatedFieldNames = use;
	}

	public boolean isUseTranslatedFieldNames()
	{
		return this.fUseTranslatedFieldNames;
	}

	public String getNonRenamedAtts()
	{
		return fNonRenamedAtts;
	}

	/**
	 * The value is an unparsed string stored as given.
	 */
	public void setNonRenamedAtts(String nra)
	{
		this.fNonRenamedAtts = nra;
	}

	public boolean isEscapeWikiMarkup()
	{
		return fEscapeWikiMarkup;
	}

	public void setEscapeWikiMarkup(boolean value)
	{
		this.fEscapeWikiMarkup = value;
	}
	
	public String getProjectMappingSortMethod()
	{
		return fProjectMappingSortMethod;
	}

	public void setProjectMappingSortMethod(String name)
	{
		this.fProjectMappingSortMethod = name;
	}

	public int getProjectMappingsNotExported()
	{
		return fProjectMappingsNotExported;
	}

	public void setProjectMappingsNotExported(int projectMappingsNotExported)
	{
		// The count is set by the caller. It does not change when projectMappings is replaced or
		// modified.
		this.fProjectMappingsNotExported = projectMappingsNotExported;
	}

	public int getProjectMappingsNotImported()
	{
		return fProjectMappingsNotImported;
	}

	public void setProjectMappingsNotImported(int projectMappingsNotImported)
	{
		this.fProjectMappingsNotImported = projectMappingsNotImported;
	}

	// Don't export audit details
	@XmlTransient
	public void setCreatedBy(String userKey)
	{
		// The exclusion is annotated on the setter for createdBy and on the getter for updatedBy,
		// created and updated. In each case it applies to the whole getter/setter pair, so all
		// four audit values are left out of the XML.
		this.fCreatedByBean = userKey;
	}

	public String getCreatedBy()
	{
		return fCreatedByBean;
	}

	// Don't export audit details
	@XmlTransient
	public String getUpdatedBy()
	{
		return fUpdatedByBean;
	}

	public void setUpdatedBy(String userId)
	{
		this.fUpdatedByBean = userId;
	}

	// Don't export audit details
	@XmlTransient
	public Timestamp getCreated()
	{
		// This returns the stored Timestamp object itself. Changing it through the returned
		// reference also changes the value this bean holds.
		return fCreated;
	}

	public void setCreated(Timestamp created)
	{
		this.fCreated = created;
	}

	// Don't export audit details
	@XmlTransient
	public Timestamp getUpdated()
	{
		return fUpdated;
	}

	public void setUpdated(Timestamp updated)
	{
		// The Timestamp passed in is stored without copying, so later changes to it by the caller
		// are visible through getUpdated.
		this.fUpdated = updated;
	}

	public IJEMHDataTypes.UserCreationOption getCreateUsersOption()
	{
		return fCreateUsersOption;
	}

	public void setCreateUsersOption(IJEMHDataTypes.UserCreationOption createUsersOption)
	{
		// Null is accepted and restores the unset state, and no consistency check against the
		// createUsers flag is made.
		this.fCreateUsersOption = createUsersOption;
	}
}
