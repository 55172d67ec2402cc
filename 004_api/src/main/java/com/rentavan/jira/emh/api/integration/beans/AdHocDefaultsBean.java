package com.rentavan.jira.emh.api.integration.beans;

/**
 * Simple Java Bean that stores Ad-hoc email settings used to set their defaults.
 */
public class AdHocDefaultsBean 
{
    /**
     * All address strings here, including the custom field ids and entity lists, start null.
     * Nothing in this bean parses or checks them, so the formats described on the getters are up
     * to the code that reads them.
     */
    private String to;
    private String toCustField;
    private String toEntities;
    
    private String cc;
    private String ccCustField;
    private String ccEntities;
    
    private String bcc;
    private String bccCustField;
    private String bccEntities;
    
    private String fromAddress;
    private String fromPersonal;
    
    private String replyToAddress;
    private String replyToPersonal;
    
    private String contentType;
    
    /**
     * A primitive, so an unset template set id reads as 0, not null. Callers cannot tell "never
     * set" from an explicit 0.
     */
    private int templateSetId;
    
    private String custSubject;
    /**
     * The default is the prompt text followed by five newline characters, so a new bean never has
     * null content. It becomes null only when a caller sets null.
     */
    private String custContent = "Enter your comment here\n\n\n\n\n";
    private String commentSecurityLevel;
    
    /**
     * Both comment flags start true and the delivery and UI flags start false. An unconfigured
     * bean therefore adds the content as a comment and sends the comment event.
     */
    private boolean addContentAsComment = true;
    private boolean sendCommentEvent = true;
    private boolean immediateDelivery = false;
    private boolean uiKissMode = false;
    
    private String configSource;
    private String securityConfigSource;
    
    /**
     * The three security arrays start null and are kept by reference. The setters store the
     * caller's array and the getters return that same array, so changing an element after the call
     * also changes this bean.
     */
    private String[] securityRoles;
    private String[] securityGroups;
    private String[] securityUsers;
    
    private String customAdHocContentMarkup;

    private boolean showAllCustomFields = false;
    
    /**
     * Null until set and, like the security arrays, shared with the caller rather than copied.
     */
    private int[] templateSetOrder;
    
    /**
     * A new bean reports "richtext" until setContentEditor replaces it. Passing null there clears
     * this default rather than restoring it.
     */
    private String contentEditor = "richtext";

    /**
     * A primitive that defaults to false, so this stays off unless a caller sets it.
     */
    private boolean removeJiraFingerPrintHeader;
    
    /**
     * Gets an comma separated list of TO: email addresses.
     * this can be comma separated, or they can have their own
     * lines and <![CDATA[<br/>]]> tags 
     * @return String TO: email addresses
     */
    public String getTo()
    {
        return to;
    }

    /**
     * @param to the to to set
     */
    public void setTo(String to)
    {
        this.to = to;
    }
    
    /**
     * Get the custom field id for the custom field containing the TO: address
     * @return {@link String} customfield id of address custom field.
     */
    public String getToCustField()
    {
        return toCustField;
    }
    
    /**
     * @param toCustField custom field id for the custom field containing the TO: address
     */
    public void setToCustField(String toCustField)
    {
        this.toCustField = toCustField;
    }
    
    /**
     * Get the Multiplexer addresses in fixed multiplexer source format
     */
    public String getToEntities()
    {
        return toEntities;
    }

    /**
     * @param to the toEntities to set
     */
    public void setToEntities(String to)
    {
        // The parameter is named "to", but only toEntities is written here. The plain TO list held
        // in "to" keeps its value.
        this.toEntities = to;
    }
    
    /**
     * Gets an comma separated list of CC: email addresses.
     * this can be comma separated, or they can have their own
     * lines and <![CDATA[<br/>]]> tags 
     * @return String CC: email addresses
     */
    public String getCc()
    {
        return cc;
    }

    /**
     * @param cc the cc to set
     */
    public void setCc(String cc)
    {
        this.cc = cc;
    }
    
    /**
     * Get the custom field id for the custom field containing the CC: address
     * @return {@link String} customfield id of address custom field.
     */
    public String getCcCustField()
    {
        return ccCustField;
    }

    /**
     * @param ccCustField custom field id for the custom field containing the CC: address
     */
    public void setCcCustField(String ccCustField)
    {
        this.ccCustField = ccCustField;
    }

    /**
     * Get the Multiplexer addresses in fixed multiplexer source format
     */
    public String getCcEntities()
    {
        return ccEntities;
    }

    /**
     * @param to the ccEntities to set
     */
    public void setCcEntities(String to)
    {
        // Writes ccEntities only; cc is left as it was.
        this.ccEntities = to;
    }
    
