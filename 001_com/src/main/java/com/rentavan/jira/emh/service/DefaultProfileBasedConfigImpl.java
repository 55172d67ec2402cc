/*
 * Answers the configuration questions the mail processing engine asks for one profile. It reads
 * values from the profile's ConfigurationBean and turns stored strings into enum constants, arrays
 * and sets, with fixed fallbacks when a value is absent. Per-message state is set from outside:
 * initWith builds the message metadata, and the setMatching* setters record which domain, group,
 * keyword or script rule and which parent mapping matched. The rule-aware getters then resolve a
 * setting from the matching rule, then the parent mapping, then the profile's default mapping, and
 * finally a hard-coded fallback. Project mappings, the script and Nagios beans and the privileged
 * user are looked up once and cached in fields, and system-wide values come from a
 * DefaultJEMHSystemConfigHelper.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;
import com.rentavan.jira.emh.api.CatchEmailResult;
import com.rentavan.jira.emh.api.IJEMHDataTypes.AddOrigBodyToIssueCondition;
import com.rentavan.jira.emh.api.IJEMHDataTypes.ArchivedIssueHandlingActions;
import com.rentavan.jira.emh.api.IJEMHDataTypes.AttachEmailToIssueCondition;
import com.rentavan.jira.emh.api.IJEMHDataTypes.AutoLabelCaptureMode;
import com.rentavan.jira.emh.api.IJEMHDataTypes.AutoLabelSenderStorage;
import com.rentavan.jira.emh.api.IJEMHDataTypes.BlacklistOutcomeHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.CommentHeaderCondition;
import com.rentavan.jira.emh.api.IJEMHDataTypes.ContentTypePreference;
import com.rentavan.jira.emh.api.IJEMHDataTypes.CreateUserFromEmailCondition;
import com.rentavan.jira.emh.api.IJEMHDataTypes.CustomEventFireMode;
import com.rentavan.jira.emh.api.IJEMHDataTypes.CustomFieldDefaultApplyRule;
import com.rentavan.jira.emh.api.IJEMHDataTypes.CustomFieldValueTypes;
import com.rentavan.jira.emh.api.IJEMHDataTypes.FingerprintHandlingActions;
import com.rentavan.jira.emh.api.IJEMHDataTypes.FromAddressParseOrder;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlBlkQtTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlBoldTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlCiteTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlCodeTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlEmTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlHeadingLevel;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlHrTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlImageHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlItalicTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlLinkHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlNewlineOption;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlNewlineWikiBreakOption;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlOrderedListTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlPreTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlStrikeTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlSubTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlSupTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlTableRendering;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlTextColourHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlUnderlineTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlUnorderedListTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER;
import com.rentavan.jira.emh.api.IJEMHDataTypes.JsdCommentVisibilityType;
import com.rentavan.jira.emh.api.IJEMHDataTypes.NoIssueDuringCommentOnlyModeHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.OnCommentEventBehaviour;
import com.rentavan.jira.emh.api.IJEMHDataTypes.OperatingMode;
import com.rentavan.jira.emh.api.IJEMHDataTypes.ProjectMappingAutoJoinNewUsers;
import com.rentavan.jira.emh.api.IJEMHDataTypes.ProjectMappingEvalStrategy;
import com.rentavan.jira.emh.api.IJEMHDataTypes.SpamHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.ThreadMatchLimitType;
import com.rentavan.jira.emh.api.IJEMHDataTypes.ThreadMatchRejectFromSource;
import com.rentavan.jira.emh.api.IJEMHDataTypes.UserAutoJoinGroupCondition;
import com.rentavan.jira.emh.api.IJEMHDataTypes.UserCreationOption;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHSystemConfigHelper;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.MessageFilterActionValue;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.export.beans.AliasItemBean;
import com.rentavan.jira.emh.api.export.beans.AutoLabelConfigBean;
import com.rentavan.jira.emh.api.export.beans.AutoLabelIgnoreItemBean;
import com.rentavan.jira.emh.api.export.beans.AutoLabelSubstituteItemBean;
import com.rentavan.jira.emh.api.export.beans.CatchAddressBean;
import com.rentavan.jira.emh.api.export.beans.ColonSuffixFPBean;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.CustomFieldDefaultItemBean;
import com.rentavan.jira.emh.api.export.beans.FieldProcessorItemBean;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.export.beans.LDAPConfigItemBean;
import com.rentavan.jira.emh.api.export.beans.MsgFilterItemBean;
import com.rentavan.jira.emh.api.export.beans.NagiosFPConfigBean;
import com.rentavan.jira.emh.api.export.beans.PreProcTaskItemBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectEmailConfigBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.api.export.beans.PropertyItemBean;
import com.rentavan.jira.emh.api.export.beans.RegexpProcConfigBean;
import com.rentavan.jira.emh.api.export.beans.ScriptFPConfigBean;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;
import com.rentavan.jira.emh.engine.FieldProcessorContext;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.MapResult;
import com.rentavan.jira.emh.engine.ProjectMapperContext;
import com.rentavan.jira.emh.engine.ProjectMappingSorter;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JemhAddresseeLocator;
import com.rentavan.jira.emh.engine.support.LdapDtoComparator;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Runtime configuration backed by a {@link ProfileBean}.
 * <p>
 * Some of the state of this object is transient: the matching rules set while
 * a message is processed drive the inherited lookups (matching rule, then 
 * parent mapping, then default mapping).
 */
public class DefaultProfileBasedConfigImpl implements IJEMHRuntimeConfig 
{

	private static final Logger 					LOG 										= Logger.getLogger(DefaultProfileBasedConfigImpl.class);
	/**
	 * Splits each "Header:Value" entry in the custom filter header lists. substringBefore and
	 * substringAfter cut at the first colon only, so "X-A:b:c" gives header "X-A" and value "b:c".
	 */
	private static final String 					HEADER_SEPARATOR							= ":";	
	/**
	 * Java date-time pattern read once from the application properties in the constructor.
	 * getDateTimeFormats puts it into the list it returns in both of its branches.
	 */
	private final String 				 					JIRA_DATE_TIME_PICKER_JAVA_FORMAT ;
	/**
	 * Java date pattern read once in the constructor. getDateFormats adds it to its result whether
	 * or not the profile lists its own formats.
	 */
	private final String 				 					JIRA_DATE_PICKER_JAVA_FORMAT ;
    /**
     * May be null when the constructor is given no profile. Methods that read profile fields, such
     * as getProfileId or getConfiguration, dereference it without a check.
     */
    private ProfileBean 													fProfile;
    /**
     * Set only when a profile was supplied. Nearly every getter dereferences it, so a non-null
     * profile with a configuration is in effect a precondition for using this object.
     */
    private ConfigurationBean 											fConfiguration;
    private IJEMHSystemConfigHelper 									fConfigHelper;
    private IJEMHActiveObjectService 									fAos;
    private JEMHModuleFactory 											fJemhModuleFactory;
	private IJEMHGenericContextProvider 								fContextProvider;
	private APIAccessor 												fApiAccessor;
	private JEMHDataService fJemhDataService;
	private IJEMHAttachmentFixer 										fAttachmentFixer;
	private IJEMHVelocityManager 										fVelocityManager;
	private MessageMgrUtils 											fMessageMgrUtils;
	private IJEMHCacheManager 											fCacheManager;
	private IJEMHMessageMetaData 											fMetaData;
	private IJEMHInboundReport 											fReport;
	private IJEMHAuditTrailManager 										fAuditTrailManager;
	/**
	 * Project mappings taken from the configuration and sorted on first use by getProjectDefaults,
	 * then reused. Both custom field default lookups read this field directly, so they find
	 * nothing until getProjectDefaults or getDefaultMapping has run once.
	 */
	private List<ProjectMappingItemBean> 											fProjectDefaults;
	/**
	 * Cache for getScriptConfigBean, filled on first call. It is re-read on each call while the
	 * configuration returns null.
	 */
	private ScriptFPConfigBean 											fScriptConfigBean;
	/**
	 * Cache for getNagiosConfiguration, filled on first call in the same way as the script bean.
	 */
	private NagiosFPConfigBean 											fNagiosConfigBean;
	/**
	 * Filled lazily by getPrivilegedUser from the configured user bean. It stays null, and the
	 * lookup repeats on the next call, when the bean, its name or the user is missing.
	 */
	private ApplicationUser 											fPrivilegedUser							= null;
	private IJEMHDomainRuleResolver 									fDomainRuleResolver;
	/**
	 * The matching rule fields hold per-message state written by the setMatching* methods. The
	 * inherited lookups check them in a fixed order, mostly domain, group, keyword, then script,
	 * and read only the first non-null one, even when that rule holds no value for the setting
	 * asked.
	 */
	private ProjectScriptMappingBean 									fMatchingScriptRule;
	private ProjectDomainMappingBean 									fMatchingDomainRule;
	private ProjectGroupMappingBean 									fMatchingGroupRule;
	private ProjectKeywordMappingBean 									fMatchingKeywordRule;
	/**
	 * Parent project mapping of the matched rule. It is the second level of every inherited lookup
	 * and the first source for getMappedProjectKey and the JSD comment visibility getters.
	 */
	private ProjectMappingItemBean 										fMatchingParentMapping;

	/**
	 * Reads the two picker formats and builds the system config helper first, then keeps the cache
	 * manager and the profile. The remaining collaborators are stored only when the helper reports
	 * a licence; without one they stay null, and the methods that use them, such as initWith,
	 * renderVelocity, getLdapConfigs or getEnabledMessageFilters, depend on that licence being
	 * present.
	 */
	public DefaultProfileBasedConfigImpl(
			IJEMHAuditTrailManager auditTrailManager, 
			APIAccessor apiAccessor,
			JEMHDataService jemhDataService, 
			IJEMHGenericContextProvider contextProvider,
			JEMHModuleFactory jemhModuleFactory, 
			IJEMHCacheManager cacheManager , 
			JEMHSupport support , 
			IJEMHActiveObjectService aos,
			IJEMHAttachmentFixer af,
			MessageMgrUtils messageMgrUtils,
			IJEMHInboundReport report,
			ProfileBean profile,
			IJEMHVelocityManager velocityManager,
			IJEMHDomainRuleResolver domainRuleResolver) 
	{
		
		// Reading the properties through ComponentAccessor means both formats are fixed for the
		// lifetime of this object, even if the application settings change later.
		ApplicationProperties ap = ComponentAccessor.getApplicationProperties();
		
		JIRA_DATE_TIME_PICKER_JAVA_FORMAT = ap.getDefaultBackedString("jira.date.time.picker.java.format"); 
		JIRA_DATE_PICKER_JAVA_FORMAT = ap.getDefaultBackedString("jira.date.picker.java.format");
		
		
		fConfigHelper = new DefaultJEMHSystemConfigHelper(support );
		fCacheManager = cacheManager;
		
		fProfile = profile;
		// With a null profile, fConfiguration also stays null. Only the log line and the
		// assignment are guarded here.
		if ( fProfile != null )
		{
			LOG.debug("Got profile from cache: " + fProfile.getProfileId() + " - " + fProfile.getName());
			fConfiguration = fProfile.getConfiguration();
		}

		// The cast holds because fConfigHelper was created as a DefaultJEMHSystemConfigHelper just
		// above.
		if ( ((DefaultJEMHSystemConfigHelper)fConfigHelper).isJemhLicenced() )
		{
			fAuditTrailManager = auditTrailManager;
			fApiAccessor = apiAccessor;
			fJemhDataService = jemhDataService;
			fContextProvider = contextProvider;
			fJemhModuleFactory = jemhModuleFactory;
			fAos = aos;
			fMatchingDomainRule = null;
			fMatchingGroupRule = null;
			fMatchingKeywordRule = null;
			fMatchingParentMapping = null;
			fMatchingScriptRule = null;
			fAttachmentFixer = af;
			fMessageMgrUtils = messageMgrUtils;
			fReport = report;
			fVelocityManager = velocityManager;
			fDomainRuleResolver = domainRuleResolver;
		
		}
	}

	/**
	 * Accepts the map and keeps nothing. getParams answers from the system config helper instead.
	 */
	public void setParams(Map<String, String> params) 
	{
	}

	/**
	 * Builds fresh metadata for this message, handing it this config so that it can read settings,
	 * and returns the outcome of its init. getMessageMetaData and getPostProcessedMessage read the
	 * result until clearMessage drops it.
	 */
	@Override
	public ProcessingOutcome initWith(Message message, IJEMHFPAuditEventEntiyDef auditEvent) 
	{
    	fMetaData = new MessageMetaDataImpl(
    			fAuditTrailManager,
    			fCacheManager,
    			fJemhDataService, 
    			message , 
    			this, 
    			fReport, 
    			auditEvent, 
    			fDomainRuleResolver);
    	return fMetaData.init();
	}

	
	/**
	 * Drops only the metadata. The matching rule fields and the cached mappings, beans and
	 * privileged user stay as they are.
	 */
	@Override
	public void clearMessage() 
	{
		LOG.info ( "Clearing Message data to optimize ram usage");
		fMetaData = null;
	}

	@Override
	public boolean isDefaultReporterOverridesDerivedReporter() 
	{
		return fConfiguration.isReporterOverridesDerived();
	}

	@Override
	public boolean isUseEmailSenderForSecurityChecks() 
	{
		return fConfiguration.isUseEmailSenderForSecurity();
	}

	@Override
	public String getDefaultCommentVisibility() 
	{
		return fConfiguration.getCommentVisibility();
	}

	@Override
	public boolean isCommentVisibilityOptional() 
	{
		return fConfiguration.isCommentVisOptional();
	}
	
