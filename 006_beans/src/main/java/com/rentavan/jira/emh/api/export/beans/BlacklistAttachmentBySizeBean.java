/*
 * Carries one attachment blacklist entry made of a MIME type and a minimum byte size, bound to XML
 * as a BLBySizeBean element. With PUBLIC_MEMBER access the accessor names decide the elements, so
 * fMinSize is written as minByteSize.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BLBySizeBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class BlacklistAttachmentBySizeBean {
    
    private int fId;
    private String fMimeType;
    private String fSource;
    /**
     * Because this is an int, sizes above Integer.MAX_VALUE bytes cannot be held. It stays 0 when
     * never set.
     */
    private int fMinSize;
    
    public BlacklistAttachmentBySizeBean() {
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
    
    public void setMinByteSize(int aSize) {
        fMinSize = aSize;
    }
    
    public int getMinByteSize() {
        return fMinSize;
    }

    public void setMimeType(String aType) {
        fMimeType = aType;
    }

    public String getMimeType() {
        return fMimeType;
    }    

}
