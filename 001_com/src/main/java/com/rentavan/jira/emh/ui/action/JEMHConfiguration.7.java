package com.rentavan.jira.emh.ui.action;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHDataTypes.ContentTypePreference;
import com.rentavan.jira.emh.api.IJEMHDataTypes.CreateUserFromEmailCondition;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlBlkQtTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlBoldTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlCodeTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlHeadingLevel;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlHrTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlNewlineOption;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlNewlineWikiBreakOption;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlPreTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlStrikeTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlSubTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlSupTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlTableRendering;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlTextColourHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.NoIssueDuringCommentOnlyModeHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.NonCatchMailHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.OperatingMode;
import com.rentavan.jira.emh.api.IJEMHDataTypes.ThreadMatchLimitType;
import com.rentavan.jira.emh.api.IJEMHDataTypes.UserAutoJoinGroupCondition;
import com.rentavan.jira.emh.api.IJEMHDataTypes.UserCreationOption;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHPreProcTaskEntity;
import com.rentavan.jira.emh.ui.ao.JEMHPropertyEntity;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Only GET and POST reach this action. WebSudoRequired makes an administrator re-authenticate in a
 * secure session before it runs.
 */
@SupportedMethods( {RequestMethod.GET, RequestMethod.POST} )
@WebSudoRequired
public class JEMHConfiguration extends JEMHTab
{
	private static final Logger LOG = Logger.getLogger(JEMHConfiguration.class);
	
	private final transient JEMHModuleFactory fModuleFactory;
	
	// Read by isPreProcTaskSelected, which fails if this is still null.
	private transient JEMHConfigEntity fConfiguration;
	// Filled lazily by getAllPreProcTasks; null means the tasks have not been fetched yet.
	private transient List<IJEMHMailHeaderPreProcTask> fAllTasks;
	
	
    // Kept unless setCreateUsersIDFromEmailCond is called with a valid name.
    private transient CreateUserFromEmailCondition fCreateUsersFromEmailCondition = CreateUserFromEmailCondition.always;
    
    private String fReporterUserName;
    private String fIssueCommentLimit;
    private String fIssueCommentMaxChars;
    private String fIssueCommentLimitAction;
    private String fCreateUsersFrom;
    private boolean fEnableAutoIssueAssignee;
    private boolean fCreateUsers;
    private boolean fNotifyUsers;
    private String fForceUserIdCase;
    private String fAutoJoinGroups;
    private String fCreateUsersEmailWhitelist;
    private String fCreateUsersEmailBlacklist;
    private String fHtmlExtractMethod;
    private String fSubjectCleanupRegexps;
    private String fBodyCleanupRegexps;
    private boolean fNormaliseNewlines;
    private String fSubjectIssueKeyRegexp;
    private boolean fHideHtmlLinks;
    private boolean fRemoveNbsp;
    private boolean fIgnoreSubjectIssueKeys;
    private String fBodyFormatPreference;
    // Null means no LDAP configuration IDs were submitted. Otherwise it holds comma-separated
    // integers.
    private String fLdapConfigIds = null;
    private String fNonCatchmailMatchAction;
    private String fNoIssOnCommentAction;
    private boolean fThreadCheckDisabled;
    private UserAutoJoinGroupCondition fAutoJoinCondition;
    private String fHtmlImageHandlingAttributes;
    private boolean fIsUseProvidedHtmlImageAttributes;
    private String fHtmlImageHandling;
    private String fHtmlLinkHandling;
    private String fHtmlSpanTagHandling;
    private String fHtmlDivTagHandling;
    private String fHtmlTableTagHandling;
    private String fHtmlImgTagHandling;
    private String fHtmlParaTagHandling;
    private String fHtmlBreakTagHandling;
    private String fHtmlHeadingLevel;
    private String fHtmlHrTagHandling;
    private String fHtmlPreTagHandling;
    private String fHtmlBlkQtTagHandling;
    private String fHtmlCodeTagHandling;
    private boolean fCreateUserSignupEmail;
    private boolean fUseReprocessedMessage;
    private String fPreProcTasks;
    private String fUserDirectoryForCreate;
    private String fCatchEmailHeaders;
    
