/*
 * Exposes listener administration over a persistence service (fAos), Jira's notification scheme
 * and event type managers, and an event processor. Project mappings are built from
 * NotificationProjectMappingBean values: createEventListenerEntry and updateProjectMapping both
 * pass through applyTemplateChanges, which writes Jira, non-Jira and JSD template rows for the
 * standard events and for any custom events, and through applyFieldChanges, which copies sender
 * and attachment settings. getEventListenerEntry reads a mapping back and fills its templates
 * through populateBeanTemplates. Global switches such as listener enablement, queueing, image
 * dimensions and webhooks live on one shared listener configuration entity, which each setter
 * loads, changes and saves on its own.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.IJEMHInboundMailProcessingWebhook;
import com.rentavan.jira.emh.api.export.beans.NotificationProjectMappingBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetMappingBean;
import com.rentavan.jira.emh.api.integration.ITEventListenerManager;
import com.rentavan.jira.emh.api.integration.beans.DirectiveSetBean;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.rest.integration.EmailProcessingWebhookService;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingWebhookBean;
import com.rentavan.jira.emh.service.listener.JEMHEventProcessor;
import com.rentavan.jira.emh.ui.action.JEMHTemplates;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnJsdProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnNonJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationHistoryEntity;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported as a service, so other components receive this
 * single instance through the ITEventListenerManager interface.
 */
@ExportAsService
@Component
public class DefaultITEventListenerManager implements ITEventListenerManager
{
    /**
     * Used only for the debug message written when createEventListenerEntry replaces an existing
     * project mapping.
     */
    private final static Logger LOG = Logger.getLogger(DefaultITEventListenerManager.class);

    /**
     * Persistence service behind every read and write in this class: listener configuration,
     * project and template mappings, directive sets, status notification settings and notification
     * history.
     */
    private IJEMHActiveObjectService fAos;
    /**
     * Supplies the default notification scheme, whose id is stored on new project mappings and
     * which receives recipients for new custom events; it also detaches schemes from projects.
     */
    private NotificationSchemeManager fNotificationSchemeManager;
    private EventTypeManager fEventTypeManager;
    private JEMHEventProcessor fEventProcessor;

    // Inject the component in the constructor
    @Autowired
    public DefaultITEventListenerManager(IJEMHActiveObjectService aos, @ComponentImport NotificationSchemeManager nsm,
            @ComponentImport EventTypeManager etm, JEMHEventProcessor eventProcessor)
    {
        // All four collaborators come from the constructor and are never reassigned afterwards, so
        // every method relies on them being non-null.
        fAos = aos;
        fNotificationSchemeManager = nsm;
        fEventTypeManager = etm;
        fEventProcessor = eventProcessor;
    }

    @Override
    /**
     * Enables or disables the JEMH Event Listener
     */
    public void setEventListenerEnabled(boolean val)
    {
        // Each config setter follows the same load, change, save pattern, so two calls made one
        // after the other produce two separate saves, and the last save wins for any field both
        // calls touch.
        JEMHLsnConfigEntity config = fAos.getListenerConfiguration();
        config.setListenerEnabled(val);
        config.save();
    }

    @Override
    public void setEmailCustomFields(String csv)
    {
        JEMHLsnConfigEntity config = fAos.getListenerConfiguration();
        // This stores the CSV on the global listener configuration; each project mapping has its
        // own NonJiraUserCF value, which applyFieldChanges and updateProjectMapping write
        // separately.
        config.setNonJiraUserCF(csv);
        config.save();
    }

    @Override
    public NotificationProjectMappingBean getEventListenerEntry(Project testProject)
    {
        // Looks the mapping up by project key; a project with no mapping is rejected with
        // IllegalStateException instead of returning null.
        JEMHLsnProjMapping eventListenerProjMap = fAos.getListenerProjectMappingByProjectKey(testProject.getKey());
        if (eventListenerProjMap == null)
        {
            throw new IllegalStateException("No JEMH Event Listener found for project: " + testProject.getKey());
        }

        NotificationProjectMappingBean bean = new NotificationProjectMappingBean();
        bean.setProjectKeys(testProject.getKey());
        bean.setId(eventListenerProjMap.getID());

        bean.setBccJiraAddressees(eventListenerProjMap.getBccJiraAddressees());
        bean.setBccNonJiraAddressees(eventListenerProjMap.getBccNonJiraAddressees());
        bean.setJiraReplyToAddress(eventListenerProjMap.getJiraReplyToAddress());
        bean.setNonJiraReplyToAddress(eventListenerProjMap.getNonJiraReplyToAddress());
        bean.setJiraFromAddress(eventListenerProjMap.getJiraFromAddress());
        bean.setNonJiraFromAddress(eventListenerProjMap.getNonJiraFromAddress());
        // The notify-me condition is copied only when it is non-empty, so for a null or "" stored
        // value the bean keeps whatever default its own constructor set.
        if (eventListenerProjMap.getNotifyMeCondition() != null && !eventListenerProjMap.getNotifyMeCondition().isEmpty())
        {
            bean.setNotifyMeCondition(eventListenerProjMap.getNotifyMeCondition());
        }

        // Template rows are added last, so the bean returned holds the stored Jira, non-Jira and
        // JSD template mappings, each carrying its own row ID.
        populateBeanTemplates(eventListenerProjMap, bean);

        return bean;
    }

