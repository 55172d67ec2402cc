/*
 * Holds one static resource for XML export as a StaticResource element: its file bytes, metadata
 * and render size. It also implements the entity lifecycle interface for creator, updater and
 * timestamps. Properties are written in alphabetical order of their names. The four lifecycle
 * getters are marked @XmlTransient, so those values stay out of the XML and are not read back from
 * it.
 */
package com.rentavan.jira.emh.api.export.beans;

import com.rentavan.jira.emh.api.ao.IJEMHEntityLifecycle;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "StaticResource")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class StaticResourceBean implements IJEMHEntityLifecycle {

    private int id;
    private String project;
    private int imageRenderWidth;
    private int imageRenderHeight;
    private String fileName;
    /**
     * This is set independently of data, and nothing here checks that it matches data.length.
     */
    private int fileSize;
    private String description;
    private String contentType;
    /**
     * JAXB writes a byte array as base64 text. The setter keeps the caller's array and the getter
     * hands back that same array, so edits made on either side show in the bean.
     */
    private byte[] data;
    // IJEMHEntityLifecycle below
    private String fCreatedByBean;
    private String fUpdatedByBean;
    private Timestamp fCreated;
    private Timestamp fUpdated;

    public StaticResourceBean() {
    }

    public String getProject() {
        return project;
    }

    public void setProject(String aProject) {
        project = aProject;
    }

    public int getImgRenderWidth() {
        return imageRenderWidth;
    }

    public void setImgRenderWidth(int aWidth) {
        imageRenderWidth = aWidth;
    }

    public int getImgRenderHeight() {
        return imageRenderHeight;
    }

    public void setImgRenderHeight(int aHeight) {
        imageRenderHeight = aHeight;
    }

    public String getFilename() {
        return fileName;
    }

    public void setFilename(String aName) {
        fileName = aName;
    }
    
    public int getFilesize() {
        return fileSize;
    }

    public void setFilesize(int aSize) {
        fileSize = aSize;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String aDescription) {
        description = aDescription;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String aType) {
        contentType = aType;
    }
    
    public void setData(byte[] aData) {
        data = aData;
    }
    
    public byte[] getData() {
        return data;
    }

    /**
     * Because the accessors are named setID and getID, the XML property name is ID, not id. Bean
     * naming keeps a leading run of capitals unchanged.
     */
    public void setID(int aId) {
        id = aId;
    }

    public int getID() {
        return id;
    }
    
    @Override
    public void setCreatedBy(String aCreatedBy) {
        fCreatedByBean = aCreatedBy;
    }

    @Override
    @XmlTransient
    public String getCreatedBy() {
        return fCreatedByBean;
    }

    @Override
    @XmlTransient
    public String getUpdatedBy() {
        return fUpdatedByBean;
    }

    @Override
    public void setUpdatedBy(String aUpdatedBy) {
        fUpdatedByBean = aUpdatedBy;
    }

    @Override
    @XmlTransient
    public Timestamp getCreated() {
        return fCreated;
    }

    @Override
    public void setCreated(Timestamp aTimestamp) {
        fCreated = aTimestamp;
    }

    @Override
    @XmlTransient
    public Timestamp getUpdated() {
        return fUpdated;
    }

    @Override
    public void setUpdated(Timestamp aTimestamp) {
        fUpdated = aTimestamp;
    }

}
