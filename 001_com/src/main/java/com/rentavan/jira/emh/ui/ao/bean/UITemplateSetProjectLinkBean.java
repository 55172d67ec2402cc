/*
 * Copies a template set project link entity's id, project key and type into a UI bean; the entity
 * must not be null.
 */
package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.api.export.beans.TemplateSetProjectLinkBean;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetProjectLink;

/**
 * A bean for a templateset project association link
 */
public class UITemplateSetProjectLinkBean extends TemplateSetProjectLinkBean {

	public UITemplateSetProjectLinkBean(JEMHTemplateSetProjectLink e) {
		this.setID(e.getID());
		this.setProjectKey(e.getProjectKey());
		this.setType(e.getType());
	}

}
