/*
 * Declares five lookups that map a project-mapping rule bean to a UserTrackingBean, one for each
 * rule kind: default mapping, script, group, keyword and domain.
 */
package com.rentavan.jira.emh.api.integration;

import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.api.export.beans.UserTrackingBean;

public interface ITUserTrackingManager {

    /**
     * The only lookup that takes ProjectMappingItemBean. The other four each take their own rule
     * bean type, so a bean of one kind cannot be passed to another kind's method.
     */
    UserTrackingBean getTrackingBeanForProjectMapping(ProjectMappingItemBean defaultProjectMapping);

    UserTrackingBean getTrackingBeanForScriptRule(ProjectScriptMappingBean item);

    UserTrackingBean getTrackingBeanForGroupRule(ProjectGroupMappingBean item);

    UserTrackingBean getTrackingBeanForKeywordRule(ProjectKeywordMappingBean item);

    UserTrackingBean getTrackingBeanForDomainRule(ProjectDomainMappingBean item);
}