    private String fHtmlBoldTagHandling;
    private String fHtmlItalicTagHandling;
    private String fHtmlOrderedListTagHandling;
    private String fHtmlUnorderedListTagHandling;
    private String fHtmlUnderlineTagHandling;
    private String fHtmlTableRendering;
    private String fHtmlTextColourHandling;
    private String fHtmlSubTagHandling;
    private String fHtmlSupTagHandling;
    private String fHtmlStrikeTagHandling;
    
    
    private String fForwardSubjectPrefixes;
    
    
    // This default survives whenever the form sends no mode or an unknown one, because
    // setOperatingMode only overwrites it on an exact match.
    private OperatingMode fOperatingMode = com.rentavan.jira.emh.api.IJEMHDataTypes.OperatingMode.createAndComment;
    
    
    private boolean fMergeResentMessages;
    
    private transient ThreadMatchLimitType fThreadMatchLimit;
    
    private String fThreadMatchNotWithResolutions;
    
    private boolean fNotifyThreadMatchReject;
    private String fHtmlEmTagHandling;
    private String fHtmlCiteTagHandling;

    private transient UserCreationOption fCreateUsersOption;
    
    public void setIssueCommentLimit(final String number)
    {
        this.fIssueCommentLimit = getNulled(number);
    }
    
    
    public void setIssueCommentMaxChars(final String number)
    {
        this.fIssueCommentMaxChars = getNulled(number);
    }
    
    public void setIssueCommentLimitAction(final String action)
    {
        this.fIssueCommentLimitAction = getNulled(action);
    }
    
    
    public List<Directory> getUserDirectories()
    {
    	// The DirectoryManager is looked up through ComponentAccessor on every call, so each call
    	// queries the directories afresh.
    	final DirectoryManager dm = (DirectoryManager)com.atlassian.jira.component.ComponentAccessor.getComponent(DirectoryManager.class);
    	return dm.findAllDirectories();
    }
    
    public void setUserDirectoryForCreate(final String create)
    {
    	this.fUserDirectoryForCreate = getNulled(create);
    }
    
    public void setReporterUserName(final String reporterUserName)
    {
        this.fReporterUserName = getNulled(reporterUserName);
    }
    
    public void setEnableAutoIssueAssignee(final String value)
    {
        // Checkbox setters are true only for "on" in any letter case; any other text gives false.
        // A browser sends nothing for an unchecked box, so the setter is not called and the field
        // stays at its default of false. A null value throws NullPointerException.
        this.fEnableAutoIssueAssignee = value.equalsIgnoreCase("on");
    }
    
    public void setCreateUsers(final String value)
    {
        this.fCreateUsers = value.equalsIgnoreCase("on");
    }
    
    public void setCreateUserSignupEmail(final String value)
    {
        this.fCreateUserSignupEmail = value.equalsIgnoreCase("on");
    }
    
    public void setNotifyUsers(final String value)
    {
        this.fNotifyUsers = value.equalsIgnoreCase("on");
    }
    
    // Returns the shared array itself, not a copy, so callers must not modify its elements.
    public String[] getCreateUsersFromOptions()
    {
        return IJEMHRuntimeConfig.CREATE_USERS_ID_FROM_VALUES;
    }
    
    
    public CreateUserFromEmailCondition[] getCreateUsersFromEmailConditionOptions()
    {
        return CreateUserFromEmailCondition.values();
    }

    
    public void setCreateUsersIDFromEmailCond(final String value)
    {
        // valueOf needs an exact constant name. An unknown name throws IllegalArgumentException
        // and null throws NullPointerException.
        this.fCreateUsersFromEmailCondition = CreateUserFromEmailCondition.valueOf(value);
    }

	public void setCreateUsersIDFrom(final String createUsersFrom)
    {
        this.fCreateUsersFrom = getNulled(createUsersFrom);
    }
    
