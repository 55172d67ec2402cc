/*
 * Decides whether an issue event should be emailed to plain addresses kept in issue custom fields,
 * and sends those emails. handleNotification runs a chain of checks: JSD internal comments, a
 * required comment, the JSD private-comment parameter and an optional event selector script. Each
 * check can end the event early; the script can also tag recent attachments, swap the event id or
 * add a second pass. processEventWithId rebuilds the event with the chosen type id, gathers
 * addresses, applies comment security and picks a template set or a default marker, then
 * createNonJiraNotifications filters and mails each address. handleDelegatedNonJiraNotification
 * mails one given address and appends its recipients to the stored history rather than replacing
 * them.
 */
package com.rentavan.jira.emh.service.listener;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.EntityPropertyUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.service.EventSelectorResult;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.INotificationHistoryManager;
import com.rentavan.jira.emh.service.NotificationTracker;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnNonJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Handles sending notifications for NON-JIRA users on a parent event.
 */
public class NonJiraUserNotifier implements INotificationHandler
{
    private final static Logger LOG = Logger.getLogger(
           NonJiraUserNotifier.class);
    
    /**
    * The template manager service
    */
   private IJEMHTemplateManager fTemplateSetManager = null;
   
   /**
    * 
    * JIRA data accessor object.
    * 
    */
   private JiraDataAccessor fJiraDataAccessor = null;
   
   /**
    * 
    * JEMH Mail Manager service.
    * 
    */
   private IJEMHMessageManager fMailManager = null;
   
   
   /**
    * Interface to the ActiveObject data layer
    */
   private IJEMHActiveObjectService fAos = null;
   
   /**
    * Used only to test whether a comment's author holds the service desk agent permission in the
    * issue's project.
    */
   private PermissionManager fPermissionManager = null;
   
   /**
    * Used only in the delegated path, where a non-null JSD API turns on the veto for internal
    * comments.
    */
   private APIAccessor fApiAccessor;
   
   /**
    * Negative markers stored as a template set id in a project's template mappings to mean "use
    * the built-in Jira or JSD default". They are also passed to the mail manager as the default
    * theme id. getNonJiraProjectTemplateSet only fetches ids above zero, so these markers are
    * never looked up as real template sets.
    */
   private int JIRA_DEFAULT = -1;
   private int JSD_DEFAULT = -2;
   
   /**
    * Persists the notification history bean once its non-Jira addressee list has been set.
    */
   private final INotificationHistoryManager fNotificationHistoryManager;
      
   /**
    * Stores the collaborators as given, with no null checks; fApiAccessor is dereferenced only by
    * the delegated path and fPermissionManager only when a private JSD comment comes from the
    * default reporter.
    */
   public NonJiraUserNotifier(JiraDataAccessor jda, PermissionManager pm,
           IJEMHTemplateManager templateSetManager,
           IJEMHMessageManager mailManager,
           IJEMHActiveObjectService aos,
           APIAccessor apiAccessor,
           INotificationHistoryManager notificationHistoryManager)
   {
      fJiraDataAccessor = jda;
      fTemplateSetManager = templateSetManager;
      fMailManager = mailManager;
      fAos = aos;
      fPermissionManager = pm;
      fApiAccessor = apiAccessor;
      fNotificationHistoryManager = notificationHistoryManager;
   }