    @Override
    public NotificationProjectMappingBean createEventListenerEntry(Project p)
    {
        // Any notification schemes attached to the project are detached before the mapping is
        // built, as the first step of enabling a project.
        fNotificationSchemeManager.removeSchemesFromProject(p);

        // Find a config for this project, if one exists it can be removed.
        JEMHLsnProjMapping existingMapping = fAos.getListenerProjectMappingByProjectKey(p.getKey());
        if (existingMapping != null)
        {
            LOG.debug("Deleting previously existing Project Mapping for " + p.getKey());
            fAos.delete(existingMapping);
        }

        JEMHLsnConfigEntity listenerConfig = fAos.getListenerConfiguration();
        JEMHLsnProjMapping projectMapping = fAos.createListenerProjectMapping(p.getKey(), null);

        // Set the default notification scheme for the project
        Timestamp now = new Timestamp(System.currentTimeMillis());
        projectMapping.setConfig(listenerConfig);
        projectMapping.setCreated(now);
        // Stores the default scheme's Long id narrowed to int through intValue, so the stored
        // value matches the scheme id only while that id fits in an int.
        projectMapping.setNotificationSchemeId(fNotificationSchemeManager.getDefaultSchemeObject().getId().intValue());
        projectMapping.setCreatedBy("admin");

        // The bean is brand new, so the template sets and field values that applyTemplateChanges
        // and applyFieldChanges read from it are the bean's own defaults, not caller input.
        NotificationProjectMappingBean bean = new NotificationProjectMappingBean();
        bean.setProjectKeys(p.getKey());
        // The ID is read from the freshly created entity before the final save and returned to
        // callers, who can later pass it to updateProjectMapping.
        bean.setId(projectMapping.getID());

        // Template rows are saved one by one inside applyTemplateChanges, each pointing at
        // projectMapping; the mapping's own fields, including those set by applyFieldChanges, are
        // written only by the save that follows.
        applyTemplateChanges(projectMapping, now, bean);
        applyFieldChanges(projectMapping, bean);

        projectMapping.save();

        return bean;
    }

    /**
     * Copies sender-personal, subject-prefix, custom-field and attachment settings from the bean
     * to the entity without null checks, so a null value in the bean overwrites the stored value;
     * the caller saves the entity afterwards.
     */
    private void applyFieldChanges(JEMHLsnProjMapping projectMapping,
            NotificationProjectMappingBean bean)
    {
        projectMapping.setNonJiraSysFromPers(bean.isNonJiraSysFromPers());
        projectMapping.setJiraSysFromPers(bean.isJiraSysFromPers());
        projectMapping.setJiraFromPerCf(bean.getJiraPersCustomField());
        projectMapping.setNonJiraFromPerCf(bean.getNonJiraFromPersonalCustomField());
        projectMapping.setJiraFromPersonal(bean.getJiraStaticFromPersonal());
        projectMapping.setNonJiraFromPersonal(bean.getNonJiraStaticFromPersonal());
        projectMapping.setNonJiraExcSubPref(bean.isNonJiraExcludeSubjectPrefix());
        projectMapping.setJiraExcSubPref(bean.isJiraExcludeSubjectPrefix());
        projectMapping.setNonJiraUserCF(bean.getNonJiraUserCF());
        projectMapping.setInlineImageAttachments(bean.isInlineImages());
        projectMapping.setAttachInlinedImages(bean.isAttachInlinedImages());
        projectMapping.setIncludeAttachments(bean.isIncludeAttachments());
    }

    /**
     * Linear scan returning the template set id mapped to eventId, or -1 when the set is null,
     * empty or has no match. Because the loop does not stop at a match, the last matching bean in
     * iteration order wins. Example: beans {(event 1, set 5), (event 2, set 7)} with eventId 2
     * return 7, while eventId 3 returns -1.
     */
    public int getTemplateSetIdForIssueEvent(Set<TemplateSetMappingBean> mappingBeans, int eventId)
    {
        int ret = -1;
        if (mappingBeans != null && mappingBeans.size() > 0)
        {
            for (TemplateSetMappingBean mappingBean : mappingBeans)
            {
                if (mappingBean.getEventId() == eventId)
                {
                    ret = mappingBean.getTemplateSetId();
                }
            }
        }
        return ret;
    }