    public void setCreateUsersOption(final String createUsersOption)
    {
        // Same rule as the other valueOf setters: the submitted text must be an exact
        // UserCreationOption name or this throws.
        this.fCreateUsersOption = UserCreationOption.valueOf(createUsersOption);
    }
    
    public void setCreateUsersEmailWhitelist(final String whitelistDomains)
    {
        this.fCreateUsersEmailWhitelist = getNulled(whitelistDomains);
    }
    
    public void setCreateUsersEmailBlacklist(final String blacklistDomains)
    {
        this.fCreateUsersEmailBlacklist = getNulled(blacklistDomains);
    }
    
    public void setForceUserIdCase(final String force)
    {
        this.fForceUserIdCase = getNulled(force);
    }
    
    public void setAutoJoinGroups(final String group)
    {
        this.fAutoJoinGroups = getNulled(group);
    }
    
    public void setAutoJoinGroupCond(final String cond)
    {
    	// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
    	// null.
    	this.fAutoJoinCondition = UserAutoJoinGroupCondition.valueOf(cond);
    	if(fAutoJoinCondition == null)
    		this.fAutoJoinCondition = UserAutoJoinGroupCondition.onUserCreation;
    }
    
    public UserAutoJoinGroupCondition[] getAutoJoinGroupCondOptions()
    {
        return UserAutoJoinGroupCondition.values();
    }
    
    // Builds a comma-separated list from the IDs that parse as integers, so {"3", "12"} gives
    // "3,12". Entries that fail to parse are logged and skipped. An empty array clears the value.
    // If every entry fails, the field keeps whatever it held before. A null array throws
    // NullPointerException.
    public void setLdapConfigIds(final String[] idVals)
    {
        final StringBuilder sb = new StringBuilder();
        if(idVals.length > 0)
        {
            for(int i = 0; i < idVals.length; i++)
            {
                try
                {
                    // Integer.valueOf normalises the text, so "007" is stored as "7". Surrounding
                    // spaces make the parse fail.
                    final Integer intVal = Integer.valueOf(idVals[i]);
                    sb.append(intVal);
                    if(i + 1 < idVals.length)
                        sb.append(",");
                }
                catch (final NumberFormatException nfe)
                {
                    LOG.error("Invalid LDAP configID : " + idVals[i], nfe);
                }
            }
            
            if(sb.length() > 0)
                fLdapConfigIds = sb.toString();
        } 
        else
        {
            fLdapConfigIds = null;
        }
    }
    
    public OperatingMode[] getOperatingModes()
    {
        return com.rentavan.jira.emh.api.IJEMHDataTypes.OperatingMode.values();
    }
    
    // Matches by exact, case-sensitive enum name. A null or unknown name leaves the current mode
    // unchanged, which starts as createAndComment. Unlike the valueOf-based setters, this never
    // throws.
    public void setOperatingMode(final String mode)
    {
    	for(final OperatingMode operatingMode : com.rentavan.jira.emh.api.IJEMHDataTypes.OperatingMode.values())
        {
            if(operatingMode.name().equals(mode))
            {
            	fOperatingMode = operatingMode;
            	break;
            }
        }
    }
    
    
    public NonCatchMailHandling[] getNonCatchmailMatchActions()
    {
        return NonCatchMailHandling.values();
    }
    
    
    public NoIssueDuringCommentOnlyModeHandling[] getNoIssueDuringCommentOnlyActions()
    {
        return NoIssueDuringCommentOnlyModeHandling.values();
    }
    
    
    public void setCatchEmailHeaders(final String headers)
    {
        this.fCatchEmailHeaders = getNulled(headers);
        
        /* The 'To' header is removed from the list if present. */
        if(this.fCatchEmailHeaders != null)
        {
            // remove newlines
            this.fCatchEmailHeaders = this.fCatchEmailHeaders.replaceAll("\n", "");
            
            final String[] split = this.fCatchEmailHeaders.split(",");
            boolean removed = false;
            for (int i = 0; i < split.length; i++)
            {
                if(split[i].trim().equalsIgnoreCase("to"))
                {
                    removed = true;
                    // Marking matched entries null lets the second pass skip them without resizing
                    // the array.
                    split[i] = null;
                }
            }
            
            // The list is rebuilt only when a "to" entry was found. Without one, the input keeps
            // its original spacing. With one, the remaining entries are trimmed, so "To, Cc, Bcc"
            // becomes "Cc,Bcc". If "to" was the only entry, the result is an empty string, not
            // null.
            if(removed)
            {
                final StringBuilder sb = new StringBuilder();
                for (int i = 0; i < split.length; i++)
                {
                    if(split[i] != null)
                    {
                        if(sb.length() > 0)
                            sb.append(',');
                        sb.append(split[i].trim());
                    }
                }
                this.fCatchEmailHeaders = sb.toString();
            }
        }
    }

    
    public void setNonCatchmailMatchAction(final String action)
    {
        this.fNonCatchmailMatchAction = getNulled(action);
    }
    
    
    public void setNoIssueOnCommentAction(final String action)
    {
        this.fNoIssOnCommentAction = getNulled(action);
    }

    
    