    /**
     * Entry point for a mapped event: each gate below either returns early or leaves issueEventId
     * unchanged or replaced, and the final processEventWithId call always uses the current id.
     */
    @Override
   public void handleNotification(IssueEvent issueEvent,
           JEMHLsnConfigEntity listenerConfig,
           JEMHLsnProjMapping mapping,
           NotificationHistoryIssueTabBean notification, Set<Long> attachmentsReferredForTagging,
           NotificationTracker notificationTracker)
   {
      Issue issue = issueEvent.getIssue();
      Comment comment = issueEvent.getComment();
      
      final String issueKey = issue.getKey();
      // Held as a local int so the event selector script can replace it; the IssueEvent itself is
      // not changed here.
      int issueEventId = issueEvent.getEventTypeId().intValue(); 
      
      // in a JSD project, respect the internal comment flag in the change notifications.
      // We ignore for all event types, not just comment added.
      if(EMHProjectAuthUtils.isJSDProject(issueEvent.getProject()) && comment != null && EntityPropertyUtils.isInternalComment(comment)) {
          // An internal comment in a JSD project stops the event whatever its type, before any
          // other check runs.
          LOG.info("Ignoring [" + issueEvent.getIssue().getKey() + "] event for non jira users, a notification level security condition has been set on the updates.");
          return;
      }

      // ---------------------
      // Comment requirement
      // ---------------------
      boolean requireComment = mapping.isNonJiraReqCommentToNotify();
      // The mapping flag only narrows things. An event without a comment is dropped only when its
      // id is also listed in the mapping's CSV of comment-requiring events; an unlisted event with
      // no comment still goes through.
      if(requireComment && comment == null) {
            // take more care now
            // is this a standard event that wont come with comment
            if(isMappingRequiresCommentToNotify(mapping,issueEventId)) {
               LOG.debug("No comment present, is required to notify NON-JIRA users [" + issueEvent.getIssue().getProjectObject().getKey() + "], ignoring event: " + issueEventId);
               return;
             }
      }
      // ---------------------
      // JSD Private Comment?
      // ---------------------
      String privateJsdFlagStr = (String) issueEvent.getParams().get("JSD_COMMENT_IS_PRIVATE");
      // Runs only when the event has both a comment and the JSD private parameter; a missing
      // parameter skips this block. Boolean.parseBoolean treats only a case-insensitive "true" as
      // private, so any other value counts as public.
      if (comment != null && privateJsdFlagStr != null) {
         boolean quit = false;

         // is this is private comment?
         boolean isPrivateComment = Boolean.parseBoolean(privateJsdFlagStr);
         if (isPrivateComment) {
            LOG.debug("Comment with Internal Comment flag set, prevents Non-JIRA user email Transport notifications (due to JSD-3533, all JEMH added comments fire both Issue and Service Management events with this flag");
            LOG.debug("Checking comment author, (a) non-agents, and (b) default reporter will considered as Public");

            // 1. if from the default reporter, let this through.
            if (!EntityPropertyUtils.isCommentCreatedByDefaultReporter(comment)) {
               // A private comment from anyone but the default reporter is always honoured as
               // private.
               LOG.debug("Comment author is not default reporter, honouring Private nature, no non-jira broadcasts to occur");
               quit = true;
            }
            else {

               // hmm, lets drill into the permission of comment author
               Project project = comment.getIssue().getProjectObject();
               // The last editor is preferred over the original author, so the permission of
               // whoever last changed the comment decides.
               ApplicationUser commentUser = null;
               if (comment.getUpdateAuthorApplicationUser() != null) {
                  commentUser = comment.getUpdateAuthorApplicationUser();
               } else {
                  commentUser = comment.getAuthorApplicationUser();
               }

               // Even when the default reporter created the comment, an author holding the agent
               // permission in the project keeps it private.
               boolean isMadeByAgent = fPermissionManager.hasPermission(
                       EntityPropertyUtils.SERVICEDESK_AGENT, project, commentUser);
               if (isMadeByAgent) {
                  LOG.debug("Comment author [userkey" + commentUser.getKey()
                          + ", username=" + commentUser.getUsername() + ", email="
                          + commentUser.getEmailAddress()
                          + "] is an Agent (via permission), honouring Private nature, no non-jira broadcasts to occur");
                  quit = true;
               }
            }
            // quit is set only inside the private branch, so public comments and default-reporter
            // comments from non-agents fall through to the script.
            if (quit) {
               LOG.debug("-- end email transport --");
               return;
            }
         }
      }

      // -----------------------------------------------------------
      //  Run the eventSelectorScript
      // -----------------------------------------------------------
      if(mapping.getNonJiraEventSelectorScript() != null) {
         // we now have a script which has the chance to tell us that
         // the event will be ignored, or a more appropriate one provided
         EventSelectorResult bean = fMailManager.runEventSelectorScript(issueEvent, mapping.getNonJiraEventSelectorScript());
         // An ignored event never reaches processEventWithId; the only side effect is the optional
         // attachment tagging below.
         if(bean.isIgnoreEvent()) {
            String reasonStr = bean.getReason();
            LOG.debug("NonJiraEventSelectorScript ignored eventID [" + issueEventId + "], reason: " + (reasonStr != null ? reasonStr : "not given"));
            // Tagging is skipped unless the script asks for it and the mapping actually sends
            // attachments, either inline or as includes.
            if(bean.isIgnoreUnsentAttachments() && (mapping.isInlineImageAttachments() || mapping.isIncludeAttachments())) {
               LOG.info("Ignoring (tagging) issue attachments");
                //---------------------------------------------------------------------------------
                  // UNTAGGED ATTACHMENTS:
                  // What needs to be done here:
                  // Determine if any attachments added in the issue history were untagged or should
                  // be retagged. We do this by looking for any untagged attachments which are
                  // less than one hour old
                  //---------------------------------------------------------------------------------
                  Collection<Attachment> allAtts = issue.getAttachments();
                  // Window of 3,600,000 ms. For example, at 10:00 only attachments created after
                  // 09:00 are considered; after() is strict, so one created exactly at 09:00 is
                  // left out.
                  Timestamp oneHourAgo = new Timestamp(System.currentTimeMillis() - (1000L * 60L * 60L));
                  for(Iterator<Attachment> i=allAtts.iterator() ; i.hasNext() ; ) {
                     Attachment anAtt = i.next();
                     
                     if(anAtt.getCreated().after(oneHourAgo)) {
                        // Only attachments without an EVENT tag are recorded. Their ids go into
                        // the caller-owned set, and the tagging itself happens outside this class.
                        if(!fAos.isAttachmentTagged(anAtt,JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT)) {
                           // yes, create a tag
                           LOG.debug("Will tag referred untagged attachment [id=" + anAtt.getId() + ", name=" + anAtt.getFilename()  + "] added as part of ignored event id:" + issueEventId);
                           attachmentsReferredForTagging.add(anAtt.getId());
                        }
                     }
                  }
            }
            
            // Leaves without sending, so nothing reaches the history bean for this event.
            return;
         }
                  
         
         // The script's target id is used only when positive. "Instead" replaces the local id, so
         // the call at the end uses it. "As well" sends a full pass for the derived id first, and
         // the call at the end then sends the original id too, giving two notification passes. Any
         // other broadcast method with a positive id leaves only the original pass.
         if(bean.getTargetEventId() > 0) {
            if(bean.getEventBroadcastMethod() == EventSelectorResult.EventBroadcastMethod.useDerivedEventInstead) {
               String reasonStr = bean.getReason();
               LOG.debug("NonJiraEventSelectorScript selected [" + issueKey + "] eventID [" + bean.getTargetEventId() + "] INSTEAD of the current one [" + issueEventId + "], reason: " + (reasonStr != null ? reasonStr : "not given"));
               issueEventId = bean.getTargetEventId(); 
            } else if(bean.getEventBroadcastMethod() == EventSelectorResult.EventBroadcastMethod.useDerivedEventAsWell) {
               String reasonStr = bean.getReason();
               LOG.debug("NonJiraEventSelectorScript selected [" + issueKey + "] eventID [" + bean.getTargetEventId() + "] AS WELL as the current one [" + issueEventId + "], reason: " + (reasonStr != null ? reasonStr : "not given"));
               processEventWithId(issueEvent, listenerConfig, mapping, notification,attachmentsReferredForTagging, bean.getTargetEventId(), notificationTracker);
            }
             
         }
         else {
            // A zero or negative target id means the script chose nothing, so the original event
            // id goes through unchanged.
            LOG.debug("NonJiraEventSelectorScript The script completed without setting a valid eventId through:  $result.setTargetEventId(12000)");
         }
      }
      
      // The single common exit for events that passed every gate; issueEventId is either the
      // original or the "instead" replacement.
      processEventWithId(issueEvent, listenerConfig, mapping, notification, attachmentsReferredForTagging, issueEventId, notificationTracker);
   }

