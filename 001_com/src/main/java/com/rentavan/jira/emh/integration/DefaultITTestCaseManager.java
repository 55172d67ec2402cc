/*
 * Lets integration tests install stored email test cases, replay them or raw MIME streams through
 * a TestCaseHandler for a chosen profile, and collect the issues that result. It can also start
 * and poll parallel runs. Stored test cases are read as bytes and passed to runMessage. runMessage
 * parses them into a MimeMessage and runs the handler with the logged-in user cleared and the
 * thread context class loader swapped, then restores both. handleMessage turns the handler's audit
 * event into ProcessingResultBeans. Failures while parsing or handling are logged, not thrown.
 * Both parallel methods read the same execution service status.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.integration.ITTestCaseManager;
import com.rentavan.jira.emh.api.integration.beans.ParallelTestResultBean;
import com.rentavan.jira.emh.api.integration.beans.ProcessingResultBean;
import com.rentavan.jira.emh.engine.support.AuditingUtils;
import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.rest.FakeMessageHandlerContext;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.service.EnterpriseMessageHandlerImpl;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHReportManager;
import com.rentavan.jira.emh.service.ParallelTestCaseExecutionService;
import com.rentavan.jira.emh.service.ParallelTestCaseExecutionStatus;
import com.rentavan.jira.emh.service.ParallelTestCaseSubmissionResult;
import com.rentavan.jira.emh.service.ProfileGroupRunner;
import com.rentavan.jira.emh.service.TestCaseHandler;
import com.rentavan.jira.emh.service.TestCaseService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.testcase.TestCase;
import com.rentavan.jira.emh.testcase.TestCaseNotFoundException;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Test Case Manager Service for the JEMH integration tests.
 */
@ExportAsService
@Component
public class DefaultITTestCaseManager implements ITTestCaseManager {

	private static final Logger LOG = Logger.getLogger(DefaultITTestCaseManager.class);

	/**
	 * This accessor and the other collaborators, except fAos, fIssueManager, fTestCaseService and
	 * fParallelTestCaseExecutionService, are passed unchanged into every TestCaseHandler this
	 * class builds. This one also supplies the data service that reads stored test case content.
	 */
	private final JemhStaticAccessor fJemhAccessor;

	private final JiraStaticAccessor fJiraAccessor;

	private final IJEMHMessageManager fMailManager;

	private final IssueEventManager fIssueEventManager;

	private final IJEMHCacheManager fCacheManager;

	private final JiraAuthenticationContext fJac;

	private final ProfileGroupRunner fProfileGroupRunner;

	/**
	 * Resolves the issue keys listed in an audit event into Issue objects for the result beans.
	 */
	private final IssueManager fIssueManager;

	/**
	 * Active Objects access used to find stored test case emails by id and to reload audit events
	 * after a message has been handled.
	 */
	private final IJEMHActiveObjectService fAos;

	private final PluginLicenseManager fPlm;

	private final TestCaseService fTestCaseService;

	private final MessageMgrUtils fMessageMgrUtils;

	private final APIAccessor fAPIAccessor;

	private final IJEMHGenericContextProvider fContextProvider;

	/**
	 * Both parallel-run methods read their counters from this service's getStatus, so they report
	 * the same status source.
	 */
	private final ParallelTestCaseExecutionService fParallelTestCaseExecutionService;

	private final IJEMHReportManager fReportManager;

