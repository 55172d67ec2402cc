/*
 * Runs a stored directive set against a Jira issue when its single-use link token is redeemed.
 * invoke resolves the link to an issue, a run-as user and a profile, and validates them. It then
 * builds a plain-text mail whose body is the set's directives. runDirectiveSetTestCase parses that
 * mail and feeds it through a TestCaseHandler as a real run under the run-as user, then deletes
 * the link so the token cannot be used again. invoke restores the previously logged-in user and
 * wraps any failure in a DirectiveSetException that carries the link.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.rest.FakeMessageHandlerContext;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHCatchAddressEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetLinkEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHDirectiveSetProcessorImpl implements IJEMHDirectiveSetProcessor
{
	private static final Logger LOG = Logger.getLogger(DefaultJEMHDirectiveSetProcessorImpl.class);
	private final IJEMHActiveObjectService fActiveObjectService;
	private final IssueManager fIssueManager;
	private final JemhStaticAccessor fJemhAccessor;
	private final JiraStaticAccessor fJiraAccessor;
	private final IJEMHMessageManager fMailManager;
	private final IssueEventManager fIssueEventManager;
	private final IJEMHCacheManager fCacheManager;
	private final JiraAuthenticationContext fJac;
	private final ProfileGroupRunner fProfileGroupRunner;
	private final UserManager fUserManager;
	private final PluginLicenseManager fPlm;
	private final MessageMgrUtils fMessageMgrUtils;
	private final APIAccessor fApiAccessor;
	private final IJEMHGenericContextProvider fContextProvider;
	private final IJEMHReportManager fReportManager;
	
	public DefaultJEMHDirectiveSetProcessorImpl(IJEMHActiveObjectService aos, 
												JemhStaticAccessor jemhAccessor,
												JiraStaticAccessor jiraAccessor,
												IJEMHMessageManager mailManager, 
												IJEMHCacheManager cacheManager,
												ProfileGroupRunner profileGroupRunner,
												@ComponentImport PluginLicenseManager plm,
												MessageMgrUtils messageMgrUtils, 
												APIAccessor apiAccessor, 
												IJEMHGenericContextProvider contextProvider, 
												IJEMHReportManager reportManager)
	{
		super();
		fActiveObjectService = aos;
		// These Jira managers come from ComponentAccessor rather than the constructor arguments,
		// so they must be available when this component is constructed.
		fIssueManager = ComponentAccessor.getIssueManager();
		fJemhAccessor = jemhAccessor;
		fJiraAccessor = jiraAccessor;
		fMailManager = mailManager;
		fIssueEventManager = ComponentAccessor.getIssueEventManager();
		fCacheManager = cacheManager;
		fJac = ComponentAccessor.getJiraAuthenticationContext();
		fProfileGroupRunner = profileGroupRunner;
		fUserManager = ComponentAccessor.getUserManager();
		fPlm = plm;
		fMessageMgrUtils = messageMgrUtils;
		fApiAccessor = apiAccessor;
		fContextProvider = contextProvider;
		fReportManager = reportManager;
	}

	/**
	 * Returns TOKEN_NOT_FOUND for an unknown or already-used token and ERROR for a disabled set;
	 * only an enabled set is run.
	 */
	@Override
	public DirectiveSetResult invoke(String tokenStr) throws DirectiveSetException
	{
		DirectiveSetResult response = null;
		JEMHDirectiveSetLinkEntity link = fActiveObjectService.getDirectiveSetLink(tokenStr);
		if(link!=null){
			// The current user is captured before anything can change it, so the finally block can
			// restore it after the run switches to the run-as user.
			ApplicationUser currentUser = fJac.getLoggedInUser();
			try{
				Issue issue = fIssueManager.getIssueObject(link.getIssueId());
				ApplicationUser runAsUser = fUserManager.getUserByKey(link.getContextUserKey());
				JEMHProfileEntity profile = fActiveObjectService.getProfileById(link.getProfileId());
				// Throws IllegalStateException for a missing issue, user or profile, which the
				// catch below turns into a DirectiveSetException.
				validateComponents(profile,issue,runAsUser,link);
				JEMHDirectiveSetEntity ds = link.getDirectiveSet();
				// valueOf throws for a status string that matches no constant, and that also ends
				// in the wrapped exception.
				if( IJEMHDataTypes.DIRECTIVE_SET_STATUS.valueOf(ds.getStatus()) == IJEMHDataTypes.DIRECTIVE_SET_STATUS.enabled ){
					String to = ds.getToAddress();
					// When the set has no address of its own, the first plain catch address of the
					// profile becomes the To header; non-plain entries are skipped.
					if( to == null ){
						JEMHCatchAddressEntity[] catchAddressEntities = profile.getConfiguration().getCatchAddressValues();
						for(JEMHCatchAddressEntity ent:catchAddressEntities)
						{
							if( ent.isPlain() ){
								to = ent.getValue();
								LOG.debug("using Profile #"+profile.getID()+" catchemail "+to+" as to: address for DirectiveSet");
								break;
							}
						}
					}
					// Fallback used when neither the set nor the profile supplies an address, so
					// the To header always has a value.
					if( to == null ){
						to = "changeme@thiswontwork.com";
					}
					// Synthetic mail carrying the directive set as its body
					String strBuff ="MIME-Version: 1.0\n"
									+"Received: by 10.223.112.12 with HTTP; Sat, 18 Jun 2011 22:42:26 -0700 (PDT)\n"
									+"Date: Sun, 19 Jun 2011 17:42:26 +1200\n"
									+"Message-ID: <BANLkTinB1mfSh+GwOXGNWoL4SyDvOpdBoQ@mail.gmail.com>\n"
									+"Subject: "+issue.getKey()+" ("+issue.getKey()+")\n"
									+"From: \"Directive Set\" <"+runAsUser.getEmailAddress()+">\n"
									+"To: "+to+"\n"
									+ "Content-Type: text/plain; charset=UTF-8\n\n"
									+ds.getDirectives();
					// The header block ends with an empty line, so everything returned by
					// getDirectives becomes the plain-text body; the subject carries the issue key
					// twice.
					response = runDirectiveSetTestCase(link,issue,runAsUser,ds,strBuff);
					// The last-used date is updated and saved only after a run that did not throw.
					ds.setLastUsedDate(new Timestamp(System.currentTimeMillis()));
					ds.save();
				}else{
					response = DirectiveSetResult.builder()
												 .status(StatusType.ERROR)
												 .message("DirectiveSet is disabled at this time")
												 .build();
				}
			}catch(Exception ex){
				// Every failure, including a DirectiveSetException from the run itself, is
				// rewrapped with an "Unhandled Exception" prefix and the same link.
				LOG.error("Unable to process: " + ex.getLocalizedMessage());
				throw new DirectiveSetException("Unhandled Exception: " + ex.getLocalizedMessage(), link);
			}finally{
				// Restores the caller's identity whether or not the run succeeded.
				fJac.setLoggedInUser(currentUser);
			}
		}else{
			response = DirectiveSetResult.builder()
										 .status(StatusType.TOKEN_NOT_FOUND)
										 .message("Token not found: The supplied link seems to have been used. "
										 		+ "Links are single use, and only one usage can be made per set of links.")
										 .build();
		}
		return response;
	}
	
	private DirectiveSetResult runDirectiveSetTestCase(	JEMHDirectiveSetLinkEntity link,
														Issue issue, 
														ApplicationUser runAsUser,
														JEMHDirectiveSetEntity ds, 
														String strBuff) throws DirectiveSetException
	{
		// Encoded as UTF-8 to match the charset declared in the Content-Type header.
		try(ByteArrayInputStream bis = new ByteArrayInputStream(strBuff.getBytes(StandardCharsets.UTF_8))){
			DirectiveSetResult response=null;
			Message message = MailMessageLoader.loadMessage(bis);
			TestCaseHandler tch = new TestCaseHandler(	fJemhAccessor, 
														fJiraAccessor, 
														fMailManager, 
														fIssueEventManager, 
														fCacheManager, 
														fJac, 
														fProfileGroupRunner, 
														IJEMHDataTypes.EmailSourceType.directiveSet, 
														fPlm, 
														fMessageMgrUtils, 
														fApiAccessor, 
														fContextProvider, 
														fReportManager);
			// Fixes the handler to the link's profile.
			tch.setProfile(link.getProfileId());
			
			FakeMessageHandlerContext fakeContext = new FakeMessageHandlerContext();
			fakeContext.setRealRun(true);
			// The message is handled under the run-as user; invoke resets the logged-in user
			// afterwards.
			fJac.setLoggedInUser(runAsUser);
			tch.handleMessage(message, fakeContext);
			// Deleting the link only after the handler returns makes the token single use; if
			// handling throws, the link remains.
			fActiveObjectService.delete(link);
			
			response = DirectiveSetResult.builder()
										 .status(StatusType.SUCCESS)
										 .issueKey(issue.getKey())
										 .directives(ds.getDirectives())
										 .name(ds.getName())
										 .description(ds.getDescription())
										 .link(link)
										 .testCaseHandler(tch)
										 .message("Directive run test case is success")
										 .build();
			
			return response;
		}catch(MessagingException | IOException e){
			LOG.error("Couldn't build Message: " + e.getLocalizedMessage());
			throw new DirectiveSetException("Messaging Exception: " + e.getLocalizedMessage(), link);
		}
	}
	
	
	/**
	 * Checks run in issue, user, profile order, so only the first missing piece is reported.
	 */
	private void validateComponents(JEMHProfileEntity profile, Issue issue, ApplicationUser runAsUser, JEMHDirectiveSetLinkEntity link)
	{
		if(issue == null ){
			throw new IllegalStateException("Issue not found with id: " + link.getIssueId());
		}
		if(runAsUser == null ){
			throw new IllegalStateException("RunAs user not found with key: " + link.getContextUserKey());
		}
		if(profile == null){
			throw new IllegalStateException("JEMH Profile with ID: " + link.getProfileId() + " does not exist");
		}
	}

}
