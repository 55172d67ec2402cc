package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * REST friendly bean for inbound auditing retention and auto deletion policies
 * @see IJEMHCachedAuditConfig
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class InboundAuditingRetentionConfigBean {

    /**
     * The config must not be null, because its getters are called directly.
     */
    public static InboundAuditingRetentionConfigBean fromAuditConfig (IJEMHCachedAuditConfig cachedAuditConfig) {
	return new InboundAuditingRetentionConfigBean(cachedAuditConfig.getAutoDeleteRange(), cachedAuditConfig.getAutoPurgeSuccesses());
    }
    
    private String retentionWindow;
    private boolean autoPurgeSuccesses;
    
    /**
     * Leaves retentionWindow null and autoPurgeSuccesses false. Only fromAuditConfig applies the
     * default window.
     */
    public InboundAuditingRetentionConfigBean() {
	// required for REST serialisation
    }
    
    private InboundAuditingRetentionConfigBean (String retentionWindow, boolean autoPurgeSuccesses) {
	// When the config gives no range, the window falls back to 52w and autoPurgeSuccesses stays
	// false, whatever the config says.
	if (retentionWindow != null) {
	    this.retentionWindow = retentionWindow;
	    this.autoPurgeSuccesses = autoPurgeSuccesses;
	} else {
	    // default retention window
	    this.retentionWindow = "52w";
	}
    }

    /**
     * gets the retentionWindow.
     *
     * @return the retentionWindow
     */
    public String getRetentionWindow() {
	return retentionWindow;
    }

    /**
     * Sets the retentionWindow.
     *
     * @param retentionWindow the retentionWindow to set
     */
    public void setRetentionWindow(String retentionWindow) {
	this.retentionWindow = retentionWindow;
    }

    /**
     * gets a value indicating whether any auditing events representing successful inbound mail processing events are to be automatically deleted on a purge run
     *
     * @return the auto purge successes setting
     */
    public boolean isAutoPurgeSuccesses() {
	return autoPurgeSuccesses;
    }

    /**
     * Sets the a value indicating whether auditing events representing successful inbound mail processing event should
     * automatically be deleted on a purge run
     *
     * @param autoPurgeSuccesses
     */
    public void setAutoPurgeSuccesses(boolean autoPurgeSuccesses) {
	this.autoPurgeSuccesses = autoPurgeSuccesses;
    }
}