	@Autowired
	public DefaultITTestCaseManager(IJEMHActiveObjectService aos, JemhStaticAccessor jemhAccessor,
	        JiraStaticAccessor jiraAccessor, IJEMHMessageManager mailManager,
	        @ComponentImport IssueEventManager issueEventManager, IJEMHCacheManager cacheManager,
	        @ComponentImport JiraAuthenticationContext jac, ProfileGroupRunner profileGroupRunner,
	        @ComponentImport IssueManager issueManager, @ComponentImport PluginLicenseManager plm,
	        TestCaseService testCaseService, MessageMgrUtils messageMgrUtils, APIAccessor apiAccessor,
	        IJEMHGenericContextProvider contextProvider,
	        ParallelTestCaseExecutionService parallelTestCaseExecutionService, IJEMHReportManager reportManager) {
		this.fAos = aos;
		this.fJemhAccessor = jemhAccessor;
		this.fJiraAccessor = jiraAccessor;
		this.fMailManager = mailManager;
		this.fIssueEventManager = issueEventManager;
		this.fCacheManager = cacheManager;
		this.fJac = jac;
		this.fProfileGroupRunner = profileGroupRunner;
		this.fIssueManager = issueManager;
		this.fPlm = plm;
		this.fTestCaseService = testCaseService;
		this.fMessageMgrUtils = messageMgrUtils;
		this.fAPIAccessor = apiAccessor;
		this.fContextProvider = contextProvider;
		this.fParallelTestCaseExecutionService = parallelTestCaseExecutionService;
		this.fReportManager = reportManager;
	}

	@Override
	public void deleteAllTestCases() throws IOException {
		fTestCaseService.deleteAllTestCases();
	}

	/**
	 * Returns 0 when no test case email entity has the given id, otherwise the size stored on that
	 * entity.
	 */
	@Override
	public long getTestCaseMessageSize(int testCaseId) {
		long result = 0;
		JEMHTestCaseEmailEntity testCaseObject = fAos.getTestCaseEmailById(testCaseId);
		if (testCaseObject != null) {
			result = fAos.getTestCaseEmailById(testCaseId).getMessageSize();
		}
		return result;
	}

	@Override
	public int installTestCase(InputStream is, int profileId) throws RemoteException {
		return installTestCase(is, profileId, "Created by integration testing");
	}

	/**
	 * Reads the whole stream into memory and decodes it with the platform default charset. It then
	 * creates a test case bound to profileId with skipValidation set and returns the new id. Only
	 * a null stream reaches the caller as an exception. RemoteException extends IOException, so
	 * the empty-data and validation exceptions thrown inside the try are caught below and logged,
	 * and -1 is returned, as for a read failure.
	 */
	@Override
	public int installTestCase(InputStream is, int profileId, String description) throws RemoteException {
		int id = -1;

		if (is != null) {
			try {
				byte[] data = IOUtils.toByteArray(is);
				if (data != null && data.length > 0) {
					TestCaseService.TestCaseCreationParameters creationParameters = new TestCaseService.TestCaseCreationParameters.Builder()
					        .comment(description).content(new String(data)).profileId(profileId).skipValidation(true)
					        .build();
					TestCaseService.TestCaseCreationValidationResult creationValidationResult = fTestCaseService
					        .validateCreate(creationParameters, true);

					if (!creationValidationResult.isValid()) {
						// Only the first validation error is carried into the exception message.
						throw new RemoteException(creationValidationResult.getErrors().get(0).toString());
					}

					TestCaseService.TestCaseCreationResult creationResult = fTestCaseService
					        .createTestCase(creationValidationResult);
					id = creationResult.getTestCase().getId();
				} else {
					throw new RemoteException("loaded test case data was empty");
				}
			} catch (IOException e) {
				LOG.error(e);
			}
		} else {
			throw new RemoteException("test case stream was null");
		}

		return id;
	}

	/**
	 * The four runTestCase overloads differ only in whether a source type and mail session
	 * properties are passed. All of them end in processMessage, and a null source type means the
	 * testcase email source.
	 */
	@Override
	public List<ProcessingResultBean> runTestCase(int testCaseId, int profileId) throws RemoteException {
		return processMessage(null, testCaseId, profileId);
	}

	@Override
	public List<ProcessingResultBean> runTestCase(int testCaseId, int profileId, Properties props)
	        throws RemoteException {
		return processMessage(null, testCaseId, profileId, props);
	}

