/*
 * Reprocesses a stored audit event by reloading its saved raw email and passing it to a newly
 * built TestCaseHandler that uses a chosen profile. The result is read back from the audit event
 * the handler reports. On failure that new event is marked as an internal error; when issues were
 * created or commented, the original event is stamped as reprocessed, linked to the profile and
 * the new event. Around the handling, the thread context class loader and the logged-in Jira user
 * are saved and restored, since processing may change either.
 */
package com.rentavan.jira.emh.service.reprocessing;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.rest.FakeMessageHandlerContext;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHReportManager;
import com.rentavan.jira.emh.service.ProfileGroupRunner;
import com.rentavan.jira.emh.service.TestCaseHandler;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Timestamp;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The necromancer uses a {@link JEMHAuditEventEntity} and attempts to reanimate the Email into a new one using TestCaseHandler, using the passed in Profile
 */
@Component
public class AuditHistoryNecromancer {
	
	private final static Logger LOG = Logger.getLogger(AuditHistoryNecromancer.class);
	private final JemhStaticAccessor fJemhAccessor;
	private final JiraStaticAccessor fJiraAccessor;
	private final IJEMHActiveObjectService fActiveObjectService;
	private final IJEMHMessageManager fMailManager;
	private final IssueEventManager fIssueEventManager;
	private final IJEMHCacheManager fCacheManager;
	private final JiraAuthenticationContext fJac;
	private final ProfileGroupRunner fProfileGroupRunner;
	private final PluginLicenseManager fPlm;
	private final MessageMgrUtils fMessageMgrUtils;
	private final APIAccessor fApiAccessor;
	private final IJEMHGenericContextProvider fContextProvider;
	private final IJEMHReportManager fReportManager;
	
	@Autowired
	public AuditHistoryNecromancer(
		JemhStaticAccessor jemhAccessor, 
		JiraStaticAccessor jiraAccessor, 
		IJEMHMessageManager messageManager,
		@ComponentImport IssueEventManager issueEventManager,
		IJEMHCacheManager cacheManager,
		@ComponentImport JiraAuthenticationContext jac,
		ProfileGroupRunner profileGroupRunner,
		@ComponentImport PluginLicenseManager aPlm, 
		MessageMgrUtils aMessageMgrUtils, 
		APIAccessor aApiAccessor, 
		IJEMHGenericContextProvider aContextProvider, 
		IJEMHReportManager aReportManager
		
	) {
		fJemhAccessor = jemhAccessor;
		fJiraAccessor = jiraAccessor;
		// The active object service comes from the static accessor rather than being injected
		// directly.
		fActiveObjectService = fJemhAccessor.getAOService();
		fMailManager = messageManager;
		fIssueEventManager = issueEventManager;
		fCacheManager = cacheManager;
		fJac = jac;
		fProfileGroupRunner = profileGroupRunner;
		fPlm = aPlm;
		fMessageMgrUtils = aMessageMgrUtils;
		fApiAccessor = aApiAccessor;
		fContextProvider = aContextProvider;
		fReportManager = aReportManager;
	}
	