    /**
     * Gets an comma separated list of BCC: email addresses.
     * this can be comma separated, or they can have their own
     * lines and <![CDATA[<br/>]]> tags 
     * @return String BCC: email addresses
     */
    public String getBcc()
    {
        return bcc;
    }

    /**
     * @param bcc the bcc to set
     */
    public void setBcc(String bcc)
    {
        this.bcc = bcc;
    }

    /**
     * Get the custom field id for the custom field containing the BCC: address
     * @return {@link String} customfield id of address custom field.
     */
    public String getBccCustField()
    {
        return bccCustField;
    }

    /**
     * @param bccCustField custom field id for the custom field containing the BCC: address
     */
    public void setBccCustField(String bccCustField)
    {
        this.bccCustField = bccCustField;
    }

    /**
     * Get the Multiplexer addresses in fixed multiplexer source format
     */
    public String getBccEntities()
    {
        return bccEntities;
    }

    /**
     * @param to the bccEntities to set
     */
    public void setBccEntities(String to)
    {
        // Writes bccEntities only; bcc is left as it was.
        this.bccEntities = to;
    }
    
    /**
     * Gets a single from address
     * @return String from address
     */
    public String getFromAddress()
    {
        return fromAddress;
    }

    /**
     * @param fromAddress the from address to set
     */
    public void setFromAddress(String fromAddress)
    {
        this.fromAddress = fromAddress;
    }

    /**
     * Gets a single personal for the from address setting.  This will be prepended 
     * to the from address.
     * @return String from personal
     */
    public String getFromPersonal()
    {
        return fromPersonal;
    }

    /**
     * @param fromPersonal the from personal to set
     */
    public void setFromPersonal(String fromPersonal)
    {
        this.fromPersonal = fromPersonal;
    }

    /**
     * Gets the mime content type for the email.
     * @return String mime type for email body
     */
    public String getContentType()
    {
        return contentType;
    }

    /**
     * @param contentType the content type to set
     */
    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    /**
     * Gets the template set id from which to copy content default values
     * @return int template set id
     */
    public int getTemplateSetId()
    {
        return templateSetId;
    }

    /**
     * @param templateSetId the template set id to set
     */
    public void setTemplateSetId(int templateSetId)
    {
        this.templateSetId = templateSetId;
    }

    /**
     * Gets the custom subject
     * @return String subject
     */
    public String getCustSubject()
    {
        return custSubject;
    }

    /**
     * @param custSubject the custom subject to set
     */
    public void setCustSubject(String custSubject)
    {
        this.custSubject = custSubject;
    }

    /**
     * Gets the custom content
     * @return String custom content
     */
    public String getCustContent()
    {
        return custContent;
    }

    /**
     * @param custContent the custom content to set
     */
    public void setCustContent(String custContent)
    {
        // Setting null here drops the prompt text from the field declaration, and getCustContent
        // then returns null.
        this.custContent = custContent;
    }

    /**
     * Gets id of comment security level
     * @return String id of the comment security level
     */
    public String getCommentSecurityLevel()
    {
        return commentSecurityLevel;
    }

    /**
     * @param commentSecurityLevel the comment security level to set
     */
    public void setCommentSecurityLevel(String commentSecurityLevel)
    {
        this.commentSecurityLevel = commentSecurityLevel;
    }

    /**
     * Gets true or false as to whether or not to send the send this as a
     * comment or not.
     * @return boolean add as comment true or false
     */
    public boolean isAddContentAsComment()
    {
        return addContentAsComment;
    }

    /**
     * @param addContentAsComment true or false as to whether or not to send as this as a comment
     */
    public void setAddContentAsComment(boolean addContentAsComment)
    {
        this.addContentAsComment = addContentAsComment;
    }

    /**
     * Gets true or false as to whether or not to send a comment event.
     * @return boolean send comment event true or false
     */
    public boolean isSendCommentEvent()
    {
        return sendCommentEvent;
    }

    /**
     * @param sendCommentEvent true or false as to whether or not to send a comment event
     */
    public void setSendCommentEvent(boolean sendCommentEvent)
    {
        this.sendCommentEvent = sendCommentEvent;
    }

    /**
     * @return the immediateDelivery
     */
    public boolean isImmediateDelivery()
    {
        return immediateDelivery;
    }

    /**
     * @param immediateDelivery the immediateDelivery to set
     */
    public void setImmediateDelivery(boolean immediateDelivery)
    {
        this.immediateDelivery = immediateDelivery;
    }
    
    /**
     * Gets the configSource that describes from which kind of backend this bean
     * configuration comes from.
     * @return String configSource
     */
    public String getConfigSource()
    {
        return configSource;
    }

