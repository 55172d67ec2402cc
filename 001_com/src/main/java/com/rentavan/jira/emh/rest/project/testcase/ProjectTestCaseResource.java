/*
 * REST endpoints under /project/testcase let a project admin find the issue that a stored
 * test-case email relates to, and run a test case to get its audit result. Both endpoints resolve
 * the project from its key, check project-admin rights, load the test-case entity by id and
 * compare its project key with the requested one. The lookup endpoint reads the stored mail bytes
 * and parses them into a MIME message. It builds a profile-based runtime config around that
 * message and asks EMHMailAndUserUtils for the matching issue, falling back to Jira's
 * MailThreadManager on any exception. The run endpoint delegates to TestCaseService and filters
 * the resulting audit event by project before returning it with its profile name.
 */
package com.rentavan.jira.emh.rest.project.testcase;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.mail.MailThreadManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.auditing.ErrorResponseBean;
import com.rentavan.jira.emh.rest.ui.model.AuditEventEntityBean;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.rest.ui.model.RelatedIssueBean;
import com.rentavan.jira.emh.service.AuditEventStub;
import com.rentavan.jira.emh.service.DefaultProfileBasedConfigImpl;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.TestCaseService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Optional;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Path("/project/testcase")
public class ProjectTestCaseResource extends AbstractJEMHResource {

	private static final Logger LOG = Logger.getLogger(ProjectTestCaseResource.class);

	private final IJEMHActiveObjectService fAos;

	private final JEMHDataService fDataService;

	private final ProjectManager fProjectManager;

	private final MailThreadManager fMailThreadMgr;

	private final JEMHModuleFactory fJemhModuleFactory;

	private final IJEMHGenericContextProvider fContextProvider;

	private final IJEMHCacheManager fCacheManager;

	private final APIAccessor fApiAccessor;

	private final IJEMHAuditTrailManager fAuditTrailManager;

	private final IJEMHAttachmentFixer fAttachmentFixer;

	private final JemhStaticAccessor fJemhStaticAccessor;

	private final MessageMgrUtils fMessageMgrUtils;

	private IJEMHDomainRuleResolver fDomainRuleResolver;

	private final TestCaseService fTestCaseService;

	private final I18nHelper fI18n;

	public ProjectTestCaseResource(
			IJEMHActiveObjectService aos,
			JEMHDataService data,
			JiraDataAccessor jda,
			IJEMHAuditTrailManager auditTrailManager,
			IJEMHAttachmentFixer jemhAttachmentFixer,
			@ComponentImport MailThreadManager threadManager,
			MessageMgrUtils messageMgrUtils,
			@ComponentImport PluginAccessor pa,
			IJEMHGenericContextProvider contextProvider,
			IJEMHCacheManager cacheManager,
			APIAccessor apiAccessor,
			@ComponentImport PluginLicenseManager plm,
			JemhStaticAccessor jemhStaticAccessor,
			IJEMHDomainRuleResolver domainRuleResolver,
			TestCaseService testCaseService,
			@ComponentImport I18nHelper i18n) {
		// The superclass receives the Jira authentication, global permission and permission
		// managers from ComponentAccessor statics, plus the Velocity manager from the static
		// accessor.
		super(aos, data, jda, ComponentAccessor.getJiraAuthenticationContext(), ComponentAccessor
				.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(), plm, jemhStaticAccessor
				.getVelocityManager());
		fDataService = data;
		fAos = aos;
		fProjectManager = ComponentAccessor.getProjectManager();
		fMailThreadMgr = threadManager;
		fMessageMgrUtils = messageMgrUtils;
		fAuditTrailManager = auditTrailManager;
		// The module factory is built here from the plugin accessor rather than injected, so each
		// resource instance holds its own.
		fJemhModuleFactory = new JEMHModuleFactory(pa);
		fContextProvider = contextProvider;
		fCacheManager = cacheManager;
		fApiAccessor = apiAccessor;
		fAttachmentFixer = jemhAttachmentFixer;
		fJemhStaticAccessor = jemhStaticAccessor;
		fDomainRuleResolver = domainRuleResolver;
		fTestCaseService = testCaseService;
		fI18n = i18n;
	}

