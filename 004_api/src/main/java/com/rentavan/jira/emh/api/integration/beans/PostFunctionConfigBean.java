package com.rentavan.jira.emh.api.integration.beans;

import com.rentavan.jira.emh.api.IJEMHDataTypes;

/**
 * Holds the settings of one notification post function. Each CSV getter splits on a bare comma
 * with no trimming, so "a, b" gives "a" and " b". String.split keeps leading empty items and drops
 * trailing ones, so ",a,," gives "" and "a". A null list gives a null array.
 */
public class PostFunctionConfigBean {

	/**
	 * Taken from the constant's name, so renaming that constant changes the default content type
	 * of every new instance.
	 */
	public static final String DEFAULT_CONTENT_TYPE = IJEMHDataTypes.EmailFormatTypes.text.name();
	/**
	 * values() builds a new array on every call. This one is built once and shared by all
	 * instances and subclasses, so writing to its elements affects every reader.
	 */
	protected static final IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY[] POSTFUNCTION_NOTIFICATION_ENTITIES = IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.values();
	
	/**
	 * Matched by exact, case-sensitive name in setAttachmentSelectionMethod, so renaming a
	 * constant changes which stored strings are accepted.
	 */
	public enum ATTACHMENT_SELECTION_METHOD {
		none,
		transition,
		recent,
		all
	}

	private String contentType = DEFAULT_CONTENT_TYPE;
	/**
	 * These defaults hold until the matching setters run. A new bean names this transport key, ids
	 * of 0 and an empty description.
	 */
	private String transportKey = "default-email";
	private int transportConfigId = 0;
	private int templateSetId = 0;
	private String transportConfigDescription = "";
	private String toList;
	private String ccList;
	private String bccList;
	private String subjectOverride;
	private String contentOverride;
	private String recipients;
	private String toListCfCsv;
	private String ccListCfCsv;
	private String bccListCfCsv;
	/**
	 * The four custom field ids below stay 0 until set, and the personal and address strings stay
	 * null.
	 */
	private String senderPersonal;
	private long senderPersonalCfId;
	private String senderAddress;
	private long senderAddressCfId;
	private String replyToPersonal;
	private long replyToPersonalCfId;
	private String replyToAddress;
	private long replyToAddressCfId;
	private long recentAttachmentsWindow = 5000L; // milliseconds (5s)
	private String attachmentFilenameFilters;
	private String transitionAttachmentsCf;
	private boolean addContentAsComment;
	private String commentSecurityRole;
	private boolean sendCommentEvent;
	private String toListEntities;
	private String ccListEntities;
	private String bccListEntities;
	private String customContentMarkup;
	private int customStyleId;
	/**
	 * Kept as an enum name string, not the enum. It is null until setAttachmentSelectionMethod
	 * runs, and after that it is always one of the four names.
	 */
	private String fAttachmentSelectionMethod;
	private boolean showAllCustomFields = false;
	private boolean disableMailThreading = false;
	private boolean excludeSubjectPrefix = false;
	private String mailHeaderScript = null;
	/**
	 * Null, not empty, until set. getStaticResourcesAsArray returns null for a null value.
	 */
	private String staticResourceCsv = null;
	private int adhocAutoCommentTemplateId;

	/**
	 * The accessor names omit the id suffix, so a bean mapper sees a property named
	 * adhocAutoCommentTemplate that holds a template id.
	 */
	public int getAdhocAutoCommentTemplate() {
		return adhocAutoCommentTemplateId;
	}

	/**
	 * Sets the id of a template to use as an automatic comment template for adhoc emails
	 * @param id
	 */
	public void setAdhocAutoCommentTemplate(int id) {
		this.adhocAutoCommentTemplateId = id;
	}

	/**
	 * Sets the personal part of the 'From' email header
	 * @param personal name
	 */
	public void setSenderPersonal(String personal) {
		this.senderPersonal = personal;
	}

	/**
	 * @return personal 'From' email header descriptor associated with this object
	 */
	public String getSenderPersonal() {
		return senderPersonal;
	}

	/**
	 * Sets the address part of the 'From' email header
	 * @param address email address
	 */
	public void setSenderAddress(String address) {
		this.senderAddress = address;
	}