    /**
     * Writes template rows for one project mapping and saves each row as soon as it is built. For
     * every standard event it writes exactly one row per audience, so with
     * MAXIMUM_STANDARD_EVENT_TYPE equal to N it writes 3N rows, plus one row for each bean whose
     * event id is above N. The three later loops iterate the bean's sets directly, so those sets
     * must be non-null here, even though getTemplateSetIdForIssueEvent tolerates null.
     */
    private void applyTemplateChanges(JEMHLsnProjMapping projectMapping,
            Timestamp now, NotificationProjectMappingBean bean)
    {
        Set<TemplateSetMappingBean> jiraTemplates = bean.getJiraTemplates();
        Set<TemplateSetMappingBean> nonJiraTemplates = bean.getNonJiraTemplates();
        Set<TemplateSetMappingBean> jsdTemplates = bean.getJsdTemplates();

        // Create an entry for each standard event, using the requested template set or -1 if none was requested.
        KeyValueBean[] e = JEMHTemplates.ISSUE_EVENTS;

        // Reads ISSUE_EVENTS by index up to the maximum, so that array must have at least
        // MAXIMUM_STANDARD_EVENT_TYPE entries with numeric ids; a non-numeric id makes parseInt
        // throw NumberFormatException.
        for (int i = 0; i < JEMHTemplates.MAXIMUM_STANDARD_EVENT_TYPE; i++)
        {
            int eventId = Integer.parseInt(e[i].getId());

            // See if a template for this type of notification has been explicitly requested.
            int jiraTemplateId = getTemplateSetIdForIssueEvent(jiraTemplates, eventId);
            int nonJiraTemplateId = getTemplateSetIdForIssueEvent(nonJiraTemplates, eventId);
            int jsdTemplateId = getTemplateSetIdForIssueEvent(jsdTemplates, eventId);

            JEMHLsnJiraProjTemplMapping jiraListenerTemplateMapping = fAos.createJiraListenerProjectTemplateMapping();
            jiraListenerTemplateMapping.setJEMHListenerProjMap(projectMapping);
            jiraListenerTemplateMapping.setCreated(now);
            jiraListenerTemplateMapping.setCreatedBy("admin");
            jiraListenerTemplateMapping.setEventId(eventId);
            // Each row is linked to the mapping, stamped with the shared timestamp and the fixed
            // creator "admin", then saved immediately.
            jiraListenerTemplateMapping.setTemplateSetId(jiraTemplateId);
            jiraListenerTemplateMapping.save();

            JEMHLsnNonJiraProjTemplMapping nonJiraListenerTemplateMapping = fAos.createNonJiraListenerProjectTemplateMapping();
            nonJiraListenerTemplateMapping.setJEMHListenerProjMap(projectMapping);
            nonJiraListenerTemplateMapping.setCreated(now);
            nonJiraListenerTemplateMapping.setCreatedBy("admin");
            nonJiraListenerTemplateMapping.setEventId(eventId);
            nonJiraListenerTemplateMapping.setTemplateSetId(nonJiraTemplateId);
            nonJiraListenerTemplateMapping.save();

            JEMHLsnJsdProjTemplMapping jsdListenerTemplateMapping = fAos.createJsdListenerProjectTemplateMapping();
            jsdListenerTemplateMapping.setJEMHListenerProjMap(projectMapping);
            jsdListenerTemplateMapping.setCreated(now);
            jsdListenerTemplateMapping.setCreatedBy("admin");
            jsdListenerTemplateMapping.setEventId(eventId);
            jsdListenerTemplateMapping.setTemplateSetId(jsdTemplateId);
            jsdListenerTemplateMapping.save();
        }

        // Explicitly add the remaining (custom event) templates
        for (TemplateSetMappingBean templateMapping : jiraTemplates)
        {
            Integer eventId = templateMapping.getEventId();
            Integer jiraTemplateId = templateMapping.getTemplateSetId();
            // getEventId is unboxed for the comparison, so a bean with a null event id throws
            // NullPointerException at this point.
            if (eventId > JEMHTemplates.MAXIMUM_STANDARD_EVENT_TYPE)
            {
                // In the Jira loop a custom-event bean with a null template set id is skipped; the
                // non-Jira and JSD loops below pass the value on without this check.
                if (jiraTemplateId != null)
                {
                    JEMHLsnJiraProjTemplMapping jiraListenerTemplateMapping = fAos.createJiraListenerProjectTemplateMapping();
                    jiraListenerTemplateMapping.setJEMHListenerProjMap(projectMapping);
                    jiraListenerTemplateMapping.setCreated(now);
                    jiraListenerTemplateMapping.setCreatedBy("admin");
                    jiraListenerTemplateMapping.setEventId(eventId);
                    jiraListenerTemplateMapping.setTemplateSetId(jiraTemplateId);
                    jiraListenerTemplateMapping.save();
                }
            }
        }

        for (TemplateSetMappingBean templateMapping : nonJiraTemplates)
        {
            Integer eventId = templateMapping.getEventId();
            Integer nonJiraTemplateId = templateMapping.getTemplateSetId();
            if (eventId > JEMHTemplates.MAXIMUM_STANDARD_EVENT_TYPE)
            {
                JEMHLsnNonJiraProjTemplMapping nonJiraListenerTemplateMapping = fAos.createNonJiraListenerProjectTemplateMapping();
                nonJiraListenerTemplateMapping.setJEMHListenerProjMap(projectMapping);
                nonJiraListenerTemplateMapping.setCreated(now);
                nonJiraListenerTemplateMapping.setCreatedBy("admin");
                nonJiraListenerTemplateMapping.setEventId(eventId);
                nonJiraListenerTemplateMapping.setTemplateSetId(nonJiraTemplateId);
                nonJiraListenerTemplateMapping.save();
            }
        }

        for (TemplateSetMappingBean templateMapping : jsdTemplates)
        {
            Integer eventId = templateMapping.getEventId();
            Integer jsdTemplateId = templateMapping.getTemplateSetId();
            if (eventId > JEMHTemplates.MAXIMUM_STANDARD_EVENT_TYPE)
            {
                JEMHLsnJsdProjTemplMapping jsdListenerTemplateMapping = fAos.createJsdListenerProjectTemplateMapping();
                jsdListenerTemplateMapping.setJEMHListenerProjMap(projectMapping);
                jsdListenerTemplateMapping.setCreated(now);
                jsdListenerTemplateMapping.setCreatedBy("admin");
                jsdListenerTemplateMapping.setEventId(eventId);
                jsdListenerTemplateMapping.setTemplateSetId(jsdTemplateId);
                jsdListenerTemplateMapping.save();
            }
        }
    }

