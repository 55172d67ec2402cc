/*
 * Default values for the ad hoc mail UI, kept in one bean that JAXB reads and writes through its
 * public getter and setter pairs (PUBLIC_MEMBER access). There is no logic: each setter stores its
 * argument as given and each getter returns the field, so array setters keep the caller's
 * reference. Recipient, sender, reply-to, template, content, comment, security and UI-toggle
 * settings sit side by side without any checks between them. Because binding goes through the
 * accessors, each XML or JSON key comes from the accessor name, not the field name. Renaming an
 * accessor changes the wire format the UI depends on.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is the data bean for default configurable values used in AdHoc UI mails. 
 *
 */
@XmlRootElement(name="adHocDEfaults")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class AdHocDefaults {
	/**
	 * Each of to, cc and bcc has three separate string forms: a plain value, a custom-field form
	 * and an entities form. All start null, and nothing here relates one form to another.
	 */
	private String to, toCustField, toEntities, cc, ccCustField, ccEntities, bcc, bccCustField, bccEntities, fromAddress, fromPersonal;
	private String replyToAddress,replyToPersonal;
	private String contentType;
	private int templateSetId;
	/**
	 * Only custContent is initialised in this declarator: it starts as a prompt followed by five
	 * newlines, so a new bean pre-fills the editor with that text. custSubject starts null.
	 */
	private String custSubject, custContent = "Enter your comment here\n\n\n\n\n";
	private String commentSecurityLevel;
	/**
	 * True by default, so content is added as a comment unless a caller sets it false.
	 */
	private boolean addContentAsComment = true;
	/**
	 * Zero until a template number is set.
	 */
	private int adhocAutocommentTemplate = 0;
	/**
	 * Also true by default, unlike immediateDelivery on the next line, which starts false.
	 */
	private boolean sendCommentEvent = true;
	private boolean immediateDelivery = false;
	/**
	 * Of these four toggles, only hideSettingsTab starts true. The other three start false.
	 */
	private boolean uiKissMode = false, showAllCustomFields = false, disableMailThreading = false, hideSettingsTab = true;
	private String configSource;
	private String securityConfigSource;
	/**
	 * All three arrays are null until set. A getter can return null, not an empty array.
	 */
	private String[] securityRoles, securityGroups, securityUsers;
	/**
	 * Exposed through getCustomContentMarkup and setCustomContentMarkup, so its bound key is
	 * customContentMarkup rather than the field name.
	 */
	private String customAdHocContentMarkup;
	/**
	 * C-style array declaration, equivalent to int[]. It stays null until setTemplateSetOrder is
	 * called.
	 */
	private int templateSetOrder[];
	/**
	 * A new bean starts with the editor value "richtext" unless this is overwritten.
	 */
	private String contentEditor = "richtext";
	/**
	 * Exposed as attMaxTotalSize by its accessors, so the key has no MB suffix. It starts at 0.
	 */
	private int attMaxTotalSizeMB = 0;
	private boolean excludeSubjPref;
	private boolean recipientAutoUpdate = false;
	/**
	 * Null until set, like the security arrays.
	 */
	private String[] ccHandling;
	private String handlingJiraUsersCF;
	private String handlingNonJiraUsersCF;
	private boolean removeJiraFingerPrintHeader;

	public boolean isRemoveJiraFingerPrintHeader() {
		return removeJiraFingerPrintHeader;
	}

	public void setRemoveJiraFingerPrintHeader(boolean removeJiraFingerPrintHeader) {
		this.removeJiraFingerPrintHeader = removeJiraFingerPrintHeader;
	}

	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getToCustField() {
		return toCustField;
	}
	public void setToCustField(String toCustField) {
		this.toCustField = toCustField;
	}

	public String getToEntities() {
		return toEntities;
	}

	public void setToEntities(String to) {
		this.toEntities = to;
	}

	public String getCc() {
		return cc;
	}
	public void setCc(String cc) {
		this.cc = cc;
	}
	public String getCcCustField() {
		return ccCustField;
	}
	public void setCcCustField(String ccCustField) {
		this.ccCustField = ccCustField;
	}
	

	public String getCcEntities() {
		return ccEntities;
	}

	public void setCcEntities(String to) {
		this.ccEntities = to;
	}

	public String getBcc() {
		return bcc;
	}
	public void setBcc(String bcc) {
		this.bcc = bcc;
	}
	public String getBccCustField() {
		return bccCustField;
	}
	public void setBccCustField(String bccCustField) {
		this.bccCustField = bccCustField;
	}

	public String getBccEntities() {
		return bccEntities;
	}

	public void setBccEntities(String to) {
		this.bccEntities = to;
	}

	public String getFromAddress() {
		return fromAddress;
	}
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}
	public String getFromPersonal() {
		return fromPersonal;
	}
	public void setFromPersonal(String fromPersonal) {
		this.fromPersonal = fromPersonal;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public int getTemplateSetId() {
		return templateSetId;
	}
	public void setTemplateSetId(int templateSetId) {
		this.templateSetId = templateSetId;
	}
	public String getCustSubject() {
		return custSubject;
	}
	public void setCustSubject(String custSubject) {
		this.custSubject = custSubject;
	}
	public String getCustContent() {
		return custContent;
	}
	public void setCustContent(String custContent) {
		this.custContent = custContent;
	}
	public String getCommentSecurityLevel() {
		return commentSecurityLevel;
	}
	public void setCommentSecurityLevel(String commentSecurityLevel) {
		this.commentSecurityLevel = commentSecurityLevel;
	}
	public boolean isAddContentAsComment() {
		return addContentAsComment;
	}
	public void setAddContentAsComment(boolean addContentAsComment) {
		this.addContentAsComment = addContentAsComment;
	}
	public void setAdhocAutocommentTemplate(int adhocAutocommentTemplate) {
		this.adhocAutocommentTemplate = adhocAutocommentTemplate;
	}
	public int getAdhocAutocommentTemplate() {
		return adhocAutocommentTemplate;
	}
	public boolean isSendCommentEvent() {
		return sendCommentEvent;
	}
	public void setSendCommentEvent(boolean sendCommentEvent) {
		this.sendCommentEvent = sendCommentEvent;
	}
	public boolean isImmediateDelivery() {
		return immediateDelivery;
	}
	public void setImmediateDelivery(boolean immediateDelivery) {
		this.immediateDelivery = immediateDelivery;
	}
	public String getConfigSource() {
		return configSource;
	}
	public void setConfigSource(String configSource) {
		this.configSource = configSource;
	}

	public boolean isUiKissMode() {
		return uiKissMode;
	}

	public void setUiKissMode(boolean uiKissMode) {
		this.uiKissMode = uiKissMode;
	}
	
	/**
	 * The wrapper groups the array items under one AdHocRoles element instead of repeating them at
	 * the top level. The groups and users setters below do the same with their own wrapper names.
	 */
	@XmlElementWrapper(name="AdHocRoles")
	public void setSecurityRoles(String[] roles) {
		this.securityRoles = roles;
	}
	
	public String[] getSecurityRoles() {
		return this.securityRoles;
	}
	
	@XmlElementWrapper(name="AdHocGroups")
	public void setSecurityGroups(String[] groups) {
		this.securityGroups = groups;
	}
	
	public String[] getSecurityGroups() {
		return this.securityGroups;
	}
	
	@XmlElementWrapper(name="AdHocUsers")
	public void setSecurityUsers(String[] users) {
		this.securityUsers = users;
	}
	
	public String[] getSecurityUsers() {
		return this.securityUsers;
	}

	public String getSecurityConfigSource() {
		return securityConfigSource;
	}

	public void setSecurityConfigSource(String securityConfigSource) {
		this.securityConfigSource = securityConfigSource;
	}

	/**
	 * The accessor name drops "AdHoc", and binding follows the accessor, so the key is
	 * customContentMarkup.
	 */
	public void setCustomContentMarkup(String customAdHocContentMarkup) {
		this.customAdHocContentMarkup = customAdHocContentMarkup;
	}
	
	public String getCustomContentMarkup() {
		return this.customAdHocContentMarkup;
	}

	public String getReplyToAddress() {
		return replyToAddress;
	}

	public void setReplyToAddress(String replyToAddress) {
		this.replyToAddress = replyToAddress;
	}

	public String getReplyToPersonal() {
		return replyToPersonal;
	}

	public void setReplyToPersonal(String replyToPersonal) {
		this.replyToPersonal = replyToPersonal;
	}
	
	public boolean isShowAllCustomFields() {
		return showAllCustomFields;
	}

	public void setShowAllCustomFields(boolean show) {
		this.showAllCustomFields = show;
	}

	public void setContentEditor(String contentEditorRads) {
		this.contentEditor = contentEditorRads;
	}

	public String getContentEditor() {
		return contentEditor;
	}

	/**
	 * Stores the given array itself, so later changes the caller makes to it show up in this bean.
	 */
	public void setTemplateSetOrder(int[] templateSetOrder) {
		this.templateSetOrder = templateSetOrder;
	}

	public int[] getTemplateSetOrder() {
		return this.templateSetOrder;
	}

	public void setDisableMailThreading(boolean disableMailThreading) {
		this.disableMailThreading = disableMailThreading;
	}
	
	public boolean isDisableMailThreading() {
		return disableMailThreading;
	}

	public boolean isHideSettingsTab() {
		return hideSettingsTab;
	}

	public void setHideSettingsTab(boolean hideSettingsTab) {
		this.hideSettingsTab = hideSettingsTab;
	}

	/**
	 * The accessor pair is named attMaxTotalSize, and that name, not the field name, sets the
	 * bound key.
	 */
	public void setAttMaxTotalSize(int size) {
		this.attMaxTotalSizeMB = size;
	}
	
	public int getAttMaxTotalSize() {
		return attMaxTotalSizeMB;
	}

	public boolean isExcludeSubjPref() {
		return excludeSubjPref;
	}

	public void setExcludeSubjPref(boolean excludeSubjPref) {
		this.excludeSubjPref = excludeSubjPref;
	}

	public boolean isRecipientAutoUpdate() {
		return recipientAutoUpdate;
	}

	public void setRecipientAutoUpdate(boolean recipientAutoUpdate) {
		this.recipientAutoUpdate = recipientAutoUpdate;
	}
	
	public String[] getCcHandling() {
		return this.ccHandling;
	}
	
	/**
	 * Keeps the caller's array reference as given, with no copy and no null check.
	 */
	public void setCcHandling(String[] ccHandling) {
		this.ccHandling = ccHandling;
	}
	
	public String getHandlingJiraUsersCF() {
		return handlingJiraUsersCF;
	}

	public void setHandlingJiraUsersCF(String handlingJiraUsersCF) {
		this.handlingJiraUsersCF = handlingJiraUsersCF;
	}
	public String getHandlingNonJiraUsersCF() {
		return handlingNonJiraUsersCF;
	}

	public void setHandlingNonJiraUsersCF(String handlingNonJiraUsersCF) {
		this.handlingNonJiraUsersCF = handlingNonJiraUsersCF;
	}
}