	@GET
	@Path("/relatedIssue/{projectKey}/{testCaseId}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getRelatedTestCaseIssue(
			@PathParam("projectKey") String projectKey,
			@PathParam("testCaseId") int testCaseId) {
		// An unknown key yields a null project, which falls through to the 401 response at the end
		// of the method.
		Project project = fProjectManager.getProjectObjByKey(projectKey);
		if (project != null && isProjectAdmin(project)) {
			Response response = null;
			RelatedIssueBean relatedIssueBean = new RelatedIssueBean();
			JEMHTestCaseEmailEntity testEmail = fAos.getTestCaseEmailById(testCaseId);
			if (testEmail != null) {
				// A test case with no project, or one owned by another project, gets a 200 OK with
				// an empty RelatedIssueBean rather than an error status.
				if (testEmail.getProject() != null && testEmail.getProject().equals(project.getKey())) {
					try {
						// FileNotFoundException and IOException from reading the stored content
						// are turned into bean errors by the outer catches; the finally block
						// still builds the 200 response.
						byte[] data = fDataService.getTestMailContent(testEmail);
						if (data != null && data.length > 0) {
							try {
								Message message = MailMessageLoader.loadMessage(new ByteArrayInputStream(data));
								Issue issue = null;
								try {
									//Use the user service to use the message to look for the related
									// issue.
									int profileId = testEmail.getProfileId();
									// A profile missing from the cache throws here, which is
									// caught below, so the MailThreadManager fallback still runs.
									ProfileBean profileBean = fCacheManager.getProfile(profileId);
									if (profileBean == null) {
										throw new Exception("Profile entity id " + profileId + " could not be found");
									}
									IJEMHInboundReport report = new InboundMailProcessingReport();
									//TODO Consider how profileBean and Message sets in here
									IJEMHRuntimeConfig config = new DefaultProfileBasedConfigImpl(fAuditTrailManager, fApiAccessor, fDataService, fContextProvider, fJemhModuleFactory, fCacheManager, getJEMHSupport(), fAos, fAttachmentFixer, fMessageMgrUtils, report, profileBean, fJemhStaticAccessor.getVelocityManager(), fDomainRuleResolver);
									// The config is initialised with the parsed message before
									// EMHMailAndUserUtils is built from it, so the utils work
									// against a config that already holds this message.
									config.initWith(message, new AuditEventStub());

									EMHMailAndUserUtils userUtil = new EMHMailAndUserUtils(config);
									EMHMailAndUserUtils.RelatedIssueMatch issueMatch = userUtil.locateIssue(message);
									// A null final match leaves the bean with neither an issue key
									// nor an error.
									issue = issueMatch.getFinalMatch();
									if (issue != null) {
										relatedIssueBean.setIssueKey(issue.getKey());
									}
								} catch (Exception e) {
									// The error is recorded even if the fallback then finds an
									// issue, so the bean can carry both an issue key and an error.
									relatedIssueBean.setError(e.getLocalizedMessage());

									//Try again with the MailThreadMgr
									issue = fMailThreadMgr.getAssociatedIssueObject(message);
									if (issue != null) {
										relatedIssueBean.setIssueKey(issue.getKey());
									}
								}
							} catch (MessagingException e) {
								// the message is probably invalid.
								relatedIssueBean.setError("Couldn't build Message: " + e.getLocalizedMessage());
							} catch (RuntimeException e) {
								// e.g. a message ID that getAssociatedIssueObject() cannot parse
								relatedIssueBean.setError("The messageID was not in the expected format: " + e
										.getLocalizedMessage());
							}
						} else {
							relatedIssueBean.setError("TestCase contains no data");
						}
					} catch (FileNotFoundException fnfe) {
						relatedIssueBean.setError("Test Case file is missing");
					} catch (IOException ioe) {
						relatedIssueBean.setError("IO Problem reading Test Case file");
					} finally {
						// Every path through this try, including the caught failures, answers 200
						// OK; failures are reported only through the bean's error text.
						response = Response.ok(relatedIssueBean).build();
					}
				} else {
					response = Response.ok(relatedIssueBean).build();
				}
			} else {
				// An unknown test-case id gives 204 No Content.
				response = Response.noContent().build();
			}
			return response;
		}

		return Response.noContent().status(Status.UNAUTHORIZED).build();
	}

