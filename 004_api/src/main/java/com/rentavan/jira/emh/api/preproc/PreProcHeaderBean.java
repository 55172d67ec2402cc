/*
 * Holds one header's name with its value before and after preprocessing, as a plain mutable bean
 * whose setters store their argument without checks.
 */
package com.rentavan.jira.emh.api.preproc;

import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Bean for storing Headers for preprocessing
 */
@XmlAccessorType
public class PreProcHeaderBean {

    /**
     * Each field starts null, and nothing copies originalVal into updatedVal.
     */
    private String originalVal;
    private String updatedVal;
    private String headerName;

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public String getOriginalVal() {
        return originalVal;
    }

    public void setOriginalVal(String originalValue) {
        originalVal = originalValue;
    }

    public String getUpdatedVal() {
        return updatedVal;
    }

    public void setUpdatedVal(String newValue) {
        updatedVal = newValue;
    }
}
