/*
 * Serves a preview of project-mapping subject and body cleanup and body-delimiter regexps, run
 * against a stored test-case email. getPostProcessedContent reads the form fields, checks
 * authorization, loads the test case bytes and hands them to processContent. processContent parses
 * the bytes as a MIME message and builds a profile-based runtime config and mail utilities. It
 * then applies subject cleanups, body cleanups and delimiters in that order, filling a
 * TestCaseProcessedContentBean with raw and modified text plus per-stage logs. Processing errors
 * go into the bean's error field with a 200 response, and the caller restores the thread's context
 * class loader that processContent replaces.
 */
package com.rentavan.jira.emh.rest.ui.pmregexp;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingBodyDelimRegexpBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingCleanupRegexpBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.rest.ui.model.TestCaseProcessedContentBean;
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
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;

/**
 * Each request builds its own config, report and mail utilities, so no processing state is kept
 * between calls.
 */
@Path("/pmdelimregexp")
public class PMBodyDelimRegexpResource extends AbstractJEMHResource {

	private static final Logger LOG = Logger.getLogger(PMBodyDelimRegexpResource.class);
	/**
	 * These collaborators are set once in the constructor and passed through to
	 * DefaultProfileBasedConfigImpl and EMHMailAndUserUtils on every request.
	 */
	private final IJEMHActiveObjectService fAos;
	private final JEMHDataService fDataService;
	private final JEMHModuleFactory fJemhModuleFactory;
	private final IJEMHGenericContextProvider fContextProvider;
	private final IJEMHCacheManager fCacheManager;
	private final APIAccessor fApiAccessor;
	private final IJEMHAuditTrailManager fAuditTrailManager;
	private final IJEMHAttachmentFixer fAttachmentFixer;
	private final JemhStaticAccessor fJemhStaticAccessor;
	private final MessageMgrUtils fMessageMgrUtils;
	private final IJEMHDomainRuleResolver fDomainRuleResolver;


	
	/**
	 * The plugin accessor is used only to build the module factory, and the license manager and
	 * Jira accessor are used only for the superclass.
	 */
	public PMBodyDelimRegexpResource(IJEMHActiveObjectService aos,
									JEMHDataService data,
									@ComponentImport PluginAccessor pa,
									IJEMHAttachmentFixer jemhAttachmentFixer,
									IJEMHAuditTrailManager auditTrailManager,
									IJEMHGenericContextProvider genericContextProvider,
									IJEMHCacheManager cacheManager,
									@ComponentImport PluginLicenseManager plm,
									APIAccessor apiAccessor,
									JemhStaticAccessor jemhStaticAccessor,
									MessageMgrUtils messageMgrUtils,
									JiraStaticAccessor jsa,
									IJEMHDomainRuleResolver domainRuleResolver) {
		// Authentication and permission managers come from ComponentAccessor rather than from
		// constructor injection.
		super(aos, data, jsa.getJiraDataAccessor(),
				ComponentAccessor.getJiraAuthenticationContext(),
				ComponentAccessor.getGlobalPermissionManager(),
				ComponentAccessor.getPermissionManager(),
				plm,
				jemhStaticAccessor.getVelocityManager());
		fAos = aos;
		fDataService = data;
		fAttachmentFixer = jemhAttachmentFixer;
		fAuditTrailManager = auditTrailManager;
		fJemhModuleFactory = new JEMHModuleFactory(pa);
		fContextProvider = genericContextProvider;
		fCacheManager = cacheManager;
		fApiAccessor = apiAccessor;
		fJemhStaticAccessor = jemhStaticAccessor;
		fMessageMgrUtils = messageMgrUtils;
		fDomainRuleResolver = domainRuleResolver;
	}


