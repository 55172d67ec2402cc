/*
 * Reduces a stored profile entity to four values for REST payloads, such as the audit bean that
 * embeds it: its name, numeric id, group key and group-default flag.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class MinimalProfileBean {

    private String profileName;
    private int profileId;
    private String groupKey;
    private boolean isGroupDefault;

    /**
     * Reads the four values once, at construction, so later reassignments on the entity do not
     * show here; the entity must be non-null or the first getter call throws NullPointerException.
     */
    public MinimalProfileBean(JEMHProfileEntity profile) {
        this.profileName = profile.getName();
        this.profileId = profile.getID();
        this.groupKey = profile.getGroupKey();
        this.isGroupDefault = profile.isGroupDefault();
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public boolean isGroupDefault() {
        return isGroupDefault;
    }

    public void setGroupDefault(boolean groupDefault) {
        isGroupDefault = groupDefault;
    }

}
