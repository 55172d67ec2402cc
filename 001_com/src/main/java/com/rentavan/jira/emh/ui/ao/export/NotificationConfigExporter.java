/*
 * Converts stored notification configuration entities into export beans by copying fields and
 * building nested beans. buildNotificationConfigurationBean copies the top-level settings, turns
 * each project mapping into a bean through buildNotificationProjectMappingBean, and adds a user
 * event bean tagged with the parent's id. Each project mapping bean also gets sets of template
 * mapping beans for three kinds of mapping, plus transport beans that carry their own template
 * mapping sets. Apart from the static logger the class keeps no state, so its methods can be
 * called in any order and each call builds new beans.
 */
package com.rentavan.jira.emh.ui.ao.export;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.NotificationConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.NotificationProjectMappingBean;
import com.rentavan.jira.emh.api.export.beans.NotificationTransportConfigBean;
import com.rentavan.jira.emh.api.export.beans.NotificationTransportMappingBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetMappingBean;
import com.rentavan.jira.emh.api.export.beans.UserEventConfigBean;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnJsdProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnNonJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnTransportEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnTransportTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHUserEventConfigEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Has no instance fields, so one instance can be reused for any number of exports.
 */
public class NotificationConfigExporter
{

  // logger
  private static final Logger LOG = Logger.getLogger(NotificationConfigExporter.class);


  /**
   * Returns null when the entity is null. Otherwise it returns a new bean whose project mappings
   * stay unset, rather than an empty array, when the entity has none.
   */
  public NotificationConfigurationBean buildNotificationConfigurationBean(JEMHLsnConfigEntity entity)
  {
    NotificationConfigurationBean bean = null;

    if (entity != null)
    {
      LOG.debug("Building NotificationConfigurationBean from " + JEMHLsnConfigEntity.class.getName() + " [" + entity.getID() + "]");
      // build main configuration bean

      bean = new NotificationConfigurationBean();

      // The id has to be set here, before the user event step further down reads bean.getId() as
      // the parent id. If it were set later, the child bean would get the bean's default id
      // instead.
      bean.setId(entity.getID());

      bean.setPrivilegedUser(entity.getPrivilegedUser());

      bean.setListenerEnabled(entity.isListenerEnabled());
      bean.setDisabledDomains(entity.getDisabledDomains());
      bean.setNonJiraUserCF(entity.getNonJiraUserCF());
      bean.setJiraNotifyEntityMax(entity.getJiraNotifyEntityMax());
      bean.setEntityMaxAction(entity.getEntityMaxAction());
      bean.setMultipartType(entity.getMultipartType());
      bean.setInjectImgDim(entity.isInjectImgDim());
      bean.setEntityMaxAdhocTmpl(entity.getEntityMaxAdhocTmpl());

      // A null or zero-length mapping array is skipped, so the exported bean has no project
      // mappings at all. With two mappings the array holds two beans in the entity's order. Any
      // null element would become a null entry, because this loop does not filter nulls.
      if (entity.getProjectMappings() != null && entity.getProjectMappings().length > 0)
      {
        List<NotificationProjectMappingBean> mappingBeans = new ArrayList<NotificationProjectMappingBean>();
        for (JEMHLsnProjMapping mapping : entity.getProjectMappings())
        {
          mappingBeans.add(buildNotificationProjectMappingBean(mapping));
        }
        // The array is sized to the list, so toArray fills this array instead of allocating
        // another one.
        NotificationProjectMappingBean[] mappingArray = new NotificationProjectMappingBean[mappingBeans.size()];
        bean.setProjectMappings(mappingBeans.toArray(mappingArray));
      }

      // When the entity has no user event config, the builder returns null and the bean stores
      // null.
      bean.setUserEventConfig(buildUserEventConfigBean(entity.getUserEventConfig(), bean.getId()));

      bean.setQueueingEnabled(entity.isQueueingEnabled());
      bean.setWebhooksEnabled(entity.isWebhooksEnabled());
      bean.setWebhookUris(entity.getWebhookUris());

    }
    // Null only when the input entity was null.
    return bean;
  }