	@Override
	public List<ProcessingResultBean> runTestCase(MessageSourceType messageSourceType, int testCaseId, int profileId)
	        throws RemoteException {
		return processMessage(messageSourceType, testCaseId, profileId);
	}

	@Override
	public List<ProcessingResultBean> runTestCase(MessageSourceType messageSourceType, int testCaseId, int profileId,
	        Properties props) throws RemoteException {
		return processMessage(messageSourceType, testCaseId, profileId, props);
	}

	/**
	 * Same as the overload below, with no mail session properties.
	 */
	private List<ProcessingResultBean> processMessage(MessageSourceType messageSourceType, int testCaseId, int profileId)
	        throws RemoteException {
		return processMessage(messageSourceType, testCaseId, profileId, null);
	}

	/**
	 * Loads the stored email bytes for testCaseId and replays them through runMessage, choosing
	 * the props overload only when props is non-null. A missing entity raises RemoteException
	 * directly, and a missing content file maps to the "not found" message. Any other IOException
	 * becomes the "IO problem loading File" message. That includes the empty-content
	 * RemoteException thrown inside the try, since it is an IOException.
	 */
	private List<ProcessingResultBean> processMessage(MessageSourceType messageSourceType, int testCaseId, int profileId,
	        Properties props) throws RemoteException {
		JEMHTestCaseEmailEntity testCase = fAos.getTestCaseEmailById(testCaseId);

		if (testCase == null) {
			throw new RemoteException("TestCase entity #" + testCaseId + " not found");
		} else {
			try {
				byte[] data = fJemhAccessor.getJemhDataService().getTestMailContent(testCase);
				if (data == null || data.length == 0) {
					throw new RemoteException("Test Case #" + testCaseId + " content was empty");
				} else {
					List<ProcessingResultBean> issues;
					if (props != null) {
						issues = runMessage(messageSourceType, new ByteArrayInputStream(data), profileId, props);
					} else {
						issues = runMessage(messageSourceType, new ByteArrayInputStream(data), profileId);
					}
					return issues;
				}
			} catch (FileNotFoundException e) {
				throw new RemoteException("Test Case #" + testCaseId + " content File was not found");
			} catch (IOException e) {
				throw new RemoteException("Test Case #" + testCaseId + " IO problem loading File");
			}
		}
	}

	/**
	 * Delegates with null props, which selects the single-argument getMessage overload.
	 */
	@Override
	public List<ProcessingResultBean> runMessage(MessageSourceType messageSourceType, InputStream messageStream,
	        int profileId) throws RemoteException {
		return runMessage(messageSourceType, messageStream, profileId, null);
	}

