/*
 * Builds the maps of named objects that templates and scripts run against. The maps are a generic
 * template context for a given user, a script context that can carry an inbound mail message,
 * string-valued copies of both, and a sample context filled with placeholder mail data. The
 * constructor stores Jira managers and plugin services in fields, and each builder fills a fresh
 * map from them. Each builder also creates a new JEMHVelocityContextUtils tied to its own
 * FieldProcessorContext and finishes with applySecurityTo. getGenericContext briefly switches the
 * logged-in user on the shared authentication context and always switches it back in a finally
 * block.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.bc.issue.link.IssueLinkService;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.properties.LookAndFeelBean;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.mail.JiraMailQueueUtils;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.mail.util.MailAttachmentsManager;
import com.atlassian.jira.mail.util.MailAttachmentsManagerFactory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.VelocityParamFactory;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.web.util.OutlookDate;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHProjectMapperUtils;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHThreadMatchUtils;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.api.util.IJEMHDirectiveSetLinkManager;
import com.rentavan.jira.emh.engine.FieldProcessorContext;
import com.rentavan.jira.emh.engine.ProjectMapper;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.service.cache.JEMHCachedAuditConfig;
import com.rentavan.jira.emh.service.contextutil.JEMHProjectMapperUtils;
import com.rentavan.jira.emh.service.contextutil.JEMHThreadMatchUtils;
import com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.service.security.SafeGroupManager;
import com.rentavan.jira.emh.service.security.SafeTextUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.velocity.JemhDateUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring builds one instance with the injected dependencies below; every builder reads these
 * fields and only fills the map it creates.
 */
@Component
public class DefaultJEMHGenericContextProvider implements IJEMHGenericContextProvider {

	private static final Logger LOG = Logger.getLogger(DefaultJEMHGenericContextProvider.class);

