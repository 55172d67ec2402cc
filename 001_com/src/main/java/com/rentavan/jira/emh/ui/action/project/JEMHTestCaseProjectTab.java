/*
 * Keeps raw email test cases for one JIRA project, lets project or system admins create, edit,
 * copy, download and delete them, and runs one through a mail handler with its chosen profile.
 * Each do* action first checks for an admin. When a test case ID is given, it also checks that the
 * stored project key matches the current project. Request parameters reach the action through the
 * setters; the action then either redirects back to the tab and returns null, or returns "success"
 * so the view renders from the getters. A profile filter held in the HTTP session narrows the
 * listed test cases, and doRun clears the logged-in user around the handler call and then saves
 * the resulting audit event.
 */
package com.rentavan.jira.emh.ui.action.project;

import static com.atlassian.jira.security.request.RequestMethod.GET;
import static com.atlassian.jira.security.request.RequestMethod.POST;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.mail.MailUtils;
import com.atlassian.mail.MailUtils.Attachment;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.api.IJEMHDataTypes.EmailSourceType;
import com.rentavan.jira.emh.api.IJEMHDataTypes.FallbackFromAddressHeaders;
import com.rentavan.jira.emh.api.IJEMHDataTypes.FromAddressParseOrder;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.rest.FakeMessageHandlerContext;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHReportManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileGroupRunner;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.service.TestCaseHandler;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIProfileBean;
import com.rentavan.jira.emh.ui.ao.bean.UITestCaseBean;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * Test case handling for use when users want to run tests through JEMH and can't, or want to test the rules.
 *
 */
@SupportedMethods({ GET, POST })
public class JEMHTestCaseProjectTab extends AbstractJEMHProjectTabAction {
	private static final Logger LOG = Logger.getLogger(JEMHTestCaseProjectTab.class);

	// Session attribute key: setFilterByProfile stores the profile filter under it as an Integer
	// and getFilterByProfileVal reads it back.
	private static final String JEMH_TEST_CASE_FILTER_BY_ID = "JEMH_TEST_CASE_FILTER_BY_ID";

	public static final String UTF8 = "UTF-8";
	// Fixed texts for failed scope or content checks; they go into a SecurityException or a field
	// error in the actions below.
	private static final String NOT_AVAILABLE_TO_PROJECT = "You are not authroized to delete the referred Test Case, it is associated with a differenet project";
	private static final String TEST_CASE_NOT_IN_SCOPE = "The referred test case is not scoped by this project and cannot be run in the context of another project";
	private static final String NO_EMAIL_CONTENT_FOUND = "No email content was found.  NOTE: JIRA will not allow files to be uploaded that exceed the file attachment limits set through JIRA Administration > Advanced > Attachments";
	private static final String NOT_AUTH_TO_UPDATE = "You are not authorized to update this test case, it belongs to a different project";

	// Collaborators kept for the superclass and for building the TestCaseHandler in doRun;
	// transient keeps them out of Java serialization of the action.
	private final transient IJEMHActiveObjectService fAos;
	private final transient JEMHDataService fDataService;
	private final transient JiraStaticAccessor fJiraAccessor;
	private final transient ProfileGroupRunner fProfileGroupRunner;
	private final transient JiraAuthenticationContext fJac;
	private final transient IssueEventManager fIssueEventManager;
	private final transient IJEMHMessageManager fMessageManager;
	private final transient IJEMHCacheManager fCacheManager;
	private final transient JemhStaticAccessor fJemhAccessor;
	private final transient PluginLicenseManager fPlm;
	private final transient MessageMgrUtils fMessageMgrUtils;
	private final transient APIAccessor fApiAccessor;
	private final transient IJEMHGenericContextProvider fContextProvider;
	private final transient IJEMHReportManager fReportManager;

	// data
	private transient JEMHTestCaseEmailEntity [] fTestCaseEmails;
	// Test case currently shown or edited; set by getTestCaseEmailObjectEntity, doUpdate and
	// doCopy, and read by isMessageEditable.
	private transient JEMHTestCaseEmailEntity fTestCaseEmailObject;
	// Handler context built fresh by each doRun call.
	private transient FakeMessageHandlerContext fFakeContext;
	// Audit event left by the last doRun, after outcome and status repair, and exposed through
	// getFakeAuditEventEntity.
	private transient JEMHAuditEventEntity fFakeAuditEvent;
	private transient ResourceBundleMessageSourceExtension fResourceBundleMessageSourceExtension;
	// Raw filter text last given to setFilterByProfile; the filter actually applied is read back
	// from the session.
	private String fFilterByProfileId;

	// UI inputs
	private String fContent;
	// Profile picked in the form; doUpdate requires values above zero to name a profile mapped to
	// this project, and doRun refuses a stored -1.
	private int fProfileId;
	private String fComment;
	private String fUploadedFilename;
	// ID of the referenced test case; 0 means none, which makes getTestCaseEmailObjectEntity
	// create a starter test case.
	private int fTestCaseId;
	// Set only by doRun, so isRunAction tells a run result apart from a plain view.
	private boolean fRun;


	/**
	 * Main Ctor
	 */
	public JEMHTestCaseProjectTab(@ComponentImport ProjectRoleManager roleManager,
            IJEMHActiveObjectService ao,
            @ComponentImport GlobalPermissionManager globalPermissionManager,
            JEMHDataService dataService,
            JiraDataAccessor jiraDataAccessor,
            JiraStaticAccessor jsa,
            JemhStaticAccessor jemhAccessor,
            IJEMHCacheManager cacheManager,
            IJEMHMessageManager messageManager,
            ProfileGroupRunner profileGroupRunner,
            @ComponentImport PluginLicenseManager plm,
            MessageMgrUtils messageMgrUtils,
            APIAccessor apiAccessor,
            IJEMHGenericContextProvider contextProvider,
            ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
            IJEMHReportManager reportManager) {
		// The superclass takes the velocity manager from the static accessor, while the
		// authentication context and issue event manager come from ComponentAccessor rather than
		// from injection.
		super(roleManager, ao, globalPermissionManager, dataService, jiraDataAccessor, jsa, plm, jemhAccessor.getVelocityManager());

		fAos = ao;
	        fJac = ComponentAccessor.getJiraAuthenticationContext();
		fDataService = dataService;
		fJiraAccessor = jsa;
		fJemhAccessor = jemhAccessor;
		fCacheManager = cacheManager;
		fMessageManager = messageManager;
		fIssueEventManager = ComponentAccessor.getIssueEventManager();
		fProfileGroupRunner = profileGroupRunner;
		fPlm = plm;
		fMessageMgrUtils = messageMgrUtils;
		fApiAccessor = apiAccessor;
		fContextProvider = contextProvider;
		fResourceBundleMessageSourceExtension = resourceBundleMessageSourceExtension;
		fReportManager = reportManager;

		// Marks this action's tab as the active one.
		setCurrentTab("testcase");

	}

