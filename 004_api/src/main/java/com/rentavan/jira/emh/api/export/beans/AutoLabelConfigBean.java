/*
 * Holds the auto-label settings exported as the AutoLabelConfig element: an enable flag, minimum
 * and maximum character counts, capture mode, delimiter, flags for suggestions, unique originals
 * and the sender domain, sender whitelist and blacklist strings, and where the sender domain is
 * stored. Ignored words and substitutions nest as AutoLabelIgnoreItemBean and
 * AutoLabelSubstituteItemBean entries, and the sender-domain field choice nests a
 * CustomFieldSelectionBean. Each accessor only stores or returns its field, with no validation.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "AutoLabelConfig")
public class AutoLabelConfigBean {

    private boolean fIsEnabled;
    /**
     * Both start at 0, and neither setter checks for negative values or that fMinChars stays at or
     * below fMaxChars.
     */
    private int fMinChars, fMaxChars;
    /**
     * Both lists are null until set and are held as the caller's own list objects, so adding to a
     * passed list later changes this bean too.
     */
    private List<AutoLabelIgnoreItemBean> fIgnores;
    private List<AutoLabelSubstituteItemBean> fSubstitutes;
    private String fCaptureMode;
    private boolean fAddSuggestions;
    private boolean fAddUniqueOriginals;
    private String fDelimiter;
    private boolean isAddSenderDomain;
    /**
     * Each is one string, and nothing here splits it into entries.
     */
    private String senderWhitelist;
    private String senderBlacklist;
    /**
     * senderDomainStorage and senderDomainCf are plain strings beside the structured
     * senderDomainCFSelection; no setter keeps the three in step.
     */
    private String senderDomainStorage;
    private String senderDomainCf;
    private CustomFieldSelectionBean senderDomainCFSelection;
    private boolean fCanCreateLabels;
    private int fId;

    public void setCaptureMode(String mode) {
        fCaptureMode = mode;

    }

    public String getCaptureMode() {
        return fCaptureMode;
    }

    public boolean isEnabled() {
        return fIsEnabled;
    }

    public void setEnabled(boolean enabled) {
        fIsEnabled = enabled;
    }

    public int getMinChars() {
        return fMinChars;
    }

    public void setMinChars(int minChars) {
        fMinChars = minChars;
    }

    public int getMaxChars() {
        return fMaxChars;
    }

    public void setMaxChars(int maxChars) {
        fMaxChars = maxChars;
    }

    public String getDelimiter() {
        return fDelimiter;
    }

    public void setDelimiter(String delimiter) {
        fDelimiter = delimiter;
    }

    public boolean isAddSuggestions() {
        return fAddSuggestions;
    }

    public void setAddSuggestions(boolean val) {
        fAddSuggestions = val;
    }

    public boolean isAddUniqueOriginals() {
        return fAddUniqueOriginals;
    }

    public void setAddUniqueOriginals(boolean val) {
        fAddUniqueOriginals = val;
    }

    /**
     * Wraps the entries in an Ignores element, and XmlElementRef takes each entry's name from
     * AutoLabelIgnoreItemBean's root element, Ignore. A null list writes no wrapper.
     */
    @XmlElementWrapper(name = "Ignores")
    @XmlElementRef(name = "Ignore")
    public List<AutoLabelIgnoreItemBean> getIgnores() {
        return fIgnores;
    }

    public void setIgnores(List<AutoLabelIgnoreItemBean> ignores) {
        this.fIgnores = ignores;
    }

    /**
     * Same shape as the ignores, with a Substitutes wrapper whose entries take the root name
     * Substitute.
     */
    @XmlElementWrapper(name = "Substitutes")
    @XmlElementRef(name = "Substitute")
    public List<AutoLabelSubstituteItemBean> getSubstitutes() {
        return fSubstitutes;
    }

    public void setSubstitutes(List<AutoLabelSubstituteItemBean> subs) {
        fSubstitutes = subs;
    }

    public boolean isAddSenderDomain() {
        return isAddSenderDomain;
    }

    public void setAddSenderDomain(boolean isAddSenderDomain) {
        this.isAddSenderDomain = isAddSenderDomain;
    }

    public String getSenderDomainStorage() {
        return senderDomainStorage;
    }

    public void setSenderDomainStorage(String senderDomainStorage) {
        this.senderDomainStorage = senderDomainStorage;
    }

    public String getSenderWhitelist() {
        return senderWhitelist;
    }

    public void setSenderWhitelist(String senderWhitelist) {
        this.senderWhitelist = senderWhitelist;
    }

    public String getSenderBlacklist() {
        return senderBlacklist;
    }

    public void setSenderBlacklist(String senderBlacklist) {
        this.senderBlacklist = senderBlacklist;
    }

    public String getSenderDomainCf() {
        return senderDomainCf;
    }

    public void setSenderDomainCf(String senderDomainCf) {
        this.senderDomainCf = senderDomainCf;
    }

    public CustomFieldSelectionBean getSenderDomainCFSelection() {
        return senderDomainCFSelection;
    }

    public void setSenderDomainCFSelection(final CustomFieldSelectionBean selection) {
        senderDomainCFSelection = selection;
    }

    public boolean isCanCreateLabels() {
        return fCanCreateLabels;
    }

    public void setCanCreateLabels(boolean canCreateLabels) {
        fCanCreateLabels = canCreateLabels;
    }

    public void setId(int id) {
        fId = id;
    }

    public int getId() {
        return fId;
    }

}