    /**
     * Copies the template mappings of the project mapping into the bean.
     */
    public void populateBeanTemplates(JEMHLsnProjMapping projectMapping,
            NotificationProjectMappingBean bean)
    {
        // The three arrays are each null-checked separately, so a mapping with no rows of one kind
        // still contributes the rows it has of the other kinds; each bean also keeps the row ID.
        JEMHLsnNonJiraProjTemplMapping[] nonJiraTemplates = projectMapping.getNonJiraTemplateMappings();
        if (nonJiraTemplates != null)
        {
            for (JEMHLsnNonJiraProjTemplMapping aTemplate : nonJiraTemplates)
            {
                TemplateSetMappingBean templateSetBean = new TemplateSetMappingBean(aTemplate.getEventId(), aTemplate.getTemplateSetId());
                templateSetBean.setId(aTemplate.getID());
                bean.addNonJiraTemplates(templateSetBean);
            }
        }

        JEMHLsnJiraProjTemplMapping[] jiraTemplates = projectMapping.getJiraTemplateMappings();
        if (jiraTemplates != null)
        {
            for (JEMHLsnJiraProjTemplMapping aTemplate : jiraTemplates)
            {
                TemplateSetMappingBean templateSetBean = new TemplateSetMappingBean(aTemplate.getEventId(), aTemplate.getTemplateSetId());
                templateSetBean.setId(aTemplate.getID());
                bean.addJiraTemplates(templateSetBean);
            }
        }

        JEMHLsnJsdProjTemplMapping[] jsdTemplates = projectMapping.getJsdTemplateMappings();
        if (jsdTemplates != null)
        {
            for (JEMHLsnJsdProjTemplMapping aTemplate : jsdTemplates)
            {
                TemplateSetMappingBean templateSetBean = new TemplateSetMappingBean(aTemplate.getEventId(), aTemplate.getTemplateSetId());
                templateSetBean.setId(aTemplate.getID());
                bean.addJsdTemplates(templateSetBean);
            }
        }
    }