    @POST
    @Path("/process/{profileId}/{projectMappingId}/{testCaseId}")
    @Produces({MediaType.APPLICATION_JSON})
	@RequiresXsrfCheck
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response getPostProcessedContent(
			@Context HttpServletRequest hsr, 
			@PathParam("profileId") final int profileId, 
			@PathParam("projectMappingId") final int projectMappingId,
			@PathParam("testCaseId") final int testCaseId) {
		
		// Fields arrive in the form-encoded body, and a field that is absent gives a null array,
		// which processContent tolerates for both regexp lists.
		Map<String, String[]> pm = hsr.getParameterMap();
		String[]delimiterRegexps = pm.get("delimiterRegexps");
		String[]cleanupRegexps = pm.get("cleanupRegexps");
		
		String[]dynEvalModeSelect = pm.get("dynEvalModeSelect");
		// Only the first value is read, so at most one of the two mode flags is true; any other
		// value leaves both false, and then only form-supplied cleanups are applied.
		boolean isEvalInCreate = "Create".equalsIgnoreCase(dynEvalModeSelect[0]);
		boolean isEvalInComment = "Comment".equalsIgnoreCase(dynEvalModeSelect[0]);
		if (!isAuthorized()) {
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		}

		// Stays null unless a response is built below or the test case is absent.
		Response response = null;
		// An unknown test case id gives an empty 204 response with no bean.
		JEMHTestCaseEmailEntity testEmail = fAos.getTestCaseEmailById(testCaseId);
		if (testEmail != null) {
			// Saved here because processContent switches the context class loader to the
			// javax.mail one; the finally block puts it back on every path.
			ClassLoader tcl = Thread.currentThread().getContextClassLoader();
			TestCaseProcessedContentBean bean = new TestCaseProcessedContentBean();
			try {
				byte[] data = fDataService.getTestMailContent(testEmail);
				// Null or empty content only logs, leaving response null for the return below.
				if (data != null && data.length > 0) {
					response = processContent(profileId, projectMappingId, delimiterRegexps,
							cleanupRegexps, isEvalInCreate, isEvalInComment, response, bean,
							data);
				} else {
					LOG.error("Test Case not found: " + testCaseId);
				}
			} catch (FileNotFoundException e) {
				LOG.error("Test Case file is missing");
				bean.setError("Test Case file is missing");
				response = Response.ok(bean).build();
			} catch (IOException e) {
				LOG.error("IO Problem reading Test Case file");
				bean.setError("IO Problem reading Test Case file");
				response = Response.ok(bean).build();
			} finally {
				Thread.currentThread().setContextClassLoader(tcl);
			}
		} else {
			response = Response.noContent().build();
		}
		return response;
	}