	/**
	 * Takes a finished audit event (ie. already Created/Commented a set of Issues, or a failure is recorded, and
	 * reprocesses it with a brand new TestCaseHandler, using the specified Profile.
	 * 
	 * @param readonlyEntity - we reprocess this entity
	 * @param profile - the Profile used for reprocessing
	 * @return the new AuditEvent created
	 */
	public JEMHAuditEventEntity reanimate(JEMHAuditEventEntity readonlyEntity, JEMHProfileEntity profile) {
		//read/write dito, in case we apply any markers...
		JEMHAuditEventEntity readwriteEntity = fActiveObjectService.getAuditEventById(readonlyEntity.getID());
		// A fresh handler per call keeps handler state from carrying over between reanimations,
		// and it is given the reprocessed email source type.
		TestCaseHandler tch = new TestCaseHandler(
				fJemhAccessor, 
				fJiraAccessor, 
				fMailManager, 
				fIssueEventManager, 
				fCacheManager, 
				fJac, 
				fProfileGroupRunner, 
				IJEMHDataTypes.EmailSourceType.reprocessed, 
				fPlm,
				fMessageMgrUtils,
				fApiAccessor,
				fContextProvider,
				fReportManager
			);
		tch.setProfile(profile.getID());
		FakeMessageHandlerContext fakeContext = new FakeMessageHandlerContext();
		fakeContext.setRealRun(true);
		// Holds the failure, if any, so that the new audit event can be marked as an internal
		// error after the finally block has run.
		Exception ex = null;
		//get current authentication context user
		JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
		ApplicationUser loggedInUser = jac.getLoggedInUser();
		//save current TCL locally
		ClassLoader tcl = Thread.currentThread().getContextClassLoader();
		try {
			//find stored full email content in JEMHData
			byte[] data = fJemhAccessor.getJemhDataService().getOrigAuditMailContent(readwriteEntity);
			// With no stored content the handler never runs and no exception is recorded, so the
			// outcome depends only on what the unused handler reports as its audit event.
			if(data!=null && data.length>0) {
				//first re-create message from raw stream
				Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
				Message message = MailMessageLoader.loadMessage(new ByteArrayInputStream(data));
				String contentType = message.getContentType();
				Object content = message.getContent();
				// Only used for the log line below; handling does not depend on it.
				boolean contentIsMultipartSoAttsFound = (content instanceof Multipart);
				LOG.info(
						"Test Case is "+
						(contentIsMultipartSoAttsFound?
								"Multipart ("+message.getContentType()+")"
								:"Not Multipart")
						+" : "+contentType);
				InternetAddress from = null;
				try {
					// Defaults to from-then-reply-to unless the profile names an order. An unknown
					// name makes valueOf throw IllegalArgumentException, which the inner catch
					// does not cover, so it lands in the outer catch and the handler never runs.
					IJEMHDataTypes.FromAddressParseOrder order = IJEMHDataTypes.FromAddressParseOrder.fromThenReplyTo;
					String str = profile.getConfiguration().getFromAddressParseOrder();
					if(str!=null) {
						order = IJEMHDataTypes.FromAddressParseOrder.valueOf(str);
					}
					from = FromAddressExtractor.getFromAddress(message, order);
				}catch(AddressException ignore){}
				String subject = message.getSubject();
				if(subject!=null && from!=null)LOG.debug("Reprocessing message ["+ subject +"] from "+from.getAddress());
				tch.handleMessage(message, fakeContext);
			}
		} catch (FileNotFoundException fnfe) {
			LOG.info("AuditHistory ID# "+readwriteEntity.getID()+" underlying Email not found: "+fnfe.getLocalizedMessage());
			ex = fnfe;
		} catch (UndeclaredThrowableException ute) {
			LOG.info("Ignoring UndeclaredThrowableException, should be already logged in a hint: "+ute.getCause().getMessage());
			//ignore, hint should be logged for it, we don't want separate error.
		} catch (Exception me) {
			ex = me;
		} finally {
			//restore the class loader and the previously authenticated user if processing switched it
			Thread.currentThread().setContextClassLoader(tcl);
			// Users are compared by key. If no user was logged in beforehand, nothing is restored
			// even if processing logged someone in.
			ApplicationUser postUser = jac.getLoggedInUser();
			if(loggedInUser!=null) {
				if(postUser==null || !postUser.getKey().equals(loggedInUser.getKey())) {
					LOG.warn("BUG ********** Current context of Authentication got switched in JAC somewhere from ["+loggedInUser.getName()+"] to["+
							(postUser!=null?postUser.getName():"null")
							+"], resetting (shouldn't happen, please log a bug report): "+loggedInUser.getName());
					jac.setLoggedInUser(loggedInUser);
				}
			}
		}
		JEMHAuditEventEntity fakeAuditEvent = tch.getAuditEvent();
		//copy the above to original JEMHAuditEventEntity
		if(fakeAuditEvent!=null) {//a new AuditEvent was created
			// An exception text the handler already stored is kept, and a snippet of ex is written
			// only when none exists.
			if(ex!=null) {
				String s = fakeAuditEvent.getException();
				if(s==null) {
					fakeAuditEvent.setException(EMHStringUtils.getExceptionSnippet(ex));
				}
				fakeAuditEvent.setProcessedOK(false);
				fakeAuditEvent.setForwarded(true);
				fakeAuditEvent.setProcessOutcomeId(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.INTERNAL_ERROR.id());
				fakeAuditEvent.setStatusId(IJEMHFPAuditEventEntiyDef.ProcessingStatus.NOT_PROCESSED.id());
				fakeAuditEvent.setProcessOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.INTERNAL_ERROR.name());
				fakeAuditEvent.setStatus(IJEMHFPAuditEventEntiyDef.ProcessingStatus.NOT_PROCESSED.name());
				fakeAuditEvent.save();
			} else if(fakeAuditEvent.getCreatedIssues()!=null || fakeAuditEvent.getCommentedIssues()!=null){
				readwriteEntity.setReprocessed(true);
				readwriteEntity.setReprocDate(new Timestamp(System.currentTimeMillis()));
				readwriteEntity.setReprocProfileId(profile.getID());
				readwriteEntity.setReprocNextId(fakeAuditEvent.getID());
				if(fakeAuditEvent.getCreatedIssues()!=null) {
					readwriteEntity.setCreatedCount(fakeAuditEvent.getCreatedIssues().length());
					// A successful reprocess clears the original's earlier exception text.
					readwriteEntity.setException(null);
				}
				if(fakeAuditEvent.getCommentedIssues()!=null) {
					readwriteEntity.setCommentedCount(fakeAuditEvent.getCommentedIssues().length());
					readwriteEntity.setException(null);
				}
				readwriteEntity.save();
			}
		} else {
			// Logs the failure; the method then returns null.
			LOG.error("A new AuditEvent was not created"+(ex!=null?", possibly due to "+ex.getLocalizedMessage():"")+", reanimation of item ["+readonlyEntity.getID()+"] failed.");
		}
		return fakeAuditEvent;
	}
	
}