	@SupportedMethods(GET)
	public String doDefault() {
		LOG.info("view");
	        ApplicationUser authUser = fJac.getLoggedInUser();
		// Every action repeats this admin check before any other work; a failure raises
		// SecurityException instead of returning an error view.
		if (!isProjectAdmin(authUser)) {
			throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
		}

		return "success";
	}

	@SupportedMethods(GET)
	public String doCreate() {
		LOG.info("create");

	        ApplicationUser authUser = fJac.getLoggedInUser();
		if (!isProjectAdmin(authUser)) {
			throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
		}

		// Edit mode only switches the view to the editor; the test case itself is resolved later
		// through getTestCaseEmailObject.
		setEditMode(true);

		return "success";
	}

	// The XSRF check requires a valid form token even though this is a GET.
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doDeleteAll() throws Exception {
		LOG.info("deleteAll");

	        ApplicationUser authUser = fJac.getLoggedInUser();
		if (!isProjectAdmin(authUser)) {
			throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
		}

		// The list comes through getTestCases, so while a profile filter is held in the session
		// only matching test cases are deleted; for example, filter 3 over test cases with
		// profiles 3, 5 and 3 deletes two.
		UITestCaseBean[] all = getTestCases();
		for (UITestCaseBean aTestCaseBean : all) {
			JEMHTestCaseEmailEntity aTestCaseEmailEntity = fAos.getTestCaseEmailById(aTestCaseBean.getID());
			fAos.delete(aTestCaseEmailEntity);
		}

		// Null is returned after the redirect, so no view is rendered.
		getRedirect("/secure/jemh/project/JEMHTestCaseProjectTab.jspa?projectKey=" + getProject().getKey());

		return null;
	}


	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doDelete() throws Exception {
		LOG.info("doDelete()");

	    	ApplicationUser authUser = fJac.getLoggedInUser();
		if (!isProjectAdmin(authUser)) {
			throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
		}

		String ret = null;


		// A positive ID deletes one test case after the project check; otherwise only an explicit
		// deleteAll=true parameter deletes anything, and then it removes every test case of the
		// project, ignoring the profile filter.
		if (fTestCaseId > 0) {
			// Delete Test Case
			JEMHTestCaseEmailEntity testEmail = fAos.getTestCaseEmailById(fTestCaseId);

			if (testEmail != null) {

				if (!isTestCaseScopedToProject(testEmail, getProject())) {
					throw new SecurityException(NOT_AVAILABLE_TO_PROJECT);
				}

				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// content file is reported as not found rather than as a general IO problem.
				try {
					fAos.delete(testEmail);
				} catch (FileNotFoundException e) {
					addErrorMessage("com.rentavan.jira.emh.ui.deleteCalledButTestCaseEmailNotFound");
				} catch (IOException e) {
					addErrorMessage("com.rentavan.jira.emh.ui.deleteCalledButIOProblemOccurred");
				}
			} else {
				addErrorMessage("com.rentavan.jira.emh.ui.deleteCalledButTestCaseEmailNotFound");
			}
		} else {
			// check for delete all
			HttpServletRequest req = this.getRequest();
			String isDeleteAll = req.getParameter("deleteAll");

			if (Boolean.parseBoolean(isDeleteAll)) {
				for (JEMHTestCaseEmailEntity aTestCaseEmailEntity : fAos.getAllTestCaseEmails(getProject())) {
					fAos.delete(aTestCaseEmailEntity);
				}
			}
		}

		// all good, go back to the screen
		if (this.hasAnyErrors()) {
			// When there are errors the tab renders in place, so the list is loaded now; without
			// errors the redirect shows a fresh page instead.
			fTestCaseEmails = getTestCaseEntities();
			ret = "success";
		} else {
			// go back to the editor, deleted OK
			getRedirect("/secure/jemh/project/JEMHTestCaseProjectTab.jspa?projectKey=" + getProject().getKey());
		}

		return ret;

	}


	@SupportedMethods(GET)
	public String doEdit() throws Exception {

		// is user authenticated and authorised?
	        ApplicationUser authUser = fJac.getLoggedInUser();
		if (!isProjectAdmin(authUser)) {
			throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
		}

		// With no test case ID this creates and saves a starter test case in the current project,
		// which therefore passes the scope check.
		JEMHTestCaseEmailEntity tc = getTestCaseEmailObjectEntity();
		Project p = getProject();

		// A null test case, for example from an unknown ID, is rejected the same way as one from
		// another project.
		if (tc == null || p == null || !isTestCaseScopedToProject(tc, p)) {
			throw new SecurityException(TEST_CASE_NOT_IN_SCOPE);
		}

		setEditMode(true);
		return "success";
	}

