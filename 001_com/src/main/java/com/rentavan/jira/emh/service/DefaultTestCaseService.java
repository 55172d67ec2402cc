/*
 * Stores, validates, copies, deletes and replays email test cases, using the active-object service
 * for persistence. Creation and update each take two steps. validateCreate or validateUpdate
 * parses the raw message text into recipients, subject and from-address, and returns a result that
 * holds either errors or a prepared TestCase. createTestCase or updateTestCase then accept only a
 * valid result, and throw otherwise. Reads turn stored entities into TestCase objects through the
 * factory, with or without content. runTestCase swaps the thread's context class loader and clears
 * the logged-in user, restores both in a finally block, and then reconciles the handler's audit
 * event with the stored one.
 */
package com.rentavan.jira.emh.service;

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
import com.rentavan.jira.emh.rest.ui.model.TestCaseBean;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessageType;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.testcase.TestCase;
import com.rentavan.jira.emh.testcase.TestCaseFactory;
import com.rentavan.jira.emh.testcase.TestCaseNotFoundException;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessorImpl;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultTestCaseService implements TestCaseService {

	private static final Logger LOG = Logger.getLogger(DefaultTestCaseService.class);
	/**
	 * Looks up and writes test case entities, profiles and audit events.
	 */
	private final IJEMHActiveObjectService fAos;
	/**
	 * Writes new message bytes for an existing entity in updateTestCase, and removes them in
	 * deleteTestCaseById before the entity itself is deleted.
	 */
	private final JEMHDataService fDataService;
	/**
	 * Gives runTestCase the data service that it reads the stored message bytes from, and is also
	 * handed to the handler.
	 */
	private final JemhStaticAccessor fJemhAccessor;
	/**
	 * Supplies the database type that createTestCase checks when it labels a failure, and is also
	 * handed to the handler.
	 */
	private final JiraStaticAccessor fJiraAccessor;
	/**
	 * This class uses this field, like fIssueEventManager, fCacheManager, fProfileGroupRunner,
	 * fPlm and the last four fields, only to build the TestCaseHandler in runTestCase.
	 */
	private final IJEMHMessageManager fMailManager;
	private final IssueEventManager fIssueEventManager;
	private final IJEMHCacheManager fCacheManager;
	/**
	 * runTestCase saves the logged-in user through this context, clears it for the replay and then
	 * puts it back.
	 */
	private final JiraAuthenticationContext fJac;
	private final ProfileGroupRunner fProfileGroupRunner;
	private final PluginLicenseManager fPlm;
	private final TestCaseFactory fTestCaseFactory;
	private final MessageMgrUtils fMessageMgrUtils;
	private final APIAccessor fApiAccessor;
	private final IJEMHGenericContextProvider fContextProvider;
	private final IJEMHReportManager fReportManager;

	// @formatter:off
	@Autowired
	public DefaultTestCaseService(final IJEMHActiveObjectService aos,
			final JEMHDataService dataService,
			final JemhStaticAccessor jemhAccessor,
			final JiraStaticAccessor jiraAccessor,
			final IJEMHMessageManager mailManager,
			@ComponentImport final IssueEventManager issueEventManager,
			final IJEMHCacheManager cacheManager,
			@ComponentImport final JiraAuthenticationContext jac,
			final ProfileGroupRunner profileGroupRunner,
			@ComponentImport final PluginLicenseManager pluginLicenseManager,
			final TestCaseFactory testCaseFactory,
			final MessageMgrUtils messageMgrUtils,
			final APIAccessor apiAccessor,
			final IJEMHGenericContextProvider contextProvider,
			final IJEMHReportManager reportManager) {
		// @formatter:on

		this.fAos = aos;
		this.fDataService = dataService;
		this.fJemhAccessor = jemhAccessor;
		this.fJiraAccessor = jiraAccessor;
		this.fMailManager = mailManager;
		this.fIssueEventManager = issueEventManager;
		this.fCacheManager = cacheManager;
		this.fJac = jac;
		this.fProfileGroupRunner = profileGroupRunner;
		this.fPlm = pluginLicenseManager;
		this.fTestCaseFactory = testCaseFactory;
		this.fMessageMgrUtils = messageMgrUtils;
		this.fApiAccessor = apiAccessor;
		this.fContextProvider = contextProvider;
		this.fReportManager = reportManager;
	}

	/** {@inheritDoc} */
	@Override
	public TestCaseCreationValidationResult validateCreate(TestCaseCreationParameters creationParameters,
			boolean skipContentValidation) {

		// The test case is filled in step by step and attached to the result only if no error was
		// added.
		final TestCaseCreationValidationResult validationResult = new TestCaseCreationValidationResult();
		final TestCase testCase = new TestCase();

		if (creationParameters != null) {

			// Null or empty content adds an error and skips parsing, so no test case is returned.
			if (creationParameters.getContent() != null && !creationParameters.getContent().isEmpty()) {
				try {
					// The text is turned into bytes with the platform default charset, and the
					// message is parsed from those bytes.
					Message testCaseContentAsMessage = getMessage(creationParameters.getContent().getBytes());
					// When skipContentValidation is true, no header is read: recipients, subject
					// and from-address stay unset, while content, comment and profile are still
					// copied.
					if (testCaseContentAsMessage != null && !skipContentValidation) {

						Address[] allRecipients = testCaseContentAsMessage.getAllRecipients();
						// skipValidation lets a message with no recipients through; otherwise a
						// null or empty recipient list adds an error, but the subject and
						// from-address are still extracted.
						if (creationParameters.isSkipValidation() || (allRecipients != null && allRecipients.length > 0)) {
							// Recipients may be missing when validation is skipped
							if (allRecipients != null) {
								// Replaces each element of the recipient array with its sanitized
								// form.
								for (int i = 0; i < allRecipients.length; i++) {
									allRecipients[i] = FromAddressExtractor
											.sanitizeAddress((InternetAddress) allRecipients[i]);
								}
								StringBuilder sb = new StringBuilder();
								// Joins the recipients with ", "; for example, two recipients, the
								// first with a personal name, give "Name <first>, <second>".
								for (int i = 0; i < allRecipients.length; i++) {
									sb.append(addressToString(FromAddressExtractor.sanitizeAddress((InternetAddress) allRecipients[i])));
									if (i + 1 < allRecipients.length) {
										sb.append(", ");
									}
								}
								testCase.setRecipients(sb.toString());
							}
						} else {
							validationResult.addError(new FormMessage(FormMessageType.ERROR,
									"Test Cases require at least one recipient (To,Cc,Bcc)"));
						}
						testCase.setSubject(testCaseContentAsMessage.getSubject());
						// Creation has no profile to consult, so the from-address is always looked
						// up in from-then-reply-to order.
						IJEMHDataTypes.FromAddressParseOrder parseOrder = IJEMHDataTypes.FromAddressParseOrder.fromThenReplyTo;
						InternetAddress fromAddress = FromAddressExtractor.getFromAddress(testCaseContentAsMessage,
								parseOrder);
						if (fromAddress != null) {
							// Formatted with addressToString, whereas validateUpdate uses
							// Address.toString.
							testCase.setFromAddress(addressToString(fromAddress));
						}
					}
					testCase.setContent(creationParameters.getContent());
					testCase.setComment(creationParameters.getComment());
					testCase.setProfileId(creationParameters.getProfileId());
				} catch (MessagingException e) {
					// A parse failure is tolerated only under skipValidation, and then only the
					// content is kept, without comment or profile; otherwise the parser's message
					// becomes an error.
					if (creationParameters.isSkipValidation()) {
						testCase.setContent(creationParameters.getContent());
					} else {
						validationResult.addError(new FormMessage(FormMessageType.ERROR, String
								.format("Error validating Test Case content: %s", e.getMessage())));
					}
				}
			} else {
				validationResult.addError(new FormMessage(FormMessageType.ERROR, "Test Case contains no content"));
			}
		} else {
			validationResult.addError(new FormMessage(FormMessageType.ERROR, "Test case creation parameters were null."));
		}

		if (validationResult.isValid()) {
			validationResult.setTestCase(testCase);
		}

		return validationResult;
	}

	/**
	 * Renders an address as "personal <address>", or as "<address>" when no personal name is set;
	 * the personal part is neither quoted nor encoded.
	 */
	private String addressToString(InternetAddress fromAddress) {
		String personalPart = fromAddress.getPersonal();
		String addressPart = fromAddress.getAddress();

		StringBuilder sb = new StringBuilder();

		if (personalPart != null) {
			sb.append(personalPart + " ");
		}
		sb.append('<' + addressPart + '>');

		return sb.toString();
	}

	/** {@inheritDoc} */
	@Override
	public TestCaseUpdateValidationResult validateUpdate(TestCase testCase) {
		// Each check that finds a missing test case or profile returns at once with that single
		// error; the later content checks may add several errors.
		final TestCaseUpdateValidationResult validationResult = new TestCaseUpdateValidationResult();

		TestCase matchingTestCase = null;
		JEMHProfileEntity matchingProfile = null;

		// Check the ID of the test case if supplied.
		if (testCase.getId() > 0) {
			try {
				matchingTestCase = getTestCaseBydId(testCase.getId());
			} catch (TestCaseNotFoundException e) {
				validationResult.addError(new FormMessage(FormMessageType.ERROR, "Supplied test case ID ("
						+ testCase.getId() + ") does not exist!"));
				return validationResult;
			}
		}

		// Check the Profile if supplied.
		if (testCase.getProfileId() > 0) {
			matchingProfile = fAos.getProfileById(testCase.getProfileId());
			if (matchingProfile == null) {
				validationResult.addError(new FormMessage(FormMessageType.ERROR,
						"Test Case defined profile does not exist"));
				return validationResult;
			}
		}

		if (testCase.getContent() != null && !testCase.getContent().isEmpty()) {

			try {

				// Records the size as the byte length in the default charset, set before parsing
				// so that it is kept even if parsing fails.
				testCase.setMessageSize(testCase.getContent().getBytes().length);

				Message testCaseContentAsMessage = getMessage(testCase.getContent().getBytes());
				// A null parse result leaves recipients, subject and from-address unchanged and
				// adds no error.
				if (testCaseContentAsMessage != null) {
					Address[] allRecipients = testCaseContentAsMessage.getAllRecipients();
					// Unlike validateCreate, there is no skip option here: a missing recipient
					// list is always an error.
					if (allRecipients != null && allRecipients.length > 0) {

						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < allRecipients.length; i++) {
							sb.append(addressToString(FromAddressExtractor.sanitizeAddress((InternetAddress) allRecipients[i])));
							if (i + 1 < allRecipients.length) {
								sb.append(", ");
							}
						}
						testCase.setRecipients(sb.toString());
					} else {
						validationResult.addError(new FormMessage(FormMessageType.ERROR,
								"Test Cases require at least one recipient (To,Cc,Bcc)"));
					}
					testCase.setSubject(testCaseContentAsMessage.getSubject());

					// Extract out the from-address, using the profile's parse
					// order when both test case and profile are known.
					if (matchingTestCase != null && matchingProfile != null) {
						// The stored order name must match an enum constant, or valueOf throws
						// IllegalArgumentException, which this method does not catch.
						IJEMHDataTypes.FromAddressParseOrder parseOrder = IJEMHDataTypes.FromAddressParseOrder.valueOf(matchingProfile.getConfiguration().getFromAddressParseOrder());
						Address fromAddress = FromAddressExtractor.getFromAddress(testCaseContentAsMessage, parseOrder);
						if (fromAddress != null) {
							testCase.setFromAddress(fromAddress.toString());
						}
					} else {
						IJEMHDataTypes.FromAddressParseOrder parseOrder = IJEMHDataTypes.FromAddressParseOrder.fromThenReplyTo;
						Address fromAddress = FromAddressExtractor.getFromAddress(testCaseContentAsMessage, parseOrder);
						if (fromAddress != null) {
							testCase.setFromAddress(fromAddress.toString());
						}
					}
				}
			} catch (MessagingException e) {
				// A parse failure is reported with the parser's message only.
				validationResult.addError(new FormMessage(FormMessageType.ERROR, e.getMessage()));
			}
			
		} else {
			validationResult.addError(new FormMessage(FormMessageType.ERROR, "Test Case contains no content"));
		}

		if (validationResult.isValid()) {
			validationResult.setTestCase(testCase);
		}

		return validationResult;
	}

	/** {@inheritDoc} */
	@Override
	public TestCaseCreationResult createTestCase(TestCaseCreationValidationResult validationResult) {

		// Callers must pass the result of validateCreate, and only when it is valid.
		if (validationResult == null) {
			throw new IllegalArgumentException("Validation result cannot be null");
		}

		if (!validationResult.isValid()) {
			throw new IllegalStateException("Validation result cannot be invalid");
		}

		final TestCaseCreationResult result = new TestCaseCreationResult();

		TestCase validatedTestCase = validationResult.getTestCase();

		try {
			// addTestCaseEmail stores the content bytes and the comment; the remaining fields are
			// set afterwards and written by the single save below.
			JEMHTestCaseEmailEntity entity = fAos.addTestCaseEmail(validatedTestCase.getContent().getBytes(), validatedTestCase.getComment());
			entity.setProfileId(validatedTestCase.getProfileId());
			entity.setRecipients(validatedTestCase.getRecipients());
			entity.setSubject(validatedTestCase.getSubject());
			entity.setFromAddress(validatedTestCase.getFromAddress());
			entity.save();
			
			TestCase createdTestCase = fTestCaseFactory.from(entity);
			result.setTestCase(createdTestCase);
			
			
		} catch (IOException e) {
			result.addError(new FormMessage(FormMessageType.ERROR,
					"IOException creating Test Case: " + e.getMessage()));
		} catch (UndeclaredThrowableException ex) {
			if (ex.getCause() instanceof SQLException 
					&& fJiraAccessor.getDatabaseType() == JiraStaticAccessorImpl.DatabaseType.MYSQL) {
				
				result.addError(new FormMessage(FormMessageType.ERROR,
						"SQLException creating Test Case: " + ex.getCause()));
			} else {
				result.addError(new FormMessage(FormMessageType.ERROR,
						"Unknown Exception creating Test Case: " + ex.getCause()));
			}
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public TestCaseUpdateResult updateTestCase(TestCaseUpdateValidationResult validationResult) {
		// Callers must pass the result of validateUpdate, and only when it is valid.
		if (validationResult == null) {
			throw new IllegalArgumentException("Validation result cannot be null");
		}

		if (!validationResult.isValid()) {
			throw new IllegalStateException("Validation result cannot be invalid");
		}

		final TestCaseUpdateResult result = new TestCaseUpdateResult();

		TestCase validatedTestCase = validationResult.getTestCase();

		try {
			// Fetched by the validated ID; validateUpdate checks that this ID exists only when it
			// is positive.
			JEMHTestCaseEmailEntity matchingEntity = fAos.getTestCaseEmailById(validatedTestCase.getId());

			// The content bytes are written through the data service first; the metadata is then
			// copied onto the entity and saved.
			fDataService.updateTestCase(matchingEntity, validatedTestCase.getContent().getBytes());
			matchingEntity.setRecipients(validatedTestCase.getRecipients());
			matchingEntity.setSubject(validatedTestCase.getSubject());
			matchingEntity.setProfileId(validatedTestCase.getProfileId());
			matchingEntity.setFromAddress(validatedTestCase.getFromAddress());
			matchingEntity.setComment(validatedTestCase.getComment());
			matchingEntity.setMessageSize(validatedTestCase.getMessageSize());
			matchingEntity.save();
			
			// Unlike createTestCase, the result wraps a TestCaseBean built from the entity, not a
			// TestCase from the factory.
			TestCaseBean createdTestCase = new TestCaseBean(matchingEntity);
			result.setTestCase(createdTestCase);
			
		} catch (IOException e) {
			result.addError(new FormMessage(FormMessageType.ERROR,
					"IOException updating Test Case: " + e.getMessage()));
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public TestCase getTestCaseBydId(int id) throws TestCaseNotFoundException {

		TestCase testCase = null;

		JEMHTestCaseEmailEntity entity = fAos.getTestCaseEmailById(id);

		// A missing entity raises TestCaseNotFoundException, so this method never returns null.
		if (entity != null) {
			testCase = fTestCaseFactory.from(entity);
		} else {
			throw new TestCaseNotFoundException(String.format("Test case with ID: %d" + "could not be found.", id));
		}

		return testCase;
	}
	
	/** {@inheritDoc} */
	@Override
	public TestCase getTestCaseBydIdExcludingContent(int id) throws TestCaseNotFoundException {

		TestCase testCase = null;

		JEMHTestCaseEmailEntity entity = fAos.getTestCaseEmailById(id);

		if (entity != null) {
			// Same lookup as getTestCaseBydId, but the factory builds the test case without its
			// content.
			testCase = fTestCaseFactory.fromExcludingContent(entity);
		} else {
			throw new TestCaseNotFoundException(String.format("Test case with ID: %d" + "could not be found.", id));
		}

		return testCase;
	}

	/** {@inheritDoc} */
	@Override
	public List<TestCase> getAllTestCases() {

		final List<TestCase> response = new ArrayList<TestCase>();

		List<JEMHTestCaseEmailEntity> allTestCasesEntities = fAos.getAllTestCaseEmails();

		// A null or empty entity list yields an empty list, never null.
		if (allTestCasesEntities != null && !allTestCasesEntities.isEmpty()) {
			for (JEMHTestCaseEmailEntity entity : allTestCasesEntities) {
				response.add(fTestCaseFactory.from(entity));
			}
		}

		return response;
	}
	
	/** {@inheritDoc} */
	@Override
	public List<TestCase> getAllTestCasesExcludingContent() {

		final List<TestCase> response = new ArrayList<TestCase>();

		List<JEMHTestCaseEmailEntity> allTestCasesEntities = fAos.getAllTestCaseEmails();

		// Same as getAllTestCases, but each test case is built without its content.
		if (allTestCasesEntities != null && !allTestCasesEntities.isEmpty()) {
			for (JEMHTestCaseEmailEntity entity : allTestCasesEntities) {
				response.add(fTestCaseFactory.fromExcludingContent(entity));
			}
		}

		return response;
	}

	/** {@inheritDoc} */
	@Override
	public JEMHAuditEventEntity runTestCase(int id) {
		// Runs the stored message with its own subject.
		return runTestCase(id, null);
	}

	/** {@inheritDoc} */
	@Override
	public JEMHAuditEventEntity runTestCase(int id, String subjectOverride) {
		
		Exception caughtException = null;
		
		JEMHTestCaseEmailEntity matchingEntity = fAos.getTestCaseEmailById(id);

		// An unknown ID throws IllegalStateException, not TestCaseNotFoundException.
		if (matchingEntity == null) {
			LOG.error("Requested TestCase not found #" + id);
			throw new IllegalStateException("test case not found: " + id);
		}

		// Each run builds a new handler tagged with the testcase source type, so no handler state
		// carries over between runs.
		TestCaseHandler tch = new TestCaseHandler(fJemhAccessor, fJiraAccessor, fMailManager,
				fIssueEventManager, fCacheManager, fJac, fProfileGroupRunner, IJEMHDataTypes.EmailSourceType.testcase, fPlm, 
				fMessageMgrUtils, fApiAccessor, fContextProvider, fReportManager);

		// The handler processes the message with the profile stored on the test case entity.
		tch.setProfile(matchingEntity.getProfileId());

		FakeMessageHandlerContext fakeContext = new FakeMessageHandlerContext();
		fakeContext.setRealRun(true);

		// Both values are captured before the try block so that the finally block can restore them
		// whatever happens.
		ApplicationUser loggedInUser = fJac.getLoggedInUser();
		ClassLoader initialClassLoader = Thread.currentThread().getContextClassLoader();

		try {
			// Temporarily use the javax.mail class loader, restored when finished
			Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());

			// The message bytes are read through the data service, not from the entity fields.
			byte[] testCaseContent = fJemhAccessor.getJemhDataService().getTestMailContent(matchingEntity);

			Message testCaseAsMessage = getMessage(testCaseContent);
			
			// The override changes only the parsed message; the stored content is not rewritten.
			if (subjectOverride != null) {
				testCaseAsMessage.setSubject(subjectOverride);
			}

			// Test Cases run without a logged in user
			fJac.clearLoggedInUser();

			tch.handleMessage(testCaseAsMessage, fakeContext);
		} catch (UndeclaredThrowableException utf) {
			// This exception is only logged: caughtException stays null, so the audit event is not
			// marked as failed below.
			LOG.info("Ignoring UndeclaredThrowableException, should be already logged in a hint: " + utf.getCause().getMessage());

		} catch (Exception e) {
			// Any other exception is kept, so that it can be recorded on the audit event once the
			// user and class loader are restored.
			caughtException = e;
		} finally {
			// Always put the user back as was
			fJac.setLoggedInUser(loggedInUser);
			
			// Always restore the class loader
			Thread.currentThread().setContextClassLoader(initialClassLoader);
		}

		// Null if the handler never created an audit event.
		JEMHAuditEventEntity testCaseAuditEvent = tch.getAuditEvent();
		// The event is re-read by ID to pick up its stored state; if the lookup finds nothing, the
		// handler's in-memory event is used instead.
		JEMHAuditEventEntity fakeAuditEvent = testCaseAuditEvent != null ? fAos.getAuditEventById(testCaseAuditEvent.getID()) : null;		

		if (fakeAuditEvent == null && testCaseAuditEvent != null) {
			// Fall back to the handler's audit event when no stored one was found.
			fakeAuditEvent = testCaseAuditEvent;
		}

		// The event is changed only when the run threw and an event exists; a clean run returns
		// the event untouched.
		if (caughtException != null && fakeAuditEvent != null) {
			
			String existingException = fakeAuditEvent.getException();
			// An exception text that the handler already recorded is kept in place of the caught
			// one.
			if (existingException == null) {
				fakeAuditEvent.setException(EMHStringUtils.getExceptionSnippet(caughtException));
			}
			// Test Case exception, mark as forwarded unless the outcome is unknown
			fakeAuditEvent.setProcessedOK(false);
			IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.getOutcome(fakeAuditEvent.getProcessOutcomeId());
			// An UNKNOWN outcome stays as it is; any other outcome is overwritten with FORWARDED.
			if(outcome != IJEMHFPAuditEventEntiyDef.ProcessingOutcome.UNKNOWN) {
				fakeAuditEvent.setProcessOutcomeId(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED.id());
				fakeAuditEvent.setProcessOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED.name());
			}
			
			// The status is derived after the outcome change, so that it reflects FORWARDED.
			fakeAuditEvent.setStatusId(IJEMHFPAuditEventEntiyDef.ProcessingStatus.deriveStatus(fakeAuditEvent).id());
			fakeAuditEvent.setStatus(IJEMHFPAuditEventEntiyDef.ProcessingStatus.deriveStatus(fakeAuditEvent).name());
			
			fakeAuditEvent.save();
		}

		// May be null when the handler produced no audit event.
		return fakeAuditEvent;
	}

	/** {@inheritDoc} */
	@Override
	public void deleteAllTestCases() throws IOException {
		fAos.deleteAllTestCases();
	}

	/** {@inheritDoc} */
	@Override
	public void deleteTestCase(TestCase testCase) throws IOException {

		// A null test case is ignored.
		if (testCase != null) {
			deleteTestCaseById(testCase.getId());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void deleteTestCaseById(int id) throws IOException {

		JEMHTestCaseEmailEntity matchingTestCase = fAos.getTestCaseEmailById(id);

		// An unknown ID does nothing; the stored message content is removed before the entity that
		// refers to it.
		if (matchingTestCase != null) {
			fDataService.deleteTestMailContent(matchingTestCase);
			fAos.delete(matchingTestCase);
		}
	}

	/** {@inheritDoc} */
	@Override
	public TestCase copy(TestCase testCase) throws TestCaseNotFoundException {
		TestCase copy = null;
		if (testCase != null) {
			// Validate we have the Test Case in the first place.
			JEMHTestCaseEmailEntity matchingEntity = fAos.getTestCaseEmailById(testCase.getId());

			if (matchingEntity != null) {
				try {
					// For example, a comment of "weekly" gives "Copy of: (weekly)", and a null
					// comment gives "Copy of: (null)".
					String copyComment = "Copy of: (" + testCase.getComment() + ")";
					
					JEMHTestCaseEmailEntity copiedEntity = fAos.addTestCaseEmail(testCase.getContent().getBytes(), copyComment);
					copiedEntity.setProfileId(testCase.getProfileId());
					copiedEntity.setProject(testCase.getProjectKey());
					copiedEntity.setSubject(testCase.getSubject());
					copiedEntity.setFromAddress(testCase.getFromAddress());
					copiedEntity.setRecipients(testCase.getRecipients());
					copiedEntity.setMessageSize(testCase.getMessageSize());
					copiedEntity.save();
		
					copy = fTestCaseFactory.from(copiedEntity);
				} catch (IOException e) {
					// A storage IOException is rethrown as TestCaseNotFoundException with the same
					// message.
					throw new TestCaseNotFoundException(e.getMessage());
				}
			} else {
				throw new TestCaseNotFoundException(String.format("Test case with ID: %d" + "not found.", testCase.getId()));
			}
		} else {
			throw new TestCaseNotFoundException("Test case (null) could not be found.");
		}

		return copy;
	}

	/**
	 * Parses raw message bytes into a javax.mail Message; the validate methods and runTestCase all
	 * call it.
	 */
	private Message getMessage(byte[] data) throws MessagingException {
		return MailMessageLoader.loadMessage(new ByteArrayInputStream(data));
	}

}