   /**
    * 
    * By default, the non-Jira means is available for all standard events. If this setting is set to true, then
    * the same events require a comment to be actually made.
    */
   private boolean isMappingRequiresCommentToNotify(JEMHLsnProjMapping mapping,  int issueEventId) {
      // Returns true only when issueEventId appears in the mapping's comma-separated list. For
      // example, "1, 7 ,13" with event 7 splits, trims to 7 and matches. A null list returns
      // false. Each token goes through Integer.parseInt, so an empty middle token such as in
      // "1,,7", or a non-numeric token, throws NumberFormatException. Trailing empty tokens are
      // dropped by String.split.
      boolean required = false;
      
      
      String csvEvents = mapping.getNonJiraReqCommentEvents();
      if(csvEvents != null) {
         String[] arr = csvEvents.split(",");
         for(int i=0;i < arr.length;i++) {
            int val = Integer.parseInt(arr[i].trim());
            if(val == issueEventId) {
               // we have a problem
               required = true;
               break;
            }
         }
      } 
      
      return required;
   }

   /**
    * Second stage, shared by the normal and "as well" passes: gathers addresses, applies comment
    * security, resolves the template and records who was mailed.
    */
   private void processEventWithId(IssueEvent inputIssueEvent, JEMHLsnConfigEntity listenerConfig, JEMHLsnProjMapping mapping, NotificationHistoryIssueTabBean notification, Set<Long> attachmentsReferredForTagging, long issueEventId, NotificationTracker notificationTracker) {
      
      final Issue issue = inputIssueEvent.getIssue();
      final String issueKey = issue.getKey();
      
      IssueEvent issueEvent = null;
      // When the id differs from the event's own type, a new IssueEvent is built with the same
      // issue, user, comment, worklog, changelog and params. Later code, including the mail
      // manager, then sees the chosen type id.
      if(issueEventId != inputIssueEvent.getEventTypeId().longValue()) {
         // we create a new issueEvent but with replaced typeId
         
         issueEvent = new IssueEvent(inputIssueEvent.getIssue(), inputIssueEvent.getUser(), inputIssueEvent.getComment(), inputIssueEvent.getWorklog(), inputIssueEvent.getChangeLog(), inputIssueEvent.getParams(), Long.valueOf(issueEventId));
      } else {
         issueEvent = inputIssueEvent;
      }
      
      //--------------------------------------------------------------------------------
      // Locate the CustomField for custom setups 
      //--------------------------------------------------------------------------------
      List<CustomField> cfList = locateCustomFields(listenerConfig, mapping);
      // null only when no custom field names are configured at project or global level. Names that
      // fail to resolve give an empty list instead, which then ends at the empty-address check
      // below.
      if(cfList == null) {
         LOG.info("No valid default customField value set global or in project [" + mapping.getProjectKeys() + "] mapping, ignoring this event.");
         return;
      }
      
      // Addresses from every configured field are merged into one set, so an address present in
      // two fields is mailed once.
      Set<String> nonJiraAddresses = getCombinedCustomFieldValues(issue, cfList);
      
      if (nonJiraAddresses == null || nonJiraAddresses.isEmpty()) {
            LOG.info("NonJiraUserNotifier - All referred Custom fields are empty (or not populated yet -- see https://kb.example/pages/custom-fields-not-populated-on-create), and no Audit History could be found for [" + issueKey + "] (searched last 10), ignoring this event.");
            return;
      }
      
      // From here issueEventId can differ from issueEvent's own type id. With a positive treat-as
      // value and a comment present, the override drives the template lookup and both default
      // tests below. The template
      // lookup applies the same override again, which yields the same id.
      if(mapping.getNonJiraTreatEvWithCmntAs() > 0 && issueEvent.getComment() != null) {
         LOG.debug("Treating NonJira notification event id [" + issueEventId + "] with a comment as event id: " + mapping.getNonJiraTreatEvWithCmntAs());
         // Overrides only the local id used for the template lookup and default tests; the rebuilt
         // IssueEvent keeps its type id.
         issueEventId = mapping.getNonJiraTreatEvWithCmntAs();
      }
      
      //--------------------------------------------------------------------------------
      // Security Level
      //--------------------------------------------------------------------------------
      Comment comment = issueEvent.getComment();
      
        // Group and role visibility restrictions on the comment stop the event only when the
        // mapping asserts security.
        if(comment != null) {
         if(mapping.getAssertSecurity()) {
                 if (comment.getGroupLevel() != null) {
                    LOG.info("Ignoring [" + issueEvent.getIssue().getKey() + "] event for non jira users, a Group level security condition has been set [" + comment.getGroupLevel() + "] on the comment.");
                    return;
                 }
                 
                if(comment.getRoleLevel() != null) {
                    LOG.info("Ignoring [" + issueEvent.getIssue().getKey() + "] event for non jira users, a Role level security condition has been set [" + comment.getRoleLevel() + "] on the comment.");
                    return;
                 }              
               }
     
         // check JSD property where applicable
         boolean isPrivate = EntityPropertyUtils.isJSDInternalComment(issueEvent);
         // This JSD internal-comment test applies whether or not the mapping asserts security. The
         // only exception is a comment created by the default reporter.
         if(isPrivate) {
            // a private comment is only let through when made by the default reporter
            boolean isCreatedByDefaultReporter = EntityPropertyUtils.isCommentCreatedByDefaultReporter(comment);
            if(isCreatedByDefaultReporter == false) {
               LOG.info("Ignoring tagged internal comment on [" + issueEvent.getIssue().getKey() + "] event #" + issueEventId + " for non jira users, made by: " + comment.getAuthorApplicationUser().getUsername());
               return;
            }
         }
      }
      
      //--------------------------------------------------------------------------------
      // Get the template to use
      //--------------------------------------------------------------------------------
      JEMHTemplateSetEntity projectTemplateSet = getNonJiraProjectTemplateSet(issueEventId, comment != null, mapping);
      // Stays false when a real template set was found, so the JIRA_DEFAULT theme id is passed
      // along with that set.
      boolean useJSDDefault = false;
      
      //if not found, let us check if the default is to be used.
     if(projectTemplateSet == null) {
       // The Jira default is tested first. If the mapping holds both default markers for the same
       // event, the Jira default wins and the JSD one is never checked.
       boolean useDefault = isDefaultMappingSelected(issueEventId, mapping, JIRA_DEFAULT);
        if(!useDefault) {
            useJSDDefault = isDefaultMappingSelected(issueEventId, mapping, JSD_DEFAULT);
            if(!useJSDDefault) {
                // With no real template set and neither default marker for this event id, nothing
                // is sent and the history bean is left untouched.
                LOG.info("The project mapping for [" + issueEvent.getIssue().getProjectObject().getKey() + "] has no TemplateSet selected (JIRA DEFAULT or JSM DEFAULT template selected) for IssueEvent: " + issueEvent + ", ignoring this event..");
               return;
            }
      }
     }
      
     // the sender of the comment may be filtered from the recipients
     
     List<String> actualRecipients = createNonJiraNotifications(mapping,
              notification, attachmentsReferredForTagging,
              notificationTracker, issueKey, issueEvent, nonJiraAddresses,
              projectTemplateSet, useJSDDefault);
     
      // Replaces any addressee list already on the bean with this pass's recipients, then saves
      // it. When notification is null, nothing is recorded.
      if(notification != null) {
         String csv = EMHStringUtils.toCSV(actualRecipients);
            notification.setNonJiraAddressees(csv);
            
            // persist this
            fNotificationHistoryManager.saveNotificationHistoryEntity(notification);
      }
   }

