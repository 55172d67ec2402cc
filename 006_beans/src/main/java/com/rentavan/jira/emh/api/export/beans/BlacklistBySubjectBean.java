/*
 * Carries one subject blacklist entry for XML export as a BLBySubjectBean element. Under
 * PUBLIC_MEMBER access its elements are id, source and blacklistSubject, named after the accessors
 * rather than the fields.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BLBySubjectBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class BlacklistBySubjectBean {
    
    /**
     * It defaults to 0 when setId is never called.
     */
    private int fId;
    private String fSource;
    private String fSubject;
    
    public BlacklistBySubjectBean() {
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
    
    public void setBlacklistSubject(String aSubject) {
        fSubject = aSubject;
    }

    public String getBlacklistSubject() {
        return fSubject;
    }    

}