	/**
	 * Parses messageStream and hands it to a new TestCaseHandler set to profileId, returning one
	 * bean per affected issue. For a non-null source type, the EmailSourceType constant with the
	 * same name is used. If no constant matches, valueOf throws IllegalArgumentException before
	 * any handling starts. Exceptions from parsing or handling are logged at info and swallowed.
	 * The caller then gets whatever beans were added before the failure, which may be an empty
	 * list.
	 */
	@Override
	public List<ProcessingResultBean> runMessage(MessageSourceType messageSourceType, InputStream messageStream,
	        int profileId, Properties props) throws RemoteException {
		List<ProcessingResultBean> issues = new ArrayList<ProcessingResultBean>();
		TestCaseHandler tch = null;
		if (messageSourceType == null) {
			tch = new TestCaseHandler(fJemhAccessor, fJiraAccessor, fMailManager, fIssueEventManager, fCacheManager,
			        fJac, fProfileGroupRunner, IJEMHDataTypes.EmailSourceType.testcase, fPlm, fMessageMgrUtils,
			        fAPIAccessor, fContextProvider, fReportManager);
		} else {
			tch = new TestCaseHandler(fJemhAccessor, fJiraAccessor, fMailManager, fIssueEventManager, fCacheManager,
			        fJac, fProfileGroupRunner, IJEMHDataTypes.EmailSourceType.valueOf(messageSourceType.name()), fPlm,
			        fMessageMgrUtils, fAPIAccessor, fContextProvider, fReportManager);
		}
		tch.setProfile(profileId);
		FakeMessageHandlerContext fakeContext = new FakeMessageHandlerContext();
		fakeContext.setRealRun(true);
		// remember the logged in user so it can be restored afterwards
		JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
		ApplicationUser loggedInUser = jac.getLoggedInUser();

		// Saved so the finally block can put back the caller's context class loader.
		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		try {
			// JavaMail looks up providers and resources through the thread context class loader,
			// so parsing and handling run with the loader that loaded javax.mail.
			Thread.currentThread().setContextClassLoader(javax.mail.Session.class.getClassLoader());
			// set logged in user to null while the message is handled
			jac.clearLoggedInUser();
			MimeMessage message = null;
			if (props != null) {
				message = getMessage(messageStream, props);
			} else {
				message = getMessage(messageStream);
			}
			handleMessage(issues, tch, fakeContext, message);
		} catch (UndeclaredThrowableException ute) {
			LOG.info("Ignoring UndeclaredThrowableException, should be already logged in a hint: "
			        + ute.getCause().getMessage());
		} catch (Exception me) {
			LOG.info("Ignoring Exception, should be already logged in a hint: " + me.getMessage(), me);
		} finally {
			Thread.currentThread().setContextClassLoader(oldCl);
			// The user was cleared before handling, so any user present here was set during
			// handling. It is logged as a warning and then overwritten by the restore below, which
			// runs whether or not handling failed.
			if (jac.getLoggedInUser() != null) {
				ApplicationUser postUser = jac.getLoggedInUser();
				LOG.warn("BUG ********** Current context of Authentication got switched in JAC somewhere from ["
				        + (loggedInUser != null ? loggedInUser.getName() : "null") + "] to["
				        + (postUser != null ? postUser.getName() : "null")
				        + "], resetting (shouldn't happen, please log a bug report): "
				        + (loggedInUser != null ? loggedInUser.getName() : "null"));
			}
			// restore the logged in user
			jac.setLoggedInUser(loggedInUser);
		}
		return issues;
	}

