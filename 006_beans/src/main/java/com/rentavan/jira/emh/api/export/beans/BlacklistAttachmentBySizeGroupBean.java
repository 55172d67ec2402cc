/*
 * Bundles size blacklist entries with a version string as one BLAttSizeBeans element. The entries
 * are written inside a BlacklistBySize wrapper, each as a BLBySizeBean element, and a null list
 * leaves the wrapper out.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BLAttSizeBeans")
public class BlacklistAttachmentBySizeGroupBean {
    
    private List<BlacklistAttachmentBySizeBean> fBlacklists;
    private String fJemhVersion;
    
    public BlacklistAttachmentBySizeGroupBean() {
    }
    
    @XmlElementWrapper(name = "BlacklistBySize")
    @XmlElementRef(name = "BLBySizeBean")
    public List<BlacklistAttachmentBySizeBean> getAttSizeBeans() {
        return fBlacklists;
    }

    public void setAttSizeBeans(List<BlacklistAttachmentBySizeBean> aBeans) {
        fBlacklists = aBeans;
    }

    /**
     * The first call creates an ArrayList. Once setAttSizeBeans has supplied a list, later adds
     * change that same list object, so the caller sees them.
     */
    public void addAttSizeBeans(BlacklistAttachmentBySizeBean aBeanToAdd) {
        if (fBlacklists == null) {
            fBlacklists = new ArrayList<>();
        }
        fBlacklists.add(aBeanToAdd);
    }

     public void setJemhVersion(String aVersion) {
        fJemhVersion = aVersion;
    }

    public String getJemhVersion() {
        return fJemhVersion;
    }
}