	/**
	 * @return address part of the 'From' email header associated with this object
	 */
	public String getSenderAddress() {
		return senderAddress;
	}

	/**
	 * @return the transport configuration description
	 */
	public String getTransportConfigDescription() {
		return transportConfigDescription;
	}

	/**
	 * @param transportConfigDescription the description to set
	 */
	public void setTransportConfigDescription(String transportConfigDescription) {
		this.transportConfigDescription = transportConfigDescription;
	}


	/**
	 * @return the transport id
	 */
	public int getTransportConfigId() {
		return transportConfigId;
	}

	/**
	 * @param transportConfigId the transport id
	 */
	public void setTransportConfigId(int transportConfigId) {
		this.transportConfigId = transportConfigId;
	}

	/**
	 * @return the recipients
	 */
	public String getRecipients() {
		return recipients;
	}

	/**
	 * @param recipients the recipients to set
	 */
	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	/**
	 * @return the toList
	 */
	public String getToList() {
		return toList;
	}

	/**
	 * @param toList the toList to set
	 */
	public void setToList(String toList) {
		this.toList = toList;
	}

	/**
	 * @return the toList as string[]
	 */
	public String[] getToListAsArray() {
		// Null when no To list was set. The class note describes how items are split.
		String[] ret = null;
		if (toList != null) {
			ret = toList.split(",");
		}
		return ret;
	}

	/**
	 * @return the ccList
	 */
	public String getCcList() {
		return ccList;
	}

	/**
	 * Returns the CSV encoded Cc list as a string array
	 * @return Cc string array
	 */
	public String[] getCcListAsArray() {
		String[] ret = null;
		if (ccList != null) {
			ret = ccList.split(",");
		}
		return ret;
	}
	/**
	 * @param ccList the ccList to set
	 */
	public void setCcList(String ccList) {
		this.ccList = ccList;
	}

	/**
	 * @return the bccList
	 */
	public String getBccList() {
		return bccList;
	}

	/**
	 * Returns the CSV encoded Bcc list as a string array
	 * @return Bcc string array
	 */
	public String[] getBccListAsArray() {
		String[] ret = null;
		if (bccList != null) {
			ret = bccList.split(",");
		}
		return ret;
	}
	/**
	 * @param bccList the bccList to set
	 */
	public void setBccList(String bccList) {
		this.bccList = bccList;
	}

	/**
	 * @return the subjectOverride
	 */
	public String getSubjectOverride() {
		return subjectOverride;
	}

	/**
	 * @param subjectOverride the subjectOverride to set
	 */
	public void setSubjectOverride(String subjectOverride) {
		this.subjectOverride = subjectOverride;
	}

	/**
	 * @return the contentOverride
	 */
	public String getContentOverride() {
		return contentOverride;
	}

	/**
	 * @param contentOverride the contentOverride to set
	 */
	public void setContentOverride(String contentOverride) {
		this.contentOverride = contentOverride;
	}

	/**
	 * @return the transportKey
	 */
	public String getTransportKey() {
		return transportKey;
	}

	/**
	 * @param transportKey the transportKey to set
	 */
	public void setTransportKey(String transportKey) {
		this.transportKey = transportKey;
	}

	/**
	 * @return the templateSetId
	 */
	public int getTemplateSetId() {
		return templateSetId;
	}

	/**
	 * @param templateSetId the templateSetId to set
	 */
	public void setTemplateSetId(int templateSetId) {
		this.templateSetId = templateSetId;
	}

	/**
	 * @return content-type
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @param contentType the content-type to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @param toListCfCsv the toListCfCsv to set
	 */
	public void setToListCustomFields(String toListCfCsv) {
		this.toListCfCsv = toListCfCsv;
	}

	/**
	 * @return CSV list of custom field ids
	 */
	public String getToListCustomFields() {
		return toListCfCsv;
	}

	/**
	 * @param toListEntities the toListEntities to set
	 */
	public void setToListEntities(String toListEntities) {
		this.toListEntities = toListEntities;
	}

	/**
	 * @return the toListEntities
	 */
	public String getToListEntities() {
		return toListEntities;
	}

