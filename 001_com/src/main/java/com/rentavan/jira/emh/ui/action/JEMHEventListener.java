/*
 * Backs the administration screens for the notification listener: global settings, user event
 * templates, and project mappings that notify Jira users, non-Jira addresses or pluggable
 * transports with per-event template sets. Request values reach the setters first, which turn
 * checkbox text into booleans and store strings, mostly through getNulled. A do-method then
 * validates the fields and writes the stored configuration or mapping entities. It either
 * redirects and returns null, or returns "success" with fIsEdit and fSection set so the form shows
 * again with errors. Template choices arrive as event-to-template-set maps and are merged into
 * stored mappings by a delete pass, then an update-or-create pass.
 */
package com.rentavan.jira.emh.ui.action;

import static com.atlassian.jira.security.request.RequestMethod.GET;
import static com.atlassian.jira.security.request.RequestMethod.POST;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.export.beans.NotificationConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.NotificationProjectMappingBean;
import com.rentavan.jira.emh.api.export.beans.NotificationTransportConfigBean;
import com.rentavan.jira.emh.api.export.beans.NotificationTransportMappingBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetMappingBean;
import com.rentavan.jira.emh.api.export.beans.UserEventConfigBean;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;
import com.rentavan.jira.emh.engine.support.EMHCustomFieldHelper;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.JiraSystemEmailTemplateUtil;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.engine.support.ProjectMappingHelper;
import com.rentavan.jira.emh.engine.support.tmpl.TemplateMapping;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHPooledJobRunner;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.service.cache.IJEMHCachedNotifHistEnablement;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnJsdProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnNonJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnTransportEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnTransportTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHSorter;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUserEventConfigEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIDirectiveSetBean;
import com.rentavan.jira.emh.ui.ao.bean.UITemplateSetBean;
import com.rentavan.jira.emh.ui.ao.export.NotificationConfigExporter;
import com.midalor.jemh.transport.sms.listener.JEMHSMSTransportProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * This is the main listener setup area
 */
@SupportedMethods({GET, POST})
@WebSudoRequired
public class JEMHEventListener extends JEMHTab
{
	private final static Logger LOG = Logger.getLogger(JEMHEventListener.class);
	private final transient ApplicationAuthorizationService fApplicationAuthorization;
	private transient IJEMHActiveObjectService fAo;
	private transient JiraDataAccessor fJiraDataAccessor;
	private transient IJEMHTemplateManager fTemplateManager;

	private transient JiraStaticAccessor fJiraAccessor;
	private transient JEMHModuleFactory fModuleFactory;
	private transient CustomFieldManager fCustomFieldManager;
	// Loaded by getProjectRegexpMatchCount on its first call with a non-blank expression, then
	// reused by every later call on this instance, so projects created afterwards are not counted
	// by this instance.
	private transient List<Project> allProjects;
	private transient IJEMHCacheManager fJemhCacheManager;
	private transient JiraSystemEmailTemplateUtil fEmailMappingUtil = new JiraSystemEmailTemplateUtil();
	private transient ProjectMappingHelper fProjectMappingHelper = new ProjectMappingHelper();
	private transient JEMHSorter fJEMHSorter = new JEMHSorter();
	// Event id to template set id, parsed by setIssueEventTemplateSetSelect from values such as
	// "1_5". It stays null when no such values were posted, and the update*MappedTemplates methods
	// then leave stored template mappings as they are. A template set id of 0 marks the event as
	// deselected.
	private transient Map<Integer, Integer> fIssueEventTemplateSelect;
	// Same shape as fIssueEventTemplateSelect but for the service desk template list;
	// updateJiraMappedTemplates does nothing unless both maps were posted.
	private transient Map<Integer, Integer> fJsdIssueEventTemplateSelect;
	// Available transports, added by other plugins implementing the transport interface
	private transient List<IJEMHTransportProvider> fTransports;
	// Shut down by doUpdateConfig whenever the saved configuration has queueing turned off.
	private transient IJEMHPooledJobRunner fJobRunner;
	
	
	// Constants
	private String SECTION_PROJ_MAP = "project-mapping";
	
	// Form Fields
	private boolean fIsEdit;
	// Section the view renders, read through getSection: "default" unless an action switches it to
	// "user-event", "transport-project-mapping" or the project mapping section.
	private String fSection = "default";
	// Zero makes doUpdateProjectMapping create a new mapping; a positive id selects the stored
	// mapping to update, edit or delete.
	private int fProjectMappingId = 0;
	// Saved by doUpdateConfig as the configuration-wide non-Jira user custom field, separate from
	// fNonJiraUserCF, which belongs to one project mapping.
	private String fFallbackNonJiraUserCF;
	private boolean fListenerEnabled;
	// Comma separated project keys or regular expressions; doUpdateProjectMapping rejects null,
	// because a mapping needs at least one matched project.
	private String fProjectKeys = null;
	// Uppercased by its setter; projects it matches are removed from those matched by fProjectKeys
	// before the mapping is accepted.
	private String fBlacklistProjectKeys = null;
	private String fNonJiraUserCF = null;
	// Kept as posted by setFormat, with no nulling, and stored on non-Jira and transport mappings.
	private String fFormat = "text";
	private boolean fAssertSecurity;
	private boolean fIsJiraMapping;
	// Stays 0 when setNotificationSchemeId receives text that is not an integer;
	// getNotificationScheme treats ids of 0 or below as no scheme.
	private int fNotificationSchemeId = 0;
	private boolean fIsStoreHistory;
	private String fGroupRestriction;
	private String fGroupRestrictionCond;
	private boolean fIncludeAttachments;
	// Both attachment size limits are written only for non-Jira mappings and stay 0 when nothing
	// was posted.
	private int fInclAttMaxSize = 0;
	private int fInclAttMaxTotalSize = 0;
	private String fDisabledDomains;
	private boolean fFilterSender;
	
	// Maximum number of notification scheme entity events, and the action to take when it is exceeded
	private int fMaxNotificationSchemeEntityEvents = 0;
	private String fMaxNotificationSchemeEntityAction;
	// Optional value (-1 = do nothing), that specifies an email template to send to a user, if an event exceeds the max number of events threshold
	private int fMaxNotificationTmplId = -1;
	// Must equal the name of the related or mixed constant of MimMultipartTypes for
	// doUpdateEmailCompatabilityOptions to save anything.
	private String fMultipartType;
	
	
	private String fTransportKey;
	private boolean fIsNonJiraMapping;
	private boolean fIsTransportMapping;
	// Held as text; when null the transport entity stores -1, otherwise the value is parsed with
	// Integer.valueOf, which throws on non-numeric text.
	private String fTransportConfigId;
	private boolean fInlineImageAttachments;
	private boolean fIsEditUserEvents;
	// User event index to template set id; updateUserEventMappedTemplates needs an entry for every
	// index of USER_EVENTS and handles indexes 0 to 4.
	private HashMap<Integer, Integer> fUserEventTemplateSelect;
	// user event handling and notification policy
	private IJEMHDataTypes.NotifyMeConditions fNotifyMeCondition;
	private String fNotifyMeEvents;
	private String fBccJiraAddressees;
	private String fBccNonJiraAddressees;
	private String fCustomFromAddrCf;
	private String fCustomFromAddress;
	private String fCustomFromPersonalCf;
	private String fCustomFromPersonal;
	private String fCustomReplyToAddrCf;
	private String fCustomReplyToAddress;
	private String fCustomReplyToPersonalCf;
	private String fCustomReplyToPersonal;
	private boolean fRequireBrowseIssue;
	private String fJiraIncludedHeaders;
	private String fNonJiraIncludedHeaders;
	// Integer choice applied to events that carry comments, stored on the Jira or non-Jira side of
	// a mapping; stays 0 when the posted value is blank.
	private int fTreatEventsWithCommentsAs = 0;
	private boolean fRequireCommentToNotify;
	private boolean fUseJsdParticipants;
	// Whether service desk components should be notified of events without comments
	// when useJsdParticipants is enabled
	private boolean fNotifyJSDNoComment;
	private String fEventSelectorScript;
	private String fNonJiraRequireCommentEvents;
	private String fJiraRequireCommentEvents;
	private boolean fQueueingEnabled;
	private boolean fFilterMentionedUsers;
	private boolean fAttachInlinedImages;
	private boolean fExcludeSubjectPrefix;
	private boolean fCustomerTemplates;
	private boolean fIsUseSystemFromPersonal;
	private boolean fNotifyJSDOrganizations;
	private String fPrivilegedUser;
	private int fJiraDefaultTheme;
	private int fJsdDefaultTheme;
	private int fNonJiraDefaultTheme;
	private boolean fFilterJiraAttLinks;
	private boolean fFilterNonJiraAttLinks;
	private boolean fIsInjectImgDim;
	private boolean fIsWebhooksEnabled;
	private String fWebhookUris;
	// Set by evaluateWebhooks: false when any URI fails to parse or is refused by the outbound
	// whitelist, true when webhooks are off or no URIs are stored.
	private boolean fIsWebhookValid;
	// Rebuilt only by evaluateWebhooks when webhooks are enabled and URIs are stored; every URI
	// goes into fAllWebhooks, and a failing one also into exactly one of the other two lists.
	private List<String> fAllWebhooks;
	private List<String> fInvalidWebhooks;
	private List<String> fNotAllowedWebhooks;
	// Taken from the data accessor once at construction and used both for transport service URIs
	// and for webhook URIs.
	private transient OutboundWhitelist fOutboundWhiteList;
	private transient NotificationConfigExporter fNotificationConfigExporter;
	
	// Keeps the injected services and looks up the rest through ComponentAccessor. The transport
	// provider list is fetched once here, so getTransport, getTransportObjFromKey and
	// isDefaultTemplateAvailable all search this same snapshot for the life of the instance.
	public JEMHEventListener(final IJEMHTemplateManager templateManager, JiraStaticAccessor accessor, JEMHDataService dataService, IJEMHActiveObjectService aos,
							 JiraDataAccessor jiraDataAccessor, IJEMHCacheManager jemhCacheMgr, IJEMHPooledJobRunner jobRunner, @ComponentImport PluginLicenseManager plm,
							 ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension, @ComponentImport ApplicationAuthorizationService applicationAuthorizationService, IJEMHVelocityManager velocityManager)
	{
		super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
		fJiraAccessor = accessor;
		fJiraDataAccessor = jiraDataAccessor;
		fAo = aos;
		fTemplateManager = templateManager;
		
		fModuleFactory = new JEMHModuleFactory(ComponentAccessor.getPluginAccessor());
		fTransports = fModuleFactory.getTransportProviders();
		fCustomFieldManager = ComponentAccessor.getCustomFieldManager();
		fJemhCacheManager = jemhCacheMgr;
		fJobRunner = jobRunner;
		fApplicationAuthorization = applicationAuthorizationService;
		fOutboundWhiteList = jiraDataAccessor.getOutboundWhiteList();
		fNotificationConfigExporter = new NotificationConfigExporter();
	}
	
	/**
	 * Some transports like sms could require connection to outside, if enabled, checks if url is allowed.
	 *
	 * @param smsTransportWrapper : Transport config instance
	 * @return : True if url is allowed.
	 */
	public boolean isAllowed(TransportConfigWrapper smsTransportWrapper) {
	    // The service URI is checked as is against the outbound whitelist, and the answer is
	    // logged at debug level before being returned unchanged.
	    URI serviceUri = smsTransportWrapper.getServiceUri();
	    boolean allowed = fOutboundWhiteList.isAllowed(serviceUri);
	    LOG.debug("Tansport URI [allowed=" + allowed + "] : " + serviceUri);
	    return allowed;
    }

    /**
     * Evaluates all provided webhook URIs for validity and
     *   if JIRA's whitelist would allow them
     *
     */
    public void evaluateWebhooks() {
        // isWebhooksEnabled and getWebhookUris read the stored configuration and overwrite
        // fIsWebhooksEnabled and fWebhookUris, so this check uses the saved values rather than
        // what the current form posted.
        if (isWebhooksEnabled() && getWebhookUris() != null && !getWebhookUris().isEmpty()) {
            // The stored text is split into separate URIs by extractMultipleValuesFrom, and each
            // is judged on its own.
            String[] uris = EMHStringUtils.extractMultipleValuesFrom(fWebhookUris);
            boolean valid = true;
            ArrayList<String> invalidWebhooks = new ArrayList<>();
            ArrayList<String> notAllowedWebhooks = new ArrayList<>();
            ArrayList<String> allWebhooks = new ArrayList<>();
            for (String stringUri : uris) {
                try {
                    URI uri = new URI(stringUri);
                    if (!fOutboundWhiteList.isAllowed(uri)) {
                        valid = false;
                        notAllowedWebhooks.add(stringUri);
                    }
                } catch (URISyntaxException e) {
                    valid = false;
                    invalidWebhooks.add(stringUri);
                }
                // Every URI is recorded here whatever its outcome, so the view can list all of
                // them and mark failures through isWebhookValid and isWebhookAllowed.
                allWebhooks.add(stringUri);
            }
            fNotAllowedWebhooks = notAllowedWebhooks;
            fInvalidWebhooks = invalidWebhooks;
            fAllWebhooks = allWebhooks;
            fIsWebhookValid = valid;
        } else {
            // With webhooks off or no URIs stored, the three lists keep what they held before and
            // only the flag is reset.
            fIsWebhookValid = true;
        }
    }
	
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doEditConfig()
	{
		String ret = null;
		// Only when testForRedirect does not send the request elsewhere does the action enter edit
		// mode; null tells the framework not to render a view. Webhooks are evaluated so the form
		// can show problems in the stored URIs.
		if (!testForRedirect())
		{
			fIsEdit = true;
			ret = "success";
            evaluateWebhooks();
		}
		return ret;
	}
	
	@SupportedMethods(GET)
	public String doEditUserEvents()
	{
		String ret = null;
		if (!testForRedirect())
		{
			// Switching the section to "user-event" makes the view open the user event editor
			// rather than the general settings.
			fSection = "user-event";
			fIsEdit = true;
			fIsEditUserEvents = true;
			ret = "success";
		}
		return ret;
	}
	
