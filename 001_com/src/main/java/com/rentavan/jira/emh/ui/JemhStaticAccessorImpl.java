/*
 * Holds the plugin's injected services and hands them out to callers. Spring builds this component
 * through its constructor, which stores each injected service in a field. The getters then return
 * those same references unchanged. The constructor also publishes the first built instance in the
 * static gInstance, so code that cannot receive injection can reach the same services through
 * getInstance(). That static path works only after Spring has constructed the bean; before that,
 * getInstance() yields null.
 */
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Jira Email Message Handler plugin static accessor.
 */
@Component
public class JemhStaticAccessorImpl implements JemhStaticAccessor {

	/**
	 * Active Object service.
	 */
	private IJEMHActiveObjectService fAos;
	
	/**
	 * JEMH configuration factory.
	 */
	private IJemhConfigFactory fJemhConfigFactory;
	
	/**
	 * JEMH template manager instance.
	 */
	private IJEMHTemplateManager fJemhTemplateManager;
	
	/**
	 * JEMH audit trail manager instance.
	 */
	private IJEMHAuditTrailManager fAuditManager;
	
	/**
	 * Jira static accessor instance.
	 */
	private JiraStaticAccessor fJiraStaticAccessor;
	
	/**
	 * JEMH data service instance.
	 */
	private JEMHDataService fJemhDataService;
	
	/**
	 * JEMH notification history manager instance.
	 */
	private INotificationHistoryManager fNotificationHistoryManager;
	
	/**
	 * JEMH generic context provider instance.
	 */
	private IJEMHGenericContextProvider fContextProvider;
	
	/** Velocity manager instance. */
	private IJEMHVelocityManager fVelocityManager;
	
	/**
	 * JEMH inbound mail processing status webhook manager instance.
	 */
	private IJEMHInboundMailProcessingStatusWebhookManager fInboundMailProcessingService;
	
	/**
	 * static instance of self.
	 */
	private static JemhStaticAccessorImpl gInstance = null;
	
	/**
	 * Advice Manager.
	 */
	private IJEMHAdviceManager fAdviceManager = null;
	
	/**
	 * Cache manager.
	 */
	private IJEMHCacheManager fCacheManager = null;
	
	/**
	 * Constructor.
	 */
	@Autowired
	public JemhStaticAccessorImpl(
			final JiraStaticAccessor jiraStaticAccessor, 
			final IJEMHActiveObjectService aos, 
		    final IJemhConfigFactory configFactory,
		    final IJEMHTemplateManager jemhTemplateManager,
		    final IJEMHAuditTrailManager auditManager, 
		    final JEMHDataService jemhDataService,
		    final IJEMHAdviceManager adviceManager,
		    final IJEMHCacheManager jemhCacheManager,
		    final INotificationHistoryManager notificationHistoryManager,
		    final IJEMHGenericContextProvider cp,
		    final IJEMHVelocityManager velocityManager,
		    final IJEMHInboundMailProcessingStatusWebhookManager inboundMailProcessingService) {
		// Each argument is stored as given, with no null check, so a getter returns exactly what
		// was injected, including null if a dependency was absent.
		fJiraStaticAccessor = jiraStaticAccessor;
		fAos = aos;
		fJemhConfigFactory = configFactory;
		fJemhTemplateManager = jemhTemplateManager;
		fAuditManager = auditManager;
        // The store order differs from the parameter order, but each field is assigned once and
        // from its own parameter, so the order of these lines does not matter.
        fJemhDataService = jemhDataService;
        fNotificationHistoryManager = notificationHistoryManager;
        fContextProvider = cp;
        fVelocityManager = velocityManager;
        fInboundMailProcessingService = inboundMailProcessingService;
        fAdviceManager = adviceManager;
        fCacheManager = jemhCacheManager;
        // Only the first constructed instance is published. If a second instance is built,
        // gInstance keeps pointing at the first, and static callers keep seeing the first object's
        // services.
        if(gInstance == null) {
        	gInstance = this;
        }
	}
	
	/**
	 * Get instance.
	 * 
	 * @return instance.
	 */
	public static JemhStaticAccessor getInstance() {
		// Returns null until the constructor has run at least once, so static callers must only
		// run after Spring has created this bean, or must handle a null result.
		return gInstance;
	}
	
	/**
	 * This getter and the ones below return the stored reference directly, so every call yields
	 * the same object that was injected at construction.
	 */
	@Override
	public IJEMHAdviceManager getAdviceManager() {
		return fAdviceManager;
	}
	
	@Override
	public IJEMHCacheManager getCacheManager() {
		return fCacheManager;
	}
	
	@Override
	public JiraStaticAccessor getJiraStaticAccessor() {
		return fJiraStaticAccessor;
	}
	
	@Override
	public IJEMHActiveObjectService getAOService() {
		return fAos;
	}
	
	@Override
	public IJEMHTemplateManager getJemhTemplateManager() {
		return fJemhTemplateManager;
	}
	
	@Override
	public IJEMHAuditTrailManager getAuditManager() {
		return fAuditManager;
	}
	
	@Override
	public IJemhConfigFactory getJemhConfigFactory() {
		return fJemhConfigFactory;
	}
	
	@Override
	public JEMHDataService getJemhDataService() {
		return fJemhDataService;
	}
	
	@Override
	public INotificationHistoryManager getNotificationHistoryManager() {
		return fNotificationHistoryManager;
	}
	
	/**
	 * Returns the context provider that the constructor received as its cp argument.
	 */
	@Override
	public IJEMHGenericContextProvider getJEMHGenericContextProvider() {
		return fContextProvider;
	}
	
	@Override
	public IJEMHVelocityManager getVelocityManager() {
		return fVelocityManager;
	}
	
	/**
	 * Returns the webhook manager injected as the last constructor argument, which is exposed here
	 * under the processing-service name.
	 */
	@Override
	public IJEMHInboundMailProcessingStatusWebhookManager getInboundMailProcessingService() {
	    return fInboundMailProcessingService;
	}

}
