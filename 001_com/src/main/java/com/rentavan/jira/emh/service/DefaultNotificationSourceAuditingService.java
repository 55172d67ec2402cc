/*
 * Creates, finds and deletes notification-source audit entities, each recording what triggered a
 * notification: an issue event, an ad hoc or post-function send, or a user event. The creation
 * methods fill the entity from their source, save it and return it. Lookup, search and bulk
 * deletion pass straight through to the active-object service. Whether auditing is enabled is read
 * from the cached audit config.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationRecipientEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationSourceAuditEntity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultNotificationSourceAuditingService implements IJEMHNotificationSourceAuditingService {
    
    private final IJEMHActiveObjectService fActiveObjectService;
    private final IJEMHCacheManager fCacheManager;
    
    @Autowired
    public DefaultNotificationSourceAuditingService(
            final IJEMHActiveObjectService activeObjectService,
            final IJEMHCacheManager cacheManager) {
        this.fActiveObjectService = activeObjectService;
        this.fCacheManager = cacheManager;
    }
    
    /**
     * Returns null when the event carries no issue or is an issue-deleted event, so callers must
     * handle a null result. The comment flag is true only when the event includes a comment.
     */
    @Override
    public JEMHNotificationSourceAuditEntity createAuditEntity(IssueEvent issueEvent) {
        JEMHNotificationSourceAuditEntity entity = null;
        
        final Issue issueObject = issueEvent.getIssue();
        if(issueObject != null
                && !issueEvent.getEventTypeId().equals(EventType.ISSUE_DELETED_ID)) {
            entity = this.fActiveObjectService.createNotificationSourceAuditEntity();
            entity.setComment((issueEvent.getComment() != null) ? true : false);
            entity.setProjectKey(issueEvent.getProject().getKey());
            entity.setIssueKey(issueObject.getKey());
            entity.setIssueEventTypeId(issueEvent.getEventTypeId());
            entity.setType(IJEMHDataTypes.NotificationSourceType.ISSUE_EVENT.name());
            entity.setIssueId(issueObject.getId());
            
            final ApplicationUser eventUser = issueEvent.getUser();
            if(eventUser != null) {
                entity.setEventUserKey(eventUser.getKey());
            }
            
            entity.save();
        }
        
        return(entity);
    }

    /**
     * Always creates and saves an entity, even when the context is null. The values are read from
     * the context keys "issue", "adHocNotificationType" and "actionUser"; a value of the wrong
     * type there throws ClassCastException. With an issue present, the type starts as the AD_HOC
     * source type. A recognised adHocNotificationType then overwrites it: AD_HOC and POST_FUNCTION
     * set their own names, and any other valid constant leaves the type unchanged.
     */
    @Override
    public JEMHNotificationSourceAuditEntity createAdHocAuditEntity(final Map<String, Object> context) {
        final JEMHNotificationSourceAuditEntity entity = 
                this.fActiveObjectService.createNotificationSourceAuditEntity();
        
        if(context != null) {
            final Issue issue = (Issue) context.get("issue");
            if(issue != null) {
                entity.setIssueKey(issue.getKey());
                entity.setIssueId(issue.getId());
                entity.setProjectKey(issue.getProjectObject().getKey());
                entity.setType(IJEMHDataTypes.NotificationSourceType.AD_HOC.name());
            }
            
            final String adHocNotificationType = 
                    (String) context.get("adHocNotificationType");
            if(adHocNotificationType != null) {
                try {                    
                    // try to get known enum
                    final IJEMHDataTypes.AdHocNotificationType type =
                            IJEMHDataTypes.AdHocNotificationType.valueOf(adHocNotificationType);
                    if(type.equals(IJEMHDataTypes.AdHocNotificationType.AD_HOC)) {
                        entity.setType(IJEMHDataTypes.AdHocNotificationType.AD_HOC.name());
                    } else if(type.equals(IJEMHDataTypes.AdHocNotificationType.POST_FUNCTION)) {
                        entity.setType(IJEMHDataTypes.AdHocNotificationType.POST_FUNCTION.name());
                    }
                } catch (IllegalArgumentException e) {
                    // valueOf is case-sensitive and exact, so a value such as "ad_hoc" records the
                    // type "Unknown" instead of failing.
                    entity.setType("Unknown");
                }
            }
            
            final ApplicationUser actionUser = (ApplicationUser)context.get("actionUser");
            if(actionUser != null) {
                entity.setEventUserKey(actionUser.getKey());
            }
        }
        
        entity.save();
        return(entity);
    }

    /**
     * Sets the created timestamp explicitly, unlike the other creators. The user may be null,
     * which leaves the user key unset.
     */
    @Override
    public JEMHNotificationSourceAuditEntity createUserEventAuditEntity(int eventId, ApplicationUser user) {
        final JEMHNotificationSourceAuditEntity entity = 
                this.fActiveObjectService.createNotificationSourceAuditEntity();
        entity.setCreated(new Timestamp(System.currentTimeMillis()));
        if(user != null) {
            entity.setEventUserKey(user.getKey());
        }
        entity.setType(IJEMHDataTypes.NotificationSourceType.USER_EVENT.name());
        entity.setUserEventTypeId(eventId);
        entity.save();
        
        return(entity);
    }

    @Override
    public void deleteAllAuditEntities() {
        this.fActiveObjectService.deleteAllNotificationSourceAuditEntities();
    }

    @Override
    public SearchResponse<JEMHNotificationSourceAuditEntity> search(final SearchQuery searchQuery) {
        return this.fActiveObjectService.searchNotificationSourceAuditEvents(searchQuery);
    }

    @Override
    public JEMHNotificationSourceAuditEntity getNotificationSourceAuditEntityById(long eventId) {
        return this.fActiveObjectService.getNotificationSourceAuditEntityById(eventId);
    }

    /**
     * Recipient entities are deleted before their source entity, so no recipient is left referring
     * to a source that has been removed.
     */
    @Override
    public void delete(final JEMHNotificationSourceAuditEntity entity) {
        if(entity != null) {
            final JEMHNotificationRecipientEntity[] notificationRecipientEntities =
                    entity.getNotificationRecipients();
            if(notificationRecipientEntities != null) {
                for(final JEMHNotificationRecipientEntity recipientEntity
                        : notificationRecipientEntities) {

                    fActiveObjectService.delete(recipientEntity);
                }
            }
            this.fActiveObjectService.delete(entity);
        }
    }

    @Override
    public boolean isNotificationSourceAuditingEnabled() {
        final IJEMHCachedAuditConfig auditConfig = this.fCacheManager.getCachedAuditConfig();
        return auditConfig.isNotifSourceAuditEnabled();
    }

    @Override
    public void deleteNotificationSourceAuditEntitiesForIssue(final Issue issue) {
        if(issue != null) {
            fActiveObjectService.deleteNotificationSourceAuditEntitiesByIssueId(issue.getId());
        }
    }

    /**
     * Copies the service's array into a new mutable list on each call, and returns an empty list
     * when the service returns null.
     */
    @Override
    public List<JEMHNotificationSourceAuditEntity> getNotificationSourceAuditEntitiesForIssueId(
            long issueId) {
        List<JEMHNotificationSourceAuditEntity> results = 
                new ArrayList<JEMHNotificationSourceAuditEntity>();
        
        final JEMHNotificationSourceAuditEntity[] entitiesForIssueId = 
                fActiveObjectService.getNotificationSourceAuditEntitiesForIssueId(issueId);
        if(entitiesForIssueId != null) {
            Collections.addAll(results, entitiesForIssueId);
        }
        
        return results;
    }
}
