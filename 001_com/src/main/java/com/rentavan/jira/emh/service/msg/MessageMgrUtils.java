/*
 * Builds and addresses outbound email notifications for a Jira plugin. It covers address-list
 * formatting and merging, MIME multipart assembly with issue attachments, static resources and
 * inline images, Velocity context building and rendering, and filtering of NotificationRecipient
 * sets by permission, security level, preference and limits. createMimeBodyPart gathers the
 * issue's attachments, trims them by size, tag and file name, and passes the surviving set to
 * createMultipart. createMultipart adds the body part first, then inline and attached parts, and
 * sets the rewritten, CSS-styled HTML or text body last. createThreadMatchRejectMessage chains
 * several of these: it builds a context, loads a template set, renders subject and body through
 * renderWithRetry, builds the multipart, resolves a from address and enqueues the mail. The remove
 * and filter helpers change the recipient set passed in, except
 * filterForOnlyNotificationSchemeRecipients, which returns the set to use.
 */
package com.rentavan.jira.emh.service.msg;

import com.atlassian.botocss.Botocss;
import com.atlassian.dc.filestore.api.FileStore;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.ThumbnailAccessor;
import com.atlassian.jira.issue.changehistory.metadata.HistoryMetadataManager;
import com.atlassian.jira.issue.changehistory.metadata.renderer.HistoryMetadataRenderHelper;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentPermissionManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelPermission;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.mail.CssInliner;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.mail.IssueTemplateContext;
import com.atlassian.jira.mail.JiraMailQueueUtils;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.mail.TemplateUser;
import com.atlassian.jira.mail.util.MailAttachmentsManager;
import com.atlassian.jira.mention.MentionFinder;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.notification.NotificationType;
import com.atlassian.jira.notification.NotificationTypeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.action.util.DiffViewRenderer;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.engine.FieldProcessorContext;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.EntityPropertyUtils;
import com.rentavan.jira.emh.engine.support.InlineRenderResponse;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.engine.support.SVGConverter;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.engine.support.image.ImageUtils;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHUsageService;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.NoRecipientsException;
import com.rentavan.jira.emh.service.OutboundMailImageInliner;
import com.rentavan.jira.emh.service.UnhandledException;
import com.rentavan.jira.emh.service.cache.JEMHCachedTemplate;
import com.rentavan.jira.emh.service.listener.AttachmentLocator;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHThemeEntity;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.PatternSyntaxException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.stereotype.Component;

/**
 * Every field is a final reference to a Jira or plugin service and no per-message state is kept,
 * so one instance can serve all notifications. renderWithRetry is the only synchronized method.
 */
@Component
public class MessageMgrUtils {
	
	private static final Logger LOG = Logger.getLogger(MessageMgrUtils.class);
	/**
	 * Appended to a rendered from-name so that InternetAddress.parse can validate the name as the
	 * personal part of a full address; see renderSystemDefaultFromName.
	 */
	private static final String TEST_AT_LOCALHOST = " <test@localhost>";
	/**
	 * Output lists are joined with COMMA_SPACE, but input is split on COMMA alone, so spaces
	 * around entries are removed by trimming each piece, not by the split.
	 */
	private static final String COMMA_SPACE = ", ";
	private static final String COMMA = ",";
	private static final String TEXT_HTML = "text/html";
	private static final String TEXT_PLAIN = "text/plain";
	/**
	 * Context key under which a comment trigger supplies its MutableComment; createMimeBodyPart
	 * reads it to find attachment references in the raw comment text when there is no HTML body.
	 */
	private static final String COMMENT_CONTEXT_KEY = "comment";

	final private AttachmentManager fAttachmentManager;
	final private ApplicationProperties fJiraApplicationProperties;
	final private CssInliner fCssInliner;
    final private TemplateIssueFactory fTemplateIssueFactory;
    /**
     * Supplies per-user or per-locale I18nHelper instances when issue event contexts are built.
     */
    final private I18nHelper.BeanFactory fBeanFactory;
    final private FieldLayoutManager fFieldLayoutManager;
    private final RendererManager fRendererManager;
    private final HistoryMetadataManager fHistoryMetaDataManager;
    /**
     * Built in the constructor from the application properties and the injected I18nHelper, which
     * is not kept otherwise.
     */
    private final HistoryMetadataRenderHelper fHistoryMetadataHelper;
    private final JiraDurationUtils fJiraDurationUtils;
    private final DiffViewRenderer fDiffViewRenderer;
    private final EventTypeManager fEventTypeManager;
    private final WebResourceUrlProvider fResourceManager;
    private final DateTimeFormatterFactory fDateTimeFormatterFactory;
    private final JiraDataAccessor fJiraDataAccessor;
    private final CustomFieldManager fCustomFieldManager;
    private final AggregateTimeTrackingCalculatorFactory fAggregateTimeTrackingCalculatorFactory;
    private final PermissionManager fPermissionManager;
    private final IssueSecurityLevelManager fIssueSecurityLevelManager;
    private final IssueSecuritySchemeManager fIssueSecuritySchemeManager;
    private final NotificationTypeManager fNotificationTypeManager;
    
    private final MentionFinder fMentionFinder;
    private final UserManager fUserManager;
    private final IJEMHActiveObjectService fActiveObjectsService;
    private final JEMHDataService fJemhDataService;
    private final IJEMHTemplateManager fJemhTemplateSetManager;
    private final IJEMHCacheManager fCacheManager;
    private final APIAccessor fApiAccessor;
    private final IJEMHVelocityManager fVelocityManager;
    private final IJEMHUsageService fUsageService;
	
	/**
	 * Most collaborators are injected, but the I18n bean factory, duration utils, diff renderer,
	 * notification type manager and user manager are looked up through ComponentAccessor. The Jira
	 * component registry must therefore be usable when this bean is constructed.
	 */
	public MessageMgrUtils(@ComponentImport AttachmentManager attachmentManager,
			@ComponentImport ApplicationProperties jiraApplicationProperties,
			@ComponentImport CssInliner cssInliner,
			@ComponentImport FieldLayoutManager fieldLayoutManager,
            @ComponentImport TemplateIssueFactory templateIssueFactory,
            @ComponentImport RendererManager rendererManager,
            @ComponentImport HistoryMetadataManager historyMetaDataManager,
            @ComponentImport I18nHelper i18nHelper,
            @ComponentImport EventTypeManager eventTypeManager,
            @ComponentImport WebResourceUrlProvider resourceManager,
            @ComponentImport DateTimeFormatterFactory dtf,
            @ComponentImport CustomFieldManager customFieldManager,
            @ComponentImport AggregateTimeTrackingCalculatorFactory aggregateTimeTrackingCalculatorFactory,
            @ComponentImport PermissionManager permissionManager,
            @ComponentImport IssueSecurityLevelManager issueSecurityLevelManager,
            @ComponentImport IssueSecuritySchemeManager issueSecuritySchemeManager,
            @ComponentImport MentionFinder mentionFinder,
            IJEMHActiveObjectService aos,
            JEMHDataService jemhDataService,
            JiraDataAccessor jda,
            IJEMHTemplateManager jemhTemplateSetManager,
            IJEMHCacheManager cacheManager,
            APIAccessor apiAccessor,
            IJEMHVelocityManager velocityManager,
            IJEMHUsageService usageService) 
	{
		fAttachmentManager = attachmentManager;
		fJiraApplicationProperties = jiraApplicationProperties;
		fCssInliner = cssInliner;
		fBeanFactory = ComponentAccessor.getComponent(I18nHelper.BeanFactory.class);
		fFieldLayoutManager = fieldLayoutManager;
		fTemplateIssueFactory = templateIssueFactory;
		fRendererManager = rendererManager;
		fHistoryMetaDataManager = historyMetaDataManager;
		fHistoryMetadataHelper = new HistoryMetadataRenderHelper(fJiraApplicationProperties, i18nHelper);
		fJiraDurationUtils = ComponentAccessor.getComponent(JiraDurationUtils.class);
		fDiffViewRenderer = ComponentAccessor.getComponent(DiffViewRenderer.class);
		fEventTypeManager = eventTypeManager;
		fResourceManager = resourceManager;
		fDateTimeFormatterFactory = dtf;
		fCustomFieldManager = customFieldManager;
		fAggregateTimeTrackingCalculatorFactory = aggregateTimeTrackingCalculatorFactory;
		fPermissionManager = permissionManager;
		fIssueSecurityLevelManager = issueSecurityLevelManager;
		fIssueSecuritySchemeManager = issueSecuritySchemeManager;
		fNotificationTypeManager = ComponentAccessor.getComponent(NotificationTypeManager.class);
		fMentionFinder = mentionFinder;
		fUserManager = ComponentAccessor.getUserManager();
		fActiveObjectsService = aos;
		fJemhDataService = jemhDataService;
		fJiraDataAccessor = jda;
		fJemhTemplateSetManager = jemhTemplateSetManager;
		fCacheManager = cacheManager;
		fApiAccessor = apiAccessor;
		fVelocityManager = velocityManager;
		fUsageService = usageService;
	}
	
    public String formatSimpleAddresseeList(String addresseelist) {
        String ret = null;
        if (addresseelist != null && addresseelist.trim().length() > 0) {
            StringBuilder formatted = new StringBuilder();
            // String.split drops trailing empty pieces, so an input of only commas, such as ',',
            // yields an empty array here.
            String[] addresses = addresseelist.split(COMMA);
            for (int i = 0; i < addresses.length; i++) {
                formatted.append(addresses[i].trim());
                if (i + 1 < addresses.length) {
                    formatted.append(COMMA_SPACE);
                }
            }
            // Catches the empty-array case above, so callers get null instead of an empty string.
            if (formatted.length() > 0)
                ret = formatted.toString();
        }
        return ret;
    }
    
