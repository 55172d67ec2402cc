/*
 * Contract for turning a profile audit entity into either a full REST bean or a minimal one.
 */
package com.rentavan.jira.emh.rest.ui.factory;

import com.rentavan.jira.emh.rest.ui.model.MinimalProfileAuditBean;
import com.rentavan.jira.emh.rest.ui.model.ProfileAuditBean;
import com.rentavan.jira.emh.ui.ao.JEMHProfileAuditEntity;

public interface ProfileAuditBeanFactory {

    ProfileAuditBean getBeanForEntity(JEMHProfileAuditEntity entity);
    MinimalProfileAuditBean getMinimalBeanForEntity(JEMHProfileAuditEntity entity);
}