	@SupportedMethods(POST)
	public String doUpdate() throws Exception {
		LOG.info("doUpdate()");
		String ret = null;

        // is user authenticated and authorised?
	    ApplicationUser authUser = fJac.getLoggedInUser();
	    if (!isProjectAdmin(authUser)) {
	    	throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
	    }

		// An uploaded file takes priority; pasted text is used only when no non-empty file was
		// read, and it is encoded as UTF-8.
		byte [] data = getContentFromFileUpload();

	    if (data == null && fContent != null) {
	    	data = fContent.getBytes(StandardCharsets.UTF_8);
	    }

	    // With neither source, the editor is shown again with a field error and nothing is saved.
	    if (data == null) {
	    	addError("testcase", NO_EMAIL_CONTENT_FOUND);
	    	setEditMode(true);
			return "success";
	    }

		LOG.info("Update()");
		// A profile ID of zero or below skips the mapping check, so a test case can be saved with
		// no profile.
		if (fProfileId > 0 && !isTestCaseValidToRun(fProfileId)) {
			throw new SecurityException("The selected profile is not mapped to this project");
		}
		// A positive ID updates an existing test case; otherwise a new one is created from the
		// content.
		if (fTestCaseId > 0) {
			try {
				fTestCaseEmailObject = fAos.getTestCaseEmailById(fTestCaseId);
				if (fTestCaseEmailObject == null || !isTestCaseScopedToProject(fTestCaseEmailObject, getProject())) {
					throw new SecurityException(NOT_AUTH_TO_UPDATE);
				}

				// Metadata is set on the entity first, but save() is reached only after the
				// content parses below.
				fTestCaseEmailObject.setUpdated(new Timestamp(System.currentTimeMillis()));
				fTestCaseEmailObject.setUpdatedBy(getLoggedInUser().getKey());

				fTestCaseEmailObject.setProfileId(fProfileId);
				fTestCaseEmailObject.setComment(fComment);

				if (data != null) {
					// is this message parseable?
					Message message = getMessage(data);
					// Content must parse into a message with recipients, a sender found by the
					// profile's from-address parse order, and content; any miss returns to the
					// editor with the list of accepted fallback sender headers.
					if (message == null
							|| message.getAllRecipients() == null
							|| FromAddressExtractor.getFromAddress(message, getFromAddressParseOrderFor(fTestCaseEmailObject)) == null
							|| message.getContent() == null) {
						addError("testcase", "The email could not be parsed, check its structure, it requires a sender (either through from: or a nominated header ("
								+ EMHStringUtils.toCSV(FallbackFromAddressHeaders.VALUES) + "), addressee and content)");
						setEditMode(true);
						return "success";
					}

					// Content is stored through the data service, then its byte length is recorded
					// and the entity saved.
					fDataService.updateTestCase (fTestCaseEmailObject, data);
					fTestCaseEmailObject.setMessageSize(data.length);
					fTestCaseEmailObject.save();
				}
			} catch (MessagingException me) {
				addError("testcase", "The email could not be parsed, check its structure (requires sender, addressee and content) : " + me.getLocalizedMessage());
				setEditMode(true);
				return "success";
			}
		} else {
			// new test case from the supplied content
	        try {
	            // Unparseable data makes getMessage throw and falls into the catch below, so an
	            // entity is created only when a message was built.
	            Message msg = getMessage(data);
	            if (msg != null) {
	                fTestCaseEmailObject = fAos.addTestCaseEmail(getProject(), data, fComment);
	                // The form's profile ID is copied as given. An explicit comment wins over the
	                // uploaded filename, which becomes a comment such as "Uploaded from mail.eml".
	                fTestCaseEmailObject.setProfileId(fProfileId);

	                // comment handling
	                if (fComment != null) {
	                    fTestCaseEmailObject.setComment(fComment);
	                } else if (fUploadedFilename != null) {
	                    fTestCaseEmailObject.setComment("Uploaded from " + fUploadedFilename);
	                }

	                fTestCaseEmailObject.save();
	                // Keeps the new ID on the action in case errors keep this request on the page.
	                fTestCaseId = fTestCaseEmailObject.getID();
	            }
	        } catch (Exception e) {
	            addError("upload", "Failed to rehydrate TestCase message: " + e.getLocalizedMessage());
	        }

		}


		// all good, go back to the screen
		if (this.hasAnyErrors()) {
			fTestCaseEmails = getTestCaseEntities();
			ret = "success";
		} else {
			// go back to the editor, saved OK
			getRedirect("/secure/jemh/project/JEMHTestCaseProjectTab.jspa?projectKey=" + getProject().getKey() + "&atl_token=" + getFormToken());
		}

		// Null after a successful redirect, which carries the form token; "success" only when
		// errors keep the form on screen.
		return ret;
	}

	@SupportedMethods(GET)
	public String doDownload() throws Exception {
		LOG.info("doDownload()");

        // is user authenticated and authorised?
	    ApplicationUser authUser = fJac.getLoggedInUser();
	    if (!isProjectAdmin(authUser)) {
	    	throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
	    }


		// Download the Test Case email
		if (fTestCaseId > 0) {
			JEMHTestCaseEmailEntity testEmail = getTestCaseEmailObjectEntity();

			if (testEmail != null) {

				if (!isTestCaseScopedToProject(testEmail, getProject())) {
					throw new SecurityException("Referred Test Case belongs to a different project");
				}

				// Stored content is decoded as UTF-8 and re-encoded as UTF-8 here, so
				// Content-Length matches the bytes written; a load failure yields an empty string
				// plus a content error.
				String strData = getMessageAsText(testEmail);
				if (strData != null) {
					try {
						byte[] data = strData.getBytes(StandardCharsets.UTF_8);
						HttpServletResponse response = getResponse();
						// Sent as a plain-text attachment named from the ID, for example
						// jemh-testcase-42.txt.
						response.setHeader("Content-Disposition", "Attachment;filename=jemh-testcase-" +fTestCaseId + ".txt");
						response.setContentType("text/plain");
						response.setContentLength(data.length);
						OutputStream os = response.getOutputStream();
						os.write(data);
						os.flush();
					} catch (IOException ioe) {
						addError("download", "Unable to download.  The associated email for this event can't be loaded: " + ioe.getLocalizedMessage());
						return "success";
					}
				}
			}
		}

		// Null means no view is rendered, both after writing the response and when nothing
		// matched.
		return null; // done
	}


	/**
	 * Copy the referred test case (fTestCaseId) and its content, keeping its profile ID.
	 *
	 * @return
	 * @throws Exception
	 */
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doCopy() throws Exception {
        // is user authenticated and authorised?
	    ApplicationUser authUser = fJac.getLoggedInUser();
	    if (!isProjectAdmin(authUser)) {
	    	throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
	    }


		if (fTestCaseId > 0) {
			JEMHTestCaseEmailEntity input = getTestCaseEmailObjectEntity();

			if (input != null) {
				Project p = getProject();
				if (!isTestCaseScopedToProject(input, p)) {
					throw new SecurityException("Referred Test Case belongs to a different project");
				}

				// copy into this project
				setEditMode(true);
				// The copy goes into the current project with the source content. Its comment is
				// the localized copy prefix followed by the source comment, or by " #" and the
				// source ID when there is none; for example, source 7 with no comment gives the
				// prefix plus " #7".
				fTestCaseEmailObject = fAos.addTestCaseEmail(p,
						fDataService.getTestMailContent(input),
						getText("jemh.testcases.operation.copyof")
						+ ((input.getComment() != null) ? (" " + input.getComment())
					               : (" #" + input.getID())));
				fTestCaseEmailObject.setProfileId(input.getProfileId());
				fTestCaseEmailObject.save();
				// Pointing fTestCaseId at the copy makes the edit view show the new test case, not
				// the source.
				fTestCaseId = fTestCaseEmailObject.getID();
			} else {
				LOG.error("Input Test Case for copy was not found: " + fTestCaseId);
			}
		}

		return "success";

	}


