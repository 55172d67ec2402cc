/*
 * Exposes one constant, ordered list of the plugin's Active Objects entity classes for the GDPR
 * handling code. The list is built once when the class is initialised and is only read after that.
 * The class holds no other state.
 */
package com.rentavan.jira.emh.gdpr;

import com.google.common.collect.ImmutableList;
import com.rentavan.jira.emh.ui.ao.JEMHAliasEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditDomainMetaDataEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditMetaDataEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditProjectMetaDataEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditSummaryEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAutoLabelConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAutoLabelIgnoreEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAutoLabelSubstEntity;
import com.rentavan.jira.emh.ui.ao.JEMHBlacklistingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHCatchAddressEntity;
import com.rentavan.jira.emh.ui.ao.JEMHColonSuffixFPEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHCustomFieldDefaultEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetLinkEntity;
import com.rentavan.jira.emh.ui.ao.JEMHEnabledMsgFilterEntity;
import com.rentavan.jira.emh.ui.ao.JEMHEntity;
import com.rentavan.jira.emh.ui.ao.JEMHFeatureEnablementEntity;
import com.rentavan.jira.emh.ui.ao.JEMHFieldProcessorEntity;
import com.rentavan.jira.emh.ui.ao.JEMHHealthcheckEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnNonJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnTransportEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnTransportTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosPhraseSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosRelatedPhraseEntity;
import com.rentavan.jira.emh.ui.ao.JEMHPreProcTaskEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileAuditEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectBodyDelimiterRegexpEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectCfDefault;
import com.rentavan.jira.emh.ui.ao.JEMHProjectCleanupRegexpEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectDomainMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectEmailConfEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectGroupMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectKeywordMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectScriptMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHPropertyEntity;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpFieldMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHScriptFPEntity;
import com.rentavan.jira.emh.ui.ao.JEMHSenderAddressTrackerEntity;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHSupportEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateHistoryEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetProjectLink;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetSortOrderEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTransportItemEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUserEventConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUserSignupEntity;
import com.rentavan.jira.emh.ui.ao.JEMHWebFormConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHWebFormItemEntity;
import com.rentavan.jira.emh.ui.ao.JEMHWorkflowRuleEntity;

import java.util.List;

/**
 * Utility class that collects all classes that might hold user
 * data somehow, handled by module for gdpr requests
 *
 */
public class TrackedEntities {
  /**
   * Private so that the class is never instantiated and serves only as a holder for its static
   * list.
   */
  private TrackedEntities() {

  }

  /**
   * Guava's ImmutableList keeps the order given here, which follows the simple class names
   * alphabetically; keeping that order makes a missing entry easier to spot. The list rejects null
   * elements when it is built and throws UnsupportedOperationException on any add or remove, so
   * every reader sees the same fixed contents. The element type is bounded by JEMHEntity, so only
   * classes that extend it can be listed. An entity class is seen by code that iterates this list
   * only once it is added here.
   */
  public static final List<Class<? extends JEMHEntity>> ALL_CLASSES = ImmutableList.of(JEMHAliasEntity.class,
      JEMHAuditConfigEntity.class,
      JEMHAuditDomainMetaDataEntity.class,
      JEMHAuditEventEntity.class,
      JEMHAuditMetaDataEntity.class,
      JEMHAuditProjectMetaDataEntity.class,
      JEMHAuditSummaryEntity.class,
      JEMHAutoLabelConfigEntity.class,
      JEMHAutoLabelIgnoreEntity.class,
      JEMHAutoLabelSubstEntity.class,
      JEMHBlacklistingEntity.class,
      JEMHCatchAddressEntity.class,
      JEMHColonSuffixFPEntity.class,
      JEMHConfigEntity.class,
      JEMHCustomFieldDefaultEntity.class,
      JEMHDirectiveSetEntity.class,
      JEMHDirectiveSetLinkEntity.class,
      JEMHEnabledMsgFilterEntity.class,
      JEMHFeatureEnablementEntity.class,
      JEMHFieldProcessorEntity.class,
      JEMHHealthcheckEntity.class,
      JEMHLDAPConfigEntity.class,
      JEMHLsnConfigEntity.class,
      JEMHLsnJiraProjTemplMapping.class,
      JEMHLsnNonJiraProjTemplMapping.class,
      JEMHLsnProjMapping.class,
      JEMHLsnTransportEntity.class,
      JEMHLsnTransportTemplMapping.class,
      JEMHNagiosConfigurationEntity.class,
      JEMHNagiosPhraseSetEntity.class,
      JEMHNagiosRelatedPhraseEntity.class,
      JEMHPreProcTaskEntity.class,
      JEMHProfileAuditEntity.class,
      JEMHProfileEntity.class,
      JEMHProjectBodyDelimiterRegexpEntity.class,
      JEMHProjectCfDefault.class,
      JEMHProjectCleanupRegexpEntity.class,
      JEMHProjectDomainMappingEntity.class,
      JEMHProjectEmailConfEntity.class,
      JEMHProjectGroupMappingEntity.class,
      JEMHProjectKeywordMappingEntity.class,
      JEMHProjectMappingEntity.class,
      JEMHProjectScriptMappingEntity.class,
      JEMHPropertyEntity.class,
      JEMHRegexpConfigurationEntity.class,
      JEMHRegexpFieldMappingEntity.class,
      JEMHScriptFPEntity.class,
      JEMHSenderAddressTrackerEntity.class,
      JEMHStaticResourceEntity.class,
      JEMHStatusNotificationEntity.class,
      JEMHSupportEntity.class,
      JEMHTemplateHistoryEntity.class,
      JEMHTemplateSetEntity.class,
      JEMHTemplateSetProjectLink.class,
      JEMHTemplateSetSortOrderEntity.class,
      JEMHTestCaseEmailEntity.class,
      JEMHTransportItemEntity.class,
      JEMHUserEventConfigEntity.class,
      JEMHUserSignupEntity.class,
      JEMHWebFormConfigEntity.class,
      JEMHWebFormItemEntity.class,
      JEMHWorkflowRuleEntity.class);
}
