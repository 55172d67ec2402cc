/*
 * Holds a single retention window value as a string, exchanged through JAXB public-member binding;
 * the string is stored as given, with no parsing or validation here.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class RetentionConfigBean {
    private String retentionWindow;

    /**
     * @return the retentionWindow
     */
    public String getRetentionWindow() {
        return retentionWindow;
    }

    /**
     * @param retentionWindow the retentionWindow to set
     */
    public void setRetentionWindow(String retentionWindow) {
        this.retentionWindow = retentionWindow;
    }

}
