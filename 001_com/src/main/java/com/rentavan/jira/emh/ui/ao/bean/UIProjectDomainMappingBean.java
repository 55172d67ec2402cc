/*
 * Adds no state or behaviour to the inherited project domain mapping bean.
 */
package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;

public class UIProjectDomainMappingBean extends ProjectDomainMappingBean {

}