	/**
	 * Runs the handler for profileId with a null message and always uses the testcase email
	 * source. It uses the same user and class-loader guard as runMessage, and results come from
	 * the handler's audit event as usual.
	 */
	@Override
	public List<ProcessingResultBean> runNullMessage(int profileId) {
		List<ProcessingResultBean> results = new ArrayList<ProcessingResultBean>();
		TestCaseHandler tch = new TestCaseHandler(fJemhAccessor, fJiraAccessor, fMailManager,
		        fIssueEventManager, fCacheManager, fJac, fProfileGroupRunner, IJEMHDataTypes.EmailSourceType.testcase,
		        fPlm, fMessageMgrUtils, fAPIAccessor, fContextProvider, fReportManager);
		tch.setProfile(profileId);
		FakeMessageHandlerContext fakeContext = new FakeMessageHandlerContext();
		fakeContext.setRealRun(true);

		// remember the logged in user so it can be restored afterwards
		JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
		ApplicationUser loggedInUser = jac.getLoggedInUser();

		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(javax.mail.Session.class.getClassLoader());
			// set logged in user to null while the message is handled
			jac.clearLoggedInUser();
			// There is no parsing step here, so only handler or audit-event failures can reach the
			// catches below.
			handleMessage(results, tch, fakeContext, null);
		} catch (UndeclaredThrowableException ute) {
			LOG.info("Ignoring UndeclaredThrowableException, should be already logged in a hint: "
			        + ute.getCause().getMessage());
		} catch (Exception me) {
			LOG.info("Ignoring Exception, should be already logged in a hint: " + me.getMessage(), me);
		} finally {
			Thread.currentThread().setContextClassLoader(oldCl);
			if (jac.getLoggedInUser() != null) {
				ApplicationUser postUser = jac.getLoggedInUser();
				LOG.warn("BUG ********** Current context of Authentication got switched in JAC somewhere from ["
				        + (loggedInUser != null ? loggedInUser.getName() : "null") + "] to["
				        + (postUser != null ? postUser.getName() : "null")
				        + "], resetting (shouldn't happen, please log a bug report): "
				        + (loggedInUser != null ? loggedInUser.getName() : "null"));
			}
			// restore the logged in user
			jac.setLoggedInUser(loggedInUser);
		}
		return results;
	}

	/**
	 * Runs the handler, then converts its audit event into result beans. The key lists come from
	 * the handler's in-memory event. Each bean carries the event reloaded from Active Objects by
	 * id, falling back to the in-memory copy when that lookup returns null. Lists are processed in
	 * the order created, updated, commented, each only when its count is positive. So an issue
	 * both created and commented yields two beans, and created "ABC-1,ABC-2" with other counts 0
	 * yields two beans.
	 */
	public void handleMessage(List<ProcessingResultBean> results, EnterpriseMessageHandlerImpl tch,
	        FakeMessageHandlerContext fakeContext, MimeMessage message) throws MessagingException {
		tch.handleMessage(message, fakeContext);
		// reload the audit event from AO, falling back to the handler's copy
		JEMHAuditEventEntity auditEvent = tch.getAuditEvent();
		int id = auditEvent.getID();
		JEMHAuditEventEntity refreshed = fAos.getAuditEventById(id);

		if (auditEvent.getCreatedCount() > 0) {
			if (refreshed != null) {
				addIssuesFromCsv(results, auditEvent.getCreatedIssues(), refreshed);
			} else {
				addIssuesFromCsv(results, auditEvent.getCreatedIssues(), auditEvent);
			}
		}

		if (auditEvent.getUpdatedCount() > 0) {
			if (refreshed != null) {
				addIssuesFromCsv(results, auditEvent.getUpdatedIssues(), refreshed);
			} else {
				addIssuesFromCsv(results, auditEvent.getUpdatedIssues(), auditEvent);
			}
		}

		if (auditEvent.getCommentedCount() > 0) {
			if (refreshed != null) {
				addIssuesFromCsv(results, auditEvent.getCommentedIssues(), refreshed);
			} else {
				addIssuesFromCsv(results, auditEvent.getCommentedIssues(), auditEvent);
			}
		}
		// Nothing generated, still add a bean carrying the audit event
		if (results.isEmpty()) {
			// The check covers the whole list, so it also fires when counts were positive but no
			// key resolved to an issue. It never fires if a caller passed in a list that was
			// already non-empty.
			ProcessingResultBean nullIssueBean = null;
			if (refreshed != null) {
				nullIssueBean = new ProcessingResultBean(null, AuditingUtils.getAuditEventAsBean(refreshed));
			} else {
				nullIssueBean = new ProcessingResultBean(null, AuditingUtils.getAuditEventAsBean(auditEvent));
			}
			results.add(nullIssueBean);
		}
	}

	/**
	 * Add beans to convey JIRA Issue created, updated or commented info
	 * 
	 * @param issues
	 *            to add beans to
	 * @param strCsv
	 *            of issue keys
	 * @param auditEvent
	 *            audit event was returned while running email
	 */
	private void addIssuesFromCsv(List<ProcessingResultBean> issues, String strCsv, JEMHAuditEventEntity auditEvent) {
		if (strCsv != null) {
			// Keys are used exactly as split on commas, without trimming, and looked up
			// case-insensitively. Keys matching no issue are skipped, so "ABC-1,XYZ-9" with no
			// XYZ-9 yields one bean.
			String[] arr = strCsv.split(",");
			for (int i = 0; i < arr.length; i++) {
				Issue anIssue = fIssueManager.getIssueByKeyIgnoreCase(arr[i]);
				if (anIssue != null) {
					LOG.debug("Found issue : " + anIssue.getKey());
					ProcessingResultBean resultBean = new ProcessingResultBean(anIssue,
					        AuditingUtils.getAuditEventAsBean(auditEvent));
					issues.add(resultBean);
				}
			}
		}
	}

	/**
	 * Looks up the test case and submits it to the execution service with executionCount and
	 * threadCount. It then copies into the bean the submission's success flag, its non-null error
	 * messages and a status read immediately after submission. An unknown test case id is turned
	 * into a RemoteException carrying the lookup's message.
	 */
	@Override
	public ParallelTestResultBean runTestsInParallel(int testCaseId, int profileId, int executionCount, int threadCount)
	        throws RemoteException {
		ParallelTestResultBean prb = new ParallelTestResultBean();
		try {
			TestCase matchingTestCase = fTestCaseService.getTestCaseBydId(testCaseId);
			ParallelTestCaseSubmissionResult submissionResult = fParallelTestCaseExecutionService
			        .runTestCaseInParallel(matchingTestCase, executionCount, threadCount);
			prb.setSuccess(submissionResult.isSuccess());

			List<com.rentavan.jira.emh.rest.ui.model.form.FormMessage> sr = submissionResult.getErrors();
			List<String> errors = new ArrayList<String>();
			// Null messages are dropped, so the error list can be shorter than the submission's.
			for (Iterator iterator = sr.iterator(); iterator.hasNext();) {
				com.rentavan.jira.emh.rest.ui.model.form.FormMessage formMessage = (com.rentavan.jira.emh.rest.ui.model.form.FormMessage) iterator
				        .next();
				if (formMessage.getMessage() != null) {
					errors.add(formMessage.getMessage());
				}
			}
			prb.setErrors(errors);

			ParallelTestCaseExecutionStatus status = fParallelTestCaseExecutionService.getStatus();
			int avgProcTime = status.getAverageProcessingTime();
			int runsCompleted = status.getCompletedExecutions();
			int runsToGo = status.getExecutionsToRun();
			int issuesCreated = status.getIssuesCreated();
			long totalProcTime = status.getTotalProcessingTime();
			prb.setAvgProcTime(avgProcTime);
			prb.setRunsCompleted(runsCompleted);
			prb.setRunsToGo(runsToGo);
			prb.setIssuesCreated(issuesCreated);
			prb.setTotalProcTime(totalProcTime);
			return prb;
		} catch (TestCaseNotFoundException e) {
			throw new RemoteException("Parallel execution failed due to: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Builds a bean from the execution service's current status counters only; success and errors
	 * are not set here.
	 */
	@Override
	public ParallelTestResultBean getParallelRunStatus() {
		ParallelTestCaseExecutionStatus status = fParallelTestCaseExecutionService.getStatus();
		int avgProcTime = status.getAverageProcessingTime();
		int runsCompleted = status.getCompletedExecutions();
		int runsToGo = status.getExecutionsToGo();
		int issuesCreated = status.getIssuesCreated();
		long totalProcTime = status.getTotalProcessingTime();
		ParallelTestResultBean prb = new ParallelTestResultBean();
		prb.setAvgProcTime(avgProcTime);
		prb.setRunsCompleted(runsCompleted);
		prb.setRunsToGo(runsToGo);
		prb.setIssuesCreated(issuesCreated);
		prb.setTotalProcTime(totalProcTime);
		return prb;
	}

	/**
	 * Parses the stream into a MimeMessage through MailMessageLoader; used when no mail session
	 * properties were supplied.
	 */
	public MimeMessage getMessage(InputStream messageStream) throws MessagingException {
		return MailMessageLoader.loadMessage(messageStream);
	}

	/**
	 * Passes the caller's mail session properties through to the loader along with the stream.
	 */
	public MimeMessage getMessage(InputStream messageStream, Properties props) throws MessagingException {
		return MailMessageLoader.loadMessage(messageStream, props);
	}
}