	/**
	 * A missing value falls back to firstMatchWins. A stored value that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	@Override
	public ProjectMappingEvalStrategy getProjectMappingEvalStrategy() 
	{
		String strat = fConfiguration.getProjectMappingEvalStrategy();
		ProjectMappingEvalStrategy o = null;
		if ( strat != null )
		{
			o = ProjectMappingEvalStrategy.valueOf(strat);
		}
		else
		{
			o = ProjectMappingEvalStrategy.firstMatchWins;  // safety net when not set
		}
		return o;
	}

	@Override
	public boolean isProjectAutoAssign() 
	{
		return fConfiguration.isProjectAutoAssign();
	}

	@Override
	public String getDefaultSummary() 
	{
		return fConfiguration.getSummary();
	}

	@Override
	public String getDefaultComment() 
	{
		return fConfiguration.getComment(); 
	}

	@Override
	public String getDefaultIssueLinkType() 
	{
		return fConfiguration.getIssueLinkType();
	}

	@Override
	public String getDefaultWorklogSecurityRole() 
	{
		return fConfiguration.getWorklogSecurityRole();
	}

	@Override
	public String getDefaultWorklogSecurityGroup() 
	{
		return fConfiguration.getWorklogSecurityGroup(); 
	}
	
	@Override
	public String getDefaultDueDateDays() 
	{
		return fConfiguration.getDefaultDueDateDays(); 
	}

	@Override
	public int getDefaultIssueCommentLimit() 
	{
		return fConfiguration.getIssueCommentLimit();
	}

	@Override
	public int getDefaultIssueCommentSizeLimitKb() 
	{
		return fConfiguration.getIssueCommentMaxChars();
	}
	
	/**
	 * Combines the application's text field limit with the profile's limit, treating zero on
	 * either side as "no limit from that side". Example: property 32767 and profile 10000 give
	 * 10000; profile 0 gives 32767; property 0 and profile 10000 give 10000. If both are 0, the
	 * result is 0 from the first check. A property that is not an integer makes parseInt throw
	 * NumberFormatException.
	 */
	@Override
	public int calculateFinalCharLimit() 
	{
		int jiraMax = 32767;  // default out of the box
		String jiraTextLimit = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.text.field.character.limit");
		if ( jiraTextLimit != null )
		{
			jiraMax = Integer.parseInt(jiraTextLimit);
		}
		
		// The profile side comes from getDefaultIssueCommentSizeLimitKb, which returns the
		// configuration's getIssueCommentMaxChars value as it stands, with no scaling.
		int jemhMax = getDefaultIssueCommentSizeLimitKb() ;
		if ( jemhMax == 0 )
		{
			return jiraMax;
		}
		
		if ( jiraMax == 0 )
		{
			return jemhMax;
		}
		
		return Math.min(jiraMax, jemhMax );  // always return the minimum
	}

	@Override
	public String getIssueCommentLimitExceededAction() 
	{
		return fConfiguration.getIssueCommentLimitAction();
	}


	/**
	 * Returns null when no reporter user bean is configured, and never looks the user up itself.
	 */
	@Override
	public String getDefaultReporterUserKey() 
	{
		
		JEMHUserBean reporterUserBean = fConfiguration.getReporterUser();
		return reporterUserBean != null ? reporterUserBean.getKey() : null;
	}
	
	@Override
	public boolean isEnableAutomaticIssueAssignee() 
	{
		return fConfiguration.isEnableAutoIssueAssignee();
	}

	@Override
	public boolean isCreateUsers() 
	{
		return fConfiguration.isCreateUsers();
	}

	/**
	 * An unset condition means always. An unknown name makes valueOf throw
	 * IllegalArgumentException.
	 */
	@Override
	public CreateUserFromEmailCondition getCreateUsersFromEmailCondition() 
	{
		
		String val = fConfiguration.getCreateUserFromEmailCondition();
		CreateUserFromEmailCondition cond;
		if ( val == null)
		{
			cond = CreateUserFromEmailCondition.always;
		}
		else
		{
			cond = CreateUserFromEmailCondition.valueOf(val);
		}
		return cond;
		
	}

	@Override
	public String getUserDirectoryForCreate() 
	{
		return fConfiguration.getUserDirectoryForCreate();
	}
	
	@Override
	public boolean isNotifyUsers() 
	{
		return fConfiguration.isNotifyUsers();

	}
	
	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getCreateUsersIDFromEmailDomainWhitelist()
	 */
	@Override
	public String[] getCreateUsersIDFromEmailDomainWhitelist() 
	{
		// Uses split, so an unset or blank list gives null rather than an empty array.
		return split(fConfiguration.getCreateUsersEmailWhitelist());
        	
	}
	
	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getCreateUsersIDFromEmailDomainBlacklist()
	 */
	@Override
	public String[] getCreateUsersIDFromEmailDomainBlacklist() 
	{
		return  split(fConfiguration.getCreateUsersEmailBlacklist());
        	
	}


	
	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getCreateUsersIDFrom()
	 */
	@Override
	public String getCreateUsersIDFrom() 
	{
		return fConfiguration.getCreateUsersIDFrom();
	}
	
	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getCreateUsersOption()
	 */
	@Override
	public UserCreationOption getCreateUsersOption() 
	{
		return fConfiguration.getCreateUsersOption();
	}
	
	
	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getAlternateIdProvider()
	 */
	@Override
	public String getAlternateIdProvider() 
	{
         
     return  fConfiguration.getAlternateIdProviderKey();
		
	}
	
	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getForceUserIdCase()
	 */
	@Override
	public String getForceUserIdCase() 
	{
		return fConfiguration.getForceUserIdCase();
		
	}
	/**
	 * Splits on commas and trims like split, but has no blank check: an empty string yields one
	 * empty group name, and null gives null.
	 */
	@Override
	public String[] getDefaultAutoJoinGroups() 
	{
		String ret[] = null;
		
    	String s = fConfiguration.getAutoJoinGroup();
    	if ( s!= null )
    	{
    		ret = s.split(",");
    		// trim leading and trailing spaces...
    		for ( int i=0; i<ret.length; i++)
    		{
    			ret[i] = ret[i].trim();
    		}
    	}
		
        return ret;
	}

	/**
	 * @deprecated use {@link #getFingerprintHandlingAction()} instead
	 */
	@Deprecated
	public String getBulkHandlingAction() 
	{
		return fConfiguration.getBulkHandlingAction();
	}

	
	/**
	 * Resolves the fingerprint action down the chain: the first non-null rule, then the parent
	 * mapping, then the default mapping, then forward. Only that first rule is read, so if a
	 * domain rule matched but has no action, a group rule that also matched is not consulted and
	 * the parent mapping is tried next.
	 */
	@Override
	public FingerprintHandlingActions getFingerprintHandlingAction() 
	{
		FingerprintHandlingActions ret = null;
		String ruleAction = null;
		
		if ( fMatchingDomainRule != null )
		{
			ruleAction = fMatchingDomainRule.getEmailConfig().getFingerprintAction();
		}
		else if ( fMatchingGroupRule != null )
		{
			ruleAction = fMatchingGroupRule.getEmailConfig().getFingerprintAction();
		}
		else if ( fMatchingKeywordRule != null )
		{
			ruleAction = fMatchingKeywordRule.getEmailConfig().getFingerprintAction();
		}
		else if ( fMatchingScriptRule != null )
		{
			ruleAction = fMatchingScriptRule.getEmailConfig().getFingerprintAction();
		}

		// valueOf throws IllegalArgumentException for a name that is not a constant, so a stored
		// action must match a constant name exactly.
		if ( ruleAction != null )
		{
			ret = FingerprintHandlingActions.valueOf(ruleAction);
		}
		
		if ( ret == null )
		{
			if ( fMatchingParentMapping != null )
			{
				String parentAction = fMatchingParentMapping.getEmailConfig().getFingerprintAction();
				if ( parentAction != null )
				{
					ret = FingerprintHandlingActions.valueOf(parentAction);
				}
			}
		}

		if ( ret == null )
		{
			// Dereferences getDefaultMapping without a check, so this level expects the profile to
			// have a default mapping.
			String defAction = getDefaultMapping().getEmailConfig().getFingerprintAction();
			if ( defAction != null )
			{
				ret = FingerprintHandlingActions.valueOf(defAction);
			}
		}
		
		if ( ret == null )
		{
			ret = FingerprintHandlingActions.forward;
		}
		
		return ret;
	}

	
	/**
	 * Resolves the action setting for the handling of items linked to archived issues
	 * scanning up the match trail and throughout the profile to Default Mapping.
	 */
	@Override
	public ArchivedIssueHandlingActions getArchivedIssueAction() 
	{
		// Resolves INHERIT at each level: a rule value of INHERIT is looked up in the parent
		// mapping, and a parent value of INHERIT in the default mapping; any other value is used
		// as it stands. Example: rule INHERIT, parent INHERIT, and a default with a value give the
		// default's value. If the default has no value, ret stays null and the later blocks end at
		// REJECT.
		ArchivedIssueHandlingActions ret = null;
		String ruleAction = null;
		
		if ( fMatchingDomainRule != null )
		{
			ruleAction = fMatchingDomainRule.getEmailConfig().getArchivedIssueAction();
		}
		else if ( fMatchingGroupRule != null )
		{
			ruleAction = fMatchingGroupRule.getEmailConfig().getArchivedIssueAction();
		}
		else if ( fMatchingKeywordRule != null )
		{
			ruleAction = fMatchingKeywordRule.getEmailConfig().getArchivedIssueAction();
		}
		else if ( fMatchingScriptRule != null )
		{
			ruleAction = fMatchingScriptRule.getEmailConfig().getArchivedIssueAction();
		}

		if ( ruleAction != null )
		{
			ArchivedIssueHandlingActions action  = ArchivedIssueHandlingActions.valueOf(ruleAction);
			// With no parent mapping set, control goes to the else branch below, which takes the
			// rule's value as it stands, INHERIT included.
			if ( action == ArchivedIssueHandlingActions.INHERIT && fMatchingParentMapping != null )
			{
				String parentAction = fMatchingParentMapping.getEmailConfig().getArchivedIssueAction();
				// A parent mapping with no value leaves ret null, so the parent and default blocks
				// further down run.
				if ( parentAction != null )
				{
					action = ArchivedIssueHandlingActions.valueOf(parentAction);
					if ( action == ArchivedIssueHandlingActions.INHERIT  )
					{
						String defAction = getDefaultMapping().getEmailConfig().getArchivedIssueAction();
						// A null default mapping value leaves ret unset, so the later fallbacks apply.
						if ( defAction != null )
						{
							ret = ArchivedIssueHandlingActions.valueOf(defAction);
						}
					}
					else
					{
						ret = action;
					}
				}
			}
			else
			{
				ret = action;
			}
			
		}
		
		// Reached when no rule matched or the rule chain left ret null. It applies the same
		// INHERIT-to-default step to the parent mapping.
		if ( ret == null )
		{
			if ( fMatchingParentMapping != null )
			{
				String parentActionVal = fMatchingParentMapping.getEmailConfig().getArchivedIssueAction();
				if ( parentActionVal != null )
				{
					ArchivedIssueHandlingActions parentAction = ArchivedIssueHandlingActions.valueOf(parentActionVal);
					if ( parentAction == ArchivedIssueHandlingActions.INHERIT )
					{
						String defAction = getDefaultMapping().getEmailConfig().getArchivedIssueAction();
						if ( defAction != null )
						{
							ret = ArchivedIssueHandlingActions.valueOf(defAction);
						}
					}	
					else
					{
						ret = parentAction;
					}
				}
			}
		}

		if ( ret == null )
		{
			String defAction = getDefaultMapping().getEmailConfig().getArchivedIssueAction();
			if ( defAction != null )
			{
				ret = ArchivedIssueHandlingActions.valueOf(defAction);
			}
		}
		
		if ( ret == null )
		{
			// Final fallback when neither a rule, the parent mapping nor the default mapping gives
			// a value.
			ret = ArchivedIssueHandlingActions.REJECT;
		}
		
		return ret;
	}
	

	@Override
	public List<CatchAddressBean> getCatchEmailAddresses() 
	{
		return fConfiguration.getCatchAddresses();
	}

	/**
	 * Get the matching Catch Email Address for the supplied Message
	 */
	@Override
	public CatchEmailResult getProjectMappingDomainRuleAddresseeMatch(Message message) 
	{
		
		
		InternetAddress catchEmail = null;
		ProcessingOutcome outcome = ProcessingOutcome.FORWARDED;
		CatchEmailResult catchEmailResult = new CatchEmailResult();
	
		int matchingDomainRuleId = -1;

		try {
			// The sender is picked using the profile's parse order, so the same message can map
			// differently when that setting changes.
			InternetAddress fromAddress = FromAddressExtractor.getFromAddress(message , getFromAddressParseOrder());
			List<ProjectMappingItemBean> projectMappings = this.getProjectDefaults();	
			ProjectMapperContext projectMapperContext =  new ProjectMapperContext(
					getProjectMappingEvalStrategy(),
					fromAddress.getAddress(),
					new JemhAddresseeLocator(fReport),
					getCatchEmailHeaders(),
					getCatchEmailAddresses(),
					message,
					getCatchEmailHeaders());	
		
			for ( ProjectMappingItemBean projectMappingItemBean : projectMappings)
			{
					MapResult mapResult = fDomainRuleResolver.getBestDomainRuleMatch(
						projectMappingItemBean, 
						projectMappingItemBean.getProjectKey(), 
						IJEMHDomainRuleResolver.DomainRuleMatchType.addressee, 
						projectMapperContext);
				
					// Here we are only interested as to whether we matched a 
					// catch address and hence a rule...
					if ( mapResult == null )
					{
						continue;
					}
					outcome = ProcessingOutcome.CAN_HANDLE;
					Map<String,Object> resultMap = mapResult.getResultMap();
					if ( resultMap != null )
					{ 
						// The resolver reports the matched catch address under this key. If the
						// result map is null, the outcome is still CAN_HANDLE and the rule id is
						// still set, but the address stays null.
						catchEmail = (InternetAddress)resultMap.get("_jemh_recipient");
					}
					matchingDomainRuleId = mapResult.getDomainMapping().getRuleId();
					break;
			}
			
			catchEmailResult.setOutcome(outcome);  
			catchEmailResult.setCatchEmailAddress(catchEmail);
			catchEmailResult.setMatchingDomainRuleId(matchingDomainRuleId);
			
			return catchEmailResult;
		} 
		catch (MessagingException e) 
		{
			// On a MessagingException, the result is returned without this method having set its
			// outcome, address or rule id.
			LOG.error("Could not resolve Catch Email Address via Domain rule Match for Message" , e);
		}

		
		return catchEmailResult;
	}

