package com.rentavan.jira.emh.service.listener;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.extension.transport.DefaultTransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.ITransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.ProjectMappingHelper;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHNotificationSourceAuditingService;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHTransportQueueManager;
import com.rentavan.jira.emh.service.INotificationHistoryManager;
import com.rentavan.jira.emh.service.NotificationTracker;
import com.rentavan.jira.emh.service.TransportMessageBean;
import com.rentavan.jira.emh.service.msg.IJEMHAdhocMessageManager;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.action.JEMHTemplates;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnNonJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnTransportEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnTransportTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationHistoryEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that turns each IssueEvent into email notifications through handlers and into
 * transport messages through the transport queue. It also tags attachments that were sent.
 */
@Component
public class JEMHEventProcessor {

    /**
     * output log
     */
    private static final Logger LOG = Logger.getLogger(JEMHEventProcessor.class);

    /**
     * the service to retrieve information from ActiveObjects stored values
     */
    private final IJEMHActiveObjectService fAos;

    /**
     * instance of the jira data accessor
     */
    private final JiraDataAccessor fJiraDataAccessor;

    /**
     * simple interface to templateSet management
     */
    private final IJEMHTemplateManager fTemplateSetManager;

    /**
     * support/licensing helper
     */
    private final JEMHSupport fSupport;

    /**
     * Internal ref to mail manager
     */
    private final IJEMHMessageManager fMailManager;

    /**
     * Internal ref to AdHocMessageManager for transports
     */
    private final IJEMHAdhocMessageManager fAdHocMessageManager;

    /**
     * Handle to all available modules known
     */
    private final JEMHModuleFactory fModuleFactory;

    /**
     * Transport QueueManager
     */
    private final IJEMHTransportQueueManager fTransportQueueManager;
    private final PermissionManager fPermissionManager;
    private final IJEMHNotificationSourceAuditingService fNotificationSourceAuditingService;

    /**
     * Shared API accessor
     */
    private final APIAccessor fApiAccessor;
    /**
     * Only incremented in handleIssueEvent, and never reset by this class.
     */
    private long fProcessedEventCount;
    private final INotificationHistoryManager fNotificationHistoryManager;

    /**
     * Most collaborators are pulled from the static accessor. JEMHSupport and the module factory
     * are built once per processor instance.
     */
    @Autowired
    public JEMHEventProcessor(JemhStaticAccessor staticAccessor, IJEMHMessageManager mailManager,
            IJEMHTransportQueueManager transportQueueManager, APIAccessor apiAccessor,
            IJEMHAdhocMessageManager adhocMessageManager, @ComponentImport PluginLicenseManager plm,
            IJEMHNotificationSourceAuditingService notificationSourceAuditingService,
            INotificationHistoryManager notificationHistoryManager) {
        super();
        fTemplateSetManager = staticAccessor.getJemhTemplateManager();
        fAos = staticAccessor.getAOService();
        fPermissionManager = staticAccessor.getJiraStaticAccessor().getPermissionManager();
        fJiraDataAccessor = staticAccessor.getJiraStaticAccessor().getJiraDataAccessor();
        fSupport = new JEMHSupport(fAos, staticAccessor.getJemhDataService(),
                fJiraDataAccessor, plm, staticAccessor.getVelocityManager());
        fMailManager = mailManager;
        fAdHocMessageManager = adhocMessageManager;
        fModuleFactory = new JEMHModuleFactory(ComponentAccessor.getPluginAccessor());
        fTransportQueueManager = transportQueueManager;
        fApiAccessor = apiAccessor;
        fNotificationSourceAuditingService = notificationSourceAuditingService;
        fProcessedEventCount = 0;
        fNotificationHistoryManager = notificationHistoryManager;
    }


