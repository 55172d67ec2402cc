/*
 * Carries four boolean switches, for projects, custom fields, users and issue, as one small
 * XML-bound object with a ProfileImportFixBean root element and properties in alphabetical order.
 * All four start out true unless a constructor argument, a setter or unmarshalled XML says
 * otherwise.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ProfileImportFixBean")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProfileImportFixBean {

    /**
     * JAXB needs a no-argument constructor to unmarshal; through this one all four flags keep
     * their true defaults.
     */
    public ProfileImportFixBean() {
        //nothing
    }

    /**
     * Field initialisers run before this body, so each true default is set first and then
     * overwritten by the matching argument.
     */
    public ProfileImportFixBean(boolean fixProjects, boolean fixCustomFields,
            boolean fixUsers, boolean fixIssue) {
        super();
        this.fixProjects = fixProjects;
        this.fixCustomFields = fixCustomFields;
        this.fixUsers = fixUsers;
        this.fixIssue = fixIssue;
    }
    
    /**
     * Defaults to true, so a flag missing from incoming XML stays enabled after unmarshalling.
     */
    private boolean fixProjects = true;
    private boolean fixCustomFields = true;
    private boolean fixUsers = true;
    private boolean fixIssue = true;

    public boolean isFixProjects() {
        return fixProjects;
    }

    public void setFixProjects(boolean fixProjects) {
        this.fixProjects = fixProjects;
    }

    public boolean isFixCustomFields() {
        return fixCustomFields;
    }

    public void setFixCustomFields(boolean fixCustomFields) {
        this.fixCustomFields = fixCustomFields;
    }

    public boolean isFixUsers() {
        return fixUsers;
    }

    public void setFixUsers(boolean fixUsers) {
        this.fixUsers = fixUsers;
    }

    public boolean isFixIssue() {
        return fixIssue;
    }

    public void setFixIssue(boolean fixIssue) {
        this.fixIssue = fixIssue;
    }
    
}