   /**
    * Mails each custom-field address and then each address the mail manager collected into
    * additionalRecipients. The returned list holds every address a send was attempted for, not
    * only those that succeeded.
    */
   private List<String> createNonJiraNotifications(JEMHLsnProjMapping mapping,
           NotificationHistoryIssueTabBean notification,
           Set<Long> attachmentsReferredForTagging,
           NotificationTracker notificationTracker, String issueKey,
           IssueEvent issueEvent, Set<String> nonJiraAddresses,
         JEMHTemplateSetEntity projectTemplateSet,
         boolean useJSDDefault) {
      // Reads the rebuilt event's type id, not the treat-as override. It is used here only in
      // error logs.
      long issueEventId = issueEvent.getEventTypeId();
      // The disabled-domains setting is a comma-separated list of exact addresses or regular
      // expressions; null means no filtering.
      String blacklistedDomainsStr = this.fAos.getListenerConfiguration().getDisabledDomains();
      String[] blacklistedDomainArr = null;
      if(blacklistedDomainsStr != null) {
         blacklistedDomainArr = blacklistedDomainsStr.split(",");
      }
      
      String lastRecentEmailSender = null;
      // With sender filtering on, the address that sent the triggering comment by email is
      // excluded from both loops.
      if (mapping.isFilterSender()) {
	      LOG.info("Looking for sender of email to filter");
	      lastRecentEmailSender = getSenderEmailAddressFromHistory(issueEvent);
	      if (lastRecentEmailSender != null) {
	    	  LOG.info("Found sender of email to filter: " + lastRecentEmailSender);
	      } else {
	    	  LOG.info("No email sender found to filter");
	      }
      }
      
      List<String> actualRecipients = new ArrayList<String>();
      
      // additional recipients that might need to be included.
      Set<InternetAddress> additionalRecipients = new HashSet<InternetAddress>();
      
      for(String anAddressee : nonJiraAddresses) {
            if(blacklistedDomainArr != null) {
               if(isDomainBlacklisted(blacklistedDomainArr, anAddressee)) {
                  // we ignore this blacklisted domain
                  continue;
               }
            }
            
            // Exact, case-sensitive comparison. A null sender never equals an address, so nothing
            // is filtered then.
            if (anAddressee.equals(lastRecentEmailSender)) {
                LOG.info("FilterSender: Not sending email to " + lastRecentEmailSender + ", that user was the last recent active sender to this issue");
                continue;
            }
            
         // Each address has its own try, so a malformed address or a mail failure is logged and
         // the loop moves on to the next one.
         try {
            LOG.info("Mailing out to non-JIRA user: " + anAddressee);
            
            // Added before the mail call, so an address whose email fails still appears in the
            // recorded recipients.
            actualRecipients.add(anAddressee);
			  // The two branches differ only in the default theme id passed. The strict
			  // InternetAddress constructor throws for a malformed address, which lands in the
			  // catch below.
			  if (useJSDDefault) {
                  int defaultThemeIdJsd = JSD_DEFAULT;
               fMailManager.createNonJiraUserEmail(mapping,
                    issueEvent, new InternetAddress(anAddressee,true),
                    projectTemplateSet, notification,
                    attachmentsReferredForTagging, notificationTracker,
                    defaultThemeIdJsd, additionalRecipients);
			  } else {
                  int defaultThemeIdJira = JIRA_DEFAULT;
				  fMailManager.createNonJiraUserEmail(mapping,
                          issueEvent, new InternetAddress(anAddressee, true),
                          projectTemplateSet, notification,
                          attachmentsReferredForTagging, notificationTracker,
                          defaultThemeIdJira, additionalRecipients);
			  }
         } catch(Exception ex) {
            LOG.error("Failed to notify addressee [" + anAddressee + "] for event #" + issueEventId + " on issue " + issueKey + ": " + ex.getLocalizedMessage(), ex);
         }
      }
      
      //process the additional recipients
      for(InternetAddress anAddressee : additionalRecipients) {
               // additionalRecipients starts empty and is only ever handed to
               // createNonJiraUserEmail above, so any entries here come from those calls. They
               // pass through the same domain and sender filters as the primary addresses.
               if(blacklistedDomainArr != null) {
                  if(isDomainBlacklisted(blacklistedDomainArr, anAddressee.getAddress())) {
                     // we ignore this blacklisted domain
                     continue;
                  }
               }
               
               if (anAddressee.getAddress().equals(lastRecentEmailSender)) {
                   LOG.info("FilterSender: Not sending email to " + lastRecentEmailSender + ", that user was the last recent active sender to this issue");
                   continue;
                }
               
            try {
                LOG.info("Mailing out to non-JIRA user: " + anAddressee);
                
                // Addresses are added without checking the primary list, so an address found in
                // both places appears twice in the result.
                actualRecipients.add(anAddressee.getAddress());
              if (useJSDDefault) {
                  int defaultThemeIdJsd = JSD_DEFAULT;
                  fMailManager.createNonJiraUserEmail(mapping, issueEvent, anAddressee,
                        projectTemplateSet, notification,
                        attachmentsReferredForTagging, notificationTracker,
                        defaultThemeIdJsd, additionalRecipients);
              } else {
                  int defaultThemeIdJira = JIRA_DEFAULT;
                  fMailManager.createNonJiraUserEmail(mapping, issueEvent, anAddressee,
                        projectTemplateSet, notification,
                        attachmentsReferredForTagging, notificationTracker,
                        defaultThemeIdJira, additionalRecipients);
              }
            } catch(Exception ex) {
               LOG.error("Failed to notify addressee [" + anAddressee + "] for event #" + issueEventId + " on issue " + issueKey + ": " + ex.getLocalizedMessage(), ex);
            }
         }
      // Passed to EMHStringUtils.toCSV by processEventWithId to fill the history bean.
      return actualRecipients;
   }