	/**
	 * Run the referred test case
	 *
	 * @return
	 */
	@SupportedMethods(GET)
	public String doRun() {
        // is user authenticated and authorised?
	    ApplicationUser authUser = fJac.getLoggedInUser();
	    if (!isProjectAdmin(authUser)) {
	    	throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
	    }

		JEMHTestCaseEmailEntity tce = getTestCaseEmailObjectEntity();
		// A stored profile ID of -1 means no profile was chosen, so there is nothing to run
		// against.
		if (tce == null || (tce.getProfileId() == -1)) {
			throw new IllegalStateException("Cannot execute TestCase, it has no profile set (-1) or testcase is null");
		}

		int profileId = tce.getProfileId();

		Project p = getProject();
		if (!isTestCaseScopedToProject(tce, p)) {
			throw new SecurityException(TEST_CASE_NOT_IN_SCOPE);
		}

		setRunAction(true);

		JEMHProfileEntity profile = fAos.getProfileById(profileId);

		// build test case handler
		if (profile == null) {
			throw new IllegalStateException("Cannot execute TestCase, the profile with ID=" + profileId + " was not found");
		}

		// Each run builds a new handler with the testcase email source type and binds it to the
		// test case's profile.
		TestCaseHandler tch = new TestCaseHandler(fJemhAccessor, fJiraAccessor, fMessageManager, fIssueEventManager, fCacheManager, fJac, fProfileGroupRunner, EmailSourceType.testcase, fPlm, fMessageMgrUtils, fApiAccessor, fContextProvider, fReportManager);
		tch.setProfile(profileId);

		// build message from TCE
		fFakeContext = new FakeMessageHandlerContext();
		fFakeContext.setRealRun(true);

		//
		// Clear the logged in user while the handler runs, it is restored afterwards
		//
		Exception ex = null;
		// The current user is saved, cleared for the handler call, and restored in finally, so the
		// handler runs with no logged-in user and the admin is back in place even when it throws.
		JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
		ApplicationUser loggedInUser = jac.getLoggedInUser();
		try {
			try {
				jac.clearLoggedInUser();
				tch.handleMessage(getMessageFromEntity(tce), fFakeContext);
			} catch (UndeclaredThrowableException ute) {
				// This exception is only logged, so it does not mark the audit event as failed;
				// any other exception is kept in ex and applied to the audit event after the user
				// is restored.
				LOG.info("Ignoring UndeclaredThrowableException, should be already logged in a hint: " + ute.getCause().getMessage());
			} catch  (Exception me) {
				ex = me;
			}
		} finally {
			// ensure the user is logged in again
			ApplicationUser postUser = jac.getLoggedInUser();
			// A user still set at this point was logged in somewhere during handling; this is
			// logged, then overwritten by the saved user.
			if (postUser != null) {
				LOG.warn("BUG ********** Current context of Authentication got switched in JAC somewhere from [" + loggedInUser.getName() + "] to[" + ((postUser != null) ? postUser.getName() : "null") + "], resetting (shouldn't happen, please log a bug report): " + loggedInUser.getName());
			}
			jac.setLoggedInUser(loggedInUser); // set back to who it was, or NULL if that's what it was
		}

		// Reload the audit event recorded by the handler if it was stored, otherwise use the handler's own
		int id = tch.getAuditEvent().getID();
		// An ID of zero or more means the handler stored its audit event, so the stored row is
		// reloaded; a negative ID means it is used as held in memory.
		fFakeAuditEvent = (id >= 0) ? fAos.getAuditEventById(id) : tch.getAuditEvent();
		// Fills in the current project when the handler recorded none.
		if (fFakeAuditEvent.getProject() == null) {
			fFakeAuditEvent.setProject(getProject().getKey());
			fFakeAuditEvent.setProjectId(getProject().getId());
		}

		if (ex != null) {
			// if the exception reason already logged, then keep it, otherwise level it
			String s = fFakeAuditEvent.getException();
			if (s == null) {
				fFakeAuditEvent.setException(EMHStringUtils.getExceptionSnippet(ex));
			}
			fFakeAuditEvent.setProcessedOK(false);
			fFakeAuditEvent.setForwarded(true);

			// Outcome and status are replaced only when they resolve to UNKNOWN, so a specific
			// value the handler set before failing survives; otherwise they become INTERNAL_ERROR
			// and NOT_PROCESSED.
			boolean isProcessOutcomeValid = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.getOutcome(fFakeAuditEvent.getProcessOutcomeId()) != IJEMHFPAuditEventEntiyDef.ProcessingOutcome.UNKNOWN;
			boolean isProcessStatusValid = IJEMHFPAuditEventEntiyDef.ProcessingStatus.getStatus(fFakeAuditEvent.getStatusId()) != IJEMHFPAuditEventEntiyDef.ProcessingStatus.UNKNOWN;

			if (!isProcessOutcomeValid) {
				fFakeAuditEvent.setProcessOutcomeId(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.INTERNAL_ERROR.id());
				fFakeAuditEvent.setProcessOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.INTERNAL_ERROR.name());
			}
			if (!isProcessStatusValid) {
				fFakeAuditEvent.setStatusId(IJEMHFPAuditEventEntiyDef.ProcessingStatus.NOT_PROCESSED.id());
				fFakeAuditEvent.setStatus(IJEMHFPAuditEventEntiyDef.ProcessingStatus.NOT_PROCESSED.name());
			}
		}

		// Saved on both success and failure, so the run's result is persisted either way.
		fFakeAuditEvent.save();




