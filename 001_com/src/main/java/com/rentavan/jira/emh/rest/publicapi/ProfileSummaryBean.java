/*
 * Holds one profile's id, name and description for the REST profile list. Under PUBLIC_MEMBER
 * access, JAXB maps the public getter and setter pairs, not the private fields.
 */
package com.rentavan.jira.emh.rest.publicapi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Id, name and description of one profile, for the profile list.
 */
@XmlRootElement(name = "profile")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProfileSummaryBean {

    private int id;
    private String name;
    private String description;

    /**
     * JAXB uses this constructor when reading a profile; id starts at 0 and both texts start as
     * null.
     */
    public ProfileSummaryBean() {

    }

    public ProfileSummaryBean(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