   /**
    * Reads only the properties stored on the event's own comment, not older history. It returns
    * the "from" property only when "sentByNonJiraUser" parses as true. With no comment, no
    * properties or either key missing, it returns null and no sender is filtered.
    */
   private String getSenderEmailAddressFromHistory(IssueEvent issueEvent) {
       String sender = null;
       if (issueEvent.getComment() != null) {
           Properties p = EntityPropertyUtils.getJemhCommentProperties(issueEvent.getComment());
           if (p != null) {
               String from = p.getProperty(EntityPropertyUtils.COMMENT_PROPERTY_KEYS.from.name());
               String sentByNonJiraUser = p.getProperty(EntityPropertyUtils.COMMENT_PROPERTY_KEYS.sentByNonJiraUser.name());
               if (from != null && sentByNonJiraUser != null && Boolean.parseBoolean(sentByNonJiraUser)) {
                   sender = from;
               }
           }
       }
       return sender;
   }

   private Set<String> getCombinedCustomFieldValues(Issue issue,
         List<CustomField> cfList) {
      Set<String> addresses = new HashSet<String>();
      for(Iterator<CustomField> iterator = cfList.iterator() ; iterator.hasNext() ; ) {
         CustomField aCustomField = iterator.next(); 
         
         Object value = issue.getCustomFieldValue(aCustomField);
         if(value instanceof String) {
            String aVal = (String) value;
            
            
            // some basic normalise
            aVal = aVal.replace(";", ",");
            aVal = aVal.replaceAll("\r", "");
            aVal = aVal.replaceAll("\n", ",");
            
            String[] split = aVal.split(",");
            
            for(int i=0;i < split.length; i++) {
               String anAddress = split[i].trim();
               if(anAddress.length() > 0) {
                  addresses.add(anAddress);
               }
            }
         }
      }
      
      return addresses;
   }