	private CustomFieldManager fCustomFieldManager;
	private I18nHelper.BeanFactory fBeanFactory;
	private ApplicationProperties fJiraApplicationProperties;
	private UserManager fUserManager;
	private WatcherManager fWatcherManager;
	private RendererManager fRendererManager;
	private UserPropertyManager fUserPropertyManager;
	private IJEMHActiveObjectService fActiveObjectsService;
	private DateTimeFormatterFactory fDateTimeFormatterFactory;
	/**
	 * Built once in the constructor with the JVM default locale, so every context built later
	 * shares this formatter whatever user it is built for.
	 */
	private OutlookDate fOutlookDate;
	private VelocityParamFactory fVelocityParamFactory;
	private WebResourceUrlProvider fWebResourceManager;
	private LookAndFeelBean fLookAndFeel;
	private GroupManager fGroupManager;
    private IssueLinkService fIssueLinkService;
    private RemoteIssueLinkService fRemoteIssueLinkService;
    private IssueManager fIssueManager;
    private IJEMHDirectiveSetLinkManager fDirectiveSetLinkManager;
    private APIAccessor fApiAccessor;
    private JEMHDataService fJemhDataService;
    private IJEMHCacheManager fCacheManager;
    private IJEMHAttachmentFixer fAttachmentFixer;
	private MessageMgrUtils fMessageMgrUtils;
	private IJEMHDomainRuleResolver fDomainRuleResolver;
	private ProjectManager fProjectManager;

    
	@Autowired
	public DefaultJEMHGenericContextProvider(
			IJEMHActiveObjectService aos,
			@ComponentImport CustomFieldManager cfm, 
			@ComponentImport I18nHelper.BeanFactory bf,
			@ComponentImport GroupManager gm,
			@ComponentImport WatcherManager wm, 
			@ComponentImport RendererManager rm,
			@ComponentImport UserPropertyManager upm, 
			@ComponentImport DateTimeFormatterFactory dtff,
			@ComponentImport VelocityParamFactory vpf, 
			@ComponentImport WebResourceUrlProvider wrm,
			@ComponentImport IssueLinkService issueLinkService,
			@ComponentImport RemoteIssueLinkService remoteIssueLinkService,
			@ComponentImport IssueManager issueManager,
			IJEMHDirectiveSetLinkManager directiveSetLinkManager,
			APIAccessor apiAccessor,
			JEMHDataService jemhDataService,
			IJEMHCacheManager cacheManager,
			IJEMHAttachmentFixer jemhAttachmentFixer,
			MessageMgrUtils messageMgrUtils,
			IJEMHDomainRuleResolver domainRuleResolver,
			@ComponentImport ProjectManager projectManager
			) {

		fActiveObjectsService = aos;
		fCustomFieldManager = cfm;
		// The injected factory is only checked for null here; the factory kept in fBeanFactory is
		// fetched from ComponentAccessor on the next line.
		if (bf == null) {
			throw new IllegalArgumentException("Bean Factory was null through component import, should not be");
		}
		fBeanFactory = ComponentAccessor.getI18nHelperFactory();
		fJiraApplicationProperties = ComponentAccessor.getApplicationProperties();
		fUserManager = ComponentAccessor.getUserManager();
		fGroupManager = gm;
		fWatcherManager = wm;
		fRendererManager = rm;
		fUserPropertyManager = upm;
		fDateTimeFormatterFactory = dtff;
		// Needs fJiraApplicationProperties and fBeanFactory to be set first, which is why it comes
		// after those assignments.
		fOutlookDate = new OutlookDate(Locale.getDefault(), fJiraApplicationProperties, fBeanFactory, fDateTimeFormatterFactory);
		fVelocityParamFactory = vpf;
		fWebResourceManager = wrm;
		// Fetched once; its logo URL is still read on every getGenericContext call, so a logo
		// change shows up in contexts built later.
		fLookAndFeel = LookAndFeelBean.getInstance(fJiraApplicationProperties);
		fIssueLinkService = issueLinkService;
        fRemoteIssueLinkService = remoteIssueLinkService;
        fIssueManager = issueManager;
        fDirectiveSetLinkManager = directiveSetLinkManager;
        fApiAccessor = apiAccessor;
        fJemhDataService = jemhDataService;
        fCacheManager = cacheManager;
        fAttachmentFixer = jemhAttachmentFixer;
        fMessageMgrUtils = messageMgrUtils;
        fDomainRuleResolver = domainRuleResolver;
        fProjectManager = projectManager;
	}

	/**
	 * Delegates with a new, separate FieldProcessorContext, so the jemhUtils in the result is not
	 * bound to any caller-supplied config or message.
	 */
	@Override
	public Map<String, Object> getGenericContext(ApplicationUser remoteUser) {

		return getGenericContext(remoteUser, new FieldProcessorContext());
	}

