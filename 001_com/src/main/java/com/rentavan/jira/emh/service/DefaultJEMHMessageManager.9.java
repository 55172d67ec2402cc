package com.rentavan.jira.emh.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.mail.util.MailAttachmentsManager;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.util.IJEMHScriptHelper;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetLinkEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIDirectiveSetBean;
import com.rentavan.jira.emh.ui.ao.bean.UIDirectiveSetLinkBean;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Spring component that builds JEMH's outbound mail content: optional X-JEMH-DATA headers, event
 * selector script evaluation, thread-match reject replies and directive set responses. Every
 * render goes through the template engine with the merged macros prepended and the Jira base URL
 * passed in.
 */
@Component
public class DefaultJEMHMessageManager implements IJEMHMessageManager
{

    private final static Logger LOG = Logger.getLogger(DefaultJEMHMessageManager.class);
    private final JiraDurationUtils fJiraDurationUtils;
    private final FieldLayoutManager fFieldLayoutManager;
    private final RendererManager fRendererManager;
    private final AggregateTimeTrackingCalculatorFactory fAggregateTimeTrackingCalculatorFactory;
    /**
     * Obtained statically from ComponentAccessor when the object is constructed, not injected. It
     * is read only for "jira.baseurl" on each render.
     */
    private final ApplicationProperties fJiraApplicationProperties = ComponentAccessor.getApplicationProperties();
    private final UserManager fUserManager;
    private final CustomFieldManager fCustomFieldManager;
    private final WatcherManager fWatcherManager;
    private final IJEMHTemplateManager fJemhTemplateSetManager;
    private final IJEMHActiveObjectService fActiveObjectsService;
    private final IJEMHScriptHelper fJemhScriptHelper;
    private final IJEMHCacheManager fCacheManager;
    private final IJEMHGenericContextProvider fGenericContextProvider;
    private final APIAccessor fApiAccessor;
    private final MessageMgrUtils fMessageMgrUtils;
    private final IJEMHUsageService fUsageService;