   private boolean isDomainBlacklisted(String[] blacklistedDomains, String targetAddressee) {
      
      boolean isBlacklisted = false;
      for(int i=0;i < blacklistedDomains.length ; i++) {
         if(targetAddressee.equalsIgnoreCase(blacklistedDomains[i].trim())) {
            isBlacklisted = true;
         }
         else if(targetAddressee.matches(blacklistedDomains[i].trim())) {
            isBlacklisted = true;
         } 
         else if(targetAddressee.toLowerCase().matches(blacklistedDomains[i].toLowerCase().trim())) {
            // test also with lowercase
            isBlacklisted = true;
         }
         
         // Stops at the first matching entry, so only that entry is logged.
         if(isBlacklisted) {
            LOG.info("Matched blacklist non-JIRA address [" + targetAddressee + "] with regexp [" + blacklistedDomains[i] + "]");
            break;
         }
      }
      
      return isBlacklisted;
   }

   /**
    * Mails one address supplied by the caller, plus any extra addresses the mail manager collects.
    * Unlike processEventWithId, it applies no custom-field, sender or comment-security checks and
    * no treat-as override on the default tests.
    */
   public void handleDelegatedNonJiraNotification(IssueEvent issueEvent,
           JEMHLsnProjMapping mapping,
           NotificationHistoryIssueTabBean notification,
           InternetAddress address,
           Set<Long> attachmentsReferredForTagging,
           NotificationTracker notificationTracker)
   {
      // A missing address or an address with no text ends the call before any template lookup or
      // history update.
      if(address == null || address.getAddress() == null) {
         return;
      }
      
      // A set, so the primary address and the extras are recorded at most once each within this
      // call.
      Set<String> actualRecipients = new HashSet<String>();
      
      
      boolean isNotified = false;
      LOG.info("handleDelegatedNonJiraNotification() for: " + address);
      // The template lookup applies the mapping's treat-as override internally, but the
      // default-marker tests below use the event's raw type id.
      JEMHTemplateSetEntity projectTemplateSet = getNonJiraProjectTemplateSet(issueEvent.getEventTypeId().intValue(), issueEvent.getComment() != null, mapping);
      boolean useJSDDefault = false;
      if(projectTemplateSet == null) {
            boolean useDefault = isDefaultMappingSelected(issueEvent.getEventTypeId(), mapping, JIRA_DEFAULT);
            if(!useDefault) {
                useJSDDefault = isDefaultMappingSelected(issueEvent.getEventTypeId(), mapping, JSD_DEFAULT);
                if(!useJSDDefault) {
                    LOG.info("The project mapping for [" + issueEvent.getIssue().getProjectObject().getKey() + "] has no TemplateSet selected (JIRA DEFAULT or JSM DEFAULT template selected) for IssueEvent: " + issueEvent + ", ignoring this event..");
                    return;
                }
            }
      }
      String blacklistedDomainsStr = this.fAos.getListenerConfiguration().getDisabledDomains();
      String[] blacklistedDomainArr = null;
      if(blacklistedDomainsStr != null) {
         blacklistedDomainArr = blacklistedDomainsStr.split(",");
      }
      if(blacklistedDomainArr != null) {
         // Unlike the main loop, a blocked primary address ends the whole call, so no extra
         // recipients are processed either.
         if(isDomainBlacklisted(blacklistedDomainArr, address.getAddress())) {
            LOG.info("Non-JIRA user (delegated) with address [" + address + "] is blacklisted by regexp [" + blacklistedDomainsStr + "]");
            return;
         }
      }
      
        // additional recipients that might need to be included.
        Set<InternetAddress> additionalIndividualRecipients = new HashSet<InternetAddress>();
      try {
			// When the JSD API is present and the comment is internal, the primary mail is
			// skipped. isNotified then stays false, which also skips every extra recipient.
			boolean vetoNotification = false;
			if (fApiAccessor.getJsdApi() != null
					&& EntityPropertyUtils.isJSDInternalComment(issueEvent)) {
				vetoNotification = true;
			}
			if (!vetoNotification) {
				if (useJSDDefault) {
					int defaultThemeIdJsd = JSD_DEFAULT;
				fMailManager.createNonJiraUserEmail(mapping,
                            issueEvent, address, projectTemplateSet,
                            notification, attachmentsReferredForTagging,
                            notificationTracker, defaultThemeIdJsd, additionalIndividualRecipients);

				} else {
					int defaultThemeIdJira = JIRA_DEFAULT;
					fMailManager.createNonJiraUserEmail(mapping,
                            issueEvent, address, projectTemplateSet,
                            notification, attachmentsReferredForTagging,
                            notificationTracker, defaultThemeIdJira, additionalIndividualRecipients);
				}
				// Recorded only after createNonJiraUserEmail returns without throwing, unlike the
				// main path, which records the address before sending.
				actualRecipients.add(address.getAddress());
				isNotified = true;
			} else {
				LOG.debug("Notification for [" + issueEvent.getIssue().getKey()
						+ "] to [" + address.getAddress()
						+ "] veto'd as its a private comment");
         }
      }
      catch (MessagingException e) {
         isNotified = false;
         LOG.error("Failed to notify through delegated non-JIRA notification: " + e.getLocalizedMessage(), e);
      }
      
      //process the individual 
      if (!additionalIndividualRecipients.isEmpty() && address.getAddress()!= null && isNotified) {
            for(Iterator<InternetAddress> iterator = additionalIndividualRecipients.iterator() ; iterator.hasNext() ; ) {
                  InternetAddress anAddressee = iterator.next();
                  if (blacklistedDomainArr != null) {
                        if (isDomainBlacklisted(blacklistedDomainArr, anAddressee.getAddress())) {
                        // we ignore this blacklisted domain
                        continue;
                        }
                  }

                  // Skips the primary address so it is not mailed a second time.
                  if (anAddressee.getAddress().equals(address.getAddress())) {
                        continue;
                  }

                  try {
                        LOG.info("Mailing out to non-JIRA user: " + anAddressee);

                        // Added before sending, so a failed extra is still recorded.
                        actualRecipients.add(anAddressee.getAddress());
                        if (useJSDDefault) {
                                int defaultThemeIdJsd = JSD_DEFAULT;
                                fMailManager.createNonJiraUserEmail(mapping, issueEvent, anAddressee,
                                        projectTemplateSet, notification,
                                        attachmentsReferredForTagging, notificationTracker,
                                        defaultThemeIdJsd, additionalIndividualRecipients);

                        } else {
                                int defaultThemeIdJira = JIRA_DEFAULT;
                                fMailManager.createNonJiraUserEmail(mapping, issueEvent, anAddressee,
                                        projectTemplateSet, notification,
                                        attachmentsReferredForTagging, notificationTracker,
                                        defaultThemeIdJira, additionalIndividualRecipients);
                        }
                  } catch (Exception e) {
                        LOG.error("Failed to notify through delegated non-JIRA notification: " + e.getLocalizedMessage(), e);
                  }
            }
      }
      
      // Appends to whatever addressees the bean already holds, so repeated delegated calls on one
      // bean build up a growing CSV. Addresses from different calls are not de-duplicated. When
      // nobody was mailed, the bean is neither changed nor saved.
      if(notification != null) {
         // Get existing addressees (could definitely be null)
         if (!actualRecipients.isEmpty()) {
	         String nonJira = notification.getNonJiraAddressees();
	         
	         
	         String csv = EMHStringUtils.toCSV(actualRecipients);
	         if(nonJira == null) {
	            // its the first time its being set
	            nonJira = csv;
	         } else {
	            nonJira += "," + csv;
	         }
	         
	         
	         notification.setNonJiraAddressees(nonJira);
	         
	         // persist this
	         fNotificationHistoryManager.saveNotificationHistoryEntity(notification);
         }
      }
   }
   
