/*
 * Bundles subject blacklist entries with a version string as one BLSubjectBeans element. The
 * entries are written inside a BlacklistBySubject wrapper, each under the BLBySubjectBean name,
 * and a null list writes no wrapper.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BLSubjectBeans")
public class BlacklistBySubjectGroupBean {
    
    private List<BlacklistBySubjectBean> fBlacklistSubjects;
    private String fJemhVersion;

    public BlacklistBySubjectGroupBean() {   
    }
    
    @XmlElementWrapper(name = "BlacklistBySubject")
    @XmlElementRef(name = "BLBySubjectBean")
    public List<BlacklistBySubjectBean> getSubjectBeans() {
        return fBlacklistSubjects;
    }

    public void setSubjectBeans(List<BlacklistBySubjectBean> aBeans) {
        fBlacklistSubjects = aBeans;
    }

    /**
     * Lazily creates the list, so adding to a fresh bean works. A list passed to setSubjectBeans
     * is appended to in place. A null setter argument just makes the next add start a new list.
     */
    public void addSubjectBeans(BlacklistBySubjectBean aBeanToAdd) {
        if (fBlacklistSubjects == null) {
            fBlacklistSubjects = new ArrayList<>();
        }
        fBlacklistSubjects.add(aBeanToAdd);
    }

    public void setJemhVersion(String aVersion) {
        fJemhVersion = aVersion;
    }

    public String getJemhVersion() {
        return fJemhVersion;
    }
}
