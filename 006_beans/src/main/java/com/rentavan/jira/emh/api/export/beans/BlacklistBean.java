/*
 * Gathers the four blacklist kinds (fingerprint, size, subject and URL) into one BlacklistBean
 * document, each held as a list of group beans. Every list is bound with @XmlElementRef and no
 * wrapper. Each group therefore appears directly under the root as its own BLAttFingerprintBeans,
 * BLAttSizeBeans, BLSubjectBeans or BLUrlBeans element, once per list item. The version string
 * here sits beside the version each group bean carries, and nothing in this class keeps the two in
 * step.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BlacklistBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class BlacklistBean {
    
    private String fJemhVersion;
    /**
     * All four lists stay null until they are set or first added to, so code that reads them
     * through the getters must handle null.
     */
    private List<BlacklistAttachmentByFingerprintGroupBean> fFingerprint;
    private List<BlacklistAttachmentBySizeGroupBean> fSize;
    private List<BlacklistBySubjectGroupBean> fSubject;
    private List<BlacklistByUrlGroupBean> fUrl;

    public BlacklistBean() {
    }
    
    @XmlElementRef(name = "BLAttFingerprintBeans")
    public List<BlacklistAttachmentByFingerprintGroupBean> getFingerprintBeans() {
        return fFingerprint;
    }

    public void setFingerprintBeans(List<BlacklistAttachmentByFingerprintGroupBean> aFingerprintBeans) {
        fFingerprint = aFingerprintBeans;
    }
    
    /**
     * This lazy creation is repeated in each add method here. The first call builds an ArrayList.
     * After a setter call, later adds go into the list that was passed in, not into a copy.
     */
    public void addFingerprintBeans(BlacklistAttachmentByFingerprintGroupBean aBeanToAdd) {
        if (fFingerprint == null) {
            fFingerprint = new ArrayList<>();
        }
        fFingerprint.add(aBeanToAdd);
    }
        
    @XmlElementRef(name = "BLAttSizeBeans")
    public List<BlacklistAttachmentBySizeGroupBean> getSizeBeans() {
        return fSize;
    }

    public void setSizeBeans(List<BlacklistAttachmentBySizeGroupBean> aSizeBeans) {
        fSize = aSizeBeans;
    }
    
    public void addSizeBeans(BlacklistAttachmentBySizeGroupBean aBeanToAdd) {
        if (fSize == null) {
            fSize = new ArrayList<>();
        }
        fSize.add(aBeanToAdd);
    }    
    
    @XmlElementRef(name = "BLSubjectBeans")
    public List<BlacklistBySubjectGroupBean> getSubjectBeans() {
        return fSubject;
    }

    public void setSubjectBeans(List<BlacklistBySubjectGroupBean> aSubjectBeans) {
        fSubject = aSubjectBeans;
    }
    
    public void addSubjectBeans(BlacklistBySubjectGroupBean aBeanToAdd) {
        if (fSubject == null) {
            fSubject = new ArrayList<>();
        }
        fSubject.add(aBeanToAdd);
    } 
    
    @XmlElementRef(name = "BLUrlBeans")
    public List<BlacklistByUrlGroupBean> getUrlBeans() {
        return fUrl;
    }

    public void setUrlBeans(List<BlacklistByUrlGroupBean> aUrlBeans) {
        fUrl = aUrlBeans;
    }
    
     public void addUrlBeans(BlacklistByUrlGroupBean aBeanToAdd) {
        if (fUrl == null) {
            fUrl = new ArrayList<>();
        }
        fUrl.add(aBeanToAdd);
    }

    public void setJemhVersion(String aVersion) {
        fJemhVersion = aVersion;
    }

    public String getJemhVersion() {
        return fJemhVersion;
    }

}