    /**
     * Looks for a template mapping whose template set id equals the given marker and whose event
     * id equals eventId. For example, mappings {(templateSetId -1, eventId 7)} give true for (7,
     * m, -1) and false for (7, m, -2) or (8, m, -1). A null mapping gives false. The int event id
     * is widened to long for the comparison.
     */
    public boolean isDefaultMappingSelected(long eventId, JEMHLsnProjMapping projectMapping, int defaultTemplateId) {
        boolean ret = false;
        if (projectMapping != null) {
            JEMHLsnNonJiraProjTemplMapping[] templateMappings = projectMapping.getNonJiraTemplateMappings();

            for (int i = 0; i < templateMappings.length; i++) {
                int tmplId = templateMappings[i].getTemplateSetId();
                int tmpId = templateMappings[i].getEventId();
                if (tmplId == defaultTemplateId && tmpId == eventId) {
                    ret = true;
                    break;
                }

            }
        }
        return ret;
   }

    @Override
   public String getName()
   {
      // Fixed label for this handler.
      return "NON JIRA User Notifier";
   }
   
    /**
     * The project mapping's field list takes priority, and the global listener value is used only
     * when the project value is null. When both are null, the caller gets null and drops the
     * event.
     */
    private List<CustomField> locateCustomFields(JEMHLsnConfigEntity listenerConfig, JEMHLsnProjMapping mapping)
    {
        List<CustomField> cfList = null;

        String cfNames = "";
        
        cfNames = mapping.getNonJiraUserCF();
        if(cfNames == null) {
            // use the global value
            cfNames = listenerConfig.getNonJiraUserCF();
        }
        
        if(cfNames != null) {
            cfList = getCustomFieldsFrom(cfNames);
            
        }
        return cfList;
    }
    