		return "success";
	}



	private void setRunAction(boolean b) {
		fRun = b;

	}

	/*
	 * Whether the current action ran a test case
	 */
	public boolean isRunAction() {
		return fRun;
	}

	/**
	 * Checks whether the test case belongs to the given project, by its project key.
	 *
	 * @param testEmail
	 * @param project
	 * @return
	 */
	private boolean isTestCaseScopedToProject(JEMHTestCaseEmailEntity testEmail, Project project) {
		// Compares the stored project key with the project's key ignoring case; a test case with
		// no project never matches.
		return (testEmail.getProject() != null && testEmail.getProject().equalsIgnoreCase(project.getKey()));
	}

	/**
	 * For use by VM to lock down profiles that may be selected: the profile ID must belong to
	 * a profile that maps to this project.
	 */
	public boolean isTestCaseValidToRun(int testCaseProfileId) {
		boolean isValid = false;

		// Valid means the ID belongs to one of the profiles mapped to this project, found by a
		// linear scan of the sorted list.
		List<JEMHProfileEntity> validProfiles= getProfilesEntitiesForFilter();

		for (JEMHProfileEntity profile : validProfiles) {
			if (profile.getID() == testCaseProfileId) {
				isValid = true;
				break;
			}
		}

		return isValid;
	}

	/**
	 * For a given TestCase email, return the from address parse order for the profile
	 *
	 * @param testCase
	 * @return
	 *   never null
	 */
	private FromAddressParseOrder getFromAddressParseOrderFor(JEMHTestCaseEmailEntity testCase) {
		// replyToThenFrom applies when the profile ID is not positive, the profile is gone, or it
		// stores no order; a stored name that is not a constant makes valueOf throw
		// IllegalArgumentException.
		FromAddressParseOrder order = FromAddressParseOrder.replyToThenFrom; // default
		int profileId = testCase.getProfileId();
		if (profileId > 0) {
			JEMHProfileEntity profile = fAos.getProfileById(profileId);
			if (profile != null) {
				String str = profile.getConfiguration().getFromAddressParseOrder();
				if (str != null) {
					order = FromAddressParseOrder.valueOf(str);
				}
			}
		}

		return order;
	}

	/**
	 * Process the current uploaded file
	 *
	 * @return null if no File-Based content was found
	 * @throws Exception
	 */
	private byte[] getContentFromFileUpload() throws Exception {
		byte [] data = null;
		MultiPartRequestWrapper mprw = ServletActionContext.getMultiPartRequest();
		// Only a multipart request with at least one file name is examined; otherwise null tells
		// doUpdate to fall back to pasted content.
		if (mprw != null && mprw.getFileNames().hasMoreElements()) {
			Enumeration<String> fileNames = mprw.getFileNames();

			if (fileNames.hasMoreElements()) {
				// Files are tried in order. An empty one adds an error and the next is tried; the
				// first non-empty one is read, deleted from disk, and ends the loop, so later
				// files are ignored.
				while (fileNames.hasMoreElements()) {

					String fileName = fileNames.nextElement();
					// Set for each file examined, so it names the last file looked at, which is
					// the one read when reading succeeded.
					fUploadedFilename = mprw.getFilesystemName(fileName);
					File file = mprw.getFile(fileName);

					if (file != null) {
						LOG.info("File is currently: " + file.getAbsolutePath() + " : underlyingFileName=" + fileName);
						// try-with-resources closes the stream before the file delete below.
						try (FileInputStream in = new FileInputStream(file)) {
							data = IOUtils.toByteArray(in); // UI --> .file
						}

						if (data == null || data.length == 0) {
							addError("upload", "Failed to load file, or file empty: " + file.getAbsolutePath());
						} else {
							// cleanup
							boolean wasDeleted = file.delete();
							if (!wasDeleted) {
								addError("upload", "After processing, JEMH tried to delete the uploaded file, but the remove failed: " + file.getAbsolutePath());
							}
							break;
						}
					}
				}
			}

			// Reached when every file was missing or empty.
			if (data == null) {
				LOG.info("No FILE data found on upload, perhaps (a) the file uploaded is larger than JIRA attachment maximum size is? (b) the file system is full?");
			}
		} else {
			data = null;
		}
		return data;
	}

	/*
	 * Redirects back to the tab view
	 */
	@SupportedMethods(GET)
	public String doUpdateFilter() throws Exception {
		// The redirect carries no filter parameter; the filter survives because setFilterByProfile
		// already put it in the session.
		getRedirect("/secure/jemh/project/JEMHTestCaseProjectTab.jspa?projectKey=" + getProject().getKey());
		return null;
	}

	public void setFilterByProfile(String profileId) {
		fFilterByProfileId = profileId;

		// Kept as an Integer in the session so it lasts across requests; a non-numeric or null
		// value makes Integer.valueOf throw NumberFormatException.
		getRequest().getSession().setAttribute(JEMH_TEST_CASE_FILTER_BY_ID, Integer.valueOf(fFilterByProfileId));
	}

	/* *******************************************************************************
	 *
	 * Accessors for the VM
	 *
	 */

	public UITestCaseBean[] getTestCases() {
		// Wraps each entity from getTestCaseEntities in a UI bean, keeping the filtering and
		// order.
		List<UITestCaseBean> results = new ArrayList<UITestCaseBean>();

		for (JEMHTestCaseEmailEntity aTestCaseEmailEntity : getTestCaseEntities()) {
			results.add(new UITestCaseBean(aTestCaseEmailEntity));
		}

		UITestCaseBean[] testCaseBeans = new UITestCaseBean[results.size()];
		return results.toArray(testCaseBeans);
	}

	/*
	 * getter
	 */
	private JEMHTestCaseEmailEntity [] getTestCaseEntities() {
		// Loaded once per action instance and cached in fTestCaseEmails. A positive session filter
		// keeps only test cases whose profile ID equals it; for example, filter 3 over profiles 3,
		// 5, 3 keeps two. A filter of -1 or 0 returns all of the project's test cases.
		if (fTestCaseEmails == null) {

			List<JEMHTestCaseEmailEntity> filtered = new ArrayList<JEMHTestCaseEmailEntity>();
			Integer filterByProfileVal = getFilterByProfileVal();
			if (filterByProfileVal > 0) {
				JEMHTestCaseEmailEntity[] all = fAos.getAllTestCaseEmails(getProject());

				for (JEMHTestCaseEmailEntity anEntity : all) {
					if (filterByProfileVal.equals(anEntity.getProfileId())) {
						filtered.add(anEntity);
					}
				}
				fTestCaseEmails = new JEMHTestCaseEmailEntity[filtered.size()];
				filtered.toArray(fTestCaseEmails);
			} else {
				fTestCaseEmails = fAos.getAllTestCaseEmails(getProject());
			}
		}
		return fTestCaseEmails;
	}


	public UIProfileBean getProfile(int id) {
		return new UIProfileBean(fAos.getProfileById(id));
	}


	/**
	 * @return
	 *   List of Profiles for the filter controls
	 */
	public List<UIProfileBean> getProfilesForFilter() {
		List<UIProfileBean> results = new ArrayList<UIProfileBean>();

		for (JEMHProfileEntity aProfileEntity : getProfilesEntitiesForFilter()) {
			results.add(new UIProfileBean(aProfileEntity));
		}

		return results;
	}

	// A profile qualifies when any of its project mappings equals this project's key, compared
	// with case; the inner break adds each profile at most once.
	private List<JEMHProfileEntity> getProfilesEntitiesForFilter() {
		List<JEMHProfileEntity> allProfiles = fAos.getAllProfiles();
		List<JEMHProfileEntity> profilesWithTargetProject = new ArrayList<JEMHProfileEntity>();

		if (!allProfiles.isEmpty()) {
			for (JEMHProfileEntity aProfileEntity : allProfiles) {
				if (aProfileEntity.getConfiguration() != null) {
					for (JEMHProjectMappingEntity mapping: aProfileEntity.getConfiguration().getProjectMappings()) {
						if (getProject().getKey().equals(mapping.getProjectKey())) {
							profilesWithTargetProject.add(aProfileEntity);
							break;
						}
					}
				}
			}

			if (!profilesWithTargetProject.isEmpty()) {
				// Sorted by ascending profile ID; for example, IDs 9, 2, 5 become 2, 5, 9.
				Collections.sort(profilesWithTargetProject, new Comparator<JEMHProfileEntity>() {
					@Override
					public int compare(JEMHProfileEntity arg0, JEMHProfileEntity arg1) {
						return Integer.valueOf(arg0.getID()).compareTo(Integer.valueOf(arg1.getID()));
					}
				});
			}
		}

		return profilesWithTargetProject;
	}

	/**
	 * @return
	 *   the profile ID filter held in the session, -1 if none
	 */
	public Integer getFilterByProfileVal() {
		// No value in the session becomes -1, meaning no filter.
		Integer id = (Integer) getRequest().getSession().getAttribute(JEMH_TEST_CASE_FILTER_BY_ID);
		if (id == null) {
			id = -1;
		}
		return id;
	}

	/*
	 * Builds an HTML summary of sender, recipients, attachments and size
	 */
	@HtmlSafe
	public String getConciseText(UITestCaseBean testCase, Message message) {
		StringBuilder sb = new StringBuilder();
		String fromAddress = null;
		String replyToAddress = null;

		// Only the first From and Reply-To addresses are shown, HTML-encoded. A parse or cast
		// failure shows "[broken]", and an empty header leaves null, which prints as "null".
		try { if (message.getFrom().length > 0) { InternetAddress ia = (InternetAddress) message.getFrom()[0];
			fromAddress = htmlEncode(ia.getAddress()); }
		} catch (Exception e) { fromAddress = "[broken]"; }
		try { if (message.getReplyTo().length > 0) { InternetAddress ia = (InternetAddress) message.getReplyTo()[0];
			replyToAddress = htmlEncode(ia.getAddress()); }
		} catch (Exception e) { replyToAddress = "[broken]"; }

		int recipients = 0;
		String allRecipientsStr = "";
		// The count covers every recipient, but at most three addresses are listed, with commas
		// only between listed ones; for example, five recipients give "5 recipients; a, b, c".
		final int MAX_RECIPIENTS_SHOWN = 3;

		try {
			StringBuilder addresseeSb = new StringBuilder();
			Address[] allRecipients = message.getAllRecipients();
			recipients = allRecipients.length;
			for(int i = 0; i < allRecipients.length && (i < MAX_RECIPIENTS_SHOWN); i++) {
				try {
					InternetAddress santized = FromAddressExtractor.sanitizeAddress((InternetAddress)message.getAllRecipients()[i]);
					String anAddress = htmlEncode(santized.getAddress());
					addresseeSb.append("<strong>").append(anAddress).append("</strong>");
					if (i + 1< allRecipients.length && (i + 1 < MAX_RECIPIENTS_SHOWN)) {
						addresseeSb.append(", ");
					}
				} catch (Exception e) {
					addresseeSb.append("[broken]");
					if (i + 1 < allRecipients.length && (i + 1 < MAX_RECIPIENTS_SHOWN)) {
						addresseeSb.append(", ");
					}
				}
			}
			allRecipientsStr = addresseeSb.toString();
		} catch (Exception e) {
			// A failure reading the whole recipient list, including a null array, replaces the
			// list with "[broken]" and the encoded error text.
			allRecipientsStr = "[broken] - " + htmlEncode(e.getLocalizedMessage());
		}

		sb.append("<UL><LI>From: <strong>" + fromAddress + "</strong>");
		sb.append("&nbsp; <small><italic>(calcuated Reply-To: " + replyToAddress + ")</italic></small></LI>");

		sb.append("<LI>Recipients: " + recipients);
		sb.append(" ");
		// Zero recipients leaves just the count, with no word after it.
		if (recipients == 1) {
			sb.append("recipient; ");
		} else if (recipients > 1) {
			sb.append("recipients; ");
		}
		sb.append(allRecipientsStr + "</LI>");


		sb.append("<LI>");

		MailUtils.Attachment[] atts = getAttachments(message);

		if (atts != null && atts.length > 0) {
			sb.append("attachments: " + atts.length + ", ");
		}

		// calc content size for display
		int messageSize = testCase.getMessageSize();
		String messageSizeStr = null;
		// Uses the stored size: below 1024 it is shown in bytes, below 1048576 in Kb with two
		// decimals, and above that in Mb; for example, 2048 gives "2.00 Kb" and 1572864 gives
		// "1.50 Mb".
		if (messageSize < 1024) {
			messageSizeStr = messageSize + " bytes";
		} else if (messageSize < 1048576) {
			DecimalFormat df = new DecimalFormat("#0.00");
			messageSizeStr = df.format(messageSize / 1024.0) + " Kb";
		} else {
			// Mb in size
			DecimalFormat df = new DecimalFormat("#0.00");
			messageSizeStr = df.format(messageSize / 1048576.0) + " Mb";
		}

		sb.append("Size: " + messageSizeStr + "</LI>");

		sb.append("</UL>");

		return sb.toString();
	}


	// Returns null for a null message or when attachments can't be read; getConciseText treats
	// null as no attachments.
	public Attachment[] getAttachments(Message message) {
		Attachment [] atts = null;

		if (message != null) {
			try {
				atts = MailUtils.getAttachments(message);
			} catch (MessagingException | IOException e) {
				LOG.error("Unable to get attachments: " + e.getLocalizedMessage(), e);
			}
		}

		return atts;
	}


	/*
	 * Gets a message from a UI bean / entity
	 */
	public Message getMessage(UITestCaseBean testCaseBean)  {
		Message m = null;
		JEMHTestCaseEmailEntity entity = fAos.getTestCaseEmailById(testCaseBean.getID());

		return getMessageFromEntity(entity);
	}

	/**
	 * Gets a JavaMail message from a test case entity
	 *
	 * @param entity
	 * @return
	 */
	private Message getMessageFromEntity(JEMHTestCaseEmailEntity entity) {
		// Each load failure becomes a field error keyed by the mail ID, and null is returned.
		Message m = null;
		if (entity != null) {
			try {
				byte[] data = fDataService.getTestMailContent(entity);
				m = getMessage(data);
			} catch (MessagingException me) {
				addError("Message rehydration problem, mail " + entity.getID(), " unable to build message object from content: " + me.getLocalizedMessage());
			} catch (FileNotFoundException e) {
				addError("FileNotFound, mail " + entity.getID(), " unable to build message object from content: " + e.getLocalizedMessage());
			} catch (IOException e) {
				String reason = "Unable to build message object from content: " + e.getLocalizedMessage();
				String msg = "IOException, mail " + entity.getID();
				LOG.error(msg + ". " + reason, e);
				addError(msg + ". " + reason, reason);
			}
		}

		return m;
	}

	/**
	 * @param data
	 *   raw message content
	 * @throws MessagingException
	 * @return
	 *   Message instance
	 */
	protected Message getMessage(byte[] data) throws MessagingException {
		// Parses the raw bytes as given, with no charset conversion; the array must not be null
		// because ByteArrayInputStream wraps it directly.
		return MailMessageLoader.loadMessage(new ByteArrayInputStream(data));
	}


	/*
	 * Gets a text snippet of the email content -- loads only 1K
	 */
	public String getSnippet(UITestCaseBean testCaseBean) {
		// This placeholder is returned when the content cannot be read.
		String snippet = "Something broke out back...";

		JEMHTestCaseEmailEntity testCaseEmailEntity = fAos.getTestCaseEmailById(testCaseBean.getID());

		try {
			// At most 1024 bytes are read; decoded text over 1023 characters gets a marker. For
			// example, 1024 ASCII bytes give 1024 characters plus the marker, while multi-byte
			// text of the same byte count gives fewer characters and no marker.
			byte [] data = fDataService.getTestMailContent(testCaseEmailEntity, 1024);
			snippet = new String (data, StandardCharsets.UTF_8);

			if (snippet.length() > 1023) {
				snippet += "\n[...]";
			}
		} catch (FileNotFoundException e) {
			LOG.error("FileNotFoundException Getting snippet failed: " + e.getLocalizedMessage(), e);
		} catch (IOException e) {
			LOG.error("IOException Getting snippet failed: " + e.getLocalizedMessage(), e);
		}

		return snippet;
	}


	@HtmlSafe
	public String getNiceFrom(Message message) throws MessagingException {

		try {
			// Here From is tried before Reply-To, unlike the replyToThenFrom default used when
			// checking updates.
			final InternetAddress from = FromAddressExtractor.getFromAddress(message, FromAddressParseOrder.fromThenReplyTo);
			if (from == null) {
				// A missing sender shows the literal text "null"; any failure shows "borked:"
				// followed by the encoded message.
				return "null";
			}
			return getNiceAddress(from);
		} catch (Exception e) {
			return "borked: " + htmlEncode(e.getLocalizedMessage());
		}
	}

	/**
	 * Encodes text for inclusion in HTML output
	 */
	private static String htmlEncode(String s) {
		// Escapes the five HTML-special characters, so "a<b & 'c'" becomes "a&lt;b &amp;
		// &#39;c&#39;"; null stays null.
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Grab any personal data and the address from an InternetAddress
	 *
	 * @param address
	 * @return
	 *   a null-treated string:  NULL String if cannot be generated, else the string
	 */
	@HtmlSafe
	public String getNiceAddress(InternetAddress address) {
		String ret = null;

		if (address != null) {
			StringBuilder sb = new StringBuilder();

			String personal = address.getPersonal();
			if (personal != null) {
				try {
					// The display name is filtered and MIME-decoded; on an unsupported encoding
					// the original name, neither filtered nor decoded, is used.
					personal = MimeUtility.decodeText(CharTypeFilter.filter(personal));
				} catch (UnsupportedEncodingException e) {
					LOG.error("can't get nice email address due to UnsupportedEncodingException: " + e.getLocalizedMessage(), e);
				}
				sb.append("&quot;" + htmlEncode(personal) + "&quot;");
			}

			if (address.getAddress() != null) {
				sb.append(" &lt;" + htmlEncode(address.getAddress()) + "&gt;");
			}

			// Name "Test" with address a@b gives "&quot;Test&quot; &lt;a@b&gt;"; with no name the
			// leading space is trimmed away; with neither, null.
			if (sb.length() == 0) {
				ret = null;
			} else {
				ret = sb.toString().trim();
			}
		}

		return ret;
	}


	/**
	 * Cater for the hassle of AddRess Exception that might be thrown by bad To: data
	 *
	 * @param m
	 * @return
	 */
	public Address[] getToRecipients(Message m) throws MessagingException {
		Address[] recipients = null;

		if (m != null) {
			// Only AddressException is swallowed and gives null; other MessagingException types
			// still reach the caller. The Cc and Bcc variants below follow the same rule.
			try {
			recipients = m.getRecipients(RecipientType.TO);
			} catch (AddressException ae) {
				LOG.error("Illegal To: address: " + ae.getLocalizedMessage(), ae);
			}
		}

		return recipients;
	}

	public Address[] getCcRecipients(Message m) throws MessagingException {
		Address[] recipients = null;

		if (m != null) {
			try {
			recipients = m.getRecipients(RecipientType.CC);
			} catch (AddressException ae) {
				LOG.error("Illegal Cc: address: " + ae.getLocalizedMessage(), ae);
			}
		}

		return recipients;
	}


	public Address[] getBccRecipientsTo(Message m) throws MessagingException {
		Address[] recipients = null;

		if (m != null) {
			try {
			recipients = m.getRecipients(RecipientType.BCC);
			} catch (AddressException ae) {
				LOG.error("Illegal Bcc: address: " + ae.getLocalizedMessage(), ae);
			}
		}

		return recipients;
	}


	public String getReadable(long size) {
		String ret = "0";

		if (size > 0) {
			String [] units = new String[] {"bytes", "Kb", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
			// The unit index is the base-1024 order of magnitude: 1536 gives 1, shown as "1.5 Kb",
			// and 1023 gives 0, shown as "1,023 bytes"; zero or negative sizes return "0".
			int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
			try {
				ret = new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
			} catch (ArrayIndexOutOfBoundsException ex) {
				LOG.error("Exception occurred during size calculation", ex);
				ret = Long.toString(size) + " bytes";
			}
		}

		return ret;
	}





	/* *******************************************************************************
	 *
	 * Test Case Message Object handling
	 *
	 */

	/**
	 * For inlining the content into the view.  Some sensible size limit which should protect the form from rapidly dying...
	 *
	 * @return
	 */
	public boolean isMessageEditable() {
		// Inline editing is offered only for test cases smaller than MAX_EDITABLE_MESSAGE_SIZE;
		// with no current test case the answer is false.
		return (fTestCaseEmailObject != null && (fTestCaseEmailObject.getMessageSize() < MAX_EDITABLE_MESSAGE_SIZE));
	}

	/*
	 * Get the message as text
	 */
	@HtmlSafe
	public String getMessageAsText(UITestCaseBean testCaseBean) {
		JEMHTestCaseEmailEntity entity = fAos.getTestCaseEmailById(testCaseBean.getID());
		// HTML-encoded because the view takes the result as HtmlSafe; the private overload returns
		// raw text for downloads.
		return htmlEncode(getMessageAsText(entity));
	}

	/**
	 * @param entity
	 * @return
	 */
	private String getMessageAsText(JEMHTestCaseEmailEntity entity) {
		// A null entity yields an empty string; any load failure yields an empty string plus a
		// content error.
		String s = "";
		if (entity != null) {
			try {
				byte[] data = fDataService.getTestMailContent(entity);
				s = new String (data, StandardCharsets.UTF_8);
			} catch (Exception e) {
				LOG.error("Unhandled Exception during getMessageAsText: " + e.getLocalizedMessage(), e);
				addError("content", "Failed to locate test mail content for: TestCase #" + entity.getID());
			}
		}

		return s;
	}

	public UITestCaseBean getTestCaseEmailObject() {
		return new UITestCaseBean(getTestCaseEmailObjectEntity());
	}

	/**
	 * Creates a starter test case (once) when no ID is given, otherwise loads the referred one, which must
	 * belong to this project
	 *
	 * @return
	 */
	private JEMHTestCaseEmailEntity getTestCaseEmailObjectEntity() {
		// The starter is created and saved on the first call even from a getter, then reused. A
		// positive ID reloads on every call and replaces the cached object; an unknown ID gives
		// null.
		if (fTestCaseId == 0) {
			if (fTestCaseEmailObject == null) {
				fTestCaseEmailObject = createStarterTestCase();
			}
		} else {
			JEMHTestCaseEmailEntity entity = fAos.getTestCaseEmailById(fTestCaseId);
			if (entity != null && !isTestCaseScopedToProject(entity, getProject())) {
				throw new SecurityException("Cannot edit TestCase " + fTestCaseId + ", it belongs to a different project");
			}
			fTestCaseEmailObject = entity;
		}

		return fTestCaseEmailObject;
	}



	/**
	 * Perpetuate some content that is created when the test case is created.
	 *
	 * Called at time of creating the editable object (fTestCaseEmailObject).
	 *
	 * @return
	 */
	private JEMHTestCaseEmailEntity createStarterTestCase() {
		JEMHTestCaseEmailEntity entity = null;

		try {
			byte [] data = getTestMessageText().getBytes(StandardCharsets.UTF_8);

			if (data != null && data.length > 0) {
				// The starter is persisted at once in the current project with a comment naming
				// the project key. It then takes the form's profile ID and comment, or the
				// uploaded filename, like a new upload.
				entity = fAos.addTestCaseEmail(getProject(), data, "Created in Project " + getProject().getKey());
				// for updates
				entity.setProfileId(fProfileId);

				if (fComment != null) {
					entity.setComment(fComment);
				} else if (fUploadedFilename != null) {
					entity.setComment("Uploaded from " + fUploadedFilename);
				}
				entity.save();
			}

		} catch (IOException e) {
			LOG.error("IOException during createStarterTestCase: " + e.getLocalizedMessage(), e);
		}

		return entity;
	}

	/*
	 * Accessor
	 */
	public String getTestMessageText() {
	   // Fixed template for new test cases: a minimal plain-text message with headers, a blank
	   // line and a body, meant to be edited before use.
	   final String saved = "MIME-Version: 1.0\nReceived: by 10.223.112.12 with HTTP; Sat, 18 Jun 2011 22:42:26 -0700 (PDT)\nDate: Sun, 19 Jun 2011 17:42:26 +1200\nMessage-ID: <BANLkTinB1mfSh+GwOXGNWoL4SyDvOpdBoQ@mail.gmail.com>\nSubject: This is a starting email template, update as required\nFrom: \"Test Sender\" <sender@localhost>\nTo: changeme@thiswontwork.com\nContent-Type: text/plain; charset=UTF-8\n\nsome text\n";

		return saved;
	}


	/**
	 * Check if JIRA is set up with Mail sending capability.  If not, can't send events
	 *
	 * @return
	 */
	public boolean isMailSendingEnabled() {
		// Reads JIRA's outgoing mail settings; when sending is disabled, events raised by a run
		// cannot send mail.
		return fJiraAccessor.getMailSettings().send().isEnabled();
	}


	// The setters below are filled from request parameters before the action method runs.
	public void setTestCaseId(int value) {
		fTestCaseId = value;
	}

	/*
	 * Accessor
	 */
	public void setContent(String content) {
		fContent = content;
	}

	public void setProfileId(int profileId) {
		fProfileId = profileId;
	}

	public void setComment(String comment) {
		fComment = comment;
	}

	public void setUploadedFilename(String uploadedFilename) {
		fUploadedFilename = uploadedFilename;
	}

	public JEMHAuditEventEntity getFakeAuditEventEntity() {
		return 	fFakeAuditEvent;
	}


	/**
	 * Formats the timestamp, or the current time if none is given
	 */
	public String formatAuditDate(Timestamp t) {
		String ret;

		if (t != null) {
			// Uses the JVM default locale's date-time style; a null timestamp shows the current
			// time instead.
			ret = DateFormat.getDateTimeInstance().format(t);
		} else {
			ret = DateFormat.getDateTimeInstance().format(System.currentTimeMillis());
		}

		return ret;
	}

	public String[] splitNewlines(String s) {
		String[] data = null;

		if (s != null) {
			// split drops trailing empty strings, so "a\nb\n" gives two lines and "\n\n" gives an
			// empty array, returned as null; an empty string still gives one empty line.
			data = s.split("\n");
		}

		if (data != null && data.length == 0) {
			data = null;
		}

		return data;
	}


	public Map<String, Object> getContextMap() {
		final Map<String, Object> contextMap = new HashMap<>();
		ApplicationUser user = getLoggedInUser();
		// Without a logged-in user the map stays empty and the JSON is {}; otherwise it holds the
		// user's localized messages and user name.
		if (user != null) {
			final Map<String, String> keyValues = fResourceBundleMessageSourceExtension.getKeyValues(ComponentAccessor.getLocaleManager().getLocaleFor(user));
			contextMap.put("messages", keyValues);
			contextMap.put("loggedInUserName", user.getName());
		}
		return contextMap;
	}

	public @HtmlSafe String getContextAsJson() {
		return new JSONObject(getContextMap()).toString();
	}




}
