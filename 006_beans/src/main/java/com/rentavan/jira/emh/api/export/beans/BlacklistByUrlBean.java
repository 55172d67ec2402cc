/*
 * Carries one URL blacklist entry for XML export as a BLByUrlBean element, with id, source and url
 * taken from its public accessor pairs. The setters store what they are given without checks, so a
 * null or empty url passes through unchanged.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BLByUrlBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class BlacklistByUrlBean {
    
    private String fUrl;
    private int fId;
    private String fSource;

    public BlacklistByUrlBean() {
    }

    public void setId(int aId) {
        fId = aId;
    }

    public int getId() {
        return fId;
    }

    public void setSource(String aSource) {
        fSource = aSource;
    }

    public String getSource() {
        return fSource;
    }

    public void setUrl(String aUrl) {
        fUrl = aUrl;
    }

    public String getUrl() {
        return fUrl;
    }  

}