    /**
     * handles an IssueEvent. Before doing so, will verify status of licensing through JEMHSupport
     *
     * @param issueEvent
     *            IssueEvent to be handled
     * @param listenerConfig
     *            The Listener config bound to the listener
     */
    public void handleIssueEvent(IssueEvent issueEvent, JEMHLsnConfigEntity listenerConfig) {
        // Create a NotificationTracker
        NotificationTracker notificationTracker = new NotificationTracker();

        // Verify is we are supported
        boolean isValid = false;

        // Any exception from the support check counts as unsupported. The event is then dropped
        // without any log entry.
        try {
            // IS THIS EVEN SUPPORTED??
            isValid = fSupport.isSupportEnabled();
            if (!isValid) {
                // there is no support...
                return;
            }
        } catch (Exception e) {
            // there is no support...
            return;
        }

         // Check auditing to see if we should record this event source
        if (fNotificationSourceAuditingService.isNotificationSourceAuditingEnabled()) {
            // The audit entity is created before the project mapping lookup. Every event that
            // passes the support check is audited, even when no mapping applies.
            notificationTracker.setNotificationSourceAuditEntity(fNotificationSourceAuditingService.createAuditEntity(issueEvent));
        }

        // The event type id is unboxed here, before any try block.
        long eventId = issueEvent.getEventTypeId();
        LOG.info("IssueEvent " + eventId + " (" + getEventType(issueEvent)
                + ") for " + issueEvent.getIssue().getKey() + ", sendMail: " + issueEvent.isSendMail()
                + ", hasComment: " + (issueEvent.getComment() != null));

        try {
            //Get project for the event
            JEMHLsnProjMapping mapping = getProjectMapping(listenerConfig, issueEvent.getIssue().getProjectObject());
            // Projects without a matching listener mapping are ignored. No email, transport or
            // tagging work happens, and the event is not counted.
            if (mapping == null) {
                LOG.debug("No issueEvent project mapping exists for project ["
                        + issueEvent.getIssue().getProjectObject().getKey() + "], ignoring this event.");
                return;
            }
            NotificationHistoryIssueTabBean notification = null;
            // The history bean is created only when the mapping stores history. Otherwise handlers
            // receive null and must accept it.
            if (mapping.isStoreHistory()) {
                LOG.info("Storing email history event");
                // Record the event in the Notification History mechanism
                notification = fNotificationHistoryManager.createNotificationHistoryBean(issueEvent,
                        JEMHNotificationHistoryEntity.NotificationDirection.outbound,
                        JEMHNotificationHistoryEntity.TransportType.email);
            }
            // Collects the attachments referred by the notifications, they are tagged afterwards so they are not resent
            Set<Long> attachmentsReferred = new HashSet<>();

            LOG.info("Handling Email Notifications");
            // Email handlers run only when a default SMTP server is configured. Transports below
            // run either way.
            if (ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer() != null) {
                handleEmailNotifications(issueEvent, listenerConfig, mapping, notification, attachmentsReferred, notificationTracker);
            } else {
                LOG.info("No SMTP Server defined, not rendering email notificaitons");
            }

            LOG.info("Handling Transport Notifications");
            // Note the notificationTracker is not used for transports
            handleTransportNotifications(issueEvent, listenerConfig, mapping, notification, attachmentsReferred);
            LOG.info("Notifications completed");

            // Attachments are tagged only when the mapping sends attachments or inline images.
            // Otherwise nothing is marked as sent.
            if (mapping.isInlineImageAttachments() || mapping.isIncludeAttachments()) {
                updateAttachmentTags(issueEvent, mapping, attachmentsReferred);
            }
            // The count covers only events that found a mapping and finished without an exception.
            // Unmapped events return above, and failures skip this line.
            fProcessedEventCount++;
        } catch (Exception e) {
            LOG.info("The JEMH Issue Event Listener could not run for issue ["
                    + issueEvent.getIssue().getKey() + "] : " + e.getLocalizedMessage());
        }
    }