   /**
    * returns a list of all the CustomField objects associated
    * with the given name
    */
   private List<CustomField> getCustomFieldsFrom(String cfName)
   {
      // Each comma-separated token is trimmed and resolved by name or id. Tokens that do not
      // resolve are logged and skipped, so the result can be empty but is never null.
      List<CustomField> cfList = new ArrayList<CustomField>();
      String[] split = cfName.split(",");
      for(String s : split) {
         CustomField aCustomField = fJiraDataAccessor.getCustomFieldByNameOrId(s.trim());
         if(aCustomField != null) {
            cfList.add(aCustomField);
         } else {
            LOG.info("Non-JIRA user email address CustomField not found [" + s + "]");
         }
      }
      return cfList;
   }
   
    /**
     * locates a TemplateSet for the project for non-JIRA emails
     * It is possible that no mapping is available, however there is still
     * a system wide listener filter
     */
    private JEMHTemplateSetEntity getNonJiraProjectTemplateSet(long origIssueEvent, boolean hasComment, JEMHLsnProjMapping mapping)
    {
        // Applies the same treat-as override as processEventWithId, so both compute the same id
        // for a commented event.
        JEMHTemplateSetEntity result = null;
        long issueEventId = origIssueEvent;

        if (mapping.getNonJiraTreatEvWithCmntAs() > 0 && hasComment) {
            LOG.debug("Treating event id [" + issueEventId + "] with a comment as event id: " + mapping.getNonJiraTreatEvWithCmntAs());
            issueEventId = mapping.getNonJiraTreatEvWithCmntAs();
        }

        JEMHLsnNonJiraProjTemplMapping[] mappings = mapping.getNonJiraTemplateMappings();

        // Walks the mappings in array order and returns the first template set whose issue event
        // equals the id. Later matches are ignored, and null is returned when none match.
        for (JEMHLsnNonJiraProjTemplMapping jemhLsnNonJiraProjTemplMapping : mappings) {
            int tsId = jemhLsnNonJiraProjTemplMapping.getTemplateSetId();
            // Ids of zero or below, including the -1 and -2 default markers, are skipped here and
            // handled by isDefaultMappingSelected instead.
            if (tsId > 0) {
                JEMHTemplateSetEntity templateSet = fTemplateSetManager
                        .getCachedTemplateSetById(tsId);

                // A mapping that points at a template set the cache cannot supply is logged and
                // skipped, so the search goes on with the next mapping.
                if (templateSet == null) {
                    LOG.error("In ProjectMapping [" + mapping.getProjectKeys()
                            + "] TemplateSet id: " + tsId
                            + " appears to be missing...");
                } else {
                    // The set's int event id is widened and compared with the possibly overridden
                    // long id.
                    int tsEventId = templateSet.getIssueEvent();
                    if (tsEventId == issueEventId) {
                        result = templateSet;
                        LOG
                                .info("Match for issueEvent (" + issueEventId
                                        + ") templateSet (event="
                                        + templateSet.getIssueEvent() + "): "
                                        + templateSet.getID() + " : subject - "
                                        + templateSet.getSubject());
                        break;
                    } else {
                        LOG
                                .info("No match for issueEvent (" + issueEventId
                                        + ") templateSet (event="
                                        + templateSet.getIssueEvent() + "): "
                                        + templateSet.getID() + " : subject - "
                                        + templateSet.getSubject());
                    }
                }
            }
        }
        // null means no real template set matches, which leads callers to check the default
        // markers.
        return result;
    }
}
