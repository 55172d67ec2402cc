/*
 * Describes one stored version of a template set for the UI: its subject, html and text bodies,
 * and three flags that tell the client which of those bodies the transport uses. A caller fills
 * every property through the setters. There is no constructor logic, so the numbers start at 0,
 * the text at null and the flags at false.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One stored version of a template set, with its templates. The needs flags tell which of subject,
 * html and text the set's transport uses; they stay false when no transport matched.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TemplateSetHistoryBean {

    /**
     * id identifies this history entry, templateSetId the set it belongs to, and version holds the
     * set's version number stored with this entry.
     */
    private int id;
    private int version;
    private int templateSetId;
    /**
     * templateType and templateTransportKey are plain strings; they are not checked against any
     * known type here.
     */
    private String templateType;
    private String templateTransportKey;
    /**
     * The bodies and the flags are set separately, so a body can hold text while its matching flag
     * is false.
     */
    private String subject;
    private String html;
    private String text;
    /**
     * Each flag pairs with one body: NeedsSubject with subject, NeedsHtml with html and NeedsText
     * with text. JAXB writes them through the is-getters as properties of the same names.
     */
    private boolean templateTransportNeedsSubject;
    private boolean templateTransportNeedsHtml;
    private boolean templateTransportNeedsText;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getTemplateSetId() {
        return templateSetId;
    }

    public void setTemplateSetId(int templateSetId) {
        this.templateSetId = templateSetId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getTemplateTransportKey() {
        return templateTransportKey;
    }

    public void setTemplateTransportKey(String templateTransportKey) {
        this.templateTransportKey = templateTransportKey;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isTemplateTransportNeedsSubject() {
        return templateTransportNeedsSubject;
    }

    public void setTemplateTransportNeedsSubject(boolean templateTransportNeedsSubject) {
        this.templateTransportNeedsSubject = templateTransportNeedsSubject;
    }

    public boolean isTemplateTransportNeedsHtml() {
        return templateTransportNeedsHtml;
    }

    public void setTemplateTransportNeedsHtml(boolean templateTransportNeedsHtml) {
        this.templateTransportNeedsHtml = templateTransportNeedsHtml;
    }

    public boolean isTemplateTransportNeedsText() {
        return templateTransportNeedsText;
    }

    public void setTemplateTransportNeedsText(boolean templateTransportNeedsText) {
        this.templateTransportNeedsText = templateTransportNeedsText;
    }
}