    /**
     * @param configSource the configSource to set
     */
    public void setConfigSource(String configSource)
    {
        this.configSource = configSource;
    }

    /**
     * @return the uiKissMode
     */
    public boolean isUiKissMode()
    {
        return uiKissMode;
    }

    /**
     * @param uiKissMode the uiKissMode to set
     */
    public void setUiKissMode(boolean uiKissMode)
    {
        this.uiKissMode = uiKissMode;
    }

    /**
     * @return the securityRoles
     */
    public String[] getSecurityRoles()
    {
        // Returns the stored array itself. It is null until a setter runs and is never an empty
        // array by default.
        return securityRoles;
    }

    /**
     * @param roles the securityRoles to set
     */
    public void setSecurityRoles(String[] roles)
    {
        this.securityRoles = roles;
    }

    /**
     * @return the securityGroups
     */
    public String[] getSecurityGroups()
    {
        return securityGroups;
    }

    /**
     * @param groups the securityGroups to set
     */
    public void setSecurityGroups(String[] groups)
    {
        this.securityGroups = groups;
    }

    /**
     * @return the securityUsers
     */
    public String[] getSecurityUsers()
    {
        return securityUsers;
    }

    /**
     * @param users the securityUsers to set
     */
    public void setSecurityUsers(String[] users)
    {
        this.securityUsers = users;
    }

    /**
     * @return the securityConfigSource
     */
    public String getSecurityConfigSource()
    {
        return securityConfigSource;
    }

    /**
     * @param securityConfigSource the securityConfigSource to set
     */
    public void setSecurityConfigSource(String securityConfigSource)
    {
        this.securityConfigSource = securityConfigSource;
    }

    /**
     * @return the customAdHocContentMarkup
     */
    public String getCustomContentMarkup()
    {
        // The getter and setter are named for a "customContentMarkup" property rather than after
        // the field. JavaBeans introspection, form binding or serialisation by property name
        // therefore sees "customContentMarkup", and renaming either accessor changes that name.
        return customAdHocContentMarkup;
    }

    /**
     * @param customAdHocContentMarkup the customAdHocContentMarkup to set
     */
    public void setCustomContentMarkup(String customAdHocContentMarkup)
    {
        this.customAdHocContentMarkup = customAdHocContentMarkup;
    }

    /**
     * @return the replyToAddress
     */
    public String getReplyToAddress()
    {
        return replyToAddress;
    }

    /**
     * @param replyToAddress the replyToAddress to set
     */
    public void setReplyToAddress(String replyToAddress)
    {
        this.replyToAddress = replyToAddress;
    }

    /**
     * @return the replyToPersonal
     */
    public String getReplyToPersonal()
    {
        return replyToPersonal;
    }

    /**
     * @param replyToPersonal the replyToPersonal to set
     */
    public void setReplyToPersonal(String replyToPersonal)
    {
        this.replyToPersonal = replyToPersonal;
    }

    
    /**
     * Gets true or false as to whether to show all or only some custom fields
     * @return boolean show all custom fields or not
     */
    public boolean isShowAllCustomFields()
    {
        return showAllCustomFields;
    }
    /**
     * Sets true or false as to whether to show all or only some custom fields
     * @param show boolean show all custom fields or not
     */
    public void setShowAllCustomFields(boolean show)
    {
        // The bean property is still "showAllCustomFields", because introspection takes the name
        // from the method names, not the parameter.
        showAllCustomFields = show;
    }

    /**
     * @return the templateSetOrder
     */
    public int[] getTemplateSetOrder()
    {
        return templateSetOrder;
    }

    /**
     * @param templateSetOrder the templateSetOrder to set
     */
    public void setTemplateSetOrder(int[] templateSetOrder)
    {
        this.templateSetOrder = templateSetOrder;
    }

    /**
     * @return the contentEditor
     */
    public String getContentEditor()
    {
        return contentEditor;
    }

    /**
     * @param contentEditorRads the contentEditor to set
     */
    public void setContentEditor(String contentEditorRads)
    {
        // Whatever is passed, including null or an unknown editor name, is stored without checks.
        this.contentEditor = contentEditorRads;
    }

    /**
     * @return the removeJiraFingerPrintHeader
     */
    public boolean isRemoveJiraFingerPrintHeader()
    {
        return removeJiraFingerPrintHeader;
    }

    /**
     * @param removeJiraFingerPrintHeader the removeJiraFingerPrintHeader to set
     */
    public void setRemoveJiraFingerPrintHeader(boolean removeJiraFingerPrintHeader)
    {
        this.removeJiraFingerPrintHeader = removeJiraFingerPrintHeader;
    }
    
    
}