    /**
     * Adds a range of headers to the given mailObj.
     *
     * @param ie The IssueEvent linked to the email being sent
     * @param headerCsv The comma separated value String of headers/values to add.
     * @param email The email message to add the headers to.
     */
    private void addMailHeadersAsRequired(IssueEvent ie, String headerCsv, Email email)
    {
        // If either the header list or the event is null, no headers are added. Entries are comma
        // separated and trimmed, so "issueKey, status" yields two headers.
        if (headerCsv != null && ie != null) {
            Issue issue = ie.getIssue();
            //very simplistic, but good enough for now.
            String[] split = headerCsv.split(",");
            for (String s : split) {
                try {

                    // valueOf needs an exact, case-sensitive match on the constant name. An
                    // unknown or empty entry (as in "a,,b") throws IllegalArgumentException. The
                    // catch below logs it and the loop moves on to the next entry.
                    JEMHLsnProjMapping.IncludedHeaders headerName = JEMHLsnProjMapping.IncludedHeaders.valueOf(s.trim());
                    String value = null;
                    if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.issueEventId)) {
                        // Converts the numeric event type id to text for the header value.
                        value = "" + ie.getEventTypeId();
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.projectKey)) {
                        Project p = issue.getProjectObject();
                        value = p.getKey();
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.issueKey)) {
                        value = issue.getKey();
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.issueType)) {
                        value = issue.getIssueType().getName();
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.priority)) {
                        // With no priority, value stays null and this header is left out. The
                        // reporter, assignee and security level branches follow the same rule.
                        if (issue.getPriority() != null) {
                            value = issue.getPriority().getName();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.status)) {
                        value = issue.getStatus().getName();
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.components)) {
                        // Joins names with ", ", so components A and B give "A, B". An empty
                        // collection leaves value null, so no header is added. The labels,
                        // watchers and version branches build their values the same way.
                        StringBuilder sb = new StringBuilder();
                        Collection<ProjectComponent> allComponents = issue.getComponents();
                        Iterator<ProjectComponent> iterator = allComponents.iterator();
                        while (iterator.hasNext()) {
                            ProjectComponent projectComponent = iterator.next();
                            sb.append(projectComponent.getName());
                            if (iterator.hasNext()) {
                                sb.append(", ");
                            }
                        }
                        if (sb.length() > 0) {
                            value = sb.toString();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.labels)) {
                        StringBuilder sb = new StringBuilder();
                        Set<Label> allLabels = issue.getLabels();
                        Iterator<Label> iterator = allLabels.iterator();
                        while (iterator.hasNext()) {
                            Label aLabel = iterator.next();
                            sb.append(aLabel.getLabel());
                            if (iterator.hasNext()) {
                                sb.append(", ");
                            }
                        }
                        if (sb.length() > 0) {
                            value = sb.toString();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.reporter)) {
                        if (issue.getReporter() != null) {
                            value = issue.getReporter().getDisplayName();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.assignee)) {
                        if (issue.getAssignee() != null) {
                            value = issue.getAssignee().getDisplayName();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.watchers)) {
                        StringBuilder sb = new StringBuilder();
                        // Watchers are stored as usernames. Each one is resolved to a user so the
                        // header can carry a display name.
                        List<String> allWatchers = fWatcherManager.getCurrentWatcherUsernames(issue );
                        Iterator<String> iterator = allWatchers.iterator();
                        while (iterator.hasNext()) {
                            String aUserName = iterator.next();
                            ApplicationUser aUser = fUserManager.getUserByName(aUserName);
                            if (aUser != null) {
                                sb.append(aUser.getDisplayName());
                            }
                            if (iterator.hasNext()) {
                                sb.append(", ");
                            }
                        }
                        if (sb.length() > 0) {
                            value = sb.toString();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.affectsVersions)) {
                        StringBuilder sb = new StringBuilder();
                        Collection<Version> affectedVersions = issue.getAffectedVersions();
                        Iterator<Version> iterator = affectedVersions.iterator();
                        while (iterator.hasNext()) {
                            Version version = iterator.next();
                            sb.append(version.getName());
                            if (iterator.hasNext()) {
                                sb.append(", ");
                            }
                        }
                        if (sb.length() > 0) {
                            value = sb.toString();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.fixVersions)) {
                        StringBuilder sb = new StringBuilder();
                        Collection<Version> fixVersions = issue.getFixVersions();
                        Iterator<Version> iterator = fixVersions.iterator();
                        while (iterator.hasNext()) {
                            Version version = iterator.next();
                            sb.append(version.getName());
                            if (iterator.hasNext()) {
                                sb.append(", ");
                            }
                        }
                        if (sb.length() > 0) {
                            value = sb.toString();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.securityLevelId)) {
                        if (issue.getSecurityLevelId() != null) {
                            value = "" + issue.getSecurityLevelId();
                        }
                    }
                    else {
                        // A constant with no branch here adds no header, because value stays null.
                        LOG.debug("Unhandled includedHeader name [" + headerName + "]");
                    }
                    if (value != null) {
                        try {
                            // The header name is "X-JEMH-DATA-" plus the constant upper-cased, so
                            // issueKey becomes X-JEMH-DATA-ISSUEKEY. encodeText leaves ASCII
                            // values as they are and wraps anything else in an RFC 2047
                            // encoded-word, since header values must be ASCII.
                            email.addHeader("X-JEMH-DATA-" + headerName.name().toUpperCase().replace(' ', '-'), MimeUtility.encodeText(value));
                        }
                        catch (UnsupportedEncodingException e) {
                            // An encoding failure drops only this one header. The rest of the list
                            // is still processed.
                            LOG.error("Unable to add header [" + headerName + "] due to an encoding problem with value [" + value + "] : " + e.getLocalizedMessage());

                        }
                    }
                }
                catch (IllegalArgumentException iae) {
                    // This catch also covers any IllegalArgumentException thrown inside the
                    // branches above, and it applies per entry.
                    LOG.error("IllegalArgumentException: Unable to find the give headerName (" + s + ") : " + iae.getLocalizedMessage(), iae);
                }
            }
        }
    }

    @Override
    public EventSelectorResult runEventSelectorScript(final IssueEvent issueEvent, String script)
    {
        // Evaluates the selector script as a template. The script reports its decision by calling
        // setters on "result". The rendered text is used only for the debug log.
        Map<String, Object> contextParameters = fMessageMgrUtils.getGenericContext((issueEvent.getUser()), issueEvent.getIssue(), fGenericContextProvider);
        EventSelectorResult result = new EventSelectorResult();
        contextParameters.put("result", result);
        contextParameters.put("issueEvent", issueEvent);
        contextParameters.put("issue",issueEvent.getIssue());
        contextParameters.put("scriptUtil",fJemhScriptHelper);
        // When there is no comment, the "comment" key is absent from the context rather than set
        // to null.
        if(issueEvent.getComment() != null) {
            contextParameters.put("comment",issueEvent.getComment());
        }
        try {
            // Template set id 0 is passed because a selector script does not belong to any
            // template set.
            String debugOutput = fMessageMgrUtils.renderWithRetry(0, script,
                    fJiraApplicationProperties.getString("jira.baseurl"), contextParameters);
            LOG.debug("EventSelectorScript result - issue: "+issueEvent.getIssue().getKey()+" and event: "
                    + issueEvent.getEventTypeId() + ", Result: ignoreEvent: "+result.isIgnoreEvent()+", eventOut: "+
            result.getTargetEventId()+ (result.getEventBroadcastMethod() != null ? ", outcome: "+result.getEventBroadcastMethod().name() : "")+
            ", reason: "+ (result.getReason() != null ? result.getReason() : "none given") +
            ", velocity debug output:\n----------------\n"+debugOutput+"\n----------------" );
        }
        catch (Exception e) {
            // Failures are logged at debug level only. The caller still gets "result", holding
            // whatever the script set before it failed, or the defaults if it set nothing.
            LOG.debug("Unhandled Exception (" + e.getClass().getName() + ") during runEventSelectorScript; Script failed with: "
                    + e.getLocalizedMessage(), e);
        }
        return result;
    }

    @Override
    public void createThreadMatchRejectMessage(IJEMHRuntimeConfig config, IJEMHInboundReport report, Message message, JEMHAuditEventEntity auditEvent, Issue nonMatchingIssue)
    {
        // This is the default format. A registered sender's own notification format replaces it
        // below.
        String format = config.getNonJiraIssueFormat();
        //will actually send the reject message, set this AE as rejected
        auditEvent.setRejected(true);
        try {
            InternetAddress senderAddress = FromAddressExtractor.getFromAddress(message, config.getFromAddressParseOrder());
            // Without a resolvable sender nothing is sent, and nothing is added to the report.
            if(senderAddress != null) {
                ApplicationUser user = getUserByEmailStr(senderAddress.getAddress());
                //if we have a registered user, then set the format as per their preference
                Map<String,Object> genericContext;
                if(user != null)
                {
                    NotificationRecipient recipient = new NotificationRecipient(user);
                    format = recipient.getFormat();
                    genericContext = fGenericContextProvider.getGenericContext(user);
                }
                else
                {
                    // An unregistered sender gets a context built with no user, taken from the
                    // non-matching issue instead.
                    genericContext = fMessageMgrUtils.getGenericContext(null,nonMatchingIssue,
                            fGenericContextProvider);
                }
                // A fresh report is passed in, so anything recorded while extracting the body does
                // not reach the caller's report.
                EMHMailAndUserUtils mu = new EMHMailAndUserUtils(config, new InboundMailProcessingReport(), fMessageMgrUtils, fCacheManager,
                        fActiveObjectsService, fApiAccessor, fGenericContextProvider);
                String originalContent = mu.getBody(message, null) ;
                if(nonMatchingIssue != null)
                {
                    TemplateIssue tIssue = new TemplateIssue(nonMatchingIssue, fFieldLayoutManager, fRendererManager, fCustomFieldManager,
                            fJiraDurationUtils, fAggregateTimeTrackingCalculatorFactory);

                    // "issue" is present in the context only when there was a non-matching issue,
                    // so templates must allow for it being absent.
                    genericContext.put("issue", tIssue);

                }
                //and on top of all that these, too...
                genericContext.put("origMailSubject",message.getSubject());
                genericContext.put("origMailBody", originalContent);


                String rawSubject;
                String rawBody;
                int templateSetId;
                // Stays 0 when no template set is configured and the built-in fallback content is
                // used.
                int cssStyleSource = 0;
                JEMHTemplateSetEntity template = fMessageMgrUtils.loadTemplate(config.getThreadMatchRejectTemplate());
                if(template != null)
                {
                    templateSetId = template.getID();
                    cssStyleSource = template.getCssStyleSource();
                    rawSubject = template.getSubject();
                    if(format.equals("html"))
                    {
                        rawBody = template.getHtml();
                    }else{
                        rawBody = template.getText();
                    }
                }
                else
                {
                // Id 0 marks the built-in fallbacks for the threadMatchReject type. In HTML format
                // the body comes from the transport issue event content.
                templateSetId = 0;
                    rawSubject = fJemhTemplateSetManager.getFallbackDefaultSubject(null, TemplateSetBean.TemplateSetType.threadMatchReject, templateSetId);
                    if(format.equals("html")) {
                        rawBody = fJemhTemplateSetManager.getFallbackTransportIssueEventContent(null, TemplateSetBean.TemplateSetType.threadMatchReject, templateSetId) ;
                    }else{
                        rawBody = fJemhTemplateSetManager.getFallbackDefaultText(null, TemplateSetBean.TemplateSetType.threadMatchReject, templateSetId);
                    }

                }
                String mergedMacros = fActiveObjectsService.getMergedMacros();
                // The shared macros are prepended to the subject and the body alike, so both can
                // call them.
                String renderedSubject = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + rawSubject,
                        fJiraApplicationProperties.getString("jira.baseurl"), genericContext);
                // Removes every newline, carriage return and "|" character, then trims, because a
                // subject header must be a single line.
                renderedSubject = renderedSubject.replaceAll("[\n|\r]","").trim();
                String renderedBody = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + rawBody,
                        fJiraApplicationProperties.getString("jira.baseurl"), genericContext);

                Email email;
                //override hint-ogram to always return to sender (it's a no-jira-issue catch all), unless directed otherwise
                if(config.getOverrideHintOgramEmailAddress() == null)
                {
                    // The reply always goes back to the original sender unless the profile sets an
                    // override address.
                    email = fMessageMgrUtils.buildJemhTaggedEmail(senderAddress.getAddress(),null,null);
                }
                else
                {
                    email = fMessageMgrUtils.buildJemhTaggedEmail(config.getOverrideHintOgramEmailAddress(),
                            null,null);
                }

                email.setSubject(renderedSubject);

                // Only "text" produces a plain body. Any other format is sent as an HTML
                // multipart.
                if(format.equals("text"))
                {
                    email.setMimeType("text/plain");
                    email.setBody(renderedBody);
                }
                else //html
                {
                    email.setMimeType("text/html");

                    // The attachments manager is taken from the generic context. It is null when
                    // the context holds no such entry.
                    MailAttachmentsManager matt = (MailAttachmentsManager)genericContext.get("attachmentsManager");

                    Multipart masterPart = fMessageMgrUtils.createMimeBodyPart(email,null,
                            renderedBody.trim(),
                            cssStyleSource,null,false, 0,0,false,false,
                            matt,null,null,false,
                            null);
                    email.setMultipart(masterPart);
                }

                // When this is null, no from name or address is set, and the mail queue's system
                // default applies.
                InternetAddress ar = resolveThreadMatchRejectFromAddress(config, nonMatchingIssue);
                String arStr;
                if(ar != null) {
                    email.setFromName(ar.getPersonal());
                    email.setFrom(ar.getAddress());
                    arStr = ", with from: ["+ar.getPersonal()+" <"+ar.getAddress()+">]";
                }
                else
                {
                    arStr = ", with from: [system default]";
                }
                // The message is queued instead of sent inline. The debug line and the report
                // entry are written before it is queued.
                SingleMailQueueItem smqi = new SingleMailQueueItem(email);
                String msg = "Enqueuing thread match reject message back to: " + "["+senderAddress.getAddress()+"]"+arStr;
                LOG.debug(msg);
                report.addMessage("General",msg);
                fUsageService.recordOutboundUsageAndAddToMailQueue(smqi, nonMatchingIssue);
                LOG.debug("Enqueued");
            }
        }
        catch (MessagingException e) {
            // Only MessagingException and IOException are caught. They are recorded in both the
            // log and the caller's report, and other exceptions propagate to the caller.
            LOG.error("MessagingException, unable to load threadMatchReject TemplateSet : " + e.getLocalizedMessage(),e);
            report.addMessage("General","Failed to send thread match reject message: MessagingException, " + e.getLocalizedMessage()
            +"\n" + EMHStringUtils.getExceptionSnippet(e));
        }
        catch (IOException e) {
            LOG.error("IOException, unable to load threadMatchReject TemplateSet : " + e.getLocalizedMessage(),e);
            report.addMessage("General","Failed to send thread match reject message: IOException, " + e.getLocalizedMessage()
                    +"\n" + EMHStringUtils.getExceptionSnippet(e));
        }
    }


    /**
     * Obtain the address of the sender that will be used in the construction of the threadMatchReject message.
     *
     * @param config the JEMH config object
     * @param issue the issue that the user attempted to respond to, but was rejected. This can be null.
     * @return The address to use in the from field (which will possibly be null)
     */
    private InternetAddress resolveThreadMatchRejectFromAddress(IJEMHRuntimeConfig config, Issue issue)
    {
        // Resolution order: the issue custom field (only when that source is selected), then the
        // profile's custom from address, then null, which means the system default. Any
        // unrecognised source throws IllegalArgumentException.
        IJEMHDataTypes.ThreadMatchRejectFromSource option = config.getThreadMatchRejectFromSrc();
        InternetAddress email = null;
        if(option == IJEMHDataTypes.ThreadMatchRejectFromSource.profileOrSystem)
        {
            //nothing to resolve here, the profile/system defaults below apply
        }
        else if(option == IJEMHDataTypes.ThreadMatchRejectFromSource.issueCustomField)
        {
            long cfId = config.getThreadRejectSenderCfId();

            String value = null;
            // The field is looked up even when no issue was supplied, but its value is only read
            // when there is an issue.
            CustomField aField = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(Long.valueOf(cfId));
            if(issue != null) {
                // The cast requires the custom field to hold a String value.
                value = (String) aField.getValue(issue);
                if (value != null) {

                    try {
                        email = new InternetAddress(value, true);
                    }
                    catch (AddressException ae) {
                        LOG.info("The address [" + value + "] found in customfield ["+aField.getId()+": "+aField.getName()+"] on issue [" + issue.getKey() +
                                "] was not a valid RFC822 address, profile/system defaults will apply.  Use pattern:  Personal Part <address@domain.com>");
                    }
                }
            }

        }
        else
        {
            throw new IllegalArgumentException("unknown type:"+option.name());
        }
        //if everything else fails, this is the only candidate left...
        if(email == null)
        {
            String profileFrom = config.getCustomEmailFromAddress();

            if(profileFrom != null)
            {
                // The personal name may be null, which gives an address with no display name.
                String profilePersonal = config.getCustomEmailFromName();

                try {

                    email = new InternetAddress(profileFrom,profilePersonal);
                    // The two-argument constructor does not check the address syntax, so
                    // validate() is called explicitly. The UnsupportedEncodingException comes from
                    // encoding the personal name.
                    email.validate();
                }
                catch (UnsupportedEncodingException e) {
                    LOG.error("UnsupportedEncodingException : " + e.getLocalizedMessage(),e);
                }
                catch (AddressException ae) {
                    LOG.info("AddressException: The Profile defined address ["+profilePersonal+" "+profileFrom+"] was not valid (" + ae.getLocalizedMessage() +
                            ").  Use the combined pattern:  Personal Part <address@domain.com>", ae);
                }
            }
        }
        if(email == null)
        {
            LOG.debug("resolveThreadMatchRejectFromAddress() will use system defaults");
        }
        else
        {
            LOG.debug("resolveThreadMatchRejectFromAddress() will use sender: "+email.getPersonal()+" "+email.getAddress());
        }
        return email;

    }

    @Override
    public String renderDirectiveSetResponse(JEMHDirectiveSetLinkEntity link, JEMHAuditEventEntity auditEvent, ApplicationUser fallBackUser, Exception e)
    {
        // Defaults: template set 0 and an empty template. They apply when there is no directive
        // set link.
        int templateSetId = 0;
        String htmlTemplate = "";
        ApplicationUser contextUser = null;
        Map<String, Object> context = null;
        try {

            if(link != null) {
                // With a link, the context user comes from the link's stored user key. Otherwise
                // the supplied fallback user is used.
                contextUser = fUserManager.getUserByKey(link.getContextUserKey());
            }
            else{
                contextUser = fallBackUser;
            }
            JEMHDirectiveSetEntity ds = null;
            context = fGenericContextProvider.getGenericContext(contextUser);
            if(link != null) {
                ds = link.getDirectiveSet();
                // A link is expected to always carry a directive set.
                templateSetId = ds.getTemplateSetId();
                context.put("directiveSet", new UIDirectiveSetBean(ds));
                context.put("directiveSetLink",new UIDirectiveSetLinkBean(link));
            }
            context.put("exception", e);
            // "action" exposes this manager to the template.
            context.put("action", this);
            if(auditEvent != null) {
                context.put("auditEvent", auditEvent);
            }
            if (!Objects.isNull(ds)) {
                // A template set id of 0 means none is configured, so the built-in
                // directiveSetResponse fallback is used.
                if (ds.getTemplateSetId() != 0) {
                    JEMHTemplateSetEntity tse = fJemhTemplateSetManager.getCachedTemplateSetById(ds.getTemplateSetId());
                    htmlTemplate = tse.getHtml();
                } else {
                    try {
                        htmlTemplate = fJemhTemplateSetManager.getFallbackTransportIssueEventContent(null, TemplateSetBean.TemplateSetType.directiveSetResponse, 0);
                    }
                    catch (IOException ex) {
                        // The error markup replaces the template itself. It is still rendered
                        // below with the macros prepended.
                        htmlTemplate = "<p>Sorry, something broke out back rendering the response: "
                                +ex.getLocalizedMessage()+"</p><pre>"+ EMHStringUtils.getExceptionSnippet(ex)+"</pre>";
                    }
                }
            } else {
                try {
                    htmlTemplate = fJemhTemplateSetManager.getFallbackTransportIssueEventContent(null, TemplateSetBean.TemplateSetType.directiveSetResponse, 0);
                }
                catch (IOException ex) {
                    htmlTemplate = "<p>Sorry, something broke out back rendering the response: "
                            +ex.getLocalizedMessage()+"</p><pre>"+ EMHStringUtils.getExceptionSnippet(ex)+"</pre>";
                }
            }
        }
        catch(Exception exc)
        {
            LOG.error(exc.getMessage());
            // Any failure while setting up replaces the template with error markup. If the failure
            // happened before the context was built, the result is "No context!" instead.
            htmlTemplate = "<p>Sorry, something broke out back rendering the response: "
                    +exc.getLocalizedMessage()+"</p><pre>"+ EMHStringUtils.getExceptionSnippet(exc)+"</pre>";
        }
        String mergedMacros = fActiveObjectsService.getMergedMacros();
        String ret = null;
        if (context != null) {

            // The rendered output is trimmed before it is returned.
            ret = fMessageMgrUtils.renderWithRetry(templateSetId,
                mergedMacros + htmlTemplate, fJiraApplicationProperties.getString("jira.baseurl"),
                context
            ).trim();
        }
        else
        {
            LOG.error("No context!");
            ret = "No context!";
        }
        return ret;
    }
}
