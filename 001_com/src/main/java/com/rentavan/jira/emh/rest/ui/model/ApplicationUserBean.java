/*
 * Copies a Jira ApplicationUser's key, name, display name and email address into a plain bean that
 * JAXB writes out through its public getter and setter pairs. forApplicationUser builds one from a
 * user, and the setters let the bean be filled field by field.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.atlassian.jira.user.ApplicationUser;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The parts of a Jira user that the UI shows. Values are copied once from the user.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ApplicationUserBean {

    private String key;
    private String name;
    private String displayName;
    private String emailAddress;

    /**
     * Returns null for a null user.
     */
    public static ApplicationUserBean forApplicationUser(ApplicationUser user) {
        if (user == null) {
            return null;
        }
        ApplicationUserBean bean = new ApplicationUserBean();
        // The bean has only the implicit no-argument constructor, so each value is set through its
        // setter here, and a null from the user's getter stays null.
        bean.setKey(user.getKey());
        bean.setName(user.getName());
        bean.setDisplayName(user.getDisplayName());
        bean.setEmailAddress(user.getEmailAddress());
        return bean;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