  /**
   * Builds a NotificationProjectMappingBean from a JEMHLsnProjMapping.
   *
   * @param entity A JEMHLsnProjMapping.
   * @return NotificationProjectMappingBean or <code>null</code> if source is null.
   */
  public NotificationProjectMappingBean buildNotificationProjectMappingBean(JEMHLsnProjMapping entity)
  {
    NotificationProjectMappingBean bean = null;

    if (entity != null)
    {
      LOG.debug("Building NotificationProjectMappingBean from " + JEMHLsnProjMapping.class.getName() + " [" + entity.getID() + "]");
      // Build main project mapping config bean
      bean = new NotificationProjectMappingBean();

      bean.setId(entity.getID());

      bean.setProjectKeys(entity.getProjectKeys());
      bean.setBlacklistProjectKeys(entity.getBlacklistProjectKeys());
      bean.setNonJiraUserCF(entity.getNonJiraUserCF());
      // A stored format string must exactly match an EmailFormatTypes constant name, or valueOf
      // throws IllegalArgumentException. A null format falls back to text.
      bean.setNonJiraEmailFormat(entity.getFormat() != null ? IJEMHDataTypes.EmailFormatTypes.valueOf(entity.getFormat()) : IJEMHDataTypes.EmailFormatTypes.text);
      bean.setAssertSecurity(entity.getAssertSecurity());
      // A missing condition is exported as the name string of userPreference, so the bean always
      // holds a non-null condition name.
      bean.setNotifyMeCondition(entity.getNotifyMeCondition() != null ? entity.getNotifyMeCondition() : IJEMHDataTypes.NotifyMeConditions.userPreference.name());
      bean.setNotifyMeEvents(entity.getNotifyMeEvents());
      bean.setNotificationSchemeId(entity.getNotificationSchemeId());
      bean.setStoreHistory(entity.isStoreHistory());
      bean.setGroupRestrictionName(entity.getGroupRestriction());
      // The condition is copied only when present and is exported as its enum constant name.
      // Otherwise the bean keeps whatever default it has.
      if (entity.getGroupRestrictionCond() != null)
      {
        bean.setGroupRestrictionCondition(entity.getGroupRestrictionCond().name());
      }
      bean.setIncludeAttachments(entity.isIncludeAttachments());
      bean.setAttachInlinedImages(entity.isAttachInlinedImages());
      bean.setInlineImages(entity.isInlineImageAttachments());
      bean.setIncludedAttachmentMaxSize(entity.getInclAttMaxSize());
      bean.setIncludedAttachmentMaxTotalSize(entity.getInclAttMaxTotalSize());
      bean.setJiraExcludeSubjectPrefix(entity.isJiraExcSubPref());
      bean.setNonJiraExcludeSubjectPrefix(entity.isNonJiraExcSubPref());
      bean.setFilterSender(entity.isFilterSender());
      bean.setBccNonJiraAddressees(entity.getBccNonJiraAddressees());
      bean.setBccJiraAddressees(entity.getBccJiraAddressees());

      // set non JIRA templates
      if (entity.getNonJiraTemplateMappings() != null && entity.getNonJiraTemplateMappings().length > 0)
      {
        // Null template entries are skipped. Because a HashSet is used, the export keeps no order,
        // and whether two mappings collapse into one depends on how TemplateSetMappingBean defines
        // equality.
        Set<TemplateSetMappingBean> templateMappings = new HashSet<TemplateSetMappingBean>();
        for (JEMHLsnNonJiraProjTemplMapping mapping : entity.getNonJiraTemplateMappings())
        {
          if (mapping != null)
          {
            templateMappings.add(buildProjectNotificationTemplateMappingBean(mapping.getID(), mapping.getTemplateSetId(), mapping.getEventId()));
          }
        }
        bean.setNonJiraTemplates(templateMappings);
      }

      // set JIRA templates
      if (entity.getJiraTemplateMappings() != null && entity.getJiraTemplateMappings().length > 0)
      {
        // Built the same way as the non-JIRA set above: null entries skipped, no order kept.
        Set<TemplateSetMappingBean> templateMappings = new HashSet<TemplateSetMappingBean>();
        for (JEMHLsnJiraProjTemplMapping mapping : entity.getJiraTemplateMappings())
        {
          if (mapping != null)
          {
            templateMappings.add(buildProjectNotificationTemplateMappingBean(mapping.getID(), mapping.getTemplateSetId(), mapping.getEventId()));
          }
        }
        bean.setJiraTemplates(templateMappings);
      }

      // set JSD templates
      if (entity.getJsdTemplateMappings() != null && entity.getJsdTemplateMappings().length > 0)
      {
        // Built the same way again. Each of the three template kinds goes into its own setter, so
        // they never mix.
        Set<TemplateSetMappingBean> templateMappings = new HashSet<TemplateSetMappingBean>();
        for (JEMHLsnJsdProjTemplMapping mapping : entity.getJsdTemplateMappings())
        {
          if (mapping != null)
          {
            templateMappings.add(buildProjectNotificationTemplateMappingBean(mapping.getID(), mapping.getTemplateSetId(), mapping.getEventId()));
          }
        }
        bean.setJsdTemplates(templateMappings);
      }

      // set Transports
      if (entity.getTransports() != null && entity.getTransports().length > 0)
      {
        // Unlike the template loops, this one does not skip null transports.
        // buildTransportConfigBean returns null for them, so the set can hold a single null.
        Set<NotificationTransportConfigBean> transports = new HashSet<NotificationTransportConfigBean>();
        for (JEMHLsnTransportEntity transport : entity.getTransports())
        {
          transports.add(buildTransportConfigBean(transport));
        }
        bean.setTransports(transports);
      }

      // The remaining sender, reply-to, header, script, comment and theme settings are copied
      // unchanged, with no defaults, so nulls in the entity stay null in the export.
      bean.setNonJiraFromAddressCustomField(entity.getNonJiraFromAddrCf());
      bean.setNonJiraFromAddress(entity.getNonJiraFromAddress());
      bean.setNonJiraSysFromPers(entity.isNonJiraSysFromPers());
      bean.setNonJiraStaticFromPersonal(entity.getNonJiraFromPersonal());
      bean.setNonJiraPersCustomField(entity.getNonJiraFromPerCf());
      bean.setNonJiraReplyToAddressCF(entity.getNonJiraReplyToAddrCf());
      bean.setNonJiraReplyToAddress(entity.getNonJiraReplyToAddress());
      bean.setNonJiraReplyToPersonalCF(entity.getNonJiraReplyToPerCf());
      bean.setNonJiraReplyToPersonal(entity.getNonJiraReplyToPersonal());
      bean.setJiraReplyToAddressCF(entity.getJiraReplyToAddrCf());
      bean.setJiraReplyToAddress(entity.getJiraReplyToAddress());
      bean.setJiraReplyToPersonalCF(entity.getJiraReplyToPerCf());
      bean.setJiraReplyToPersonal(entity.getJiraReplyToPersonal());
      bean.setJiraFromAddressCustomField(entity.getJiraFromAddrCf());
      bean.setJiraFromAddress(entity.getJiraFromAddress());
      bean.setJiraFromPersCustomField(entity.getJiraFromPerCf());
      bean.setJiraSysFromPers(entity.isJiraSysFromPers());
      bean.setJiraStaticFromPersonal(entity.getJiraFromPersonal());
      bean.setRequireBrowseIssue(entity.isRequireBrowseIssue());
      bean.setJiraIncludedHeaders(entity.getJiraIncludedHeaders());
      bean.setNonJiraIncludedHeaders(entity.getNonJiraIncludedHeaders());
      bean.setNonJiraEventSelectorScript(entity.getNonJiraEventSelectorScript());
      bean.setJiraEventSelectorScript(entity.getJiraEventSelectorScript());
      bean.setJiraTreatEventWithCommentsAs(entity.getJiraTreatEvWithCommentsAs());
      bean.setNonJiraTreatEventWithCommentsAs(entity.getNonJiraTreatEvWithCmntAs());
      bean.setJiraRequireCommentToNotify(entity.isJiraReqCommentToNotify());
      bean.setNonJiraRequireCommentToNotify(entity.isNonJiraReqCommentToNotify());
      bean.setJiraRequireCommentEvents(entity.getJiraReqCommentEvents());
      bean.setNonJiraRequireCommentEvents(entity.getNonJiraReqCommentEvents());
      bean.setUseJsdRequestParticipants(entity.isUseJsdParticipants());
      bean.setUseJsdOrganizations(entity.isUseJsdOrganizations());
      bean.setNotifyJsdParticipantsNoComment(entity.isNotifyJsdPartsNoComment());
      bean.setFilterMentionedUsers(entity.isFilterMentionedUsers());
      bean.setCustomerTemplates(entity.isCustomerTemplates());
      bean.setJiraDefaultTheme(entity.getJiraDefaultTheme());
      bean.setNonJiraDefaultTheme(entity.getNonJiraDefaultTheme());
      bean.setJsdDefaultTheme(entity.getJsdDefaultTheme());
      bean.setJiraFilterAttLinks(entity.isJiraFilterAttLinks());
      bean.setNonJiraFilterAttLinks(entity.isNonJiraFilterAttLinks());
    }
    // Null only when the input entity was null.
    return bean;
  }

