/*
 * Gathers eleven integration-test helper services behind one IJEMHIntegrationTestHarness, so a
 * test needs a single lookup to reach the profile, test case, event listener, auditing, mail
 * server, blacklisting, template set, mail, web, Jira and LDAP helpers. Spring injects every
 * helper through the constructor, and each getter hands back the matching reference with no
 * further logic.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.rentavan.jira.emh.api.integration.IJEMHIntegrationTestHarness;
import com.rentavan.jira.emh.api.integration.ITAuditingManager;
import com.rentavan.jira.emh.api.integration.ITBlacklistingManager;
import com.rentavan.jira.emh.api.integration.ITEventListenerManager;
import com.rentavan.jira.emh.api.integration.ITJiraMailServerManager;
import com.rentavan.jira.emh.api.integration.ITJiraUtil;
import com.rentavan.jira.emh.api.integration.ITLDAPManager;
import com.rentavan.jira.emh.api.integration.ITMailUtil;
import com.rentavan.jira.emh.api.integration.ITProfileManager;
import com.rentavan.jira.emh.api.integration.ITTemplateSetManager;
import com.rentavan.jira.emh.api.integration.ITTestCaseManager;
import com.rentavan.jira.emh.api.integration.ITWebUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class DefaultIntegrationTestHarness implements IJEMHIntegrationTestHarness 
{

	/**
	 * These fields are not final, yet only the constructor writes them, so every getter returns
	 * the same instance for the life of the harness.
	 */
	private ITProfileManager fProfileManager;
	private ITTestCaseManager fTestCaseManager;
	private ITEventListenerManager fEventListenerManager;
	private ITAuditingManager fAuditingManager;
	private ITJiraMailServerManager fJiraMailServerManager;
	private ITBlacklistingManager fBlacklistingManager;
	private ITTemplateSetManager fTemplateSetManager;
	private ITMailUtil fMailUtil;
	private ITWebUtil fWebUtil;
	private ITJiraUtil fJiraUtil;
	private ITLDAPManager fLdapManager;

	@Autowired
	public DefaultIntegrationTestHarness(ITProfileManager profileManager,
			ITTestCaseManager testCaseManager,
			ITEventListenerManager eventListenerManager,
			ITAuditingManager auditingManager,
			ITJiraMailServerManager jiraMailServerManager,
			ITBlacklistingManager blacklistingManager,
			ITTemplateSetManager templateSetManager,
			ITMailUtil mailUtil,
			ITWebUtil webUtil, 
			ITJiraUtil jiraUtil,
			ITLDAPManager ldapManager) {
		this.fProfileManager = profileManager;
		this.fTestCaseManager = testCaseManager;
		this.fEventListenerManager = eventListenerManager;
		this.fAuditingManager = auditingManager;
		this.fJiraMailServerManager = jiraMailServerManager;
		this.fBlacklistingManager = blacklistingManager;
		this.fTemplateSetManager = templateSetManager;
		this.fMailUtil = mailUtil;
		this.fWebUtil = webUtil;
		this.fJiraUtil = jiraUtil;
		this.fLdapManager = ldapManager;
	}

	/**
	 * @return the fProfileManager
	 */
	@Override
	public ITProfileManager getProfileManager() {
		// Getters return the stored reference itself, so all callers share one helper object and
		// any state it keeps.
		return fProfileManager;
	}

	/**
	 * @return the fTestCaseManager
	 */
	@Override
	public ITTestCaseManager getTestCaseManager() {
		return fTestCaseManager;
	}

	/**
	 * @return the fEventListenerManager
	 */
	@Override
	public ITEventListenerManager getEventListenerManager() {
		return fEventListenerManager;
	}

	/**
	 * @return the fAuditingManager
	 */
	@Override
	public ITAuditingManager getAuditingManager() {
		return fAuditingManager;
	}

	/**
	 * @return the fJiraMailServerManager
	 */
	@Override
	public ITJiraMailServerManager getJiraMailServerManager() {
		return fJiraMailServerManager;
	}

	/**
	 * @return the fBlacklistingManager
	 */
	@Override
	public ITBlacklistingManager getBlacklistingManager() {
		return fBlacklistingManager;
	}

	/**
	 * @return the fTemplateSetManager
	 */
	@Override
	public ITTemplateSetManager getTemplateSetManager() {
		return fTemplateSetManager;
	}

	/**
	 * @return the fMailUtil
	 */
	@Override
	public ITMailUtil getMailUtil() {
		return fMailUtil;
	}

	/**
	 * @return the fWebUtil
	 */
	@Override
	public ITWebUtil getWebUtil() {
		// ITWebUtil is resolved by interface; DefaultITWebUtil in this package is an exported
		// component implementing it.
		return this.fWebUtil;
	}

	/**
	 * @return the fJiraUtil
	 */
	@Override
	public ITJiraUtil getJiraUtil() {
		return fJiraUtil;
	}

	/**
	 * @return the fLdapManager
	 */
	@Override
	public ITLDAPManager getLDAPManager() {
		return fLdapManager;
	}
	
	
}