    @Override
    public void updateProjectMapping(NotificationProjectMappingBean forUpdate)
    {
        // The bean's id must name an existing mapping; the entity returned here is dereferenced
        // right away without a null check.
        JEMHLsnProjMapping projectMappingEntity = fAos.getListenerProjectMapping(forUpdate.getId());
        projectMappingEntity.setNonJiraEventSelectorScript(forUpdate.getNonJiraEventSelectorScript());
        projectMappingEntity.setJiraEventSelectorScript(forUpdate.getJiraEventSelectorScript());

        projectMappingEntity.setCustomerTemplates(forUpdate.isCustomerTemplates());
        projectMappingEntity.setFilterMentionedUsers( forUpdate.isFilterMentionedUsers());
        projectMappingEntity.setJiraFilterAttLinks(forUpdate.isJiraFilterAttLinks());
        projectMappingEntity.setNonJiraFilterAttLinks(forUpdate.isNonJiraFilterAttLinks());
        projectMappingEntity.setFilterSender(forUpdate.isFilterSender());
        projectMappingEntity.setNonJiraTreatEvWithCmntAs(forUpdate.getNonJiraTreatEventWithCommentsAs());

        // Note that when the notify-me field is set to null a reasonable default is assigned.
        if (forUpdate.getNotifyMeCondition() == null)
        {
            projectMappingEntity.setNotifyMeCondition(IJEMHDataTypes.NotifyMeConditions.userPreference.name());
        }
        else
        {
            // Validate assertion on data.
            IJEMHDataTypes.NotifyMeConditions condition = IJEMHDataTypes.NotifyMeConditions.valueOf(forUpdate.getNotifyMeCondition());
            projectMappingEntity.setNotifyMeCondition(condition.name());

            // Notify-me events are written only for the forSelectedEvents condition with a
            // non-null list; in every other case the previously stored event list stays on the
            // entity.
            if (condition == IJEMHDataTypes.NotifyMeConditions.forSelectedEvents && forUpdate.getNotifyMeEvents() != null)
            {
                projectMappingEntity.setNotifyMeEvents(forUpdate.getNotifyMeEvents());
            }
        }

        projectMappingEntity.setUseJsdParticipants(forUpdate.isUseJsdRequestParticipants());
        projectMappingEntity.setUseJsdOrganizations(forUpdate.isUseJsdOrganizations());

        // The non-Jira email format is stored by its enum name, so the bean must carry a non-null
        // format.
        projectMappingEntity.setFormat(forUpdate.getNonJiraEmailFormat().name());

        // All existing template rows of the three kinds are deleted through fAos one at a time,
        // and applyTemplateChanges then rebuilds them from the bean. The update therefore replaces
        // the whole set of template rows instead of merging with it. The bean's three template
        // sets must be non-null for that rebuild.
        JEMHLsnNonJiraProjTemplMapping[] entityNonJiraTemplates = projectMappingEntity.getNonJiraTemplateMappings();
        for (JEMHLsnNonJiraProjTemplMapping entityNonJiraTemplate : entityNonJiraTemplates)
        {
            fAos.delete(entityNonJiraTemplate);
        }

        JEMHLsnJiraProjTemplMapping[] entityJiraTemplates = projectMappingEntity.getJiraTemplateMappings();
        for (JEMHLsnJiraProjTemplMapping entityJiraTemplate : entityJiraTemplates)
        {
            fAos.delete(entityJiraTemplate);
        }

        JEMHLsnJsdProjTemplMapping[] entityJsdTemplates = projectMappingEntity.getJsdTemplateMappings();
        for (JEMHLsnJsdProjTemplMapping entityJsdTemplate : entityJsdTemplates)
        {
            fAos.delete(entityJsdTemplate);
        }

        // A new timestamp is used, so the recreated rows carry the update time as their creation
        // time.
        applyTemplateChanges(projectMappingEntity, new Timestamp(System.currentTimeMillis()), forUpdate);
        // applyFieldChanges overwrites its fields unconditionally, while the settings below are
        // written only when the bean value is non-null, so a null there keeps the stored value.
        applyFieldChanges(projectMappingEntity, forUpdate);

        if (forUpdate.getGroupRestrictionCondition() != null)
        {
            // valueOf throws IllegalArgumentException for an unknown condition name; by this point
            // the old template rows have already been replaced.
            projectMappingEntity.setGroupRestrictionCond(JEMHLsnProjMapping.GroupRestrictionCondition.valueOf(forUpdate.getGroupRestrictionCondition()));
        }
        if (forUpdate.getGroupRestrictionName() != null)
        {
            projectMappingEntity.setGroupRestriction(forUpdate.getGroupRestrictionName());
        }

        if (forUpdate.getBccNonJiraAddressees() != null)
        {
            projectMappingEntity.setBccNonJiraAddressees(forUpdate.getBccNonJiraAddressees());
        }
        if (forUpdate.getBccJiraAddressees() != null)
        {
            projectMappingEntity.setBccJiraAddressees(forUpdate.getBccJiraAddressees());
        }

        if (forUpdate.getNonJiraFromAddress() != null)
        {
            projectMappingEntity.setNonJiraFromAddress(forUpdate.getNonJiraFromAddress());
        }
        if (forUpdate.getJiraFromAddress() != null)
        {
            projectMappingEntity.setJiraFromAddress(forUpdate.getJiraFromAddress());
        }

        if (forUpdate.getNonJiraReplyToAddress() != null)
        {
            projectMappingEntity.setNonJiraReplyToAddress(forUpdate.getNonJiraReplyToAddress());
        }
        if (forUpdate.getJiraReplyToAddress() != null)
        {
            projectMappingEntity.setJiraReplyToAddress(forUpdate.getJiraReplyToAddress());
        }

        if (forUpdate.getNonJiraUserCF() != null)
        {
            projectMappingEntity.setNonJiraUserCF(forUpdate.getNonJiraUserCF());
        }

        // One save persists every field change made above; the template rows were saved
        // individually as they were written.
        projectMappingEntity.save();
    }

