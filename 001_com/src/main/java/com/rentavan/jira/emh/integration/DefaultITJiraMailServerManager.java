/*
 * Wraps Jira's mail server manager and mail queue so callers can check for, replace, or remove the
 * SMTP server, empty or test the outbound queue, and read the subject prefix. The mail server
 * manager and usage service come from the constructor; the queue itself is fetched from
 * ComponentAccessor on each call. createMailServer clears the queue first, then validates the
 * address, deletes every SMTP server and creates the new one, so at most one SMTP server remains
 * after a successful call.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailProtocol;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.MailServer;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.mail.server.impl.SMTPMailServerImpl;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.integration.ITJiraMailServerManager;
import com.rentavan.jira.emh.service.IJEMHUsageService;
import com.rentavan.jira.emh.service.MailQueueUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Wrapper class for simpler interaction with Jira core classes
 *
 */
@ExportAsService
@Component
public class DefaultITJiraMailServerManager implements ITJiraMailServerManager {

	private static final Logger LOG = Logger
			.getLogger(DefaultITJiraMailServerManager.class);
	
	private IJEMHUsageService fUsageService;
	
	private MailServerManager fMailServerManager;

	@Autowired
	public DefaultITJiraMailServerManager(
			@ComponentImport MailServerManager mgr, IJEMHUsageService usageService) {
		fMailServerManager = mgr;
		fUsageService = usageService;
	}
	

	@Override
	public boolean isJiraMailServerDefined() {
		List<SMTPMailServer> smtpServers = fMailServerManager
				.getSmtpMailServers();
		// A null list and an empty list both count as no server defined.
		return smtpServers != null && !smtpServers.isEmpty();
	}

	@Override
	public long createMailServer(String mailServerName, String description,
			String fromAddress, String subjectPrefix, String smtpHostname,
			String bindUsername, String bindPassword, int port, boolean useTls) throws java.rmi.RemoteException {
		
		//first clear any existing mail queue
		clearJiraMailQueue();
		
		InternetAddress from = null;
		try {
			// Strict parsing; an invalid address aborts here, before any existing server has been
			// deleted.
			from = new InternetAddress(fromAddress, true);
		} catch (AddressException e) {
			LOG.error(e);
			throw new RemoteException("Provided from address"
					+ "is not valid: " + fromAddress + " : "
					+ e.getLocalizedMessage());
		}

		List<SMTPMailServer> smtpServers = fMailServerManager
				.getSmtpMailServers();
		// The first failed delete aborts with a RemoteException, which can leave some servers
		// already removed and no replacement created.
		for (SMTPMailServer server : smtpServers) {
			try {
				fMailServerManager.delete(server.getId());
			} catch (Exception e) {
				throw new RemoteException(
						"Unable to delete existing mailserver #" + server.getId().longValue()
								+ " : " + e.getLocalizedMessage());

			}
		}

		// The id is null so the manager assigns one. The port is stored as text, so 587 becomes
		// "587".
		MailServer newServer = new SMTPMailServerImpl(null, mailServerName,
				description, from.getAddress(), subjectPrefix, false,
				MailProtocol.SMTP, smtpHostname, "" + port, useTls,
				bindUsername, bindPassword);
		
		try {
			// Returns the id assigned by the manager.
			return fMailServerManager.create(newServer);
		} catch (Exception e) {
			throw new RemoteException("Unable to create new mailserver : "
					+ e.getLocalizedMessage());
		}
	}

	@Override
	public void pushMailQueue() {
		MailQueueUtil.pushMailQueue();
	}
	
	@Override
	public void sendTestEmail() {
		SMTPMailServer mailServer = fMailServerManager.getDefaultSMTPMailServer();
		Email testEmail = new Email("testaddress@test.com");
		testEmail.setFrom(mailServer.getDefaultFrom());
		testEmail.setSubject("Test email from integration test");
		testEmail.setBody("Sent from integration test");
		SingleMailQueueItem item = new SingleMailQueueItem(testEmail);
		try {
			// Errors are only logged, so a failed enqueue is not reported to the caller.
			fUsageService.recordOutboundUsageAndAddToMailQueue(item, null);
		} catch (MessagingException me) {
			LOG.error("Messaging exception when recording outbound usage and adding single mail queue item to mail queue, exception: " + me, me);
		} catch (IOException ioe) {
			LOG.error("IO exception when recording outbound usage and adding single mail queue item to mail queue, exception: " + ioe, ioe);
		}
	}

	@Override
	public boolean queueHasEmails() {
		int queueSize = ComponentAccessor.getMailQueue().size();
		return queueSize != 0;
	}

	@Override
	public void clearJiraMailQueue() {
		if (isJiraMailServerDefined()) {
		 MailQueue mq = ComponentAccessor.getMailQueue();
		 // Both the pending queue and the error queue are emptied, so queueHasEmails returns false
		 // right afterwards.
		 mq.getQueue().clear();
		 mq.emptyErrorQueue();
		}
	}

	@Override
	public void deleteSMTPMailServer() {
		SMTPMailServer server = fMailServerManager.getDefaultSMTPMailServer();
		if (server != null) {
			try {
				fMailServerManager.delete(server.getId());
			} catch (MailException e) {
				LOG.error("failed to delete smpt server : " + e.getLocalizedMessage(), e);
			} 
		}
	}

	@Override
	public String getSubjectPrefix() {
		String subjectPrefix = "";
		List<SMTPMailServer> smtpServers = fMailServerManager.getSmtpMailServers();
		if (!smtpServers.isEmpty()) {
			// Only the first server in the list is read. When no server exists the result is the
			// empty string, not null.
			subjectPrefix = smtpServers.get(0).getPrefix();
		}
		return subjectPrefix;
	}
}