	@Override
	public Map<String, Object> getGenericContext(ApplicationUser remoteUser, IJEMHFieldProcessorContext fpContext) {
		// The user logged in before anything changes is saved so the finally block can put it
		// back, even when building throws.
		JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
		ApplicationUser currentLoggedInUser = jac.getLoggedInUser();

		// The map is seeded with Jira's standard mail parameters; the changelogauthor, actionUser
		// and actionerUser values read below can only come from this seeding, since nothing else
		// has been added yet.
		Map<String, Object> context = JiraMailQueueUtils.getContextParamsBody(new HashMap<String, Object>());
	      // The map stores itself so templates and scripts can reach or pass along the whole
	      // context by one name.
	      context.put("context", context);

		Map<String, Object> updatedContext = context;
		try {

			if (remoteUser != null) {
				LOG.debug("remoteUser is [username=" + remoteUser.getName() 
						+ ", key=" + remoteUser.getKey() 
						+ ", email=" + remoteUser.getEmailAddress());
			}

			// A value of another type under these keys would throw ClassCastException, ending the
			// try early; the partly filled map is still returned.
			ApplicationUser changelogauthor = (ApplicationUser) context.get("changelogauthor");
			if (changelogauthor != null) {
				LOG.debug("changelog author is [username=" + changelogauthor.getName() 
						+ ", key=" + changelogauthor.getKey() 
						+ ", email=" + changelogauthor.getEmailAddress());
			}
			ApplicationUser actionUser = (ApplicationUser) context.get("actionUser");
			if (actionUser != null) {
				LOG.debug("actionUser is [username=" + actionUser.getName() 
						+ ", key=" + actionUser.getKey() 
						+ ", email=" + actionUser.getEmailAddress());
			}
			ApplicationUser actionerUser = (ApplicationUser) context.get("actionerUser");
			if (actionerUser != null) {
				LOG.debug("actionerUser is [username=" + actionerUser.getName() 
						+ ", key=" + actionerUser.getKey() 
						+ ", email=" + actionerUser.getEmailAddress());
			}

			// Put an I18n helper into the context, for the remote user if there is one
			if (remoteUser != null) {
				I18nHelper i18nBean = fBeanFactory.getInstance(remoteUser);
				context.put("i18n", i18nBean);

				// Add the actionUser to the VM context
				context.put("actionUser", remoteUser);
				context.put("actionerUser", remoteUser);
			} else {
				I18nHelper i18nBean = fBeanFactory.getInstance(Locale.getDefault());
				context.put("i18n", i18nBean);
			}
			// The same value goes under url and baseurl so templates using either name work.
			String baseurl = fJiraApplicationProperties.getString("jira.baseurl");
			context.put("contextType", "GENERIC_CONTEXT");
			context.put("url", baseurl);
			context.put("baseurl", baseurl);
			// Velocity calls methods on objects, so an instance is put here to let templates reach
			// the static StringUtils methods through it.
			context.put("stringUtils", new org.apache.commons.lang.StringUtils());
			context.put("padSize", IJEMHMessageManager.PADSIZE);
			context.put("lfbean", fLookAndFeel);
			context.put("rendererManager", fRendererManager);
			context.put("userPropertyManager", fUserPropertyManager);
			context.put("userManager", fUserManager);
			context.put("watcherManager", fWatcherManager);
			context.put("projectManager", fProjectManager);
			context.put("issueManager", fIssueManager);

			// For templates
			context.put("wikiRenderer", fRendererManager.getRendererForType("atlassian-wiki-renderer"));
			context.put("jemhVersion", new DefaultJEMHSystemConfigHelper(null).getJemhVersion());
			context.put("null", null);
			// Allow the user to put their own macros into templates by reading any configured into the context
			String macros = fActiveObjectsService.getGlobalMacros();
			context.put("jemhMacros", macros);
			
			context.put("jemhDateUtils", new JemhDateUtils());
			// This jemhUtils is bound to the fpContext argument and to this provider, so its
			// lookups see that caller's config, message and report.
			context.put("jemhUtils", new JEMHVelocityContextUtils(fActiveObjectsService, 
					fApiAccessor, 
					fpContext, 
					fJemhDataService, 
					fCacheManager, 
					fAttachmentFixer, 
					fMessageMgrUtils, this));

			context.put("jemhDirectiveSetLinkManager", fDirectiveSetLinkManager);

			if (fOutlookDate != null) {
				context.put("dateFormatter", fOutlookDate);
			} else {
				context.put("dateFormatter",
						fDateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.DATE_TIME_PICKER));
			}
			// set attachmentsmanager through the MailAttachmentsManagerFactory
			MailAttachmentsManager attachmentsManager = ComponentAccessor
					.getComponentOfType(MailAttachmentsManagerFactory.class).createAttachmentsManager();
			// A manager is created from the factory on every call rather than held in a field, so
			// contexts do not share one.
			context.put("attachmentsManager", attachmentsManager);
			// Values conventionally used in mail headers to mark automated mail, exposed as plain
			// strings.
			context.put("Precedence", "bulk");
			context.put("Auto-Submitted", "auto-generated");
			// Despite the names, allComments, allUsers and allRoles hold the comment, user and
			// project role managers, not collections.
			context.put("allComments", ComponentAccessor.getCommentManager());
			context.put("allUsers", ComponentAccessor.getUserManager());
			context.put("allRoles", ComponentAccessor.getComponent(ProjectRoleManager.class));
			context.put("customFieldManager", fCustomFieldManager);
			context.put("issueLinkService", fIssueLinkService);
            context.put("remoteIssueLinkService", fRemoteIssueLinkService);
            
            // Adds the Assets facades only when Assets is installed; see setAssets.
            setAssets(context);

			// Expose these types to scripts
			context.put("Long", Long.class);
			context.put("Integer", Integer.class);

			
			if (remoteUser != null) {
				// getDefaultVelocityParams reads the user from the authentication context, so the
				// remote user is set first; the finally block restores the saved user afterwards.
				// The result may be a different map, which is why later entries go into
				// updatedContext.
				jac.setLoggedInUser(remoteUser);
				updatedContext = fVelocityParamFactory.getDefaultVelocityParams(context, jac);
			}

			String jiraLogo = fLookAndFeel.getLogoUrl();
			// When the look-and-feel has no logo URL, the jiraLogoUrl key is left out rather than
			// set to an empty value.
			if ((jiraLogo != null) && !jiraLogo.isEmpty()) {
				jiraLogo = fWebResourceManager.getStaticResourcePrefix( UrlMode.AUTO) + jiraLogo;
			  updatedContext.put("jiraLogoUrl", jiraLogo); 
			}
			
			IJEMHCachedAuditConfig auditConfig = fCacheManager.getCachedAuditConfig();
			// The cached audit config is wrapped in a new JEMHCachedAuditConfig instance, so the
			// cache's own object is not the one placed in the context.
			IJEMHCachedAuditConfig auditConfigClone = new JEMHCachedAuditConfig(auditConfig);
			updatedContext.put("auditConfig", auditConfigClone);
		} catch (Exception e) {
			// Any failure is only logged; the map is returned with whatever entries were added
			// before the failure.
			LOG.error("Unhandled exception during getGenericContext() : " + 
					e.getLocalizedMessage(), e);
		} finally {
			// Runs on every path, including when no switch was made, leaving the authentication
			// context as the caller had it.
			jac.setLoggedInUser(currentLoggedInUser);
		}