	/**
	 * Returns the CSV encoded entity list as a string array
	 * @return entity string array
	 */
	public String[] getToListEntitiesAsArray() {
		String[] ret = null;
		if (toListEntities != null) {
			ret = toListEntities.split(",");
		}
		return ret;
	}

	/**
	 * Returns the CSV encoded custom field list as a string array
	 * @return custom field string array
	 */
	public String[] getToListCustomFieldsAsArray() {
		// Items are custom field ids kept as strings. Nothing here checks that they are numeric.
		String[] ret = null;
		if (toListCfCsv != null) {
			ret = toListCfCsv.split(",");
		}
		return ret;
	}

	/**
	 * @param ccListCfCsv the ccListCfCsv to set
	 */
	public void setCcListCustomFields(String ccListCfCsv) {
		this.ccListCfCsv = ccListCfCsv;
	}

	/**
	 * @param ccListEntities the ccListEntities to set
	 */
	public void setCcListEntities(String ccListEntities) {
		this.ccListEntities = ccListEntities;
	}

	/**
	 * @return the ccListEntities
	 */
	public String getCcListEntities() {
		return ccListEntities;
	}

	/**
	 * Returns the CSV encoded entity list as a string array
	 * @return entity string array
	 */
	public String[] getCcListEntitiesAsArray() {
		String[] ret = null;
		if (ccListEntities != null) {
			ret = ccListEntities.split(",");
		}
		return ret;
	}

	/**
	 * Returns the CSV encoded custom field list as a string array
	 * @return custom field string array
	 */
	public String[] getCcListCustomFieldsAsArray() {
		String[] ret = null;
		if (ccListCfCsv != null) {
			ret = ccListCfCsv.split(",");
		}
		return ret;
	}

	/**
	 * @return CSV list of custom field ids
	 */
	public String getCcListCustomFields() {
		return ccListCfCsv;
	}

	/**
	 * @param bccListCfCsv the bccListCfCsv to set
	 */
	public void setBccListCustomFields(String bccListCfCsv) {
		this.bccListCfCsv = bccListCfCsv;
	}

	/**
	 * Returns the CSV encoded custom field list as a string array
	 * @return custom field string array
	 */
	public String[] getBccListCustomFieldsAsArray() {
		String[] ret = null;
		if (bccListCfCsv != null) {
			ret = bccListCfCsv.split(",");
		}
		return ret;
	}

	/**
	 * @return CSV list of custom field ids
	 */
	public String getBccListCustomFields() {
		return bccListCfCsv;
	}

	/**
	 * @param bccListEntities the bccListEntities to set
	 */
	public void setBccListEntities(String bccListEntities) {
		this.bccListEntities = bccListEntities;
	}

	/**
	 * @return the bccListEntities
	 */
	public String getBccListEntities() {
		return bccListEntities;
	}

	/**
	 * Returns the CSV encoded entity list as a string array
	 * @return entity string array
	 */
	public String[] getBccListEntitiesAsArray() {
		String[] ret = null;
		if (bccListEntities != null) {
			ret = bccListEntities.split(",");
		}
		return ret;
	}

	/**
	 * @param attachmentFilenameFilters the attachmentFilters as csv list
	 */
	public void setAttachmentFilenameFilters(String attachmentFilenameFilters) {
		this.attachmentFilenameFilters = attachmentFilenameFilters;
	}

	/**
	 * @return csv list of attachment filters
	 */
	public String getAttachmentFilenameFilters() {
		return attachmentFilenameFilters;
	}

	/**
	 * Sets the time window in which an attachment must have been added to the issue
	 * in order to be considered relevant to this notification
	 * @param window the time window in milliseconds
	 */
	public void setRecentAttachmentsWindow(Long window) {
		// The boxed parameter is assigned to a primitive long, so passing null throws
		// NullPointerException. Passing 30000 gives a 30 second window.
		this.recentAttachmentsWindow = window;
	}

	/**
	 * @return number milliseconds (convert to seconds ms/1000)
	 */
	public long getRecentAttachmentsWindow() {
		return recentAttachmentsWindow;
	}

	/**
	 * @return true if the content should be added as a comment to the issue
	 */
	public boolean isAddContentAsComment() {
		return addContentAsComment;
	}

