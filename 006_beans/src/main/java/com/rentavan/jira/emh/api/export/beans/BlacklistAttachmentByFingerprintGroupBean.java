/*
 * Bundles fingerprint blacklist entries with a version string as one BLAttFingerprintBeans
 * element. The entries are written inside a BlacklistByFingerprint wrapper, each under the
 * BLByFingerprintBean name its own class declares. A null list writes no wrapper at all.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BLAttFingerprintBeans")
public class BlacklistAttachmentByFingerprintGroupBean {
    
    private List<BlacklistAttachmentByFingerprintBean> fBlacklists;
    private String fJemhVersion;

    public BlacklistAttachmentByFingerprintGroupBean() {
    }
    
    @XmlElementWrapper(name = "BlacklistByFingerprint")
    @XmlElementRef(name = "BLByFingerprintBean")
    public List<BlacklistAttachmentByFingerprintBean> getAttFingerprintBeans() {
        return fBlacklists;
    }

    public void setAttFingerprintBeans(List<BlacklistAttachmentByFingerprintBean> aBeans) {
        fBlacklists = aBeans;
    }

    /**
     * Builds the list on first use. After setAttFingerprintBeans it appends to the caller's own
     * list object, and it keeps duplicates and null beans as given.
     */
    public void addAttFingerprintBeans(BlacklistAttachmentByFingerprintBean aBeanToAdd) {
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