    /**
     * Tags the attachments referred by the sent notifications, and the remaining untagged issue attachments
     * where no comment was notified.
     */
    private void updateAttachmentTags(IssueEvent issueEvent, JEMHLsnProjMapping mapping, Set<Long> attachmentsReferred) {
        //Deal with any attachments that are being sent out in this message
        if (!attachmentsReferred.isEmpty()) {
            for (Iterator<Long> attIdIterator = attachmentsReferred.iterator(); attIdIterator.hasNext(); ) {
                Long attId = attIdIterator.next();
                LOG.debug("Tagging attachment #" + attId + " as sent by Event Listener (wont be resent)");
                // Checking first keeps repeated events from creating a second EVENT tag for the
                // same attachment.
                if (!fAos.isAttachmentTagged(attId, JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT)) {
                    fAos.createAttachmentTag(attId, JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT);
                }
            }
        }
        // Whole-issue tagging runs when the event has no comment, or when the mapping notifies
        // neither Jira nor non-Jira requesters of comments. Otherwise only the ids collected above
        // get tagged.
        if (issueEvent.getComment() == null
                || !(mapping.isJiraReqCommentToNotify() || mapping.isNonJiraReqCommentToNotify())) {
            Collection<Attachment> issAtts = issueEvent.getIssue().getAttachments();
            // Both null and empty attachment collections skip tagging.
            if (issAtts != null && !issAtts.isEmpty()) {
                LOG.debug("If there is a comment but nobody was notified, then go find any attachments created in the last hour that are not tagged and tag, to avoid sending in the next event");
                fAos.createAttachmentTagsFor(issueEvent, JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT);
            }
        }
    }