	@POST
	@Path("/run/{projectKey}/{testCaseId}")
	@Produces({ MediaType.APPLICATION_JSON })
	@RequiresXsrfCheck
	public Response runTestCase(
			@PathParam("projectKey") String projectKey,
			@PathParam("testCaseId") int testCaseId) {
		Project project = fProjectManager.getProjectObjByKey(projectKey);
		if (!isProjectAdmin(project)) {
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		}

		JEMHTestCaseEmailEntity testEmail = fAos.getTestCaseEmailById(testCaseId);
		// A test case belonging to another project is refused with 401. A missing test case is not
		// refused here; it goes to the service, and a null result becomes a 400 below.
		if (testEmail != null && (project == null || !project.getKey().equals(testEmail.getProject()))) {
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		}

		// A null audit event means the run produced nothing to report, which becomes a 400 Bad
		// Request.
		JEMHAuditEventEntity runResult = fTestCaseService.runTestCase(testCaseId);
		Response result;
		if (runResult == null) {
			result = Response.status(Response.Status.BAD_REQUEST).build();
		} else {
			AuditEventEntityBean resultBean = new AuditEventEntityBean(runResult);
			//need to add in the profile name
			if (runResult.getReport() != null) {
				// Project filtering and the profile name apply only when the run is tied to a
				// positive profile id; otherwise the bean is returned with just the test-case id.
				if (runResult.getProfileId() > 0) {
					//If specified the run project should either be null or match this one.
					String resultProjectKey = runResult.getProject();
					// The comparison ignores case, and a mismatch answers 204 No Content rather
					// than 401.
					if (resultProjectKey != null && !resultProjectKey.equalsIgnoreCase(projectKey)) {
						LOG.info("Report generated for this test case are not related to this project");
						return Response.noContent().build();
					}
					//also check the report contents.
					String created = runResult.getCreatedIssues();
					String commented = runResult.getCommentedIssues();
					String updated = runResult.getUpdatedIssues();
					// At least one of the created, commented or updated issue strings must belong
					// to this project. For example, created "ABC-12" with project key "abc"
					// passes; if all three are empty the caller gets 401.
					if (!isIssueInProject(created, project) && !isIssueInProject(commented, project) && !isIssueInProject(updated, project)) {
						return Response.noContent().status(Status.UNAUTHORIZED).build();
					}
					ProfileBean matchingProfile = fCacheManager.getProfile(runResult.getProfileId());
					// The profile name is set only when the cache returns a profile for this id.
					Optional.ofNullable(matchingProfile).map(ProfileBean::getName).ifPresent(resultBean::setProfileName);
				}
				// The test-case id is copied onto the bean so the client can match the result to
				// the case it ran.
				resultBean.setTestCaseId(testCaseId);
				result = Response.ok(resultBean).build();
			} else {
				LOG.error("Test case resulted in no report being created");
				// A missing report still answers 200 OK, with an ErrorResponseBean holding the
				// localised title and an empty field-error map.
				ErrorResponseBean errorBean = new ErrorResponseBean(fI18n.getText("jemh.auditing.inbound.report.missing.title"), new HashMap<String, String[]>());
				result = Response.ok(errorBean).build();
			}
		}
		return result;
	}

	/**
	 * Only the text before the first hyphen is compared with the project key, ignoring case:
	 * "ABC-12" gives "ABC". Null or empty input returns false without splitting.
	 */
	private boolean isIssueInProject(String issueKey, Project project) {
		boolean valid = false;
		if (StringUtils.isNotEmpty(issueKey)) {
			String[] parts = issueKey.split("-");
			if (parts[0].equalsIgnoreCase(project.getKey())) {
				valid = true;
			}
		}
		return valid;
	}
}
