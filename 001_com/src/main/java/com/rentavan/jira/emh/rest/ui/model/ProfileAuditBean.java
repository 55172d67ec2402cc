/*
 * Records one change to a profile: the audit entry id, the profile id, the profile XML before and
 * after the update with a line count for each, a creation text, an event type, a minimal view of
 * the profile and the user who made the change. All fields start at Java defaults and are filled
 * through setters; the bean computes nothing itself.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProfileAuditBean {

    private int id;
    private int profileId;
    private String profileXmlBeforeUpdate;
    private String profileXmlAfterUpdate;
    private String created;
    private String eventType;
    /**
     * The line counts are stored apart from the XML strings and are not recalculated when either
     * string is set, so a caller that changes the XML must set the matching count too.
     */
    private int profileXmlLinesBeforeUpdate;
    private int profileXmlLinesAfterUpdate;
    /**
     * profile and profileId are separate fields; setting one does not change the other, so a
     * caller keeps them consistent.
     */
    private MinimalProfileBean profile;
    private ApplicationUserBean updateUser;

    public String getProfileXmlBeforeUpdate() {
        return profileXmlBeforeUpdate;
    }

    public String getProfileXmlAfterUpdate() {
        return profileXmlAfterUpdate;
    }

    public int getProfileId() {
        return profileId;
    }

    public int getId() {
        return id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public void setProfileXmlBeforeUpdate(String profileXmlBeforeUpdate) {
        this.profileXmlBeforeUpdate = profileXmlBeforeUpdate;
    }

    public void setProfileXmlAfterUpdate(String profileXmlAfterUpdate) {
        this.profileXmlAfterUpdate = profileXmlAfterUpdate;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public int getProfileXmlLinesBeforeUpdate() {
        return profileXmlLinesBeforeUpdate;
    }

    public void setProfileXmlLinesBeforeUpdate(int profileXmlLinesBeforeUpdate) {
        this.profileXmlLinesBeforeUpdate = profileXmlLinesBeforeUpdate;
    }

    public int getProfileXmlLinesAfterUpdate() {
        return profileXmlLinesAfterUpdate;
    }

    public void setProfileXmlLinesAfterUpdate(int profileXmlLinesAfterUpdate) {
        this.profileXmlLinesAfterUpdate = profileXmlLinesAfterUpdate;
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
