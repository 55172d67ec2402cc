/*
 * Answers user-tracking queries for project mappings and their script, group, keyword and domain
 * rules. Each method looks the entity up by id through the Active Objects service. It then copies
 * the created-by value, updated-by value and entity id into a new UserTrackingBean. When no entity
 * matches, the returned bean is left unpopulated rather than null, so callers must inspect its
 * fields instead of the reference.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.api.export.beans.UserTrackingBean;
import com.rentavan.jira.emh.api.integration.ITUserTrackingManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProjectDomainMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectGroupMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectKeywordMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectScriptMappingEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class DefaultITUserTrackingManager implements ITUserTrackingManager {

	private final IJEMHActiveObjectService fAos;

	@Autowired
	public DefaultITUserTrackingManager(IJEMHActiveObjectService aos) {
		fAos = aos;
	}

	/**
	 * Uses the mapping bean's getId, whereas the rule methods below use getRuleId. The argument
	 * must be non-null, since its id is read before any check.
	 */
	@Override
	public UserTrackingBean getTrackingBeanForProjectMapping(ProjectMappingItemBean projectMappingItemBean) {
		JEMHProjectMappingEntity projectMapping = fAos.getProjectConfigById(projectMappingItemBean.getId());
		UserTrackingBean result = new UserTrackingBean();
		if (projectMapping != null) {
			result.setCreatedBy(projectMapping.getCreatedBy());
			result.setUpdatedBy(projectMapping.getUpdatedBy());
			result.setEntityId(projectMapping.getID());
		}
		return result;
	}

	/**
	 * Script rules are looked up by rule id, and an unknown id yields an unpopulated bean.
	 */
	@Override
    public UserTrackingBean getTrackingBeanForScriptRule(ProjectScriptMappingBean scriptRuleBean) {
        JEMHProjectScriptMappingEntity scriptRuleEntity = fAos
                .getProjectScriptMappingById(scriptRuleBean.getRuleId());
        UserTrackingBean result = new UserTrackingBean();
        if (scriptRuleEntity != null) {
            result.setCreatedBy(scriptRuleEntity.getCreatedBy());
            result.setUpdatedBy(scriptRuleEntity.getUpdatedBy());
            result.setEntityId(scriptRuleEntity.getID());
        }
        return result;
    }

	/**
	 * Same pattern for group rules, resolved through getProjectGroupMappingById.
	 */
	@Override
    public UserTrackingBean getTrackingBeanForGroupRule(ProjectGroupMappingBean groupRuleBean) {
        JEMHProjectGroupMappingEntity groupRuleEntity = fAos
                .getProjectGroupMappingById(groupRuleBean.getRuleId());
        UserTrackingBean result = new UserTrackingBean();
        if (groupRuleEntity != null) {
            result.setCreatedBy(groupRuleEntity.getCreatedBy());
            result.setUpdatedBy(groupRuleEntity.getUpdatedBy());
            result.setEntityId(groupRuleEntity.getID());
        }
        return result;
    }

	/**
	 * Keyword rules are resolved through getProjectKeywordMappingById; as elsewhere, nothing is
	 * set when the lookup returns null.
	 */
	@Override
    public UserTrackingBean getTrackingBeanForKeywordRule(
            ProjectKeywordMappingBean keywordRuleBean) {
        JEMHProjectKeywordMappingEntity keywordRuleEntity = fAos
                .getProjectKeywordMappingById(keywordRuleBean.getRuleId());
        UserTrackingBean result = new UserTrackingBean();
        if (keywordRuleEntity != null) {
            result.setCreatedBy(keywordRuleEntity.getCreatedBy());
            result.setUpdatedBy(keywordRuleEntity.getUpdatedBy());
            result.setEntityId(keywordRuleEntity.getID());
        }
        return result;
    }

	/**
	 * Domain rules are resolved through getProjectDomainMappingById, copying the same three
	 * tracking fields when found.
	 */
	@Override
    public UserTrackingBean getTrackingBeanForDomainRule(ProjectDomainMappingBean domainRuleBean) {
        JEMHProjectDomainMappingEntity domainRuleEntity = fAos
                .getProjectDomainMappingById(domainRuleBean.getRuleId());
        UserTrackingBean result = new UserTrackingBean();
        if (domainRuleEntity != null) {
            result.setCreatedBy(domainRuleEntity.getCreatedBy());
            result.setUpdatedBy(domainRuleEntity.getUpdatedBy());
            result.setEntityId(domainRuleEntity.getID());
        }
        return result;
    }

}
