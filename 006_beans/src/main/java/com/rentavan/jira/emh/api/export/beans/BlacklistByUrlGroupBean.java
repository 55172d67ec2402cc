/*
 * Bundles URL blacklist entries with a version string as one BLUrlBeans element. The entries are
 * written inside a BlacklistByUrl wrapper, each as a BLByUrlBean element, and a null list leaves
 * the wrapper out.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BLUrlBeans")
public class BlacklistByUrlGroupBean {
    
    private List<BlacklistByUrlBean> fBlacklistUrls;
    private String fJemhVersion;

    public BlacklistByUrlGroupBean() {
    }
    
    @XmlElementWrapper(name = "BlacklistByUrl")
    @XmlElementRef(name = "BLByUrlBean")
    public List<BlacklistByUrlBean> getUrlBeans() {
        return fBlacklistUrls;
    }

    public void setUrlBeans(List<BlacklistByUrlBean> aBeans) {
        fBlacklistUrls = aBeans;
    }

    /**
     * Creates the list on the first add. After setUrlBeans it appends to the caller's list object,
     * and duplicates are kept.
     */
    public void addUrlBeans(BlacklistByUrlBean aBeanToAdd) {
        if (fBlacklistUrls == null) {
            fBlacklistUrls = new ArrayList<>();
        }
        fBlacklistUrls.add(aBeanToAdd);
    }

    public void setJemhVersion(String aVersion) {
        fJemhVersion = aVersion;
    }

    public String getJemhVersion() {
        return fJemhVersion;
    }
}