	@Override
	public String[] getCatchEmailHeaders() {
		// The stored header list is parsed by EMHStringUtils rather than split, so its separator
		// rules are those of extractMultipleValuesFrom.
		return EMHStringUtils.extractMultipleValuesFrom(fConfiguration.getCatchEmailHeaders());
		
		
	}

	@Override
	public boolean isIgnoreSubjectIssueKeys() 
	{
		
		return fConfiguration.isIgnoreSubjectIssueKeys();
	}

	@Override
	public int getEatEmptyBodyLinesMax() 
	{
		return fConfiguration.getEatEmptyBodyLinesMax();
	
	}
	
	/**
	 * @deprecated You MUST now use templates and use the getIndicateSourcedByEmailTemplate instead.
	 */
	@Deprecated
	public boolean isIndicateSourcedByEmailHeader() 
	{
	
		return fConfiguration.isIndicateSourcedByEmail();
	
	}

	@Override
	public CommentHeaderCondition getCommentHeaderCondition() 
	{
		// The stored value must be a constant name: valueOf throws IllegalArgumentException on an
		// unknown name and NullPointerException on null, and there is no fallback here.
		return CommentHeaderCondition.valueOf(fConfiguration.getCommentHeaderCondition());
	}

	@Override
	public String getNoCommentHeaderAddresses() 
	{
		return fConfiguration.getNoCommentHdrAddresses();
	}


	@Override
	public boolean isIndicateWhichHandlerProcessedMail() 
	{
		return fConfiguration.isIndicateActiveProcessor();
	}

	@Override
	public boolean isStripQuotes() 
	{
		return fConfiguration.isStripQuotes();
	}

	
	@Override
	public String getCustomEmailFromAddress() 
	{
		return fConfiguration.getCustomEmailFromAddress();
	}
	

	@Override
	public String getCustomEmailFromName() 
	{
		return fConfiguration.getCustomEmailFromName();
	}
	

	@Override
	public String getCustomEmailReplyToAddress() 
	{
		return fConfiguration.getCustomEmailReplyToAddress();
	}
	
	@Override
	public String getCustomEmailReplyToName() 
	{
		return fConfiguration.getCustomEmailReplyToName();
	}
	
	@Override
	public List<PreProcTaskItemBean> getPreProcTasks() 
	{
		return fConfiguration.getPreProcTasks();
	}

	@Override
	public boolean isAutoFlushMailQueue() 
	{
		return fConfiguration.isAutoFlushMailQueue();
	}

	
	@Override
	public String[] getWhitelistSenders() 
	{
		// split gives null for an unset or blank list, and keeps empty entries between commas as
		// empty strings.
		return split (fConfiguration.getWhitelistSenders());
	}

	@Override
	public String[] getBlacklistSenders() 
	{
		return split ( fConfiguration.getBlacklistSenders());
	}

	@Override
	public String[] getBlacklistRecipients() 
	{
		return split (fConfiguration.getBlacklistRecipients());
	}
	
	@Override
	public String getOverrideHintOgramEmailAddress() 
	{
		return fConfiguration.getOverrideHintEmlAddress();
	}
	
	@Override
	public boolean isUseGenericEventEnabled() 
	{
		return fConfiguration.isUseGenericEventEnabled();
	}
	
	@Override
	public boolean isProjLeadForForward() 
	{
		return fConfiguration.isProjLeadForForward();
	}

	public boolean isUpdateWithCommentsAlwaysToTriggerUpdateEvents() 
	{
		return fConfiguration.isUpdateWithCommentsAreUpd();
	}

	public boolean isDebugPrintEmail() 
	{
		return fConfiguration.isDebugPrintEmail();
	}


	/**
	 * Returns the processor names in configuration order. It expects the configuration to return a
	 * non-null list.
	 */
	@Override
	public String[] getEnabledFieldProcessors() 
	{
		
		List<FieldProcessorItemBean> procs =  fConfiguration.getFieldProcessors();
		
		String[] asNames = new String[procs.size()];
		int i = 0;
		for (  FieldProcessorItemBean fieldProcessorItemBean : procs)
		{
			asNames[i++] = fieldProcessorItemBean.getName();
		}
		return asNames;
	
	}

	/**
	 * Unlike split, the entries are not trimmed, so "a, b" gives "a" and " b".
	 */
	@Override
	public String[] getCCHandling() 
	{
		String data = fConfiguration.getCCHandling(); 
		String methods[] = null;
		if ( data != null)
		{
			methods = data.split(",");
		}
		
	    return methods;
	}


	public String getCCHandlingJiraUsersCustomFieldName() 
	{
		return fConfiguration.getCCHandlingJiraUsersCF();
	
	}

	public String getCCHandlingNonJiraUsersCustomFieldName() 
	{
		return fConfiguration.getCCHandlingNonJiraUsersCF();
	}

	public String getCCEmailAddressesCustomFieldName() 
	{
		return fConfiguration.getCCEmailAddressesCF();
	}


	@Override
	public boolean isCommentLevelVisibilityForGroupsEnabled() 
	{
		return fConfiguration.isCommentVisibilityForGroups();
	}

	
	/**
	 * Renders any inbuilt velocity templates e.g field values.
	 * 
	 */
	private String renderVelocity(String contentToRender , Message incomingMessage) 
	{
		String renderedText = "";
		try 
		{
			Map<String, Object> contextParameters = fContextProvider
					.getGenericContext(ComponentAccessor
							.getJiraAuthenticationContext().getLoggedInUser());

			
			contextParameters.put("message", incomingMessage);  // for access to the message object if required.
			
			// make sure FieldProcessorContext is created!
			FieldProcessorContext fpContext = new FieldProcessorContext();

			fpContext.setConfig(this);
			fpContext.setMessage(incomingMessage);
			// A new report object is given to the context here rather than fReport.
			fpContext.setReport(new InboundMailProcessingReport());
			
			JEMHVelocityContextUtils jemhVelocityUtils = new JEMHVelocityContextUtils(
					fAos, 
					fApiAccessor,
					fpContext ,
					fJemhDataService, 
					fCacheManager,
					fAttachmentFixer , 
					fMessageMgrUtils,
					fContextProvider);

			contextParameters.put("jemhUtils", jemhVelocityUtils);

			final String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		
			renderedText = fVelocityManager.getEncodedBodyForContent(contentToRender,baseUrl, contextParameters).trim();

		} 
		catch (Exception e) 
		{
			 renderedText = "EXCEPTION: " + e.getLocalizedMessage();
		}

		return renderedText;

	}

	
	/**
	 * Searches the cached project defaults for a field default whose name matches ignoring case,
	 * rendering Velocity-typed values and using other values as stored. The break leaves only the
	 * current mapping's list, so a match in a later mapping replaces an earlier one. An empty
	 * result becomes null, and without cached defaults the answer is null.
	 */
	public String getDefaultCustomFieldValue(
			String customFieldName,
			Message incomingMessage) 
	{
		String value = null;

		if ( fProjectDefaults != null )
		{
			for ( ProjectMappingItemBean mapping : fProjectDefaults)
			{
				List<CustomFieldDefaultItemBean> defaults = mapping.getCustomFields();
				if (defaults != null) 
				{
					for ( CustomFieldDefaultItemBean aCfBean : defaults )
					{

						if ( aCfBean.getName().equalsIgnoreCase(customFieldName)) 
						{
							
							if ( aCfBean.getCustomFieldValueType() != null )
							{
								String rawValue = aCfBean.getValue();
							
								try
								{
									// The catch mainly covers an unknown value type name from
									// valueOf; renderVelocity reports its own failures as text. On
									// a failure, value keeps whatever an earlier mapping set.
									CustomFieldValueTypes cfvt = CustomFieldValueTypes.valueOf(aCfBean.getCustomFieldValueType());
									if ( cfvt == CustomFieldValueTypes.Velocity ) 
									{
										value = renderVelocity(rawValue, incomingMessage);
									}
									else 
									{
										value = rawValue;
									}
								}
								catch ( Exception e)
								{
										LOG.error("Unable to render field [" + customFieldName + "] : " + e.getLocalizedMessage());
								}
				
							}
							else
							{
								value  =  aCfBean.getValue();
							}
							
							break;
						}
					}
				}
			}
			if ( value != null && value.length() == 0)
			{
				value = null;
			}
		}
		return value;
	}

	
	/**
	 * Determines whether the custom field matches
	 * 
	 * @param customFieldName The CF name
	 * @param relatedIssue The issue being commented on, null when creating
	 * @return True if the CF name is found as a default AND
	 * is a create match or a comment match
	 */
	public boolean isDefaultCustomFieldRuleMatch(
			String customFieldName,
			Issue relatedIssue) 
	{
		boolean isMatch = false;
		if ( fProjectDefaults != null )
		{
			for ( ProjectMappingItemBean mapping : fProjectDefaults)
			{
				if ( mapping != null )
				{
					List<CustomFieldDefaultItemBean> defaults = mapping.getCustomFields();
					if (defaults != null) 
					{
						for ( CustomFieldDefaultItemBean aCfBean : defaults )
						{
	
							if ( aCfBean.getName().equalsIgnoreCase(customFieldName)) 
							{
	
								String rule = aCfBean.getApplyRule();
								
								if ( relatedIssue == null )
								{
									if ( rule == null ||
											rule.equals ( CustomFieldDefaultApplyRule.create.name()) ||
											rule.equals ( CustomFieldDefaultApplyRule.createAndComment.name()))
									{
										LOG.debug ( "Match for create use of custom field default: " + customFieldName);
										isMatch = true;
										break;
									}
								}
								else if ( relatedIssue != null)
								{
									if ( rule != null &&  
										(
										rule.equals ( CustomFieldDefaultApplyRule.comment.name()) ||
										rule.equals ( CustomFieldDefaultApplyRule.createAndComment.name())
										))
									{
										LOG.debug ( "Match for comment use of custom field default: " + customFieldName);
										isMatch = true;
										break;
									}
								}
							
								// Stops at the first default with this name in the mapping,
								// whether or not it matched. The outer loop then moves on to the
								// next mapping.
								break;
							}
						}
					}
				}
			
			}
		}
		
		return isMatch;
	}


	@Override
	public String getDirectiveProcessingBehaviour() 
	{
	    return fConfiguration.getDirectiveProcessingBehaviour();
	}



	@Override
	public boolean isUseTranslatedFieldNames()
	{
		return fConfiguration.isUseTranslatedFieldNames();
	}


	/**
	 * Loads the mappings once and sorts, in place, the list it received. Later calls return that
	 * same list, so the sorted order is what getDefaultMapping, the addressee match and the custom
	 * field lookups all see.
	 */
	@Override
	public List<ProjectMappingItemBean> getProjectDefaults() 
	{
				
    	/* If already resolved then save us the effort of a full lookup!! */
	    if ( fProjectDefaults == null )
	    {		
		    fProjectDefaults = fConfiguration.getProjectMappings();
	    	
		    
		    ProjectMappingSorter.sortProjectMappings(fProjectDefaults);
	    }
	
	    return fProjectDefaults;
	}

	
	@Override
	public KeyValuePair[] getAliases() 
	{
			
		// Returns null, not an empty array, when the configuration has no alias list. Otherwise it
		// keeps the configured order.
		KeyValuePair retAliases[] = null;
		
		
		List<AliasItemBean> aliases = fConfiguration.getAliases();
		if ( aliases != null )
		{
			retAliases = new KeyValuePair[aliases.size()];
			int i = 0;
			for ( AliasItemBean anAliasBean : aliases)
			{
				retAliases[i++] = new KeyValuePair ( anAliasBean.getKey() , anAliasBean.getValue());
			}
			
			
		}
		
		return retAliases;
	}
	
	/**
	 * Returns null for null or blank input; otherwise it splits on commas and trims each part.
	 * Empty middle entries stay as empty strings, while trailing empty entries are dropped by
	 * String.split. Example: "a, b ,,c," gives ["a", "b", "", "c"].
	 */
	private String[] split(String aval)
	{
				
		String data[] = null;
		if ( aval != null && aval.trim().length()>0)
		{
			data = aval.split(",");
			// trim leading and trailing spaces...
			for ( int i=0; i<data.length; i++)
			{
				data[i] = data[i].trim();
			}
		}
		return data;

	}

	
	@Override
	public NagiosFPConfigBean getNagiosConfiguration() 
	{
		// Cached after the first non-null read, so a later change to the configuration bean is not
		// seen by this object.
		if ( fNagiosConfigBean == null )
		{
	 		fNagiosConfigBean =  fConfiguration.getNagiosConfiguration();
		}
		
		return fNagiosConfigBean;
	}


	@Override
	public ScriptFPConfigBean getScriptConfigBean() {

		if ( fScriptConfigBean == null )
		{
			fScriptConfigBean = fConfiguration.getScriptConfiguration();
		}
		
		return fScriptConfigBean;
	}
	
	/**
	 * These pass-throughs ask the system config helper, so they describe the Jira instance and
	 * plugin rather than the profile.
	 */
	public ApplicationProperties getApplicationProperties() 
	{
		return fConfigHelper.getApplicationProperties();
	}
	
	public String getApplicationProperty(String key) 
	{
		return fConfigHelper.getApplicationProperty ( key );
	}
	
	/**
	 * Answers from the helper; the map handed to setParams plays no part.
	 */
	@Override
	public Map<String, String> getParams() 
	{
		return fConfigHelper.getParams();
	}

	
	@Override
	public String getJemhVersion() 
	{
		return fConfigHelper.getJemhVersion();
	}
	
	public boolean isJemhBuildDc() 
	{
		return fConfigHelper.isJemhBuildDc();
	}

	public String getJemhPluginKey() 
	{
		return fConfigHelper.getJemhPluginKey();
	}
	
	public boolean isExternalUserManagementEnabled() 
	{
		return fConfigHelper.isExternalUserManagementEnabled();
	}
	
	public boolean isUnassignableIssuesEnabled() 
	{
		return fConfigHelper.isUnassignableIssuesEnabled();
	}
	
	@Override
	public boolean isIssueWatchingEnabled() 
	{
		return fConfigHelper.isIssueWatchingEnabled();
	}
	