    public ThreadMatchLimitType[] getThreadMatchLimitPreferences()
    {
        return ThreadMatchLimitType.values();
    }
    
    public void setThreadMatchLimit(final String value)
    {
    	// Throws for any text that is not an exact ThreadMatchLimitType name, including null.
    	this.fThreadMatchLimit = ThreadMatchLimitType.valueOf(value);
    }
    
    public void setThreadMatchNotWithResolutions(final String value)
    {
    	this.fThreadMatchNotWithResolutions = getNulled(value);
    }
    
    public void setNotifyThreadMatchReject(final String value)
    {
    	this.fNotifyThreadMatchReject = value.equalsIgnoreCase("on");
    }
    
    
    // Blank input clears the preference. A name that matches no ContentTypePreference is logged
    // and the previous value is kept, so a bad submission does not reset the setting.
    public void setBodyFormatPreference(final String value)
    {
        final String nulledStr = getNulled(value);
        
        if(nulledStr == null)
        {
            this.fBodyFormatPreference = null;
        }
        else
        {
            try
            {
                final ContentTypePreference type = ContentTypePreference.valueOf(nulledStr);
                
                /* If we get here, we found a match. Use the matching name. */
                this.fBodyFormatPreference = type.name();
            }
            catch(final IllegalArgumentException e)
            {
                LOG.error("No body format preference found with name: " + nulledStr);
            }
        }
    }
    
    
    public ContentTypePreference[] getBodyFormatPreferences()
    {
        return ContentTypePreference.values();
    }
    
    
    public void setUseReprocessedMessage(final String value)
    {
        this.fUseReprocessedMessage = value.equalsIgnoreCase("on");
    }
    
    
    // fConfiguration must be loaded before this is called; otherwise this throws
    // NullPointerException. Returns true as soon as any stored task has the given key.
    public boolean isPreProcTaskSelected(final String taskKey)
    {
        boolean isSelected = false;
        
        final JEMHPreProcTaskEntity[] existingConfig = fConfiguration.getPreProcTasks();
        
        for (final JEMHPreProcTaskEntity jemhPreProcTaskEntity : existingConfig)
        {
            if(jemhPreProcTaskEntity.getKey().equals(taskKey))
            {
                isSelected = true;
                break;
            }
        }
        
        return isSelected;
    }
    
    
    /**
     * Simple test of whether any properties are given.
     */
    public boolean hasProperties(final JEMHPropertyEntity[] properties)
    {
        boolean has = false;
        
        // Null and zero-length arrays both count as having no properties.
        if(properties != null && properties.length > 0)
            has = true;
        
        return has;
    }
    
