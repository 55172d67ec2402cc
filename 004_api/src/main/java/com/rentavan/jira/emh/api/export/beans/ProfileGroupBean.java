/*
 * Carries several ProfileBean objects and a group key as one unit for XML, with the profiles
 * nested inside a Profiles wrapper element and properties in alphabetical order. addProfile builds
 * the list on demand, and updateGroupKey copies a single key onto every contained profile.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *
 * This is a representation class for importing/exporting a group of profiles
 */
@XmlRootElement(name = "ProfileGroup")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ProfileGroupBean {
	private List<ProfileBean> fProfiles;
    private String fGroupKey;

	@XmlElementWrapper(name="Profiles")
	@XmlElementRef(name="Profile")
	public List<ProfileBean> getProfiles() {
		return fProfiles;
	}

	public void setProfiles(List<ProfileBean> profiles) {
		this.fProfiles = profiles;
	}

    /**
     * Creates the list on first use, so a freshly built bean can take profiles without
     * setProfiles; a later setProfiles call replaces the whole list.
     */
    public void addProfile(ProfileBean profile) {
        if (fProfiles == null) {
            fProfiles = new ArrayList<ProfileBean>();
        }
        fProfiles.add(profile);
    }

    public void setGroupKey(String groupKey) {
        this.fGroupKey = groupKey;
    }

    public String getGroupKey() {
        return fGroupKey;
    }

    /**
     * Overwrites each profile's own group key with the given one but leaves this bean's fGroupKey
     * untouched; the profile list must already be set or added to before this is called.
     */
    public void updateGroupKey(String importingGroupKey) {
        for (Iterator<ProfileBean> iterator = fProfiles.iterator(); iterator.hasNext();) {
            ProfileBean profileBean = iterator.next();
            profileBean.setGroupKey(importingGroupKey);
        }
    }
}