    @Override
    public long createCustomEvent(String eventName,
            String description, long templateId) throws GenericEntityException
    {
        // Works by name: when an event with this name exists, its id is returned and neither the
        // event nor the default scheme is touched, so repeated calls return the same id.
        EventType existing = findIssueEventByName(eventName);
        if (existing == null)
        {
            // If this is the first run, this may not exist.
            EventType createCustomEvent = new EventType(eventName, description, templateId);
            fEventTypeManager.addEventType(createCustomEvent);
            // The event is looked up again by name to obtain the id assigned when it was added; if
            // it cannot be found, IllegalStateException is thrown.
            existing = findIssueEventByName(eventName);

            if (existing == null)
            {
                throw new IllegalStateException("Newly created custom event not found");
            }

            // Set up the recipients of the notifications in the default notification scheme.
            Scheme defaultScheme = fNotificationSchemeManager.getDefaultSchemeObject();
            // Registers reporter, watchers and assignee as recipients of the new event in the
            // default notification scheme; createEntity skips any of them that is already present.
            createEntity(existing.getId(), "Current_Reporter", defaultScheme);
            createEntity(existing.getId(), "All_Watchers", defaultScheme);
            createEntity(existing.getId(), "Current_Assignee", defaultScheme);
        }

        // The Long id is unboxed to the long return value.
        return existing.getId();
    }

    @Override
    /**
     * Deletes the issue event with the given name, failing if no such event exists.
     */
    public void deleteCustomEventByName(String eventName) throws GenericEntityException
    {
        // Matching uses findIssueEventByName, so only the first event with exactly this name is
        // deleted.
        EventType existing = findIssueEventByName(eventName);
        if (existing != null)
        {
            fEventTypeManager.deleteEventType(existing.getId());
        }
        else
        {
            throw new IllegalStateException("No event with the name " + eventName + " was found");
        }
    }

    /**
     * Loops through all of the existing events to see if the given event name has already been created.
     *
     * @param issueEventName name of the issue event to look for
     * @return custom Issue event, if it exists, null if it doesn't exist
     */
    @Override
    public EventType findIssueEventByName(String issueEventName)
    {
        EventType customEvent = null;
        // The comparison is exact and case-sensitive; a null issueEventName matches nothing and
        // yields null, while an event type with a null name would throw here.
        for (EventType type : fEventTypeManager.getEventTypes())
        {
            if (type.getName().equals(issueEventName))
            {
                customEvent = type;
                break;
            }
        }
        return customEvent;
    }

    /**
     * The second argument is a notification type string such as "Current_Reporter", not an event
     * name; the entity is created only when hasEntities reports no matching row for that event and
     * type, which prevents duplicates.
     */
    private void createEntity(Long eventTypeId, String eventName, Scheme scheme) throws GenericEntityException
    {
        SchemeEntity schemeEntity = new SchemeEntity(eventName, eventTypeId);
        GenericValue schemeGc = fNotificationSchemeManager.getScheme(scheme.getId());
        if (!fNotificationSchemeManager.hasEntities(schemeGc, eventTypeId, eventName, null, null))
        {
            fNotificationSchemeManager.createSchemeEntity(schemeGc, schemeEntity);
        }
    }

    @Override
    public DirectiveSetBean createDirectiveSetEntry(boolean enabled, String name,
            String description, String toAddress, String directivesCRLF)
    {
        DirectiveSetBean bean = null;
        // The caller's user is saved first so that the finally block can restore it whatever
        // happens.
        final ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        try
        {
            // The directive set is created while the logged-in user is switched to the user named
            // "admin"; the finally block puts the original user back even if creation throws.
            ComponentAccessor.getJiraAuthenticationContext()
                .setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));

            JEMHDirectiveSetEntity entity = fAos.createDirectiveSet(name, description, directivesCRLF, toAddress);
            // Status is set and saved again only for enabled sets; a disabled set keeps whatever
            // status createDirectiveSet stored.
            if (enabled)
            {
                entity.setStatus(IJEMHDataTypes.DIRECTIVE_SET_STATUS.enabled.name());
                entity.save();
            }