    // A null key is rejected up front. Returns null when no available task has the key.
    public IJEMHMailHeaderPreProcTask getPreProcTask(final String key)
    {
        if(key == null)
            throw new IllegalStateException("getPreProcTask() key was null");
        
        IJEMHMailHeaderPreProcTask task = null;
        
        for(final IJEMHMailHeaderPreProcTask ijemhMailHeaderPreProcTask : getAllPreProcTasks())
        {
            if(ijemhMailHeaderPreProcTask.getKey().equals(key))
            {
                task = ijemhMailHeaderPreProcTask;
                break;
            }
        }
        
        return task;
    }
    
    // The module factory is queried at most once per action instance. Later calls reuse the same
    // list.
    public List<IJEMHMailHeaderPreProcTask> getAllPreProcTasks()
    {
        if(fAllTasks == null)
            fAllTasks = fModuleFactory.getMailHeaderPreProcTasks();
        
        return fAllTasks;
    }
    
    public void setPreProcTasks(final String[] preProcTasks)
    {
        // Null and empty both clear the setting, so deselecting every task stores null rather than
        // an empty CSV string.
        if(preProcTasks == null || preProcTasks.length == 0)
            fPreProcTasks = null;
        else
            fPreProcTasks = EMHStringUtils.toCSV(preProcTasks);
    }
    
    
    public void setThreadCheckDisabled(final String value)
    {
        fThreadCheckDisabled = value.equalsIgnoreCase("on");
    }
    
    
    public void setMergeResentMessages(final String value)
    {
        fMergeResentMessages = value.equalsIgnoreCase("on");
    }
    
    
    public void setIgnoreSubjectIssueKeys(final String value)
    {
        fIgnoreSubjectIssueKeys = value.equalsIgnoreCase("on");
    }
    
    public void setSubjectIssueKeyRegexp(final String regexp)
    {
        fSubjectIssueKeyRegexp = getNulled(regexp);
    }
    
    public void setForwardSubjectPrefixes(final String csv)
    {
        this.fForwardSubjectPrefixes = getNulled(csv);
    }
    
    public void setSubjectCleanupRegexps(final String regexp)
    {
        fSubjectCleanupRegexps = getNulled(regexp);
    }
    
    public void setBodyCleanupRegexps(final String regexp)
    {
        fBodyCleanupRegexps = getNulled(regexp);
    }
    
    public void setNormaliseNewlines(final String value)
    {
        fNormaliseNewlines = value.equalsIgnoreCase("on");
    }
    
    
    public void setHtmlExtractMethod(final String method)
    {
        fHtmlExtractMethod = getNulled(method);
    }
    
    public void setHideHtmlLinks(final String value)
    {
        fHideHtmlLinks = value.equalsIgnoreCase("on");
    }
    
    public void setRemoveNbsp(final String value)
    {
        this.fRemoveNbsp = value.equalsIgnoreCase("on");
    }
    
    
    public void setHtmlImageHandling(final String value)
    {
        this.fHtmlImageHandling = getNulled(value);
    }
    
    
    public void setHtmlImageHandlingAttributes(final String value)
    {
        this.fHtmlImageHandlingAttributes = getNulled(value);
    }
    