	@Override
	public boolean isIssueVotingEnabled() 
	{
		return fConfigHelper.isIssueVotingEnabled();
	}

	
	@Override
	public boolean isIssueAttachmentsEnabled() 
	{
		// Attachments count as enabled only when both the Jira instance and the profile allow
		// them.
		boolean jiraAttachmentsEnabled = fConfigHelper.isIssueAttachmentsEnabled();
		return (jiraAttachmentsEnabled && fConfiguration.isIssueAttachmentsEnabled())? true : false;
	}

	@Override
	public String[] getWhitelistedAttachmentTypes() 
	{
		return split(fConfiguration.getWhitelistedAttachmentTypes());
	}

	@Override
	public String[] getBlacklistedAttachmentTypes() 
	{
		return  split(fConfiguration.getBlacklistedAttachmentTypes());	}

	@Override
	public String[] getBlacklistedAttMimeTypes() 
	{
		return split(fConfiguration.getBlacklistedAttMimeTypes());
	}

	@Override
	public String[] getNonRenamedAtts() 
	{
		return split(fConfiguration.getNonRenamedAtts());
	}
	
	@Override
	public boolean isIssueLinkingEnabled() 
	{
		return fConfigHelper.isIssueLinkingEnabled();
	}
	
	public boolean isAllowUnassignedIssues() 
	{
		return fConfigHelper.isAllowUnassignedIssues();
	}

	@Override
	public String getDefaultSystemPriority() 
	{
		return fConfigHelper.getDefaultSystemPriority();
	}

	
	public JiraDurationUtils getJiraDurationUtils(JiraAuthenticationContext jac) 
	{
		return fConfigHelper.getJiraDurationUtils(jac);
	}
	
	@Override
	public ConfigurationBean getConfiguration() 
	{
		// Reads through the profile on each call rather than using the fConfiguration field
		// captured at construction.
		return fProfile.getConfiguration();
	}


	@Override
	public int getProfileId() 
	{
		return fProfile.getID();
	}

	@Override
	public String getProfileName() 
	{
		return fProfile.getName();
	}


	@Override
	public String getProfileGroupKey() 
	{
		return fProfile.getGroupKey();
	}
	
	public int getProfileGroupOrder()
	{
		return fProfile.getGroupOrder();
	}

	@Override
	public boolean isProfileGroupDefault() 
	{	
		return fProfile.isGroupDefault();
	}

	@Override
	public boolean isGroupOutcomeControlEnabled() 
	{
		return fProfile.isGroupOutcomeControlEnabled();
	}
	
	/**
	 * Parses the profile's comma list of outcomes into a set. Entries are not trimmed, so
	 * "FORWARDED, CAN_HANDLE" adds FORWARDED, while " CAN_HANDLE" fails valueOf and is logged and
	 * skipped. Unset gives an empty set.
	 */
	@Override
	public Set<ProcessingOutcome> getProcessOutcomesToIgnore() 
	{
		Set<ProcessingOutcome> processOutcomesToIgnore = new HashSet<>();
		String processOutcomesToIgnoreCsv = fProfile.getProcessOutcomesToIgnore();
		if ( processOutcomesToIgnoreCsv != null )
		{
			for ( String processOutcome : processOutcomesToIgnoreCsv.split(",") )
			{
				try
				{
					processOutcomesToIgnore.add(ProcessingOutcome.valueOf (processOutcome ));
				}
				catch ( IllegalArgumentException e )
				{
					LOG.warn("Invalid process outcome" , e);
				}
			}
		}
		
		return processOutcomesToIgnore;
	}

	/**
	 * Get the Privileged User for this context
	 */
	@Override
	public ApplicationUser getPrivilegedUser() 
	{
		
		if ( fPrivilegedUser == null )
		{
			JEMHUserBean bean = fConfiguration.getPrivilegedUserBean();
			if ( bean != null )
			{
				if ( bean.getName() != null)
				fPrivilegedUser = ComponentAccessor.getUserManager().getUserByName(bean.getName());
			}
		}
		return fPrivilegedUser; 
	}

	@Override
	public boolean isProjectAutoAssignSubAddresses() 
	{
		/* here we check for sub-addressing */
		return fConfiguration.isUseSubAddresses();

	}

	@Override
	public Integer getIndicateSourcedByEmailTemplate() 
	{
		// Template ids of zero or below are reported as -1. getHintogramEmailTemplate,
		// getUserSignupEmailTemplate, getForwardEmailTemplate and getThreadMatchRejectTemplate
		// follow the same rule.
		return fConfiguration.getSourcedByTmplId() > 0 ? fConfiguration.getSourcedByTmplId() : -1;
	}

	@Override
	public Integer getHintogramEmailTemplate() 
	{
		return fConfiguration.getHintogramTmplId() > 0 ? fConfiguration.getHintogramTmplId() : -1;
	}

	@Override
	public boolean isCreateUserSignupEmail() 
	{
		return fConfiguration.isCreateUserSignupEmail();
	}

	@Override
	public Integer getUserSignupEmailTemplate() 
	{
		return fConfiguration.getUserCreateTmplId() > 0 ? fConfiguration.getUserCreateTmplId() : -1;
	}

	@Override
	public boolean isHintOgramEnabled() 
	{
		return fConfiguration.isHintogramEnabled();
	}
	
	@Override
	public boolean isNotifyOfAllIssueCreationFailure() 
	{
		return fConfiguration.isNotifyOfAllIssueCreationFailure();
	}


	@Override
	public CustomEventFireMode getCustomEventFireMode() 
	{
		/* falls back to BOTH when no value is set */
		return fConfiguration.getCustomEventFireMode() != null ? 
				fConfiguration.getCustomEventFireMode() : 
					CustomEventFireMode.BOTH;
	}


	@Override
	public boolean isAddSenderAsWatcher() 
	{
		return fConfiguration.getAddSenderAsWatcher();

	}




	@Override
	public Set<JEMHUserBean> getForwardUsers() 
	{
		return fConfiguration.getForwardUsers();
	}

	@Override
	public String getForwardEmails() 
	{
		return fConfiguration.getForwardEmails();
	}

	@Override
	public Integer getForwardEmailTemplate() 
	{
		return fConfiguration.getForwardTmplId()  > 0 ? fConfiguration.getForwardTmplId() : -1;
	}


	@Override
	public String getIssueSecurityLevel() 
	{
		return fConfiguration.getIssueSecurityLevel();
	}


	@Override
	public String getHtmlExtractMethod() 
	{
		return fConfiguration.getHtmlExtractMethod();
	}
	
	@Override
	public boolean isUseProvidedHtmlImageAttributes() 
	{
		return fConfiguration.isUseProvidedHtmlImageAttributes();
	}

	/**
	 * Defaults to none when unset. A stored name that is not a constant makes valueOf throw
	 * IllegalArgumentException, as in the other HTML handling getters below.
	 */
	@Override
	public HtmlImageHandling getHtmlImageHandling() 
	{
		HtmlImageHandling handling = HtmlImageHandling.none;
		String handlingStr = fConfiguration.getHtmlImageHandling();
		if ( handlingStr != null )
		{
			handling = HtmlImageHandling.valueOf(handlingStr);
		}
		return handling;
	}

	@Override
	public String getHtmlImageAttributes() 
	{
		return fConfiguration.getHtmlImageAttributes();
	}



	@Override
	public HtmlLinkHandling getHtmlLinkHandling() 
	{
		HtmlLinkHandling handling = HtmlLinkHandling.none;
		String handlingStr = fConfiguration.getHtmlLinkHandling();
		if ( handlingStr != null )
		{
			handling = HtmlLinkHandling.valueOf(handlingStr);
		}
		
		return handling;
	}
	
	public boolean isJemhSnapshot() 
	{
    	return fConfigHelper.isJemhSnapshot();
	}

	@Override
	public boolean isAssigneeFirstValidUser() 
	{
		return fConfiguration.isAssigneeFirstValidUser();
	}
	

	@Override
	public String getSubjectCleanupRegexps() 
	{
		return fConfiguration.getSubjectCleanupRegexps();
	}


	@Override
	public String getBodyCleanupRegexps() 
	{
		return fConfiguration.getBodyCleanupRegexps();
	}


	public String getAssignNonJiraUsersOriginalNameToCustomField() 
	{
		return fConfiguration.getAssignNonJiraUserNameCF();
	}

	public String getAssignNonJiraUsersOriginalEmailAddressToCustomField() 
	{
		return fConfiguration.getAssignNonJiraUserEmailCF();
	}

	public String getAssignJiraUsersNameToCustomField() 
	{
		return fConfiguration.getAssignJiraUserNameCF();
	}

	public String getAssignJiraUsersOriginalEmailAddressToCustomField() 
	{
		return fConfiguration.getAssignJiraUserEmailCF();
	}

	@Override
	public String getSubjectIssueKeyRegexp() 
	{
		return fConfiguration.getSubjectIssueKeyRegexp();
	}

	@Override
	public boolean isPreValidateCustomFieldValues() 
	{
		return fConfiguration.isPreValidateCfValues();
	}

	@Override
	public boolean isHideHtmlLinks() 
	{
		return fConfiguration.isHideHtmlLinks();
	}

	@Override
	public boolean isRemoveNbsp() 
	{
		return fConfiguration.isRemoveNbsp();
	}

	@Override
	public List<RegexpProcConfigBean> getRegexpFPConfiguration() 
	{
		return fConfiguration.getRegexpProcConfig();
	}

	/**
	 * Unlike most enum getters here, this one has no fallback: it returns null when the value is
	 * unset.
	 */
	@Override
	public AddOrigBodyToIssueCondition getAddOrigEmailBodyToIssue() 
	{
		String val = fConfiguration.getAddOrigEmailBodyToIssue();
		AddOrigBodyToIssueCondition ret = null;
		if ( val != null )
		{
			ret = AddOrigBodyToIssueCondition.valueOf(val);
		}
		return ret;
	}

	@Override
	public String getProjAssignFromSubj() 
	{
		return fConfiguration.getProjAssignFromSubj();
	}

	@Override
	public String getNonJiraIssueFormat() 
	{
		return fConfiguration.getNonJiraIssueFormat();
	}

	@Override
	public int getCustomEventOnComment() 
	{
		return fConfiguration.getCustomEventOnComment();
	}

	/**
	 * Compares case-sensitively against "html" and "text". Anything else, including "HTML" or no
	 * value, yields html.
	 */
	@Override
	public ContentTypePreference getBodyFormatPreference()
	{
		String result = fConfiguration.getBodyFormatPreference();
		
		ContentTypePreference preference;
		
		if ( result != null ) 
		{
			if ( result.equals("html")) 
			{
				preference = ContentTypePreference.html;
			}
			else if ( result.equals("text")) 
			{
				preference = ContentTypePreference.text;
			}
			else 
			{
				preference = ContentTypePreference.html; // default
			}
		}
		else 
		{
			preference = ContentTypePreference.html; // default
		}

		return preference;
	}

	
	/**
	 * Resolves each LDAP link of the profile through the active object service, skipping links
	 * whose entity no longer exists. It sets each DTO's id to the link id and sorts the result
	 * with LdapDtoComparator. Without links, the result is an empty list.
	 */
	@Override
	public List<LdapDetailsDTO> getLdapConfigs() 
	{

        List<LdapDetailsDTO> configList = new ArrayList<>();
        
        /* this is a list of the links to the LDAP configs that we are interested in */
		List<LDAPConfigItemBean> ldapConfigBeans = fConfiguration.getLdapConfigs();
		if ( ldapConfigBeans != null )
		{
				Iterator<LDAPConfigItemBean> iterator = ldapConfigBeans.iterator();
			while ( iterator.hasNext())
			{
				LDAPConfigItemBean ldapConfigItemBean = iterator.next();
				
				/* the ldap config fetched from a link ref that keeps the LDAP information separate so we get the AO entity first */
				JEMHLDAPConfigEntity entity = fAos.getLdapConfigById(ldapConfigItemBean.getId());
				if ( entity != null )
				{
					/* now pull out the important bits into a DTO */
					LdapDetailsDTO aDto = fAos.getLdapDto(entity);
					aDto.setID(ldapConfigItemBean.getId());  // note: we have the real id of the LDAP config at the end of link to it
					configList.add(aDto);
				}
			}
			configList.sort(new LdapDtoComparator());
		}

        

		return configList;
	}

	/**
	 * Returns an empty list, never null, when auto labelling has no configuration. The words keep
	 * configuration order.
	 */
	@Override
	public List<String> getAutoLabelIgnores() 
	{

		List<String> ignores = new ArrayList<String>();
		
		AutoLabelConfigBean alc = fConfiguration.getAutoLabelConfig();
		
		if ( alc != null )
		{
			List<AutoLabelIgnoreItemBean> ignoresArr = alc.getIgnores();
			if (ignoresArr != null) 
			{
				for ( AutoLabelIgnoreItemBean ignoreItemBean : ignoresArr)
				{
					ignores.add(ignoreItemBean.getWord());
				}
			}
		}
		    
		return ignores;
	}

	@Override
	public Map<String, String> getAutoLabelSubstitutions()
	{
		// A HashMap, so if the same original word appears twice, the later substitute replaces the
		// earlier one.
		Map<String, String> replacements = new HashMap<>();
		AutoLabelConfigBean alc = fConfiguration.getAutoLabelConfig();
		if ( alc != null )
		{
			List<AutoLabelSubstituteItemBean> subs = alc.getSubstitutes();
			if ( subs != null ) 
			{
				for ( AutoLabelSubstituteItemBean aSubstBean : subs)
				{
					replacements.put( aSubstBean.getOriginal(), aSubstBean.getSubstitute());
				}
			}
		}
		
		return replacements;
	}

	@Override
	public int getAutoLabelMinCharCount() 
	{
		
		// Zero is returned when auto labelling has no configuration; getAutoLabelMaxCharCount
		// below does the same.
		int min = 0;    // the safety default

		
		AutoLabelConfigBean alc = fConfiguration.getAutoLabelConfig();
		
		if ( alc != null )
		{
			min = alc.getMinChars();		
		}

		return min;
	
	}
	
