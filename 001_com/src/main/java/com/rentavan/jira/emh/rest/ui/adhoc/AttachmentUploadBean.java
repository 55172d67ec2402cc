/*
 * Describes the result of a file upload: where the file ended up, its final name, and whether an
 * existing attachment was overwritten or the upload was renamed. Field access makes JAXB bind the
 * private fields by their own names rather than through the accessors.
 */
package com.rentavan.jira.emh.rest.ui.adhoc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains very basic information about file upload.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AttachmentUploadBean {
    private String location;

    /**
     * Because fields are bound directly, this is marshalled as isAttachmentOverwritten, not as the
     * property name the accessors imply.
     */
    private boolean isAttachmentOverwritten;

    private boolean isAttachmentRenamed;

    private String filename;

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setAttachmentOverwritten(boolean isOverwritten) {
        this.isAttachmentOverwritten = isOverwritten;
    }

    public boolean isAttachmentOverwritten() {
        return isAttachmentOverwritten;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setAttachmentRenamed(boolean isAttachmentRenamed) {
        this.isAttachmentRenamed = isAttachmentRenamed;
    }

    public boolean isAttachmentRenamed() {
        return isAttachmentRenamed;
    }
}
