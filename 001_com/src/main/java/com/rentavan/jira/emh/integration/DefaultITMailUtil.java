/*
 * Reads parts of javax.mail messages: body text, the exact HTML or text body, attachment arrays
 * and counts, link targets and image sizes taken from HTML, and recipient address lists. Each body
 * or attachment call builds a fresh InboundMailProcessingReport and DefaultProfileBasedConfigImpl
 * from the caller's ProfileBean and the injected services. It initialises that config with the
 * message and an AuditEventStub, then hands the message to EMHMailAndUserUtils or
 * EMHAttachmentUtils. Only fSupport, built once in the constructor, is shared across calls. The
 * recipient helpers use the messages alone and compare addresses as exact, case-sensitive strings.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.mail.MailUtils;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.integration.ITMailUtil;
import com.rentavan.jira.emh.engine.support.EMHAttachmentUtils;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.AuditEventStub;
import com.rentavan.jira.emh.service.DefaultProfileBasedConfigImpl;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class DefaultITMailUtil implements ITMailUtil{

	private static final Logger LOG = Logger
	.getLogger(DefaultITMailUtil.class);
	
	private final IJEMHActiveObjectService fAo;
	private final JEMHDataService fJemhDataService;
	private final IJEMHGenericContextProvider fGenericContextProvider;
	private final JEMHModuleFactory fJemhModuleFactory;
	/**
	 * Built once by the constructor and passed into every per-call runtime config, unlike the
	 * report and config, which are new on each call.
	 */
	private final JEMHSupport fSupport;
	private final IJEMHCacheManager fCacheManager;
	private final APIAccessor fApiAccessor;
	private final IJEMHAuditTrailManager fAuditTrailManager;
	private final IJEMHAttachmentFixer fAttachmentFixer;
	private final JemhStaticAccessor fJemhStaticAccessor;
	private final MessageMgrUtils fMessageMgrUtils;
	private final IJEMHDomainRuleResolver fDomainRuleResolver;
	
	/**
	 * Keeps the injected services; jiraDataAccessor and plm are used only here, to build fSupport
	 * together with the Velocity manager taken from jemhStaticAccessor.
	 */
	public DefaultITMailUtil(
			final IJEMHAuditTrailManager auditTrailManager,
			final IJEMHGenericContextProvider genericContextProvider,
			final IJEMHActiveObjectService ao,
			final JEMHDataService dataService,
			final JEMHModuleFactory moduleFactory,
			final JiraDataAccessor jiraDataAccessor,
			final IJEMHCacheManager cacheManager,
			final APIAccessor apiAccessor,
			final PluginLicenseManager plm,
			final IJEMHAttachmentFixer attachmentFixer,
			final JemhStaticAccessor jemhStaticAccessor,
			final MessageMgrUtils messageMgrUtils,
			final IJEMHDomainRuleResolver domainRuleResolver) {
		
		fAuditTrailManager = auditTrailManager;
		fGenericContextProvider = genericContextProvider;
		fAo = ao;
		fJemhDataService = dataService;
		fJemhModuleFactory = moduleFactory;
		this.fSupport = new JEMHSupport(fAo, fJemhDataService, jiraDataAccessor, plm, jemhStaticAccessor.getVelocityManager());
		this.fCacheManager = cacheManager;
		this.fApiAccessor = apiAccessor;
		this.fAttachmentFixer = attachmentFixer;
		this.fJemhStaticAccessor = jemhStaticAccessor;
		this.fMessageMgrUtils = messageMgrUtils;
		this.fDomainRuleResolver = domainRuleResolver;
	}
	
	/**
	 * Returns the body that EMHMailAndUserUtils.getBody picks for the message under the given
	 * profile. While it runs, the thread's context class loader is the one that loaded javax.mail
	 * Session, and finally restores the caller's loader even when extraction fails.
	 */
	public String getContent(final Message message, final ProfileBean profileBean) throws Exception
    {
        String content = null;
        Exception ex = null;
                
        // Saved so the finally block can put the caller's loader back.
        final ClassLoader tcl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
            IJEMHInboundReport report = new InboundMailProcessingReport();
            IJEMHRuntimeConfig runtimeConfiguration = new DefaultProfileBasedConfigImpl(fAuditTrailManager, fApiAccessor, fJemhDataService, fGenericContextProvider, fJemhModuleFactory, fCacheManager, fSupport, fAo, fAttachmentFixer, fMessageMgrUtils, report, profileBean, fJemhStaticAccessor.getVelocityManager(), fDomainRuleResolver);
            // initWith runs on the config before EMHMailAndUserUtils is built on it, the same
            // order every method here uses.
            runtimeConfiguration.initWith(message, new AuditEventStub());
            final EMHMailAndUserUtils emu = new EMHMailAndUserUtils(runtimeConfiguration, report, fMessageMgrUtils, fCacheManager, fAo, fApiAccessor, fGenericContextProvider);
            content = emu.getBody(message, null);
        } catch (Exception e) {
            // The exception is held rather than thrown at once, so it leaves only after finally
            // has restored the loader, and it is rethrown as the same object.
            ex = e;
        } finally {
            Thread.currentThread().setContextClassLoader(tcl);
        }
        
        if (ex != null) {
            throw ex;
        }
        
        return content;
    }
	
	/**
	 * Works like getContent but calls getBodyImpl with an explicit preference, where html true
	 * asks for the HTML body and false for plain text; the third argument is always passed as
	 * true.
	 */
	public String getExactContent(final Message message, final boolean html, final ProfileBean profileBean) throws Exception
    {
        String content = null;
        Exception ex = null;
                
        final ClassLoader tcl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
            IJEMHInboundReport report = new InboundMailProcessingReport();
            IJEMHRuntimeConfig runtimeConfiguration = new DefaultProfileBasedConfigImpl(fAuditTrailManager, fApiAccessor, fJemhDataService, fGenericContextProvider, fJemhModuleFactory, fCacheManager, fSupport, fAo, fAttachmentFixer, fMessageMgrUtils, report, profileBean, fJemhStaticAccessor.getVelocityManager(), fDomainRuleResolver);
            runtimeConfiguration.initWith(message, new AuditEventStub());
            final EMHMailAndUserUtils emu = new EMHMailAndUserUtils(runtimeConfiguration, report, fMessageMgrUtils, fCacheManager, fAo, fApiAccessor, fGenericContextProvider);
            content = emu.getBodyImpl(message, html ? IJEMHDataTypes.ContentTypePreference.html : IJEMHDataTypes.ContentTypePreference.text, true, null);
        } catch (Exception e) {
            ex = e;
        } finally {
            Thread.currentThread().setContextClassLoader(tcl);
        }
        
        if (ex != null) {
            throw ex;
        }
        
        return content;
    }
	
	/**
	 * requiredId is used as a jsoup CSS selector, not only as an id, so "#confirm" finds the
	 * element with id confirm and "a.reset" finds anchors of class reset. Returns the href of the
	 * first match in document order, null when nothing matches, and an empty string when the first
	 * match has no href attribute.
	 */
	public String getLinkHref(final String htmlContent, final String requiredId){
		
		String href = null;
		
		final Document doc = Jsoup.parse(htmlContent);
		
		final Elements links = doc.select(requiredId);
		
		if(!links.isEmpty()){
			href = links.get(0).attr("href");
		}
		
		return href;
	}
	
	/**
	 * Counts the attachments that EMHAttachmentUtils extracts under the profile. A null message
	 * gives 0, and so does any exception during config setup or extraction, so a failure cannot be
	 * told apart from a message without attachments.
	 */
	public int getAttachmentCount(final Message messageToCount, final ProfileBean profileBean) {

		//Pull back mail attachments for the message
		int attachmentCount = 0;
		if (messageToCount != null) {
			try {
				final IJEMHInboundReport report = new InboundMailProcessingReport();
				final IJEMHRuntimeConfig runtimeConfiguration = new DefaultProfileBasedConfigImpl(fAuditTrailManager, fApiAccessor, fJemhDataService, fGenericContextProvider, fJemhModuleFactory, fCacheManager, fSupport, fAo, fAttachmentFixer, fMessageMgrUtils, report, profileBean, fJemhStaticAccessor.getVelocityManager(), fDomainRuleResolver);
				runtimeConfiguration.initWith(messageToCount, new AuditEventStub());
				final EMHAttachmentUtils mauUtils = new EMHAttachmentUtils(report, runtimeConfiguration);
				// Takes the same arguments as getAttachments below (an empty string, an empty map
				// and null); only the length of the returned array is kept.
				final EMHAttachmentUtils.InlineAttachmentDTO attachmentDTO = mauUtils.getAttachments(messageToCount, "", new HashMap<>(), null);
				attachmentCount = attachmentDTO.getAtts().length; 
				
			} catch (Exception e) {
				return 0;
			}
		}

		return attachmentCount;
	}
	
	
	/**
	 * Returns the attachment array itself; unlike getAttachmentCount, exceptions reach the caller,
	 * and the context class loader stays as the caller set it.
	 */
	public MailUtils.Attachment[] getAttachments(final MimeMessage message, final ProfileBean profileBean) throws Exception {

		final IJEMHInboundReport report = new InboundMailProcessingReport();
		final IJEMHRuntimeConfig runtimeConfiguration = new DefaultProfileBasedConfigImpl(fAuditTrailManager, fApiAccessor, fJemhDataService, fGenericContextProvider, fJemhModuleFactory, fCacheManager,  fSupport, fAo, fAttachmentFixer, fMessageMgrUtils, report, profileBean, fJemhStaticAccessor.getVelocityManager(), fDomainRuleResolver);
		runtimeConfiguration.initWith(message, new AuditEventStub());

		final EMHAttachmentUtils mauUtils = new EMHAttachmentUtils(report, runtimeConfiguration);
		final EMHAttachmentUtils.InlineAttachmentDTO attachmentDTO = mauUtils.getAttachments(message, "", new HashMap<>(), null);

		return attachmentDTO.getAtts();
	}
	
	/**
	 * Returns the HTML body from getExactBody with an HTML preference. The runtime config is
	 * initialised before the loader switch, so only the extraction runs under the Session loader;
	 * extraction failures are logged and then rethrown.
	 */
	public String getHtmlContent(final MimeMessage message, final ProfileBean profileBean) throws Exception {

		final IJEMHInboundReport report = new InboundMailProcessingReport();
		final IJEMHRuntimeConfig runtimeConfiguration = new DefaultProfileBasedConfigImpl(fAuditTrailManager, fApiAccessor, fJemhDataService, fGenericContextProvider, fJemhModuleFactory, fCacheManager,  fSupport, fAo, fAttachmentFixer, fMessageMgrUtils, report, profileBean, fJemhStaticAccessor.getVelocityManager(), fDomainRuleResolver);
		runtimeConfiguration.initWith(message, new AuditEventStub());
		String html = null;
		{
			final ClassLoader orig = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());//ensure Session class can be found
				final EMHMailAndUserUtils emu = new EMHMailAndUserUtils(runtimeConfiguration, report, fMessageMgrUtils, fCacheManager, fAo, fApiAccessor, fGenericContextProvider);
				html = emu.getExactBody(message, IJEMHDataTypes.ContentTypePreference.html, null);
			} catch (Exception e) {
				LOG.error("Failed to get HTML from message object: ", e);
				throw e;
			} finally {
				Thread.currentThread().setContextClassLoader(orig);
			}
		}
		return html;
	}
	
	/**
	 * Parses the HTML body and returns a width-by-height Dimension for each img, in document
	 * order, whose height and width attributes are both plain integers. An img with width="100px",
	 * or one missing either attribute, makes parseInt throw and is skipped, so the list can be
	 * shorter than the number of images. Exceptions from getHtmlContent are not caught here.
	 */
	public List<Dimension> getImageDimensionsFromMessage(final MimeMessage message, final ProfileBean profileBean) throws Exception{
		
		final String html = getHtmlContent(message, profileBean);
		
		final Document doc = Jsoup.parse(html);
		final Elements images = doc.select("img");
		
		final List<Dimension> imageDimensions = new ArrayList<Dimension>();
		for(Element image : images){
			try{
				final int height = Integer.parseInt(image.attr("height"));
				final int width = Integer.parseInt(image.attr("width"));
			
				final Dimension dimension = new Dimension(width, height);
				imageDimensions.add(dimension);
			}catch(Exception e){
				
			}
		}
		return imageDimensions;
	}
	
	/**
	 * Gathers the bare addresses of the given recipient type from all messages, then counts how
	 * often each expected address appears among them. The first occurrence is accepted and each
	 * later one is added to the result, so an address found three times across the messages is
	 * reported twice. Addresses outside the expected collection are not examined.
	 */
	public String[] getUnexpectedMessagesRecipientEmails(final MimeMessage[] messages, final Collection<String> expectedRecipientEmailAddresses, final Message.RecipientType recipientType) throws MessagingException {

		final ArrayList<String> unexpectedRecipients = new ArrayList<String>();
		final List<InternetAddress> actualInternetAddresses = getRecipientAddressesFromMessages(messages, recipientType);
		final ArrayList<String> actualRecipients = new ArrayList<String>();
		actualInternetAddresses.stream().map(InternetAddress::getAddress).forEach(actualRecipients::add);

		for (final String expectedEmail : expectedRecipientEmailAddresses){

			int timesMatched = 0;
			for (final String actualRecipient : actualRecipients) {
				if (actualRecipient.equals(expectedEmail)) {
					timesMatched ++;
					if (timesMatched > 1) unexpectedRecipients.add(actualRecipient);
				}
			}
		}

		return unexpectedRecipients.toArray(new String[0]);
	}

	/**
	 * Returns each expected address that appears among none of the messages' recipients of the
	 * given type, in the iteration order of expectedEmails; an expected address that is listed
	 * twice and missing is returned twice.
	 */
	public String[] getMissingMessagesRecipientEmails(final MimeMessage[] messages, final Collection<String> expectedEmails, final Message.RecipientType recipientType) throws MessagingException {

		final ArrayList<String> missingRecipients = new ArrayList<String>();
		final List<InternetAddress> actualInternetAddresses = getRecipientAddressesFromMessages(messages, recipientType);
		final ArrayList<String> actualRecipients = new ArrayList<String>();
		actualInternetAddresses.stream().map(InternetAddress::getAddress).forEach(actualRecipients::add);

		for (final String expectedEmail : expectedEmails){

			boolean expectedEmailFound = false;
			for (final String actualRecipient : actualRecipients){
				if (expectedEmail.equals(actualRecipient)) expectedEmailFound = true;
			}

			if (!expectedEmailFound) missingRecipients.add(expectedEmail);
		}

		return missingRecipients.toArray(new String[0]);
	}

	/**
	 * Concatenates the recipients of one type from the messages in array order and keeps
	 * duplicates; a message for which getRecipients returns null is skipped. The array is cast to
	 * InternetAddress[], which the two methods above rely on to read bare addresses.
	 */
	public List<InternetAddress> getRecipientAddressesFromMessages(final MimeMessage[] messages, final Message.RecipientType recipientType) throws MessagingException{
		
		final ArrayList<InternetAddress> recipientsAddresses = new ArrayList<InternetAddress>();
		for(final MimeMessage message : messages){
			final InternetAddress[] recipients = (InternetAddress[])message.getRecipients(recipientType);
			if (recipients == null) continue;
			recipientsAddresses.addAll(Arrays.asList(recipients));
		}
		
		return recipientsAddresses;
	}
	
	/**
	 * Uses Address.toString, so for an InternetAddress that has a personal name the entry holds
	 * that name as well as the address. A HashSet collects the entries, so duplicates collapse and
	 * the order of the array is unspecified.
	 */
	public String[] getRecipients(final MimeMessage message, final Message.RecipientType recipientType) throws MessagingException {

		final Set<String> recipientAddresses = new HashSet<>();
		final Address[] recipients = message.getRecipients(recipientType);
		if (recipients != null) {
			for(final Address recipientAddress : recipients) {
				recipientAddresses.add(recipientAddress.toString());
			}
		}
		
		return recipientAddresses.toArray(new String[0]);
	}
	
	/**
	 * Like getRecipientAddressesFromMessages, but keeps only bare address strings and drops
	 * duplicates across all messages through a HashSet, so the order of the returned array is
	 * unspecified.
	 */
	public String[] getRecipientsFromMessages(MimeMessage[] messages, Message.RecipientType recipientType) throws MessagingException {
		
		Set<String> recipientAddresses = new HashSet<String>();
		
		for(MimeMessage message : messages) {
			final InternetAddress[] recipientsAddresses = (InternetAddress[])message.getRecipients(recipientType);
			if (recipientsAddresses == null) continue;
			for (final InternetAddress anAddress : recipientsAddresses) {
				recipientAddresses.add(anAddress.getAddress());
			}
		}
		return recipientAddresses.toArray(new String[0]);
	}
}