            bean = new DirectiveSetBean(enabled, name, description, toAddress, directivesCRLF);
            bean.setId(entity.getID());
        }
        finally
        {
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(callerUser);
        }

        // Exceptions propagate out of the try block, so a normal return always carries a non-null
        // bean with the new entity's ID.
        return bean;
    }

    @Override
    public DirectiveSetBean[] getAllDirectiveSets()
    {
        JEMHDirectiveSetEntity[] all = fAos.getAllDirectiveSets();
        DirectiveSetBean[] beans = new DirectiveSetBean[all.length];

        for (int i = 0; i < all.length; i++)
        {
            JEMHDirectiveSetEntity e = all[i];
            // valueOf throws IllegalArgumentException for a status name that is not a
            // DIRECTIVE_SET_STATUS constant; any valid status other than enabled maps to false.
            boolean enabled = IJEMHDataTypes.DIRECTIVE_SET_STATUS.valueOf(e.getStatus()) ==
                IJEMHDataTypes.DIRECTIVE_SET_STATUS.enabled;

            // The result array has the same length and order as the entities returned by fAos, and
            // an empty result gives an empty array.
            beans[i] = new DirectiveSetBean(enabled, e.getName(),
                e.getDescription(), e.getToAddress(), e.getDirectives());
            beans[i].setId(all[i].getID());
        }

        return beans;
    }

    @Override
    public int getDirectiveSetLinkCount()
    {
        // Counts links by loading all of them and taking the array length.
        return fAos.getAllDirectiveSetLinks().length;
    }

    /**
     * Removes all of the directive sets.
     */
    @Override
    public void removeAllDirectiveSets()
    {
        fAos.deleteAllDirectiveSets();
    }

    /**
     * Removes all of the links between emails and directive sets.
     */
    @Override
    public void removeAllDirectiveSetLinks()
    {
        fAos.deleteAllDirectiveSetLinks();
    }

    @Override
    public long getProcessedEventCount()
    {
        // Delegates to the event processor's own counter; nothing is stored by this class.
        return fEventProcessor.getProcessedEventCount();
    }

    @Override
    public void setBackgroundProcessingEnabled(boolean enabled)
    {
        JEMHLsnConfigEntity config = fAos.getListenerConfiguration();
        // Background processing is stored as the queueing flag on the shared listener
        // configuration, which isBackgroundProcessingEnabled reads back.
        config.setQueueingEnabled(enabled);
        config.save();
    }

    @Override
    public boolean isBackgroundProcessingEnabled()
    {
        JEMHLsnConfigEntity config = fAos.getListenerConfiguration();
        return config.isQueueingEnabled();
    }

    @Override
    public void deleteAllEventListenerEntries()
    {
        fAos.deleteAllEventListenerProjectMappings();
    }

    @Override
    public String getStatusNotificationContextUser()
    {
        String ret = null;
        JEMHStatusNotificationEntity statusNotificationConfig = fAos.getStatusNotificationConfig();
        // Returns null when no status notification configuration exists.
        if (statusNotificationConfig != null)
        {
            ret = statusNotificationConfig.getContextUser();
        }
        return ret;
    }

    @Override
    public void updateCustomTemplateSet(Map<Integer, Integer> jiraTemplates,
            Map<Integer, Integer> jsdTemplates,
            Map<Integer, Integer> nonJiraTemplates,
            int templateSetId)
    {
        // Create template mappings for each of the standard events
        KeyValueBean[] e = JEMHTemplates.ISSUE_EVENTS;

        for (int i = 0; i < JEMHTemplates.MAXIMUM_STANDARD_EVENT_TYPE; i++)
        {
            int eventId = Integer.parseInt(e[i].getId());
            Integer issueEventId = jiraTemplates.get(eventId);

            JEMHLsnJiraProjTemplMapping jiraListenerTemplateMapping = fAos.createJiraListenerProjectTemplateMapping();
            jiraListenerTemplateMapping.setEventId(issueEventId);
            jiraListenerTemplateMapping.setTemplateSetId(templateSetId);
            jiraListenerTemplateMapping.save();
        }

        for (int i = 0; i < JEMHTemplates.MAXIMUM_STANDARD_EVENT_TYPE; i++)
        {
            int eventId = Integer.parseInt(e[i].getId());
            Integer issueEventId = nonJiraTemplates.get(eventId);

            JEMHLsnNonJiraProjTemplMapping nonJiraListenerTemplateMapping = fAos.createNonJiraListenerProjectTemplateMapping();
            nonJiraListenerTemplateMapping.setEventId(issueEventId);
            nonJiraListenerTemplateMapping.setTemplateSetId(templateSetId);
            nonJiraListenerTemplateMapping.save();
        }

        if (jsdTemplates != null)
        {
            for (int i = 0; i < JEMHTemplates.MAXIMUM_STANDARD_EVENT_TYPE; i++)
            {
                int eventId = Integer.parseInt(e[i].getId());
                Integer issueEventId = jsdTemplates.get(eventId);

                JEMHLsnJsdProjTemplMapping jsdListenerTemplateMapping = fAos.createJsdListenerProjectTemplateMapping();
                jsdListenerTemplateMapping.setEventId(issueEventId);
                jsdListenerTemplateMapping.setTemplateSetId(templateSetId);
                jsdListenerTemplateMapping.save();
            }
        }
    }

    @Override
    public String getStatusNotificationPriviligedUser()
    {
        String ret = null;
        JEMHLsnConfigEntity notifConfig = fAos.getListenerConfiguration();
        // Unlike most getters in this class, this one tolerates a missing listener configuration
        // and returns null.
        if (notifConfig != null)
        {
            ret = notifConfig.getPrivilegedUser();
        }
        return ret;
    }

    @Override
    public void setStatusNotificationPrivilegedUser(String userKey)
    {
        JEMHLsnConfigEntity listenerConfiguration = fAos.getListenerConfiguration();
        // A null userKey is ignored, so this method cannot clear a privileged user that has
        // already been stored.
        if (listenerConfiguration != null && userKey != null)
        {
            listenerConfiguration.setPrivilegedUser(userKey);
            listenerConfiguration.save();
        }
    }

    @Override
    public void setInjectImgDim(Boolean isEnabled)
    {
        JEMHLsnConfigEntity config = fAos.getListenerConfiguration();
        // The Boolean is handed to the entity setter as given.
        config.setInjectImgDim(isEnabled);
        config.save();
    }

    @Override
    public boolean isInjectImgDim()
    {
        return fAos.getListenerConfiguration().isInjectImgDim();
    }

    @Override
    public boolean isWebhooksEnabled()
    {
        return fAos.getListenerConfiguration().isWebhooksEnabled();
    }

    @Override
    public void setWebhooksEnabled(boolean isWebhooksEnabled)
    {
        JEMHLsnConfigEntity config = fAos.getListenerConfiguration();
        config.setWebhooksEnabled(isWebhooksEnabled);
        config.save();
    }

    @Override
    public String getWebhookUris()
    {
        return fAos.getListenerConfiguration().getWebhookUris();
    }

    @Override
    public void setWebhookUris(String webhookUris)
    {
        JEMHLsnConfigEntity config = fAos.getListenerConfiguration();
        config.setWebhookUris(webhookUris);
        config.save();
    }

    @Override
    public IJEMHInboundMailProcessingWebhook getWebhookResult()
    {
        InboundMailProcessingWebhookBean result = null;

        if (isWebhooksEnabled())
        {
            // getWebhookUris is dereferenced, so whenever webhooks are enabled the stored URI
            // string must be non-null.
            if (!getWebhookUris().isEmpty())
            {
                // Returns null unless webhooks are enabled and at least one URI is configured;
                // otherwise the bean comes from the webhook service's static accessor.
                result = EmailProcessingWebhookService.getInboundMailProcessingWebhookBean();
            }
        }

        return result;
    }

    @Override
    public NotificationHistoryIssueTabBean[] getIssueTabNotificationHistoryBeans(Issue issue)
    {
        JEMHNotificationHistoryEntity[] nhEntities = fAos.getNotificationHistory(issue, true);
        return getDataAsBeans(nhEntities);
    }

    private NotificationHistoryIssueTabBean[] getDataAsBeans(JEMHNotificationHistoryEntity[] data)
    {
        // Output keeps the input order and length, so an issue with no history yields an empty
        // array.
        NotificationHistoryIssueTabBean[] beanData = new NotificationHistoryIssueTabBean[data.length];
        for (int x = 0; x < data.length; x++)
        {
            beanData[x] = createBeanVersion(data[x]);
        }

        return beanData;
    }

    private NotificationHistoryIssueTabBean createBeanVersion(JEMHNotificationHistoryEntity entity)
    {
        NotificationHistoryIssueTabBean notificationHistoryIssueTabBean = new NotificationHistoryIssueTabBean();
        notificationHistoryIssueTabBean.setID(entity.getID());
        notificationHistoryIssueTabBean.setSubject(entity.getSubject());
        notificationHistoryIssueTabBean.setJiraAddresseeUsers(entity.getJiraAddresseeUsers());
        notificationHistoryIssueTabBean.setNonJiraAddressees(entity.getNonJiraAddressees());
        notificationHistoryIssueTabBean.setDate(entity.getDate());
        notificationHistoryIssueTabBean.setIssueKey(entity.getIssueKey());
        notificationHistoryIssueTabBean.setProject(entity.getProject());
        notificationHistoryIssueTabBean.setComment(entity.getComment());
        notificationHistoryIssueTabBean.setEvent(entity.getEvent());
        // Direction and transport type are stored in the bean as enum names, so both must be
        // non-null on the entity.
        notificationHistoryIssueTabBean.setDirection(entity.getDirection().name());
        notificationHistoryIssueTabBean.setTransportType(entity.getTransportType().name());
        notificationHistoryIssueTabBean.setAudit(entity.getAudit());
        notificationHistoryIssueTabBean.setFrom(entity.getFrom());
        notificationHistoryIssueTabBean.setAssignee(entity.getAssignee());
        notificationHistoryIssueTabBean.setEventInitiator(entity.getEventInitiator());
        return notificationHistoryIssueTabBean;
    }
}
