/*
 * Collects the outcome of running a test email through filtering: the subject and body before and
 * after change, and an error string. It also holds three lists of report entries, one each for
 * subject cleanup, body cleanup and body delimiting. Every member is a plain setter or getter that
 * assigns or returns the reference, so the lists are shared with the caller that set them.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.api.IJEMHReportEntry;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bean for encapsulating the details of processing a filtered test email.
 */
@XmlRootElement(name = "processedContent")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestCaseProcessedContentBean {

    private String error;

    private String rawContent;
    private String modifiedContent;

    private String rawSubject;
    private String modifiedSubject;

    /**
     * Written by setBodyCleanupLog but read through getCleanupLog, so the setter and getter carry
     * different property names.
     */
    private List<IJEMHReportEntry> bodyCleanupLog;
    private List<IJEMHReportEntry> bodyDelimLog;
    /**
     * The lists hold the IJEMHReportEntry interface type, and ReportEntryBean is one
     * implementation.
     */
    private List<IJEMHReportEntry> subjectCleanupLog;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setRawContent(String content) {
        this.rawContent = content;
    }

    public String getRawContent() {
        return this.rawContent;
    }

    public void setModifiedContent(String content) {
        this.modifiedContent = content;
    }

    public String getModifiedContent() {
        return this.modifiedContent;
    }

    public void setRawSubject(String subject) {
        this.rawSubject = subject;
    }

    public String getRawSubject() {
        return rawSubject;
    }

    public void setModifiedSubject(String modifiedSubject) {
        this.modifiedSubject = modifiedSubject;
    }

    public String getModifiedSubject() {
        return modifiedSubject;
    }

    public void setSubjectCleanupLog(List<IJEMHReportEntry> list) {
        this.subjectCleanupLog = list;
    }

    public List<IJEMHReportEntry> getSubjectCleanupLog() {
        return this.subjectCleanupLog;
    }

    public void setBodyCleanupLog(List<IJEMHReportEntry> list) {
        this.bodyCleanupLog = list;
    }

    /**
     * Returns the body cleanup list; the subject one comes from getSubjectCleanupLog.
     */
    public List<IJEMHReportEntry> getCleanupLog() {
        return this.bodyCleanupLog;
    }

    public void setBodyDelimLog(List<IJEMHReportEntry> list) {
        this.bodyDelimLog = list;
    }

    public List<IJEMHReportEntry> getBodyDelimLog() {
        return this.bodyDelimLog;
    }
}