    /**
     * Converts the provided list<String> variable into a CSV String and returns that
     * @param emails the list<String> for which a CSV String will be returned
     * @return the CSV String of the provided list of String
     */
    public String buildAddressCsv(List<String> emails) {
        // Joins with a bare comma and no space, unlike the other joiners in this class. An empty
        // list yields an empty string, and a null list throws NullPointerException when iterated.
        StringBuilder sb = new StringBuilder();
        for (String anEmail : emails) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(anEmail);
        }
        return sb.toString();
    }
    
    /**
     * Trims each address and joins with ', ' in whatever order the given set iterates, so a
     * HashSet gives no stable ordering. No validation or case-insensitive de-duplication is done
     * here.
     */
    public String convertEmailAddressSetToCsv(Set<String> mergedCc) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = mergedCc.iterator();
        while (iterator.hasNext()) {
            String addressee = iterator.next();
            addressee = addressee.trim();
            sb.append(addressee);
            if (iterator.hasNext())
                sb.append(COMMA_SPACE);
        }
        return sb.toString();
    }
    
    /**
     * Uses the same normalisation as formatSimpleAddresseeList, but without its null and blank
     * handling: csv must not be null, and an empty string returns an empty string.
     */
    public String sanitiseCsvAddresses(String csv)
    {
        StringBuilder sb = new StringBuilder();
        
        String[] arr = csv.split(COMMA);
        for (int i =0; i < arr.length; i++) {
            String anAddress = arr[i].trim();
            sb.append(anAddress);
            if (i +1 < arr.length) {
                sb.append(COMMA_SPACE);
            }
        }
        
        return sb.toString();
    }
    

    /**
     * Combines the (comma separated values), entity and user addresses as and return a combined list
     * @param issueObj current issue object
     * @param currentActionUser - current action user object
     * @param csvAddressees comma separated addresses, supports the ; or , or CR/LF deliminted
     * @param cfIds  user custom fields
     * @param entityCsv  entity types
     * @param additionalCsvAddresses further comma separated addresses appended to csvAddressees
     * @return A combined list of Set<String> addresses for the defined addreesees or entity/cfIds
     */
    public Set<String> mergeAddressees(Issue issueObj, ApplicationUser currentActionUser, String csvAddressees, String cfIds, String entityCsv, String additionalCsvAddresses)
    {
        // Builds one set from three sources: the literal CSV lists, the addresses
        // EMHMailAndUserUtils resolves for the entity CSV, and those resolved for the user custom
        // field IDs. Only literal entries go through addIfValidAndNotPresent. Resolved ones are
        // added with addAll, so the HashSet removes their duplicates only by exact, case-sensitive
        // string equality.
        Set<String> uniqueAddresses = new HashSet<String>();
        
        // Combine additional csv addreses with existing csv addresses
        if (additionalCsvAddresses != null && !additionalCsvAddresses.isEmpty()) {
        	// The extra list is appended with a comma so that both lists are tokenised in a single
        	// pass below.
        	csvAddressees = csvAddressees + COMMA + additionalCsvAddresses;
        }
        
        // CSV first, allowing for ; delimited input 
        if (csvAddressees != null) 
        {
        	String aVal = csvAddressees.replace(";", COMMA);
        	aVal = aVal.replaceAll("\r", "");
        	aVal = aVal.replaceAll("\n", COMMA);
            
            String[] split = aVal.split(COMMA);
            for (String s : split) {
                String candidate = s.trim();
                // Blank pieces, from doubled delimiters such as ';;' or a line break after a
                // comma, are skipped here.
                if (candidate.length() > 0) {
                    EMHMailAndUserUtils.addIfValidAndNotPresent(uniqueAddresses, candidate);
                }
            }
        }

        // then entities & cfids
        uniqueAddresses.addAll(EMHMailAndUserUtils.getAddressesForEntities(issueObj, currentActionUser, entityCsv));
        // Entity addresses are added before custom field addresses, but the set keeps no order, so
        // this sequence does not affect the result.
        uniqueAddresses.addAll(EMHMailAndUserUtils.getAddressesForUserCustomField(issueObj, cfIds));

        LOG.debug("Merged unique addresses, contains " + uniqueAddresses.size() + " items");
        
        return uniqueAddresses;
    }
    
    /**
     * Removes from current every address that is also present in other, ignoring case
     * @param current the current Set<String>
     * @param other the Set<String> for checking existing
     */
    public void removeFrom(Set<String> current, Set<String> other) {
        // Compares every pair case-insensitively, so the cost grows with the product of the two
        // set sizes. Matches are collected first and removed afterwards, because removing from
        // current while iterating it would throw ConcurrentModificationException. If either set is
        // null nothing happens, and other is never modified.
        if (current != null && other != null) {
            LOG.debug("Starting with " + current.size() + " current recipients and " + other.size() + " potential new ones");
            Set<String> todelete = new HashSet<String>();
            for (String anAddress : current)
            {
                for (String otherAddress : other) 
                {
                    if (otherAddress.equalsIgnoreCase(anAddress)) {
                        LOG.debug("already notifying: " + anAddress);
                        todelete.add(anAddress);
                        break;
                    }
                }
            }
            LOG.debug("removing " + todelete.size());
            // removeAll matches by equals, which works here because todelete holds the exact
            // strings taken from current, not the differently cased strings from other.
            current.removeAll(todelete);
            LOG.debug("leaving " + current.size());
        }
    }
    
    /**
     * Threads the outgoing email and merges the issue's stored message references into its References header
     * @param toThreadEmail the threaded email which has had its multipart set
     * @param issue current issue
     */
    public void threadTheMail(Email toThreadEmail, Issue issue) {
        // Must run after the multipart is set. Jira's mail thread manager threads the email first.
        // The References header is then rebuilt as the union of the issue's stored In-Reply-To,
        // Message-ID and References properties and whatever References value the email carries at
        // that point.
        LOG.debug("threadTheMail() start");
        ComponentAccessor.getMailThreadManager().threadNotificationEmail(toThreadEmail, issue);
        LOG.debug("threadTheMail() done (note: IF you see big delays between this and the previous 'threadTheMail() start' message, one possibility: DNS problem (ie host not defined) in /etc/hosts, for example)");

        // Without JEMH issue properties, the headers set by Jira's threading are left as they are.
        Properties issueProps = EntityPropertyUtils.getJemhIssueProperties(issue);
        if (issueProps != null) {
            Set<String> referencesToAdd = new HashSet<String>();

            // Stored property values are comma-separated lists of message IDs, and each ID is
            // trimmed before being added.
            String inReplyToId = (String)issueProps.get(EntityPropertyUtils.ISSUE_PROPERTY_KEYS.IN_REPLY_TO.name());
            if (inReplyToId != null) {
                // original mail ID
                String[] split = inReplyToId.split(",");
                for (String s : split) {
                    referencesToAdd.add(s.trim());
                }
            }
            
            // The issue's own stored Message-ID goes in as well, so replies also refer to the mail
            // that created the issue.
            String origMessageId = (String)issueProps.get(EntityPropertyUtils.ISSUE_PROPERTY_KEYS.MESSAGE_ID.name());
            if (origMessageId != null) {
                String[] split = origMessageId.split(",");
                for (String s : split) {
                    referencesToAdd.add(s.trim());
                }
            }

            // anything the original References header had, if its an Inbound
            String csvReferences = (String)issueProps.get(EntityPropertyUtils.ISSUE_PROPERTY_KEYS.REFERENCES.name());
            // This property is only present when the issue came from an inbound mail that carried
            // a References header.
            if (csvReferences != null) {
                String[] split = csvReferences.split(",");
                for (String s : split) {
                    referencesToAdd.add(s.trim());
                }
            }
            
            // anything the outbound email already has in it
            String emailReferences = (String)toThreadEmail.getHeaders().get("References");
            if (emailReferences != null)
            {
                String[] asArr = emailReferences.split(" ");
                for (String s : asArr) {
                    referencesToAdd.add(s.trim());
                }
            }

            // The HashSet removes duplicates across all four sources but loses their order, so the
            // IDs come out in hash order. They are joined with CRLF plus a space, which folds each
            // ID onto its own header continuation line.
            StringBuilder headerVal = new StringBuilder();
            for (Iterator<String> iterator = referencesToAdd.iterator(); iterator.hasNext();) {
                String aVal = iterator.next();
                headerVal.append(aVal);
                if (iterator.hasNext())
                    headerVal.append("\r\n ");
            }
            
            LOG.debug("adding header References: " + headerVal.toString());
            // Removing the old header before adding the new one leaves exactly one References
            // header instead of two.
            toThreadEmail.getHeaders().remove("References");
            toThreadEmail.addHeader("References", headerVal.toString());
        }        
    }

    /**
     * check if exact (case insensitive) or regular expression match is found
     * @param address the email address
     * @param csvRegexps comma separated regexp (or literal values)
     * @return true for a match, false for none found
     */
    public boolean isExactOrRegexpMatch(String address, String csvRegexps) {
        boolean ret = false;
        if (address != null && csvRegexps != null && csvRegexps.trim().length() > 0) {
            String[] values = csvRegexps.split(COMMA);
            for (String value : values) {
                String aVal = value.trim();
                try {
                    // The literal test short-circuits, so an entry equal to the address never gets
                    // compiled as a regex.
                    if (address.equalsIgnoreCase(aVal) || address.matches(aVal)) {
                        ret = true;
                        break;
                    }
                } catch (PatternSyntaxException pse) {
                    LOG.info("Problem parsing regexp value [" + aVal + "]");
                }
            }
        }
        return ret;
    }
    
    /**
     *  Generates and adds attachments for all posible StaticResources
     *  
     * @param multipart the multipart which have had a MimeBodyPart added for each StaticResource
     * @param jemhUtils the module contextual object that has the list of assigned StaticResource IDs
     */
    public void addStaticResourceAttachments(Multipart multipart, IJEMHVelocityContextUtils jemhUtils) {
        // Passes a null issue, so only StaticResources without a project scope can be attached;
        // project-scoped ones are refused by createStaticResourceAttachment. The list of added
        // filenames is discarded.
        addStaticResourceAttachments(null, multipart, jemhUtils);
    }

    /**
     * Generates and adds attachments for all possible StaticResources, including inline images referenced by CID
     * 
     * @param multipart the multipart which have had a MimeBodyPart added for each StaticResource
     * @param jemhUtils the module contextual object that has the list of assigned StaticResource IDs
     */
    public List<String> addStaticResourceAttachments(Issue issue, Multipart multipart, IJEMHVelocityContextUtils jemhUtils) {
        // Attaches the IDs listed under the 'additionalAttachments' parameter as ordinary
        // attachments first. It then adds one inline part for each image CID map entry, whose key
        // becomes the Content-ID and whose value is the StaticResource ID. Returns the filenames
        // collected in both passes.
        LOG.debug("Adding Additional StaticResource Attachments");
        // Null when the parameter is absent; the list overload treats null as nothing to attach.
        List<String> idsAsStr = jemhUtils.getParams().get("additionalAttachments");
        List<String> addedStaticResources = addStaticResourceAttachments(issue, multipart, idsAsStr);

        LOG.debug("Adding Additional StaticResource Inline Images with CID references");
        // Each CID entry produces a separate inline part, even when the same resource was already
        // attached by ID above.
        Map<String, Integer> cidMap = jemhUtils.getImageCidMap();
        for (Map.Entry<String, Integer> entry : cidMap.entrySet()) {
            Integer srId = entry.getValue();
            JEMHStaticResourceEntity sre = fActiveObjectsService.getStaticResourceEntity(srId);
            if (sre != null) {
                addedStaticResources.add(sre.getFilename());
                MimeBodyPart addedPart = createStaticResourceAttachment(issue, sre, entry.getKey());
                try {
                    // A null part means the resource was out of scope, had no data, or failed to
                    // build; it is left out of the multipart.
                    if (addedPart != null)
                        multipart.addBodyPart(addedPart);
                } catch (MessagingException e) {
                    LOG.error("MessagingException - Unable to attach inline image StaticResource #" + srId + " due to: " + e.getLocalizedMessage(), e);
                }
            } else {
                LOG.error("StaticResource not found for ID: " + srId);
            }
        }
        return addedStaticResources;
    }
    
    /**
     * Generates and adds attachments for all possible and assigned StaticResources
     * 
     * @param multipart the multipart which have had a MimeBodyPart added for each StaticResource
     * @param staticResourceIds the list of assigned StaticResource IDs
     */
    public List<String> addStaticResourceAttachments(Issue issue, Multipart multipart, List<String> staticResourceIds) {
        // Parses each ID as an int and skips, with a log entry, non-numeric IDs and IDs with no
        // entity. Each built part is added as a regular attachment, and a failure to add one part
        // is logged without stopping the others. Null or empty ID lists return an empty list.
        List<String> addedStaticResources = new ArrayList<String>();
        
        if (staticResourceIds != null && !staticResourceIds.isEmpty()) {
            
            for (String staticResourceIdStr : staticResourceIds) {
                try {
                    int anId = Integer.parseInt(staticResourceIdStr);
                    JEMHStaticResourceEntity sre = fActiveObjectsService.getStaticResourceEntity(anId);
                    // A deleted or unknown resource ID only logs an error; the remaining IDs are
                    // still processed.
                    if (sre == null) {
                        LOG.error("StaticResource not found for ID: " + anId);
                        continue;
                    }
                    addedStaticResources.add(sre.getFilename());
                    MimeBodyPart srePart = createStaticResourceAttachment(issue, sre, null);
                    if (srePart != null) {
                        try {
                            multipart.addBodyPart(srePart);
                        } catch (MessagingException e) {
                            LOG.error("MessagingException - Unable to attach StaticResource #" + anId + " due to: " + e.getLocalizedMessage(), e);
                        }
                    }
                } catch (NumberFormatException e) {
                    LOG.warn("Error parsing Static Resource ID as integer: " + staticResourceIdStr);
                }
            }
        }
        return addedStaticResources;
    }
    
    /**
     * Create a MimeBodyPart for the given StaticResource, as an inline part when a cid is given, otherwise as an attachment
     * 
     */
    public MimeBodyPart createStaticResourceAttachment(Issue i, JEMHStaticResourceEntity sre, String cid)
    {
        // Returns null when sre is null, when its scope does not fit the issue, when no data is
        // stored, or when any exception occurs while the part is built.
        MimeBodyPart partToAdd = null;
        if (sre == null) {
            return partToAdd;
        }
        String rawFileName = sre.getFilename();
        Project project = i != null ? i.getProjectObject() : null;
        // A resource with no project is global and allowed everywhere. A project-scoped one is
        // allowed only when the issue's project key equals its scope. Example: a resource scoped
        // to 'SUP' is refused for an issue in 'OPS' and for a null issue.
        if (sre.getProject() != null && (project == null || !sre.getProject().equals(project.getKey()))) 
        {
            LOG.error("Could not create attachment for static resource [" + sre.getID() + "] as its scope is for " + sre.getProject() + " and notification is " + (project != null ? project.getKey() : "global") );
        } 
        else 
        {
            try {
                // The project passed to the data lookup is null for global notifications.
                byte [] data = fJemhDataService.getStaticResourceData(project, sre.getID());
                if (data != null) 
                {
                    partToAdd = new MimeBodyPart();
                    LOG.debug("Adding file: " + rawFileName + "with " + data.length + " bytes of data");
                    
                    // The bytes are held in memory and typed with the stored content type. The
                    // Content-Type header is also set explicitly below, so the part declares
                    // exactly that type.
                    DataSource fds = new ByteArrayDataSource(data, sre.getContentType());
                    partToAdd.setDataHandler(new DataHandler(fds));
                    
                    // Encodes non-ASCII filenames as RFC 2047 encoded words in the default MIME
                    // charset; plain ASCII names come back unchanged.
                    String encodedFilename = MimeUtility.encodeText(rawFileName);
                    partToAdd.setFileName(encodedFilename);
                    partToAdd.setHeader("Content-Type", sre.getContentType());
                    
                    // Without a cid the resource is a normal attachment. With one it becomes an
                    // inline part that HTML can reference through 'cid:', and the value is stored
                    // as the Content-ID exactly as given.
                    if (cid == null) {
                        partToAdd.setDisposition(Part.ATTACHMENT);
                    } else {
                        partToAdd.setContentID(cid);
                        partToAdd.setDisposition(Part.INLINE);
                    }
                    
                    LOG.info("Added StaticResource " + rawFileName + " encoded as: " + encodedFilename);
                } 
    
            } catch (Exception e) {
                LOG.error("Unhandled Exception (" + e.getClass().getName() + ") during createStaticResourceAttachment; Unable to attach [" + rawFileName + "] to mulitpart: " + e.getLocalizedMessage(), e);
            }
        }
        return partToAdd;
    }
    

    /**
     * Add additional mail headers from the provided parameters
     * 
     * @param threadedEmail the threaded email object to which the headers will be added
     * @param params collection of parameter names and the values ... populated previously and provided as the params : header:value  format
     */
    public void addHeaders(Email threadedEmail, Map<String, List<String>> params)
    {
        // Only two key forms become headers. Keys starting 'X-JEMH-ADHOC-' are added under their
        // full name, and keys starting 'X_JEMH_RAW_PREFIX' are added under the rest of the key.
        // Example: key 'X_JEMH_RAW_PREFIXX-Priority' with value ['1'] adds 'X-Priority: 1'. Every
        // other key is ignored, each value list is joined by EMHStringUtils.toCSV, and a null map
        // adds nothing.
        if (params != null) 
        {
            LOG.debug("Adding custom mail headers: ");
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                String aKey = entry.getKey();
                
                if (aKey.startsWith("X-JEMH-ADHOC-")) {
                    String val = EMHStringUtils.toCSV(entry.getValue());
                    LOG.debug("PREFIXED header [" + aKey + "] : " + val);
                    threadedEmail.addHeader(aKey, val);
                } else 
                if (aKey.startsWith("X_JEMH_RAW_PREFIX")) {
                    // raw headers are added with the prefix stripped off
                    String val = EMHStringUtils.toCSV(entry.getValue());
                    LOG.debug("RAW header [" + aKey + "] : " +  val);
                    // The prefix is cut off by length, so the real header name must follow it
                    // directly in the key.
                    threadedEmail.addHeader(aKey.substring("X_JEMH_RAW_PREFIX".length()), val);
                }
                
            }
        }  
        else {
            LOG.debug("no headers were set");
        }
    }
        
    /**
     * Creates, sets the multipart for the outbound issue holding the email message body, attachments
     * @param threadedEmail the outbound email, to which the multipart will be set
     * @param issue the current issue
     * @param htmlBody the html body which has had the velocity merge completed
     * @param cssStyleSource css style source database ID corresponding to one of the available follwoing sources, a Custom dabase ID or global if zero
     * @param textBody the text body which has had the velocity merge completed
     * @param includeAttachments - are attachments to be included
     * @param maxInclAttSize - max att size per file to be included
     * @param maxInclAttTotalSize - max att size aggregate across all files toi be included
     * @param isInlineImageAttachments - are attached referenced (in terms of Inline Images) to be embedded
     * @param matt - the data service which will hold the preprocessed data, and its cid mapping
     * @throws MessagingException messaging issue happened
     * @throws IOException 
     */
    public Multipart createMimeBodyPart(Email threadedEmail, Issue issue, String htmlBody, int cssStyleSource, String textBody, boolean includeAttachments, int maxInclAttSize, int maxInclAttTotalSize, boolean isInlineImageAttachments, boolean attachInlinedImages, MailAttachmentsManager matt, Set<Long> attachmentsReferredForTagging, 
                                                        JEMHAttachmentTagEntity.JEMHAttachmentTagType tagType, boolean isDisableBaseLinks, Map<String, Object> context) throws MessagingException, IOException
    {
        // Sets a new multipart on the email and clears its plain body, so the mail is sent from
        // the multipart alone. Issue attachments are collected in two passes, untagged ones and
        // then ones referenced from the body. Both passes are checked against the per-file limit
        // and a shared running total, and a limit of zero or less turns that check off. Kept
        // attachment IDs are recorded for tagging when tagType is set, then createMultipart
        // assembles the parts.
        LOG.debug("createMimeBodyPart()");
        
        int currentTotalSize = 0;
        Multipart mp;
        String multipartType = fActiveObjectsService.getListenerConfiguration().getMultipartType();
        
        // The multipart subtype comes from the listener configuration. Null or 'related' gives
        // multipart/related, which lets the HTML reference sibling parts by cid; any other value
        // is used as the subtype verbatim.
        if (multipartType == null || multipartType.equals("related")) {
            LOG.debug("creating default multipartType: related");
            mp = new MimeMultipart("related");
        }
        else {
            LOG.debug("creating custom multipartType: " + multipartType );
            mp = new MimeMultipart(multipartType);
        }
        
        // The multipart is attached before it is filled, so parts added later by createMultipart
        // reach the email through this same object.
        threadedEmail.setMultipart(mp);
        threadedEmail.setBody(null);
        // One locator serves both attachment passes below; it uses the attachment tag store,
        // Jira's attachment manager and the application properties.
        AttachmentLocator locator = new AttachmentLocator(fActiveObjectsService, fAttachmentManager, fJiraApplicationProperties);
        
        //
        // Locate all attachments directly attached to the issue object and add them to the final result set
        //
        Set<Attachment> atts = null;
        if (issue != null) {
            LOG.info("calling locator.getAttachments()");

            // Only attachments not yet tagged with tagType are returned; a null result means none
            // were found.
            atts = locator.getUntaggedAttachments(issue, tagType);
            if (atts != null) {
                for (Attachment anAtt : atts)
                    LOG.info("Found untagged attachment: " + anAtt.getFilename() + " : " + anAtt.toString());
            } else {
                LOG.info("No untagged attachments found");
            }

            //
            // Remove attachments that exceed the per-file or total size limits, that were already sent (tagged),
            // or that hold the original creating/commenting email content
            //
            if (atts != null) {
                for (Attachment anAtt : atts) {
                    LOG.info("Merged Attatchment Set : " + anAtt.getFilename() + " : " + anAtt.toString());
                }

                // Look for files to remove, thru publish attachment trimming
                Set<Attachment> toFilter = new HashSet<>();
                for (Attachment anAttachment : atts) {
                    // A null filename is replaced by the text 'null', so the name checks below
                    // never see null.
                    String filename= anAttachment.getFilename() != null ? anAttachment.getFilename() : "null";
                    int fileSize = anAttachment.getFilesize().intValue();
                    boolean filter = false;
                    // Example with a per-file limit of 80 and a total limit of 100, and files of
                    // 60, 90 and 30 in iteration order: 60 is kept (total 60), 90 exceeds the
                    // per-file limit, and 30 is kept (total 90). The order comes from the set, so
                    // which files survive the total limit can vary between runs.
                    if (maxInclAttSize > 0 || maxInclAttTotalSize > 0 ) {
                        if (maxInclAttSize > 0 && fileSize > maxInclAttSize) {
                            LOG.info("Removing attachment " + filename + " as size (" + fileSize + " bytes) exceeds the per-file maximum " + maxInclAttSize + " bytes");
                            filter = true;
                        }

                        if (maxInclAttTotalSize > 0 && (currentTotalSize + fileSize) > maxInclAttTotalSize) {
                            LOG.info("Removing attachment " + filename + " as size (" + fileSize + " bytes) if added to current (" + currentTotalSize + " bytes), exceeded the maximum of " + maxInclAttTotalSize + " bytes");
                            filter = true;
                        }
                    }
                    // Only attachments not already filtered are checked against the tag store. A
                    // tag of this type marks a file as sent before under the same tag type.
                    if (!filter && tagType != null && fActiveObjectsService.isAttachmentTagged(anAttachment, tagType)) {
                        LOG.info("Removing attachment " + filename + " as it has been previously sent, is tagged with:" + tagType.name());
                        filter = true;
                    }

                    // The inner if and else-if both depend on this guard. The creating-email text
                    // and HTML files and any 'jemh-commenting-email-' file stay on the issue and
                    // are not sent again.
                    if (!filter && filename != null)
                        if (filename.equals("jemh-creating-email.txt") || filename.equals("jemh-creating-email.html"))
                    {
                        LOG.info("Removing attachment " + filename + " as it the intention for orginal email content to be left attached to the issue, not rebroadcast");
                        filter = true;
                    } else if (filename.startsWith("jemh-commenting-email-"))
                    {
                        LOG.info("Removing attachment " + filename + " as it the intention for commented email content to be left attached to the issue, not rebroadcast");
                        filter = true;
                    }

                    // Only kept files add to currentTotalSize, so filtered files use up none of
                    // the total budget.
                    if (filter) {
                        toFilter.add(anAttachment);
                    }
                    else {
                        currentTotalSize += fileSize;
                    }
                }
                LOG.debug("removing " + toFilter.size() + " filtered attachments from " + atts.size() + " total");
                // Filtered items are removed after the loop, because removing from atts while
                // iterating it would throw ConcurrentModificationException.
                atts.removeAll(toFilter);        
            }
            
            //
            // Locate all attachments referenced via the wiki syntax
            //
            LOG.info("calling locator.getReferredAttachments");
            
            Set<Attachment> referredAtts = new HashSet<>();
            if (htmlBody != null) {
                // For HTML bodies, references are found in the rendered HTML among all of the
                // issue's attachments, including tagged ones.
                referredAtts = locator.getReferredAttachmentsFromHtml(fAttachmentManager.getAttachments(issue), htmlBody);
            } else {
                String evaluatedRawCommentBody = null;
                // instanceof is false for null, so only a real MutableComment stored under the
                // comment key is used.
                MutableComment rawComment = (context != null && context.get(COMMENT_CONTEXT_KEY) != null && context.get(COMMENT_CONTEXT_KEY) instanceof MutableComment) ? (MutableComment)context.get(COMMENT_CONTEXT_KEY) : null;
                
                // Only a comment-triggered mail with a non-empty comment body scans the raw
                // comment text in addition to the rendered text body.
                if (rawComment != null && !rawComment.getBody().isEmpty()) {
                    // its a comment trigger, evaulate body for any attachment references
                    evaluatedRawCommentBody = rawComment.getBody();
                }
                
                if (evaluatedRawCommentBody != null) {
                    // The comment results and text body results are joined; either may be null and
                    // is then ignored.
                    Set<Attachment> evaluatedRawCommentBodyAttachments = locator.getReferredAttachmentsFromText(fAttachmentManager.getAttachments(issue), evaluatedRawCommentBody);
                    Set<Attachment> textBodyAttachments = locator.getReferredAttachmentsFromText(fAttachmentManager.getAttachments(issue), textBody);
                    
                    if (evaluatedRawCommentBodyAttachments != null) 
                        referredAtts.addAll(evaluatedRawCommentBodyAttachments);
                    if (textBodyAttachments != null) 
                        referredAtts.addAll(textBodyAttachments);
                } else {
                    // Without a comment, only the rendered text body is scanned, and a null result
                    // is handled by the check below.
                    referredAtts = locator.getReferredAttachmentsFromText(fAttachmentManager.getAttachments(issue), textBody);
                }
            }
            
            
            if (referredAtts != null && !referredAtts.isEmpty()) {
                if (atts != null) {
                    for (Attachment anAtt : referredAtts)
                        LOG.info("Found referred (wiki markup) attachment: " + anAtt.getFilename() + " : " + anAtt.toString());
                }
                
                // Referenced attachments are checked against the size limits only, continuing the
                // same running total, so untagged attachments kept above use up the budget first.
                // Tags and the creating or commenting email file names are not checked in this
                // pass.
                Set<Attachment> toFilter = new HashSet<>();
                // Make sure that any referred to attachments DONT exceed the max size
                for (Attachment anAtt : referredAtts) 
                {
                    String filename = anAtt.getFilename() != null ? anAtt.getFilename() : "null";
                    int fileSize = anAtt.getFilesize().intValue();
                    boolean filter = false;
                    
                    if (maxInclAttSize > 0 || maxInclAttTotalSize > 0 ) 
                    {
                        if (maxInclAttSize > 0 && fileSize > maxInclAttSize) {
                            LOG.info("Removing attachment " + filename + " as size (" + fileSize + " bytes) exceeds the per-file maximum " + maxInclAttSize + " bytes");
                            filter = true;
                        }

                        if (maxInclAttTotalSize > 0 && (currentTotalSize + fileSize) > maxInclAttTotalSize) {
                            LOG.info("Removing attachment " + filename + " as size (" + fileSize + " bytes) if added to current (" + currentTotalSize + " bytes), exceeded the maximum of " + maxInclAttTotalSize + " bytes");
                            filter = true;
                        }
                    }
                    
                    if (filter) {
                        toFilter.add(anAtt);
                    }
                    else {
                        currentTotalSize += fileSize;
                    }
                }
                LOG.debug("removing " + toFilter.size() + " filtered attachments from " + referredAtts.size() + " total");
                referredAtts.removeAll(toFilter);

                // atts is still null when the locator found no untagged attachments, and the
                // referenced set is then used on its own.
                if (atts == null) {
                    atts = referredAtts;
                }
                else {
                    atts.addAll(referredAtts);
                }
            } else {
                LOG.info("No referred (wiki markup) images/attachments found");
            }

            //
            // By this point, building the combine set of attachments looks complete.
            //
            if (atts != null && !atts.isEmpty()) {
                LOG.info(atts.size() + " attachments found");

                // used to update the tag list after completion
                if (tagType != null && attachmentsReferredForTagging != null) {
                    LOG.debug("Adding remaining attachments to tag list");
                    // Only the IDs are recorded here; the caller that passed
                    // attachmentsReferredForTagging stores the tags once the mail is built.
                    for (Attachment attachment : atts) {
                        attachmentsReferredForTagging.add(attachment.getId());
                    }
                }
            } else {
                LOG.info("No attachments found");
            }
        } else {
            LOG.debug("Issue was null, probably a bug?");
        }
        
        // Also runs when the issue is null, then with a null attachment set, so the body part is
        // always created.
        createMultipart(issue, mp, htmlBody, cssStyleSource, textBody, atts, includeAttachments, isInlineImageAttachments, attachInlinedImages, matt, tagType, isDisableBaseLinks);
        
        return mp;
    }
    
    /**
     * Adds an empty body part first so the message body is always part 0. It then appends
     * MailAttachmentsManager parts, JSM issue type icons and issue attachment parts, and sets the
     * body content only at the end, because each earlier step can rewrite htmlContent. IOException
     * escapes when the bundled JSM stylesheet cannot be read.
     */
    public void createMultipart(Issue issue, Multipart masterPart, String htmlContent, int cssSourceId, String textContent, Set<Attachment> referredAttachments, boolean includeAttachments, boolean isInlineImageAttachments, boolean attachInlinedImages, 
            MailAttachmentsManager mailAttManager, JEMHAttachmentTagEntity.JEMHAttachmentTagType tagType, boolean isDisableBaseLinks) throws MessagingException, IOException 
    {
        LOG.info("creating multipart "
                + "for attachments ("+(referredAttachments != null ? referredAttachments.size() : "0") +" provided"
                + ", includeAttachments="+includeAttachments+", isInlineImageAttachments="+isInlineImageAttachments+")");

        // Added before anything else so it stays first, while its content is only known after all
        // rewriting.
        MimeBodyPart bp = new MimeBodyPart();
        masterPart.addBodyPart(bp);
        
        InlineRenderResponse inlineResponse = null;
        // Maps each MailAttachmentsManager part's filename to its Content-ID. An issue attachment
        // whose filename is already a key here is skipped later, so the same file is not sent
        // twice.
        Map<String/*file name*/, String/*cid*/ > fileNameContentIdMap = new HashMap<String, String>();
        // Collects image sizes by Content-ID for injectImageDimensions, which runs only when
        // inline images and the listener's inject-dimensions option are both on.
        HashMap<String /*cid*/, Dimension> dimensionsOfContentId = new HashMap<String, Dimension>();

        boolean isInjectImgDim = false;
        // A missing listener configuration leaves dimension injection off.
        if(fActiveObjectsService.getListenerConfiguration()!=null) {
        	isInjectImgDim = fActiveObjectsService.getListenerConfiguration().isInjectImgDim();
        }
        
        // These parts are built only for HTML bodies, and only when a MailAttachmentsManager is
        // supplied.
        if (htmlContent != null && mailAttManager != null) {
            int before = masterPart.getCount();
            try {
                // The manager builds parts for images the rendered template registered with it;
                // each is added to the multipart as it is produced.
                Iterable<BodyPart> bodyPartIterator = mailAttManager.buildAttachmentsBodyParts();
                for (BodyPart bodyPart : bodyPartIterator) {
                    LOG.info("Adding bodyPart.");
                    masterPart.addBodyPart(bodyPart);
                    
                    String fileName  = bodyPart.getFileName();
                    String[] cidArr = bodyPart.getHeader("Content-ID");
                    // Only the first Content-ID header value is used; parts without one are not
                    // entered in the filename map.
                    String cid = cidArr != null && cidArr.length > 0 ? cidArr[0] : null;

                    if (fileName != null && cid != null) {
                        fileNameContentIdMap.put(fileName, cid);
                    }
                    
                    // Dimensions are recorded only for inline parts that have a Content-ID, and
                    // those parts are labelled 'jiraStaticImage' in their description.
                    if (cid != null && isInlineImageAttachments && bodyPart.getDisposition().equals(BodyPart.INLINE) && isInjectImgDim)
                    {
                    	ImageUtils.populateDimensionMap(bodyPart, dimensionsOfContentId, cid);
                    	bodyPart.setDescription("jiraStaticImage");
                    }
                }
            } catch (MessagingException me) {
                // A failure while these parts are built is logged. Parts already added stay in the
                // multipart and the rest of the message is still assembled.
                LOG.error("Failed to addinline body parts: " + me.getLocalizedMessage(), me);
            }
            
            // Counting parts before and after gives how many this step added, including when it
            // stopped early.
            int addedParts = masterPart.getCount() - before;
            LOG.info("Added " + addedParts + " inlined image body parts");
            
            
            /*
             * For JSM projects, download the issue type icons and embed them as inline cid images
             */
            
      			if (issue!= null && issue.getProjectObject() != null && EMHProjectAuthUtils.isJSDProject(issue.getProjectObject())) {
      				// For JSM projects, each img whose src is under the Jira base URL and points
      				// at 'servicedesk/issue-type-icons?icon=' is downloaded and replaced by an
      				// inline part, so the icon shows without the reader fetching it from Jira.
      				org.jsoup.nodes.Document doc = Jsoup.parse(htmlContent);
      				// Select all image tags
      				Elements allImages = doc.select("img");
      				for (Element element : allImages) {
      					if (element.hasAttr("src")) {
      						String href = element.attr("src");
      						// isJiraHostedUrl limits the downloads to URLs under the configured
      						// base URL; other image sources are left untouched.
      						if(isJiraHostedUrl(href) && href.contains("servicedesk/issue-type-icons?icon=")) {
            					int TEN_SECONDS = 10000;
    							// Connect, pool-wait and socket timeouts are all ten seconds,
    							// which bounds how long one unreachable icon can hold up building
    							// the mail.
    							RequestConfig.Builder requestBuilder = RequestConfig.custom()
    								    .setConnectTimeout(TEN_SECONDS)
    								    .setConnectionRequestTimeout(TEN_SECONDS)
    								    .setSocketTimeout(TEN_SECONDS);
    								HttpClientBuilder builder = HttpClientBuilder.create();     

    								// useSystemProperties makes the client follow the JVM's proxy
    								// and TLS system properties.
    								builder.setDefaultRequestConfig(requestBuilder.build()).useSystemProperties();

    								
    								HttpGet imageLoader = new HttpGet(href);
    								
    								// Client and response are both closed by try-with-resources
    								// after each icon, so a new client is built for every image.
    								try (CloseableHttpClient client = builder.build();
										CloseableHttpResponse response = client.execute(imageLoader)) {
										
										// Any status other than 200 leaves the img src as it was.
										if (response.getStatusLine().getStatusCode() == 200) {
											// The cid is a random UUID, a hyphen, and everything
											// after 'icon='. Example: a src ending '?icon=it-help'
											// gives '<uuid>-it-help'; the Content-ID header wraps
											// that value in angle brackets, while the img src
											// becomes 'cid:' followed by the bare value.
											String fileBaseName = href.substring(href.indexOf("icon=")+5);
											Header contentType = response.getFirstHeader("Content-Type");
											if (contentType != null) {
												final String headerVal = contentType.getValue();
												// Only image content types are embedded; other
												// responses leave the img src unchanged.
												if (headerVal.startsWith("image")) {
													final String cid = UUID.randomUUID().toString() + "-" + fileBaseName;
													BodyPart jsdIconPart = new MimeBodyPart();
													// SVG icons are converted to a 16 by 16 PNG, PNG
													// data is copied as it is, and JPEG data is declared
													// as image/jpg.
													if (headerVal.startsWith("image/svg+xml")) {
														String imageSvgXmlData = IOUtils.toString(response.getEntity().getContent(),StandardCharsets.UTF_8);
														byte[] pngImageData = SVGConverter.convertSvgToPng(imageSvgXmlData, 16.0F, 16.0F);
														DataSource bds = new ByteArrayDataSource(pngImageData, "image/png");
														jsdIconPart.setDataHandler(new DataHandler(bds));
													} else {
														if(headerVal.contains("image/png")) {
															DataSource bds = new ByteArrayDataSource(IOUtils.toByteArray(response.getEntity().getContent()), "image/png");
															jsdIconPart.setDataHandler(new DataHandler(bds));
														} else if(headerVal.contains("image/jpg") || headerVal.contains("image/jpeg")) {
															DataSource bds = new ByteArrayDataSource(IOUtils.toByteArray(response.getEntity().getContent()), "image/jpg");
															jsdIconPart.setDataHandler(new DataHandler(bds));
														}
													}
													jsdIconPart.setDisposition(BodyPart.INLINE);
													jsdIconPart.setHeader("Content-ID", "<" + cid + ">");
													masterPart.addBodyPart(jsdIconPart);
													// Update html source
													element.attr("src", "cid:" + cid);
													// The whole document is serialised again after each
													// replacement, so htmlContent always holds every
													// rewrite made so far. Jsoup's output formatting can
													// differ from the input's.
													htmlContent= doc.html();
												}
											}
										}
									} catch (HttpException e) {
										// HTTP and IO failures for one icon are logged and leave
										// its src unchanged; later icons are still tried.
										LOG.error("HttpException during createMultipart: " + e.getLocalizedMessage(), e);
									} catch (IOException e) {
										LOG.error("IOException during createMultipart: " + e.getLocalizedMessage(), e);
									}
      							}
      						} 
      				}
      			}
        }
        
        // Issue attachments are processed only when attachments or inline images are enabled and
        // the set is non-empty.
        if ((includeAttachments || isInlineImageAttachments) && referredAttachments != null && !referredAttachments.isEmpty()) 
        {
            if (htmlContent != null) 
            {            
                // The inliner decides how each attachment is referred to in the HTML: as a
                // full-size image, as a thumbnail, or as an attachment link.
                OutboundMailImageInliner inliner = new OutboundMailImageInliner();
                for (Attachment attachmentObj: referredAttachments) 
                {
                    // Anything whose MIME type contains 'image' counts as an image; a null MIME
                    // type never does.
                    boolean isImage = attachmentObj.getMimetype() != null && attachmentObj.getMimetype().contains("image");
                    // An attachment whose filename already came from MailAttachmentsManager is
                    // skipped entirely.
                    boolean exists = fileNameContentIdMap.containsKey(attachmentObj.getFilename());
                    
                    // figure out what sort of referrals/states we have on this image 
                    boolean isReferredFullSize = inliner.isAttachmentReferredAsFullize(attachmentObj, htmlContent);
                    boolean isReferredAsThumb = inliner.isAttachmentReferredAsThumb(attachmentObj, htmlContent);
                    // The attachment-link check is made only when attachments are included at all.
                    boolean isReferredAsAttached = includeAttachments ? inliner.isAttachmentReferredAsAttached(attachmentObj, htmlContent) : false;
                    boolean isReferredImage = isImage==true && (isReferredFullSize || isReferredAsThumb);
                    // Inlining needs the inline option, an image MIME type, and a full-size or
                    // thumbnail reference.
                    boolean isToBeInlined = isInlineImageAttachments == true && isReferredImage;

                    if (!exists) {
                        // Each attachment gets a fresh UUID Content-ID. The thumbnail part reuses
                        // it with '_thumb' appended, so a rewritten reference can point at either
                        // part.
                        String contentId = UUID.randomUUID().toString();
                        // Reset for each attachment, so a result from the previous file cannot
                        // decide this file's disposition.
                        inlineResponse = null;
                        if (isToBeInlined || isReferredAsAttached) 
                        {
                            // if we have been configured inline, or the user has selected the [^] fullsize or [^] thumbnail we need to update content to include and update 
                            //  references of fullsize/thumb of already existing image attachments
                            inlineResponse = inliner.updateContentForAttachment(htmlContent, attachmentObj, contentId);

                            // only pay attention to it if its a modification
                            if (inlineResponse != null && inlineResponse.getStatus() == InlineRenderResponse.ResponseStatus.modified) {
                                // Only a 'modified' result replaces htmlContent; other statuses
                                // leave the HTML as it was.
                                htmlContent = inlineResponse.getUpdatedContent();
                            }
                        }

                        //
                        // Check if a this image is referred to as full size, if it is then added it
                        //
                        if (isReferredFullSize) 
                        {
                            // For a full-size reference the original file is sent: inline when the
                            // HTML was rewritten for it and it is an image, otherwise as an
                            // attachment.
                            MimeBodyPart attachment = new MimeBodyPart();
                            
                            // The part reads straight from the attachment's file on disk, and the
                            // file is read when the message is written.
                            File fullSizedFile = AttachmentUtils.getAttachmentFile(attachmentObj);
                            
                            DataSource fds = new FileDataSource(fullSizedFile);
                            attachment.setDataHandler(new DataHandler(fds));
                            attachment.setHeader("Content-ID", "<" + contentId + ">");
                            
                            String encodedFilename = attachmentObj.getFilename();
                            try {
                                // Filenames are encoded as UTF-8 encoded words; if encoding fails
                                // the raw name is kept.
                                encodedFilename = MimeUtility.encodeText(attachmentObj.getFilename(), "UTF-8", null);
                            } catch (UnsupportedEncodingException uee) {
                                LOG.error(uee.getLocalizedMessage(), uee);
                            }
                            
                            attachment.setFileName(encodedFilename);
                            attachment.setHeader("Content-Type", attachmentObj.getMimetype());

                            // The full file's dimensions are recorded under contentId when
                            // injection is on.
                            if (inlineResponse != null && inlineResponse.getStatus() != InlineRenderResponse.ResponseStatus.unmodified && isImage == true) 
                            {
                                attachment.setDisposition(BodyPart.INLINE);
                                // Add the dimension (if configured to inject Img dim)
                                if (isInjectImgDim)
                                	ImageUtils.populateDimensionMap(fullSizedFile, dimensionsOfContentId, contentId);
                            } 
                            else 
                            {
                                attachment.setDisposition(BodyPart.ATTACHMENT);
                            }

                            LOG.debug("FULLSIZE adding attachment [name=" + attachment.getFileName() + ", disposition=" + attachment.getDisposition() + " size="+attachment.getSize()+ "]");
                            masterPart.addBodyPart(attachment);
                        }
                        

                        //
                        // Check if the user has asked for only the system generated thumbnails in the email content
                        //  duplicate section from the includeAttachments below, but useful to avoid code like:   if (!refAsThumb && !refAsFull ...)...
                        //
                        if (isReferredAsThumb) 
                        {
                            // For a thumbnail reference, the thumbnail file is sent under
                            // '<contentId>_thumb'. If no thumbnail file can be resolved, no part
                            // is added.
                            File thumbnailFile = getThumbnailFile(attachmentObj);
                            if(thumbnailFile!=null)
                            {
                            	MimeBodyPart attachment = new MimeBodyPart();
	                            DataSource fds = new FileDataSource(thumbnailFile);
	                            attachment.setDataHandler(new DataHandler(fds));
	                            attachment.setHeader("Content-ID", "<" + contentId + "_thumb" + ">");
	                            
	                            String filename = "";
	                            String encodedFilename = "";
	                            // The filename takes the thumbnail file's extension. Example:
	                            // 'photo.jpg' with a thumbnail ending '.png' becomes
	                            // '_jemh_thumb_photo.png'. A name with no dot keeps the whole name
	                            // as its base, so 'scan' becomes '_jemh_thumb_scan.png'.
	                            String fileExt = thumbnailFile.getName().substring(thumbnailFile.getName().lastIndexOf('.') + 1); // extension of the thumbnail file
	                            if(!attachmentObj.getFilename().endsWith(fileExt))
	                            {
	                            	int dotIndex = attachmentObj.getFilename().lastIndexOf('.');
	                            	String basename = dotIndex >= 0 ? attachmentObj.getFilename().substring(0, dotIndex) : attachmentObj.getFilename();
	                            	filename = basename + "." + fileExt;
	                            } else {
	                            	filename = attachmentObj.getFilename(); 
	                            }
	                            try {
	                                encodedFilename = MimeUtility.encodeText("_jemh_thumb_" + filename, "UTF-8", null);
	                            } catch (UnsupportedEncodingException uee) {
	                                LOG.error(uee.getLocalizedMessage(), uee);
	                            }
	                            
	                            attachment.setFileName(encodedFilename);
	                            // Image thumbnails are declared as image/png; other types keep the
	                            // attachment's MIME type.
	                            if (isImage == true) 
	                            {
	                                attachment.setHeader("Content-Type", "image/png");
	                            } 
	                            else 
	                            {
	                                attachment.setHeader("Content-Type", attachmentObj.getMimetype());
	                            }
	
	                            // A thumbnail is inline only when the HTML was rewritten for this
	                            // attachment and it is an image; otherwise it is an ordinary
	                            // attachment.
	                            if (inlineResponse != null && inlineResponse.getStatus() != null
	                                    && inlineResponse.getStatus() != InlineRenderResponse.ResponseStatus.unmodified && isImage == true) 
	                            {
	                                attachment.setDisposition(BodyPart.INLINE);
	                                // Add the dimension (if configured to inject Img dim)
	                                if (isInjectImgDim)
	                                	ImageUtils.populateDimensionMap(thumbnailFile, dimensionsOfContentId, contentId);
	                            } 
	                            else 
	                            {
	                                attachment.setDisposition(BodyPart.ATTACHMENT);
	                            }
	                            LOG.debug("THUMB adding attachment [name=" + attachment.getFileName() + " {encoded="+encodedFilename+"}, disposition=" + attachment.getDisposition() + " size="+attachment.getSize()+ "]");
	                            masterPart.addBodyPart(attachment);
                                    
                            }
                        }


                        //
                        // 'Attach inlined images' is enabled, so also attach the full size original of an inlined image
                        //
                        if (isInlineImageAttachments == true && (isReferredAsThumb || isReferredFullSize) && includeAttachments==true && attachInlinedImages == true)
                        {
                            // When inline images, attachments and 'attach inlined images' are all
                            // on, an attachment referred to as full size or thumbnail is also sent
                            // in full as a download. It is named 'fullsize-' plus its filename and
                            // has its own new Content-ID, so it does not clash with the inline
                            // part.
                            MimeBodyPart attachment = new MimeBodyPart();
                            File f = AttachmentUtils.getAttachmentFile(attachmentObj);
                            DataSource fds = new FileDataSource(f);
                            attachment.setDataHandler(new DataHandler(fds));

                            String fullSizeContentId = UUID.randomUUID().toString();
                            attachment.setHeader("Content-ID", "<" + fullSizeContentId + ">");
                            
                            String encodedFilename = attachmentObj.getFilename();
                            try {
                                encodedFilename = MimeUtility.encodeText("fullsize-" + attachmentObj.getFilename(), "UTF-8", null);
                            } catch (UnsupportedEncodingException uee) {
                                LOG.error(uee.getLocalizedMessage(), uee);
                            }

                            attachment.setFileName(encodedFilename);
                            attachment.setHeader("Content-Type", attachmentObj.getMimetype());
                            
                            attachment.setDisposition(BodyPart.ATTACHMENT);
                            LOG.debug("DIRECT adding attachment [name=" + attachment.getFileName() + ", disposition=" + attachment.getDisposition() + " size="+attachment.getSize()+ "] because 'Attach inlined images' is enabled");
                            masterPart.addBodyPart(attachment);
                        }



                        //
                        // attachments not referred to as full size or thumbnail are added as regular attachments
                        //
                        if (includeAttachments && !isReferredFullSize && !isReferredAsThumb) 
                        {
                            // Attachments not referred to as full size or thumbnail go out as
                            // plain attachments when attachments are included. This covers files
                            // linked in the HTML as well as files not referenced at all.
                            MimeBodyPart attachment = new MimeBodyPart();
                            File f = AttachmentUtils.getAttachmentFile(attachmentObj);
                            DataSource fds = new FileDataSource(f);
                            attachment.setDataHandler(new DataHandler(fds));

                            attachment.setHeader("Content-ID", "<" + contentId + ">");

                            String encodedFilename = attachmentObj.getFilename();
                            try {
                                encodedFilename = MimeUtility.encodeText(attachmentObj.getFilename(), "UTF-8", null);
                            } catch (UnsupportedEncodingException uee) {
                                LOG.error(uee.getLocalizedMessage(), uee);
                            }

                            attachment.setFileName(encodedFilename);
                            attachment.setHeader("Content-Type", attachmentObj.getMimetype());
                            
                            attachment.setDisposition(BodyPart.ATTACHMENT);
                            LOG.debug("DIRECT adding attachment [name=" + attachment.getFileName() + ", disposition=" + attachment.getDisposition() + " size="+attachment.getSize()+ "]");
                            masterPart.addBodyPart(attachment);
                        }
                    }
                }
            } 
            else if (includeAttachments)
            {
                // no html content, just add all the provided attachments
                for (Attachment attachmentObj : referredAttachments) 
                {
                    // Without HTML there is nothing to rewrite, so each attachment becomes its own
                    // part. inlineResponse is assigned only in the HTML branch and is still null
                    // here, so every part gets ATTACHMENT disposition.
                    String contentId = UUID.randomUUID().toString();
                    MimeBodyPart attachment = new MimeBodyPart();
                    DataSource fds = new FileDataSource(AttachmentUtils.getAttachmentFile(attachmentObj));
                    attachment.setDataHandler(new DataHandler(fds));
                    attachment.setHeader("Content-ID", "<" + contentId + ">");
                    String encodedFilename = attachmentObj.getFilename();
                    try {
                        encodedFilename = MimeUtility.encodeText(attachmentObj.getFilename(), "UTF-8", null);
                    } catch (UnsupportedEncodingException uee) {
                        LOG.error("Unexpected mime type encoding problem with filename: " + attachmentObj.getFilename() + " tried with UTF-8, what is it?: " + uee.getLocalizedMessage(), uee);
                    }
                    attachment.setFileName(encodedFilename);
                    attachment.setHeader("Content-Type", attachmentObj.getMimetype());
                    
                    if (inlineResponse == null || (inlineResponse.getStatus() != null && inlineResponse.getStatus().equals(InlineRenderResponse.ResponseStatus.unmodified))) 
                    {
                        attachment.setDisposition(BodyPart.ATTACHMENT);
                    }
                    LOG.debug("adding attachment [name=" + attachment.getFileName() + ", disposition=" + attachment.getDisposition() + " size="+attachment.getSize()+ "]");
                    masterPart.addBodyPart(attachment);
                }
            }
        }


        // finally add the text content, inline cid images are added to content good to go.
        if (htmlContent != null) 
        {
            // Base links are removed and dimensions injected before CSS is applied, so the styled
            // output already carries the final markup.
            if(isDisableBaseLinks) {
            	htmlContent = removeAttachmentLinks(htmlContent);
            }
            // append 'width' and 'height' attributes to the img tag for inline images
            if (isInlineImageAttachments && isInjectImgDim) {
            	htmlContent = ImageUtils.injectImageDimensions(htmlContent, dimensionsOfContentId);
            }
            
            String working = htmlContent;
            // cssSourceId chooses the styling: 0 applies Jira's CssInliner to the trimmed HTML, -2
            // injects the bundled JSM stylesheet, -1 leaves the HTML unstyled, and any other value
            // is read as a theme ID whose stored CSS is injected.
            switch(cssSourceId) 
            {
                case 0: 
                    working = fCssInliner.applyStyles(htmlContent.trim());
                    break;
                case -2: 
                    working = applyBotoCss(htmlContent);
                    break;
                case -1: 
                    break;
                default:
                    LOG.info("Custom CSS is todo: #" + cssSourceId);
                    working = applyCustomBotoCss(htmlContent, cssSourceId);
                    break;
            }
            
            // The body part added first is filled last, with a UTF-8 charset and quoted-printable
            // transfer encoding.
            bp.setContent(working, "text/html; charset=utf-8");
        } 
        else if (textContent != null) {
            // Text bodies are used only when there is no HTML, and are trimmed before being set.
            bp.setContent(textContent.trim(), "text/plain; charset=utf-8");
        } 
        else {
            // With neither HTML nor text, an empty text/plain body is still set, so the body part
            // is never left without content.
            LOG.info("No text found, body will be empty.");
            bp.setContent("", "text/plain; charset=utf-8");
        }

        bp.setHeader("Content-Transfer-Encoding", "quoted-printable");
        // The 'emailBody' description tells this part apart from the attachment and image parts
        // around it.
        bp.setDescription("emailBody");
        
        LOG.info("multipart for attachments completed");
    }
    
    /**
     * Finds the thumbnail through reflection on ThumbnailAccessor, using whichever method the
     * running Jira provides. getThumbnailFilePath is tried first and its FileStore.Path is turned
     * into a File through its string form. If that produced nothing, getThumbnailFile, which
     * returns a File, is tried. Returns null when neither works, and reflection errors are logged,
     * not thrown.
     */
    public File getThumbnailFile(Attachment attachmentObject) {
    	ThumbnailAccessor tna = ComponentAccessor.getComponent(ThumbnailAccessor.class);
    	File thumbnailFile = null;
    	
    	final String thumbnailPathMethodName = "getThumbnailFilePath";
    	final String thumbnailFileMethodName = "getThumbnailFile";

    	try {
    		Method thumbnailPathMethod = tna.getClass().getMethod(thumbnailPathMethodName, Attachment.class);
    		FileStore.Path thumbnailFilePath = (FileStore.Path) thumbnailPathMethod.invoke(tna, attachmentObject);
    		thumbnailFile = new File(thumbnailFilePath.toString());
        } catch (NoSuchMethodException nsme) {
            LOG.debug("Attempted to use the ThumbnailAccessor method [" + thumbnailPathMethodName +"] to resolve thumbnail attachment. Switching to use legacy method [" + thumbnailFileMethodName + "]");
        } catch (InvocationTargetException ite) {
			LOG.error("Failed to invoke the ThumbnailAccessor method [" + thumbnailPathMethodName + "]. Will attempt to resolve thumbnail attachment using legacy method [" + thumbnailFileMethodName + "] if present.", ite);
		} catch (IllegalAccessException iae) {
			LOG.error("Failed to invoke the ThumbnailAccessor method [" + thumbnailPathMethodName + "] due to Illegal Access Exception. Will attempt to resolve thumbnail attachment using legacy method [" + thumbnailFileMethodName + "] if present.", iae);
		}

        // Runs whenever the path-based attempt failed for any of the caught reasons, not only when
        // the method is missing.
        if (thumbnailFile == null) {
        	try {
            	Method thumbnailFileMethod = tna.getClass().getMethod(thumbnailFileMethodName, Attachment.class);
            	thumbnailFile = (File) thumbnailFileMethod.invoke(tna, attachmentObject);
            } catch (NoSuchMethodException nsme) {
                LOG.error("Failed to find the ThumbnailAccessor legacy method [" + thumbnailFileMethodName + "]. As contemporary ThumbnailAccessor method [" + thumbnailPathMethodName + "] has already been attempted the thumbnail file cannot be retrieved", nsme);
    		} catch (InvocationTargetException ite) {
                LOG.error("Failed to Invoke the ThumbnailAccessor legacy method [" + thumbnailFileMethodName +"]. As contemporary ThumbnailAccessor method [" + thumbnailPathMethodName + "] has already been attempted the thumbnail file cannot be retrieved", ite);
            } catch (IllegalAccessException iae) {
                LOG.error("Failed to Invoke the ThumbnailAccessor legacy method [" + thumbnailFileMethodName +"] due to Illegal Access Exception. As contemporary ThumbnailAccessor method [" + thumbnailPathMethodName + "] has already been attempted the thumbnail file cannot be retrieved", iae);
    		}
        }
        
        return thumbnailFile;
    }
    
    private String removeAttachmentLinks(String mailContent) {
		org.jsoup.nodes.Document doc = Jsoup.parse(mailContent);
		// Remove base url tag from email content
		Elements baseUrlElement = doc.select("base");
		// With the base elements gone, relative links in the HTML no longer resolve against the
		// old base.
		if(baseUrlElement!=null) {
			for (Element element : baseUrlElement) {
				element.remove();
			}
		}
		
		// Remove the hyperlinks that point into the Jira base URL (attachments, full size inline images)
		Elements allLinkElements = doc.select("a");
		if(allLinkElements!=null) {
			for (Element el : allLinkElements) {
				// 'abs:href' resolves the link to an absolute URL before the prefix test; links to
				// other hosts keep their href.
				if(el.attr("abs:href")!=null && el.attr("abs:href").startsWith(fJiraApplicationProperties.getString("jira.baseurl"))) {
					el.removeAttr("href");
				}
			}
		}
		
		return doc.html();
	}

    private boolean isJiraHostedUrl(String href) {
        String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
        if (baseUrl == null || href == null) {
            return false;
        }
        // Adds the slash only when the configured base URL does not already end with one.
        String prefix = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return href.startsWith(prefix);
    }

    /**
     * Reads the bundled JSM stylesheet from the plugin's classpath and inlines it into the HTML
     * with Botocss. A missing resource throws IOException rather than letting unstyled mail
     * through.
     */
    private String applyBotoCss(String renderedHtml)
        throws IOException
    {
        String ret = renderedHtml;        
        String jsdCssFilename = "templates/com/rentavan/jira/jemh/email/theme/css/defaultjsd.css";
        // try-with-resources closes the stream on every path, including the exception thrown when
        // it is missing.
        try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(jsdCssFilename)) {
            if (is == null) {
                throw new IOException("Could not find default JSM template CSS file: " + jsdCssFilename);
            }
            else {
                // The CSS file is read as UTF-8 on every call; nothing is cached.
                String styles = IOUtils.toString(is, StandardCharsets.UTF_8);
                ret = Botocss.inject(renderedHtml, styles);
            }
        }
        return ret;
    }
    
    /**
     * Looks up the theme entity by cssSourceId and inlines its stored CSS into the HTML with
     * Botocss.
     */
    private String applyCustomBotoCss(String renderedHtml, int cssSourceId)
    {
        String ret;
        JEMHThemeEntity entity = fActiveObjectsService.getThemeById(cssSourceId);
        String customCss = entity.getThemeCss();
        ret = Botocss.inject(renderedHtml, customCss);
        return ret;
    }
    
    /**
     * a delegate method for implementation defined by the calling module JEMH.
     * @param sender - mail sender
     * @param issue - jira issue
     * @param p - context provider
     * @return Map of string/object
     */
    public Map<String, Object> getGenericContext(ApplicationUser sender, Issue issue,  IJEMHGenericContextProvider p)
    {
        // Puts a TemplateIssue under 'issue' into the map the provider returned, replacing any
        // 'issue' value the provider set. With a null issue, the provider's map is returned as it
        // is.
        Map<String, Object> map = p.getGenericContext(sender); 
        
        if (issue != null) {
            map.put("issue", fTemplateIssueFactory.getTemplateIssue(issue));
        }
        
        return map;
    }
    
    /**
     * a delegate method for implementation defined by the calling module, with the field processor context
     * @param sender - mail sender
     * @param fpContext - field processor context
     * @param issue - jira issue
     * @param p - context provider for the implementation provider
     * @return Map of string/object
     */
    public Map<String, Object> getGenericContext(ApplicationUser sender, FieldProcessorContext fpContext, Issue issue, IJEMHGenericContextProvider p)
    {
        // Works like the sender-only form, except the provider also receives the field processor
        // context.
        Map<String, Object> map = p.getGenericContext(sender, fpContext); 
        
        if (issue != null) {
            map.put("issue", fTemplateIssueFactory.getTemplateIssue(issue));
        }
        
        return map;
    }

    
    /**
     * Builds the velocity context for rendering an issue event notification
     * @param event the Issue Event
     * @param p the generic context provider 
     * @return the merged Map object containing the velocity context and additional params defined
     */
    public Map<String, Object> getContextForIssue(IssueEvent event, IJEMHGenericContextProvider p)
    {
        // Starts from Jira's standard mail context parameters. Later puts win: the provider's
        // generic values go in first and IssueTemplateContext's template params after them, so a
        // key both define takes the issue template's value. issueEvent, issueRenderContext,
        // eventTypeName and remoteUser are set last.
        Map<String, Object> context = JiraMailQueueUtils.getContextParamsBody(new HashMap<String, Object>());
        
        ApplicationUser appUser = event.getUser();
        // Messages are localised for the event's user, or for the JVM default locale when the
        // event has no user.
        I18nHelper i18nBean = (event.getUser() != null) ? fBeanFactory.getInstance(appUser) : fBeanFactory.getInstance(Locale.getDefault());
        final IssueTemplateContext itc = new IssueTemplateContext(i18nBean.getLocale(), event, fTemplateIssueFactory, fFieldLayoutManager, fRendererManager, 
                ComponentAccessor.getUserManager(), fJiraDurationUtils, fEventTypeManager, fDiffViewRenderer, fResourceManager, fJiraApplicationProperties, 
                fBeanFactory, fHistoryMetaDataManager, fHistoryMetadataHelper, fDateTimeFormatterFactory);
        context.putAll(p.getGenericContext(appUser));
        // The template params include the issue and change details built from the event, with
        // labels localised by the helper chosen above.
        context.putAll(itc.getTemplateParams());
        
        context.put("issueEvent", event);

        IssueRenderContext issueRenderContext = new IssueRenderContext(event.getIssue());
        context.put("issueRenderContext", issueRenderContext);
        
        // The event type name is found by comparing the ID as a string with each KeyValueBean ID.
        // Example: event type 2 matches a bean whose ID is '2'. With no match, eventTypeName is
        // not set.
        String eventTypeId = event.getEventTypeId().toString();

        KeyValueBean[] events = fJiraDataAccessor.getEventTypesAsKeyValue();
        for (KeyValueBean event1 : events) {
            if (event1.getId().equals(eventTypeId)) {
                context.put("eventTypeName", event1.getName());
                break;
            }
        }

        // remoteUser is set only for events with a user, so templates must allow for it being
        // absent.
        if (appUser != null) {
            context.put("remoteUser", TemplateUser.getUser(appUser));
        }
        
        return context;
    }
    
    /**
     * Adds the inbound message details (dates, addresses, headers) to the context
     * @param config the Runtime config
     * @param contextAdditions the context to be updated
     * @param jemhMailAndUserUtils - turn a to/cc/from string into an object or 
     * @param message the Message object (Inbound)
     * @throws MessagingException
     */
    public void updateContextForMessage(IJEMHRuntimeConfig config, Map<String, Object> contextAdditions, EMHMailAndUserUtils jemhMailAndUserUtils, Message message) throws MessagingException
    {
        // Fills the map with the inbound message, its dates, From, To and Cc addresses, final
        // recipients from the metadata, and all raw headers, so templates can show the original
        // mail.
        IJEMHMessageMetaData metaData = config.getMessageMetaData();
        contextAdditions.put("message", message);

        if (message.getSentDate() != null) {
            contextAdditions.put("sentDate", message.getSentDate());
        } else {
            contextAdditions.put("sentDate", "unknown");
        }
        
        if (message.getReceivedDate() != null) {
            contextAdditions.put("receivedDate", message.getReceivedDate());
        } else {
            // A missing received date is replaced by the current time.
            contextAdditions.put("receivedDate", new Date());
        }

        
        try {
            // fromAddress is the first From address when there is no metadata, otherwise the
            // metadata's From, which may be absent.
            if (metaData == null) {
                InternetAddress[] fromAddress = (InternetAddress[])message.getFrom();
                if (fromAddress != null && fromAddress.length > 0)
                    contextAdditions.put("fromAddress", fromAddress[0]); 
            } else {
                if (metaData.getFrom() != null)
                    contextAdditions.put("fromAddress", metaData.getFrom()); 
            }
            
            // fromAddresses holds the full From header whenever the message has one, whatever was
            // chosen for fromAddress.
            if (message.getFrom() != null)
                contextAdditions.put("fromAddresses", message.getFrom());
        } catch (AddressException ae) {
            LOG.error("Bad From: address, cant add 'from:' to forward email: " + ae.getLocalizedMessage());
        }
        
        try {
            // To and Cc are stored only when present, and an unparsable header is logged without
            // stopping the other fields.
            InternetAddress[] toArray = (InternetAddress[])message.getRecipients(Message.RecipientType.TO);
            if (toArray != null) {
                contextAdditions.put("toAddresses", toArray);
            }
        } catch (AddressException ae) {
            LOG.error("Bad To: addressee, cant add 'to:' to forward email: " + ae.getLocalizedMessage());
        }
        
        try {
            InternetAddress[] ccArray = (InternetAddress[])message.getRecipients(Message.RecipientType.CC);
            if (ccArray != null) {
                contextAdditions.put("ccAddresses", ccArray);
            }
        } catch (AddressException ae) {
            LOG.error("Bad Cc: addressee, cant add 'to:' to forward email: " + ae.getLocalizedMessage());
        }
        
        // Final recipient addresses and user keys come only from the metadata; without metadata
        // neither key is set.
        if (metaData != null) {
            contextAdditions.put("finalRecipients", metaData.getFinalRecipients());
            contextAdditions.put("finalRecipientUserKeys", metaData.getFinalRecipientUserKeys());
        }
        
        // Headers are copied into a list in the order the message returns them, duplicates
        // included.
        @SuppressWarnings("unchecked")
        Enumeration<javax.mail.Header> e = message.getAllHeaders();
        List<javax.mail.Header> headers = new ArrayList<javax.mail.Header>();
        while (e.hasMoreElements()) {
            javax.mail.Header h = e.nextElement();
            headers.add(h);
        }
        contextAdditions.put("headers", headers);
        
        // Gives templates the mail and user helper supplied by the caller.
        contextAdditions.put("emhUserUtils", jemhMailAndUserUtils);
    }
    
    /**
     * Create and send an outbound error message back to the sender for any where a threading boundary rejection occurs, builds a velocity context and adds the macros to both text and html rendered email content
     * @param config the Runtime config
     * @param provider the generic context provider 
     * @param report the inbound report object
     * @param message the Message object (Inbound)
     * @param auditEvent the audit entity if defined
     * @param nonMatchingIssue the Issue object if known
     */
    public void createThreadMatchRejectMessage(IJEMHGenericContextProvider provider,
            IJEMHRuntimeConfig config, IJEMHInboundReport report, Message message, JEMHAuditEventEntity auditEvent, Issue nonMatchingIssue) {
        // Sends the thread-match rejection notice back to the inbound sender, or to the override
        // address. MessagingException and IOException are reported into the inbound report. A
        // VelocityException from rendering is a RuntimeException and is not caught here. Nothing
        // is sent when no sender address can be extracted.
        String format = config.getNonJiraIssueFormat();

        try 
        {
            // The sender is taken from the message headers in the order set by the configured
            // parse order.
            InternetAddress senderAddress = FromAddressExtractor.getFromAddress(message, config.getFromAddressParseOrder()); 
            
            if (senderAddress != null) 
            {
                // A fresh InboundMailProcessingReport is used for the user lookup, so its messages
                // do not reach the report passed in.
                EMHMailAndUserUtils mu = new EMHMailAndUserUtils(config, new InboundMailProcessingReport(), 
                                                                                    this, fCacheManager, fActiveObjectsService, fApiAccessor, provider);
                ApplicationUser user = mu.getUserByEmailStr(senderAddress.getAddress());
                Map<String, Object> genericContext;
                
                if (user != null) {
                    NotificationRecipient nr = new NotificationRecipient(user);
                    // A known user's notification format replaces the configured non-Jira format.
                    format = nr.getFormat();
                    genericContext = provider.getGenericContext(user);
                    
                } else {

                    // on any problem, at least attempt jira default
                    genericContext = getGenericContext(null, nonMatchingIssue, provider);
                }

                // The original mail body, as extracted by the helper, is offered to templates as
                // origMailBody.
                String originalContent = mu.getBody(message, null);
                
                if (nonMatchingIssue != null) {
                    // A full TemplateIssue replaces any 'issue' value already in the context.
                    TemplateIssue tIssue = new TemplateIssue(nonMatchingIssue, fFieldLayoutManager, fRendererManager, fCustomFieldManager, fJiraDurationUtils, fAggregateTimeTrackingCalculatorFactory);
                    genericContext.put("issue", tIssue);
                }
                
                genericContext.put("origMailSubject", message.getSubject());
                genericContext.put("origMailBody", originalContent);
                
                String rawSubject;
                String rawBody;
                int templateSetId;
                int cssStyleSource = 0;
                
                // loadTemplate returns null for an ID of zero or less or for an unknown set.
                // Fallback subject and body texts are then used with the default template set ID
                // and css source 0.
                JEMHTemplateSetEntity template = loadTemplate(config.getThreadMatchRejectTemplate());
                if (template != null) {
                    templateSetId = template.getID();
                    cssStyleSource = template.getCssStyleSource();
                    rawSubject = template.getSubject();
                    if (format.equals("html"))
                        rawBody = template.getHtml();
                    else
                        rawBody = template.getText();
                } else {
                    templateSetId = IJEMHMessageManager.DEFAULT_TEMPLATE_SET_ID;
                    rawSubject = fJemhTemplateSetManager.getFallbackDefaultSubject(null, TemplateSetBean.TemplateSetType.threadMatchReject, 0);
                    if (format.equals("html"))
                        rawBody = fJemhTemplateSetManager.getFallbackTransportIssueEventContent(null, TemplateSetBean.TemplateSetType.threadMatchReject, 0);
                    else
                        rawBody = fJemhTemplateSetManager.getFallbackDefaultText(null, TemplateSetBean.TemplateSetType.threadMatchReject, 0);
                }

                
                // The merged user macros are prepended to both subject and body, so each render
                // has the macro definitions available.
                String userMacros = fActiveObjectsService.getMergedMacros();
                String renderedSubject = renderWithRetry(templateSetId, 
                                                                                    userMacros + rawSubject, 
                                                                                    fJiraApplicationProperties.getString("jira.baseurl"), 
                                                                                    genericContext);

                // Line breaks are stripped from the rendered subject, because a mail Subject
                // header must stay on one line.
                renderedSubject = renderedSubject.replaceAll("[\n\r]", "");
                renderedSubject = renderedSubject.trim();

                String renderedBody = renderWithRetry(templateSetId, 
                                                                                    userMacros + rawBody, 
                                                                                    fJiraApplicationProperties.getString("jira.baseurl"), 
                                                                                    genericContext);

                
                Email email;
                // The rejection goes to the override address when one is configured, otherwise to
                // the sender.
                if (config.getOverrideHintOgramEmailAddress() == null) {
                    email = new Email(senderAddress.getAddress());
                } else {
                    email = new Email(config.getOverrideHintOgramEmailAddress());
                }
                
                email.setSubject(renderedSubject);
                // Only the exact format 'text' gives a plain-text mail; any other value builds an
                // HTML multipart.
                if (format.equals("text"))
                {
                    email.setMimeType("text/plain");
                    email.setBody(renderedBody);
                } else {
                    email.setMimeType("text/html");
                    MailAttachmentsManager matt = (MailAttachmentsManager)genericContext.get("attachmentsManager");
                    // Called with a null issue, no attachments and zero limits, so only the
                    // rendered body and any MailAttachmentsManager parts from the context are
                    // included. Styling follows the template set's css source.
                    Multipart masterPart = createMimeBodyPart(email, null, renderedBody.trim(), cssStyleSource, null, false, 0, 0, false, false, matt, null, null, false, null);
                    email.setMultipart(masterPart);
                }
                
                // Find and set the from address
                InternetAddress ar = resolveThreadMatchRejectFromAddress(config, nonMatchingIssue);
                String arStr;
                // Without a resolved address, the email keeps Jira's system default sender.
                if (ar != null) {
                    email.setFromName(ar.getPersonal());
                    email.setFrom(ar.getAddress());
                    arStr = ", with from: [" + ar.getPersonal() + " <" + ar.getAddress() + ">]";
                } else {
                    arStr = ", with from: [system default]";
                }
                
                // add it to the queue
                SingleMailQueueItem smqi = new SingleMailQueueItem(email);
                String msg = "Enqueuing thread match reject message back to: [" + senderAddress.getAddress() + "]" + arStr;
                LOG.debug(msg);
                report.addMessage("General", msg);
                // Usage is recorded and the mail enqueued in one call to the usage service.
                fUsageService.recordOutboundUsageAndAddToMailQueue(smqi, nonMatchingIssue);
                LOG.debug("Enqueued");
            }
        } catch (MessagingException e) {
            LOG.error("MessagingException, unable to load threadMatchReject TemplateSet : " + e.getLocalizedMessage(), e);
            report.addMessage("General", "Failed to send thread match reject message: MessagingException, " + e.getLocalizedMessage() + "\n" + EMHStringUtils.getExceptionSnippet(e));
        } catch (IOException e) {
            LOG.error("IOException, unable to load threadMatchReject TemplateSet : " + e.getLocalizedMessage(), e);
            report.addMessage("General", "Failed to send thread match reject message: IOException, " + e.getLocalizedMessage() + "\n" + EMHStringUtils.getExceptionSnippet(e));
        }
    }
    
    private InternetAddress resolveThreadMatchRejectFromAddress(IJEMHRuntimeConfig config, Issue issue)
    {
        IJEMHDataTypes.ThreadMatchRejectFromSource option = config.getThreadMatchRejectFromSrc();
        InternetAddress email = null;
        
        // Any option other than the two handled values throws IllegalArgumentException.
        switch(option) {
            case profileOrSystem:
                break;
            case issueCustomField:
                // override the defSender with the value of the issue
                long cfId = config.getThreadRejectSenderCfId();   
                // The field is looked up by the configured custom field ID before the issue is
                // checked.
                CustomField aField = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(cfId);
                if (issue != null) {
                    String value = (String)aField.getValue(issue);
                    if (value != null) {
                        try {
                            // Strict parsing rejects values that are not valid RFC 822 addresses,
                            // and the profile address is tried next.
                            email = new InternetAddress(value, true);
                        } catch (AddressException ae) {
                            LOG.info("The address ["+value+"] found in customfield ["+aField.getId()+": " + aField.getName() + "] on issue [" + issue.getKey() + "] was not a valid RFC822 address, profile/system defaults will apply.  Use pattern:  Personal Part <address@domain.com>");
                        }
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unknown type:" + option.name());               
        }
        
        // The profile address is the fallback for both options, including when the custom field
        // was empty or invalid.
        if (email == null) {
            String profileFrom = config.getCustomEmailFromAddress();
            if (profileFrom != null) {
                String profilePersonal = config.getCustomEmailFromName();
                try {
                    // The personal name may be null. validate() checks the address syntax, and a
                    // failure leaves the result null.
                    email = new InternetAddress(profileFrom, profilePersonal);
                    email.validate();
                } catch (UnsupportedEncodingException e) {
                    LOG.error("UnsupportedEncodingException : " + e.getLocalizedMessage(), e);
                } catch (AddressException ae) {
                    LOG.info("AddressException: The Profile defined address ["+profilePersonal + " " + profileFrom + "] was not valid ("+ae.getLocalizedMessage()+").  Use the combined pattern:  Personal Part <address@domain.com>", ae);
                }
            } 
        }
        
        if (email == null)
            LOG.debug("resolveThreadMatchRejectFromAddress() will use system defaults");
        else
            LOG.debug("resolveThreadMatchRejectFromAddress() will use sender: " + email.getPersonal() + " " + email.getAddress());
        
        return email;
    }

    /**
     * Helper method to load a template for the provided id,  returns null on not found
     * 
     * @param id the template set ID
     * @return null when the template wasn't found
     */
    public JEMHCachedTemplate loadTemplate(int id) {
        // IDs of zero or less mean no template and skip the cache lookup; unknown IDs return
        // whatever the cache returns for them.
        JEMHCachedTemplate ret = null;

        if (id > 0)
            ret = fCacheManager.getTemplateSet(id);
        
        return ret;
    }

    /**
     * Renders the content, re-rendering up to 3 times while the canary macro #jemhRenderValidationTestMacro()
     * is still present in the output (i.e. the user macros failed to render).  If it is still present after
     * the last attempt, the macro name is removed from the content.
     * 
     * @param templateSetId - templateSet identifier
     * @param macroAndContent - the macro defined as a string
     * @param baseUrl - the base Url
     * @param context - map of context related objects
     * @return rendered content 
     * @throws VelocityException when the velocity manager reports a render error
     */
    public synchronized String renderWithRetry(int templateSetId, String macroAndContent, String baseUrl, Map<String, Object> context) throws VelocityException
    {
        // Synchronized on this instance, so renders from all callers run one at a time. Rendering
        // repeats while the canary '#jemhRenderValidationTestMacro()' is still in the output, up
        // to MAX_RENDER_RETRY attempts. Trace with a limit of 3: three failures leave retryCount
        // at 3 and the cleanup branch runs. Success on attempt 2 stops the loop with retryCount at
        // 1, so cleanup is skipped.
        int retryCount = 0;
        
        String content;
        boolean hasRenderedMacroContentConsumed;
        do {
            // The velocity manager renders the content against the base URL and context, and the
            // result is trimmed before any check.
            content = fVelocityManager.getEncodedBodyForContent(macroAndContent, baseUrl, context);
            content = content.trim();
            
            // Jira's generic rendering error text is turned into a VelocityException instead of
            // being mailed.
            if (content.startsWith("An error occurred whilst rendering this message.  Please contact the administrators, and inform them of this bug.")) {
                LOG.error("RENDER FAIL for TemplateSet ID #" + templateSetId + " : " + content);
                throw new VelocityException(content);
            }
            
            // The canary macro expands to nothing when user macros render, so its text still being
            // present means the macros did not render.
            hasRenderedMacroContentConsumed = !content.contains("#jemhRenderValidationTestMacro()");
            
            if (!hasRenderedMacroContentConsumed) {
                LOG.info("TemplateSetId " + templateSetId + " --\nVelocity re-render required, macros failed to render.\n--\n");
            }
        } while(!hasRenderedMacroContentConsumed && ++retryCount < IJEMHMessageManager.MAX_RENDER_RETRY);
        
        // retryCount reaches the limit only when every attempt failed, because success ends the
        // loop before the increment.
        if (retryCount >= IJEMHMessageManager.MAX_RENDER_RETRY) {
            content = content.replaceAll("#jemhRenderValidationTestMacro()", "").trim();
            LOG.error("After invoking velocityMangaer.getEncodedBodyForContent() " + retryCount + " times, it still didnt render the macros (#jemhRenderValidationTestMacro still found) - sorry (we have removed the macro name from the email content), please see https://kb.example/wiki/spaces/KB/pages/3207856158/Inline+User+Macros+sometimes+don+t+render+velocity+2.0+needed+JEMH-5536 for workaround");
        }
                        
        return content;
    }
    
    /**
     * If we have an html template set water rendered but no doctype, try to add one
     * @param html - mail body
     * @return html - mail body with DocType 
     */
    public String addDocTypeToHTMLIfMissing(String html)
    {
        // The test is case-sensitive and only looks at position 0, so input starting with
        // whitespace or with '<!doctype' also gets the XHTML 1.0 Strict doctype prepended. null is
        // returned unchanged.
        if (html != null && !html.startsWith("<!DOCTYPE")) {
            html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n" + html;
        }
        return html;
    }
    
    /**
     * The 'X-JEMH-NOTIFICATION: true' header marks the mail as one this plugin generated.
     */
    public Email buildJemhTaggedEmail(String recipientEmail, String ccList, String bccList) {
        Email email = new Email(recipientEmail, ccList, bccList);
        // mail headers can be used to tag a mail as having come from a particular source
        email.addHeader("X-JEMH-NOTIFICATION", "true");  
        return email;
    }
    
    /**
     * Utility to duplicate the provided ctx, but with the recipient NotifctionRecipient variables defined
     * 
     * @param ctxParams the context to duplicate
     * @param nr the Notification recipient object from which this notification is defined
     * @return the new instance cloned from the ctxParams
     */
    public Map<String, Object> duplicateContext(Map<String, Object> ctxParams, NotificationRecipient nr)
    {
        // The copy is shallow: value objects are shared with ctxParams, so changing one affects
        // every copy, while adding or replacing keys does not. Null keys are dropped, and
        // recipientEmail and recipientUser are always overwritten from nr.
        Map<String, Object> duplicate = new HashMap<String, Object>();
        // mutliple clients are going to be reading from this ctx (model) concurrently
        // so we need to build a copy of it for this users context
        Set<String> keys = ctxParams.keySet();
        for (String aKey : keys) {
            if (aKey != null)
                duplicate.put(aKey, ctxParams.get(aKey));
        }
        // finally overwrite the recipient specific variables
        duplicate.put("recipientEmail", nr.getEmail());
        duplicate.put("recipientUser", nr.getUser());

        return duplicate;
    }
    
    /**
     * Makes relative avatar and profile links absolute, using the Jira base URL
     * 
     * @param htmlContent the original mail body content to be updated
     * @return the updated mail body content 
     */
    public String fixupInlineImageUrls(String htmlContent)
    {
        String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
        String updated = htmlContent.replace("<img id=\"email-avatar\" src=\"/secure/useravatar?avatarId=", 
                "<img id=\"email-avatar\" src=\"" + baseUrl + "/secure/useravatar?avatarId="); 
        updated = updated.replace("href=\"/secure/ViewProfile.jspa", "href=\"" + baseUrl + "/secure/ViewProfile.jspa");
        return updated;
    }
    
    /**
     * Return the webwork ending
     * @return mail body encoding
     */
    public String getWebworkEncoding()
    {
        // Returns the 'webwork.i18n.encoding' application property as stored.
        return fJiraApplicationProperties.getString("webwork.i18n.encoding");
    }
    
    /**
     * Acts only when a comment and an issue are given. Each recipient is kept if the JSM API
     * reports them as an agent for the project or they hold the JSM team role, and removed
     * otherwise. When the JSM API is unavailable, nobody is removed.
     */
    public void removeNonAgentsFromNotifyList(Issue issue, Set<NotificationRecipient> intendedRecipients, Comment comment)
    {
        if (comment != null && issue != null) {
            Set<NotificationRecipient> toRemove = new HashSet<NotificationRecipient>();

            IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
            Project project = issue.getProjectObject();
            if (jsdApi != null) {
                for (NotificationRecipient aRecipient : intendedRecipients) {
                    ApplicationUser aUser = aRecipient.getUser();
                    boolean recipientIsAgent = jsdApi.isAgentForProject(project, aUser);
                    boolean recipientIsInTeamRole = false;
                    // The team role lookup runs only for non-agents, since being an agent already
                    // keeps the recipient.
                    if (recipientIsAgent == false)
                        recipientIsInTeamRole = EntityPropertyUtils.isUserInProjectRole(aUser, issue.getProjectObject(), EntityPropertyUtils.getJSMTeamRole());

                    if (recipientIsAgent == false && recipientIsInTeamRole == false) {
                        LOG.debug("Private Comment found & recipient user doesnt have Agent permission [" + recipientIsAgent + "] / is not in Team role [" + recipientIsInTeamRole + "], recipient BLOCKED for notification [" + aUser.getName() + "] ");
                        toRemove.add(aRecipient);
                    } else {
                        LOG.debug("Private Comment found & recipient user is an agent [" + recipientIsAgent + "] or in the team role [" + recipientIsInTeamRole + "], recipient ALLOWED for notification [" + aUser.getName() + "] ");
                    }
                }

                // Removal waits until the loop ends, so the set is not changed while it is being
                // iterated.
                if (!toRemove.isEmpty()) {
                    int before = intendedRecipients.size();
                    intendedRecipients.removeAll(toRemove);
                    int after = before - toRemove.size();
                    LOG.debug("Had " + before + " recipients, after removing " + toRemove.size() + " have " + after);
                }
            }
        }
    }    
    
    
    /**
     * Remove the user from the intended recipients if they don't have the project "Browse Project" Permission.
     * 
     * @param issue     JIRA Issue
     * @param intendedRecipients    List of intended recipients that will have users without browse permissions removed
     */
    public void removeUsersWithoutBrowseIssueSecurity(Issue issue, Set<NotificationRecipient> intendedRecipients) {
        // Removes each recipient whose user the permission manager refuses BROWSE_PROJECTS on this
        // issue. Removal waits until the loop ends.
        List<NotificationRecipient> toRemove = new ArrayList<>();
        
        for (NotificationRecipient notificationRecipient : intendedRecipients) {
            if (!fPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, notificationRecipient.getUser())) {
                LOG.debug("Removing JIRA recipient ["+(notificationRecipient.getUser() != null ? notificationRecipient.getUser().getName() : "-")+" / "+notificationRecipient.getEmail()+"] for ["+issue.getKey()+"] due to lack of BROWSE_ISSUE (set in Event Listener > Project Mapping)");
                toRemove.add(notificationRecipient);
            }
        }
        
        if (!toRemove.isEmpty()) {
            LOG.debug("Removing " + toRemove.size() + " users from current intendedRecipient set");
            intendedRecipients.removeAll(toRemove);
        }
    }

    /**
     * Remove the previously captures non-JIRA users from the current intended Users set
     * 
     * @param filteredNonJiraUsers  Previously identified non-jira users
     * @param intendedRecipients    New list of intended recipients (which will have non-jira users removed)
     */
    public void removeAlreadyFilteredNonJiraRecipients(List<ApplicationUser> filteredNonJiraUsers, Set<NotificationRecipient> intendedRecipients) {
        // Compares users with equals, so recipients without a user account never match and are
        // kept. A recipient can be added to toRemove more than once, which removeAll handles.
        List<NotificationRecipient> toRemove = new ArrayList<>();

        for (NotificationRecipient intendedRecipient: intendedRecipients) {
            ApplicationUser intendedRecipientUser = intendedRecipient.getUser();
            for (ApplicationUser aFilteredRecipientUser: filteredNonJiraUsers) {
                if (aFilteredRecipientUser.equals(intendedRecipientUser)) {
                    toRemove.add(intendedRecipient);
                }
            }
        }

        if (!toRemove.isEmpty()) {
            LOG.debug("Removing " + toRemove.size() + " previously (filtered) users from current intendedRecipient set");
            intendedRecipients.removeAll(toRemove);
        }
    }

    
    /**
     * Comments with neither a group nor a role level are visible to everyone and remove no one.
     * For restricted comments, each non-null recipient whose user lacks browse permission on the
     * comment is removed. comment must not be null.
     */
    public void removeUsersWithoutCommentSecurity(Set<NotificationRecipient> intendedRecipients, Comment comment)
    {
    	List<NotificationRecipient> rejects = new ArrayList<>();
        String groupLevel = comment.getGroupLevel();
        ProjectRole roleLevel = comment.getRoleLevel();
        if (groupLevel != null || roleLevel != null)
        {     
            // The comment permission manager is fetched only when a restriction exists.
            CommentPermissionManager commentPermManager = ComponentAccessor.getComponent(CommentPermissionManager.class);
            for (NotificationRecipient notificationRecipient : intendedRecipients)
            {
                
                // need to check for visibility perms
                if (notificationRecipient != null) {
                    boolean canBrowse = commentPermManager.hasBrowsePermission(notificationRecipient.getUser(), comment);
                    if (!canBrowse) {
                        rejects.add(notificationRecipient);
                    }
                }
            }
        }
        if (!rejects.isEmpty()) {
            // must perform remove outside of ^ loop to avoid concurrent modification 
            LOG.info("Had " + intendedRecipients.size() + " intended recipients, removing " + rejects.size() + " recipients due to comment visibility");
            intendedRecipients.removeAll(rejects);
        }
    }
    
    /**
     * Keeps a recipient only when one of the security levels available to their user has the
     * issue's level ID. In JSM projects whose level grants the 'sd.customer.portal.only' type,
     * customers of the issue with portal notifications on are kept too. getSecurityLevelId() is
     * unboxed to long, so the issue must have a security level.
     */
    public void removeUsersWithoutIssueSecurity(Set<NotificationRecipient> intendedRecipients, Issue issue)
    {
        List<NotificationRecipient> rejects = new ArrayList<>();

        long issueSecurityLevelID = issue.getSecurityLevelId();

        boolean isNotifyPortalUsers = false;
        IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
        Project project = issue.getProjectObject();

        // isNotifyPortalUsers stays false without a JSM API, so the jsdApi calls further down
        // never run on a null API.
        if (jsdApi != null) {              
            if (jsdApi.isJsdProject(project)) {
                List<IssueSecurityLevelPermission> permissions = fIssueSecuritySchemeManager.getPermissionsBySecurityLevel(issueSecurityLevelID);
                for (IssueSecurityLevelPermission permission : permissions) {
                    String type = permission.getType();
                    if (type.equals("sd.customer.portal.only")) {
                        isNotifyPortalUsers = true;                            
                        break;
                    }
                }
            }
        }
        
        for (NotificationRecipient notificationRecipient : intendedRecipients) {
            // The levels are computed per recipient against this issue, so each recipient costs
            // one security-level query.
            List<IssueSecurityLevel> securityLevels = fIssueSecurityLevelManager.getUsersSecurityLevels(issue, notificationRecipient.getUser());
            boolean matchingSecurity = false;
            for (IssueSecurityLevel securityLevel : securityLevels) {
                // Long.equals with the boxed long compares values, so the IDs match by number.
                if (securityLevel.getId().equals(issueSecurityLevelID)) {
                    matchingSecurity = true;
                    break;
                }
            }
            
            if (isNotifyPortalUsers == true && matchingSecurity == false) {
                // portal customers of the issue are allowed unless their notify preference is disabled
                boolean isCustomerForIssue = jsdApi.isCustomerForIssue(notificationRecipient.getUser(), issue);
                // A customer is let through only when they both belong to the issue and want
                // portal notifications.
                if(isCustomerForIssue && jsdApi.isPortalUserToNotify(notificationRecipient.getUser(), issue)) {
                	matchingSecurity=true;
                }
            }
            
            if (matchingSecurity==false) {
                LOG.info("Removing user ["+(notificationRecipient.getUser() != null ? notificationRecipient.getUser().getUsername() : notificationRecipient.getEmail()) + "] from issue ["+issue.getKey()+"]. User does not have access to Security level [" + fIssueSecurityLevelManager.getSecurityLevel(issueSecurityLevelID).getName() + "]");
                rejects.add(notificationRecipient);
            }
        }
        
        if (!rejects.isEmpty()) {
            // must perform remove outside of ^ loop to avoid concurrent modification 
            LOG.info("Had " + intendedRecipients.size() + " intended recipients, removing " +rejects.size() + " recipients [" + fromNotificationRecipientsToCsv(rejects) + "] due to issue security");
            intendedRecipients.removeAll(rejects);
        }
    }
    
    /**
     * Joins usernames with ', ' for the log message; every recipient must have a user. Example:
     * users 'amy' and 'bo' give 'amy, bo'.
     */
    private String fromNotificationRecipientsToCsv(List<NotificationRecipient> recip) {
        Iterator<NotificationRecipient> jiraUserIterable = recip.iterator();
        String csvVal = "";
        while(jiraUserIterable.hasNext()) {
            ApplicationUser user = jiraUserIterable.next().getUser();
            String valToConcat =user.getUsername();
            csvVal = csvVal + valToConcat;
            if (jiraUserIterable.hasNext())
                csvVal += ", ";
        }
        
        return csvVal;
    }

    public void removeDisabledDomains(Set<NotificationRecipient> intendedRecipients)
    {
        String disabledDomains  = fActiveObjectsService.getListenerConfiguration().getDisabledDomains();

        if (disabledDomains == null)
            return;
        
        String[] domains = disabledDomains.split(COMMA);
        Set<NotificationRecipient> toRemove = new HashSet<NotificationRecipient>();
        for (NotificationRecipient notificationRecipient : intendedRecipients)
        {
            // The address is lowercased before matching, so a regex entry containing uppercase
            // letters can only match where those letters are inside a case-insensitive construct.
            String recipientEmail = notificationRecipient.getEmail().toLowerCase();
            for (String domain : domains)
            {
                if (recipientEmail.equalsIgnoreCase(domain.trim()) || recipientEmail.matches(domain.trim()))
                {
                    LOG.info("Removing recipient [" + recipientEmail + "] due to disabled domain regexp [" + domain + "]");
                    toRemove.add(notificationRecipient);
                }
            }
        }
        
        // removing once this foreach loop is completed, ie cant edit it during operation
        if (!toRemove.isEmpty())
            intendedRecipients.removeAll(toRemove);
    }
    
    public void portalUserNotificationPrefRemoval(Set<NotificationRecipient> intendedRecipients, Issue issue) {
        IJemhJsdApi iJemhJsdApi = fApiAccessor.getJsdApi();
        if(iJemhJsdApi!=null) {
        	ApplicationUser user = null;
        	NotificationRecipient recipient = null;
			boolean verifyPortalUserNotification = false;

			// The loop stops at the first recipient, in iteration order, that has a user account;
			// that recipient is the one checked below.
			for (NotificationRecipient notificationRecipient : intendedRecipients) {
				user = notificationRecipient.getUser();
				if(user!=null) {
					recipient = notificationRecipient;
					verifyPortalUserNotification = true;
					break;
				}
			}
			// The recipient is removed only when it is a customer of the issue and its portal
			// notification preference is off.
			if(verifyPortalUserNotification && iJemhJsdApi.isCustomerForIssue(user, issue) && !iJemhJsdApi.isPortalUserToNotify(user, issue)) {
				intendedRecipients.remove(recipient);
				LOG.info("User ["+recipient+"] has been removed from Notification list as notification pref disabled");
			}
		}  else{
        		LOG.info("JSM API null, unable to check reporter's preference");
        }
    }
    
    /**
     * Processes user preferences to remove the initiating user from the recipients list, or not.
     * 
     * @param overrideUserPrefs     Used to override the users personal preference set for Notify me of changes i make in JIRA.
     * @param initiatingUser        The JIRA User that triggered the notification
     * @param intendedRecipients    The set of JIRA users intended for notification
     * @param actualRecipients      The set of JIRA users that have already receieved the notification
     */
    public void removeInitiatingUserIfNeeded(boolean overrideUserPrefs, ApplicationUser initiatingUser, Set<NotificationRecipient> intendedRecipients, Set<NotificationRecipient> actualRecipients) {
        // If the initiating user is an intended recipient, they are removed when already in
        // actualRecipients. Otherwise overrideUserPrefs keeps them, and without it their 'notify
        // me of my actions' preference decides. Anonymous initiators and users absent from the set
        // leave it unchanged, and only the first matching recipient is considered.
        if (initiatingUser != null) {
            NotificationRecipient intendedRecipient = null;
            for (NotificationRecipient notificationRecipient: intendedRecipients) {
                ApplicationUser u = notificationRecipient.getUser();
                if (u != null && u.equals(initiatingUser)) {
                    intendedRecipient = notificationRecipient;
                    break;
                }
            }
            
            if (intendedRecipient != null) {
                LOG.debug("Initiating User [" + initiatingUser.getName() + "] is in the set of intendedRecipients.");
                
                NotificationRecipient alreadySentRecipient = null;
                for (NotificationRecipient notificationRecipient: actualRecipients) {
                    ApplicationUser u = notificationRecipient.getUser();
                    if (u != null && u.equals(initiatingUser)) {
                        alreadySentRecipient = notificationRecipient;
                        break;
                    }
                }

                if (alreadySentRecipient == null) {
                    LOG.debug("Initiating User [" + initiatingUser.getName() + "] has not already been notified and is in the set of intendedRecipients.");
                    
                    if (overrideUserPrefs) {
                        LOG.debug("Initiating User [" + initiatingUser.getName() + "] will be notified: Override User Prefs set");
                    } else {
                        // The preference is read for the initiating user alone; other recipients
                        // are not checked here.
                        boolean isNotifyMe = fJiraDataAccessor.isNotifyMeOfMyActions(initiatingUser);
                        if (isNotifyMe) {
                            LOG.debug("Initiating User [" + initiatingUser.getName() + "] has opted to notify themselves of their actions, leaving in the set");
                        } else {
                            LOG.debug("Initiating User [" + initiatingUser.getName() + "] has opted to NOT notify themselves of their actions, removing from the set");
                            intendedRecipients.remove(intendedRecipient);
                        }
                    }
                } else {
                    LOG.debug("Initiating User [" + initiatingUser.getName() + "] has already been notified, removing from the set of intendedRecipients.");
                    intendedRecipients.remove(intendedRecipient);
                }
            } else {
                LOG.debug("Initiating User not present in the set of intendedRecipients");
            }
        } else {
            LOG.debug("initiating user is anonymous.");
        }
    }

    /**
     * Resolves the recipients of the notification scheme entity for the event, skipping inactive users.
     * 
     * @param issueEvent
     * @param notificationSchemeEntity
     * 
     * @return Set<NotificationRecipient>
     */
    public Set<NotificationRecipient> getActiveRecipients(IssueEvent issueEvent, SchemeEntity notificationSchemeEntity) {
        // Resolves recipients through the NotificationType named by the scheme entity's type,
        // passing the entity's parameter. Recipients without a user account are kept and those
        // with an inactive user are dropped. A null entity or an unknown type gives an empty set.
        Set<NotificationRecipient> recipients = new HashSet<NotificationRecipient>();
        
        if (notificationSchemeEntity==null) {
            return recipients;
        }
        
        NotificationType notificationType = fNotificationTypeManager.getNotificationType(notificationSchemeEntity.getType()); 
        if (notificationType!=null) {
            List<NotificationRecipient> possibleRecipients = notificationType.getRecipients(issueEvent, notificationSchemeEntity.getParameter());
            for (NotificationRecipient recipient : possibleRecipients) {
                ApplicationUser userRecipient = recipient.getUser();
                // A null user means an email-only recipient, which has no active flag and is
                // always kept.
                if (userRecipient==null || userRecipient.isActive()) {
                    LOG.debug("Found Active Jira User Recipients for event[" + issueEvent.getEventTypeId() + "] schemeEntity[" + notificationSchemeEntity.getId() + "," + notificationSchemeEntity.getType() +"] recipient: " + (userRecipient!=null ? userRecipient.getName() : recipient.getEmail()));
                    recipients.add(recipient);
                }
            }
        }
        
        return recipients;
    }
    
    /**
     * Method removes duplicate recipients from the Set<NotificationRecipient> intendedRecipients based on 
     * the final list of actualRecipients.
     * 
     * @param entity                Notification Scheme Entity which is used for logging output
     * @param actualRecipients      Full list of notification recipients
     * @param intendedRecipients    list of intended recipients which will have the duplicates removed
     */
    public void removeDuplicates(SchemeEntity entity, Set<NotificationRecipient> actualRecipients, Set<NotificationRecipient> intendedRecipients)
    {
        // Membership is tested with NotificationRecipient's equals and hashCode, so that class
        // decides what counts as a duplicate. entity is used only in the log message.
        Set<NotificationRecipient> toRemove = new HashSet<NotificationRecipient>();
        for (NotificationRecipient notificationRecipient: intendedRecipients) {
            if (actualRecipients.contains(notificationRecipient)) {
                toRemove.add(notificationRecipient);
                LOG.info("[scheme id="+ entity.getId() + ", type="+ entity.getType() +"] Removing already notified recipient: "+ (notificationRecipient.getUser() != null ? notificationRecipient.getUser().getKey() : "-") + " : " + notificationRecipient.getEmail());
            }
        }
        
        // removing after this foreach loop is completed, ie cant edit it during
        if (!toRemove.isEmpty())
            intendedRecipients.removeAll(toRemove);
    }


    /**
     * Method parses the comment for @username mentions and removes those users
     * from notification.
     * 
     * @param intendedRecipients    List of intended recipients
     * @param comment               Comment that may include @username mentions
     */
    public void removeMentionedUsers(Set<NotificationRecipient> intendedRecipients, Comment comment) {
        // Usernames the MentionFinder extracts from the comment body are compared case-sensitively
        // with each recipient's username, and the first match for each mention is removed.
        // Recipients without a user are never removed, and a null comment changes nothing.
        if (comment != null) {
            String commentBody = comment.getBody();

            Iterable<String> mentionedUsernames = fMentionFinder.getMentionedUsernames(commentBody);
            for (String userName: mentionedUsernames) {
                NotificationRecipient match = null;
                for (NotificationRecipient aRecipient: intendedRecipients) {
                    // The inner loop stops at the first match, and the removal follows after it,
                    // so the set is not changed during iteration.
                    if (aRecipient.getUser() != null && aRecipient.getUser().getUsername().equals(userName)) {
                        match = aRecipient;
                        break;
                    }
                }
                if (match != null) {
                    LOG.debug("Removing mentioned user: "+ match.getUser().getUsername());
                    intendedRecipients.remove(match);
                }
            }
        }
    }

    
    /**
     * Generate the text which will represent the From line on an email and send it back.
     * 
     * @param baseUrl
     * @param ctxParams
     * @return null if cant resolveSender
     */

    public String renderSystemDefaultFromName(String baseUrl, Map<String, Object> ctxParams)
    {
        // Renders Jira's 'jira.email.fromheader.format' as Velocity with 'fullname' set to the
        // action user's display name; this also adds 'fullname' to the caller's ctxParams. The
        // result is used only if, after stripping line breaks, it is 1 to 79 characters long and
        // parses as the personal part of an address. Otherwise, or without an actionUser, null is
        // returned.
        String fromName = null;
        ApplicationProperties ap = ComponentAccessor.getApplicationProperties();
        String systemFromNameFormat = ap.getDefaultBackedString("jira.email.fromheader.format");
        if (systemFromNameFormat != null) {
            
            ApplicationUser actionUser = (ApplicationUser)ctxParams.get("actionUser");
            if (actionUser != null)
            {
                try {
                    ctxParams.put("fullname", actionUser.getDisplayName());
                    // Template set ID 0 is passed only for log messages; the format string itself
                    // is the template.
                    String content = renderWithRetry(0, systemFromNameFormat, baseUrl, ctxParams);
                    content = content.replaceAll("[\r\n]", "").trim();                    
                    // Example: 'Alex Example (Jira)' is checked by parsing 'Alex Example (Jira)
                    // <test@localhost>' strictly, and a parse failure is logged and leaves the
                    // name null.
                    if (!content.isEmpty() && content.length() < 80) {
                        // validate construct the full personal name
                        InternetAddress.parse(content + TEST_AT_LOCALHOST, true);
                        LOG.debug("Using custom from name: " + content);
                        fromName = content;
                    }
                } catch (VelocityException | AddressException e) {
                    LOG.error("Unable to render EMAIL_FROMHEADER_FORMAT: " + systemFromNameFormat, e);
                }
            }
            else 
                LOG.debug("Unable to locate actionUser from from: name");
        }
        
        return fromName;
    }

    /**
     * Replaces the '$assignee' and '$fromAddress' tokens. Example: '$assignee via Support' becomes
     * 'Sam via Support' when the assignee's display name is 'Sam', and ' via Support' when
     * unassigned. A null fromAddress leaves '$fromAddress' in place. Nothing is replaced when
     * fromName or the event's issue is null.
     */
    public String doFromNameReplacements(String fromName, String fromAddress, IssueEvent event)
    {   
        String ret = fromName;
        
        if (fromName != null && event.getIssue() != null) {
                        
            ApplicationUser assignee = event.getIssue().getAssigneeUser();
            if (assignee != null)
                ret = ret.replace("$assignee", assignee.getDisplayName());
            else 
                ret = ret.replace("$assignee", "");
            
            if (fromAddress != null)
                ret = ret.replace("$fromAddress", fromAddress);
            
            LOG.debug("after replacements, fromName went from ["+fromName+"] to [" + ret + "]");
        }

        return ret;
    }

    /**
     * True when the comment has any role, role ID or group visibility restriction; false for null.
     */
    public boolean isRestrictedCommentPresent(Comment comment)
    {
        return comment != null && (comment.getRoleLevel() != null || comment.getRoleLevelId() != null || comment.getGroupLevel() != null);   
    }
    
    /**
     * Joins recipient emails with ', ' in the set's iteration order; an empty set gives an empty
     * string.
     */
    public String getCsvRecipients(Set<NotificationRecipient> intendedRecipients)
    {
        StringBuilder sb = new StringBuilder();
        
        for (Iterator<NotificationRecipient> iterator = intendedRecipients.iterator(); iterator.hasNext();) {
            NotificationRecipient notificationRecipient = iterator.next();
            sb.append(notificationRecipient.getEmail());
            if (iterator.hasNext())
                sb.append(COMMA_SPACE);
        }

        return sb.toString();
    }

    /**
     * Returns a new list of only the active users, in input order, and leaves the input unchanged.
     */
    public Collection<ApplicationUser> getActiveUsers(Collection<ApplicationUser> jiraAdministrators) {
        Collection<ApplicationUser> activeUsers = new ArrayList<ApplicationUser>();
        for (ApplicationUser aUser : jiraAdministrators) {
            if(aUser.isActive())
                activeUsers.add(aUser);
        }
        
        return activeUsers;
    }
  
    /**
     * Acts only when an action is set, the limit is above zero and there are more intended
     * recipients than the limit. It then mails the project lead with the ad hoc template set and
     * applies the action. The passed set is never modified; the method returns it, a capped copy
     * or a new empty set, so callers must use the return value.
     */
    public Set<NotificationRecipient> filterForOnlyNotificationSchemeRecipients(IssueEvent issueEvent, int maxNotificationSchemeEntityEvents, int maxNotificationSchemeEntityAdHocTemplateId, IJEMHDataTypes.EntitySchemeNotificaitonMaxHandling maxNotificationSchemeEntityAction, SchemeEntity notificationSchemeEntity, Set<NotificationRecipient> intendedRecipients, IJEMHAdhocMessageManager adHocNotifier, Map<String, Object> projLeadContext)
    {
        Set<NotificationRecipient> allowedRecipients;
        
        if (maxNotificationSchemeEntityAction != null && maxNotificationSchemeEntityEvents > 0) {
            if (intendedRecipients.size() > maxNotificationSchemeEntityEvents) {
                ApplicationUser remoteUser = issueEvent.getProject().getProjectLead();
                // Without a project lead the limit is not applied at all and the full set is
                // returned.
                if (remoteUser == null) {
                    LOG.info(maxNotificationSchemeEntityAction.name() + ":: Unable to notify lead, there isn't one for project: " + issueEvent.getProject().getKey());
                    return intendedRecipients;
                }
                
                // load TemplateSet for send adHoc message               
                JEMHTemplateSetEntity ts = fJemhTemplateSetManager.getCachedTemplateSetById(maxNotificationSchemeEntityAdHocTemplateId);
                // A missing ad hoc template set also returns the full, uncapped set.
                if (ts == null) {
                    LOG.error("capAndNotifyLead::  TemplateSet #" + maxNotificationSchemeEntityAdHocTemplateId + " not found.");
                    return intendedRecipients;
                }

                // apply emhTransient vars
                Map<String, Object> transientVars = new HashMap<String, Object>(); 
                
                // Only the template issue goes into the transient variables. The limit details go
                // into projLeadContext, which is the caller's own map and keeps these entries
                // afterwards.
                TemplateIssue tIssue = fTemplateIssueFactory.getTemplateIssue(issueEvent.getIssue());
                transientVars.put("issue", tIssue);
                
                // attempt to send a message
                projLeadContext.put("maxNotificationSchemeEntityAction", maxNotificationSchemeEntityAction);
                // The lead's mail can show the event, the limit, the scheme entity and the action
                // taken, and is addressed to the lead's email through 'tolist'.
                projLeadContext.put("issueEvent", issueEvent);
                projLeadContext.put("maxLimit", maxNotificationSchemeEntityEvents);
                projLeadContext.put("schemeEntity", notificationSchemeEntity);
                projLeadContext.put("tolist", remoteUser.getEmailAddress());
                
                NotificationRecipient nr = new NotificationRecipient(remoteUser);
                String format = nr.getFormat();
                // The lead's notification format chooses text or HTML content for the ad hoc mail.
                projLeadContext.put("contentType", format.equals("text") ? IJEMHTransportProvider.TransportContentType.text : IJEMHTransportProvider.TransportContentType.html);
                
                if (IJEMHDataTypes.EntitySchemeNotificaitonMaxHandling.capAndNotifyLead.equals(maxNotificationSchemeEntityAction)) {
                    LOG.debug("capAndNotifyLead:: A notification entity limit of : " + maxNotificationSchemeEntityEvents + " is in place, remaining users will be removed. Project Lead will be informed. (Entity id="+notificationSchemeEntity.getId()+", type=" + notificationSchemeEntity.getType()  + ")");

                    // keep only the first maxNotificationSchemeEntityEvents recipients
                    allowedRecipients = new HashSet<NotificationRecipient>();
                    // Keeps the first N recipients in the set's iteration order. Example: a limit
                    // of 10 with 25 intended recipients keeps 10 and drops 15; for a hash-based
                    // set, which ten are kept cannot be predicted.
                    for (Iterator<NotificationRecipient> iterator2 = intendedRecipients.iterator(); iterator2.hasNext();) {
                        allowedRecipients.add(iterator2.next());

                        if (allowedRecipients.size() >= maxNotificationSchemeEntityEvents) {
                            break;
                        }
                    }

                    LOG.info("Removed : " + (intendedRecipients.size() - allowedRecipients.size()) + " recipients, leaving: " + allowedRecipients.size());
                    // Only the local variable is replaced; the caller's set keeps all its
                    // recipients.
                    intendedRecipients = allowedRecipients;

                    try {
                        adHocNotifier.sendAdHocMessage(ts.getID(), transientVars, projLeadContext);
                    } catch (NoRecipientsException nre) {
                        LOG.error("NoRecipientsException capAndNotifyLead::  Problem sending mail to lead: " + nre.getLocalizedMessage(), nre);
                    } catch (UnhandledException e) {
                        LOG.error("Unhandled Exception (" + (e.getCause().getClass().getName()) + ") capAndNotifyLead::  Problem sending mail to lead: " + e.getCause().getLocalizedMessage(), e.getCause());
                    }
                    
                } else if (IJEMHDataTypes.EntitySchemeNotificaitonMaxHandling.sendAllAndNotifyLead.equals(maxNotificationSchemeEntityAction)) {
                    // make no reduction to the list - just inform the lead
                    LOG.debug("sendAllAndNotifyLead: A notification entity limit of : " + maxNotificationSchemeEntityEvents + " is in place, remaining users will STILL be notified. Project Lead will be informed. (Entity id="+notificationSchemeEntity.getId()+", type=" + notificationSchemeEntity.getType()  + ")");
                    // In this mode the full set is returned, and only the lead is told about the
                    // limit.
                    try {
                        adHocNotifier.sendAdHocMessage(ts.getID(), transientVars, projLeadContext);
                    } catch (Exception e) {
                        LOG.error("Unhandled Exception (" + e.getClass().getName() + ") sendAllAndNotifyLead::  Problem sending mail to lead: " + e.getLocalizedMessage(), e);
                    }
                } else if (IJEMHDataTypes.EntitySchemeNotificaitonMaxHandling.sendNoneAndNotifyLead.equals(maxNotificationSchemeEntityAction)) {
                    // force an empty set to be returned
                    intendedRecipients = new HashSet<>();
                    
                    LOG.debug("sendNoneAndNotifyLead:: A notification entity limit of : " + maxNotificationSchemeEntityEvents + " is in place, remaining users will STILL be notified. Project Lead will be informed.  (Entity id="+notificationSchemeEntity.getId()+", type=" + notificationSchemeEntity.getType()   + ")");
                    // In this mode the returned set is empty, so only the lead receives mail for
                    // this entity.
                    try {
                        adHocNotifier.sendAdHocMessage(ts.getID(), transientVars, projLeadContext);
                    } catch (Exception e) {
                        LOG.error("Unhandled Exception (" + e.getClass().getName() + ") sendAllAndNotifyLead::  Problem sending mail to lead: " + e.getLocalizedMessage(), e);
                    }
                }
            }
        }    

        return intendedRecipients;
    }
    
    /**
     * Collects customers of the issue's JSM organizations for notification. Queries run as the
     * listener's privileged user, found by username and then by user key. The 'Organizations'
     * field is found by its name key. An unset privileged user, an unknown user or a missing field
     * gives an empty set.
     */
    public Set<NotificationRecipient> getUserListOfOrganization(Issue issue)
    {
        Set<NotificationRecipient> organizationalCustomers = new HashSet<>();
        
        JEMHLsnConfigEntity config = fActiveObjectsService.getListenerConfiguration();
        String userVal = config.getPrivilegedUser();
        
        if (userVal != null && userVal.trim().length() > 0) {
            // identify the user from the value defined, by name first
            ApplicationUser privilegedUser = fUserManager.getUserByName(userVal);
            // The same configured value is tried as a user key when no user has that name.
            if (privilegedUser == null) {
                // see if it was a userkey
                privilegedUser = fUserManager.getUserByKey(userVal);
            }
            
            if (privilegedUser != null) {
                IJemhJsdApi iJemhJsdApi = fApiAccessor.getJsdApi();
                
                CustomField organisationField = null;
                List<CustomField> customFieldList = fCustomFieldManager.getCustomFieldObjects();
                for (CustomField customField : customFieldList) {
                    // The first custom field whose name key equals 'Organizations' is used; later
                    // fields with that key are ignored.
                    if (customField.getNameKey().equals("Organizations")) {
                        organisationField = customField;
                        break;
                    }
                }
                
                if (organisationField != null) {
                    // The field value is cast to a list of CustomerOrganization; a null value
                    // means the issue has no organizations.
                    @SuppressWarnings("unchecked")
                    ArrayList<CustomerOrganization> customerOrganisationList = (ArrayList<CustomerOrganization>)issue.getCustomFieldValue(organisationField);
                    if (customerOrganisationList != null) {
                        for (CustomerOrganization org1 : customerOrganisationList) {
                            // Organization members are listed with the privileged user's rights,
                            // not those of the user who triggered the event.
                            List<ApplicationUser> customerList = iJemhJsdApi.getCustomersFromOrg(privilegedUser, org1);
                            
                            for (ApplicationUser aCustomer : customerList) {
                                // A member is added only when the JSM API reports them as a
                                // customer of this issue and their portal notification preference
                                // is on.
                                if (iJemhJsdApi.isCustomerForIssue(aCustomer, issue)) {
                                    if (iJemhJsdApi.isPortalUserToNotify(aCustomer, issue))
                                        organizationalCustomers.add(new NotificationRecipient(aCustomer));
                                } else {
                                	LOG.debug(aCustomer.getEmailAddress() + " will not be notified as GET NOTIFICATION preference is disabled");
                                }
                            }
                        }
                    }
                }
            }
            else {
                LOG.debug("Unable to locate user with the value of [" + userVal + "]; privileged user is required in order to notify organizations");
            }
        } else {
            LOG.debug("Privileged user not found to perform organization query");
        }
        
        return organizationalCustomers;
    }
    

}
