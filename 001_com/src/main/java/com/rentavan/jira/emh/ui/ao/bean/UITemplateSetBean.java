/*
 * Turns a template set entity into a UI bean. It copies the content and settings, converts the
 * stored type number into a type name, and wraps each project link entity in a
 * UITemplateSetProjectLinkBean. A null entity gives a bean with default values.
 */
package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetProjectLinkBean;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetProjectLink;

import java.util.ArrayList;
import java.util.List;

/**
 * UI bean to represent a templateset entity
 */
public class UITemplateSetBean extends TemplateSetBean {

    public UITemplateSetBean(JEMHTemplateSetEntity e) {
        if (e != null) {
            super.setId(e.getID());
            super.setName(e.getName());
            super.setDescription(e.getDescription());
            super.setSubject(e.getSubject());
            super.setHtml(e.getHtml());
            super.setText(e.getText());
            super.setCommentHeader(e.getCommentHeader());
            super.setCssStyleSource(e.getCssStyleSource());
            super.setIssueEvent(e.getIssueEvent());
            super.setProject(e.getProject());
            super.setTheme(e.getTheme());
            super.setTransportKey(e.getTransportKey());
            // The stored int is used as an index into the enum's constants, so 0 gives the first
            // constant's name, and a number outside the constants throws
            // ArrayIndexOutOfBoundsException. The raw number is also kept through setTypeId.
            super.setType(TemplateSetBean.TemplateSetType.values()[e.getType()].name());
            super.setProjectLinks(setProjectLinkBeans(e.getProjectLinks()));
            super.setTypeId(e.getType());
            super.setLastUsed(e.getLastUsed());
            this.setCreated(e.getCreated());
            this.setCreatedBy(e.getCreatedBy());
            this.setUpdated(e.getUpdated());
            this.setUpdatedBy(e.getUpdatedBy());
        }
    }

    /**
     * This method only builds and returns a new list and sets nothing itself. The result is never
     * null, and it is empty when the array is null or has no elements.
     */
    public List<TemplateSetProjectLinkBean> setProjectLinkBeans(JEMHTemplateSetProjectLink[] projectLinks) {
        List<TemplateSetProjectLinkBean> projectLinkBeans = new ArrayList<>();
        if (projectLinks != null && projectLinks.length != 0) {
            for (JEMHTemplateSetProjectLink aProjectLinkEntity: projectLinks) {
                projectLinkBeans.add(new UITemplateSetProjectLinkBean(aProjectLinkEntity));
            }
        }
        return projectLinkBeans;
    }

    /**
     * Upper-case alias for the inherited getId.
     */
    @Deprecated
    public int getID() {
        return super.getId();
    }
}
