/*
 * Holds an error payload for JAXB: a numeric status, a title, and a map from each cause to its
 * message lines. The fields are final and set only through the constructors.
 * AuditingReprocessingResource returns it inside 200 responses so the UI can show it.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorResponseBean {
    private final int status;
    private final String errorTitle;
    private final Map<String, String[]> errorMessages;

    public ErrorResponseBean(String errorTitle, Map<String, String[]> errorMessages) {
        this.errorTitle = errorTitle;
        this.errorMessages = errorMessages;
        // The two-argument form sets status to 0, which is the value the reprocessing resource's
        // reanimate errors carry.
        this.status = 0;
    }

    public ErrorResponseBean(int status, String errorTitle, Map<String, String[]> errorMessages) {
        this.status = status;
        this.errorTitle = errorTitle;
        this.errorMessages = errorMessages;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public Map<String, String[]> getErrorMessages() {
        return errorMessages;
    }

    public int getStatus() {
        return status;
    }
}
