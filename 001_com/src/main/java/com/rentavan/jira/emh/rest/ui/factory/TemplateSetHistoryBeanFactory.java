/*
 * Contract for turning a template set history entity into either a full REST bean or a minimal
 * one.
 */
package com.rentavan.jira.emh.rest.ui.factory;

import com.rentavan.jira.emh.rest.ui.model.MinimalTemplateSetHistoryBean;
import com.rentavan.jira.emh.rest.ui.model.TemplateSetHistoryBean;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateHistoryEntity;

public interface TemplateSetHistoryBeanFactory {

    TemplateSetHistoryBean getBeanForEntity(JEMHTemplateHistoryEntity entity);
    MinimalTemplateSetHistoryBean getMinimalBeanForEntity(JEMHTemplateHistoryEntity entity);
}
