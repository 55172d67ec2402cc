/*
 * Supplies a fixed set of runtime configuration answers for the interface it implements, so a
 * subclass can override only the settings it needs and inherit the rest. Most getters return a
 * constant: null for objects, strings, arrays and collections, false or zero for primitives, and a
 * fixed enum value where a concrete choice is given. The setters and lifecycle calls store
 * nothing, and the class declares no fields, so every instance answers alike and nothing written
 * through one method is read back by another. Three methods do more than return a constant:
 * getDefaultMapping and getMessageMetaData build a new object on each call, and getPrivilegedUser
 * looks up an account through the Jira component accessor.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.JiraDurationUtils;
import com.rentavan.jira.emh.api.CatchEmailResult;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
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

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * <p>Default adapter implementation that implementing classes can extend in order to save on having to provide
 * no-op overrides for methods in classes they have no use for.</p>
 * <br>
 *
 */
public class DefaultConfigAdapter
implements IJEMHRuntimeConfig
{
    /**
     * The constructor takes no arguments and sets nothing because the class has no fields, so a
     * subclass constructor can rely on reaching it implicitly.
     */
    public DefaultConfigAdapter()
    {
        // no-op
    }

    /**
     * The result is null for every propName, including a null one, so a caller cannot tell an
     * unknown property from one left at this default.
     */
    public String getApplicationProperty( String propName )
    {
        return( null );
    }

    /**
     * The result is null rather than an empty map, so a caller that iterates or looks up keys
     * without a null check throws a NullPointerException.
     */
    @Override
    public Map<String, String> getParams()
    {
        return null;
    }

    /**
     * The map is discarded, so a later getParams call still returns null; a subclass that needs
     * parameters has to override both methods together to keep them.
     */
    public void setParams( Map<String, String> params )
    {
    }

    /**
     * This version getter and getJemhPluginKey both give null rather than an empty string, so
     * comparing or splitting the result needs a null check first.
     */
    @Override
    public String getJemhVersion()
    {
        return( null );
    }

    public String getJemhPluginKey()
    {
        return( null );
    }//getJemhPluginKey( )

    public boolean isJemhSnapshot()
    {
        return( false );
    }

    /**
     * No properties object is supplied, which matches getApplicationProperty returning null for
     * every name, so neither route yields a property value.
     */
    public ApplicationProperties getApplicationProperties()
    {
        return( null );
    }

    @Override
    public String getDefaultSystemPriority()
    {
        return( null );
    }

    /**
     * A null array, not a zero-length one, so an enhanced for loop over the result throws a
     * NullPointerException unless the caller guards it.
     */
    @Override
    public KeyValuePair[] getAliases()
    {
        return( null );
    }

    /**
     * The four name getters for sender custom fields return null, and the matching getters further
     * down that return field ids also return null, so neither route names a field to fill.
     */
    public String getAssignJiraUsersNameToCustomField()
    {
        return( null );
    }

    public String getAssignJiraUsersOriginalEmailAddressToCustomField()
    {
        return( null );
    }

    public String getAssignNonJiraUsersOriginalNameToCustomField()
    {
        return( null );
    }

    public String getAssignNonJiraUsersOriginalEmailAddressToCustomField()
    {
        return( null );
    }

    /**
     * Attachment type lists are null rather than empty, so an empty list and an unset one look the
     * same to a caller, and looping without a guard fails.
     */
    @Override
    public String[] getBlacklistedAttachmentTypes()
    {
        return( null );
    }

    @Override
    public String[] getNonRenamedAtts()
    {
        return( null );
    }

    /**
     * With the recipient and sender blacklists null, and getWhitelistSenders also null, no address
     * filtering list of either kind is supplied by default.
     */
    @Override
    public String[] getBlacklistRecipients()
    {
        return( null );
    }

    @Override
    public String[] getBlacklistSenders()
    {
        return( null );
    }

    public String getBulkHandlingAction()
    {
        return( null );
    }

    /**
     * This getter has a concrete enum default, drop, so code that switches on its result never
     * meets null from the base class.
     */
    @Override
    public IJEMHDataTypes.FingerprintHandlingActions getFingerprintHandlingAction()
    {
        return( IJEMHDataTypes.FingerprintHandlingActions.drop );
    }

    /**
     * A fixed REJECT value, so handling of archived issues always has a defined choice even when
     * nothing is overridden.
     */
    @Override
    public IJEMHDataTypes.ArchivedIssueHandlingActions getArchivedIssueAction()
    {
        return( IJEMHDataTypes.ArchivedIssueHandlingActions.REJECT );
    }

    /**
     * A null list rather than an empty one; size() or a for-each on the result throws unless the
     * caller checks for null.
     */
    @Override
    public List<CatchAddressBean> getCatchEmailAddresses()
    {
        return( null );
    }

    @Override
    public String[] getCCHandling()
    {
        return( null );
    }

    public String getCCHandlingJiraUsersCustomFieldName()
    {
        return( null );
    }

    public String getCCHandlingNonJiraUsersCustomFieldName()
    {
        return( null );
    }

    @Override
    public String getCreateUsersIDFrom()
    {
        return( null );
    }

    /**
     * Unlike the fingerprint action, this enum getter returns null, and a Java switch on a null
     * enum reference throws a NullPointerException, so a consumer needs a null check first.
     */
    @Override
    public IJEMHDataTypes.CreateUserFromEmailCondition getCreateUsersFromEmailCondition()
    {
        return( null );
    }

    @Override
    public String getAlternateIdProvider()
    {
        return( null );
    }

    @Override
    public String[] getCreateUsersIDFromEmailDomainBlacklist()
    {
        return( null );
    }

    @Override
    public String[] getCreateUsersIDFromEmailDomainWhitelist()
    {
        return( null );
    }

    @Override
    public String getCustomEmailFromAddress()
    {
        return( null );
    }

    @Override
    public String getCustomEmailFromName()
    {
        return( null );
    }

    @Override
    public String[] getDefaultAutoJoinGroups()
    {
        return( null );
    }

    @Override
    public String getDefaultCommentVisibility()
    {
        return( null );
    }

    // Returns null, so no default value is set.
    public String getDefaultCustomFieldValue( final String customFieldName, final Message incomingMessage )
    {
        return( null );
    }

    /**
     * Both comment limits are zero; this class gives zero no meaning of its own, so whether it
     * reads as no limit or a hard stop is decided by the code that consumes it.
     */
    @Override
    public int getDefaultIssueCommentLimit()
    {
        return( 0 );
    }

    @Override
    public int getDefaultIssueCommentSizeLimitKb()
    {
        return( 0 );
    }

    @Override
    public String getDefaultIssueLinkType()
    {
        return( null );
    }

    @Override
    public boolean isCommentVisibilityOptional()
    {
        return( false );
    }

    /**
     * The evaluation strategy is null, so any switch or equals call made on the result itself
     * needs a guard.
     */
    @Override
    public IJEMHDataTypes.ProjectMappingEvalStrategy getProjectMappingEvalStrategy()
    {
        return( null );
    }

    @Override
    public String getDefaultReporterUserKey()
    {
        return( null );
    }

    @Override
    public String getDefaultSummary()
    {
        return( null );
    }

    @Override
    public String getDefaultWorklogSecurityGroup()
    {
        return( null );
    }

    @Override
    public String getDefaultWorklogSecurityRole()
    {
        return( null );
    }

    @Override
    public String getDirectiveProcessingBehaviour()
    {
        return( null );
    }

    /**
     * Zero here, like the other int getters in this class, is a plain constant and not a computed
     * count.
     */
    @Override
    public int getEatEmptyBodyLinesMax()
    {
        return( 0 );
    }

    @Override
    public String[] getEnabledFieldProcessors()
    {
        return( null );
    }

    @Override
    public String getForceUserIdCase()
    {
        return( null );
    }

    @Override
    public String getIssueCommentLimitExceededAction()
    {
        return( null );
    }

    @Override
    public String getNonJiraIssueFormat()
    {
        return( null );
    }

    /**
     * The context argument is ignored and null is returned for any context, including null.
     */
    public JiraDurationUtils getJiraDurationUtils( final JiraAuthenticationContext aJAContext )
    {
        return( null );
    }

    @Override
    public NagiosFPConfigBean getNagiosConfiguration()
    {
        return( null );
    }

    @Override
    public String getOverrideHintOgramEmailAddress()
    {
        return( null );
    }

    /**
     * This is the only getter here that calls into the running Jira instance, so unlike the rest
     * it depends on the component accessor being available when called.
     */
    @Override
    public ApplicationUser getPrivilegedUser()
    {
        final UserManager userManager = ComponentAccessor.getUserManager();

        // The user name is a fixed literal, so the result depends on whether the instance has an
        // account with that name; nothing is cached, and the lookup repeats on every call.
        return( userManager.getUserByName( "admin" ) );
    }

    /**
     * The project defaults list is null, while getDefaultMapping further down returns a new empty
     * bean; the two do not share a value.
     */
    @Override
    public List<ProjectMappingItemBean> getProjectDefaults()
    {
        return( null );
    }

    @Override
    public String[] getWhitelistSenders()
    {
        return( null );
    }

    @Override
    public boolean isAddSenderAsWatcher()
    {
        return( false );
    }

    /**
     * Both this and isUnassignableIssuesEnabled are false, so neither setting allows unassigned
     * issues by default.
     */
    public boolean isAllowUnassignedIssues()
    {
        return( false );
    }

    @Override
    public boolean isAutoFlushMailQueue()
    {
        return( false );
    }

    @Override
    public boolean isCommentLevelVisibilityForGroupsEnabled()
    {
        return( false );
    }

    @Override
    public boolean isCreateUsers()
    {
        return( false );
    }

    public boolean isDebugPrintEmail()
    {
        return( false );
    }

    @Override
    public boolean isDefaultReporterOverridesDerivedReporter()
    {
        return( false );
    }

    @Override
    public boolean isEnableAutomaticIssueAssignee()
    {
        return( false );
    }

    public boolean isExternalUserManagementEnabled()
    {
        return( false );
    }

    @Override
    public boolean isHintOgramEnabled()
    {
        return( false );
    }

    @Override
    public boolean isNotifyOfAllIssueCreationFailure()
    {
        return( false );
    }

    /**
     * BOTH is returned, a non-null default, so event firing has a defined mode without an
     * override.
     */
    @Override
    public IJEMHDataTypes.CustomEventFireMode getCustomEventFireMode()
    {
        return( IJEMHDataTypes.CustomEventFireMode.BOTH );
    }

    public boolean isIndicateSourcedByEmailHeader()
    {
        return( false );
    }

    /**
     * The comment header condition is null, unlike several other enum getters here that return a
     * concrete value.
     */
    @Override
    public IJEMHDataTypes.CommentHeaderCondition getCommentHeaderCondition()
    {
        return( null );
    }

    @Override
    public boolean isIndicateWhichHandlerProcessedMail()
    {
        return( false );
    }

    @Override
    public boolean isIssueAttachmentsEnabled()
    {
        return( false );
    }

    @Override
    public boolean isIssueLinkingEnabled()
    {
        return( false );
    }

    @Override
    public boolean isIssueVotingEnabled()
    {
        return( false );
    }

    @Override
    public boolean isIssueWatchingEnabled()
    {
        return( false );
    }

    @Override
    public boolean isNotifyUsers()
    {
        return( false );
    }

    @Override
    public boolean isProjectAutoAssign()
    {
        return( false );
    }

    @Override
    public boolean isProjectAutoAssignSubAddresses()
    {
        return( false );
    }

    @Override
    public boolean isStripQuotes()
    {
        return( false );
    }

    public boolean isUnassignableIssuesEnabled()
    {
        return( false );
    }

    public boolean isUpdateWithCommentsAlwaysToTriggerUpdateEvents()
    {
        return( false );
    }

    @Override
    public boolean isUseEmailSenderForSecurityChecks()
    {
        return( false );
    }

    @Override
    public boolean isUseGenericEventEnabled()
    {
        return( false );
    }

    @Override
    public boolean isProjLeadForForward()
    {
        return( false );
    }

    @Override
    public String getIssueSecurityLevel()
    {
        return( null );
    }

    @Override
    public String getHtmlExtractMethod()
    {
        return( null );
    }

    @Override
    public boolean isAssigneeFirstValidUser()
    {
        return( false );
    }

    @Override
    public String getSubjectCleanupRegexps()
    {
        return( null );
    }

    @Override
    public String getSubjectIssueKeyRegexp()
    {
        return( null );
    }

    @Override
    public boolean isPreValidateCustomFieldValues()
    {
        return( false );
    }

    @Override
    public boolean isHideHtmlLinks()
    {
        return( false );
    }

    @Override
    public boolean isRemoveNbsp()
    {
        return( false );
    }

    @Override
    public boolean isIgnoreSubjectIssueKeys()
    {
        return( false );
    }

    /**
     * No regexp field-processor configuration: the list is null, not empty.
     */
    @Override
    public List<RegexpProcConfigBean> getRegexpFPConfiguration()
    {
        return( null );
    }

    @Override
    public String getProjAssignFromSubj()
    {
        return( null );
    }

    /**
     * Zero is returned as the event id for comments, and getCustomEventOnCreate likewise returns
     * zero for creates.
     */
    @Override
    public int getCustomEventOnComment()
    {
        return( 0 );
    }

    /**
     * A null body format preference leaves any choice between content types to the consumer's own
     * handling of null.
     */
    @Override
    public IJEMHDataTypes.ContentTypePreference getBodyFormatPreference()
    {
        return( null );
    }

    /**
     * Auto-labelling is off, and the related ignores, substitutions, delimiter and capture mode
     * below are null while both character counts are zero; a subclass that turns it on must
     * override those too or the consumer receives nulls and zeros.
     */
    @Override
    public boolean isAutoLabelEnabled()
    {
        return( false );
    }

    @Override
    public List<String> getAutoLabelIgnores()
    {
        return( null );
    }

    @Override
    public Map<String, String> getAutoLabelSubstitutions()
    {
        return( null );
    }

    @Override
    public int getAutoLabelMinCharCount()
    {
        return( 0 );
    }

    @Override
    public int getAutoLabelMaxCharCount()
    {
        return( 0 );
    }

    @Override
    public String getAutoLabelSubjectDelimiter()
    {
        return( null );
    }

    @Override
    public IJEMHDataTypes.AutoLabelCaptureMode getAutoLabelCaptureMode()
    {
        return( null );
    }

    @Override
    public boolean isAutoLabelAddSuggestions()
    {
        return( false );
    }

    @Override
    public boolean isAutoLabelAddUniqueOriginals()
    {
        return( false );
    }

    @Override
    public boolean isCanCreateLabels()
    {
        return( false );
    }

    @Override
    public int getCustomEventOnCreate()
    {
        return( 0 );
    }

    @Override
    public boolean isColonSuffixMultilineDisabled()
    {
        return( false );
    }

    @Override
    public boolean isAddAttachImgLinks()
    {
        return( false );
    }

    @Override
    public boolean isAddAttachFileLinks()
    {
        return( false );
    }

    public String getEmailSentDateCF()
    {
        return( null );
    }

    @Override
    public boolean isAllowAnonymousCommenting()
    {
        return( false );
    }

    /**
     * allow is the fixed spam flag handling, so messages are not filtered on that flag unless a
     * subclass changes it.
     */
    @Override
    public IJEMHDataTypes.SpamHandling getXspamFlagHandling()
    {
        return( IJEMHDataTypes.SpamHandling.allow );
    }

    @Override
    public String getNonCatchmailMatchAction()
    {
        return( null );
    }

    @Override
    public String getNoIssOnCommentAction()
    {
        return( null );
    }

    @Override
    public String getBodyCleanupRegexps()
    {
        return( null );
    }

    @Override
    public boolean isNormaliseNewlines()
    {
        return( false );
    }

    /**
     * never is the fixed condition, so no email is attached to an issue by default.
     */
    @Override
    public IJEMHDataTypes.AttachEmailToIssueCondition getAddEmailToIssueCond()
    {
        return( IJEMHDataTypes.AttachEmailToIssueCondition.never );
    }

    @Override
    public boolean isThreadCheckDisabled()
    {
        return false;
    }

    @Override
    public boolean isMergeResentMessages()
    {
        return false;
    }

    /**
     * As with getAddEmailToIssueCond, never is returned, so the original body is not added by
     * default.
     */
    @Override
    public IJEMHDataTypes.AddOrigBodyToIssueCondition getAddOrigEmailBodyToIssue()
    {
        return IJEMHDataTypes.AddOrigBodyToIssueCondition.never;
    }

    @Override
    public String getNoCommentHeaderAddresses()
    {
        return null;
    }

    /**
     * The condition is onUserCreation, but isAutoJoinNewUsersGroup returns false and
     * getDefaultAutoJoinGroups returns null, so no groups are joined unless a subclass overrides
     * them.
     */
    @Override
    public IJEMHDataTypes.UserAutoJoinGroupCondition getAutoJoinGroupCond()
    {
        return IJEMHDataTypes.UserAutoJoinGroupCondition.onUserCreation;
    }

    @Override
    public boolean isAutoJoinNewUsersGroup()
    {
        return false;
    }

    @Override
    public IJEMHDataTypes.HtmlImageHandling getHtmlImageHandling()
    {
        return IJEMHDataTypes.HtmlImageHandling.none;
    }

    @Override
    public boolean isUseProvidedHtmlImageAttributes()
    {
        return false;
    }

    @Override
    public String getHtmlImageAttributes()
    {
        return null;
    }

    @Override
    public IJEMHDataTypes.HtmlLinkHandling getHtmlLinkHandling()
    {
        return IJEMHDataTypes.HtmlLinkHandling.none;
    }

    @Override
    public String getDefaultDueDateDays()
    {
        return null;
    }

    /**
     * Most HTML tag getters from here on return none. The exceptions are the table and img tags
     * and the break tag, which return newlineAfter, so a subclass that copies these defaults
     * should keep those three distinct.
     */
    @Override
    public IJEMHDataTypes.HtmlNewlineOption getHtmlDivTagHandling()
    {
        return IJEMHDataTypes.HtmlNewlineOption.none;
    }

    @Override
    public IJEMHDataTypes.HtmlNewlineOption getHtmlSpanTagHandling()
    {
        return IJEMHDataTypes.HtmlNewlineOption.none;
    }

    @Override
    public String[] getWhitelistedAttachmentTypes()
    {
        return( null );
    }

    @Override
    public boolean isEnableGenericThirdPartyCFHandling()
    {
        return false;
    }

    /**
     * alwaysFireComment is returned, a non-null default for comment event behaviour.
     */
    @Override
    public IJEMHDataTypes.OnCommentEventBehaviour getOnCommentEventBehaviour()
    {
        return IJEMHDataTypes.OnCommentEventBehaviour.alwaysFireComment;
    }

    /**
     * A null filter array, not an empty one; iterating it unguarded throws.
     */
    @Override
    public IJEMHMessageFilterProvider[] getEnabledMessageFilters()
    {
        return null;
    }

    /**
     * newlineAfter here differs from the none default of the div, span and paragraph handlers
     * above.
     */
    @Override
    public IJEMHDataTypes.HtmlNewlineOption getHtmlTableTagHandling()
    {
        return IJEMHDataTypes.HtmlNewlineOption.newlineAfter;
    }

    @Override
    public IJEMHDataTypes.HtmlNewlineOption getHtmlImgTagHandling()
    {
        return IJEMHDataTypes.HtmlNewlineOption.newlineAfter;
    }

    @Override
    public IJEMHDataTypes.HtmlNewlineOption getHtmlParaTagHandling()
    {
        return IJEMHDataTypes.HtmlNewlineOption.none;
    }

    /**
     * The break handler uses its own enum type, but its default matches the table and img
     * handlers: newlineAfter.
     */
    @Override
    public IJEMHDataTypes.HtmlNewlineWikiBreakOption getHtmlBreakTagHandling()
    {
        return IJEMHDataTypes.HtmlNewlineWikiBreakOption.newlineAfter;
    }

    @Override
    public IJEMHDataTypes.HtmlHeadingLevel getHtmlHeadingEnabledLevel()
    {
        return IJEMHDataTypes.HtmlHeadingLevel.none;
    }

    @Override
    public IJEMHDataTypes.HtmlHrTagHandling getHtmlHrTagHandling()
    {
        return IJEMHDataTypes.HtmlHrTagHandling.none;
    }

    @Override
    public IJEMHDataTypes.HtmlPreTagHandling getHtmlPreTagHandling()
    {
        return IJEMHDataTypes.HtmlPreTagHandling.none;
    }

    @Override
    public IJEMHDataTypes.HtmlBlkQtTagHandling getHtmlBlkQtTagHandling()
    {
        return IJEMHDataTypes.HtmlBlkQtTagHandling.none;
    }

    @Override
    public IJEMHDataTypes.HtmlCodeTagHandling getHtmlCodeTagHandling()
    {
        return IJEMHDataTypes.HtmlCodeTagHandling.none;
    }

    @Override
    public IJEMHDataTypes.HtmlBoldTagHandling getHtmlBoldTagHandling()
    {
        return IJEMHDataTypes.HtmlBoldTagHandling.none;
    }

    @Override
    public IJEMHDataTypes.HtmlItalicTagHandling getHtmlItalicTagHandling()
    {
        return IJEMHDataTypes.HtmlItalicTagHandling.none;
    }

    @Override
    public IJEMHDataTypes.HtmlUnderlineTagHandling getHtmlUnderlineTagHandling()
    {
        return IJEMHDataTypes.HtmlUnderlineTagHandling.none;
    }

    @Override
    public IJEMHDataTypes.HtmlOrderedListTagHandling getHtmlOrderedListTagHandling()
    {
        return IJEMHDataTypes.HtmlOrderedListTagHandling.none;
    }

    @Override
    public IJEMHDataTypes.HtmlUnorderedListTagHandling getHtmlUnorderedListTagHandling()
    {
        return IJEMHDataTypes.HtmlUnorderedListTagHandling.none;
    }

    @Override
    public boolean isCreateUserSignupEmail()
    {
        return false;
    }

    /**
     * drop is the outcome, but with both blacklists null by default nothing is matched to be
     * dropped until a subclass supplies entries.
     */
    @Override
    public IJEMHDataTypes.BlacklistOutcomeHandling getBlacklistOutcomeHandling()
    {
        return IJEMHDataTypes.BlacklistOutcomeHandling.drop;
    }

    @Override
    public String[] getWhitelistDirectives()
    {
        return null;
    }

    @Override
    public String[] getBlacklistDirectives()
    {
        return null;
    }

    @Override
    public boolean isUseReprocessedMessage()
    {
        return false;
    }

    /**
     * Unprivileged senders are not treated as non-Jira users, and the action and condition getters
     * below are null.
     */
    @Override
    public boolean isTreatUnprivilegedAsNonJira()
    {
        return( false );
    }

    @Override
    public String getUnprivReporterAction()
    {
        return( null );
    }

    @Override
    public String getUnprivReporterCondition()
    {
        return( null );
    }

    /**
     * The task list is null, and getPreProcTaskConfig ignores its argument and returns null for
     * any task.
     */
    @Override
    public List<PreProcTaskItemBean> getPreProcTasks()
    {
        return( null );
    }

    @Override
    public List<ConfigField> getPreProcTaskConfig( final IJEMHMailHeaderPreProcTask aPreProcTask )
    {
        return( null );
    }

    @Override
    public String[] getDateFormats()
    {
        return( null );
    }

    @Override
    public String[] getDateTimeFormats()
    {
        return( null );
    }

    /**
     * The thread match limit is none, and with isThreadCheckDisabled false, thread checks stay
     * enabled by default.
     */
    @Override
    public IJEMHDataTypes.ThreadMatchLimitType getThreadMatchLimit()
    {
        return( IJEMHDataTypes.ThreadMatchLimitType.none );
    }

    @Override
    public boolean isThreadMatchRejectEnforced()
    {
        return( false );
    }

    @Override
    public String[] getThreadMatchNotWithResolutions()
    {
        return( null );
    }

    @Override
    public String getThreadMatchJql()
    {
        return( null );
    }

    @Override
    public String getUserDirectoryForCreate()
    {
        return( null );
    }

    @Override
    public String[] getCatchEmailHeaders()
    {
        return( null );
    }

    /**
     * false for any field name and issue, including nulls; together with both
     * getDefaultCustomFieldValue overloads returning null, no default custom field rule ever
     * applies.
     */
    public boolean isDefaultCustomFieldRuleMatch( final String customFieldName,
                                                  final Issue fRelatedIssue )
    {
        return( false );
    }

    @Override
    public String getDefaultComment()
    {
        return( null );
    }

    @Override
    public IJEMHDataTypes.HtmlTableRendering getHtmlTableRendering()
    {
        return( IJEMHDataTypes.HtmlTableRendering.none );
    }

    @Override
    public IJEMHDataTypes.HtmlTextColourHandling getHtmlTextColourHandling()
    {
        return( IJEMHDataTypes.HtmlTextColourHandling.none );
    }

    @Override
    public IJEMHDataTypes.HtmlSubTagHandling getHtmlSubTagHandling()
    {
        return( IJEMHDataTypes.HtmlSubTagHandling.none );
    }

    @Override
    public IJEMHDataTypes.HtmlSupTagHandling getHtmlSupTagHandling()
    {
        return( IJEMHDataTypes.HtmlSupTagHandling.none );
    }

    @Override
    public IJEMHDataTypes.HtmlEmTagHandling getHtmlEmTagHandling()
    {
        return( IJEMHDataTypes.HtmlEmTagHandling.none );
    }

    @Override
    public IJEMHDataTypes.HtmlCiteTagHandling getHtmlCiteTagHandling()
    {
        return( IJEMHDataTypes.HtmlCiteTagHandling.none );
    }

    @Override
    public IJEMHDataTypes.HtmlStrikeTagHandling getHtmlStrikeTagHandling()
    {
        return( IJEMHDataTypes.HtmlStrikeTagHandling.none );
    }

    @Override
    public boolean isAutoLabelSenderDomain()
    {
        return( false );
    }

    @Override
    public Set<String> getWhitelistAutoLabelSenderDomains()
    {
        return( null );
    }

    @Override
    public Set<String> getBlacklistAutoLabelSenderDomains()
    {
        return( null );
    }

    public String getSenderDomainCf()
    {
        return( null );
    }

    /**
     * label is the storage choice, but isAutoLabelSenderDomain returns false, so this value only
     * matters once a subclass enables sender-domain labelling.
     */
    @Override
    public IJEMHDataTypes.AutoLabelSenderStorage getAutoLabelSenderStorage()
    {
        return( IJEMHDataTypes.AutoLabelSenderStorage.label );
    }

    @Override
    public boolean isEscapeWikiMarkup()
    {
        return( false );
    }

    public String getCCEmailAddressesCustomFieldName()
    {
        return( null );
    }

    @Override
    public String[] getBlacklistedAttMimeTypes()
    {
        return( null );
    }

    @Override
    public String getForwardSubjectPrefixes()
    {
        return( null );
    }

    @Override
    public boolean isEmbeddedAttsEnabled()
    {
        return( false );
    }

    /**
     * createAndComment is the fixed operating mode, so both kinds of processing are selected by
     * default.
     */
    @Override
    public IJEMHDataTypes.OperatingMode getOperatingMode()
    {
        return( IJEMHDataTypes.OperatingMode.createAndComment );
    }

    /**
     * The only boolean getter in this class that returns true.
     */
    @Override
    public boolean isUseXpriorityHeader()
    {
        return( true );
    }

    /**
     * Like the overload that takes a field name, this one returns null. Both overloads give a
     * caller the same default.
     */
    public String getDefaultCustomFieldValue( final CustomField customField,
                                              final boolean isCreating,
                                              final Message incomingMessage )
    {
        return( null );
    }

    @Override
    public String[] getDirectiveGroups()
    {
        return( null );
    }

    @Override
    public String getCustomEmailReplyToAddress()
    {
        return( null );
    }

    @Override
    public String getCustomEmailReplyToName()
    {
        return( null );
    }

    /**
     * replyToThenFrom is returned, so the default parse order looks at the reply-to address before
     * the from address.
     */
    @Override
    public IJEMHDataTypes.FromAddressParseOrder getFromAddressParseOrder()
    {
        return( IJEMHDataTypes.FromAddressParseOrder.replyToThenFrom );
    }

    @Override
    public boolean isUseTranslatedFieldNames()
    {
        return( false );
    }

    /**
     * none is the participant filter default, non-null like most of the enum getters near it.
     */
    @Override
    public IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER getJsdRequestParticipantFilter()
    {
        return( IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.none );
    }

    @Override
    public boolean isNotifyThreadMatchReject()
    {
        return( false );
    }

    @Override
    public IJEMHDataTypes.ThreadMatchRejectFromSource getThreadMatchRejectFromSrc()
    {
        return( null );
    }

    /**
     * A primitive long, so the default is zero rather than null; a caller cannot use null to
     * detect that no field is set.
     */
    @Override
    public long getThreadRejectSenderCfId()
    {
        return( 0 );
    }

    @Override
    public LdapDetailsDTO getDlLdapConfig()
    {
        return( null );
    }

    @Override
    public boolean isSenderMustHaveAcct()
    {
        return( false );
    }

    @Override
    public boolean isDisableAttZipWrapper()
    {
        return( false );
    }

    @Override
    public String getCreateEmailNameFormat()
    {
        return( null );
    }

    @Override
    public String getCommentEmailNameFormat()
    {
        return( null );
    }

    @Override
    public boolean isAddIssueEntityProps()
    {
        return( false );
    }

    /**
     * The user creation option is null, unlike isCreateUsers, which returns a plain false.
     */
    @Override
    public IJEMHDataTypes.UserCreationOption getCreateUsersOption()
    {
        return( null );
    }

    /**
     * The getters that return custom field ids all return null, matching the null field-name
     * getters above, so no id is available by default.
     */
    @Override
    public String getJiraUserSenderCFId()
    {
        return( null );
    }

    @Override
    public String getJiraUserSenderEmailAddressCFId()
    {
        return( null );
    }

    @Override
    public String getNonJiraUserSenderNameCFId()
    {
        return( null );
    }

    @Override
    public String getNonJiraUserSenderEmailAddressCFId()
    {
        return( null );
    }

    @Override
    public String getCCHandlingJiraUsersCFId()
    {
        return( null );
    }

    @Override
    public String getCCHandlingNonJiraUsersCFId()
    {
        return( null );
    }

    @Override
    public String getCCEmailAddressesCFId()
    {
        return( null );
    }

    @Override
    public String getSenderDomainCfId()
    {
        return( null );
    }

    @Override
    public String getEmailSentDateCFId()
    {
        return( null );
    }

    @Override
    public List<LdapDetailsDTO> getLdapConfigs()
    {
        return( null );
    }

    public String getJemhApiVersion()
    {
        return( null );
    }

    public String getJiraApiVersion()
    {
        return( null );
    }

    /**
     * Profile id zero and a null group key; with isProfileGroupDefault false, the adapter does not
     * belong to any profile group.
     */
    @Override
    public int getProfileId()
    {
        return( 0 );
    }

    @Override
    public String getProfileGroupKey()
    {
        return( null );
    }

    @Override
    public boolean isProfileGroupDefault()
    {
        return( false );
    }

    @Override
    public boolean isGroupOutcomeControlEnabled()
    {
        return( false );
    }

    /**
     * This getter returns an empty set rather than null, so callers can iterate it directly;
     * Collections.emptySet is immutable, so adding to it throws UnsupportedOperationException.
     */
    @Override
    public Set<IJEMHFPAuditEventEntiyDef.ProcessingOutcome> getProcessOutcomesToIgnore()
    {
        return( Collections.<IJEMHFPAuditEventEntiyDef.ProcessingOutcome>emptySet( ) );
    }

    @Override
    public String getProfileName()
    {
        return( null );
    }

    /**
     * The template getters return Integer zero rather than null, so unboxing the result does not
     * throw.
     */
    @Override
    public Integer getHintogramEmailTemplate()
    {
        return( 0 );
    }

    @Override
    public Integer getIndicateSourcedByEmailTemplate()
    {
        return( 0 );
    }

    @Override
    public Integer getForwardEmailTemplate()
    {
        return( 0 );
    }

    @Override
    public Integer getUserSignupEmailTemplate()
    {
        return( 0 );
    }

    @Override
    public Integer getThreadMatchRejectTemplate()
    {
        return( 0 );
    }

    /**
     * Zero is returned directly; nothing is calculated despite the method name.
     */
    @Override
    public int calculateFinalCharLimit()
    {
        return( 0 );
    }

    @Override
    public ConfigurationBean getConfiguration()
    {
        return( null );
    }

    public int getProfileGroupOrder()
    {
        return( 0 );
    }

    /**
     * The precedence argument is ignored, and null is returned for every value.
     */
    @Override
    public String getPrecedenceFilterAction( final String currPrecedence )
    {
        return( null );
    }

    /**
     * A new empty bean is built on each call, so the result is never null, but changes made to one
     * returned bean are not seen by the next call.
     */
    @Override
    public ProjectMappingItemBean getDefaultMapping()
    {
        return( new ProjectMappingItemBean( ) );
    }

    /**
     * The parent mapping is discarded; this and the other setMatching methods below keep no state,
     * so nothing set through them reaches any getter.
     */
    @Override
    public void setMatchingParent( final ProjectMappingItemBean parentMapping )
    {
        // no-op
    }

    @Override
    public void setMatchingDomainRule( final ProjectDomainMappingBean domainMapping )
    {
        // no-op
    }

    @Override
    public void setMatchingGroupRule( final ProjectGroupMappingBean groupMapping )
    {
        // no-op
    }

    @Override
    public void setMatchingKeywordRule( final ProjectKeywordMappingBean keywordMapping )
    {
        // no-op
    }

    @Override
    public void setMatchingScriptRule( final ProjectScriptMappingBean scriptMapping )
    {
        // no-op
    }

    @Override
    public ScriptFPConfigBean getScriptConfigBean()
    {
        return( null );
    }

    /**
     * A new metadata object is built on each call, with this adapter as the fifth constructor
     * argument and null for all the others, so no metadata is shared between calls.
     */
    @Override
    public IJEMHMessageMetaData getMessageMetaData()
    {
        return( new MessageMetaDataImpl( null, null, null, null, this, null, null, null ) );
    }

    /**
     * Both comment visibility getters return null, and external comments and organisation member
     * participation are off.
     */
    @Override
    public IJEMHDataTypes.JsdCommentVisibilityType getAgentCommentVisibility()
    {
        return( null );
    }

    @Override
    public IJEMHDataTypes.JsdCommentVisibilityType getCollabCommentVisibility()
    {
        return( null );
    }

    @Override
    public boolean isJsdExternalCommentsEnabled()
    {
        return( false );
    }

    @Override
    public boolean isAddOrgMemberAsReqPart()
    {
        return( false );
    }

    public boolean isJemhBuildDc()
    {
        return( false );
    }

    /**
     * Nothing is held, so there is nothing to clear; this matches initWith storing nothing.
     */
    @Override
    public void clearMessage()
    {
        // no-op
    }

    /**
     * The message and audit event are not read, and null is returned; the checked
     * MessagingException is declared but never thrown here, though callers must still handle it.
     */
    @Override
    public IJEMHFPAuditEventEntiyDef.ProcessingOutcome initWith( final Message message, final IJEMHFPAuditEventEntiyDef auditEvent ) throws MessagingException
    {
        return( null );
    }

    /**
     * The throttle is zero, and getMappedProjectKey below returns null, since no message is ever
     * processed by this class.
     */
    @Override
    public int getProcessingThrottle()
    {
        return( 0 );
    }

    @Override
    public String getMappedProjectKey()
    {
        return( null );
    }

    /**
     * Null because initWith keeps no message, so there is never a processed message to return.
     */
    public Message getPostProcessedMessage()
    {
        return( null );
    }

    /**
     * Both arguments are ignored, and null is returned for any action key and header.
     */
    @Override
    public String getCustomActionFromConfig( final String matchedActionKey,
                                             final String filterPrecedenceHeader )
    {
        return( null );
    }

    @Override
    public Set<String> getCustomMessageFilterHeaders()
    {
        return( null );
    }

    /**
     * The message is not read, and null is returned, so no domain rule match is reported.
     */
    @Override
    public CatchEmailResult getProjectMappingDomainRuleAddresseeMatch( final Message message )
    {
        return( null );
    }

    /**
     * Both forward getters return null, so no users or addresses are supplied for forwarding by
     * default.
     */
    @Override
    public Set<JEMHUserBean> getForwardUsers()
    {
        return( null );
    }

    @Override
    public String getForwardEmails()
    {
        return( null );
    }

}//DefaultConfigAdapter
