/*
 * Describes one blacklist entry for XML export: its type, project key, subject and URL regular
 * expressions, an ignore-below size, an attachment hash with the file's size, name, content type
 * and description, plus last-seen text and a seen count. The created and updated user keys and
 * timestamps are marked XmlTransient, so they stay on the object but are left out of the XML. Each
 * accessor only stores or returns its field, without parsing or validation.
 */
package com.rentavan.jira.emh.api.export.beans;

import com.rentavan.jira.emh.api.ao.IJEMHEntityLifecycle;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.java.ao.schema.StringLength;

@XmlRootElement(name = "BlacklistingBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class BlacklistingBean implements IJEMHEntityLifecycle {

    /**
     * Ints such as ids, sizes and counts start at 0, and strings and timestamps start null until
     * their setter runs.
     */
    private int fId;
    private String fCreatedBy, fUpdatedByBean;
    private Timestamp fCreated, fUpdated;
    private String fBlackListType;
    private String fProject;
    private String fSubjectRegexp;
    private int fIgnoreBelowSize;
    private String fAttachmentHash;
    private String fUrlRegexp;
    private int fSize;
    private String fFilename;
    private String fDescription;
    private String fContentType;
    /**
     * Kept as text, not a number or timestamp; setLastSeen stores the given string unparsed, so
     * any conversion must happen in the caller.
     */
    private String fLastSeen;
    private int fSeenCount;

    public String getBlacklistType() {
        return fBlackListType;
    }

    public void setBlacklistType(String blackListType) {
        fBlackListType = blackListType;
    }

    public String getProject() {
        return fProject;
    }

    public void setProject(String projectKey) {
        fProject = projectKey;
    }

    public String getSubjectRegexp() {
        return fSubjectRegexp;
    }

    public void setSubjectRegexp(String regexp) {
        fSubjectRegexp = regexp;
    }

    public int getIgnoreBelowSize() {
        return fIgnoreBelowSize;
    }

    public void setIgnoreBelowSize(int size) {
        fIgnoreBelowSize = size;
    }

    public String getAttachmentHash() {
        return fAttachmentHash;
    }

    public void setAttachmentHash(String hash) {
        fAttachmentHash = hash;
    }

    /**
     * The StringLength marker sits only on the getter; the value is still an ordinary String here,
     * with no length check.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getUrlRegexp() {
        return fUrlRegexp;
    }

    public void setUrlRegexp(String url) {
        fUrlRegexp = url;
    }

    public int getSize() {
        return fSize;
    }

    public void setSize(int size) {
        this.fSize = size;
    }

    public String getFilename() {
        return fFilename;
    }

    public void setFilename(String filename) {
        this.fFilename = filename;
    }

    public String getDescription() {
        return fDescription;
    }

    public void setDescription(String desc) {
        this.fDescription = desc;
    }

    public String getContentType() {
        return fContentType;
    }

    public void setContentType(String contentType) {
        fContentType = contentType;
    }

    public String getLastSeen() {
        return fLastSeen;
    }

    public void setLastSeen(String asLong) {
        fLastSeen = asLong;
    }

    public int getSeenCount() {
        return fSeenCount;
    }

    public void setSeenCount(int count) {
        fSeenCount = count;
    }

    public void setID(int id) {
        fId = id;
    }

    public int getID() {
        return fId;
    }

    /**
     * XmlTransient leaves this property out of marshalled XML, so a bean read back from that XML
     * has this and the three audit values below null.
     */
    @XmlTransient
    public String getCreatedBy() {
        return fCreatedBy;
    }

    public void setCreatedBy(String userKey) {
        fCreatedBy = userKey;
    }

    @XmlTransient
    public String getUpdatedBy() {
        return fUpdatedByBean;
    }

    public void setUpdatedBy(String userId) {
        fUpdatedByBean = userId;
    }

    @XmlTransient
    public Timestamp getCreated() {
        return fCreated;
    }

    public void setCreated(Timestamp created) {
        fCreated = created;
    }

    @XmlTransient
    public Timestamp getUpdated() {
        return fUpdated;
    }

    public void setUpdated(Timestamp updated) {
        fUpdated = updated;
    }

}
