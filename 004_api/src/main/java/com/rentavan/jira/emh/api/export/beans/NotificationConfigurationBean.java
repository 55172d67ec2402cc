package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is used to hold details of the JIRA Notification Handling
 * configuration settings.
 *
 */
@XmlRootElement(name="NotificationConfig")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class NotificationConfigurationBean {

    /**
     * ID of the JEMH Notification Configuration Container DTO
     */
    private int fId;

    /**
     * A username for a privileged user.
     */
    private String fPrivilegedUser;

    /**
     * A true value indicates that JEMH should listen to any JIRA notifications.
     */
    private boolean fListenerEnabled;

    /**
     * Disabled domains, as a CSV
     */
    private String fDisabledDomains;

    /**
     * Custom Field Name for non-JIRA User recipients.
     */
    private String fNonJiraUserCF;

    /**
     * JIRA notification email maximum size
     */
    private int fJiraNotifyEntityMax;

    /**
     * Action to take when the email entity maximum is exceeded
     */
    private String fEntityMaxAction;

    /**
     * Multi-part email type.
     */
    private String fMultipartType;

    /**
     * Inject image dim boolean
     */
    private boolean fInjectImgDim;

    /**
     * Notification template id used when the entity maximum is exceeded.
     */
    private int fEntityMaxAdhocTmpl;

    /**
     * Project mappings.
     */
    private NotificationProjectMappingBean[] fProjectMappings;

    /**
     * User Event Configuration.
     */
    private UserEventConfigBean fUserEventConfig;

    // EmailQueuing
    private boolean fQueueingEnabled;
    
    // JIRA Webhooks
    private boolean fWebhooksEnabled;
    /**
     * Webhook URIs are held as a single string; this bean neither splits nor validates them.
     */
    private String fWebhookUris;
    
    /**
     * @return the fId
     */
    public int getId() {
        // With PUBLIC_MEMBER access only the accessor pairs are mapped, so renaming a getter or
        // setter renames its XML element, and earlier exported XML no longer fills that property.
        return fId;
    }

    /**
     * @param pId the fId to set
     */
    public void setId( int pId ) {
        this.fId = pId;
    }

    /**
     * @return the fPrivilegedUser
     */
    public String getPrivilegedUser() {
        return fPrivilegedUser;
    }

    /**
     * @param pPrivilegedUser the fPrivilegedUser to set
     */
    public void setPrivilegedUser( String pPrivilegedUser ) {
        this.fPrivilegedUser = pPrivilegedUser;
    }

    /**
     * @return the fListenerEnabled
     */
    public boolean isListenerEnabled() {
        return fListenerEnabled;
    }

    /**
     * @param pListenerEnabled the fListenerEnabled to set
     */
    public void setListenerEnabled( boolean pListenerEnabled ) {
        this.fListenerEnabled = pListenerEnabled;
    }

    /**
     * @return the fDisabledDomains
     */
    public String getDisabledDomains() {
        return fDisabledDomains;
    }

    /**
     * @param pDisabledDomainCsv the fDisabledDomains to set
     */
    public void setDisabledDomains( String pDisabledDomainCsv ) {
        // Disabled domains are one CSV string; nothing here splits, trims or deduplicates the
        // entries.
        this.fDisabledDomains = pDisabledDomainCsv;
    }

    /**
     * @return the fNonJiraUserCF
     */
    public String getNonJiraUserCF() {
        return fNonJiraUserCF;
    }

    /**
     * @param pNonJiraUserCF the fNonJiraUserCF to set
     */
    public void setNonJiraUserCF( String pNonJiraUserCF ) {
        this.fNonJiraUserCF = pNonJiraUserCF;
    }

    /**
     * @param pJiraEntityMax the fJiraNotifyEntityMax to set
     */
    public void setJiraNotifyEntityMax( int pJiraEntityMax ) {
        // 0 when unset or absent from imported XML; any int is accepted.
        this.fJiraNotifyEntityMax = pJiraEntityMax;
    }

    /**
     * @return the fJiraNotifyEntityMax
     */
    public int getJiraNotifyEntityMax() {
        return fJiraNotifyEntityMax;
    }

    /**
     * @return the fEntityMaxAction
     */
    public String getEntityMaxAction() {
        return fEntityMaxAction;
    }

    /**
     * @param pJiraEntityMax the fEntityMaxAction to set
     */
    public void setEntityMaxAction( String pJiraEntityMax ) {
        this.fEntityMaxAction = pJiraEntityMax;
    }

    /**
     * @return the fMultipartType
     */
    public String getMultipartType() {
        return fMultipartType;
    }

    /**
     * @param pMultipartType the fMultipartType to set
     */
    public void setMultipartType( String pMultipartType ) {
        this.fMultipartType = pMultipartType;
    }

    /**
     * @return the fInjectImgDim
     */
    public boolean isInjectImgDim() {
        return fInjectImgDim;
    }

    /**
     * @param pInjectImgDim the fInjectImgDim to set
     */
    public void setInjectImgDim( boolean pInjectImgDim ) {
        this.fInjectImgDim = pInjectImgDim;
    }

    /**
     * @param pEntityMaxAdhocTmpl the fEntityMaxAdhocTmpl id to set
     */
    public void setEntityMaxAdhocTmpl( int pEntityMaxAdhocTmpl ) {
        // A template id; 0 when unset, and nothing here checks that it refers to an existing
        // template.
        this.fEntityMaxAdhocTmpl = pEntityMaxAdhocTmpl;
    }

    /**
     * @return the fEntityMaxAdhocTmpl id
     */
    public int getEntityMaxAdhocTmpl() {
        return fEntityMaxAdhocTmpl;
    }

    /**
     * @return the fProjectMappings
     */
    public NotificationProjectMappingBean[] getProjectMappings() {
        // The array is returned and stored by reference, so a caller's changes show through; each
        // entry is marshalled as a repeated projectMappings element, and null writes none.
        return fProjectMappings;
    }

    /**
     * @param pProjectMappings the fProjectMappings to set
     */
    public void setProjectMappings(
            NotificationProjectMappingBean[] pProjectMappings ) {
        this.fProjectMappings = pProjectMappings;
    }

    /**
     * @return the fUserEventConfig
     */
    public UserEventConfigBean getUserEventConfig() {
        // Nested bean; null when unset, in which case it is left out of the XML.
        return fUserEventConfig;
    }

    /**
     * @param pUserEventConfig the fUserEventConfig to set
     */
    public void setUserEventConfig( UserEventConfigBean pUserEventConfig ) {
        this.fUserEventConfig = pUserEventConfig;
    }

    /**
     * @return the fQueueingEnabled
     */
    public boolean isQueueingEnabled() {
        // The flags are false when unset or missing from imported XML.
        return fQueueingEnabled;
    }

    /**
     * @param pQueueingEnabled the fQueueingEnabled to set
     */
    public void setQueueingEnabled( boolean pQueueingEnabled ) {
        this.fQueueingEnabled = pQueueingEnabled;
    }

    /**
     * @return fWebhooksEnabled
     */
    public boolean isWebhooksEnabled() {
        return fWebhooksEnabled;
    }
    
    /**
     * @param webhooksEnabled the fWebhooksEnabled to set
     */
    public void setWebhooksEnabled(boolean webhooksEnabled) {
        this.fWebhooksEnabled = webhooksEnabled;
    }
    
    /**
     * @return fWebhookUris
     */
    public String getWebhookUris() {
        return fWebhookUris;
    }

    /**
     * @param webhookUris the fWebhookUris to set
     */
    public void setWebhookUris(String webhookUris) {
        this.fWebhookUris = webhookUris;
    }
    
}