	/**
	 * Set to true if the content should be added as a comment to the issue
	 * @param addAsComment
	 */
	public void setAddContentAsComment(boolean addAsComment) {
		this.addContentAsComment = addAsComment;
	}

	/**
	 * @return security role under which the comment will be added
	 */
	public String getCommentSecurityRole() {
		return commentSecurityRole;
	}

	/**
	 * Sets a security role under which the comment should be added (if addContentAsComment is true)
	 * @param roleId JIRA Security Role ID
	 */
	public void setCommentSecurityRole(String roleId) {
		// Stored as given. It is not checked against addContentAsComment here.
		commentSecurityRole = roleId;
	}

	/**
	 * @return true if the comment should be added as a comment event
	 */
	public boolean isSendCommentEvent() {
		return sendCommentEvent;
	}

	/**
	 * Set to true if the comment should be added as a comment event
	 * @param sendAsEvent
	 */
	public void setSendCommentEvent(boolean sendAsEvent) {
		this.sendCommentEvent = sendAsEvent;
	}

	/**
	 * @return the transitionAttachmentsCf
	 */
	public String getTransitionAttachmentsCf() {
		return transitionAttachmentsCf;
	}

	/**
	 * @param attachmentCfName the custom field name representing the file/files to be
	 * added to the outgoing mail
	 */
	public void setTransitionAttachmentsCf(String attachmentCfName) {
		this.transitionAttachmentsCf = attachmentCfName;
	}

	/**
	 * @param customContentMarkup the custom content markup
	 */
	public void setCustomContentMarkup(String customContentMarkup) {
		this.customContentMarkup = customContentMarkup;
	}

	/**
	 * @return the custom content markup
	 */
	public String getCustomContentMarkup() {
		return customContentMarkup;
	}

	/**
	 * @param customStyleId the externally provided style id
	 */
	public void setCustomStyleId(int customStyleId) {
		this.customStyleId = customStyleId;
	}

	/**
	 * @return external custom style id
	 */
	public int getCustomStyleId() {
		return customStyleId;
	}

	/**
	 * The concrete attachment selection method to use
	 * @param selectionMethod
	 */
	public void setAttachmentSelectionMethod(String selectionMethod) {
		// Null or empty input selects none. Otherwise valueOf must match a constant exactly:
		// "recent" is kept, while "Recent" or an unknown word makes valueOf throw
		// IllegalArgumentException, and none is stored.
		if (selectionMethod != null && selectionMethod.length() > 0) {
			try {
				// valueOf followed by name() stores the constant's own spelling, which equals the
				// input whenever the input is accepted.
				this.fAttachmentSelectionMethod = ATTACHMENT_SELECTION_METHOD.valueOf(selectionMethod).name();
			}
			catch (Exception e) {
				this.fAttachmentSelectionMethod = ATTACHMENT_SELECTION_METHOD.none.name();
			}
		}
		else {
			this.fAttachmentSelectionMethod = ATTACHMENT_SELECTION_METHOD.none.name();
		}
	}

	/**
	 * @return the attachmentSelectionMethod
	 */
	public String getAttachmentSelectionMethod() {
		return fAttachmentSelectionMethod;
	}

	/**
	 * @return personal name of the reply-to email header
	 */
	public String getReplyToPersonal() {
		return replyToPersonal;
	}

	/**
	 * Sets the personal name of the reply-to email header
	 * @param replyToPersonal personal name
	 */
	public void setReplyToPersonal(String replyToPersonal) {
		this.replyToPersonal = replyToPersonal;
	}

	/**
	 * @return the reply-to address
	 */
	public String getReplyToAddress() {
		return replyToAddress;
	}

	/**
	 * Sets the reply to email address
	 * @param replyToAddress
	 */
	public void setReplyToAddress(String replyToAddress) {
		this.replyToAddress = replyToAddress;
	}

	/**
	 * @return the sender personal custom field id
	 */
	public long getSenderPersonalCfId() {
		return senderPersonalCfId;
	}

	/**
	 * Sets the field to use to obtain the description part
	 * to be included in the 'From' email header
	 * @param senderPersonalReplacementId the custom field id to set
	 */
	public void setSenderPersonalCfId(long senderPersonalReplacementId) {
		this.senderPersonalCfId = senderPersonalReplacementId;
	}