	/**
	 * The incoming response argument is always overwritten: both catch blocks and the success path
	 * build a 200 response carrying the bean, so this never returns null.
	 */
	private Response processContent(final int profileId,
			final int projectMappingId, String[] delimiterRegexps,
			String[] cleanupRegexps, boolean isEvalInCreate,
			boolean isEvalInComment, Response response,
			TestCaseProcessedContentBean bean, byte[] data) {
		try {
			// Runs the javax.mail parsing under the class loader that loaded Session.
			Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			// Empty properties and no authenticator are enough because the message is only parsed
			// from bytes here.
			Session mailConnection = Session.getInstance(new Properties(), null);
			Message message = new MimeMessage(mailConnection, new ByteArrayInputStream(data));
			
			
			try {
				ProfileBean profileBean = fCacheManager.getProfile(profileId);
				IJEMHInboundReport report = new InboundMailProcessingReport();
				IJEMHRuntimeConfig config = new DefaultProfileBasedConfigImpl(fAuditTrailManager, fApiAccessor, fDataService, fContextProvider, 
					fJemhModuleFactory, fCacheManager, getJEMHSupport(), fAos, fAttachmentFixer, fMessageMgrUtils, report, profileBean, fJemhStaticAccessor.getVelocityManager(), fDomainRuleResolver);
				// Binds the parsed message to the config before the mail utilities, which take the
				// config, are used.
				config.initWith(message, new AuditEventStub());
				EMHMailAndUserUtils mailUtils = new EMHMailAndUserUtils(config, report, fMessageMgrUtils, fCacheManager, fAos, fApiAccessor, fContextProvider);
				
				// take the raw subject and clean it up
				String modifiedSubject = message.getSubject();
				// The raw subject is recorded before any cleanup so the UI can show both.
				bean.setRawSubject(modifiedSubject);
				
				List<String> bodyCleanups = new ArrayList<>();
				List<String> subjectCleanups = new ArrayList<>();

				ProjectMappingItemBean defaultMapping = config.getDefaultMapping();
				
				// don't pick cleanup out of the mapping if the mapping is the default
				if (defaultMapping.getId() != projectMappingId) {
					java.util.List<ProjectMappingCleanupRegexpBean> cleanups = defaultMapping.getCleanupRegexps();
					if (cleanups != null) {
						Iterator<ProjectMappingCleanupRegexpBean> cleanupExprIterator = cleanups.iterator();

						while (cleanupExprIterator.hasNext()) {
							ProjectMappingCleanupRegexpBean aCleanupExp = cleanupExprIterator.next();
							
							// In Create mode every non-subject cleanup type counts as a body
							// cleanup, while in Comment mode only entries of type body are taken
							// and subject cleanups are dropped.
							if (isEvalInCreate) {
								if (aCleanupExp.getType().equals(IJEMHDataTypes.CleanupType.subject.name())) {
									subjectCleanups.add(aCleanupExp.getRegexp());
								} else {
									bodyCleanups.add(aCleanupExp.getRegexp());
								}
								
							} else if (isEvalInComment && aCleanupExp.getType().equals(IJEMHDataTypes.CleanupType.body.name())) {
								bodyCleanups.add(aCleanupExp.getRegexp());
							}
						}
					}
				}
				// Form entries look like "body_<regexp>" or "subject_<regexp>", e.g. "body_^--.*"
				// adds "^--.*" to the body list. Entries with other prefixes or no leading text
				// before "_" are ignored, and these are appended after any mapping cleanups
				// whatever the mode.
				if (cleanupRegexps != null) {
					for (int i = 0 ; i < cleanupRegexps.length ; i++) {
						int idx = cleanupRegexps[i].indexOf('_');
						if (idx > 0) {
							if (cleanupRegexps[i].startsWith("body_")) {
								String sub = cleanupRegexps[i].substring(idx+1);
								bodyCleanups.add(sub);
							} else if (cleanupRegexps[i].startsWith("subject_")) {
								String sub = cleanupRegexps[i].substring(idx+1);
								subjectCleanups.add(sub);
							}
						}
					}
				}
				
				// With no subject cleanups, the subject passes through unchanged.
				if (!subjectCleanups.isEmpty()) {
					String[] str = new String[subjectCleanups.size()];
					subjectCleanups.toArray(str);
					mailUtils.setCleanupOverrideRegexps(str);
					modifiedSubject = mailUtils.cleanupSubjectIfRequired(modifiedSubject); 
				}
				bean.setModifiedSubject(modifiedSubject != null ? modifiedSubject.trim() : null);
				
				// The report's "Cleanup" messages are captured and then cleared, so the body
				// cleanup log read later holds only body messages.
				bean.setSubjectCleanupLog((List) report.getMessages().get("Cleanup"));
				report.getMessages().clear();
				
				String rawBody = mailUtils.getBody(message, null);
				bean.setRawContent(rawBody);
				String modifiedBody = rawBody;
				
				if (!bodyCleanups.isEmpty()) {
					String[] str = new String[bodyCleanups.size()];
					bodyCleanups.toArray(str);
					// The override list is set again with the body regexps before body cleanup,
					// after the subject list was set earlier.
					mailUtils.setCleanupOverrideRegexps(str);
					modifiedBody = mailUtils.cleanupBodyIfRequired(modifiedBody);
				}
				bean.setBodyCleanupLog((List) report.getMessages().get("Cleanup"));
				
				List<String> matchedDelims = new ArrayList<>();
				// don't pick delimiters out of the mapping if the mapping is the default
				if (defaultMapping.getId() != projectMappingId) {
					java.util.List<ProjectMappingBodyDelimRegexpBean> delims = defaultMapping.getBodyDelimiterRegexps();
					if (delims != null) {
						Iterator<ProjectMappingBodyDelimRegexpBean> bodyDelimIterator = delims.iterator();
						
						while (bodyDelimIterator.hasNext()) {
							ProjectMappingBodyDelimRegexpBean projectMappingBodyDelimRegexpBean = bodyDelimIterator.next();
							if ((isEvalInCreate && projectMappingBodyDelimRegexpBean.isUseOnCreate()) ||
									(isEvalInComment && projectMappingBodyDelimRegexpBean.isUseOnComment())) {
								matchedDelims.add(projectMappingBodyDelimRegexpBean.getRegexp());
							}
						}
					}
				}
				
				// Only the first two underscores are split on, so the regexp may itself contain
				// underscores. For example, "true_false_^From:" gives create true, comment false
				// and regexp "^From:", which is kept only in Create mode. An entry with fewer than
				// two underscores makes substring throw, which the catch below turns into a bean
				// error.
				if (delimiterRegexps != null) {
					// each entry is "<applyOnCreate>_<applyOnComment>_<regexp>"
					for (int i = 0 ; i < delimiterRegexps.length ; i++) {
						String working = delimiterRegexps[i];
						int idx = working.indexOf('_');
						String sub = working.substring(0, idx);
						boolean isApplyOnCreate = Boolean.parseBoolean(sub);
						working = working.substring(idx+1);
						idx = working.indexOf('_');
						sub = working.substring(0, idx);
						boolean isApplyOnComment = Boolean.parseBoolean(sub);
						working = working.substring(idx+1);
						if ((isEvalInCreate && isApplyOnCreate) ||
							(isEvalInComment && isApplyOnComment)) {
							matchedDelims.add(working);
						}
					}
				}
				// Delimiters act on the already cleaned body, mapping entries first and then form
				// entries.
				if (!matchedDelims.isEmpty()) {
					String[]toApply = new String[matchedDelims.size()];
					matchedDelims.toArray(toApply);
					modifiedBody = mailUtils.applyBodyDelimiters(modifiedBody, toApply);
				}
				// The modified body is trimmed for display, but the raw body set earlier is left
				// as extracted.
				bean.setModifiedContent(modifiedBody.trim());
				bean.setBodyDelimLog((List) report.getMessages().get("Body Delimiters"));
				response = Response.ok(bean).build();
			} catch (Exception e) {
				LOG.error("Building/parsing email for project apping cleanup and delimiter failed: " + e.getLocalizedMessage());
				bean.setError(e.getLocalizedMessage());
				response = Response.ok(bean).build();
			}
			
		} catch (Exception e) {
			// Reached when the bytes cannot be parsed as a MIME message. The error is set on bean
			// in that case.
			LOG.error("Failed to procss message", e);
			bean.setError(e.getLocalizedMessage());
			response = Response.ok(bean).build();
		}
		return response;
	}

}