	@Override	
	public int getAutoLabelMaxCharCount() 
	{
		
		int max = 0;    // the safety default
		AutoLabelConfigBean alc = fConfiguration.getAutoLabelConfig();
		if ( alc != null )
		{
			max = alc.getMaxChars();
		}
		
		return max;
	
	}

	
	@Override
	public boolean isAutoLabelEnabled() 
	{
		
		boolean enabled = false;
		
		AutoLabelConfigBean config = fConfiguration.getAutoLabelConfig();
		
		if ( config != null )
		{
			enabled = config.isEnabled();
		}
		
		return enabled;
	

	}
	
	
	/**
	 * Null when auto labelling has no configuration. With a configuration, its capture mode must
	 * be a constant name, since valueOf throws on null or unknown names.
	 */
	@Override
	public AutoLabelCaptureMode getAutoLabelCaptureMode() 
	{
		AutoLabelCaptureMode mode = null;
		
		AutoLabelConfigBean config = fConfiguration.getAutoLabelConfig();
		
		if ( config != null )
		{
			String modeStr = config.getCaptureMode();
			mode = AutoLabelCaptureMode.valueOf(modeStr);
			
		}
		
		return mode;
	}


	@Override
	public boolean isAutoLabelAddSuggestions() 
	{
		AutoLabelConfigBean config = fConfiguration.getAutoLabelConfig();
		
		boolean isAdd = false;
		
		if ( config != null )
		{
			isAdd = config.isAddSuggestions();
		}
		
		return isAdd;
	}

	
	@Override
	public boolean isAutoLabelAddUniqueOriginals() 
	{
		AutoLabelConfigBean config = fConfiguration.getAutoLabelConfig();
		
		boolean isAdd = false;
		
		if ( config != null )
		{
			isAdd = config.isAddUniqueOriginals();
		}
		
		return isAdd;
	
	}


	@Override
	public String getAutoLabelSubjectDelimiter() 
	{
		AutoLabelConfigBean config = fConfiguration.getAutoLabelConfig();
		String ret = null;
		if ( config != null )
		{
			ret = config.getDelimiter();
		}
		return ret;
	}

	
	@Override
	public boolean isCanCreateLabels() 
	{
		
		AutoLabelConfigBean config = fConfiguration.getAutoLabelConfig();
		
		boolean isUse = false;
		
		if ( config != null )
		{
			isUse = config.isCanCreateLabels();
		}		
		
		return isUse;
	}


	@Override
	public int getCustomEventOnCreate() 
	{
		return fConfiguration.getCustomEventOnCreate();
	}

	/**
	 * False when the colon suffix processor has no configuration.
	 */
	@Override
	public boolean isColonSuffixMultilineDisabled()
	{
    	boolean ret = false;
    	ColonSuffixFPBean config = fConfiguration.getColonSuffixConfiguration();
    	if ( config != null )
    	{
    		ret = config.isMultilineDisabled();
    	}
    	
    	return ret;
	}
	


	
	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#isAddAttachImgLinks()
	 */
	@Override
	public boolean isAddAttachImgLinks() 
	{
		return fConfiguration.isAddAttachImgLinks();
	}



	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#isAddAttachFileLinks()
	 */
	@Override
	public boolean isAddAttachFileLinks() 
	{
		return fConfiguration.isAddAttachFileLinks();
	}



	public String getEmailSentDateCF() 
	{
		return fConfiguration.getEmailSentDateCF();
	}



	@Override
	public boolean isAllowAnonymousCommenting() 
	{
		return fConfiguration.isAllowAnonymousCommenting();
	}