	/**
	 * @return the sender address custom field id
	 */
	public long getSenderAddressCfId() {
		return senderAddressCfId;
	}

	/**
	 * Sets the field to use to obtain the email address part
	 * to be included in the 'From' email header
	 * @param senderAddressReplacementCfId the custom field id to set
	 */
	public void setSenderAddressCfId(long senderAddressReplacementCfId) {
		this.senderAddressCfId = senderAddressReplacementCfId;
	}

	/**
	 * @return the reply-to personal custom field id
	 */
	public long getReplyToPersonalCfId() {
		return replyToPersonalCfId;
	}

	/**
	 * @param replyToPersonalReplacementCfId the custom field id to set
	 */
	public void setReplyToPersonalCfId(long replyToPersonalReplacementCfId) {
		this.replyToPersonalCfId = replyToPersonalReplacementCfId;
	}

	/**
	 * @return the reply-to address custom field id
	 */
	public long getReplyToAddressCfId() {
		return replyToAddressCfId;
	}

	/**
	 * @param replyToAddressReplacementCfId the custom field id to set
	 */
	public void setReplyToAddressCfId(long replyToAddressReplacementCfId) {
		this.replyToAddressCfId = replyToAddressReplacementCfId;
	}

	/**
	 * Sets whether or not the notification summary should display all relevant custom fields
	 * @param allFields
	 */
	public void setShowAllCustomFields(boolean allFields) {
		this.showAllCustomFields = allFields;
	}
	
	/**
	 * @return true if this notification should show all custom fields
	 */
	public boolean isShowAllCustomFields() {
		return this.showAllCustomFields;
	}
	
	/**
	 * @return script text used to define custom headers
	 */
	public String getMailHeaderScript() {
		return mailHeaderScript;
	}
	
	/**
	 * Sets the mail header script to use
	 * @param headerScriptText
	 */
	public void setMailHeaderScript(String headerScriptText) {
		this.mailHeaderScript = headerScriptText;
	}
	
	/**
	 * Sets a comma separated list of static resource IDs or 'none'
	 * @param csv
	 */
	public void setStaticResources(String csv) {
		// Read back through getAttachmentStaticResources. Because the names differ, bean
		// introspection treats staticResources and attachmentStaticResources as separate
		// properties.
		staticResourceCsv = csv;
	}
	
	/**
	 * Gets a comma separated list of static resource IDs
	 * @return static resource identifiers
	 */
	public String getAttachmentStaticResources() {
		return staticResourceCsv;
	}
	
	/**
	 * Gets a static resource string array
	 * @return null if any element is 'none' otherwise a string array with one or more elements
	 */
	public String[] getStaticResourcesAsArray() {
		// Any item equal to none, ignoring case, cancels the whole list. "4,7" gives ["4", "7"]
		// and "4,NONE" gives null. " none" with a leading space is not matched.
		String[] ret = null;
		if (this.staticResourceCsv != null) {
			ret = this.staticResourceCsv.split(",");
			// split removes trailing empty strings, so a value made only of commas yields length
			// 0. That skips the loop, and an empty array is returned rather than null.
			if (ret.length > 0) {
				for (int i=0; i<ret.length; i++) {
					if (ret[i].equalsIgnoreCase("none")) {
						ret = null;
						return ret;
					}
				}
				return ret;
			}
		}
		return ret;
	}
	
	/**
	 * @return true if mail threading is disabled, otherwise false
	 */
	public boolean isDisableMailThreading() {
		return disableMailThreading;
	}
	
	/**
	 * @param disableThreading true to disable mail threading
	 */
	public void setDisableMailThreading(boolean disableThreading) {
		this.disableMailThreading = disableThreading;
	}
	
	/**
	 * @return true if the JIRA subject prefix should be omitted from the email header subject
	 */
	public boolean isExcludeSubjectPrefix() {
		return excludeSubjectPrefix;
	}
	
	/**
	 * Sets whether or not to exclude the JIRA issue prefix e.g. [ABC-1] from the message subject
	 * @param excludePrefix true if the prefix should be omitted
	 */
	public void setExcludeSubjectPrefix(boolean excludePrefix) {
		this.excludeSubjectPrefix = excludePrefix;
	}
	
}