    /**
     * For a given issue event, project mapping and notification history, sift through each configured transport
     * and check for event mappings, and queue for disposition if matched.
     * @param issueEvent
     * @param listenerConfig
     * @param mapping
     * @param notification
     */
    private void handleTransportNotifications(IssueEvent issueEvent, JEMHLsnConfigEntity listenerConfig,
            JEMHLsnProjMapping mapping, NotificationHistoryIssueTabBean notification, Set<Long> attachmentsReferredForTagging) {
        LOG.debug("Checking transports");
        long evId = issueEvent.getEventTypeId();
        //START COMMENT SECURITY - if a comment was provided - and assertSecurity  is active then we have work
        Comment comment = issueEvent.getComment();
        // Comment security applies only when a comment is present and the mapping asserts
        // security. Any role level or group level blocks every transport for this event, not just
        // one.
        if (comment != null && mapping.getAssertSecurity()) {
            //If a group or role level is defined, then we are definitely dropping it.
            Long level  = comment.getRoleLevelId();
            String group = comment.getGroupLevel();
            // Any non-null role level blocks the transport, whatever its value.
            if (level != null) {
                LOG.debug("Comment with visibility level :"+level.intValue()+" prevents Transport notification");
                LOG.debug("-- end transport --");
                return;
            }
            if (group != null){
                LOG.debug("Comment with Group level ["+group+"] prevents Transport notification");
                LOG.debug("-- end transport --");
                return;
            }
            if (issueEvent.getComment() != null) {
                // Jira Service Desk internal comment flag
                String privateJsdFlagStr = (String) issueEvent.getParams().get("JSD_COMMENT_IS_PRIVATE");
                // Boolean.parseBoolean is true only for "true", ignoring case. Any other value, or
                // no parameter at all, lets the transport notification proceed.
                if (privateJsdFlagStr != null) {
                    boolean isPrivateComment = Boolean.parseBoolean(privateJsdFlagStr);
                    if (isPrivateComment) {
                        LOG.debug("Comment with Internal Comment flag set, prevents Transport notification");
                        LOG.debug("-- end transport --");
                        return;
                    }
                }
            }
        }
        //END COMMENT SECURITY
        JEMHLsnTransportTemplMapping matchingEventMapping = null;

        // For each of JEMHs transports setup at this project mapping level
        JEMHLsnTransportEntity[] transports = mapping.getTransports();
        LOG.debug("Got " + transports.length + " transports");
        for (int i = 0; i < transports.length; i++) {
            try {
                // This is reset for each transport, so a mapping matched for an earlier transport
                // is never reused for a later one.
                matchingEventMapping = null;
                JEMHLsnTransportEntity projectEnabledTransport = transports[i];
                String transportKey = projectEnabledTransport.getTransportKey();
                int jemhTransportConfigId = projectEnabledTransport.getID();  //JEMHs internal record for the transport, not very important
                int transportConfigId = projectEnabledTransport.getTransportConfigId(); // A reference to the internal transport- important
                LOG.debug("Checking transport: ["+transportKey+"] and JEMH configId: "+jemhTransportConfigId+" for Transport configId: "+transportConfigId);

                // Check the transport mappings to see if any of them match the event
                JEMHLsnTransportTemplMapping[] templateMappings = projectEnabledTransport.getTransportTemplateMappings();
                // The first template mapping whose event id equals the event wins. The int id is
                // widened to long for the comparison.
                for (int j = 0; j < templateMappings.length; j++) {
                    JEMHLsnTransportTemplMapping targetTemplateMapping = templateMappings[j];
                    int targetEvId = targetTemplateMapping.getEventId();
                    // if there is a direct match on the ID being processed...
                    if (targetEvId == evId) {
                        matchingEventMapping = targetTemplateMapping;
                        break;
                    }
                }
                // A transport without a mapping for this event id is skipped. The loop carries on
                // with the next transport.
                if (matchingEventMapping == null) {
                    // There hasn't been a target template defined for this event for this transport
                    LOG.debug("No matching transport found for eventId: " + evId);
                } else {
                    LOG.debug("Matched [Transport:" + projectEnabledTransport.getTransportKey() + "] for event " + evId);

                    // The transport is matched from JEMHs config, what we need is the specific template which has been selected
                    JEMHTemplateSetEntity templateSet = fTemplateSetManager.getTemplateSetById(matchingEventMapping.getTemplateSetId());

                    IJEMHTransportProvider targetTransport = null;
                    // The provider is looked up by the key on the mapping's own transport, not by
                    // transportKey from the project-enabled transport above.
                    String templateSetTransportKey = matchingEventMapping.getJEMHTransport().getTransportKey();

                    // The provider list is fetched from the module factory for every matched
                    // transport, so providers are resolved at event time.
                    List<IJEMHTransportProvider> transportProviders = fModuleFactory.getTransportProviders();
                    for (IJEMHTransportProvider aTransportProvider : transportProviders) {
                        if (aTransportProvider.getKey().equals(templateSetTransportKey)) {
                            targetTransport = aTransportProvider;
                            break;
                        }
                    }

                    // A key with no installed provider is logged, and only this transport's
                    // notification is skipped.
                    if (targetTransport == null) {
                        LOG.info("Ignoring event [" + issueEvent.getEventTypeId() + "] on [" + issueEvent.getIssue().getKey()
                                + "]; Transport is missing: " + templateSetTransportKey);
                    } else {
                        if (targetTransport.isUsable()) {
                            // The provider config is selected by the transport's own config id,
                            // not by JEMH's record id logged above.
                            TransportConfigWrapper transportConfigWrapper = targetTransport.getConfig(transportConfigId);
                            IJEMHTransportProvider.TransportContentType type = transportConfigWrapper.getContentType();
                            String templateText = null;
                            // A content type other than text or html is logged, leaves
                            // templateText null, and is reported below as an empty or null
                            // template.
                            if (type.equals(IJEMHTransportProvider.TransportContentType.text)) {
                                // Returns text templates
                                if (templateSet != null) {
                                    templateText = templateSet.getText();
                                } else {
                                    templateText = targetTransport.getIssueEventTemplate(evId, IJEMHTransportProvider.TransportContentType.text);
                                }
                            } else if (type.equals(IJEMHTransportProvider.TransportContentType.html)) {
                                if (templateSet != null) {
                                    templateText = templateSet.getHtml();
                                } else {
                                    templateText = targetTransport.getIssueEventTemplate(evId, IJEMHTransportProvider.TransportContentType.html);
                                }
                            } else {
                                LOG.error("Unknown contentType: " + type);
                            }
                            //Now we have the template we need the event for context
                            TransportMessageBean msgBean = null;
                            // A non-null but empty template is still rendered. The empty result is
                            // then dropped by the message check below.
                            if (templateText != null) {
                                msgBean = fAdHocMessageManager.createTransportMessage(templateText, type.name(), issueEvent);
                                // An inhibited bean means the rendered template chose not to send.
                                // Nothing is queued, and the reason is logged at debug level only.
                                if (!msgBean.isInhibited()) {
                                    String message = msgBean.getMessage();
                                    // Both null and empty rendered messages are treated as nothing
                                    // to send.
                                    if (message != null && !message.isEmpty()) {
                                        // NotificationHistory isn't supported in transports
                                        String issueKey = issueEvent.getIssue().getKey();
                                        long projectId = issueEvent.getIssue().getProjectId();
                                        // Note: if the message rendered it needs to go out
                                        boolean immediateSend = true;
                                        // immediateSend is always true here. Whatever renders
                                        // non-empty is queued for sending straight away.
                                        ITransportNotificationItem transportItem = new DefaultTransportNotificationItem(
                                                message, type, targetTransport.getKey(), transportConfigId, evId, issueKey, projectId, null, immediateSend);
                                        fTransportQueueManager.addItem(transportItem);
                                    } else {
                                        // template rendered empty
                                        LOG.info("Message rendered empty, not sending.");
                                    }
                                } else {
                                    // INHIBITED by the presence of a transport if statement
                                    LOG.debug("INHIBITED: event [" + issueEvent.getEventTypeId() + "] on [" + issueEvent.getIssue().getKey()
                                            + "] was inhibited by Transport [" + targetTransport.getKey() + "] template, reason: " + msgBean.getInhibitedReason());
                                }
                            } else {
                                // There is a template set to be used but it did not mature properly (empty)
                                if (templateSet != null) {
                                    // Null names and keys are replaced with placeholders so the
                                    // log line itself cannot fail.
                                    LOG.error("Template [" + (templateSet.getName() != null ? templateSet.getName() : "No name") + "] for transport [" +
                                            (templateSetTransportKey != null ? templateSetTransportKey : "null") +
                                            "] is empty, not sending");
                                } else {
                                    LOG.error("Templateset was null");
                                }
                            }
                        } else {
                            LOG.info("Transport [" + targetTransport.getKey() + "] is not usable.");
                            continue;
                        }
                    }
                }
            }
            catch (Exception e) {
                LOG.error("Unhandled exception during transport [" + transports[i].getTransportKey()
                        + "] notification : " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * For a given issue event, project mapping and notification history, sift through each configured
     * notification handler e.g. Jira User, UserProperty, Group of users, Multiple non-Jira users, etc...
     * @param issueEvent - The generated issue event which the handler is processing
     * @param listenerConfig - The properties of the Event Listener
     * @param mapping - The project mapping which applies
     * @param notification - A pre-prepared notification for recording activity in the UI for each processed user from each notification mechanism
     */
    private void handleEmailNotifications(IssueEvent issueEvent, JEMHLsnConfigEntity listenerConfig,
            JEMHLsnProjMapping mapping, NotificationHistoryIssueTabBean notification, Set<Long> attachmentsReferredForTagging,
            NotificationTracker notificationTracker) {
        //Allow all the notificationHandlers to run, a failure in one doesn't stop the others
        for (INotificationHandler aNotificationHandler : getNotificationHandlers()) {
            // Each handler has its own try/catch, so one failing handler does not stop the others
            // from notifying.
            try {
                LOG.info("Running notification handler: " + aNotificationHandler.getName());
                aNotificationHandler.handleNotification(issueEvent, listenerConfig, mapping, notification, attachmentsReferredForTagging, notificationTracker);
            } catch (Exception e) {
                LOG.error("Error during processing notificationHandler: " + aNotificationHandler.getName(), e);
            }
        }
    }

    /**
     * Internal method to resolve on a predetermined event what's going on
     *
     * @param issueEvent
     *            to be resolved
     * @return String name of event
     */
    private String getEventType(IssueEvent issueEvent) {
        String eventName = null;
        // Ids below MAXIMUM_STANDARD_EVENT_TYPE are looked up by name. Anything at or above it is
        // reported as "Custom Event", even when unmapped.
        if (issueEvent.getEventTypeId() < JEMHTemplates.MAXIMUM_STANDARD_EVENT_TYPE) {
            // Standard events are resolved by id against the locally known event names
            int eventId = issueEvent.getEventTypeId().intValue();
            for (int i = 0; i < JEMHTemplates.ISSUE_EVENTS.length; i++) {
                // The ids are compared as strings, for example 1 against "1". There is no break,
                // so the last matching entry's name is used.
                if (JEMHTemplates.ISSUE_EVENTS[i].getId().equals("" + eventId)) {
                    eventName = JEMHTemplates.ISSUE_EVENTS[i].getName();
                }
            }
            // Standard ids missing from ISSUE_EVENTS still get a readable name that includes the
            // number.
            if (eventName == null) {
                eventName = "Event " + eventId + " is unknown";

            }
        } else {
            eventName = "Custom Event";
        }
        return eventName;
    }

    /**
     * Getter to internal list of IssueEventHandlers
     *
     * @return List<INotificationHandler>
     */
    private List<INotificationHandler> getNotificationHandlers() {
        // New handler instances are built for every event. The non-Jira handler always runs before
        // the Jira user handler.
        List<INotificationHandler> handlers = new ArrayList<>();
        handlers.add(new NonJiraUserNotifier(fJiraDataAccessor, fPermissionManager, fTemplateSetManager, fMailManager, fAos, fApiAccessor, fNotificationHistoryManager));
        handlers.add(new JiraUserNotifier(fJiraDataAccessor, fPermissionManager, fTemplateSetManager, fMailManager, fAos, fApiAccessor, fNotificationHistoryManager));
        return handlers;
    }

    /**
     * Helper method to determine if a given non-JIRA event relationship is to be used, based on project, templset and eventid
     *
     * @param eventId
     *            long event id for the event in question
     * @param projectMapping
     *            the JEMHLsnProjMapping for the mapped project relating to this event
     * @return boolean indicating if the default was selected
     */
    public boolean isDefaultMappingSelected(long eventId, JEMHLsnProjMapping projectMapping) {
        boolean ret = false;
        if (projectMapping != null) {
            JEMHLsnNonJiraProjTemplMapping[] templateMappings = projectMapping.getNonJiraTemplateMappings();
            for (int i = 0; i < templateMappings.length; i++) {
                int tmplId = templateMappings[i].getTemplateSetId();
                int tmpId = templateMappings[i].getEventId();
                // This is true only when a non-Jira mapping exists for this event and carries
                // template set id -1. A null projectMapping gives false.
                if (tmplId == -1 && tmpId == eventId) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Method to return the appropriate ProjectMapping for the specified project in the EMH Listener Config
     *
     * @param listenerConfig JEMHLsnConfigEntity
     * @param p Project, the project being considered.
     * @return JEMHLsnProjMapping project mapping to be used.
     */
    private JEMHLsnProjMapping getProjectMapping(JEMHLsnConfigEntity listenerConfig, Project p){
        JEMHLsnProjMapping ret = null;
        // Scroll through the project mappings - could be both transport and email now  for a single project.
        // If it is unmapped the getMappedProjects will resolve to assume default is what the project should use..
        JEMHLsnProjMapping[] mappings = listenerConfig.getProjectMappings();
        // A mapping with no explicit project list is expected to resolve to default projects
        // through the helper. This method returns null when nothing matches.
        ProjectMappingHelper helper = new ProjectMappingHelper();
        // The first mapping whose project list contains the project wins. When mappings overlap,
        // the array order decides.
        for (int i = 0; i < mappings.length; i++) {
            List<Project> mappedProjects = helper.getMappedProjects(mappings[i]);
            // Containment relies on Project equality, not on comparing keys.
            if (mappedProjects.contains(p)) {
                LOG.debug("Matched Project [" + p.getKey() + "] through ProjectMapping[id=" + mappings[i].getID() + "]");
                ret = mappings[i];
                break;
            }
        }
        return ret;
    }

    public long getProcessedEventCount(){
        return fProcessedEventCount;
    }
}