    /**
     * Gets the x-spam handling action that should be carried out on the message
     * <p>
     * We look in up the match chain using Script Rule and Domain Rule 
     * as an example of the look up used here.
     * 
     * @return null if not found
     */
	@Override
	public SpamHandling getXspamFlagHandling() 
	{
		SpamHandling ret = null;
		String ruleAction = null;
		
		if ( fMatchingScriptRule != null )
		{
			ruleAction = fMatchingScriptRule.getEmailConfig().getxSpamFlagAction();
		}
		else if ( fMatchingDomainRule != null )
		{
			ruleAction = fMatchingDomainRule.getEmailConfig().getxSpamFlagAction();
		}
		else if ( fMatchingGroupRule != null )
		{
			ruleAction = fMatchingGroupRule.getEmailConfig().getxSpamFlagAction();
		}
		else if ( fMatchingKeywordRule != null )
		{
			ruleAction = fMatchingKeywordRule.getEmailConfig().getxSpamFlagAction();
		}
		
		
		if ( ruleAction != null )
		{
			ret = SpamHandling.valueOf(ruleAction);
		}
		
		if ( ret == null )
		{
			if ( fMatchingParentMapping != null )
			{
				String parentAction = fMatchingParentMapping.getEmailConfig().getxSpamFlagAction();
				if ( parentAction != null )
				{
					ret = SpamHandling.valueOf(parentAction);
				}
			}
		}
		
		if ( ret == null )
		{
			// Dereferences getDefaultMapping without a check, so the profile needs a default
			// mapping for this level.
			String defAction = getDefaultMapping().getEmailConfig().getxSpamFlagAction();
			if ( defAction != null )
			{
				ret = SpamHandling.valueOf(defAction);
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Collects the header names from the forward, drop and dropAndExit lists, each resolved along
	 * the rule chain. Each entry is trimmed and cut at the first colon, and duplicates are removed
	 * in first-seen order. Example: forward "X-A:1, X-B" and drop "X-A:2" give [X-A, X-B].
	 */
	@Override
	public Set<String> getCustomMessageFilterHeaders () 
	{
		Set<String> set = new LinkedHashSet<>();
		
		Set<String> resultHeaders = set;
		
		List<String> allHeaders = new ArrayList<>();	
		allHeaders.add(getForwardActionCustomHeaders());
		allHeaders.add(getDropActionCustomHeaders());
		allHeaders.add(getDropGroupActionCustomHeaders());

		for(String actionHeader : allHeaders) 
		{
			if(StringUtils.isNotEmpty(actionHeader)) 
			{
				String headers[] = actionHeader.split(",");
				for (String fullHeader : headers) 
				{
					// With no colon, substringBefore returns the whole trimmed entry, so a bare
					// "X-B" counts as a header name.
					String header = StringUtils.substringBefore(fullHeader.trim() , HEADER_SEPARATOR );	
					if(StringUtils.isNotEmpty(header))
					{
						resultHeaders.add(header);
					}

				}
			}
		}

		return resultHeaders;
	}

	/**
	 * Same chain as the fingerprint lookup, but each level is tested with isEmpty, so an empty
	 * string falls through to the next level just as null does. The default mapping is read
	 * without a null check.
	 */
	private String getForwardActionCustomHeaders() 
	{
		String forwardActionCustomHeaders = null;
		
		if(fMatchingDomainRule != null) 
		{
			forwardActionCustomHeaders  = fMatchingDomainRule.getEmailConfig().getForwardActionCustomHeaders();
		} 
        else if (fMatchingGroupRule != null)
        {
        	forwardActionCustomHeaders = fMatchingGroupRule.getEmailConfig().getForwardActionCustomHeaders();
        }
        else if (fMatchingKeywordRule != null)
        {
        	forwardActionCustomHeaders = fMatchingKeywordRule.getEmailConfig().getForwardActionCustomHeaders();
        }		
        else  if (fMatchingScriptRule != null)
        {
        	forwardActionCustomHeaders = fMatchingScriptRule.getEmailConfig().getForwardActionCustomHeaders();
        }

        if(StringUtils.isEmpty(forwardActionCustomHeaders))
        {
        	if(fMatchingParentMapping != null)
			{
				forwardActionCustomHeaders  = fMatchingParentMapping.getEmailConfig().getForwardActionCustomHeaders();
			}           
        }

        if(StringUtils.isEmpty(forwardActionCustomHeaders))
        {
        	forwardActionCustomHeaders = getDefaultMapping().getEmailConfig().getForwardActionCustomHeaders();
        }
        
		return forwardActionCustomHeaders;
	}

	/**
	 * Drop list resolved along the same chain with the same empty-string fall-through as the
	 * forward list.
	 */
	private String getDropActionCustomHeaders() 
	{
		String dropActionCustomHeaders = null;

        if (fMatchingDomainRule != null)
        {
        	dropActionCustomHeaders  = fMatchingDomainRule.getEmailConfig().getDropActionCustomHeaders();
        }
        else if (fMatchingGroupRule != null)
        {
        	dropActionCustomHeaders = fMatchingGroupRule.getEmailConfig().getDropActionCustomHeaders();
        }
        else if (fMatchingKeywordRule != null)
        {
        	dropActionCustomHeaders = fMatchingKeywordRule.getEmailConfig().getDropActionCustomHeaders();
        }
        else if (fMatchingScriptRule != null)
        {
        	dropActionCustomHeaders = fMatchingScriptRule.getEmailConfig().getDropActionCustomHeaders();
        }

        if(StringUtils.isEmpty(dropActionCustomHeaders))
        {
        	if (fMatchingParentMapping != null)
			{
				dropActionCustomHeaders  = fMatchingParentMapping.getEmailConfig().getDropActionCustomHeaders();
			}	
        }

		if(StringUtils.isEmpty(dropActionCustomHeaders))
        {
			dropActionCustomHeaders = getDefaultMapping().getEmailConfig().getDropActionCustomHeaders();
        }

		return dropActionCustomHeaders;
	}

	/**
	 * dropAndExit list, read from getDropGroupActionHeaders at each level and resolved like the
	 * forward list.
	 */
	private String getDropGroupActionCustomHeaders() 
	{
		String dropGroupActionCustomHeaders = null;

		if (fMatchingDomainRule != null)
        {
        	dropGroupActionCustomHeaders  = fMatchingDomainRule.getEmailConfig().getDropGroupActionHeaders();
        }
        else if (fMatchingGroupRule != null)
        {
        	dropGroupActionCustomHeaders = fMatchingGroupRule.getEmailConfig().getDropGroupActionHeaders();
        }
        else if (fMatchingKeywordRule != null)
        {
        	dropGroupActionCustomHeaders = fMatchingKeywordRule.getEmailConfig().getDropGroupActionHeaders();
        }
        else if (fMatchingScriptRule != null)
        {
        	dropGroupActionCustomHeaders = fMatchingScriptRule.getEmailConfig().getDropGroupActionHeaders();  
        }

        if(StringUtils.isEmpty(dropGroupActionCustomHeaders))
        {
        	if (fMatchingParentMapping != null)
        	{
        		dropGroupActionCustomHeaders  = fMatchingParentMapping.getEmailConfig().getDropGroupActionHeaders();
        	}
        }

		if(StringUtils.isEmpty(dropGroupActionCustomHeaders))
        {
			dropGroupActionCustomHeaders = getDefaultMapping().getEmailConfig().getDropGroupActionHeaders();
        }

		return dropGroupActionCustomHeaders;
	}


	/**
	 * Tries the three resolved lists, keyed forward, drop and dropAndExit, and returns the key of
	 * the first list with an entry matching the header. It then swaps in the
	 * MessageFilterActionValue name that equals the key ignoring case; a key with no such constant
	 * is returned as it is. Because the keys sit in a HashMap, the order in which the lists are
	 * tried follows hashing, not the order of the put calls.
	 */
	@Override
	public String getCustomActionFromConfig(String filterHeader,String filterHeaderValue) 
	{
		String action = null;

		Map<String,String> allHeaders = new HashMap<>();	
		allHeaders.put("forward",getForwardActionCustomHeaders());
		allHeaders.put("drop",getDropActionCustomHeaders());
		allHeaders.put("dropAndExit",getDropGroupActionCustomHeaders());

		for(Map.Entry<String, String> actionHeader : allHeaders.entrySet()) 
		{
			if(StringUtils.isNotEmpty(actionHeader.getValue())) 
			{
				// Entries are split on commas here and trimmed inside getAction, so spaces around
				// commas and colons do not matter for matching.
				String headers[] = actionHeader.getValue().split(",");
				action = getAction(actionHeader , headers , filterHeader, filterHeaderValue);
				if(action != null) 
				{
					break;
				}
			}
		}	

		if(action != null) 
		{
			for ( MessageFilterActionValue realVal : MessageFilterActionValue.values()) 
			{
				if (realVal.getName().equalsIgnoreCase(action)) 
				{
					action = realVal.getName();
					break;
				}
			}
		}

		return action;
	}

	/**
	 * For an entry "Header:Value", both parts must be non-empty and both must equal the arguments,
	 * ignoring case. An entry with no value part, such as "Header" or "Header:", is compared
	 * against filterHeader only, so any value matches. Only the first matching entry counts.
	 */
	private String getAction(Map.Entry<String, String> actionHeader, String[] headers, String filterHeader,String filterHeaderValue)
	{
		String action = null;
		for (String fullHeader : headers) 
		{
			// Trimming happens after the cut, so "X-Prio : high" gives header "X-Prio" and value
			// "high".
			String header = StringUtils.substringBefore(fullHeader, HEADER_SEPARATOR).trim();
			String headerValue = StringUtils.substringAfter(fullHeader , HEADER_SEPARATOR ).trim();

			if(StringUtils.isNotEmpty(header) && StringUtils.isNotEmpty(headerValue))
			{
				if(header.equalsIgnoreCase(filterHeader) && headerValue.equalsIgnoreCase(filterHeaderValue)) 
				{
					action = actionHeader.getKey();
					break;
				}
			}
			else if(StringUtils.isNotEmpty(header) && header.equalsIgnoreCase(filterHeader) )
			{		
				action = actionHeader.getKey();
				break;
			}			
		}

		return action;
	}


	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getNonCatchmailMatchAction()
	 */
	@Override
	public String getNonCatchmailMatchAction() 
	{
		return fConfiguration.getNonCatchmailMatchAction();
	}



	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getNoIssOnCommentAction()
	 */
	@Override
	public String getNoIssOnCommentAction() 
	{
		String ret =  fConfiguration.getNoIssOnCommentAction();
		if ( ret == null )
		{
			// safety net when not set
			ret = NoIssueDuringCommentOnlyModeHandling.drop.name();
		}
		return ret;
	}



	@Override
	public boolean isNormaliseNewlines() {
		return fConfiguration.isNormaliseNewlines();
	}



	/**
	 * An unset condition means onCreateAndComment. A stored name that is not a constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	@Override
	public AttachEmailToIssueCondition getAddEmailToIssueCond() 
	{
		AttachEmailToIssueCondition ret = null;
		String condition = fConfiguration.getAddEmailToIssueCond();
		if ( condition != null )
		{
			ret = AttachEmailToIssueCondition.valueOf(condition);
			if ( ret == null )
			{
				ret =AttachEmailToIssueCondition.onCreateAndComment;
			}
			
		}
		else
		{
			ret = AttachEmailToIssueCondition.onCreateAndComment;
		}
		return ret;
	}

	@Override
	public boolean isThreadCheckDisabled() 
	{
		return fConfiguration.isThreadCheckDisabled();
	}



	@Override
	public boolean isMergeResentMessages() 
	{
		return fConfiguration.isMergeResentMessages();
	}


	
	/**
	 * Unset means no limit type, none. A stored name that is not a constant makes valueOf throw.
	 */
	@Override
	public ThreadMatchLimitType getThreadMatchLimit()
	{
		ThreadMatchLimitType val = null;
		if ( fConfiguration.getThreadMatchLimit() != null)
		{
			val = ThreadMatchLimitType.valueOf(fConfiguration.getThreadMatchLimit());
		}
		else
		{
			val = ThreadMatchLimitType.none;
		}
		return val;
	}

	@Override
	public boolean isThreadMatchRejectEnforced() 
	{
		
		
		return fConfiguration.isThreadMatchRejectEnforced();
	}

	
	/**
	 * Maps the configured resolution names to the instance's resolution names, ignoring case, so
	 * the result uses the instance's spelling. Unset gives an empty array, while a list with no
	 * known names gives null, so callers see two different empty answers.
	 */
	@Override
	public String[] getThreadMatchNotWithResolutions()
	{
		String ret[] = null;
		if ( fConfiguration.getThreadMatchNotWithResolutions() != null )
		{
			
			List<String> matched = new ArrayList<>();
			
			ConstantsManager cm = ComponentAccessor.getConstantsManager();
			
			Collection<Resolution> allResolutions = cm.getResolutions();
			// The parts are not trimmed, so "Done, Duplicate" compares " Duplicate" with its
			// leading space and does not match a resolution named Duplicate.
			String notWithResolutions[] = fConfiguration.getThreadMatchNotWithResolutions().split(",");
			
			for ( int i=0; i<notWithResolutions.length; i++)
			{
				for ( Iterator<Resolution> iterator = allResolutions.iterator(); iterator.hasNext(); ) 
				{
					Resolution aResolution = iterator.next();
					if ( aResolution.getName().equalsIgnoreCase(notWithResolutions[i]))
					{
						matched.add(aResolution.getName());
					}
				}
			}
			
			if ( ! matched.isEmpty() )
			{
				ret = new String[matched.size()];
				matched.toArray(ret);
			}
		}
		else
		{
			ret = new String[0];
		}
		return ret;
	}


	@Override
	public String getThreadMatchJql() 
	{
		return fConfiguration.getThreadMatchJqlQuery();
	}

	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getAutoJoinGroupCond()
	 */
	@Override
	public UserAutoJoinGroupCondition getAutoJoinGroupCond() {
		UserAutoJoinGroupCondition ret = null;
		String condition = fConfiguration.getAutoJoinGroupCond();
		if ( condition != null )
		{
			ret = UserAutoJoinGroupCondition.valueOf(condition);
			if ( ret == null )
			{
				ret =UserAutoJoinGroupCondition.onUserCreation;
			}
		}
		else
		{
			ret = UserAutoJoinGroupCondition.onUserCreation;
		}
		return ret;
	}



	/**
	 * Only the domain and script rules are consulted, then the parent mapping, then the default
	 * mapping; an empty condition falls through like null. The result is true only when the
	 * resolved condition equals include, ignoring case, and false otherwise or when nothing is
	 * set.
	 */
	@Override
	public boolean isAutoJoinNewUsersGroup() {
		
		boolean ret = false;
		String condition = null;
		
		if ( fMatchingDomainRule != null )
		{
			condition = fMatchingDomainRule.getAutoJoinNewUserGroupsCondition();
		}
		else if ( fMatchingScriptRule != null )
		{
			condition = fMatchingScriptRule.getAutoJoinNewUserGroupsCondition();
		}
		
		if ( condition == null || condition.isEmpty() )
		{
			if ( fMatchingParentMapping != null )
			{
				condition = fMatchingParentMapping.getAutoJoinNewUserGroupsCondition();
			}
		}			
		
		if ( condition == null || condition.isEmpty() )
		{
			// Unlike the other chain lookups, this one allows a missing default mapping and then
			// leaves the result false.
			if ( getDefaultMapping() != null )
			{
				condition = getDefaultMapping().getAutoJoinNewUserGroupsCondition();
			}
		}	
		
		if ( condition != null )
		{
			ret = condition.equalsIgnoreCase(ProjectMappingAutoJoinNewUsers.include.name());
		}				
		return ret;
	}



	/**
	 * Defaults to none when unset. The table and paragraph handlers below default to
	 * beforeAndAfter instead.
	 */
	@Override
	public HtmlNewlineOption getHtmlDivTagHandling() 
	{
		HtmlNewlineOption ret = HtmlNewlineOption.none;
		
		String str = fConfiguration.getHtmlDivTagHandling();
		if ( str != null )
		{
			ret = HtmlNewlineOption.valueOf(str);
		}
		
		return ret;
	}



	@Override
	public HtmlNewlineOption getHtmlSpanTagHandling() 
	{
		HtmlNewlineOption ret = HtmlNewlineOption.none;
		
		String str = fConfiguration.getHtmlSpanTagHandling();
		if ( str != null )
		{
			ret = HtmlNewlineOption.valueOf(str);
		}
		
		return ret;
	}



	@Override
	public HtmlTableRendering getHtmlTableRendering() 
	{
		HtmlTableRendering ret = HtmlTableRendering.none;
		String str = fConfiguration.getHtmlTableRendering();
		if ( str != null )
		{
			ret = HtmlTableRendering.valueOf(str);
		}
		return ret;
	}



	@Override
	public HtmlTextColourHandling getHtmlTextColourHandling() 
	{
		HtmlTextColourHandling ret = HtmlTextColourHandling.none;
		String str = fConfiguration.getHtmlTextColourHandling();
		if ( str != null )
		{
			ret = HtmlTextColourHandling.valueOf(str);
		}
		return ret;
		
	}



	@Override
	public boolean isEnableGenericThirdPartyCFHandling() 
	{
		
		return fConfiguration.isThrdPtyCfGenHndl();
	}



	@Override
	public OnCommentEventBehaviour getOnCommentEventBehaviour() 
	{
		OnCommentEventBehaviour ret = OnCommentEventBehaviour.alwaysFireComment;
		
		String val = fConfiguration.getOnCommentEventBehaviour();
		if ( val != null )
		{
			ret = OnCommentEventBehaviour.valueOf(val);
		}
		return ret;
	}



	/**
	 * Keeps the providers whose key appears among the configured filters, compared exactly. The
	 * result follows the module factory's provider order, not the configured order. The break
	 * stops a key listed twice in the configuration from adding the same provider twice.
	 */
	@Override
	public IJEMHMessageFilterProvider[] getEnabledMessageFilters() 
	{
		List<IJEMHMessageFilterProvider> allFilters = fJemhModuleFactory.getMessageFilterProviders();
		
		List<IJEMHMessageFilterProvider> enabledFilters = new ArrayList<>();
		
		List<MsgFilterItemBean> filters = fConfiguration.getMessageFilters();
		for ( Iterator<IJEMHMessageFilterProvider> iterator = allFilters.iterator(); iterator.hasNext(); ) 
		{
			IJEMHMessageFilterProvider aFilterProvider =  iterator.next();
			for ( MsgFilterItemBean aFilter : filters)
			{
				String key = aFilter.getKey();
				if ( aFilterProvider.getKey().equals(key))
				{
					enabledFilters.add(aFilterProvider);
					break;
				}
			}
		}
		IJEMHMessageFilterProvider ret[] = new IJEMHMessageFilterProvider[enabledFilters.size()];
		enabledFilters.toArray(ret);
		return ret;
	}

	@Override
	public HtmlNewlineOption getHtmlTableTagHandling() 
	{
		String tagHandling = fConfiguration.getHtmlTableTagHandling();
		// Tables default to beforeAndAfter when unset, unlike most of the newline options here.
		HtmlNewlineOption ret = HtmlNewlineOption.beforeAndAfter;
		if ( tagHandling != null )
		{
			ret = HtmlNewlineOption.valueOf(tagHandling);
		}
		
		return ret;
	}



	@Override
	public HtmlNewlineOption getHtmlImgTagHandling() 
	{
		String tagHandling = fConfiguration.getHtmlImgTagHandling();
		HtmlNewlineOption ret = HtmlNewlineOption.none;
		if ( tagHandling != null )
		{
			ret = HtmlNewlineOption.valueOf(tagHandling);
		}
		
		return ret;
	}
	


	@Override
	public HtmlNewlineOption getHtmlParaTagHandling() 
	{
		String tagHandling = fConfiguration.getHtmlParaTagHandling();
		HtmlNewlineOption ret = HtmlNewlineOption.beforeAndAfter;
		if ( tagHandling != null )
		{
			ret = HtmlNewlineOption.valueOf(tagHandling);
		}
		
		return ret;
	}

	@Override
	public HtmlNewlineWikiBreakOption getHtmlBreakTagHandling() 
	{
		String tagHandling = fConfiguration.getHtmlBreakTagHandling();
		HtmlNewlineWikiBreakOption ret = HtmlNewlineWikiBreakOption.none;
		if ( tagHandling != null )
		{
			ret = HtmlNewlineWikiBreakOption.valueOf(tagHandling);
		}
		
		return ret;
	}


	@Override
	public HtmlHeadingLevel getHtmlHeadingEnabledLevel() 
	{
		String levelStr = fConfiguration.getHtmlHeadingEnabledLevel();
		HtmlHeadingLevel level = HtmlHeadingLevel.none; 
		if ( levelStr != null )
		{
			level = HtmlHeadingLevel.valueOf ( levelStr);
		}
		return level;
	}



	@Override
	public HtmlHrTagHandling getHtmlHrTagHandling() 
	{
		String handlingStr = fConfiguration.getHtmlHrTagHandling();
		HtmlHrTagHandling handling = HtmlHrTagHandling.none;
		
		if ( handlingStr != null )
		{
			handling = HtmlHrTagHandling.valueOf(handlingStr);
		}
		
		return handling;
	}



	@Override
	public HtmlPreTagHandling getHtmlPreTagHandling() 
	{
		String handlingStr = fConfiguration.getHtmlPreTagHandling();
		HtmlPreTagHandling handling = HtmlPreTagHandling.none;
		
		if ( handlingStr != null )
		{
			handling = HtmlPreTagHandling.valueOf(handlingStr);
		}
		
		return handling;
	}



	@Override
	public HtmlBlkQtTagHandling getHtmlBlkQtTagHandling() 
	{
		String handlingStr = fConfiguration.getHtmlBlkQtTagHandling();
		HtmlBlkQtTagHandling handling = HtmlBlkQtTagHandling.none;
		
		if ( handlingStr != null )
		{
			handling = HtmlBlkQtTagHandling.valueOf(handlingStr);
		}
		
		return handling;
	}


	@Override
	public HtmlCodeTagHandling getHtmlCodeTagHandling() 
	{
		String handlingStr = fConfiguration.getHtmlCodeTagHandling();
		HtmlCodeTagHandling handling = HtmlCodeTagHandling.none;
		
		if ( handlingStr != null )
		{
			handling = HtmlCodeTagHandling.valueOf(handlingStr);
		}
		
		return handling;
	}



	@Override
	public HtmlBoldTagHandling getHtmlBoldTagHandling() 
	{
		HtmlBoldTagHandling tag = HtmlBoldTagHandling.none;
		String val = fConfiguration.getHtmlBoldTagHandling();
		if ( val != null )
		{
			tag = HtmlBoldTagHandling.valueOf(val);
		}
		return tag;
	}


	@Override
	public HtmlItalicTagHandling getHtmlItalicTagHandling() 
	{
		HtmlItalicTagHandling tag = HtmlItalicTagHandling.none;
		String val = fConfiguration.getHtmlItalicTagHandling();
		if ( val != null )
		{
			tag = HtmlItalicTagHandling.valueOf(val);
		}
		return tag;
	}



	@Override
	public HtmlStrikeTagHandling getHtmlStrikeTagHandling() 
	{
		HtmlStrikeTagHandling tag = HtmlStrikeTagHandling.none;
		String val = fConfiguration.getHtmlStrikeTagHandling();
		if ( val != null )
		{
			tag = HtmlStrikeTagHandling.valueOf(val);
		}
		return tag;
	}


	@Override
	public HtmlUnderlineTagHandling getHtmlUnderlineTagHandling() 
	{
		HtmlUnderlineTagHandling tag = HtmlUnderlineTagHandling.none;
		String val = fConfiguration.getHtmlUnderlineTagHandling();
		if ( val != null )
		{
			tag = HtmlUnderlineTagHandling.valueOf(val);
		}
		return tag;

	}


	@Override
	public HtmlOrderedListTagHandling getHtmlOrderedListTagHandling() 
	{
		HtmlOrderedListTagHandling tag = HtmlOrderedListTagHandling.none;
		String val = fConfiguration.getHtmlOlTagHandling();
		if ( val != null )
		{
			tag = HtmlOrderedListTagHandling.valueOf(val);
		}
		return tag;
	}


	@Override
	public HtmlUnorderedListTagHandling getHtmlUnorderedListTagHandling() 
	{
		HtmlUnorderedListTagHandling tag = HtmlUnorderedListTagHandling.none;
		String val = fConfiguration.getHtmlUlTagHandling();
		if ( val != null )
		{
			tag = HtmlUnorderedListTagHandling.valueOf(val);
		}
		return tag;		
	}



	@Override
	public HtmlSupTagHandling getHtmlSupTagHandling() 
	{
		HtmlSupTagHandling tag = HtmlSupTagHandling.none;
		String val = fConfiguration.getHtmlSupTagHandling();
		if ( val != null )
		{
			tag = HtmlSupTagHandling.valueOf(val);
		}
		return tag;
	}



	@Override
	public HtmlEmTagHandling getHtmlEmTagHandling() 
	{
		String configured = fConfiguration.getHtmlEmTagHandling();
		if ( configured != null)
		{
			return HtmlEmTagHandling.valueOf(configured);
		}
		return HtmlEmTagHandling.none;
	}



	@Override
	public HtmlCiteTagHandling getHtmlCiteTagHandling() 
	{
		String configured = fConfiguration.getHtmlCiteTagHandling();
		if ( configured != null)
		{
			return HtmlCiteTagHandling.valueOf(configured);
		}
		return HtmlCiteTagHandling.none;
	}



	@Override
	public HtmlSubTagHandling getHtmlSubTagHandling() 
	{
		HtmlSubTagHandling tag =  HtmlSubTagHandling.none;
		String val = fConfiguration.getHtmlSubTagHandling();
		if ( val != null )
		{
			tag = HtmlSubTagHandling.valueOf(val);
		}
		return tag;
	}
	

	/**
	 * Unset means drop.
	 */
	@Override
	public BlacklistOutcomeHandling getBlacklistOutcomeHandling() 
	{
		String handlingStr = fConfiguration.getBlacklistHandling();
		BlacklistOutcomeHandling handling = BlacklistOutcomeHandling.drop;
		if ( handlingStr != null )
		{
			handling = BlacklistOutcomeHandling.valueOf(handlingStr);
		}
		return handling;
	}
	

	
	
	/**
	 * Unlike split, there is no blank check: an empty string gives one empty directive, and null
	 * gives null. The two directive getters below behave the same way.
	 */
	@Override
	public String[] getWhitelistDirectives() 
	{
		String data[] = null;
		String whitelistDirectives = fConfiguration.getWhitelistDirectives();
		if ( whitelistDirectives != null)
		{
			data = whitelistDirectives.split(",");
			for ( int i=0; i< data.length; i++)
			{
				data[i] = data[i].trim();
			}
		}
		
		return data;
	}
	
	@Override
	public String[] getBlacklistDirectives() 
	{
		String data[] = null;
		String blacklistDirectives = fConfiguration.getBlacklistDirectives();
		if ( blacklistDirectives != null)
		{
			data = blacklistDirectives.split(",");
			for ( int i=0; i< data.length; i++)
			{
				data[i] = data[i].trim();
			}
		}
		
		return data;
	}

	@Override
	public String[] getDirectiveGroups() 
	{
		String data[] = null;
		String blacklistGroups = fConfiguration.getDirectiveGroups();
		if ( blacklistGroups != null)
		{
			data = blacklistGroups.split(",");
			for ( int i=0; i< data.length; i++)
			{
				data[i] = data[i].trim();
			}
		}
		return data;
	}

	@Override
	public boolean isUseReprocessedMessage() 
	{
		return fConfiguration.isUseReprocessedMessage();
	}

	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#isTreatUnprivilegedAsNonJira()
	 */
	@Override
	public boolean isTreatUnprivilegedAsNonJira() 
	{
		return fConfiguration.isTreatUnprivilegedAsNonJira();
	}
	

	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getUnprivReporterAction()
	 */
	@Override
	public String getUnprivReporterAction() 
	{
		return fConfiguration.getUnprivReporterAction();
	}

	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getUnprivReporterCondition()
	 */
	@Override
	public String getUnprivReporterCondition() 
	{
		return fConfiguration.getUnprivReporterCondition();
	}

	/**
	 * Starts from the task's default fields and overwrites the value of each field named by a
	 * property of the profile entry with the same task key. The values are set on the list that
	 * getDefaultConfig returned. Properties naming no default field are ignored, and only the
	 * first entry with the task's key is used.
	 */
	@Override
	public List<ConfigField> getPreProcTaskConfig(IJEMHMailHeaderPreProcTask aPreProcTask) 
	{
		
		List<ConfigField> config = aPreProcTask.getDefaultConfig();
		
		/* Check if the user has over-ridden parts of the default configuration 
		 * for the per the configuration...
		 */
		List<PreProcTaskItemBean> taskEntities = fConfiguration.getPreProcTasks();
		
		for ( PreProcTaskItemBean te : taskEntities)
		{
			/* find the task with the matching key... */
			if ( te.getKey().equals(aPreProcTask.getKey()))
			{
				List<PropertyItemBean> taskProps = te.getProperties();
				
				/* for each property replace the default with the user over-ridden value */
				if ( taskProps != null )
				{
					for ( PropertyItemBean tp : taskProps)
					{
						String tpKey = tp.getKey();
						
						for ( ConfigField configField : config)
						{
							// Names are compared exactly, and the first field with that name takes
							// the value.
							if ( configField.getName().equals( tpKey ) )
							{
								String newVal = tp.getValue();
								configField.setValue(newVal);
								break;
							}
						}
						
					}
				}
				break;
			}
				
		}
		
		return config;
	}

	
    /* (non-Javadoc)
     * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getDateFormats()
     */
	@Override
	public String[] getDateFormats() 
	{

		String dateFormats[] = null;
		String dateFormatsCsv = fConfiguration.getDateFormats();
		if ( dateFormatsCsv != null )
		{
			dateFormats = dateFormatsCsv.split(",");
			for ( int i=0; i<dateFormats.length; i++)
			{
				dateFormats[i] = dateFormats[i].trim();
			}
		}

		String retFormats[] = null;

		if ( dateFormats != null )
		{
			// Two extra slots are made: the copy fills the first n, the last slot takes the picker
			// format, and the one before it takes the locale pattern.
			retFormats = new String[dateFormats.length+2];
			System.arraycopy(dateFormats, 0, retFormats, 0, dateFormats.length);
			
			
			 /* always add the Jira date picker format... */
			retFormats[retFormats.length-1] = JIRA_DATE_PICKER_JAVA_FORMAT;

			Locale locale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
			// The SHORT date instance for the user's locale supplies the pattern, taken with
			// toPattern so it uses the non-localized pattern letters.
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, locale);
			String msg = "Adding user locale-specific date format ["+locale.toLanguageTag() +"] example date [" + sdf.format(new Date()) + "] with format [" + sdf.toPattern() +"]";
			LOG.debug(msg);
			retFormats[retFormats.length-2] = sdf.toPattern();
				
		}
		else
		{

			Locale locale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, locale);
			String msg = "Adding user locale-specific date format ["+locale.toLanguageTag() +"] example date [" + sdf.format(new Date()) + "] with format [" + sdf.toPattern() +"]";
			LOG.debug(msg);
			retFormats = new String[] {JIRA_DATE_PICKER_JAVA_FORMAT, sdf.toPattern()};
		}

		return retFormats;
	}
	
	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getDateTimeFormats()
	 */
	@Override
	public String[] getDateTimeFormats() 
	{

		String dateTimeFormats[] = null;
		String dateTimeFormatsCsv = fConfiguration.getDateTimeFormats();
		if ( dateTimeFormatsCsv != null )
		{
			dateTimeFormats = dateTimeFormatsCsv.split(",");
			for ( int i=0; i<dateTimeFormats.length; i++)
			{
				dateTimeFormats[i] = dateTimeFormats[i].trim();
			}

		}

		String retFormats[] = null;

		if ( dateTimeFormats != null )
		{
			retFormats = new String[dateTimeFormats.length+2];
			System.arraycopy(dateTimeFormats, 0, retFormats, 0, dateTimeFormats.length);
			
			 /* always add the Jira date time picker format... */
			retFormats[retFormats.length-1] = JIRA_DATE_TIME_PICKER_JAVA_FORMAT;
			
	
			
			Locale locale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, locale);
			// The log shows toLocalizedPattern, while the array receives toPattern; in some
			// locales the two spell the pattern letters differently.
			String msg = "Adding user locale-specific datetime format ["+locale.toLanguageTag() +"] example datetime [" + sdf.format(new Date()) + "] with format [" + sdf.toLocalizedPattern() +"]";
			LOG.debug(msg);
			retFormats[retFormats.length-2] = sdf.toPattern();
				


		}
		else
		{
			Locale locale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, locale);
			String msg = "Adding user locale-specific datetime format ["+locale.toLanguageTag() +"] example datetime [" + sdf.format(new Date()) + "] with format [" + sdf.toLocalizedPattern() +"]";
			LOG.debug(msg);
				
			retFormats = new String[] {JIRA_DATE_TIME_PICKER_JAVA_FORMAT, sdf.toPattern()};
		}

		
		return retFormats;
	}

	@Override
	public boolean isAutoLabelSenderDomain() 
	{
		boolean ret = false;
		AutoLabelConfigBean alc = fConfiguration.getAutoLabelConfig();
		if ( alc != null )
		{
			ret = alc.isAddSenderDomain();
		}
		return ret;
	}

	/**
	 * Null when auto labelling has no configuration; otherwise a set, empty when the list is unset
	 * or blank. Entries are trimmed and empty ones dropped, so "a.com, ,b.com" gives {a.com,
	 * b.com}. The blacklist getter below works the same way.
	 */
	@Override
	public Set<String> getWhitelistAutoLabelSenderDomains() 
	{
		Set<String> ret = null;
		AutoLabelConfigBean alc = fConfiguration.getAutoLabelConfig();
		if ( alc != null )
		{
			ret = new HashSet<>();
			
			String csv = alc.getSenderWhitelist();
			if ( csv != null && csv.trim().length()>0 )
			{
				String split[] = csv.split(",");
				for ( int i=0; i<split.length; i++)
				{
					String str = split[i].trim();
					if ( str.length() >0 )
					{
						ret.add(str);
					}
				}
			}		
		}
		return ret;
	}

	@Override
	public Set<String> getBlacklistAutoLabelSenderDomains() 
	{
		Set<String> ret = null;
		AutoLabelConfigBean alc = fConfiguration.getAutoLabelConfig();
		if ( alc != null )
		{
			ret = new HashSet<>();
			
			String csv = alc.getSenderBlacklist();
			if ( csv != null && csv.trim().length()>0 )
			{
				String split[] = csv.split(",");
				for ( int i=0; i<split.length; i++)
				{
					String str = split[i].trim();
					if ( str.length() >0 )
					{
						ret.add(str);
					}
				}
			}		
		}
		return ret;
	}

	/**
	 * Null when auto labelling has no configuration. getSenderDomainCfId returns the same value.
	 */
	public String getSenderDomainCf() 
	{
		String cf = null;
		AutoLabelConfigBean alc = fConfiguration.getAutoLabelConfig();
		if ( alc != null )
		{
			cf = alc.getSenderDomainCf();
		}
		return cf;
	}

	@Override
	public AutoLabelSenderStorage getAutoLabelSenderStorage() 
	{
		// label is used only when auto labelling has no configuration. With a configuration, its
		// storage value must be a constant name for valueOf.
		AutoLabelSenderStorage storage = AutoLabelSenderStorage.label;
		AutoLabelConfigBean alc = fConfiguration.getAutoLabelConfig();
		if ( alc != null )
		{
			storage = AutoLabelSenderStorage.valueOf(alc.getSenderDomainStorage());
		}
		return storage;
	}

	@Override
	public boolean isEscapeWikiMarkup() 
	{
		return fConfiguration.isEscapeWikiMarkup();
	}


	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getForwardSubjectPrefixes()
	 */
	@Override
	public String getForwardSubjectPrefixes() 
	{
	
		return fConfiguration.getForwardSubjectPrefixes();
	}


	@Override
	public boolean isEmbeddedAttsEnabled() 
	{
		return fConfiguration.isEmbeddedAttsEnabled();
	}



	@Override
	public OperatingMode getOperatingMode() 
	{
		// No fallback: the stored mode must be a non-null constant name, or valueOf throws.
		return OperatingMode.valueOf(fConfiguration.getOperatingMode());
	}



	@Override
	public boolean isUseXpriorityHeader() 
	{
		return fConfiguration.isUseXpriorityHeader();
	}

	/**
	 * Looks for a default whose name matches the field's name or id, ignoring case, and applies it
	 * only if its rule covers the current case: create or createAndComment when creating, comment
	 * or createAndComment otherwise. Velocity-typed values are rendered. The break leaves only the
	 * current mapping, so a later mapping's applicable match replaces an earlier value. Unlike the
	 * name-based overload, an empty value is returned as it is.
	 */
	public String getDefaultCustomFieldValue(CustomField customField , boolean isCreating , Message incomingMessage ) 
	{
		
		// Note: we could make this more efficient for the create and comment 
		// two separate checks on this one.
		String ret = null;
		String name = customField.getName();
		String id = customField.getId();

		if ( fProjectDefaults != null )
		{
			for ( ProjectMappingItemBean mapping : fProjectDefaults)
			{
				List<CustomFieldDefaultItemBean> cfDefaults = mapping.getCustomFields();
				if ( cfDefaults != null )
				{
					for ( CustomFieldDefaultItemBean aCfDefault : cfDefaults)
					{
						String cfDefaultName = aCfDefault.getName();
						String cfDefaultValue = aCfDefault.getValue();
						if ( name.equalsIgnoreCase(cfDefaultName) || id.equalsIgnoreCase(cfDefaultName))
						{
							// The apply rule must be a non-null constant name here, since valueOf
							// throws otherwise. The name-based rule check treats a null rule as
							// create instead.
							CustomFieldDefaultApplyRule rule = CustomFieldDefaultApplyRule.valueOf(aCfDefault.getApplyRule());
							if ( isCreating )
							{
								if ( rule == CustomFieldDefaultApplyRule.create || rule == CustomFieldDefaultApplyRule.createAndComment)
								{
									if ( aCfDefault.getCustomFieldValueType() != null)
									{
										CustomFieldValueTypes cfvt = CustomFieldValueTypes.valueOf(aCfDefault.getCustomFieldValueType());
										if ( cfvt == CustomFieldValueTypes.Velocity ) 
										{
											ret = renderVelocity( cfDefaultValue , incomingMessage);
										}
										else 
										{
											ret = cfDefaultValue;
										}	
									
									}
									else
									{
										ret = cfDefaultValue;
									}									
								}
							}
							else
							{
								if (rule == CustomFieldDefaultApplyRule.comment || rule == CustomFieldDefaultApplyRule.createAndComment)
								{
									if ( aCfDefault.getCustomFieldValueType() != null)
									{
										CustomFieldValueTypes cfvt = CustomFieldValueTypes.valueOf(aCfDefault.getCustomFieldValueType());
										if ( cfvt == CustomFieldValueTypes.Velocity ) 
										{
											ret = renderVelocity( cfDefaultValue , incomingMessage);
										}
										else 
										{
											ret = cfDefaultValue;
										}					
									}
									else
									{
										ret = cfDefaultValue;
									}									
								}
							}
							break;
						}
					}
				}
			}
		}
		return ret;
	}
	
	
	@Override
	public FromAddressParseOrder getFromAddressParseOrder() 
	{
		// replyToThenFrom is used when unset. The addressee match above also reads this order to
		// pick the sender.
		FromAddressParseOrder ret = FromAddressParseOrder.replyToThenFrom;
		
		if ( fConfiguration.getFromAddressParseOrder() != null )
		{
			ret = FromAddressParseOrder.valueOf(fConfiguration.getFromAddressParseOrder());
		}
		return ret;
		
	}


	/**
	 * Accepts the stored value only if it is among JSD_REQUEST_PARTICPANT_FILTER.getValues(). An
	 * unset, empty or unknown value is logged as an error and resolves to none, so an unset option
	 * also produces the error line.
	 */
	@Override
	public JSD_REQUEST_PARTICPANT_FILTER getJsdRequestParticipantFilter() 
	{
		JSD_REQUEST_PARTICPANT_FILTER ret = JSD_REQUEST_PARTICPANT_FILTER.none;
		String curr = fConfiguration.getJsdRequestParticipantFilter();
		if ( curr != null && ! curr.isEmpty() && JSD_REQUEST_PARTICPANT_FILTER.getValues().contains(curr))
		{
			ret = JSD_REQUEST_PARTICPANT_FILTER.valueOf( curr );
		}
		else
		{
			LOG.error("For Profile with ID: [" + fProfile.getProfileId() + "] Profile > Email > Request Participant Filter option was not valid resolving to [" + JSD_REQUEST_PARTICPANT_FILTER.none.name() +"]");
		}
		return ret;

	}

	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getThreadMatchRejectTemplate()
	 */
	@Override
	public Integer getThreadMatchRejectTemplate() 
	{
		return fConfiguration.getThreadMatchRejectTmplId() > 0 ? fConfiguration.getThreadMatchRejectTmplId() : -1;
	}

	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#isNotifyThreadMatchReject()
	 */
	@Override
	public boolean isNotifyThreadMatchReject() 
	{
		return fConfiguration.isNotifyThreadMatchReject();
	}





	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getThreadMatchRejectFromSrc()
	 */
	@Override
	public ThreadMatchRejectFromSource getThreadMatchRejectFromSrc() 
	{
		ThreadMatchRejectFromSource ret = ThreadMatchRejectFromSource.profileOrSystem;
		if ( fConfiguration.getThreadMatchRejectFromSrc() != null)
		{
			ret = ThreadMatchRejectFromSource.valueOf(fConfiguration.getThreadMatchRejectFromSrc());
		}
		return ret;
	}





	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getThreadRejectSenderCfId()
	 */
	@Override
	public long getThreadRejectSenderCfId() 
	{
		// A stored id is parsed with Long.valueOf and unboxed, so a non-numeric value throws
		// NumberFormatException. Unset gives -1.
		long ret;
		if ( fConfiguration.getThreadRejectSenderCfId() != null )
		{
			ret = Long.valueOf(fConfiguration.getThreadRejectSenderCfId());
		}
		else
		{
			ret = -1;
		}
		return ret;
	}





	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getDlLdapConfig()
	 */
	@Override
	public LdapDetailsDTO getDlLdapConfig() 
	{
		// Ids of zero or below mean no distribution list LDAP config and give null, as does an id
		// whose entity is gone.
		LdapDetailsDTO ldapConf = null;
		int id = fConfiguration.getDlLdapConfigId();
		if ( id >0 )
		{
			JEMHLDAPConfigEntity entity = fAos.getLdapConfigById(id);
			if (entity != null) 
			{
				ldapConf = fAos.getLdapDto(entity);
			}
		}

		return ldapConf	;
	}

	@Override
	public boolean isSenderMustHaveAcct() 
	{
		return fConfiguration.isSenderMustHaveAcct();
	}

	@Override
	public boolean isDisableAttZipWrapper() 
	{
		return fConfiguration.isDisableAttZipWrapper();
	}

	@Override
	public String getCreateEmailNameFormat() 
	{
		return fConfiguration.getCreateEmailNameFormat();
	}

	@Override
	public String getCommentEmailNameFormat() 
	{
		return fConfiguration.getCommentEmailNameFormat();
	}

	@Override
	public boolean isAddIssueEntityProps() 
	{
		return fConfiguration.isAddIssueEntityProps();
	}

	/**
	 * Returns the same stored value as getAssignJiraUsersNameToCustomField. The other CFId getters
	 * below pair up in the same way with their custom field name getters.
	 */
	@Override
	public String getJiraUserSenderCFId() 
	{
		return fConfiguration.getAssignJiraUserNameCF();
	}

	@Override
	public String getJiraUserSenderEmailAddressCFId() 
	{
		return fConfiguration.getAssignJiraUserEmailCF();
	}

	@Override
	public String getNonJiraUserSenderNameCFId() 
	{
		return fConfiguration.getAssignNonJiraUserNameCF();
	}

	@Override
	public String getNonJiraUserSenderEmailAddressCFId() 
	{
		return fConfiguration.getAssignNonJiraUserEmailCF();
	}

	@Override
	public String getCCHandlingJiraUsersCFId() 
	{
		return fConfiguration.getCCHandlingJiraUsersCF();
	}

	@Override
	public String getCCHandlingNonJiraUsersCFId() 
	{
		return fConfiguration.getCCHandlingNonJiraUsersCF();
	}

	@Override
	public String getCCEmailAddressesCFId() 
	{
		return fConfiguration.getCCEmailAddressesCF();
	}

	@Override
	public String getSenderDomainCfId() 
	{
		String id = null;
		
		AutoLabelConfigBean labelConfig = fConfiguration.getAutoLabelConfig();
		if ( labelConfig != null)
		{
			id = labelConfig.getSenderDomainCf();
		}
		
		return id;
	}

	@Override
	public String getEmailSentDateCFId() 
	{
		return fConfiguration.getEmailSentDateCF();
	}

	/**
	 * The Precedence set on the incoming email means that it is subject to 
	 * standard Filter Provider handling e.g. forward, drop etc.
	 * <p>
	 * We look in up the match chain using Script Rule and Domain Rule 
	 * as an example of the look up used here. 
	 * 
	 * @param headerValue  e.g. "Bulk"
	 * @return  The action e.g. "Drop" to handle the e-mail with
	 */
	@Override
	public String getPrecedenceFilterAction( String headerValue ) 
	{
		String action = null;
		
		if ( fMatchingDomainRule != null )
		{
			action = getPrecedenceActionFromConfig(fMatchingDomainRule.getEmailConfig(), headerValue);
		}
		else if ( fMatchingGroupRule != null )
		{
			action = getPrecedenceActionFromConfig(fMatchingGroupRule.getEmailConfig(), headerValue);
		}
		else if ( fMatchingKeywordRule != null )
		{
			action = getPrecedenceActionFromConfig(fMatchingKeywordRule.getEmailConfig(), headerValue);
		}
		else if ( fMatchingScriptRule != null )
		{
			action = getPrecedenceActionFromConfig(fMatchingScriptRule.getEmailConfig(), headerValue);
		}
		
		if ( action == null && fMatchingParentMapping != null )
		{
			action = getPrecedenceActionFromConfig ( fMatchingParentMapping.getEmailConfig(), headerValue);
		}

		if ( action == null )
		{
			action = getPrecedenceActionFromConfig ( getDefaultMapping().getEmailConfig() , headerValue); 
		}
		
		return action;
		
	}
	
	/**
	 * Looks up the header value in the level's comma-separated key/value precedence list and
	 * returns the MessageFilterActionValue name that equals the result ignoring case. A null
	 * config, a missing list or an unknown action name gives null.
	 */
	private String getPrecedenceActionFromConfig(ProjectEmailConfigBean emailConfig , String headerValue ) 
	{
		String ret = null;
		if ( emailConfig != null && emailConfig.getPrecedenceActions() != null )
		{
			final String val = EMHStringUtils.getValueFromCSVKeyValue(emailConfig.getPrecedenceActions() , headerValue );
			if ( val != null )
			{
				for ( MessageFilterActionValue realVal : MessageFilterActionValue.values())  
				{                                   
					if ( realVal.getName().equalsIgnoreCase(val)) 
					{
						ret = realVal.getName();
						break;
					}
				}			
			}
		}
		return ret;
	}



	
	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.IJEMHRuntimeConfig#getDefaultMapping()
	 */
	@Override
	public ProjectMappingItemBean getDefaultMapping()
	{
		for ( ProjectMappingItemBean mapBean : this.getProjectDefaults())
		{
			if ( mapBean.isDefault())
			{
				return mapBean;
			}
		}
		return null;
	}


	public String getJemhApiVersion() 
	{
		return fConfigHelper.getJemhApiVersion();
	}

	
	public String getJiraApiVersion() 
	{
		return fConfigHelper.getJiraApiVersion();
	}
	
	
	/**
	 * Configures the matching parent mapping which should prove
	 * useful for "inherit" setting lookups
	 */
	@Override
	public void setMatchingParent ( ProjectMappingItemBean parent ) 
	{
		fMatchingParentMapping =  parent; 
	}

	@Override
	public void setMatchingDomainRule(
			ProjectDomainMappingBean mappingRule) 
	{
		   fMatchingDomainRule = mappingRule;
	}

	@Override
	public void setMatchingGroupRule(ProjectGroupMappingBean rule) 
	{
		   fMatchingGroupRule = rule;
	}

	@Override
	public void setMatchingKeywordRule(
			ProjectKeywordMappingBean rule) 
	{
		   fMatchingKeywordRule = rule;
	}

	@Override
	public void setMatchingScriptRule(
			ProjectScriptMappingBean rule) 
	{
		   fMatchingScriptRule = rule;
	}

	/**
	 * The parent mapping is checked first; otherwise the project key comes from the parent mapping
	 * of the first non-null rule, in domain, group, keyword, script order. With nothing matched,
	 * the result is null.
	 */
	@Override
	public String getMappedProjectKey() 
	{
		String ret = null;
		if ( fMatchingParentMapping != null )
		{
			ret = fMatchingParentMapping.getProjectKey();
		}
		else if ( fMatchingDomainRule != null )
		{
			ret = fMatchingDomainRule.getParentMapping().getProjectKey();
		}
		else if ( fMatchingGroupRule != null )
		{
			ret = fMatchingGroupRule.getParentMapping().getProjectKey();
		}
		else if ( fMatchingKeywordRule != null )
		{
			ret = fMatchingKeywordRule.getParentMapping().getProjectKey();
		}
		else if ( fMatchingScriptRule != null )
		{
			ret = fMatchingScriptRule.getParentMapping().getProjectKey();
		}
		return ret;
	}

	@Override
	public IJEMHMessageMetaData getMessageMetaData()
	{
		return fMetaData;
	}

	/**
	 * Uses the parent mapping's value, then the default mapping's, then PRIVATE. A stored name
	 * that is not a constant makes valueOf throw. getCollabCommentVisibility below follows the
	 * same steps with the collaborator setting.
	 */
	@Override
	public JsdCommentVisibilityType getAgentCommentVisibility() {
		JsdCommentVisibilityType commentVisibility;
        if(fMatchingParentMapping != null && fMatchingParentMapping.getJsdAgentCommentVisibility() != null) {
            commentVisibility =  JsdCommentVisibilityType.valueOf(fMatchingParentMapping.getJsdAgentCommentVisibility());
        } else {
            ProjectMappingItemBean defaultMapping = this.getDefaultMapping() ;
            if(defaultMapping != null && defaultMapping.getJsdAgentCommentVisibility() != null) {
                commentVisibility =  JsdCommentVisibilityType.valueOf(defaultMapping.getJsdAgentCommentVisibility());
            } else {
                commentVisibility = JsdCommentVisibilityType.PRIVATE;
            }
        }
		return commentVisibility;
	}

	@Override
	public JsdCommentVisibilityType getCollabCommentVisibility() {
		JsdCommentVisibilityType commentVisibility;
        if(fMatchingParentMapping != null && fMatchingParentMapping.getJsdCollabCommentVisibility() != null) {
            commentVisibility =  JsdCommentVisibilityType.valueOf(fMatchingParentMapping.getJsdCollabCommentVisibility());
        } else {
            ProjectMappingItemBean defaultMapping = this.getDefaultMapping() ;
            if(defaultMapping != null && defaultMapping.getJsdCollabCommentVisibility() != null) {
                commentVisibility =  JsdCommentVisibilityType.valueOf(defaultMapping.getJsdCollabCommentVisibility());
            } else {
                commentVisibility = JsdCommentVisibilityType.PRIVATE;
            }
        }
		return commentVisibility;
	}


    //Jsd External Comments
	@Override
	public boolean isJsdExternalCommentsEnabled() {
		return fConfiguration.isJsdExternalCommentsEnabled();
	}

	//Jsd Org Member as Req Participant
	@Override
	public boolean isAddOrgMemberAsReqPart() {
		return fConfiguration.isAddOrgMemberAsReqPart();
	}
	
	@Override
	public int getProcessingThrottle() {
		return fConfiguration.getProcessingThrottle();
	}

	/**
	 * Reads from the metadata built by initWith, so it needs initWith to have run and clearMessage
	 * not to have been called since.
	 */
	public Message getPostProcessedMessage() {
		return fMetaData.getPostProcessedMessage();
	}

}
