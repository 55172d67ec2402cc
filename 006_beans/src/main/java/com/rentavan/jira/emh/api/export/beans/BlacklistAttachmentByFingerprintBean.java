/*
 * Holds one attachment blacklist entry keyed by fingerprint data, as a plain mutable holder that
 * JAXB writes and reads as a BLByFingerprintBean element. Under PUBLIC_MEMBER access the
 * getter/setter pairs form the XML, not the private fields. Element names therefore follow the
 * accessors: fSize becomes fileSize, fName becomes filename and fDesc becomes desc.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BLByFingerprintBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class BlacklistAttachmentByFingerprintBean {
   
    /**
     * Until a setter runs, the int fields hold 0 and the String fields hold null. No setter checks
     * its input, so empty or negative values pass through unchanged.
     */
    private int fId;
    private String fSource;
    private String fDesc;
    private int fSize;
    private String fContentType;
    private String fHash;
    private String fName;
    
    public BlacklistAttachmentByFingerprintBean() {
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
    
    public void setFileSize(int aSize) {
        fSize = aSize;
    }
    
    public int getFileSize() {
        return fSize;
    }
    
    public void setFilename(String aName) {
        fName = aName;
    }
    
    public String getFilename() {
        return fName;
    }

    public void setContentType(String aContentType) {
        fContentType = aContentType;
    }

    public String getContentType() {
        return fContentType;
    }

    public void setHash(String aHash) {
        fHash = aHash;
    }

    public String getHash() {
        return fHash;
    }

    public void setDesc(String aDesc) {
        fDesc = aDesc;
    }

    public String getDesc() {
        return fDesc;
    }    

}
