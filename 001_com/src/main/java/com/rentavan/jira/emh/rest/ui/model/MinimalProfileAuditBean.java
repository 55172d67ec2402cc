/*
 * Holds one profile audit entry as plain properties that a caller fills through the setters before
 * JAXB writes it out. There is no constructor logic, so the numbers start at 0 and the text at
 * null until the caller sets them.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A profile audit row for the paged list: ProfileAuditBean without the profile XML. created is text
 * already formatted by the caller. profile and updateUser stay null until set.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class MinimalProfileAuditBean {

    private int id;
    private int profileId;
    private String created;
    private String eventType;
    /**
     * id, profileId and profileRevision are separate ints, and nothing here checks that they are
     * positive or that they agree with each other.
     */
    private int profileRevision;
    /**
     * The nested beans are written as nested values. profile holds a MinimalProfileBean rather
     * than a full profile.
     */
    private MinimalProfileBean profile;
    private ApplicationUserBean updateUser;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public int getProfileRevision() {
        return profileRevision;
    }

    public void setProfileRevision(int profileRevision) {
        this.profileRevision = profileRevision;
    }

    public MinimalProfileBean getProfile() {
        return profile;
    }

    public void setProfile(MinimalProfileBean profile) {
        this.profile = profile;
    }

    public ApplicationUserBean getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(ApplicationUserBean updateUser) {
        this.updateUser = updateUser;
    }
}