  /**
   * Builds a UserEventConfigBean from a JEMHUserEventConfigEntity.
   *
   * @param entity A JEMHUserEventConfigEntity.
   * @param parentConfigId The ID of the owning JEMHLsnConfigEntity.
   * @return A UserEventConfigBean.
   */
  private UserEventConfigBean buildUserEventConfigBean(JEMHUserEventConfigEntity entity, int parentConfigId)
  {
    UserEventConfigBean bean = null;

    if (entity != null)
    {
      LOG.debug("Building UserEventConfigBean from " + JEMHUserEventConfigEntity.class.getName() + " [" + entity.getID() + "]");
      bean = new UserEventConfigBean();

      bean.setUserEventConfigId(entity.getID());
      bean.setNotifyOnUserCreated(entity.getNotifyOnUserCreated());
      bean.setNotifyOnUserSignup(entity.getNotifyOnUserSignup());
      bean.setNotifyOnForgotUser(entity.getNotifyOnForgotUser());
      bean.setNotifyOnForgotPass(entity.getNotifyOnForgotPass());
      bean.setNotifyOnCantChangePass(entity.getNotifyOnCantChangePass());
      // The parent id comes from the caller rather than from this entity, which links the exported
      // child to the configuration that owns it.
      bean.setNotificationsConfigId(parentConfigId);
    }
    return bean;
  }

