package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Every interface method of this service runs in an ActiveObjects transaction.
 */
@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService
{
    
    private final static Logger LOG = Logger.getLogger(JEMHActiveObjectServiceImpl.class);

    private ActiveObjects ao;

    private JiraAuthenticationContext fJiraAuthenticationContext;

    /**
     * Get the project mapping entity whose project keys match the given project key,
     * either literally (ignoring case) or as a regular expression.
     * @param projectKey
     * @return the mapping or null if no mapping is found.
     */
    private JEMHLsnProjMapping getProjectMappingForProjectWith(String projectKey) {
        final JEMHLsnProjMapping[] retval = new JEMHLsnProjMapping[1];
        retval[0] = null;
        
        final String key = projectKey;
        Query vQueryItems = Query.select().order("ID");
        // The result goes through a one-element array because the anonymous callback cannot assign
        // a local variable of this method. The return below only ends the current row, so
        // streaming goes on and a later matching row in ID order replaces an earlier one: the last
        // match wins.
        ao.stream(JEMHLsnProjMapping.class, vQueryItems, new EntityStreamCallback<JEMHLsnProjMapping, Integer>(){

            @Override
            public void onRowRead(JEMHLsnProjMapping e) {
                try {
                    // Each streamed row is looked up again by its ID, and the entity returned to
                    // the caller is the one loaded by find, not the streamed row.
                    final JEMHLsnProjMapping[] dbLookup = ao.find(JEMHLsnProjMapping.class, Query.select().where("ID = ? ", e.getID()));
                    if(dbLookup != null && dbLookup.length == 1) {
                        final String mappingProjectKeys = dbLookup[0].getProjectKeys();
                        if(mappingProjectKeys != null) {
                            final String[] split = mappingProjectKeys.split(",");
                            for(String s : split) {
                                // Each comma-separated part is tried as a case-insensitive literal
                                // and also as a regular expression against the whole key. For
                                // example, "abc, X.*" matches key "ABC" literally and "XYZ" by
                                // pattern. A part that is not a valid pattern, or a null key,
                                // throws; the catch below logs it and skips the rest of that row
                                // only.
                                if(s.trim().equalsIgnoreCase(key) || key.matches(s.trim())) {
                                    retval[0] = dbLookup[0];
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOG.error("Failed to stream project notification mappings, looking for project key: " + key + " : " + ex.getLocalizedMessage());
                }
                
            }});
        
        return retval[0];
    }
    
    @Override
    public JEMHLsnProjMapping getListenerProjectMapping(Integer key)
    {
        return ao.get(JEMHLsnProjMapping.class, key);
    }
    
    @Override
    public void delete(JEMHLsnNonJiraProjTemplMapping mapping) {
        ao.delete(mapping);
    }
    
    @Override
    public void delete(JEMHLsnJiraProjTemplMapping mapping) {
        ao.delete(mapping);
    }

    @Override
    public void delete(JEMHLsnJsdProjTemplMapping mapping) {
        ao.delete(mapping);
    }

    @Override
    public JEMHLsnNonJiraProjTemplMapping createNonJiraListenerProjectTemplateMapping()
    {
        return ao.create(JEMHLsnNonJiraProjTemplMapping.class, new DBParam[0]);
    }

    @Override
    public JEMHLsnJiraProjTemplMapping createJiraListenerProjectTemplateMapping()
    {
        return ao.create(JEMHLsnJiraProjTemplMapping.class, new DBParam[0]);
    }

    @Override
    public JEMHLsnJsdProjTemplMapping createJsdListenerProjectTemplateMapping()
    {
        return ao.create(JEMHLsnJsdProjTemplMapping.class, new DBParam[0]);
    }

    /**
     * Return the global (non project scoped) blacklist entities of the given type.
     *
     * @param type of blacklist entry
     * @return JEMHBlacklistingEntity options for blacklisting
     */
    @Override
    public JEMHBlacklistingEntity[] getGlobalBlacklistEntitiesOfType(IJEMHDataTypes.JEMHBlacklistingEntityTypes type)
    {
        // Global means no project is set on the entry.
        Query q = Query.select().where(
                "PROJECT IS NULL AND BLACKLIST_TYPE = ? ",
                type.name())
                .order("ID");
        return ao.find(JEMHBlacklistingEntity.class, q);
    }

    /**
     * Return JEMHBlacklistingEntity for the global scope and also blacklists for the given project context.
     * Default subject blacklists are created if nothing is found.
     * @param project the project context to include in the search
     * @return array of entries
     */
    @Override
    public JEMHBlacklistingEntity[] getGlobalOrProjectBlacklists(Project project)
    {
        Query q;
        if(project != null) {
            q = Query.select().where(
                    "(PROJECT IS NULL OR PROJECT = ?)",
                    project.getKey()).order("ID");
        } else {
            q = Query.select().where(
                    "PROJECT IS NULL").order("ID");
        }
        JEMHBlacklistingEntity[] data = ao.find(JEMHBlacklistingEntity.class, q);
        // Defaults are created only when no global or project entry of any type exists. An empty
        // result for one type alone does not trigger them here.
        if(data == null || data.length == 0 ) {
            data = initDefautBlacklistSubjects();
        }
        return data;
    }

    /**
     * Return blacklist entities of the given type, global and for the given project if one is given.
     *
     * @param type of blacklist entry
     * @param p optional project context
     * @return JEMHBlacklistingEntity options for blacklisting
     */
    @Override
    public JEMHBlacklistingEntity[] getAllBlacklistEntitiesOfType(IJEMHDataTypes.JEMHBlacklistingEntityTypes type, Project p)
    {
        Query q;
        if(p != null) {
            q = Query.select().where(
                    "(PROJECT IS NULL OR PROJECT = ?) AND BLACKLIST_TYPE = ? ",
                    p.getKey(), type.name())
                    .order("ID");
        } else {
            // With no project, the filter is on type only, so project-scoped entries are returned
            // together with the global ones.
            q = Query.select().where(
                    "BLACKLIST_TYPE = ? ",
                    type.name())
                    .order("ID");
        }
        JEMHBlacklistingEntity[] data = ao.find(JEMHBlacklistingEntity.class, q);
        // Only the subject type falls back to the defaults, which are all subject entries. Other
        // types can return an empty array.
        if(type == IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject && (data == null || data.length == 0) ) {
            data = initDefautBlacklistSubjects();
        }
        return data;
    }

    /**
     * Add and persist new default subject for auto-reply messages.
     * @return identified entities
     */
    private JEMHBlacklistingEntity[] initDefautBlacklistSubjects()
    {
        // All four defaults are saved with no project, so they are global. Later global or
        // "project or global" queries find them and do not create them again.
        JEMHBlacklistingEntity[] data = new JEMHBlacklistingEntity[4];

        JEMHBlacklistingEntity e = createBlacklistEntity();
        e.setSubjectRegexp("Out of Office.*");
        e.setBlacklistType(IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject.name());
        e.save();
        data[0] = e;

        JEMHBlacklistingEntity e2 = createBlacklistEntity();
        // The brackets match the parentheses literally.
        e2.setSubjectRegexp("Delivery Status Notification [(]Failure[)]");
        e2.setBlacklistType(IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject.name());
        e2.save();
        data[1] = e2;

        JEMHBlacklistingEntity e3 = createBlacklistEntity();
        e3.setSubjectRegexp(".*JEMH has rejected your email.*");
        e3.setBlacklistType(IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject.name());
        e3.save();
        data[2] = e3;

        JEMHBlacklistingEntity e4 = createBlacklistEntity();
        e4.setSubjectRegexp(".*JEMH forwarded message");
        e4.setBlacklistType(IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject.name());
        e4.save();
        data[3] = e4;

        return data;
    }

    /**
     * Return array of all blacklist entities for the given project, or all of them if no project is given.
     * @return array of blacklist entities
     */
    @Override
    public JEMHBlacklistingEntity[] getAllBlacklistEntities(Project p)
    {
        JEMHBlacklistingEntity[] foundBlacklists;
        if(p != null) {
            Query query = Query.select().where(
                    "PROJECT = ?", 
                    p.getKey()).order("ID");
            foundBlacklists =  ao.find(JEMHBlacklistingEntity.class, query);
        } else {
            // With no project, every entry is returned, global and project-scoped, and no order is
            // applied.
            foundBlacklists = ao.find(JEMHBlacklistingEntity.class);
        }
        return foundBlacklists;
    }

    /**
     * Return array of all global blacklist entities, creating the defaults if none exist.
     * @return array of global blacklist entities
     */
    @Override
    public JEMHBlacklistingEntity[] getGlobalBlacklistEntities()
    {
        final Query q = Query.select().where("PROJECT IS NULL").order("ID");

        JEMHBlacklistingEntity[] data = ao.find(JEMHBlacklistingEntity.class,q);
        if(data == null || data.length == 0) {
            data = initDefautBlacklistSubjects();
        }

        return data;
    }

    /**
     * Create and persist this blacklisting entity.
     *
     * @return new blacklisting entity
     */
    @Override
    public JEMHBlacklistingEntity createBlacklistEntity()
    {
        // The creator is the logged-in user's name, or "system" when there is none, for example in
        // background processing. The row is persisted here with CREATED and CREATED_BY already
        // set.
        String name = fJiraAuthenticationContext.getLoggedInUser() != null ? fJiraAuthenticationContext.getLoggedInUser().getUsername() : "system";
        return ao.create(JEMHBlacklistingEntity.class,
                new DBParam("CREATED", new Timestamp(System.currentTimeMillis())),
                new DBParam("CREATED_BY", name));
    }

    /**
     * Delete the given entry
     * @param entry to delete
     */
    @Override
    public void delete(JEMHBlacklistingEntity entry)
    {
        ao.delete(entry);
    }

    /**
    * Return JEMHBlacklistingEntity identified by the unique id.
    *
    * @param id of the entry
    * @return JEMHBlacklistingEntity options for blacklisting
    **/
    @Override
    public JEMHBlacklistingEntity getBlacklistEntity(int id)
    {
        return ao.get(JEMHBlacklistingEntity.class, id);
    }

    /**
     * Get audit meta data, racing condition exists here so we check and persist if missing.  Hence
     * we need to handle the case where the same 
     * meta data is persisted twice
     * @return the single summary data for all audit actions of JEMH
     */
    @Override
    public JEMHAuditMetaDataEntity getAuditEventMetaData()
    {
        JEMHAuditMetaDataEntity entity = null;
        final JEMHAuditMetaDataEntity[] metadataEntities = ao.find(JEMHAuditMetaDataEntity.class);
        // When no row exists, one is created. Two callers can both see none and each create one; a
        // later call keeps the first row found and deletes the rest.
        if(metadataEntities.length == 0) {
            // may persist more than once...
            entity = ao.create(JEMHAuditMetaDataEntity.class);
        } else {
            entity = metadataEntities[0];
            for(int i=1; i<metadataEntities.length; i++) {
                ao.delete(metadataEntities[i]);
            }
        }
        return entity;
    }
    
    @Override
    public void incrementAuditDomainMetaData(JEMHAuditEventEntity event) {

        final String domain = event.getFromDomain();
        // update meta data
        try 
        {
            final JEMHAuditDomainMetaDataEntity[] configs = ao.find(JEMHAuditDomainMetaDataEntity.class, Query.select().where("DOMAIN = ?", domain));
            JEMHAuditDomainMetaDataEntity domainData = null;
            // Only the first row for the domain is used. A new domain row is attached to the
            // single audit metadata entity.
            if(configs.length > 0) {
                domainData = configs[0];
            } else {
                domainData = ao.create(JEMHAuditDomainMetaDataEntity.class);
                domainData.setDomain(domain);
                domainData.setJEMHAuditMetaDataEntity(getAuditEventMetaData());
            }
            // The count is read, incremented and saved, so each call adds exactly one. Any failure
            // is logged and the event is not counted.
            domainData.setRecordCount(domainData.getRecordCount()+1);
            domainData.save();
        } catch (Exception e) {
            LOG.error("Unexpected error during incrementAuditDomainMetaData(): " + e.getLocalizedMessage());
        }
    }
    
    /**
     * Reset all monitoring values
     */
    @Override
    public void resetAuditMetaData()
    {
        final JEMHAuditMetaDataEntity md = getAuditEventMetaData();
        md.setBytesUsedOnDisk(0);
        md.setDroppedCount(0);
        md.setCanHandleCount(0);
        md.setEventCount(0);
        md.setExceptionCount(0);
        md.setFilteredCount(0);
        md.setForwardedCount(0);
        md.setProcessedOkCount(0);
        md.setRejectedCount(0);
        md.setUnknownCount(0);
        md.save();
        // The per-domain and per-project rows are deleted rather than zeroed, and they are created
        // again on the next increment.
        final JEMHAuditDomainMetaDataEntity[] domainMd = md.getDomainMetaData();
        for(int i=0; i<domainMd.length; i++) {
            ao.delete(domainMd[i]);
        }
        final JEMHAuditProjectMetaDataEntity[] projectMd = md.getProjectMetaData();
        for(int i=0; i<projectMd.length; i++) {
            ao.delete(projectMd[i]);
        }
    }
    
    @Override
    public void incrementAuditProjectMetaData(JEMHAuditEventEntity event)
    {
        final String createdIssueKeys = event.getCreatedIssues();
        final String commentedIssueKeys = event.getCommentedIssues();

        // An event that neither created nor commented on an issue is not counted.
        if(commentedIssueKeys == null && createdIssueKeys == null) {
            return;
        }
        String projectKey = null;
        // Created issues take priority over commented ones, and only the first key is used. The
        // project key is the text before the first '-', e.g. "ABC-123" gives "ABC".
        if(createdIssueKeys != null) {
            final String[] keys = EMHStringUtils.extractMultipleValuesFrom(createdIssueKeys);
            if( keys.length >= 1 ) {
                projectKey = keys[0].split("-")[0];
            }
        } else {
            final String[] keys = EMHStringUtils.extractMultipleValuesFrom(commentedIssueKeys);
            if( keys.length >= 1 ) {
                projectKey = keys[0].split("-")[0];
            }
        }

        // A project row is created on first use and linked to the shared audit metadata; after
        // that its count goes up by one per event.
        final JEMHAuditProjectMetaDataEntity[] items = ao.find(JEMHAuditProjectMetaDataEntity.class, Query.select().where("PROJECT_KEY = ?", projectKey));
        JEMHAuditProjectMetaDataEntity projectData = null;
        if(items.length > 0) {
            projectData = items[0];
        } else {
            projectData = ao.create(JEMHAuditProjectMetaDataEntity.class);
            projectData.setProjectKey(projectKey);
            projectData.setJEMHAuditMetaDataEntity(getAuditEventMetaData());
        }
        projectData.setRecordCount(projectData.getRecordCount()+1);
        projectData.save();
    }
    /**
     * Create a regexp configuration entity.
     * 
     * @return the new regexp configuration entity
     */
    @Override
    public JEMHRegexpConfigurationEntity createRegexpFPConfigEntity()
    {
        return ao.create(JEMHRegexpConfigurationEntity.class);
    }

    /**
     * Remove regular expression configuration
     * @param regexpProcConfig
     */
    @Override
    public void delete(JEMHRegexpConfigurationEntity regexpProcConfig)
    {
        // Field mappings are deleted before their parent configuration, so no mapping is left
        // pointing at a removed row.
        final JEMHRegexpFieldMappingEntity[] fieldMappings = regexpProcConfig.getFieldMappings();
        for(int i=0; i<fieldMappings.length; i++) {
            delete(fieldMappings[i]);
        }
        ao.delete(regexpProcConfig);
    }

    @Override
    public JEMHRegexpConfigurationEntity getRegexpFPConfigEntity(Integer id)
    {
        return ao.get(JEMHRegexpConfigurationEntity.class, id);
    }
    
    /**
     * Create a regexp field mapping entity.
     * 
     * @return the new regexp field mapping entity
     */
    @Override
    public JEMHRegexpFieldMappingEntity createRegexpFPFieldMappingEntity()
    {
        return ao.create(JEMHRegexpFieldMappingEntity.class);
    }

    /**
     * Remove regular expression field mapping configuration
     * 
     * @param aMapping
     */
    @Override
    public void delete(JEMHRegexpFieldMappingEntity aMapping)
    {
        ao.delete(aMapping);
    }

    @Override
    public JEMHRegexpFieldMappingEntity getRegexpFPFieldMappingEntity(Integer id)
    {
        return ao.get(JEMHRegexpFieldMappingEntity.class, id);
    }

    @Override
    public void delete(JEMHWebFormConfigEntity webformConfig)
    {
        // Items are deleted before their parent web form configuration.
        final JEMHWebFormItemEntity[] items = webformConfig.getWebFormItems();
        if(items.length > 0)  {
            for(int i=0; i<items.length; i++) {
                delete(items[i]);
            }
        }
        ao.delete(webformConfig);
    }

    @Override
    public JEMHWebFormConfigEntity createWebFormConfigurationEntity()
    {
       return ao.create(JEMHWebFormConfigEntity.class);
    }

    @Override
    public JEMHWebFormConfigEntity getWebFormConfigurationById(Integer entity)
    {
        return ao.get(JEMHWebFormConfigEntity.class, entity);
    }

    @Override
    public void delete(JEMHWebFormItemEntity webformItemConfig)
    {
        ao.delete(webformItemConfig);
    }

    @Override
    public JEMHWebFormItemEntity createWebFormItemEntity()
    {
        return ao.create(JEMHWebFormItemEntity.class);
    }

    @Override
    public JEMHWebFormItemEntity getWebFormItemById(Integer entity)
    {
        return ao.get(JEMHWebFormItemEntity.class, entity);
    }

    /**
     * Return list of project keys that are using this template setup.
     *
     * @param ts
     * @return list of listener projects
     */
    @Override
    public List<String> getListenersUsing(JEMHTemplateSetEntity ts)
    {
        List<String> listenerProjects = new ArrayList<String>();

        final JEMHLsnProjMapping[] all = ao.find(JEMHLsnProjMapping.class);
        for( JEMHLsnProjMapping aMapping : all) {
            final JEMHLsnNonJiraProjTemplMapping[] nonJiraTemplateMappings = aMapping.getNonJiraTemplateMappings();
            for(JEMHLsnNonJiraProjTemplMapping nonJiraTemplateMapping : nonJiraTemplateMappings) {
                if( nonJiraTemplateMapping.getTemplateSetId() == ts.getID() ) {
                    // Each entry is the mapping's whole project-keys string, which may hold
                    // several keys. A mapping is added once per matching non-Jira template, and
                    // Jira template matches are added only if the string is not already in the
                    // list.
                    listenerProjects.add(aMapping.getProjectKeys());
                }
            }
            final JEMHLsnJiraProjTemplMapping[] jiraTemplateMappings = aMapping.getJiraTemplateMappings();
            for(JEMHLsnJiraProjTemplMapping jiraTemplateMapping : jiraTemplateMappings) {
                if( jiraTemplateMapping.getTemplateSetId() == ts.getID() ) {
                    if(!listenerProjects.contains(aMapping.getProjectKeys())) {
                        listenerProjects.add(aMapping.getProjectKeys());
                    }
                }
            }
        }
        return listenerProjects;
    }

    /**
     * Return the notification events of the issue ordered by id.
     *
     * @param issue to scope events on
     * @param ascending true for ascending id order, false for descending
     * @return array of notification events.
     */
    @Override
    public JEMHNotificationHistoryEntity[] getNotificationHistory(Issue issue, boolean ascending)
    {
        Query q = null;
        if(ascending) {
            // The issue must not be null. Ordering by ID gives creation order for ascending.
            q = Query.select().where("ISSUE_KEY = ?", issue.getKey()).order("ID ASC");
        } else {
            q = Query.select().where("ISSUE_KEY = ?", issue.getKey()).order("ID DESC");
        }
        return ao.find(JEMHNotificationHistoryEntity.class, q);
    }

    /**
     * Create notification history entity without properties set.
     *
     * @return notification event.
     */
    @Override  
    public JEMHNotificationHistoryEntity createNotificationHistory()
    {
        return ao.create(JEMHNotificationHistoryEntity.class);
    }

    /**
     * Create notification history element with essential properties
     * @param event to fetch data from
     * @param direction of the notification
     * @param transport mechanism used
     * @return the entity created and persisted
     */
    @Override
    public JEMHNotificationHistoryEntity createNotificationHistory(IssueEvent event, JEMHNotificationHistoryEntity.NotificationDirection direction, JEMHNotificationHistoryEntity.TransportType transport)
    {
        final JEMHNotificationHistoryEntity entity = ao.create(JEMHNotificationHistoryEntity.class);
        Issue issue = event.getIssue();
        
        final String eventIssueKey = issue.getKey();
        entity.setIssueKey(issue.getKey());
        
        entity.setTransportType(transport);
        entity.setProject(issue.getProjectObject().getKey());
        entity.setDate(new java.util.Date(System.currentTimeMillis()));
        entity.setEvent(event.getEventTypeId());
        entity.setDirection(direction);
        ApplicationUser remoteUser = event.getUser();
        // The initiator, assignee and comment are optional and are left unset when absent.
        if(remoteUser != null) {
            String key = remoteUser.getKey();
            entity.setEventInitiator(key);
        }
        if(issue.getAssignee() != null) {
            entity.setAssignee(issue.getAssignee().getKey());
        }
        if(event.getComment() != null) {
            entity.setComment(event.getComment().getId());
        }
        
        // link a recent audit event for the same issue, if one is found
        final JEMHAuditEventEntity[] auditEvents = getAuditEventEntities(new Timestamp(System.currentTimeMillis()-5000), 10);
        for(int i=0; i<auditEvents.length; i++) {
            final String issueKey = auditEvents[i].getIssueKey();
            if(issueKey != null && issueKey.equals(eventIssueKey)) {
                entity.setAudit(auditEvents[i].getID());
                break;
            }
        }
        
        
        entity.save();
        return entity;
    }

    /**
     * Create notification history element with essential properties from direct outbound messages.
     * @param issue the message relates to, may be null
     * @param message to fetch data from
     * @param audit event linked to this
     * @param direction the direction pertaining to outgoing notification data.
     * @return the entity created and persisted
     */
    @Override
    public JEMHNotificationHistoryEntity createNotificationHistory(Issue issue, Message message, JEMHAuditEventEntity audit, JEMHNotificationHistoryEntity.NotificationDirection direction)
            throws MessagingException
    {
        final JEMHNotificationHistoryEntity entity = ao.create(JEMHNotificationHistoryEntity.class);
        
        // Issue key and project are set only when an issue is given.
        if(issue != null) {
            entity.setIssueKey(issue.getKey());
            entity.setProject(issue.getProjectObject().getKey());
        }
        entity.setDate(new Date(System.currentTimeMillis()));

        String decodedSubject = null;
        // When the message has no subject, the issue summary is used. With neither, the subject
        // stays null.
        if(message.getSubject() != null) {
            // filter unwanted characters out of the subject
            decodedSubject = CharTypeFilter.filterText(message.getSubject());

        } else if(issue != null) {
            decodedSubject = issue.getSummary();
        }
        entity.setSubject(decodedSubject);
        entity.setTransportType(JEMHNotificationHistoryEntity.TransportType.email);
        entity.setDirection(direction);
        // The audit argument must not be null. The transport is always recorded as email here.
        entity.setAudit(audit.getID());

        entity.save();
        return entity;
    }

    /**
     * Return entity idenfied by the given id.
     * @param id
     * @return the notification history entity
     */
    @Override
    public JEMHNotificationHistoryEntity getNotificationHistory(int id)
    {
        return ao.get(JEMHNotificationHistoryEntity.class, id);
    }

    @Override
    public void deleteNotificationHistory(Issue issue) {
        final JEMHNotificationHistoryEntity[] history = getNotificationHistory(issue, true);
        for(int i=0; i<history.length; i++ ) {
            ao.delete(history[i]);
            // If the thread is interrupted, the flag is restored and deleting goes on. Every later
            // sleep then throws at once, so the remaining rows are deleted with no pause and one
            // error is logged per row. With no interrupt, 100 rows take at least 5 seconds of
            // sleeping.
            try {
                // short pause between deletes
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LOG.error("Interrupted", e);
                Thread.currentThread().interrupt();
            }
        }
    }
}
