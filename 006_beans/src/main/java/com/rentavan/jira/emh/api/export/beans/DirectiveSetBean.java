/*
 * Holds one directive set for XML export as a DirectiveSetBean element, together with a version
 * string, a to-address, a status and a template set id. Under PUBLIC_MEMBER access the accessor
 * names decide the elements, so desc is written as description and directivesCRLF as directives.
 * The pair isEnabled and setEnabled forms the boolean property enabled.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DirectiveSetBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class DirectiveSetBean {

    private boolean enabled;
    private String name;
    private String desc;
    /**
     * Kept as a single string. The bean neither splits nor checks it, so line separators pass
     * through exactly as given.
     */
    private String directivesCRLF;
    private String fJemhVersion;
    private String fToAddress;
    private String fStatus;
    private int id;
    /**
     * Like id, this defaults to 0 when no setter runs.
     */
    private int fTemplateSetId;
    /**
     * The Timestamp reference is stored and returned as is. Changing that object through setTime
     * or setNanos after the set call also changes this bean's value.
     */
    private Timestamp fLastUsedDate;

    public DirectiveSetBean(){
    }
    
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean aEnabled) {
        this.enabled = aEnabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        this.name = aName;
    }

    public String getDescription() {
        return desc;
    }

    public void setDescription(String aDesc) {
        this.desc = aDesc;
    }

    public String getDirectives() {
        return directivesCRLF;
    }

    public void setDirectives(String aDirsCRLF) {
        this.directivesCRLF = aDirsCRLF;
    }
    
    public void setId(int aId){
        this.id = aId;
    }
    
    public int getId() {
        return id;
    }
    
    public void setJemhVersion(String aVersion) {
        fJemhVersion = aVersion;
    }

    public String getJemhVersion() {
        return fJemhVersion;
    }
    
    public Timestamp getLastUsedDate() {
        return fLastUsedDate;
    }

    public void setLastUsedDate(Timestamp aTimestamp) {
        fLastUsedDate = aTimestamp;
    }
    
    public void setToAddress(String aAddress) {
        fToAddress = aAddress;
    }
    
    public String getToAddress() {
        return fToAddress;
    }
    
    public void setStatus(String aStatus) {
        fStatus = aStatus;
    }
    
    public String getStatus() {
        return fStatus;
    }
    
    public void setTemplateSetId(int aSetId){
        fTemplateSetId = aSetId;
    }
    
    public int getTemplateSetId() {
        return fTemplateSetId;
    }    
}