	public boolean isEditUserEvents()
	{
		return fIsEditUserEvents;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(POST)
	public String doUpdateUserEvents()
	{
		if (!testForRedirect())
		{
			// The template selections are written first by updateUserEventMappedTemplates, which
			// throws IllegalStateException if any user event index is missing; only after that are
			// the audit fields stamped and saved.
			JEMHLsnConfigEntity config = fAo.getListenerConfiguration();
			JEMHUserEventConfigEntity userEventConfig = config.getUserEventConfig();
			
			updateUserEventMappedTemplates();
			
			userEventConfig.setUpdated(new Timestamp(System.currentTimeMillis()));
			userEventConfig.setUpdatedBy(getLoggedInUser().getKey());
			userEventConfig.save();
			
			// The redirect answers the request, so the method returns null on every path.
			getRedirect("/secure/admin/jemh/JEMHEventListener.jspa");
		}
		return null;
	}
	
	
	@RequiresXsrfCheck
	@SupportedMethods(POST)
	public String doUpdateEmailCompatabilityOptions()
	{
		if (!testForRedirect())
		{
			JEMHLsnConfigEntity config = fAo.getListenerConfiguration();
			// Only the names of the related and mixed constants are accepted; any other value adds
			// a field error on multipartType and nothing is saved, not even the image dimension
			// flag.
			if (fMultipartType.equals(IJEMHDataTypes.MimMultipartTypes.related.name()) ||
					fMultipartType.equals(IJEMHDataTypes.MimMultipartTypes.mixed.name()))
			{
				config.setMultipartType(fMultipartType);
				config.setInjectImgDim(fIsInjectImgDim);
				config.save();
				getRedirect("/secure/admin/jemh/JEMHEventListener.jspa");
			}
			else
			{
				addError("multipartType", "The supplied value [" + fMultipartType + "] is not supported, valid values are: related, mixed");
			}
		}
		return null;
		
	}
	
	
	public String getMultipartType()
	{
		// Reads the stored value rather than fMultipartType, so the form shows what is saved.
		JEMHLsnConfigEntity config = fAo.getListenerConfiguration();
		return config.getMultipartType();
	}
	
	public void setMultipartType(String type)
	{
		// The stored value comes from getNulled, and doUpdateEmailCompatabilityOptions compares it
		// by equals against the constant names.
		fMultipartType = getNulled(type);
	}
	
	public void setInjectImgDim(String isInject)
	{
		// Checkbox value: only "on", in any letter case, turns the flag on.
		fIsInjectImgDim = isInject.equalsIgnoreCase("on");
	}
	
	public Boolean isInjectImgDim()
	{
		JEMHLsnConfigEntity config = fAo.getListenerConfiguration();
		return config.isInjectImgDim();
	}

	@RequiresXsrfCheck
	@SupportedMethods(POST)
	public String doUpdateConfig()
	{
		String ret = null;
		if (!testForRedirect())
		{
			try
			{
				// Validation only adds messages; the configuration is written only when
				// hasAnyErrors finds none, otherwise the edit form is shown again with the posted
				// values.
				JEMHLsnConfigEntity config = fAo.getListenerConfiguration();
				if (fDisabledDomains != null)
				{
					// The list is comma separated and already lowercased by setDisabledDomains.
					// Each entry is first tried as an email address, and only when that fails is
					// it compiled as a regular expression, so an entry that is neither adds one
					// error message.
					String[] possibles = fDisabledDomains.split(",");
					InternetAddress emailAddress = null;
					
					// validate input is a correct email address or a regular expression
					for (String possible : possibles)
					{
						emailAddress = getNewInternetAddress(null, possible);
						if (emailAddress == null)
						{
							compileUpdateConfigPattern(possible);
						}
					}
				}
				
				// only go this far if there were no errors in it all
				if (!hasAnyErrors())
				{
					// A name the user manager cannot resolve stores null as the privileged user
					// instead of raising an error.
					ApplicationUser privUser = ComponentAccessor.getUserManager().getUserByName(fPrivilegedUser);
					config.setPrivilegedUser(privUser != null ? privUser.getKey() : null);
					config.setListenerEnabled(fListenerEnabled);
					config.setQueueingEnabled(fQueueingEnabled);
					config.setDisabledDomains(fDisabledDomains);
					config.setNonJiraUserCF(fFallbackNonJiraUserCF);
					config.setJiraNotifyEntityMax(fMaxNotificationSchemeEntityEvents);
					config.setEntityMaxAction(fMaxNotificationSchemeEntityAction);
					config.setEntityMaxAdhocTmpl(fMaxNotificationTmplId);
					config.setWebhooksEnabled(fIsWebhooksEnabled);
					config.setWebhookUris(fWebhookUris);
					
					config.setUpdated(new Timestamp(System.currentTimeMillis()));
					config.setUpdatedBy(getLoggedInUser().getKey());
					config.save();
					// Queueing is checked on the saved entity; when it is off the pooled job
					// runner is shut down straight away.
					if (!config.isQueueingEnabled())
					{
						fJobRunner.shutdown(); // shutdown the executor
					}
					getRedirect("/secure/admin/jemh/JEMHEventListener.jspa");
				}
				else
				{
					fIsEdit = true;
					ret = "success";
				}
			}
			catch (Exception e)
			{
				// Any failure, from the user lookup through the save, is logged, shown as an error
				// message, and the edit form is rendered again.
				LOG.error("Problem during update of Event Listener configuration: " + e.getLocalizedMessage(), e);
				addErrorMessage(e.getLocalizedMessage());
				fIsEdit = true;
				ret = "success";
			}
		}
        // Runs on every path, including redirect and error, so the webhook state seen by the view
        // comes from the stored configuration.
        evaluateWebhooks();
		return ret;
	}
	
	
	// Returns the emailAddress argument, null at the only call, when parsing fails, so a null
	// result tells doUpdateConfig to try the value as a regular expression. Parse failures are
	// expected here and are logged at info level.
	private InternetAddress getNewInternetAddress(InternetAddress emailAddress, String possible)
	{
		try
		{
			emailAddress = new InternetAddress(possible); // validate address
		}
		catch (Exception e)
		{
			LOG.info(e); // dont log this as an error
		}
		return emailAddress;
	}
	
	private void compileUpdateConfigPattern(String possible)
	{
		try
		{
			// Only the syntax is checked and the compiled pattern is discarded; an error goes
			// through addErrorMessage so hasAnyErrors sees it.
			Pattern.compile(possible);
		}
		catch (PatternSyntaxException pse)
		{
			addErrorMessage("The Disabled Domain field [" + possible + "] is not a valid email address and has regexp syntax problems (remember that Regexp wild cards are .* not just *, '.' matches any character, * matches any number of the preceding character!) : " + pse.getLocalizedMessage());
		}
	}
	
	
	@RequiresXsrfCheck
	@SupportedMethods(POST)
	public String doUpdateProjectMapping()
	{
		String ret = null;
		// Projects are loaded once, because both whitelist and blacklist matching work on this
		// list. Validation runs in two stages: checks that gather every error and return together,
		// then group and BCC checks that stop at their first failure.
		List<Project> projects = ComponentAccessor.getProjectManager().getProjectObjects();
		
		if (testForRedirect())
		{
			return null;
		}
		
		boolean errorsPresent = false;
		
		if (fNonJiraUserCF != null)
		{
			// Each comma separated name or id must resolve to a custom field; the lookup trims
			// each entry, but the error message shows it untrimmed.
			String[] split = fNonJiraUserCF.split(",");
			for (String s : split)
			{
				if (fJiraDataAccessor.getCustomFieldByNameOrId(s.trim()) == null)
				{
					addErrorMessage("The custom field [" + s + "] cannot be found.");
					errorsPresent = true;
				}
			}
		}
		
		// Ok, quick error pass to check project key matching
		Set<Project> matchingWhitelistProjects;
		if (fProjectKeys == null)
		{
			matchingWhitelistProjects = new HashSet<>();
			addErrorMessage("The ProjectKeys field is empty.  It must contain one or more valid project keys and/or regular expressions for project keys.");
			errorsPresent = true;
		}
		else
		{
			// getMatchingProjects fills this map with one message for each rule that matched no
			// project; each message becomes an error, and an empty overall result is one more.
			Map<String, String> rulesWithNoMatchesErrorMap = new HashMap<>();
			matchingWhitelistProjects = getMatchingProjects(projects, fProjectKeys, rulesWithNoMatchesErrorMap);
			
			if (rulesWithNoMatchesErrorMap.size() > 0)
			{
				for (String s : rulesWithNoMatchesErrorMap.values())
				{
					errorsPresent = true;
					addErrorMessage(s);
				}
			}
			if (matchingWhitelistProjects.isEmpty())
			{
				errorsPresent = true;
				addErrorMessage("No Projects could be matched for project keys provided: " + fProjectKeys);
			}
		}
		
		Set<Project> matchingBlacklistProjects;
		if (fBlacklistProjectKeys == null)
		{
			matchingBlacklistProjects = new HashSet<>();
		}
		else
		{
			Map<String, String> rulesWithNoMatchesErrorMap = new HashMap<>();
			matchingBlacklistProjects = getMatchingProjects(projects, fBlacklistProjectKeys, rulesWithNoMatchesErrorMap);
			if (rulesWithNoMatchesErrorMap.size() > 0)
			{
				for (String s : rulesWithNoMatchesErrorMap.values())
				{
					errorsPresent = true;
					addErrorMessage(s);
				}
			}
			if (matchingBlacklistProjects.isEmpty())
			{
				errorsPresent = true;
				addErrorMessage("No Blacklist Projects could be matched for project keys provided: " + fBlacklistProjectKeys);
			}
			
			
			// Blacklisted projects are removed from the whitelist result. Example: whitelist
			// "ABC.*" matching ABC and ABCD with blacklist "ABCD" leaves only ABC; if nothing is
			// left, the combination is rejected.
			matchingWhitelistProjects.removeAll(matchingBlacklistProjects);
			
			if (matchingWhitelistProjects.isEmpty())
			{
				errorsPresent = true;
				addErrorMessage("The current combination of whitelist [" + fProjectKeys + "] and blacklist [" + fBlacklistProjectKeys + "] results in NO project matches, which is invalid, at least one project must survive for this mapping to be useful");
			}
		}
		
		// Requiring comments needs at least one chosen event for the mapping kind being edited;
		// the require-comment setters leave these fields null when no event was posted.
		boolean jiraReqCommentEventsEmpty = fIsJiraMapping && fJiraRequireCommentEvents == null;
		boolean nonJiraReqCommentEventsEmpty = fIsNonJiraMapping && fNonJiraRequireCommentEvents == null;
		if (fRequireCommentToNotify && (jiraReqCommentEventsEmpty || nonJiraReqCommentEventsEmpty))
		{
			errorsPresent = true;
			addErrorMessage("No 'Require Comment Events' where selected, please select at least one when enabling 'Require comment to notify'");
		}
		
		// Errors gathered so far are shown together; from here on each check returns on its first
		// failure.
		if (errorsPresent)
		{
			fSection = SECTION_PROJ_MAP;
			fIsEdit = true;
			return "success";
		}
		
		// check that the restriction groups exist
		if (fGroupRestriction != null)
		{
			// Each comma separated group name is trimmed and must exist; the first missing group
			// ends validation.
			String[] groupNames = fGroupRestriction.split(",");
			for (String groupName : groupNames)
			{
				String trimmedGroupName = groupName.trim();
				if (JiraDataAccessor.getAccessor().getGroupManager().getGroup(trimmedGroupName) == null)
				{
					addErrorMessage("The group [" + trimmedGroupName + "] could not be found.");
					fSection = SECTION_PROJ_MAP;
					fIsEdit = true;
					return "success";
				}
			}
		}
		
		if (fBccJiraAddressees != null)
		{
			try
			{
				// Both BCC lists go through validateCsvEmailAddresses, which throws on the first
				// bad entry; its message is shown in the error.
				validateCsvEmailAddresses(fBccJiraAddressees);
			}
			catch (AddressException ae)
			{
				addErrorMessage("The JIRA section BCC Address was not valid [" + ae.getMessage() + "], must be syntax: aaaa@bbbbb.ccc only.");
				fSection = SECTION_PROJ_MAP;
				fIsEdit = true;
				return "success";
			}
		}
		
		if (fBccNonJiraAddressees != null)
		{
			try
			{
				validateCsvEmailAddresses(fBccNonJiraAddressees);
			}
			catch (AddressException ae)
			{
				addErrorMessage("The NonJira section BCC Address was not valid [" + ae.getMessage() + "], must be syntax: aaaa@bbbbb.ccc only.");
				fSection = SECTION_PROJ_MAP;
				fIsEdit = true;
				return "success";
			}
		}
		
		Map<String, String> rulesWithNoMatchesErrorMap = new HashMap<>(); // bit unused now, but we dont care as we've tested above
		
		matchingWhitelistProjects.removeAll(matchingBlacklistProjects);
		// Cached notification history enablement of the matched projects is deleted so later
		// lookups do not use entries cached before this change.
		purgeCachedNotificationHistory(matchingWhitelistProjects);
		
		
		JEMHLsnConfigEntity config = fAo.getListenerConfiguration();
		if (!getHasErrorMessages())
		{
			try
			{
				// A positive id updates the stored mapping; which fields are written depends on
				// the kind posted, checked in the order Jira, non-Jira, transport key.
				if (fProjectMappingId > 0)
				{
					// update the mapping
					JEMHLsnProjMapping mapping = fAo.getListenerProjectMapping(fProjectMappingId);
					if (fIsJiraMapping)
					{
						mapping.setJiraExcSubPref(fExcludeSubjectPrefix);
						mapping.setNotificationSchemeId(fNotificationSchemeId);
						mapping.setJiraEventSelectorScript(fEventSelectorScript);
						mapping.setJiraTreatEvWithCommentsAs(fTreatEventsWithCommentsAs);
						mapping.setJiraReqCommentToNotify(fRequireCommentToNotify);
						mapping.setJiraReqCommentEvents(fJiraRequireCommentEvents);
						mapping.setGroupRestriction(fGroupRestriction);
						mapping.setIncludeAttachments(fIncludeAttachments);
						mapping.setInlineImageAttachments(fInlineImageAttachments);
						mapping.setAttachInlinedImages(fAttachInlinedImages);
						mapping.setProjectKeys(fProjectKeys);
						mapping.setBlacklistProjectKeys(fBlacklistProjectKeys);
						mapping.setRequireBrowseIssue(fRequireBrowseIssue);
						// fNotifyMeCondition must have been posted; without it name() throws and
						// the catch below reports a failed update.
						mapping.setNotifyMeCondition(fNotifyMeCondition.name());
						mapping.setNotifyMeEvents(fNotifyMeEvents);
						mapping.setBccJiraAddressees(fBccJiraAddressees);
						mapping.setJiraFromAddrCf(fCustomFromAddrCf);
						mapping.setJiraFromAddress(fCustomFromAddress);
						mapping.setJiraSysFromPers(fIsUseSystemFromPersonal);
						// When the system personal name is used, both custom personal values are
						// cleared so nothing overrides it.
						if (fIsUseSystemFromPersonal)
						{
							mapping.setJiraFromPerCf(null);
							mapping.setJiraFromPersonal(null);
						}
						else
						{
							mapping.setJiraFromPerCf(fCustomFromPersonalCf);
							if (fCustomFromPersonalCf != null)
							{
								// field takes precedence, null out the other value in case of swapping between constants and fields
								mapping.setJiraFromPersonal(null);
							}
							else
							{
								mapping.setJiraFromPersonal(fCustomFromPersonal);
							}
						}
						mapping.setJiraReplyToAddrCf(fCustomReplyToAddrCf);
						mapping.setJiraReplyToAddress(fCustomReplyToAddress);
						mapping.setJiraReplyToPerCf(fCustomReplyToPersonalCf);
						mapping.setJiraReplyToPersonal(fCustomReplyToPersonal);
						mapping.setJiraIncludedHeaders(fJiraIncludedHeaders);
						mapping.setUseJsdParticipants(fUseJsdParticipants);
						mapping.setNotifyJsdPartsNoComment(fNotifyJSDNoComment);
						mapping.setUseJsdOrganizations(fNotifyJSDOrganizations);
						mapping.setFilterMentionedUsers(fFilterMentionedUsers);
						// No posted condition stores mustHaveGroupToNotify; an unknown name makes
						// valueOf throw IllegalArgumentException, which the catch turns into an
						// error message.
						if (fGroupRestrictionCond == null)
						{
							mapping.setGroupRestrictionCond(JEMHLsnProjMapping.GroupRestrictionCondition.mustHaveGroupToNotify);
						}
						else
						{
							mapping.setGroupRestrictionCond(JEMHLsnProjMapping.GroupRestrictionCondition.valueOf(fGroupRestrictionCond));
						}
						mapping.setStoreHistory(fIsStoreHistory);
						mapping.setCustomerTemplates(fCustomerTemplates);
						mapping.setJiraDefaultTheme(fJiraDefaultTheme);
						mapping.setJsdDefaultTheme(fJsdDefaultTheme);
						mapping.setJiraFilterAttLinks(fFilterJiraAttLinks);
						// Template mappings are synchronised here, but the mapping entity itself
						// is saved only after the kind-specific branch, together with its audit
						// fields.
						updateJiraMappedTemplates(mapping);
					}
					else if (fIsNonJiraMapping)
					{
						mapping.setNonJiraExcSubPref(fExcludeSubjectPrefix);
						mapping.setNonJiraFilterAttLinks(fFilterNonJiraAttLinks);
						mapping.setNonJiraEventSelectorScript(fEventSelectorScript);
						mapping.setNonJiraTreatEvWithCmntAs(fTreatEventsWithCommentsAs);
						mapping.setNonJiraReqCommentToNotify(fRequireCommentToNotify);
						mapping.setNonJiraReqCommentEvents(fNonJiraRequireCommentEvents);
						mapping.setNonJiraUserCF(fNonJiraUserCF);
						mapping.setFormat(fFormat);
						mapping.setAssertSecurity(fAssertSecurity);
						mapping.setIncludeAttachments(fIncludeAttachments);
						mapping.setInclAttMaxSize(fInclAttMaxSize);
						mapping.setInclAttMaxTotalSize(fInclAttMaxTotalSize);
						mapping.setInlineImageAttachments(fInlineImageAttachments);
						mapping.setAttachInlinedImages(fAttachInlinedImages);
						mapping.setProjectKeys(fProjectKeys);
						mapping.setBlacklistProjectKeys(fBlacklistProjectKeys);
						mapping.setBccNonJiraAddressees(fBccNonJiraAddressees);
						mapping.setNonJiraFilterAttLinks(fFilterNonJiraAttLinks);
						mapping.setNonJiraFromAddrCf(fCustomFromAddrCf);
						mapping.setNonJiraFromAddress(fCustomFromAddress);
						mapping.setNonJiraSysFromPers(fIsUseSystemFromPersonal);
						if (fIsUseSystemFromPersonal)
						{
							mapping.setNonJiraFromPerCf(null);
							mapping.setNonJiraFromPersonal(null);
						}
						else
						{
							mapping.setNonJiraFromPerCf(fCustomFromPersonalCf);
							if (fCustomFromPersonalCf != null)
							{
								// field takes precedence, null out the other value in case of swapping between constants and fields
								mapping.setNonJiraFromPersonal(null);
							}
							else
							{
								mapping.setNonJiraFromPersonal(fCustomFromPersonal);
							}
						}
						mapping.setNonJiraReplyToAddrCf(fCustomReplyToAddrCf);
						mapping.setNonJiraReplyToAddress(fCustomReplyToAddress);
						mapping.setNonJiraReplyToPerCf(fCustomReplyToPersonalCf);
						mapping.setNonJiraReplyToPersonal(fCustomReplyToPersonal);
						mapping.setNonJiraIncludedHeaders(fNonJiraIncludedHeaders);
						mapping.setStoreHistory(fIsStoreHistory);
						mapping.setNonJiraDefaultTheme(fNonJiraDefaultTheme);
						mapping.setFilterSender(fFilterSender);
						updateNonJiraMappedTemplates(mapping);
					}
					else if (fTransportKey != null)
					{
						// A transport mapping changes only these shared fields and its own
						// template mappings; project keys, addresses and headers stay as stored.
						mapping.setNonJiraUserCF(fNonJiraUserCF);
						mapping.setFormat(fFormat);
						mapping.setAssertSecurity(fAssertSecurity);
						mapping.setIncludeAttachments(fIncludeAttachments);
						mapping.setInlineImageAttachments(fInlineImageAttachments);
						updateTransportMappedTemplates(mapping);
					}
					else
					{
						// Reached when no mapping kind was posted; the exception is caught below
						// and shown as a failed update.
						throw new RuntimeException("Unknown Mapping, probably a bug, talk to Pat");
					}
					mapping.setUpdatedBy(getLoggedInUser().getKey());
					mapping.setUpdated(new Timestamp(System.currentTimeMillis()));
					mapping.save();
					
					// The query flag makes the next request call setJiraNotificationMapping, so
					// the listener page opens again in the Jira mapping view.
					if (fIsJiraMapping)
					{
						getRedirect("/secure/admin/jemh/JEMHEventListener.jspa?jiraNotificationMapping=on");
					}
					else
					{
						getRedirect("/secure/admin/jemh/JEMHEventListener.jspa");
					}
				}
				else
				{
					// Creating a new Mapping
					if (fProjectKeys == null)
					{
						addErrorMessage("The projectKeys field is required.");
						fIsEdit = true;
						fSection = SECTION_PROJ_MAP;
						ret = "success";
					}
					else
					{
						// Earlier validation has already rejected a missing key list, an unmatched
						// rule and an empty project set, and rulesWithNoMatchesErrorMap is freshly
						// empty here, so on this path ret normally stays null and the mapping is
						// created below.
						boolean broken = false;
						if (rulesWithNoMatchesErrorMap.size() > 0)
						{
							for (String s : rulesWithNoMatchesErrorMap.values())
							{
								broken = true;
								addErrorMessage(s);
							}
						}
						if (matchingWhitelistProjects.isEmpty())
						{
							broken = true;
							addErrorMessage("No Projects could be matched for keys provided: " + fProjectKeys);
						}
						
						if (broken)
						{
							fSection = SECTION_PROJ_MAP;
							fIsEdit = true;
							ret = "success";
						}
						else
						{
							LOG.info("unknown path, should not occur");
						}
					}
					
					
					// ret is still null unless the checks just above set it, so only then is a new
					// mapping created.
					if (ret == null)
					{
						// no errors, create the mapping
						JEMHLsnProjMapping mapping = fAo.createListenerProjectMapping(fProjectKeys, fNonJiraUserCF);
						mapping.setBlacklistProjectKeys(fBlacklistProjectKeys);
						mapping.setIncludeAttachments(fIncludeAttachments);
						mapping.setInlineImageAttachments(fInlineImageAttachments);
						mapping.setStoreHistory(fIsStoreHistory);
						mapping.setConfig(config);
						mapping.setCreatedBy(getLoggedInUser().getKey());
						mapping.setCreated(new Timestamp(System.currentTimeMillis()));
						mapping.setJiraFilterAttLinks(fFilterJiraAttLinks);
						mapping.setNonJiraFilterAttLinks(fFilterNonJiraAttLinks);
						
						if (fIsJiraMapping)
						{
							mapping.setJiraEventSelectorScript(fEventSelectorScript);
							mapping.setJiraTreatEvWithCommentsAs(fTreatEventsWithCommentsAs);
							mapping.setJiraReqCommentToNotify(fRequireCommentToNotify);
							mapping.setNotificationSchemeId(fNotificationSchemeId);
							mapping.setGroupRestriction(fGroupRestriction);
							mapping.setRequireBrowseIssue(fRequireBrowseIssue);
							mapping.setNotifyMeCondition(fNotifyMeCondition.name());
							mapping.setNotifyMeEvents(fNotifyMeEvents);
							mapping.setBccJiraAddressees(fBccJiraAddressees);
							mapping.setJiraFromAddrCf(fCustomFromAddrCf);
							mapping.setJiraFromAddress(fCustomFromAddress);
							mapping.setJiraSysFromPers(fIsUseSystemFromPersonal);
							if (fIsUseSystemFromPersonal)
							{
								mapping.setJiraFromPerCf(null);
								mapping.setJiraFromPersonal(null);
							}
							else
							{
								mapping.setJiraFromPerCf(fCustomFromPersonalCf);
								if (fCustomFromPersonalCf != null)
								{
									// field takes precedence, null out the other value in case of swapping
									mapping.setJiraFromPersonal(null);
								}
								else
								{
									mapping.setJiraFromPersonal(fCustomFromPersonal);
								}
							}
							mapping.setJiraReplyToAddrCf(fCustomReplyToAddrCf);
							mapping.setJiraReplyToAddress(fCustomReplyToAddress);
							mapping.setJiraReplyToPerCf(fCustomReplyToPersonalCf);
							mapping.setJiraReplyToPersonal(fCustomReplyToPersonal);
							mapping.setJiraIncludedHeaders(fJiraIncludedHeaders);
							mapping.setUseJsdParticipants(fUseJsdParticipants);
							mapping.setNotifyJsdPartsNoComment(fNotifyJSDNoComment);
							mapping.setFilterMentionedUsers(fFilterMentionedUsers);
							mapping.setJiraDefaultTheme(fJiraDefaultTheme);
							mapping.setJsdDefaultTheme(fJsdDefaultTheme);
							
							if (fGroupRestrictionCond == null)
							{
								mapping.setGroupRestrictionCond(JEMHLsnProjMapping.GroupRestrictionCondition.mustHaveGroupToNotify);
							}
							else
							{
								mapping.setGroupRestrictionCond(JEMHLsnProjMapping.GroupRestrictionCondition.valueOf(fGroupRestrictionCond));
							}
							mapping.setCustomerTemplates(fCustomerTemplates);
							
							updateJiraMappedTemplates(mapping);
							
						}
						else
						{
							// Every new mapping that is not a Jira mapping gets the non-Jira
							// fields; transports are attached later to an existing mapping by
							// doEditTransportForProjectMapping.
							mapping.setNonJiraEventSelectorScript(fEventSelectorScript);
							mapping.setNonJiraTreatEvWithCmntAs(fTreatEventsWithCommentsAs);
							mapping.setNonJiraReqCommentToNotify(fRequireCommentToNotify);
							mapping.setNonJiraUserCF(fNonJiraUserCF);
							mapping.setInclAttMaxSize(fInclAttMaxSize);
							mapping.setInclAttMaxTotalSize(fInclAttMaxTotalSize);
							mapping.setBccNonJiraAddressees(fBccNonJiraAddressees);
							mapping.setNonJiraFromAddrCf(fCustomFromAddrCf);
							mapping.setNonJiraFromAddress(fCustomFromAddress);
							mapping.setNonJiraSysFromPers(fIsUseSystemFromPersonal);
							if (fIsUseSystemFromPersonal)
							{
								mapping.setNonJiraFromPerCf(null);
								mapping.setNonJiraFromPersonal(null);
							}
							else
							{
								mapping.setNonJiraFromPerCf(fCustomFromPersonalCf);
								if (fCustomFromPersonalCf != null)
								{
									// field takes precedence, null out the other value in case of swapping
									mapping.setNonJiraFromPersonal(null);
								}
								else
								{
									mapping.setNonJiraFromPersonal(fCustomFromPersonal);
								}
							}
							mapping.setNonJiraReplyToAddrCf(fCustomReplyToAddrCf);
							mapping.setNonJiraReplyToAddress(fCustomReplyToAddress);
							mapping.setNonJiraReplyToPerCf(fCustomReplyToPersonalCf);
							mapping.setNonJiraReplyToPersonal(fCustomReplyToPersonal);
							mapping.setNonJiraIncludedHeaders(fNonJiraIncludedHeaders);
							mapping.setNonJiraDefaultTheme(fNonJiraDefaultTheme);
							mapping.setFilterSender(fFilterSender);
							
							mapping.setFormat(fFormat);
							mapping.setAssertSecurity(fAssertSecurity);
							updateNonJiraMappedTemplates(mapping);
						}
						
						// Saved once, after all fields and the template mappings have been set.
						mapping.save();
						
						if (fIsJiraMapping)
						{
							getRedirect("/secure/admin/jemh/JEMHEventListener.jspa?jiraNotificationMapping=on");
						}
						else
						{
							getRedirect("/secure/admin/jemh/JEMHEventListener.jspa");
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception from the update or creation, including unknown group conditions or
				// mapping kinds, ends here and re-shows the form with the message.
				addErrorMessage("Failed to update project mapping :" + e.getLocalizedMessage());
				fIsEdit = true;
				ret = "success";
			}
		}
		return ret;
	}
	
	/**
	 * Removes the cached notification history enablement of the given projects.
	 *
	 * @param matchingProjects
	 */
	private void purgeCachedNotificationHistory(Set<Project> matchingProjects)
	{
		// Projects with no cached entry are skipped; only existing cache entries are deleted.
		for (Project project : matchingProjects)
		{
			IJEMHCachedNotifHistEnablement tmp = fJemhCacheManager.getNotifHistEnabled(project.getId());
			if (tmp != null)
			{
				fJemhCacheManager.deleteNotifHist(tmp);
			}
		}
	}
	
	private void validateCsvEmailAddresses(String csv) throws AddressException
	{
		if (csv != null)
		{
			String[] csvArray = csv.split(",");
			for (String s : csvArray)
			{
				String aVal = s.trim();
				if (aVal.indexOf('"') != -1 || aVal.indexOf('\'') != -1)
				{
					throw new AddressException("Quotes found in [" + aVal + "]");
				}
				new InternetAddress(aVal, true);
			}
		}
	}
	
	public List<Project> getMappedProjects(NotificationProjectMappingBean mapping)
	{
		// The bean carries only the id; the stored entity is fetched again so the helper works on
		// its saved keys.
		JEMHLsnProjMapping mappingEntity = fAo.getListenerProjectMapping(mapping.getId());
		return fProjectMappingHelper.getMappedProjects(mappingEntity);
	}
	
	
	public Set<Project> getRegexpMatchProjects(String projectKeysCsv)
	{
		return fProjectMappingHelper.getRegexpMatchProjects(projectKeysCsv);
	}
	
	public Set<Project> getMatchingProjects(Collection<Project> allProjects, String projectKeysCsv, Map<String, String> rulesWithNoMatches)
	{
		// rulesWithNoMatches is an output parameter: the helper adds a message for each rule that
		// matched nothing.
		return fProjectMappingHelper.getMatchingProjects(allProjects, projectKeysCsv, rulesWithNoMatches);
	}
	
	
	private void updateTransportMappedTemplates(JEMHLsnProjMapping mapping)
	{
		// Without posted selections, the stored template mappings are left as they are.
		if (fIssueEventTemplateSelect == null)
		{
			return; // no work to do if the model doesn't exist
		}
		JEMHLsnTransportEntity currentTransport = null;
		JEMHLsnTransportEntity[] transports = mapping.getTransports();
		// Finds this mapping's entity for fTransportKey; with no such entity the update stops with
		// IllegalStateException before anything is written.
		for (JEMHLsnTransportEntity transport : transports)
		{
			if (transport.getTransportKey().equals(fTransportKey))
			{
				currentTransport = transport;
				break;
			}
		}
		
		if (currentTransport == null)
		{
			throw new IllegalStateException("No runtime available for transport: " + fTransportKey);
		}
		
		// Associate the Configuration if one has been selected
		if (fTransportConfigId == null)
		{
			// -1 is stored when no configuration was posted; getTransportConfig later treats any
			// id of 0 or below as unset.
			currentTransport.setTransportConfigId(-1);
		}
		else
		{
			currentTransport.setTransportConfigId(Integer.valueOf(fTransportConfigId));
		}
		currentTransport.setUpdated(new Timestamp(System.currentTimeMillis()));
		currentTransport.setUpdatedBy(getLoggedInUser().getKey());
		currentTransport.save();
		
		
		// 1) Delete entries that have been deselected
		JEMHLsnTransportTemplMapping[] existingTemplates = currentTransport.getTransportTemplateMappings();
		// First pass, delete. Example: with selections {1→5, 2→0, 3→7} and stored mappings for
		// events 1 and 2, event 2 is deleted because its selection is 0, while event 1 is kept.
		for (JEMHLsnTransportTemplMapping aTmplMapping : existingTemplates)
		{
			int tmplId = aTmplMapping.getEventId();
			boolean matched = false;
			for (Map.Entry<Integer, Integer> entry : fIssueEventTemplateSelect.entrySet())
			{
				// entry.getKey() is unboxed for == against the int, so values are compared, not
				// Integer references.
				if (entry.getKey() == tmplId && entry.getValue() != 0)
				{
					matched = true;
					break;
				}
			}
			if (!matched)
			{
				LOG.debug("Removing template mapping");
				fAo.delete(aTmplMapping);
			}
		}
		
		
		// 2) Add or Edit Entries that have been selected
		existingTemplates = currentTransport.getTransportTemplateMappings();
		// Mappings are read again so deleted rows are not updated. Continuing the example, event 1
		// is updated to set 5, event 3 gets a new mapping to set 7, and event 2 is skipped because
		// 0 means deselected.
		for (Map.Entry<Integer, Integer> entry : fIssueEventTemplateSelect.entrySet())
		{
			boolean matched = false;
			for (JEMHLsnTransportTemplMapping aTmplMapping : existingTemplates)
			{
				int tmplId = aTmplMapping.getEventId();
				if (entry.getKey() == tmplId && entry.getValue() != 0)
				{
					// edit existing
					aTmplMapping.setEventId(entry.getKey());
					aTmplMapping.setTemplateSetId(entry.getValue());
					aTmplMapping.setJEMHTransport(currentTransport);
					aTmplMapping.setUpdated(new Timestamp(System.currentTimeMillis()));
					aTmplMapping.setUpdatedBy(getLoggedInUser().getKey());
					aTmplMapping.save();
					matched = true;
					break;
				}
			}
			if (!matched && entry.getValue() != 0)
			{
				// add if weren't found
				LOG.debug("Adding template mapping: " + entry.getValue());
				JEMHLsnTransportTemplMapping anotherTemplMapping = fAo.createTransportTemplateMapping();
				anotherTemplMapping.setJEMHTransport(currentTransport);
				anotherTemplMapping.setCreated(new Timestamp(System.currentTimeMillis()));
				anotherTemplMapping.setCreatedBy(getLoggedInUser().getKey());
				anotherTemplMapping.setTemplateSetId(entry.getValue());
				anotherTemplMapping.setEventId(entry.getKey());
				anotherTemplMapping.save();
				
			}
		}
	}
	
	public JEMHLsnTransportTemplMapping[] getTransportTemplateMappings(JEMHLsnTransportEntity projectTransport)
	{
		JEMHLsnTransportTemplMapping[] match = null;
		// Returns null rather than an empty array when the transport has no template mappings;
		// otherwise null elements are dropped and the rest sorted by event id, so events 3, 1, 2
		// come back as 1, 2, 3.
		JEMHLsnTransportTemplMapping[] templates = projectTransport.getTransportTemplateMappings();
		if (templates.length > 0)
		{
			List<JEMHLsnTransportTemplMapping> tosort = new ArrayList<>();
			for (JEMHLsnTransportTemplMapping template : templates)
			{
				if (template != null)
				{
					tosort.add(template);
				}
			}
			
			tosort.sort(new Comparator<JEMHLsnTransportTemplMapping>()
			{
				@Override
				public int compare(JEMHLsnTransportTemplMapping arg0, JEMHLsnTransportTemplMapping arg1)
				{
					return Integer.compare(arg0.getEventId(), arg1.getEventId());
				}
			});
			
			match = new JEMHLsnTransportTemplMapping[tosort.size()];
			tosort.toArray(match);
		}
		
		return match;
	}
	
	
	/**
	 * Given a projectMapping, this method will return the NotificationTransportConfigBean that matches
	 * the supplied transportKey. If there is no match, this method returns a null value.
	 *
	 * @param projMapping  ProjectMapping bean
	 * @param transportKey Transport Key, you can get this from a transport provider, must be non-null
	 * @return NotificationTransportConfigBean that matches the supplied key, or null if no match found.
	 */
	public NotificationTransportConfigBean getRelatedProjectTransport(NotificationProjectMappingBean projMapping, String transportKey)
	{
		// The first transport whose key equals transportKey wins; a null key never matches, since
		// equals(null) is false.
		NotificationTransportConfigBean match = null;
		Set<NotificationTransportConfigBean> projectTransports = projMapping.getTransports();
		for (NotificationTransportConfigBean projectTransport : projectTransports)
		{
			if (projectTransport.getTransportKey().equals(transportKey))
			{
				match = projectTransport;
				break;
			}
		}
		if (match == null)
		{
			LOG.debug("ProjectKeys: " + projMapping.getProjectKeys() + ", with transport:" + transportKey + ";  No Transport configuration defined");
		}
		return match;
	}
	
	
	private void updateNonJiraMappedTemplates(JEMHLsnProjMapping mapping)
	{
		// Same two passes as for transports, run against the non-Jira template mappings. New rows
		// are linked to this mapping.
		if (fIssueEventTemplateSelect == null)
		{
			return;
		}
		
		// 1) Delete entries that have been deselected
		JEMHLsnNonJiraProjTemplMapping[] existingTemplates = mapping.getNonJiraTemplateMappings();
		for (JEMHLsnNonJiraProjTemplMapping aTmplMapping : existingTemplates)
		{
			int tmplId = aTmplMapping.getEventId();
			boolean matched = false;
			for (Map.Entry<Integer, Integer> entry : fIssueEventTemplateSelect.entrySet())
			{
				if (entry.getKey() == tmplId && entry.getValue() != 0)
				{
					matched = true;
					break;
				}
			}
			if (!matched)
			{
				LOG.debug("Removing template mapping");
				fAo.delete(aTmplMapping);
			}
		}
		
		
		// 2) Add or Edit Entries that have been selected
		existingTemplates = mapping.getNonJiraTemplateMappings();
		for (Map.Entry<Integer, Integer> entry : fIssueEventTemplateSelect.entrySet())
		{
			boolean matched = false;
			for (JEMHLsnNonJiraProjTemplMapping aTmplMapping : existingTemplates)
			{
				int tmplId = aTmplMapping.getEventId();
				if (entry.getKey() == tmplId && entry.getValue() != 0)
				{
					// edit existing
					aTmplMapping.setEventId(entry.getKey());
					aTmplMapping.setTemplateSetId(entry.getValue());
					aTmplMapping.setUpdated(new Timestamp(System.currentTimeMillis()));
					aTmplMapping.setUpdatedBy(getLoggedInUser().getKey());
					aTmplMapping.save();
					matched = true;
					break;
				}
			}
			if (!matched && entry.getValue() != 0)
			{
				// add if weren't found
				LOG.debug("Adding template mapping: " + entry.getValue());
				JEMHLsnNonJiraProjTemplMapping anotherTemplMapping = fAo.createNonJiraListenerProjectTemplateMapping();
				anotherTemplMapping.setCreated(new Timestamp(System.currentTimeMillis()));
				anotherTemplMapping.setCreatedBy(getLoggedInUser().getKey());
				anotherTemplMapping.setTemplateSetId(entry.getValue());
				anotherTemplMapping.setEventId(entry.getKey());
				anotherTemplMapping.setJEMHListenerProjMap(mapping);
				anotherTemplMapping.save();
				
			}
		}
	}
	
	private void updateJiraMappedTemplates(JEMHLsnProjMapping mapping)
	{
		// Both selection maps are needed, and if either was not posted neither template list is
		// touched. Service desk mappings are synchronised first, then Jira mappings, each with a
		// delete pass and an update-or-create pass.
		if (fIssueEventTemplateSelect == null || fJsdIssueEventTemplateSelect == null)
		{
			return;
		}
		
		// 1) Delete non matched entries
		JEMHLsnJsdProjTemplMapping[] existingJSDTemplates = mapping.getJsdTemplateMappings(); // remaining entries
		for (JEMHLsnJsdProjTemplMapping aTmplMapping : existingJSDTemplates)
		{
			boolean matched = false;
			for (Map.Entry<Integer, Integer> entry : fJsdIssueEventTemplateSelect.entrySet())
			{
				if (entry.getKey() == aTmplMapping.getEventId() && entry.getValue() != 0)
				{
					matched = true;
					break;
				}
			}
			if (!matched)
			{
				LOG.debug("Removing template mapping");
				fAo.delete(aTmplMapping);
			}
		}
		
		// 2) Update or add remaining entries
		existingJSDTemplates = mapping.getJsdTemplateMappings(); // remaining JSD entries
		for (Map.Entry<Integer, Integer> entry : fJsdIssueEventTemplateSelect.entrySet())
		{
			boolean matched = false;
			for (JEMHLsnJsdProjTemplMapping aTmplMapping : existingJSDTemplates)
			{
				if (entry.getKey() == aTmplMapping.getEventId() && entry.getValue() != 0)
				{
					// edit existing
					aTmplMapping.setEventId(entry.getKey());
					aTmplMapping.setTemplateSetId(entry.getValue());
					aTmplMapping.setUpdated(new Timestamp(System.currentTimeMillis()));
					aTmplMapping.setUpdatedBy(getLoggedInUser().getKey());
					aTmplMapping.save();
					matched = true;
					break;
				}
			}
			if (!matched && entry.getValue() != 0)
			{
				// add if weren't found
				LOG.debug("Adding template mapping: " + entry.getValue());
				JEMHLsnJsdProjTemplMapping anotherTemplMapping = fAo.createJsdListenerProjectTemplateMapping();
				anotherTemplMapping.setCreated(new Timestamp(System.currentTimeMillis()));
				anotherTemplMapping.setCreatedBy(getLoggedInUser().getKey());
				anotherTemplMapping.setTemplateSetId(entry.getValue());
				anotherTemplMapping.setEventId(entry.getKey());
				anotherTemplMapping.setJEMHListenerProjMap(mapping);
				anotherTemplMapping.save();
				
			}
		}
		
		
		// 3) Delete non matched entries
		JEMHLsnJiraProjTemplMapping[] existingJiraTemplates = mapping.getJiraTemplateMappings();
		// From here the Jira template mappings go through the same two passes, driven by
		// fIssueEventTemplateSelect.
		for (JEMHLsnJiraProjTemplMapping aTmplMapping : existingJiraTemplates)
		{
			int tmplId = aTmplMapping.getEventId();
			boolean matched = false;
			for (Map.Entry<Integer, Integer> entry : fIssueEventTemplateSelect.entrySet())
			{
				if (entry.getKey() == tmplId && entry.getValue() != 0)
				{
					matched = true;
					break;
				}
			}
			if (!matched)
			{
				LOG.debug("Removing template mapping");
				fAo.delete(aTmplMapping);
			}
		}
		
		
		// 4) Update or add remaining entries
		existingJiraTemplates = mapping.getJiraTemplateMappings();
		for (Map.Entry<Integer, Integer> entry : fIssueEventTemplateSelect.entrySet())
		{
			boolean matched = false;
			for (JEMHLsnJiraProjTemplMapping aTmplMapping : existingJiraTemplates)
			{
				int tmplId = aTmplMapping.getEventId();
				if (entry.getKey() == tmplId && entry.getValue() != 0)
				{
					// edit existing
					aTmplMapping.setEventId(entry.getKey());
					aTmplMapping.setTemplateSetId(entry.getValue());
					aTmplMapping.setUpdated(new Timestamp(System.currentTimeMillis()));
					aTmplMapping.setUpdatedBy(getLoggedInUser().getKey());
					aTmplMapping.save();
					matched = true;
					break;
				}
			}
			if (!matched && entry.getValue() != 0)
			{
				// add if weren't found
				LOG.debug("Adding template mapping: " + entry.getValue());
				JEMHLsnJiraProjTemplMapping anotherTemplMapping = fAo.createJiraListenerProjectTemplateMapping();
				anotherTemplMapping.setCreated(new Timestamp(System.currentTimeMillis()));
				anotherTemplMapping.setCreatedBy(getLoggedInUser().getKey());
				anotherTemplMapping.setTemplateSetId(entry.getValue());
				anotherTemplMapping.setEventId(entry.getKey());
				anotherTemplMapping.setJEMHListenerProjMap(mapping);
				anotherTemplMapping.save();
				
			}
		}
	}
	
	
	private void updateUserEventMappedTemplates()
	{
		// Without posted selections, nothing changes.
		if (fUserEventTemplateSelect == null)
		{
			return;
		}
		
		JEMHUserEventConfigEntity existingUserConfig = fAo.getListenerConfiguration().getUserEventConfig();
		// Every index from 0 to USER_EVENTS.length - 1 must be present, otherwise
		// IllegalStateException; the switch stores indexes 0 to 4 and throws for any higher index.
		// Example: a posted "2_9" sets the forgot-user template set to 9.
		for (int i = 0; i < JEMHTemplates.USER_EVENTS.length; i++)
		{
			Integer tsId = fUserEventTemplateSelect.get(i);
			if (tsId == null)
			{
				throw new IllegalStateException("UserEvent cannot be null for #" + i);
			}
			
			switch (i)
			{
				case 0:
					existingUserConfig.setNotifyOnUserCreated(tsId);
					break;
				case 1:
					existingUserConfig.setNotifyOnUserSignup(tsId);
					break;
				case 2:
					existingUserConfig.setNotifyOnForgotUser(tsId);
					break;
				case 3:
					existingUserConfig.setNotifyOnForgotPass(tsId);
					break;
				case 4:
					existingUserConfig.setNotifyOnCantChangePass(tsId);
					break;
				default:
					throw new IllegalStateException("Unknown user event: " + i);
			}
		}
		// Saved once after all five values are set.
		existingUserConfig.save();
	}
	
	@Override
	@SupportedMethods({GET, POST})
	public String doExecute()
	{
		// Plain page view; rendering depends only on whether testForRedirect sends the request
		// elsewhere.
		String ret = null;
		if (!testForRedirect())
		{
			ret = "success";
		}
		return ret;
	}
	
	@RequiresXsrfCheck
    @WebSudoRequired
	@SupportedMethods(GET)
	public String doCreateJiraProjectMapping()
	{
		String ret = null;
		if (!testForRedirect())
		{
			// Only prepares the form; no entity exists until doUpdateProjectMapping runs with
			// fProjectMappingId still 0.
			fIsJiraMapping = true;
			fIsEdit = true;
			fSection = SECTION_PROJ_MAP;
			ret = "success";
		}
		return ret;
	}
	
	@RequiresXsrfCheck
    @WebSudoRequired
	public String doCreateNonJiraProjectMapping()
	{
		String ret = null;
		if (!testForRedirect())
		{
			fIsNonJiraMapping = true;
			// New non-Jira mappings start with sender filtering on; isDefaultFilterSender hands
			// this to the form.
			fFilterSender = true;
			fIsEdit = true;
			fSection = SECTION_PROJ_MAP;
			ret = "success";
		}
		return ret;
	}
	
	public boolean isDefaultFilterSender()
	{
		return fFilterSender;
	}
	
	@SupportedMethods(GET)
	public String doCreateTransportProjectMapping()
	{
		String ret = null;
		if (!testForRedirect())
		{
			fIsEdit = true;
			fSection = "transport-project-mapping";
			ret = "success";
		}
		return ret;
	}
	
	@RequiresXsrfCheck
    @WebSudoRequired
	@SupportedMethods(GET)
	public String doEditNonJiraProjectMapping()
	{
		String ret = null;
		if (!testForRedirect())
		{
			fIsNonJiraMapping = true;
			fIsEdit = true;
			fSection = SECTION_PROJ_MAP;
			
			// When getProjectMapping gives null for fProjectMappingId, the result is "error" with
			// a field error on projectMapping.
			NotificationProjectMappingBean pm = getProjectMapping();
			if (pm != null)
			{
				//DEBUG
				Set<TemplateSetMappingBean> templates = pm.getNonJiraTemplates();
				// Logs one debug line per template mapping and does not affect the result.
				for (TemplateSetMappingBean template : templates)
				{
					LOG.debug("Editing NonJira mapping [" + getProjectMapping().getProjectKeys() + "] , has " + templates.size() + " items: templateSetId=" + template.getTemplateSetId() + "");
				}

                ret = "success";
			}
			else
			{
				addError("projectMapping", "The Project Mapping with id=" + fProjectMappingId + " could not be found");
				ret = "error";
			}

		}
		return ret;
	}
	
	@RequiresXsrfCheck
    @WebSudoRequired
	@SupportedMethods(GET)
	public String doEditJiraProjectMapping()
	{
		String ret = null;
		if (!testForRedirect())
		{
			fIsEdit = true;
			fIsJiraMapping = true;
			fSection = SECTION_PROJ_MAP;
			
			NotificationProjectMappingBean pm = getProjectMapping();
			// An id that yields no mapping bean ends with "error" and a field error, before any
			// template is read.
			if (pm == null)
			{
				addError("projectMapping", "The Project Mapping with id=" + fProjectMappingId + " could not be found");
				return "error";
			}
			//DEBUG
			Set<TemplateSetMappingBean> templates = pm.getJiraTemplates();
			for (TemplateSetMappingBean template : templates)
			{
				LOG.debug("Editing Jira mapping [" + pm.getProjectKeys() + "] , has " + templates.size() + " items: templateSetId=" + template.getTemplateSetId() + "");
			}
			ret = "success";
		}
		
		return ret;
	}
	
	
	@RequiresXsrfCheck
    @WebSudoRequired
	@SupportedMethods(GET)
	public String doEditTransportForProjectMapping()
	{
		String ret = null;
		if (!testForRedirect())
		{
			fIsEdit = true;
			fIsTransportMapping = true;
			fSection = SECTION_PROJ_MAP;
			// Opening the transport editor can also create data: when the mapping has no entity
			// for fTransportKey, one is created for the provider from getTransport and saved with
			// its creator.
			JEMHLsnTransportEntity matchedTransport = null;
			NotificationProjectMappingBean projectMapping = getProjectMapping();
			if (projectMapping == null)
			{
				addError("projectMapping", "The Project Mapping with id=" + fProjectMappingId + " could not be found");
				return "error";
			}
			Set<NotificationTransportConfigBean> projectEnabledTransports = projectMapping.getTransports();
			for (NotificationTransportConfigBean projectEnabledTransport : projectEnabledTransports)
			{
				if (projectEnabledTransport.getTransportKey().equals(fTransportKey))
				{
					// The entity is loaded by the bean's id so the form works on the stored row.
					matchedTransport = fAo.getTransportConfigEntity(projectEnabledTransport.getId());
					break;
				}
			}
			if (matchedTransport == null)
			{
				LOG.debug("Transport not found: " + fTransportKey + ", adding");
				IJEMHTransportProvider transport = getTransport(fTransportKey);
				matchedTransport = fAo.createTransportProjectMapping(fAo.getListenerProjectMapping(fProjectMappingId), transport);
				matchedTransport.setCreatedBy(getLoggedInUser().getKey());
				matchedTransport.save();
			}
				ret = "success";

		}
        return ret;
	}
	
	public void setTransportKey(String transportKey)
	{
		fTransportKey = transportKey;
	}
	
	public String getTransportKey()
	{
		return fTransportKey;
	}
	
	public void setTransportConfigId(String configId)
	{
		fTransportConfigId = getNulled(configId);
	}
	
	@RequiresXsrfCheck
    @WebSudoRequired
	@SupportedMethods(GET)
	public String doDeleteProjectMapping()
	{
		if (!testForRedirect())
		{
			fAo.delete(fAo.getListenerProjectMapping(fProjectMappingId));
			getRedirect("/secure/admin/jemh/JEMHEventListener.jspa");
		}
		return null; // no output as we are redirecting anyway
	}
	
	@RequiresXsrfCheck
    @WebSudoRequired
	@SupportedMethods(GET)
	public String doDeleteTransportForProjectMapping()
	{
		if (!testForRedirect())
		{
			JEMHLsnProjMapping projectMapping = fAo.getListenerProjectMapping(fProjectMappingId);
			JEMHLsnTransportEntity[] transports = projectMapping.getTransports();
			// Only the first transport with a matching key is removed.
			for (JEMHLsnTransportEntity transport : transports)
			{
				if (transport.getTransportKey().equals(fTransportKey))
				{
					fAo.delete(transport);
					break;
				}
			}
			getRedirect("/secure/admin/jemh/JEMHEventListener.jspa");
		}
		return null;
	}
	
	
	/**
	 * Creates a new config for the transport and redirects the user to JEMHTransports.jspa
	 * to edit it.
	 *
	 * @return null, as the user is redirected
	 */
	@RequiresXsrfCheck
    @WebSudoRequired
	@SupportedMethods(GET)
	public String doCreateTransportConfig()
	{
		if (!testForRedirect())
		{
			// createConfig makes the configuration before the redirect, and the editor receives
			// its id. The '|' in the XSRF token is written as %7C so the token passes intact as a
			// query parameter.
			IJEMHTransportProvider transport = getTransport(fTransportKey);
			TransportConfigWrapper config = transport.createConfig();
			getRedirect("/secure/admin/jemh/JEMHTransports!editConfig.jspa?transportKey=" + fTransportKey + "&configId=" + config.getConfigId() + "&atl_token=" + getXsrfToken().replace("|", "%7C"));
		}
		return null;
	}
	
	public NotificationProjectMappingBean getProjectMapping()
	{
		// Built fresh on every call from the stored entity for fProjectMappingId.
		return fNotificationConfigExporter.buildNotificationProjectMappingBean(fAo.getListenerProjectMapping(fProjectMappingId));
	}
	
	
	public boolean isJiraMappingOn()
	{
		return fIsJiraMapping;
	}
	
	public boolean isNonJiraMappingOn()
	{
		return fIsNonJiraMapping;
	}
	
	public boolean isTransportMappingOn()
	{
		return fIsTransportMapping;
	}
	
	public void setJiraNotificationMapping(String value)
	{
		// Checkbox value: "on" in any letter case selects the Jira mapping mode.
		fIsJiraMapping = value.equalsIgnoreCase("on");
	}
	
	public void setNonJiraNotificationMapping(String value)
	{
		fIsNonJiraMapping = value.equalsIgnoreCase("on");
	}
	
	public void setNotificationSchemeId(String value)
	{
		try
		{
			// Non-numeric text is ignored and leaves the previous id, 0 by default.
			fNotificationSchemeId = Integer.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			//ignore
		}
	}
	
	public void setStoreHistory(String value)
	{
		fIsStoreHistory = value.equalsIgnoreCase("on");
	}
	
	public boolean isProjectMappingSelected(UITemplateSetBean tsOption, NotificationProjectMappingBean projectMapping)
	{
		// Only one template list is searched, chosen by the mode flags in the order non-Jira,
		// Jira, transport. The answer is true when any mapping in it uses the offered template
		// set, whatever its event; for transports, every transport of the mapping is searched.
		boolean ret = false;
		if (projectMapping != null)
		{
			if (fIsNonJiraMapping)
			{
				Set<TemplateSetMappingBean> templateMappings = projectMapping.getNonJiraTemplates();
				for (TemplateSetMappingBean templateMapping : templateMappings)
				{
					int tmplId = templateMapping.getTemplateSetId();
					if (tmplId == tsOption.getId())
					{
						ret = true;
						break;
					}
				}
			}
			else if (fIsJiraMapping)
			{
				Set<TemplateSetMappingBean> templateMappings = projectMapping.getJiraTemplates();
				for (TemplateSetMappingBean templateMapping : templateMappings)
				{
					int tmplId = templateMapping.getTemplateSetId();
					if (tmplId == tsOption.getId())
					{
						ret = true;
						break;
					}
				}
				
			}
			else if (fIsTransportMapping)
			{
				Set<NotificationTransportConfigBean> transports = projectMapping.getTransports();
				for (NotificationTransportConfigBean transport : transports)
				{
					Set<NotificationTransportMappingBean> templateMappings = transport.getTransportTemplateMappings();
					for (NotificationTransportMappingBean templateMapping : templateMappings)
					{
						int tmplId = templateMapping.getTemplateSetId();
						if (tmplId == tsOption.getId())
						{
							ret = true;
							break;
						}
					}
				}
			}
		}
		return ret;
	}
	
	
	public boolean isJsdProjectMappingSelected(UITemplateSetBean tsOption, NotificationProjectMappingBean projectMapping)
	{
		// Only the Jira mode consults the service desk template list; a request that is only in
		// non-Jira mode gets false.
		boolean ret = false;
		if (projectMapping != null)
		{
			if (fIsJiraMapping)
			{
				// Should only occur when fJiraMapping is requested and a Service Desk id matches.
				Set<TemplateSetMappingBean> templateMappings = projectMapping.getJsdTemplates();
				for (TemplateSetMappingBean templateMapping : templateMappings)
				{
					int tmplId = templateMapping.getTemplateSetId();
					if (tmplId == tsOption.getId())
					{
						ret = true;
						break;
					}
				}
			}
			else if (fIsTransportMapping)
			{
				Set<NotificationTransportConfigBean> transports = projectMapping.getTransports();
				for (NotificationTransportConfigBean transport : transports)
				{
					Set<NotificationTransportMappingBean> templateMappings = transport.getTransportTemplateMappings();
					for (NotificationTransportMappingBean templateMapping : templateMappings)
					{
						int tmplId = templateMapping.getTemplateSetId();
						if (tmplId == tsOption.getID())
						{
							ret = true;
							break;
						}
					}
				}
				
			}
		}
		return ret;
	}
	
	
	public boolean isDefaultMappingSelected(String eventIdStr, NotificationProjectMappingBean projectMapping)
	{
		// The event id is parsed before the try, so non-numeric text throws to the caller.
		// Failures inside, such as no transport entity for fTransportKey, are logged and give
		// false. Mappings match on the event with template set id -1 or -2, while transport
		// mappings match only on -1.
		long eventId = Long.parseLong(eventIdStr);
		boolean ret = false;
		try
		{
			if (projectMapping != null)
			{
				if (isNonJiraMappingOn())
				{
					Set<TemplateSetMappingBean> templateMappings = projectMapping.getNonJiraTemplates();
					for (TemplateSetMappingBean templateMapping : templateMappings)
					{
						int tmplId = templateMapping.getTemplateSetId();
						int tmpId = templateMapping.getEventId();
						if ((tmplId == -1 && tmpId == eventId) || (tmplId == -2 && tmpId == eventId))
						{
							ret = true;
							break;
						}
					}
				}
				else if (isJiraMappingOn())
				{
					Set<TemplateSetMappingBean> templateMappings = projectMapping.getJiraTemplates();
					for (TemplateSetMappingBean templateMapping : templateMappings)
					{
						int tmplId = templateMapping.getTemplateSetId();
						int tmpId = templateMapping.getEventId();
						if ((tmplId == -1 && tmpId == eventId) || (tmplId == -2 && tmpId == eventId))
						{
							ret = true;
							break;
						}
					}
				}
				else if (isTransportMappingOn())
				{
					NotificationTransportConfigBean transportEntity = getTransportEntityFromKey(projectMapping, fTransportKey);
					Set<NotificationTransportMappingBean> templateMappings = transportEntity.getTransportTemplateMappings();
					for (NotificationTransportMappingBean templateMapping : templateMappings)
					{
						int tmplId = templateMapping.getTemplateSetId();
						int tmpId = templateMapping.getEventId();
						if (tmplId == -1 && tmpId == eventId)
						{
							ret = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOG.error(e.getLocalizedMessage());
		}
		return ret;
	}
	
	public boolean isJsdDefaultMappingSelected(String eventIdStr, NotificationProjectMappingBean projectMapping)
	{
		// Works like isDefaultMappingSelected, except that the Jira mode reads the service desk
		// template list.
		long eventId = Long.parseLong(eventIdStr);
		boolean ret = false;
		try
		{
			if (projectMapping != null)
			{
				if (isNonJiraMappingOn())
				{
					Set<TemplateSetMappingBean> templateMappings = projectMapping.getNonJiraTemplates();
					for (TemplateSetMappingBean templateMapping : templateMappings)
					{
						int tmplId = templateMapping.getTemplateSetId();
						int tmpId = templateMapping.getEventId();
						if ((tmplId == -1 && tmpId == eventId) || (tmplId == -2 && tmpId == eventId))
						{
							ret = true;
							break;
						}
					}
				}
				else if (isJiraMappingOn()) // should only occur when the fJiraMapping is requested, and a Service Desk id matches.
				{
					Set<TemplateSetMappingBean> templateMappings = projectMapping.getJsdTemplates();
					for (TemplateSetMappingBean templateMapping : templateMappings)
					{
						int tmplId = templateMapping.getTemplateSetId();
						int tmpId = templateMapping.getEventId();
						if ((tmplId == -1 && tmpId == eventId) || (tmplId == -2 && tmpId == eventId))
						{
							ret = true;
							break;
						}
					}
				}
				else if (isTransportMappingOn())
				{
					NotificationTransportConfigBean transportEntity = getTransportEntityFromKey(projectMapping, fTransportKey);
					Set<NotificationTransportMappingBean> templateMappings = transportEntity.getTransportTemplateMappings();
					for (NotificationTransportMappingBean templateMapping : templateMappings)
					{
						int tmplId = templateMapping.getTemplateSetId();
						int tmpId = templateMapping.getEventId();
						if (tmplId == -1 && tmpId == eventId)
						{
							ret = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOG.error(e.getLocalizedMessage());
		}
		return ret;
	}
	
	
	public String getEventTemplateSetText(UITemplateSetBean tsOption)
	{
		// The label has the form [event name] id: name; an issue event missing from ISSUE_EVENTS
		// is labelled Custom, as in "[Custom] 12: Escalation". The loop does not stop early, so
		// the last entry with a matching id names the event.
		StringBuilder sb = new StringBuilder();
		int evId = tsOption.getIssueEvent();
		String evName = "Custom";
		for (int i = 0; i < JEMHTemplates.ISSUE_EVENTS.length; i++)
		{
			if (Integer.valueOf(JEMHTemplates.ISSUE_EVENTS[i].getId()) == evId)
			{
				evName = JEMHTemplates.ISSUE_EVENTS[i].getName();
			}
		}
		sb.append("[").append(evName).append("] ");
		sb.append(tsOption.getID()).append(": ");
		sb.append(tsOption.getName());
		return sb.toString();
	}
	
	public String getTemplateSetName(String transportType, int id)
	{
		String name = null;
		// Searches only issue event template sets of the given transport type, and returns null
		// when the id is not among them.
		JEMHTemplateSetEntity[] eventTypes = fTemplateManager.getTemplateSets(transportType, TemplateSetBean.TemplateSetType.issueevent, 0);
		for (JEMHTemplateSetEntity eventType : eventTypes)
		{
			if (eventType.getID() == id)
			{
				name = eventType.getName();
				break;
			}
		}
		return name;
	}
	
	/**
	 * Returns sorted event types
	 *
	 * @return event types
	 */
	public KeyValueBean[] getEventTypes()
	{
		List<KeyValueBean> kvb = new ArrayList<>();
		
		// ids already added
		Set<Long> idsWeHave = new HashSet<>();
		
		// Each event type becomes an id and name pair. Ids are compared as numbers, so "10" and
		// "2" sort as 2 then 10 rather than in text order, and an id too large for an int would
		// make Integer.parseInt throw.
		EventTypeManager etm = ComponentAccessor.getEventTypeManager();
		Collection<EventType> eventTypes = etm.getEventTypes();
		for (EventType eventType : eventTypes)
		{
			if (!idsWeHave.contains(eventType.getId()))
			{
				KeyValueBean aBean = new KeyValueBean(eventType.getId().toString(), eventType.getName());
				kvb.add(aBean);
			}
		}
		
		// sort by id
		kvb.sort(new Comparator<KeyValueBean>()
		{
			@Override
			public int compare(KeyValueBean o1, KeyValueBean o2)
			{
				return Integer.compare(Integer.parseInt(o1.getId()), Integer.parseInt(o2.getId()));
			}
		});
		KeyValueBean[] ret = new KeyValueBean[kvb.size()];
		return kvb.toArray(ret);
	}
	
	public KeyValueBean[] getUserEventTypes()
	{
		return JEMHTemplates.USER_EVENTS;
	}
	
	public boolean isUserEventEnabled(UserEventConfigBean config, String evIdStr)
	{
		// A user event counts as enabled when its stored template set id is above 0; indexes
		// outside 0 to 4 throw, as does non-numeric text in Integer.valueOf.
		boolean isEnabled = false;
		int eventId = Integer.valueOf(evIdStr);
		switch (eventId)
		{
			case 0:
				isEnabled = config.getNotifyOnUserCreated() > 0;
				break;
			case 1:
				isEnabled = config.getNotifyOnUserSignup() > 0;
				break;
			case 2:
				isEnabled = config.getNotifyOnForgotUser() > 0;
				break;
			case 3:
				isEnabled = config.getNotifyOnForgotPass() > 0;
				break;
			case 4:
				isEnabled = config.getNotifyOnCantChangePass() > 0;
				break;
			default:
				throw new IllegalStateException("Unexpected event type: " + eventId + ", expected 0-4");
		}
		return isEnabled;
	}
	
	public JEMHTemplateSetEntity getUserEventTemplate(String templateIdStr)
	{
		return fTemplateManager.getTemplateSetById(Integer.valueOf(templateIdStr));
	}
	
	public int getUserEventTemplateId(UserEventConfigBean userEventConfig, String eventIdStr)
	{
		// Uses the same index-to-event mapping as updateUserEventMappedTemplates, so the value
		// read back is the one stored for that index.
		int eventId = Integer.parseInt(eventIdStr);
		int templateId;
		switch (eventId)
		{
			case 0:
				templateId = userEventConfig.getNotifyOnUserCreated();
				break;
			case 1:
				templateId = userEventConfig.getNotifyOnUserSignup();
				break;
			case 2:
				templateId = userEventConfig.getNotifyOnForgotUser();
				break;
			case 3:
				templateId = userEventConfig.getNotifyOnForgotPass();
				break;
			case 4:
				templateId = userEventConfig.getNotifyOnCantChangePass();
				break;
			default:
				throw new IllegalStateException("Invalid User Event requested: " + eventId);
		}
		return templateId;
	}

	public JEMHTemplateSetEntity[] getUserEventTemplateSetEntities()
	{
		return fTemplateManager.getTemplateSets(TemplateSetBean.TemplateSetType.userEvent);
	}
	
	public IJEMHTransportProvider getTransportObjFromKey(String transportKey)
	{
		// Null or unknown keys return null; a found provider's number of configurations is logged
		// at debug level, which calls getAllConfigs on each lookup.
		IJEMHTransportProvider transport = null;
		if (transportKey != null)
		{
			for (IJEMHTransportProvider aTransportProvider : fTransports)
			{
				if (aTransportProvider.getKey().equals(transportKey))
				{
					transport = aTransportProvider;
					break;
				}
			}
		}
		if (transport != null)
		{
			int configSize = transport.getAllConfigs().size();
			LOG.debug("Transport: " + transportKey + " has " + configSize + " configs created");
		}
		return transport;
	}
	
	public TransportConfigWrapper[] getConfigOptions(IJEMHTransportProvider transport)
	{
		List<TransportConfigWrapper> configs = transport.getAllConfigs();
		TransportConfigWrapper[] asArr = new TransportConfigWrapper[configs.size()];
		configs.toArray(asArr);
		return asArr;
	}
	
	public NotificationTransportConfigBean getTransportEntityFromKey(NotificationProjectMappingBean projectMapping, String transportKey)
	{
		NotificationTransportConfigBean te = null;
		Set<NotificationTransportConfigBean> transports = projectMapping.getTransports();
		for (NotificationTransportConfigBean transport : transports)
		{
			if (transport.getTransportKey().equals(transportKey))
			{
				te = transport;
				break;
			}
		}
		return te;
	}
	
	public boolean transportHasConfigs(String transportKey)
	{
		boolean ret = false;
		// Expects the key of a loaded provider, as the lookup result is used without a null check.
		IJEMHTransportProvider transport = getTransportObjFromKey(transportKey);
		if (!transport.getAllConfigs().isEmpty())
		{
			ret = true;
		}
		return ret;
	}
	
	public String getConfigOptionDescription(TransportConfigWrapper wrapper)
	{
		return wrapper.getDescription();
	}
	
	public UITemplateSetBean[] getIssueEventTemplateSets(String transportType, String eventType)
	{
		// Returns null when eventType is null or any step fails, with the failure logged;
		// otherwise the issue event template sets of the transport type whose issue event equals
		// the parsed id, possibly an empty array.
		UITemplateSetBean[] ret = null;
		try
		{
			if (eventType != null)
			{
				int evType = Integer.parseInt(eventType);
				JEMHTemplateSetEntity[] allEventTypes = fTemplateManager.getTemplateSets(transportType, TemplateSetBean.TemplateSetType.issueevent, 0);
				List<UITemplateSetBean> tse = new ArrayList<>();
				for (JEMHTemplateSetEntity allEventType : allEventTypes)
				{
					if (allEventType.getIssueEvent() == evType)
					{
						tse.add(new UITemplateSetBean(allEventType));
					}
				}
				
				ret = new UITemplateSetBean[tse.size()];
				tse.toArray(ret);
			}
		}
		catch (Exception e)
		{
			LOG.error(e.getLocalizedMessage());
		}
		return ret;
	}
	
	public int getSize(Object[] arr)
	{
		return arr.length;
	}
	
	public String getSection()
	{
		return fSection;
	}
	
	public void setProjectMappingId(String id)
	{
		// Integer.valueOf throws NumberFormatException on non-numeric text.
		fProjectMappingId = Integer.valueOf(id);
	}
	
	public String getProjectMappingId()
	{
		// Returned as text, "0" when no id was set.
		return "" + fProjectMappingId;
	}
	
	public Group getGroup(String groupName)
	{
		return JiraDataAccessor.getAccessor().getGroupManager().getGroup(groupName);
	}
	
	@Override
	public String getTabClassAddition(String tabName)
	{
		// The issuelistener tab is marked selected only when isSupportEnabled is true; every other
		// case gets an empty string.
		String ret = "";
		if (isSupportEnabled())
		{
			if (tabName.equals("issuelistener"))
			{
				// the issuelistener tab has been requested
				ret = "aui-nav-selected";
			}
		}
		return ret;
	}
	
	public NotificationConfigurationBean getListenerConfig()
	{
		// The first read of a configuration without a creation time stamps it and saves, so simply
		// showing the page can write to the store; later reads only build the export bean.
		JEMHLsnConfigEntity config = fAo.getListenerConfiguration();
		if(config.getCreated() == null) { // set the created date if it has not been set yet
			config.setCreated(new Timestamp(System.currentTimeMillis()));
			config.setUpdatedBy(getLoggedInUser().getKey());
			config.save();
		}
		return fNotificationConfigExporter.buildNotificationConfigurationBean(config);
	}
	
	public JEMHTemplateSetEntity getTemplateSet(int id)
	{
		return fAo.getTemplateSetById(id);
	}
	
	public boolean isTemplateSetAvailable(int id)
	{
		// Ids of 0 or below answer false without a lookup; other ids are true only when a template
		// set with that id exists.
		boolean ret = false;
		if (id > 0)
		{
			JEMHTemplateSetEntity ts = fAo.getTemplateSetById(id);
			ret = ts != null;
		}
		return ret;
	}
	
	public URI getProjectAvatarUri(String projectKey)
	{
		return fJiraDataAccessor.getProjectAvatarUri(projectKey);
	}
	
	@Override
	public JiraDataAccessor getJiraDataHelper()
	{
		return fJiraDataAccessor;
	}
	
	public boolean isDefaultTemplateAvailable(int eventId)
	{
		boolean isDefaultAvailable = false;
		// A default counts as available only when the accessor returns a mapping for the event and
		// that mapping has a name.
		TemplateMapping mapping = fJiraDataAccessor.getIssueEventTemplateMapping(eventId);
		if (mapping != null && mapping.getName() != null)
		{
			isDefaultAvailable = true;
		}
		return isDefaultAvailable;
	}
	
	public boolean isDefaultTemplateAvailable(String transportKey, String eventIdStr)
	{
		// Parsing happens outside the try, so a non-numeric event id throws. A null key or unknown
		// provider gives false, and a provider has a default when it returns text content for the
		// event.
		int eventId = Integer.parseInt(eventIdStr);
		boolean isDefaultAvailable = false;
		if (transportKey != null)
		{
			try
			{
				for (IJEMHTransportProvider aProvider : fTransports)
				{
					if (aProvider.getKey().equals(transportKey))
					{
						// We have the provider, check whether it has a default template for the event
						String transportEventDefaultTemplate = aProvider.getIssueEventTemplate(eventId, IJEMHTransportProvider.TransportContentType.text);
						isDefaultAvailable = transportEventDefaultTemplate != null;
						break;
					}
				}
			}
			catch (Exception e)
			{
				LOG.error(e.getLocalizedMessage());
			}
		}
		return isDefaultAvailable;
	}
	
	public boolean isDefaultTemplateAvailable(String eventIdStr)
	{
		// A null id answers false without parsing.
		if (eventIdStr != null)
		{
			return isDefaultTemplateAvailable(Integer.parseInt(eventIdStr));
		}
		return false;
	}
	
	public boolean isEdit()
	{
		return fIsEdit;
	}
	
	public void setFallbackCSVUserCFName(String name)
	{
		fFallbackNonJiraUserCF = getNulled(name);
	}
	
	// ENABLE == on is passed to this method from UI
	public void setListenerEnabled(String value)
	{
		fListenerEnabled = value.equalsIgnoreCase("on");
	}
	
	// ENABLE == on is passed to this method from UI
	public void setQueueingEnabled(String value)
	{
		fQueueingEnabled = value.equalsIgnoreCase("on");
	}
	
	public void setProjectKeys(String key)
	{
		fProjectKeys = getNulled(key);
	}
	
	public void setBlacklistProjectKeys(String key)
	{
		// Only the blacklist is uppercased; setProjectKeys stores the whitelist as posted.
		fBlacklistProjectKeys = getNulled(key);
		if (fBlacklistProjectKeys != null)
		{
			fBlacklistProjectKeys = fBlacklistProjectKeys.toUpperCase();
		}
	}
	
	public void setNonJiraUserCF(String key)
	{
		fNonJiraUserCF = getNulled(key);
	}
	
	public void setFormat(String format)
	{
		fFormat = format;
	}
	
	public void setAssertSecurity(String value)
	{
		fAssertSecurity = value.equalsIgnoreCase("on");
	}
	
	public void setGroupRestriction(String value)
	{
		fGroupRestriction = getNulled(value);
	}
	
	public void setIssueEventTemplateSetSelect(String[] templates)
	{
		// Each value has the form eventId_templateSetId: "1_5" maps event 1 to set 5, "2_0"
		// records event 2 as deselected, and a value starting with an underscore is skipped. A
		// value with nothing after the id throws ArrayIndexOutOfBoundsException, and non-numeric
		// parts throw NumberFormatException.
		fIssueEventTemplateSelect = new HashMap<>();
		for (String template : templates)
		{
			String[] split = template.split("_");
			if (split[0].length() > 0)
			{
				Integer eventTypeId = Integer.valueOf(split[0]);
				Integer templateSetId = Integer.valueOf(split[1]);
				fIssueEventTemplateSelect.put(eventTypeId, templateSetId);
			}
		}
	}
	
	public void setJsdIssueEventTemplateSetSelect(String[] templates)
	{
		// Same eventId_templateSetId parsing, kept separately for the service desk template list.
		fJsdIssueEventTemplateSelect = new HashMap<>();
		for (String template : templates)
		{
			String[] split = template.split("_");
			if (split[0].length() > 0)
			{
				Integer eventTypeId = Integer.valueOf(split[0]);
				Integer templateSetId = Integer.valueOf(split[1]);
				fJsdIssueEventTemplateSelect.put(eventTypeId, templateSetId);
			}
		}
	}
	
	public void setUserEventNotification(String[] templates)
	{
		// Same parsing; here the first part is the user event index that
		// updateUserEventMappedTemplates reads, 0 to 4.
		fUserEventTemplateSelect = new HashMap<>();
		for (String template : templates)
		{
			String[] split = template.split("_");
			if (split[0].length() > 0)
			{
				Integer eventTypeId = Integer.valueOf(split[0]);
				Integer templateSetId = Integer.valueOf(split[1]);
				fUserEventTemplateSelect.put(eventTypeId, templateSetId);
			}
		}
	}
	
	
	public Scheme getNotificationScheme(int id)
	{
		// Ids of 0 or below return null without asking the notification scheme manager.
		Scheme scheme = null;
		if (id > 0)
		{
			NotificationSchemeManager nsm = ComponentAccessor.getNotificationSchemeManager();
			scheme = nsm.getSchemeObject((long) id);
		}
		return scheme;
	}
	
	public List<Scheme> getNotitificationSchemes()
	{
		return ComponentAccessor.getNotificationSchemeManager().getSchemeObjects();
	}
	
	
	/**
	 * Sorts the given mappings using the JEMHSorter.
	 */
	public List<JEMHLsnProjMapping> sort(JEMHLsnProjMapping[] unsorted)
	{
		return fJEMHSorter.sort(unsorted);
	}
	
	public List<JEMHLsnNonJiraProjTemplMapping> sort(JEMHLsnNonJiraProjTemplMapping[] unsorted)
	{
		return fJEMHSorter.sort(unsorted);
	}
	
	public List<JEMHLsnJiraProjTemplMapping> sort(JEMHLsnJiraProjTemplMapping[] unsorted)
	{
		return fJEMHSorter.sort(unsorted);
	}
	
	public List<NotificationProjectMappingBean> sort(NotificationProjectMappingBean[] unsorted)
	{
		return fJEMHSorter.sort(unsorted);
	}
	
	public List<TemplateSetMappingBean> sort(Set<TemplateSetMappingBean> unsorted)
	{
		return fJEMHSorter.sort(unsorted);
	}

	
	public String getEventName(String id)
	{
		return this.getEventName(Integer.parseInt(id));
	}
	
	public String getEventName(int id)
	{
		// An id the helper rejects with IllegalArgumentException, such as a deleted event type, is
		// logged as a warning and yields null.
		String name = null;
		try
		{
			name = fEmailMappingUtil.getIssueEventName(id);
		}
		catch (IllegalArgumentException iae)
		{
			
			LOG.warn("The Event ID " + id + " has been deleted, JEMH TemplateSets are affected.");
		}
		return name;
	}
	
	
	public JEMHLsnProjMapping.GroupRestrictionCondition[] getGroupRestrictionConditions()
	{
		return JEMHLsnProjMapping.GroupRestrictionCondition.values();
	}
	
	public void setGroupRestrictionCond(String value)
	{
		fGroupRestrictionCond = getNulled(value);
	}
	
	/**
	 * Sets the default group restriction condition on the given mapping.
	 *
	 * @param mapping
	 */
	public void setMappingGroupRestrictionDefault(JEMHLsnProjMapping mapping)
	{
		// A null mapping is ignored; otherwise the condition is set on the entity but not saved
		// here.
		if (mapping != null)
		{
			mapping.setGroupRestrictionCond(JEMHLsnProjMapping.GroupRestrictionCondition.mustNotHaveGroupToNotify);
		}
	}
	
	// Checkbox for include attachments in email returned
	public void setIncludeAttachments(String includeAtts)
	{
		// Exact, case-sensitive "on", unlike the setters that use equalsIgnoreCase.
		fIncludeAttachments = includeAtts.equals("on");
	}
	
	public void setInlineImageAttachments(String includeAtts)
	{
		fInlineImageAttachments = includeAtts.equals("on");
	}
	
	public void setDisabledDomains(String domainCsv)
	{
		// Lowercased before doUpdateConfig validates and stores it.
		fDisabledDomains = getNulled(domainCsv);
		if (fDisabledDomains != null)
		{
			fDisabledDomains = fDisabledDomains.toLowerCase();
		}
	}
	
	public void setFilterSender(String value)
	{
		fFilterSender = value.equals("on");
	}
	
	public List<IJEMHTransportProvider> getTransports()
	{
		return fTransports;
	}
	
	public IJEMHTransportProvider getTransport(String transportId)
	{
		// Returns the first provider whose key equals transportId, or null; unlike
		// getTransportObjFromKey, it logs nothing.
		IJEMHTransportProvider transport = null;
		if (!fTransports.isEmpty())
		{
			for (IJEMHTransportProvider aTransportProvider : fTransports)
			{
				if (aTransportProvider.getKey().equals(transportId))
				{
					transport = aTransportProvider;
					break;
				}
			}
		}
		return transport;
	}
	
	
	public TransportConfigWrapper getTransportConfig(NotificationTransportConfigBean transportMapping)
	{
		// Only positive config ids are looked up; 0 or -1 logs an error and returns null.
		int cId = transportMapping.getTransportConfigId();
		TransportConfigWrapper wrapper = null;
		if (cId > 0)
		{
			IJEMHTransportProvider transport = getTransport(transportMapping.getTransportKey());
			wrapper = transport.getConfig(cId);
		}
		else
		{
			LOG.error("Transport Mapping [" + transportMapping.getId() + "] doesnt have an associated configId set");
		}
		return wrapper;
	}
	
	public String getTransportConfigName(IJEMHTransportProvider transport, int configId)
	{
		// Scans the configuration's fields for one named CONFIG_NAME and returns its value, or
		// "unknown" when absent; if several share the name, the last one wins.
		String configName = "unknown";
		TransportConfigWrapper wrapper = transport.getConfig(configId);
		
		
		for (ConfigField configField : wrapper.getFields())
		{
			if (configField.getName().equals("CONFIG_NAME"))
			{
				configName = configField.getValue();
			}
		}
		return configName;
	}
	
	public boolean hasArrayValues(Object[] arr)
	{
		return arr != null && arr.length > 0;
	}
	
	public boolean hasCollectionValues(Collection<Object> col)
	{
		return col != null && !col.isEmpty();
	}
	
	public List<String> getProjectsUsingTransportConfig(int configId, String transportKey)
	{
		return fAo.getProjectsUsingTransportConfig(configId, transportKey);
	}
	
	
	public Project getProjectByNameOrKey(String nameOrKey)
	{
		return fJiraDataAccessor.getProjectByNameOrKey(nameOrKey);
	}
	
	public void setMaxNotificationSchemeEntityEvents(String value)
	{
		// Integer.valueOf throws on empty or non-numeric text.
		fMaxNotificationSchemeEntityEvents = Integer.valueOf(value);
	}
	
	public void setMaxNotificationSchemeEntityAction(String action)
	{
		fMaxNotificationSchemeEntityAction = getNulled(action);
	}
	
	public IJEMHDataTypes.EntitySchemeNotificaitonMaxHandling[] getEntitySchemeNotificationMaxHandlingOptions()
	{
		return IJEMHDataTypes.EntitySchemeNotificaitonMaxHandling.values();
	}
	
	public void setMaxNotificationSchemeEntityAdHocTemplate(String templateId)
	{
		// An empty value keeps -1, the do-nothing default described on the field.
		if (templateId.length() > 0)
		{
			fMaxNotificationTmplId = Integer.parseInt(templateId);
		}
	}
	
	public UITemplateSetBean[] getAdHocTemplateOptions()
	{
		List<UITemplateSetBean> templateBeans = new ArrayList<>();
		// Each adhoc template set entity is wrapped in a UITemplateSetBean, keeping the order the
		// template manager returned.
		List<JEMHTemplateSetEntity> templateEntities = Arrays.asList(fTemplateManager.getTemplateSets(TemplateSetBean.TemplateSetType.adhoc));
		templateEntities.forEach((templateEntity) -> {
			templateBeans.add(new UITemplateSetBean(templateEntity));
		});
		UITemplateSetBean[] templateBeanArray = new UITemplateSetBean[templateBeans.size()];
		return templateBeans.toArray(templateBeanArray);
	}
	
	public String getAdHocTemplateName(int id)
	{
		JEMHTemplateSetEntity templateSet = fTemplateManager.getTemplateSetById(id);
		String name = null;
		if (templateSet != null)
		{
			name = templateSet.getName();
		}
		return name;
	}
	
	
	public void setInclAttMaxSize(String val)
	{
		fInclAttMaxSize = Integer.valueOf(val);
	}
	
	public void setInclAttMaxTotalSize(String val)
	{
		fInclAttMaxTotalSize = Integer.valueOf(val);
	}
	
	public void setRequireBrowseIssue(String required)
	{
		fRequireBrowseIssue = required.equals("on");
	}
	
	public void setNotifyMeCondition(String condition)
	{
		// The value must be the exact name of a NotifyMeConditions constant; any other name throws
		// IllegalArgumentException.
		fNotifyMeCondition = IJEMHDataTypes.NotifyMeConditions.valueOf(condition);
	}
	
	public void setNotifyMeEvents(String[] events)
	{
		// An empty array leaves the field unchanged; otherwise the values are joined by toCsv, and
		// a join that yields empty text, as for the single value "", stores null.
		if (events.length > 0)
		{
			String notifyMeEvents = toCsv(events);
			if (notifyMeEvents.length() > 0)
			{
				fNotifyMeEvents = notifyMeEvents;
			}
			else
			{
				fNotifyMeEvents = null;
			}
		}
	}
	
	private String toCsv(String[] events)
	{
		// Joins without spaces or trimming, so ["1", "5", "9"] becomes "1,5,9".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < events.length; i++)
		{
			sb.append(events[i]);
			if (i + 1 < events.length)
			{
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	public void setNonJiraReqCommentEvents(String[] events)
	{
		// Same rules as setNotifyMeEvents; doUpdateProjectMapping relies on null here to see that
		// no require-comment event was chosen.
		if (events.length > 0)
		{
			String evStr = toCsv(events);
			if (evStr.length() > 0)
			{
				fNonJiraRequireCommentEvents = evStr;
			}
			else
			{
				fNonJiraRequireCommentEvents = null;
			}
		}
	}
	
	public void setJiraReqCommentEvents(String[] events)
	{
		if (events.length > 0)
		{
			String evStr = toCsv(events);
			if (evStr.length() > 0)
			{
				fJiraRequireCommentEvents = evStr;
			}
			else
			{
				fJiraRequireCommentEvents = null;
			}
		}
	}
	
	
	public IJEMHDataTypes.NotifyMeConditions[] getNotifyMeConditions()
	{
		return IJEMHDataTypes.NotifyMeConditions.values();
	}
	
	public boolean isNotifyMeForEvent(String anEventId, String csvNotifyMeEvents)
	{
		// Exact, case-sensitive comparison without trimming: "1,2" matches "2", but "1, 2" does
		// not, because its second piece is " 2". Lists built by toCsv contain no spaces, so they
		// match.
		boolean matched = false;
		if (csvNotifyMeEvents != null)
		{
			String[] split = csvNotifyMeEvents.split(",");
			for (String s : split)
			{
				if (s.equals(anEventId))
				{
					matched = true;
					break;
				}
			}
		}
		return matched;
	}
	
	public boolean isRequireCommentEvents(String anEventId, String cvsRequireCommentEvents)
	{
		// Same exact comparison as isNotifyMeForEvent, applied to require-comment event lists.
		boolean matched = false;
		if (cvsRequireCommentEvents != null)
		{
			String[] split = cvsRequireCommentEvents.split(",");
			for (String s : split)
			{
				if (s.equals(anEventId))
				{
					matched = true;
					break;
				}
			}
		}
		return matched;
	}
	
	
	public void setBccJiraAddressees(String csv)
	{
		fBccJiraAddressees = getNulled(csv);
	}
	
	public void setBccNonJiraAddressees(String csv)
	{
		fBccNonJiraAddressees = getNulled(csv);
	}
	
	public void setCustomFromAddrCf(String cf)
	{
		fCustomFromAddrCf = getNulled(cf);
	}
	
	public void setCustomFromAddress(String address)
	{
		fCustomFromAddress = getNulled(address);
	}
	
	public void setCustomFromPersonalCf(String cf)
	{
		fCustomFromPersonalCf = getNulled(cf);
	}
	
	public void setCustomFromPersonal(String personal)
	{
		fCustomFromPersonal = getNulled(personal);
	}
	
	public void setUseSystemFromPersonal(String value)
	{
		fIsUseSystemFromPersonal = value.equals("on");
	}
	
	public void setCustomReplyToAddrCf(String cf)
	{
		fCustomReplyToAddrCf = getNulled(cf);
	}
	
	public void setCustomReplyToAddress(String address)
	{
		fCustomReplyToAddress = getNulled(address);
	}
	
	public void setCustomReplyToPersonalCf(String cf)
	{
		fCustomReplyToPersonalCf = getNulled(cf);
	}
	
	public void setCustomReplyToPersonal(String personal)
	{
		fCustomReplyToPersonal = getNulled(personal);
	}
	
	// Returns the id of the notification scheme associated with a project's key, otherwise zero
	public long getProjectNotificationSchemeId(String key)
	{
		// The project is found by key ignoring case, and 0 is returned when the key is null, the
		// project is unknown or it has no scheme.
		long ret = 0;
		if (key != null)
		{
			Project p = fJiraAccessor.getProjectManager().getProjectObjByKeyIgnoreCase(key);
			if (p != null)
			{
				Scheme notificationScheme = ComponentAccessor.getNotificationSchemeManager().getSchemeFor(p);
				if (notificationScheme != null)
				{
					ret = notificationScheme.getId();
				}
			}
		}
		return ret;
	}

	public void setJiraIncludedHeaders(String[] headers)
	{
		// Joined the same way as toCsv; an empty array keeps the previous value, and empty joined
		// text stores null.
		if (headers.length > 0)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < headers.length; i++)
			{
				sb.append(headers[i]);
				if (i + 1 < headers.length)
				{
					sb.append(",");
				}
			}
			String headersStr = sb.toString();
			if (headersStr.length() > 0)
			{
				fJiraIncludedHeaders = headersStr;
			}
			else
			{
				fJiraIncludedHeaders = null;
			}
		}
	}
	
	public void setNonJiraIncludedHeaders(String[] headers)
	{
		if (headers.length > 0)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < headers.length; i++)
			{
				sb.append(headers[i]);
				if (i + 1 < headers.length)
				{
					sb.append(",");
				}
			}
			String headersStr = sb.toString();
			if (headersStr.length() > 0)
			{
				fNonJiraIncludedHeaders = headersStr;
			}
			else
			{
				fNonJiraIncludedHeaders = null;
			}
		}
	}
	
	public JEMHLsnProjMapping.IncludedHeaders[] getAvailableIncludedHeaders()
	{
		return JEMHLsnProjMapping.IncludedHeaders.values();
	}
	
	public boolean isIncludedHeader(String optionKey, String selectedKeys)
	{
		// Unlike isNotifyMeForEvent, each stored key is trimmed and compared ignoring case, so
		// stored "alpha, Beta" selects option key "beta".
		boolean selected = false;
		if (optionKey != null && selectedKeys != null)
		{
			String[] split = selectedKeys.split(",");
			for (String s : split)
			{
				if (s.trim().equalsIgnoreCase(optionKey))
				{
					selected = true;
					break;
				}
			}
		}
		return selected;
	}
	
	public void setTreatEventsWithCommentsAs(String value)
	{
		// Blank text keeps the current value; anything else goes through Integer.valueOf, which
		// throws on non-numeric text.
		if (value != null && value.trim().length() > 0)
		{
			fTreatEventsWithCommentsAs = Integer.valueOf(value);
		}
	}
	
	public void setRequireCommentToNotify(String value)
	{
		fRequireCommentToNotify = value.equals("on");
	}
	
	public void setUseJsdParticipants(String value)
	{
		fUseJsdParticipants = value.equals("on");
	}
	
	public void setNotifyJSDOrganizations(String value)
	{
		fNotifyJSDOrganizations = value.equals("on");
	}
	
	// Whether JSD participants are notified of events without comments
	public void setNotifyJSDParticipantsNoComment(String value)
	{
		fNotifyJSDNoComment = value.equals("on");
	}
	
	
	public boolean isRequestParticipantsFieldPresent()
	{
		// True when EMHCustomFieldHelper finds at least one custom field with the request
		// participants type key.
		return null != EMHCustomFieldHelper.getFirstCfOfType("com.atlassian.servicedesk:sd-request-participants");
	}
	
	
	@Override
	public List<CustomField> getTextCustomFields()
	{
		// Uses instanceof, so subclasses of RenderableTextCFType are included as well.
		List<CustomField> textfields = new ArrayList<>();
		List<CustomField> all = fCustomFieldManager.getCustomFieldObjects();
		for (CustomField aCustomField : all)
		{
			CustomFieldType cfType = aCustomField.getCustomFieldType();
			if (cfType instanceof RenderableTextCFType)
			{
				textfields.add(aCustomField);
			}
		}
		return textfields;
	}
	
	public List<CustomField> getNumberCustomFields()
	{
		List<CustomField> numfields = new ArrayList<>();
		List<CustomField> all = fCustomFieldManager.getCustomFieldObjects();
		for (CustomField aCustomField : all)
		{
			CustomFieldType cfType = aCustomField.getCustomFieldType();
			if (cfType instanceof NumberCFType)
			{
				numfields.add(aCustomField);
			}
		}
		return numfields;
	}
	
	@Override
	public String getCustomFieldName(String id)
	{
		String ret = null;
		if (id != null)
		{
			CustomField cf = fCustomFieldManager.getCustomFieldObject(id);
			if (cf != null)
			{
				ret = cf.getName();
			}
		}
		return ret;
	}
	
	public int getProjectRegexpMatchCount(String exp)
	{
		// Counts projects whose whole key matches at least one trimmed, comma separated
		// expression, because String.matches needs a full match. Example: "ABC.*, XYZ" over keys
		// ABC, ABCD, XYZ and QA gives 3. An invalid expression throws PatternSyntaxException to
		// the caller.
		int val = 0;
		if (exp != null && exp.trim().length() > 0)
		{
			if (allProjects == null)
			{
				allProjects = ComponentAccessor.getProjectManager().getProjectObjects();
			}
			for (Project aProject : allProjects)
			{
				// regexp can be comma delimited so could be more than one
				String[] split = exp.split(",");
				boolean matched = false;
				for (String s : split)
				{
					if (aProject.getKey().matches(s.trim()))
					{
						matched = true;
						break;
					}
				}
				if (matched)
				{
					val++;
				}
			}
		}
		
		return val;
	}
	
	public List<CustomField> getSingleLineTextCustomFields()
	{
		// filterValidCustomFields keeps text, user, multi-user and multi-group fields; this pass
		// then keeps only renderable text fields whose type key is the single-line text field, so
		// no user or group fields remain.
		List<CustomField> customFieldObjects = filterValidCustomFields(ComponentAccessor.getCustomFieldManager().getCustomFieldObjects());
		List<CustomField> filtered = new ArrayList<>();
		for (CustomField aCustomField : customFieldObjects)
		{
			CustomFieldType aCustomFieldType = aCustomField.getCustomFieldType();
			if (aCustomFieldType instanceof RenderableTextCFType
					&& aCustomFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:textfield"))
			{
				filtered.add(aCustomField);
			}
		}
		return filtered;
	}
	
	private List<CustomField> filterValidCustomFields(List<CustomField> customFieldObjects)
	{
		List<CustomField> filtered = new ArrayList<>();
		for (CustomField aCustomField : customFieldObjects)
		{
			CustomFieldType aCustomFieldType = aCustomField.getCustomFieldType();
			if (aCustomFieldType instanceof RenderableTextCFType
					|| aCustomFieldType instanceof UserCFType
					|| aCustomFieldType instanceof MultiUserCFType
					|| aCustomFieldType instanceof MultiGroupCFType
			)
			{
				filtered.add(aCustomField);
			}
		}
		return filtered;
	}
	
	public boolean isEventExists(String event)
	{
		// The posted id is compared as text with each event type id's int value, so "1" matches
		// but "01" does not.
		boolean exists = false;
		if (event != null)
		{
			Collection<EventType> evt = ComponentAccessor.getEventTypeManager().getEventTypes();
			for (EventType evType : evt)
			{
				Long id = evType.getId();
				if (event.equals("" + id.intValue()))
				{
					exists = true;
					break;
				}
			}
		}
		return exists;
	}
	
	public void setEventSelectorScript(String val)
	{
		fEventSelectorScript = getNulled(val);
	}
	
	public UIDirectiveSetBean[] getAllDirectiveSets()
	{
		List<UIDirectiveSetBean> dsBeans = new ArrayList<>();
		// Each directive set entity is wrapped in a UIDirectiveSetBean, keeping the order returned
		// by the entity service.
		List<JEMHDirectiveSetEntity> dsEntities = Arrays.asList(fAo.getAllDirectiveSets());
		dsEntities.forEach((dsEntity) -> {
			dsBeans.add(new UIDirectiveSetBean(dsEntity));
		});
		UIDirectiveSetBean[] dsBeanArray = new UIDirectiveSetBean[dsBeans.size()];
		return dsBeans.toArray(dsBeanArray);
	}
	
	public String getLinkCount(UIDirectiveSetBean dirSetEntity)
	{
		return "" + dirSetEntity.getLinks().size();
	}
	
	public void setPrivilegedUser(String privilegedUser)
	{
		fPrivilegedUser = getNulled(privilegedUser);
	}
	
	public void setFilterMentionedUsers(String value)
	{
		fFilterMentionedUsers = value.equalsIgnoreCase("on");
	}
	
	public void setAttachInlinedImages(String value)
	{
		fAttachInlinedImages = value.equalsIgnoreCase("on");
	}
	
	public void setExcludeSubjectPrefix(String value)
	{
		fExcludeSubjectPrefix = value.equalsIgnoreCase("on");
	}
	
	public boolean isServiceDeskInstalledAndLicensed()
	{
		return fApplicationAuthorization.isApplicationInstalledAndLicensed(ApplicationKeys.SERVICE_DESK);
	}
	
	public void setCustomerTemplates(String value)
	{
		fCustomerTemplates = value.equalsIgnoreCase("on");
	}
	
	public void setJiraDefaultTheme(int jiraDefaultTheme)
	{
		fJiraDefaultTheme = jiraDefaultTheme;
	}
	
	public void setNonJiraDefaultTheme(int nonJiraDefaultTheme)
	{
		fNonJiraDefaultTheme = nonJiraDefaultTheme;
	}
	
	public void setJsdDefaultTheme(int jsdDefaultTheme)
	{
		fJsdDefaultTheme = jsdDefaultTheme;
	}
	
	public int isDefaultJiraOrJsdSelected(String eventIdStr, NotificationProjectMappingBean projectMapping, String themeType)
	{
		// Returns -1 or -2 when a mapping for the event carries that template set id, else 0.
		// "Jsd" and "NonJira" pick those lists, and any other non-null themeType picks the Jira
		// list. A non-numeric event id throws before the try.
		long eventId = Long.parseLong(eventIdStr);
		int ret = 0;
		try
		{
			if (projectMapping != null)
			{
				Set<TemplateSetMappingBean> templateMappings;
				switch (themeType)
				{
					case "Jsd":
						templateMappings = projectMapping.getJsdTemplates();
						break;
					case "NonJira":
						templateMappings = projectMapping.getNonJiraTemplates();
						break;
					default:
						templateMappings = projectMapping.getJiraTemplates();
				}
				for (TemplateSetMappingBean templateMapping : templateMappings)
				{
					int tmplId = templateMapping.getTemplateSetId();
					int tmpId = templateMapping.getEventId();
					ret = getDefaultTemplateId(eventId, ret, tmplId, tmpId);
				}
			}
		}
		catch (Exception e)
		{
			LOG.error(e.getLocalizedMessage());
		}
		return ret;
	}
	
	private int getDefaultTemplateId(long eventId, int ret, int tmplId, int tmpId)
	{
		// ret comes back unchanged unless this mapping is for eventId with template set -1 or -2.
		// Example: mappings (event 4, set -2) then (event 4, set 8) give -2, because the second
		// leaves ret as it was.
		if (tmplId == -1 && tmpId == eventId)
		{
			ret = -1;
		}
		else if (tmplId == -2 && tmpId == eventId)
		{
			ret = -2;
		}
		return ret;
	}
	
	public void setJiraFilterAttLinks(String jiraFilterAttLinks)
	{
		this.fFilterJiraAttLinks = jiraFilterAttLinks.equalsIgnoreCase("on");
	}
	
	public void setNonJiraFilterAttLinks(String nonJiraFilterAttLinks)
	{
		this.fFilterNonJiraAttLinks = nonJiraFilterAttLinks.equalsIgnoreCase("on");
	}
	
	public void setWebhooksEnabled(String isWebhooksEnabled) {
	    // Read by doUpdateConfig before any evaluateWebhooks call, because isWebhooksEnabled
	    // overwrites this field with the stored value.
	    this.fIsWebhooksEnabled = isWebhooksEnabled.equalsIgnoreCase("on");
    }
	
	public Boolean isWebhooksEnabled() {
        // Reads the stored flag and copies it into fIsWebhooksEnabled, replacing any posted value.
        JEMHLsnConfigEntity config = fAo.getListenerConfiguration();
        boolean isEnabled = config.isWebhooksEnabled();
        fIsWebhooksEnabled = isEnabled;
        return isEnabled;
    }
    public void setWebhookUris(String webhookUris) {
        // Stored as posted, without nulling; doUpdateConfig saves it before getWebhookUris
        // replaces it with the stored value.
        this.fWebhookUris = webhookUris;
    }

	public String getWebhookUris() {
		JEMHLsnConfigEntity config = fAo.getListenerConfiguration();
		String webhookUris = config.getWebhookUris();
		fWebhookUris = webhookUris;
		return fWebhookUris;
	}

    public String[] getAllWebhooks() {
	    // Evaluates again on every call, so each webhook getter reflects the stored configuration
	    // at that moment; the arrays come from lists that evaluateWebhooks replaces only when
	    // webhooks are enabled and URIs are stored.
	    evaluateWebhooks();
        return fAllWebhooks.toArray(new String[fAllWebhooks.size()]);
    }

    public String[] getInvalidWebhooks() {
	    evaluateWebhooks();
        return fInvalidWebhooks.toArray(new String[fInvalidWebhooks.size()]);
    }

    public boolean isWebhooksValid() {
	    evaluateWebhooks();
        return fIsWebhookValid;
    }

    public String[] getNotAllowedWebhooks() {
	    evaluateWebhooks();
        return fNotAllowedWebhooks.toArray(new String[fNotAllowedWebhooks.size()]);
    }

    public boolean isWebhookValid(String webhook) {
	    // Any URI not in the invalid list counts as valid, including one that was never evaluated.
	    evaluateWebhooks();
        boolean result = false;
	    if (fInvalidWebhooks.contains(webhook)) {
	        result = false;
        } else {
            result = true;
        }
        return result;
    }

    public boolean isWebhookAllowed(String webhook) {
	    // Mirrors isWebhookValid, using the list of URIs that the outbound whitelist refused.
	    evaluateWebhooks();
        boolean result = false;
	    if (fNotAllowedWebhooks.contains(webhook)) {
	        result = false;
        } else {
            result = true;
        }
        return result;
    }

	public boolean isFieldSMSUserCredential(String fieldValue) {
 		boolean isUserCred = false;
 		// True only when the value is exactly the name of a USER_CREDENTIAL_KEYS constant; valueOf
 		// throws IllegalArgumentException for any other name, which is caught and gives false.
 		if (fieldValue != null && !fieldValue.isEmpty()) {
 			try {
 				JEMHSMSTransportProvider.USER_CREDENTIAL_KEYS.valueOf(fieldValue);
 				isUserCred = true;
			} catch(IllegalArgumentException e) {}
		}
		return isUserCred;
	}
}