  /**
   * Builds a transport configuration bean for export.
   *
   * @param entity   The entity to export.
   *
   * @return NotificationTransportConfigBean containing the fields to export.
   */
  private NotificationTransportConfigBean buildTransportConfigBean(JEMHLsnTransportEntity entity)
  {
    NotificationTransportConfigBean bean = null;
    // A null transport yields null, and the caller adds that null to its set.
    if (entity != null)
    {
      LOG.debug("Building NotificationTransportConfigBean from " + JEMHLsnTransportEntity.class.getName() + " [" + entity.getID() + "]");
      bean = new NotificationTransportConfigBean();

      // The id takes the entity's own ID, and transportConfigId takes the transport config id.
      bean.setId(entity.getID());
      bean.setTransportKey(entity.getTransportKey());
      bean.setTransportConfigId(entity.getTransportConfigId());

      // Transports without template mappings leave the mapping set unset rather than empty.
      if (entity.getTransportTemplateMappings() != null && entity.getTransportTemplateMappings().length > 0)
      {
        Set<NotificationTransportMappingBean> mappings = new HashSet<NotificationTransportMappingBean>();

        for (JEMHLsnTransportTemplMapping mapping : entity.getTransportTemplateMappings())
        {
          // Nulls are filtered here, so the null check in buildNotificationTransportMappingBean is
          // never reached from this loop.
          if (mapping != null)
          {
            mappings.add(buildNotificationTransportMappingBean(mapping));
          }
        }
        bean.setTransportTemplateMappings(mappings);
      }
    }
    return bean;
  }

  /**
   * Builds a transport template mapping bean for export.
   *
   * @param entity The mapping entity to export.
   *
   * @return The NotificationTransportMappingBean containing fields to export.
   */
  private NotificationTransportMappingBean buildNotificationTransportMappingBean(JEMHLsnTransportTemplMapping entity)
  {
    // Copies only the three ids; the transport that owns the mapping is implied by where the bean
    // ends up in the export.
    NotificationTransportMappingBean bean = null;
    if (entity != null)
    {
      bean = new NotificationTransportMappingBean();

      bean.setId(entity.getID());
      bean.setTemplateSetId(entity.getTemplateSetId());
      bean.setEventId(entity.getEventId());
    }
    return bean;
  }

  /**
   * Builds a project notification template mapping bean for export.
   *
   * @param templateMappingId ID of the mapping specified.
   * @param templateSetId ID of the mapped template.
   * @param eventId ID of the mapped event.
   *
   * @return A TemplateSetMappingBean.
   */
  private TemplateSetMappingBean buildProjectNotificationTemplateMappingBean(int templateMappingId, int templateSetId, int eventId)
  {
    // Always returns a new bean, because it takes plain ints. Callers filter null mappings before
    // passing in their ids.
    TemplateSetMappingBean bean = new TemplateSetMappingBean();
    bean.setId(templateMappingId);
    bean.setTemplateSetId(templateSetId);
    bean.setEventId(eventId);
    return bean;
  }

}
