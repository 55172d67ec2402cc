package com.rentavan.jira.emh.ui;

import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHInboundMailProcessingStatusWebhookManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.IJemhConfigFactory;
import com.rentavan.jira.emh.service.INotificationHistoryManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

/**
 * Jira Email Message Handler plugin static accessor interface.
 */
public interface JemhStaticAccessor {
	
	/**
	 * Get active object service instance.
	 * 
	 * @return the active object service instance.
	 */
	IJEMHActiveObjectService getAOService();
	
	/**
	 * Get template manager instance.
	 * 
	 * @return the template manager instance.
	 */
	IJEMHTemplateManager getJemhTemplateManager();
	
	/**
	 * Get audit manager instance.
	 * 
	 * @return the audit manager instance.
	 */
	IJEMHAuditTrailManager getAuditManager();
	
	/**
	 * Get JemhConfigFactory instance.
	 * 
	 * @return the JemhConfigFactory instance.
	 */
	IJemhConfigFactory getJemhConfigFactory();
	
	/**
	 * Get JiraStaticAccessor instance.
	 * 
	 * @return the JiraStaticAccessor instance.
	 */
	JiraStaticAccessor getJiraStaticAccessor();
	
	/**
	 * Get JEMHData service instance.
	 * 
	 * @return the JEMHData service instance.
	 */
	JEMHDataService getJemhDataService();
	
	/**
	 * Get NotificationHistoryManager instance.
	 * 
	 * @return the NotificationHistoryManager instance.
	 */
	INotificationHistoryManager getNotificationHistoryManager();
	
	/**
	 * Get IJEMHGenericContextProvider instance.
	 * 
	 * @return the IJEMHGenericContextProvider instance.
	 */
	IJEMHGenericContextProvider getJEMHGenericContextProvider();
	
	/**
	 * Get IJEMHVelocityManager instance.
	 * 
	 * @return the IJEMHVelocityManager instance.
	 */
	IJEMHVelocityManager getVelocityManager();
	
	/**
	 * Get the inbound mail processing webhook manager.
	 * 
	 * @return the webhook manager instance.
	 */
	IJEMHInboundMailProcessingStatusWebhookManager getInboundMailProcessingService();
	
	/**
	 * Get the cache manager.
	 * 
	 * @return the cache manager
	 */
	IJEMHCacheManager getCacheManager();
	
	/**
	 * Get the advice manager.
	 * 
	 * @return the advice manager
	 */
	IJEMHAdviceManager getAdviceManager();
}
