package com.rentavan.jira.emh.rest.ui.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is a bean that wraps the setup information for a custom field needed on the
 * frontend to re-construct the field in the UI on the app.
 *
 */
@XmlRootElement(name="CustomFieldDetails")
@XmlAccessorType( XmlAccessType.PUBLIC_MEMBER )
public class CFValueDetailsBean {
    
    /** the id to refer to the custom field by */
    private String id;
    /** details of any error that may have occurred */
    private String error; 
    /** if this is a mutli-select custom field */
    private boolean isMultiSelect;

    /** the options for the custom field */
    private List<CFOptionBean> options;
    
    /** 
     * if this is custom field that has its values divided into major and minor
     * parts (UserPicker's do not count) 
     */
    private boolean isCascading;
    
    /** if this is a custom field representing a date */
    private boolean isDateBased;
    
    public CFValueDetailsBean(String id) {
        this.setId(id);
    }// end public constructor.

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isMultiSelect() {
        return isMultiSelect;
    }

    public void setMultiSelect(boolean isMultiSelect) {
        this.isMultiSelect = isMultiSelect;
    }

    public List<CFOptionBean> getOptions() {
        return options;
    }

    public void setOptions(List<CFOptionBean> options) {
        this.options = options;
    }

    public boolean isCascading() {
        return isCascading;
    }

    public void setCascading(boolean isCascading) {
        this.isCascading = isCascading;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isDateBased() {
        return isDateBased;
    }

    public void setDateBased(boolean isDateBased) {
        this.isDateBased = isDateBased;
    }

}// end class.