    public void setIsUseProvidedHtmlImageAttributes(final String value)
    {
        this.fIsUseProvidedHtmlImageAttributes = value.equalsIgnoreCase("on");
    }
    
    
    public void setHtmlLinkHandling(final String value)
    {
        this.fHtmlLinkHandling = getNulled(value);
    }
    
    
    public void setHtmlSpanTagHandling(final String value)
    {
        this.fHtmlSpanTagHandling = getNulled(value);
    }
    
    
    public void setHtmlDivTagHandling(final String value)
    {
        this.fHtmlDivTagHandling = getNulled(value);
    }
    
    
    public void setHtmlTableTagHandling(final String handling)
    {
        this.fHtmlTableTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlImgTagHandling(final String handling)
    {
        this.fHtmlImgTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlParaTagHandling(final String handling)
    {
        this.fHtmlParaTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlBreakTagHandling(final String handling)
    {
        this.fHtmlBreakTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlHeadingLevel(final String level)
    {
        this.fHtmlHeadingLevel = getNulled(level);
    }
    
    
    public void setHtmlHrTagHandling(final String handling)
    {
        this.fHtmlHrTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlPreTagHandling(final String handling)
    {
        this.fHtmlPreTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlBlkQtTagHandling(final String handling)
    {
        this.fHtmlBlkQtTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlCodeTagHandling(final String handling)
    {
        this.fHtmlCodeTagHandling = getNulled(handling);
    }
    
    
    
    
    public void setHtmlTextColourHandling(final String handling)
    {
        this.fHtmlTextColourHandling = getNulled(handling);
    }

    public void setHtmlSubTagHandling(final String handling)
    {
        this.fHtmlSubTagHandling = getNulled(handling);
    }

    
    public void setHtmlSupTagHandling(final String handling)
    {
        this.fHtmlSupTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlEmTagHandling(final String handling)
    {
        this.fHtmlEmTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlCiteTagHandling(final String handling)
    {
        this.fHtmlCiteTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlBoldTagHandling(final String handling)
    {
        this.fHtmlBoldTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlStrikeTagHandling(final String handling)
    {
        this.fHtmlStrikeTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlItalicTagHandling(final String handling)
    {
        this.fHtmlItalicTagHandling = getNulled(handling);
    }

    
    public void setHtmlUnderlineTagHandling(final String handling)
    {
        this.fHtmlUnderlineTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlOrderedListTagHandling(final String handling)
    {
        this.fHtmlOrderedListTagHandling = getNulled(handling);
    }
    

    public void setHtmlUnorderedListTagHandling(final String handling)
    {
        this.fHtmlUnorderedListTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlTableRendering(final String handling)
    {
        this.fHtmlTableRendering = getNulled(handling);
    }
    
    
   //============================================
   //     ENUM METHODS
   //============================================

    public HtmlTableRendering[] getHtmlTableRenderingOptions()
    {
        // Each options getter returns values() in declaration order, which sets the order the
        // choices are offered. values() builds a new array on every call.
        return com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlTableRendering.values();
    }
    
    public HtmlHrTagHandling[] getHtmlHrTagHandlingOptions()
    {
        return com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlHrTagHandling.values();
    }
    
    public HtmlHeadingLevel[] getHtmlHeadingLevelOptions()
    {
        return com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlHeadingLevel.values();
    }
    
    public HtmlNewlineWikiBreakOption[] getHtmlTagNewlineBreakOptionsMethods()
    {
        return com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlNewlineWikiBreakOption.values();
    }
    
    public HtmlNewlineOption[] getHtmlTagNewlineOptionsMethods()
    {
        return com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlNewlineOption.values();
    }
    
    public HtmlPreTagHandling[] getHtmlPreTagHandlingOptions()
    {
        return com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlPreTagHandling.values();
    }
    
    public HtmlBlkQtTagHandling[] getHtmlBlkQtTagHandlingOptions()
    {
        return IJEMHDataTypes.HtmlBlkQtTagHandling.values();
    }
    
    public HtmlCodeTagHandling[] getHtmlCodeTagHandlingOptions()
    {
        return IJEMHDataTypes.HtmlCodeTagHandling.values();
    }
    
    public HtmlBoldTagHandling[] getHtmlBoldTagHandlingOptions()
    {
        return IJEMHDataTypes.HtmlBoldTagHandling.values();
    }
    
    public HtmlTextColourHandling[] getHtmlTextColourOptions()
    {
        return IJEMHDataTypes.HtmlTextColourHandling.values();
    }
    
    public HtmlSubTagHandling[] getHtmlSubTagHandlingOptions()
    {
        return IJEMHDataTypes.HtmlSubTagHandling.values();
    }
    
    public HtmlSupTagHandling[] getHtmlSupTagHandlingOptions()
    {
        return IJEMHDataTypes.HtmlSupTagHandling.values();
    }
    
    public HtmlStrikeTagHandling[] getHtmlStrikeTagHandlingOptions()
    {
        return IJEMHDataTypes.HtmlStrikeTagHandling.values();
    }
}