		// Done after the try so any jirautils entry from the seeding or the default parameters is
		// removed even when building failed midway.
		if (updatedContext.containsKey("jirautils")) {
			updatedContext.remove("jirautils");
		}
		// Applied last so the wrapped text utilities and group manager replace any entries of the
		// same names added earlier.
		applySecurityTo(updatedContext);
		return updatedContext;
	}
	
	/**
	 * Builds the normal generic context, which has already switched and restored the user, then
	 * replaces jemhUtils with one whose fpContext carries the given runtime config and a new
	 * report.
	 */
	@Override
	public Map<String, Object> getGenericContext(ApplicationUser remoteUser, IJEMHRuntimeConfig config) {
		Map<String, Object> context = getGenericContext(remoteUser);
		
		FieldProcessorContext fpContext = new FieldProcessorContext();
		fpContext.setConfig(config);
		fpContext.setReport(new InboundMailProcessingReport());
		
		// Replace JEMHUtils in the normal context with a runtime config that the user can configure for other JEMH operations   
        JEMHVelocityContextUtils jemhUtils = new JEMHVelocityContextUtils(fActiveObjectsService, 
				fApiAccessor, 
				fpContext, 
				fJemhDataService, 
				fCacheManager, 
				fAttachmentFixer, 
				fMessageMgrUtils, 
				this);
		context.put("jemhUtils", jemhUtils);
		context.put("jemhDateUtils", new JemhDateUtils());
		// Runs again because entries were changed after the inner call, keeping the wrapped
		// utilities as the final values.
		applySecurityTo(context);
		return context;
	}

	/**
	 * Starts from the base script context and replaces jemhUtils with one bound to this message,
	 * config and report. It adds mapper and thread-match utilities built around that same
	 * fpContext, plus the message's sender, dates, recipients, subject and body.
	 */
	@Override
	public Map<String, Object> getGenericScriptContext(Message message,
			IJEMHRuntimeConfig config,
			IJEMHInboundReport report,
			IJEMHScriptEngineManager scriptEngineManager,
			JemhStaticAccessor jsa) {
		LOG.debug("getGenericScriptContext(message)");
		Map<String, Object> context = this.getGenericScriptContext();
		try {
			FieldProcessorContext fpContext = new FieldProcessorContext();
			fpContext.setConfig(config);
			fpContext.setMessage(message);
			// A null report is replaced by a new one for fpContext only; EMHMailAndUserUtils below
			// still receives the report argument exactly as passed.
			fpContext.setReport(report != null ? report : new InboundMailProcessingReport());

			// Replace JEMHUtils in the normal context with a custom field or other fieldProcessorContext specific config,
			// that the user can use for other custom field or post function JEMH operations   
	        JEMHVelocityContextUtils jemhUtils = new JEMHVelocityContextUtils(fActiveObjectsService, 
					fApiAccessor, 
					fpContext, 
					fJemhDataService, 
					fCacheManager, 
					fAttachmentFixer, 
					fMessageMgrUtils, 
					this);
			context.put("jemhUtils", jemhUtils);
			// The body is extracted once and reused for both the ProjectMapper and the body key,
			// so both see the same text.
			String messageBody = jemhUtils.getMessageBody(message);

			EMHMailAndUserUtils mailUtils = new EMHMailAndUserUtils(config, 
					report, 
					fMessageMgrUtils, 
					fCacheManager,
					fActiveObjectsService,
					fApiAccessor,
					this);
			// The mapper takes its report from fpContext, which is never null here because of the
			// substitution above.
			ProjectMapper mapper = new ProjectMapper(fGroupManager,
					JiraDataAccessor.getAccessor().getJiraDataAccessor(),
					fJiraApplicationProperties,
					JiraDataAccessor.getAccessor().getCustomFieldManager(),
					jsa, scriptEngineManager, 
					fpContext.getReport(),
					JiraDataAccessor.getAccessor().getUserManager(),
					mailUtils, messageBody,
					fpContext,
					fDomainRuleResolver);
	        IJEMHProjectMapperUtils jemhMapperUtils = new JEMHProjectMapperUtils(mapper, fpContext, message, mailUtils);
			context.put("jemhMapperUtils", jemhMapperUtils);
	        
	        IJEMHThreadMatchUtils jemhThreadUtils = new JEMHThreadMatchUtils(fpContext);
			context.put("jemhThreadUtils", jemhThreadUtils);

	        JemhDateUtils jemhDateUtils = new JemhDateUtils();
			context.put("jemhDateUtils", jemhDateUtils);

	        context.put("context", context);
			// With a null message none of the message keys are added, so scripts must check for
			// their presence.
			if (message != null) {
				try {
					// Only the first From address is used; it is cast to InternetAddress, and any
					// other address type throws into the outer catch.
					if (message.getFrom() != null && message.getFrom().length > 0) {
						context.put("fromAddress", message.getFrom()[0]);

						// Look up the sender email address to see if it's an exiting JIRA user, so post-processing script
						// has that context available
						context.put("senderUser", jemhUtils.getUserByEmail((InternetAddress) message.getFrom()[0]));
					}
					// Missing sent or received dates fall back to the time the context is built.
					context.put("sentDate", message.getSentDate() != null ? message.getSentDate() : new Date());
					context.put("receivedDate", message.getReceivedDate() != null ? message.getReceivedDate() : new Date());
					// Replaces the OutlookDate formatter from the base context with the Jira
					// date-time picker style for message scripts.
					context.put("dateFormatter",
							fDateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.DATE_TIME_PICKER));
					context.put("allAddresses", message.getAllRecipients());
					context.put("subject", message.getSubject());
					context.put("toAddresses", message.getRecipients(Message.RecipientType.TO));
					context.put("ccAddresses", message.getRecipients(Message.RecipientType.CC));
					context.put("bccAddresses", message.getRecipients(Message.RecipientType.BCC));

					context.put("body", messageBody);

				} catch (MessagingException e) {
					// A failure while reading recipients leaves the keys already put and skips the
					// rest, including body.
					LOG.error("Failed to extract messagse recipients for context", e);
				}
			}
			applySecurityTo(context);
		} catch (Exception e) {
			// On any other failure the base context is still returned, with whatever message
			// entries were added before the error.
			LOG.error("Unexpected Exception building script context for message, please log a bug report: "
					+ "https://support.example/servicedesk/customer/portal/1 ", e);
		}

		LOG.debug("getGenericScriptContext(message) done");
		return context;
	}

	/**
	 * Builds the generic script context and converts its values to strings.
	 * @return Map<String, Object> of the generic script context keys, each value being its string form,
	 * or null where that is empty or the value is null.
	 */
	@Override
	public Map<String, Object> getGenericScriptContextProperties(){
		LOG.debug("getGenericScriptContextProperties()");
		String paramKey;
		Object paramValue;
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Map<String, Object> genericContext = this.getGenericScriptContext();
		
		for	(Map.Entry<String, Object> context : genericContext.entrySet()) {
			paramKey = context.getKey();
			paramValue = context.getValue();
			// Each value becomes its toString form and an empty string becomes null; for example,
			// the Long entry becomes the text "class java.lang.Long" and a value whose toString is
			// "" becomes null.
			if (paramValue != null) {
				paramValue = StringUtils.isNotEmpty(paramValue.toString()) ? paramValue.toString() : null;	
			} else {
				// Null values are logged but their keys are still kept in the result, mapped to
				// null.
				LOG.info("Generic context key=[" + paramKey + "] , value=[" + paramValue + "]");
			}
		    resultMap.put(paramKey, paramValue);
		}		
		return resultMap;
	}
	
	/**
	 * Same string conversion as getGenericScriptContextProperties, applied to the full generic
	 * context for the given user and fpContext, including the user switch that builder performs.
	 */
	@Override
	public Map<String, Object> getGenericContextProperties(ApplicationUser remoteUser, 
			IJEMHFieldProcessorContext fpContext) {
		String paramKey;
		Object paramValue;
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Map<String, Object> genericContext = this.getGenericContext(remoteUser, fpContext);
		
		for	(Map.Entry<String, Object> context : genericContext.entrySet()) {
			paramKey = context.getKey();
			paramValue = context.getValue();
			if (paramValue != null) {
				paramValue = StringUtils.isNotEmpty(paramValue.toString()) ? paramValue.toString() : null;	
			} else {
				LOG.info("Generic context key=[" + paramKey + "] , value=[" + paramValue + "]");
			}
		    resultMap.put(paramKey, paramValue);
		}		
		return resultMap;
	}

	/**
	 * Builds the base script context from a plain, unseeded map with no user switching; the
	 * message-based overload and the properties view both start from it.
	 */
	@Override
	public Map<String, Object> getGenericScriptContext() {
		LOG.debug("getGenericScriptContext()");
		Map<String, Object> context = new HashMap<String, Object>();
		// Put before the try, so even a context whose building failed is marked with its type.
		context.put("contextType", "GENERIC_SCRIPT_CONTEXT");
		try {
			context.put("baseurl", fJiraApplicationProperties.getString("jira.baseurl"));
			context.put("log", UserScriptLogger.LOG);
			context.put("commentManager", ComponentAccessor.getCommentManager());
			context.put("customFieldManager", fCustomFieldManager);
			context.put("issueManager", fIssueManager);
			context.put("issueLinkService", fIssueLinkService);
            context.put("remoteIssueLinkService", fRemoteIssueLinkService);
            context.put("projectRoleManager", ComponentAccessor.getComponentOfType(ProjectRoleManager.class));
            context.put("userManager", fUserManager);
            context.put("userPropertyManager", fUserPropertyManager);
            context.put("watcherManager", fWatcherManager);
            context.put("projectManager", fProjectManager);
            context.put("searchService", ComponentAccessor.getComponentOfType(SearchService.class));
            context.put("userSearchService", ComponentAccessor.getComponentOfType(UserSearchService.class));
            context.put("applicationProperties", fJiraApplicationProperties);
    		context.put("pagerFilter", new PagerFilter());
    		// A new builder is made for each context, so scripts never share query-building state
    		// between contexts.
    		context.put("jqlQueryBuilder", JqlQueryBuilder.newBuilder());
    		
			FieldProcessorContext fpContext = new FieldProcessorContext();
            // Config and message are set to null explicitly, so this jemhUtils has no inbound mail
            // to work against.
            fpContext.setConfig(null);
            fpContext.setMessage(null);
            fpContext.setReport(new InboundMailProcessingReport());

			// Replace JEMHUtils in the normal context with a custom field or other fieldProcessorContext specific config,
			// that the user can use for other custom field or post function JEMH operations   
	        JEMHVelocityContextUtils jemhUtils = new JEMHVelocityContextUtils(fActiveObjectsService, 
					fApiAccessor, 
					fpContext, 
					fJemhDataService, 
					fCacheManager, 
					fAttachmentFixer, 
					fMessageMgrUtils, 
					this);
			context.put("jemhUtils", jemhUtils);
			context.put("jemhDateUtils", new JemhDateUtils());			

			context.put("jemhVersion", new DefaultJEMHSystemConfigHelper(null).getJemhVersion());
			
			// Expose these types to scripts
			context.put("Long", Long.class);
			context.put("Integer", Integer.class);
			
			if (fOutlookDate != null) {
				context.put("dateFormatter", fOutlookDate);
			} else {
				context.put("dateFormatter",
						fDateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.DATE_TIME_PICKER));
			}
			
			context.put("context", context);
			
            setAssets(context);
			
			applySecurityTo(context);
		} catch (Exception e) {
			// Failures are logged and the partly filled map is returned instead of throwing.
			LOG.error("Unexpected Exception building script context, please log a bug report: "
					+ "https://support.example/servicedesk/customer/portal/1 ", e);
		}

		LOG.debug("getGenericScriptContext() done");
		return context;
	}
	
	// Puts safe text utils and a safe group manager into the context
	private void applySecurityTo(Map<String, Object> context) {
		// The same wrapped instance goes under both spellings so templates using either name get
		// it. Every context builder calls this method last, so these entries replace any unwrapped
		// ones put earlier.
		final SafeTextUtils textutils = new SafeTextUtils();
		context.put("textutils", textutils);
		context.put("textUtils", textutils);
		SafeGroupManager groupManager = new SafeGroupManager(fGroupManager);
		context.put("groupManager", groupManager);
	}
	
	/**
	 * Builds a sample script context with no real mail. It holds an empty MimeMessage, fixed
	 * example addresses, the logged-in user as sender, fixed subject and body text, and a template
	 * issue built from a blank issue.
	 */
	@Override
	public Map<String, Object> getFakeScriptContextAdditions(){
		final Map<String, Object> fakeCtx = new HashMap<String, Object>();
		fakeCtx.put("context", fakeCtx);
		
		// Parsing an empty stream with a null session gives a message with no headers or content;
		// try-with-resources closes the stream.
		try (final ByteArrayInputStream is =  new ByteArrayInputStream(new byte[0])){
			MimeMessage message = new MimeMessage(null, is);
			FieldProcessorContext fpContext = new FieldProcessorContext();
			fpContext.setMessage(message);
			fpContext.setReport(new InboundMailProcessingReport());
			
			// Use the real JEMHUtils, this is only additions to the context, and the user expects real functionality
			JEMHVelocityContextUtils jemhUtils = new JEMHVelocityContextUtils(fActiveObjectsService, 
					fApiAccessor, 
					fpContext, 
					fJemhDataService, 
					fCacheManager, 
					fAttachmentFixer, 
					fMessageMgrUtils, 
					this);
			
			fakeCtx.put("jemhUtils", jemhUtils);
			// The thread and mapper utilities use their no-argument constructors here, unlike the
			// real script context, which binds them to a FieldProcessorContext.
			fakeCtx.put("jemhThreadUtils", new JEMHThreadMatchUtils());
			fakeCtx.put("jemhMapperUtils", new JEMHProjectMapperUtils());
			fakeCtx.put("jemhDateUtils", new JemhDateUtils());			

			fakeCtx.put("message", message);
			fakeCtx.put("fromAddress", new InternetAddress("sender@example.com"));
			fakeCtx.put("senderUser", 
					ComponentAccessor
					.getJiraAuthenticationContext()
					.getLoggedInUser());
			fakeCtx.put("allAddresses", new InternetAddress[]{
					new InternetAddress("recipient1@example.com"),
					new InternetAddress("recipient2@example.com")});
			fakeCtx.put("toAddresses", new InternetAddress[]{
					new InternetAddress("to-address1@example.com"),
					new InternetAddress("to-address2@example.com")});
			fakeCtx.put("ccAddresses", new InternetAddress[]{
					new InternetAddress("cc-address1@example.com"),
					new InternetAddress("cc-address2@example.com")});
			fakeCtx.put("bccAddresses", new InternetAddress[]{
					new InternetAddress("bcc-address1@example.com"),
					new InternetAddress("bcc-address2@example.com")});
		} catch (MessagingException | IOException e) {
			// If message parsing or address creation fails, the remaining entries in the try are
			// skipped, but subject, body and relatedIssue below are still added.
			LOG.error("Exception during creation of fake script context additions", e);
		}
		
		fakeCtx.put("subject", "This text will be the email subject");
		fakeCtx.put("body", "This text will be the pre-processed email body");
		fakeCtx.put("relatedIssue", 
				ComponentAccessor.getComponentOfType(TemplateIssueFactory.class)
	        .getTemplateIssue(ComponentAccessor.getIssueFactory().getIssue()));
		
		applySecurityTo(fakeCtx);
		return fakeCtx;
	}
	
	/**
	 * For each entry whose key starts with customfield_, copies the key and value into a new map
	 * and stores that map back into the given map under extractedResultMap. For example,
	 * {customfield_10000=x, summary=y} gains extractedResultMap={customfield_10000=x}. A null map
	 * is left alone and null keys are skipped.
	 */
	@Override
	public void addNonJemhContextAdditionsFrom(Map<String, Object> extractedFieldMap) {
		Set<String> extractedKeySet;
		String aKey;
		Object aValue;
		HashMap<String, Object> cfMap = new HashMap<String, Object>();
		if (extractedFieldMap != null) {
			extractedKeySet = extractedFieldMap.keySet();
			Iterator<String> iterator = extractedKeySet.iterator();
			while (iterator.hasNext()) {
				aKey = iterator.next();
				if (aKey != null) {
					if (aKey.startsWith("customfield_")) {
						aValue = extractedFieldMap.get(aKey);
						cfMap.put(aKey, aValue);
					}
				}
			}
			// The put happens after the loop, so the key set is not changed while it is being
			// iterated; extractedResultMap does not start with customfield_, so a repeat call
			// replaces it without nesting.
			extractedFieldMap.put("extractedResultMap", cfMap);
		}
	}
	
    private void setAssets(Map<String, Object> context) {
		// Nothing is added when Assets is not installed, and each facade key is added only when
		// its facade is non-null, so any subset of the four keys can be present.
		if (fApiAccessor.isAssetsInstalled()) {
			// For Assets support in JEMH
			Object o =  fApiAccessor.getAssetsObjectFacade();
			Object facadeType =  fApiAccessor.getAssetsObjectTypeFacade();
			Object schemaFacade =  fApiAccessor.getAssetsObjectSchemaFacade();
			Object attributeFacade =  fApiAccessor.getAssetsObjectTypeAttributeFacade();
			if (o != null) {
				context.put("objectFacade", o);
			}
			if (facadeType != null) {
				context.put("objectTypeFacade", facadeType);
			}
			if (schemaFacade != null) {
				context.put("objectSchemaFacade", schemaFacade);
			}
			if (attributeFacade != null) {
				context.put("objectTypeAttributeFacade", attributeFacade);
			}
		}
    }
	
}
