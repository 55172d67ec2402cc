/*
 * Serves REST calls under auditing/auditevent that let the admin UI read, search, export, check
 * and delete stored audit events of incoming mail. Each endpoint first calls isAuthorized() from
 * the superclass. It then looks up the event by id through fAos, reads its stored mail file
 * through fDataService and takes its report text from the entity. A missing event, mail file or
 * report is not sent as an HTTP error: the reply is status 200 with an ErrorResponseBean whose
 * title and ordered message map come from the private handle* helpers, so the client must inspect
 * the body. Support zips take two calls: a POST asks the support zip manager to build one, and a
 * GET looks for a zip named after the current user's key in the support home directory.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.PagedResponseBean;
import com.rentavan.jira.emh.rest.requestbeans.IncomingMailPageRequestBean;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.IncomingMailSearchDto;
import com.rentavan.jira.emh.rest.ui.model.AuditEventEntityBean;
import com.rentavan.jira.emh.rest.ui.model.EmailDetailEntity;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessageType;
import com.rentavan.jira.emh.rest.ui.model.form.FormResult;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHReportManager;
import com.rentavan.jira.emh.service.IJEMHSupportZIPManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessorImpl.DatabaseType;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;

/**
 * REST endpoints for the audit events of mail processed by JEMH: the processing report, the mail details, export
 * of the audited mail, support zip generation, test case creation and deletion.
 */
@Path("/auditing/auditevent")
public class AuditEventResource extends AbstractJEMHResource {
	private static final Logger	LOG							= Logger.getLogger(AuditEventResource.class);

	/**
	 * Key of the only property in the JSON body that getJemhSupportZip returns when the download
	 * cannot be served.
	 */
	private static final String	MESSAGE						= "message";

	private final I18nHelper					fI18n;
	private final IJEMHActiveObjectService		fAos;
	private final JEMHDataService				fDataService;
	private final ProjectManager				fProjectManager;
	private final JiraStaticAccessor			fJiraStaticAccessor;
	private final IJEMHReportManager			fReportManager;
	private final IJEMHSupportZIPManager		fSupportZipManager;
	/**
	 * Built once in the constructor from the same services this resource receives, and handed to
	 * the support zip manager when a zip is generated.
	 */
	private final ProfileExporter				fProfileExporter;

	public AuditEventResource(IJEMHActiveObjectService aos, JEMHDataService data, JiraDataAccessor jda, @ComponentImport PluginLicenseManager plm,
			@ComponentImport GlobalPermissionManager globalPermissionManager, @ComponentImport I18nHelper i18n, 
			JiraStaticAccessor jiraStaticAccessor, JEMHModuleFactory moduleFactory, IJEMHVelocityManager velocityManager, 
			IJEMHReportManager reportManager, IJEMHSupportZIPManager supportZIPManager, IJEMHAdviceManager adviceManager) {

		// The authentication context and permission manager are taken from ComponentAccessor
		// rather than injected, and are passed on to the superclass together with the injected
		// services.
		super(aos, data, jda, ComponentAccessor.getJiraAuthenticationContext(), globalPermissionManager, ComponentAccessor.getPermissionManager(),
				plm, velocityManager);
		this.fDataService = data;
		this.fAos = aos;
		// The project manager also comes from ComponentAccessor; getReport needs it to turn an
		// event's project key into a project for the admin check.
		this.fProjectManager = ComponentAccessor.getProjectManager();
		this.fI18n = i18n;
		this.fJiraStaticAccessor = jiraStaticAccessor;
		this.fReportManager = reportManager;
		this.fSupportZipManager = supportZIPManager;
		this.fProfileExporter = new ProfileExporter(fAos, fJiraStaticAccessor, plm, jda, fDataService, velocityManager, adviceManager);
	}

	/**
	 * Returns the processing report of an audit event. Authorized users get the full audit event bean, otherwise
	 * only admins of the event's project get the raw report.
	 * 
	 * @param id
	 *            The id of the audit event that we need to return the report for
	 * @return The Response containing the report, or error details
	 */
	@GET
	@RequiresXsrfCheck
	@Path("/report/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getReport(@QueryParam("atl_token") final String atlToken, @PathParam("id") final Integer id) {
		// The action label is substituted into the translated error texts so the user sees which
		// operation failed.
		final String action = "Report";
		Response response;
		// A caller failing isAuthorized() may still read a report, but only as a project admin of
		// the event's project, and then only the raw report text rather than the full event bean.
		if (!isAuthorized()) {
			JEMHAuditEventEntity entity = fAos.getAuditEventById(id);
			if (entity != null) {
				// An event with no project key is refused with 401, because there is no project
				// whose admin rights could be checked.
				if (entity.getProject() != null && this.isProjectAdmin(fProjectManager.getProjectObjByKey(entity.getProject()))) {
					if (entity.getReport() != null) {
						response = Response.ok(entity.getReport()).build();
					} else {
						// Report missing: the status stays 200 and the body carries the
						// explanation, whose content differs for the MYSQL database type.
						final ErrorResponseBean errorBean = new ErrorResponseBean(
								this.fI18n.getText("jemh.auditing.inbound.report.missing.title", action),
								handleMissingReport(action, fJiraStaticAccessor.getDatabaseType()));
						response = Response.ok(errorBean).build();
					}
				} else {
					response = Response.status(Status.UNAUTHORIZED).build();
				}
			} else {
				// An unknown id yields the missing-event explanation before any permission check
				// is made, so unauthorized callers get it too.
				final ErrorResponseBean errorBean = new ErrorResponseBean(
						this.fI18n.getText("jemh.auditing.inbound.missing.auditevent", action, "" + id), handleMissingAuditItem(action));
				response = Response.ok(errorBean).build();
			}

		} else {
			JEMHAuditEventEntity entity = fAos.getAuditEventById(id);
			// Authorized callers get the whole event wrapped in AuditEventEntityBean, but only
			// when a report exists; an event without a report falls through to the same
			// missing-report bean as above.
			if (entity != null && entity.getReport() != null) {
				final AuditEventEntityBean eventBean = new AuditEventEntityBean(entity);
				response = Response.ok(eventBean).build();
			} else {
				ErrorResponseBean errorBean;
				if (entity != null) {
					errorBean = new ErrorResponseBean(this.fI18n.getText("jemh.auditing.inbound.report.missing.title", action), 
							handleMissingReport(action, fJiraStaticAccessor.getDatabaseType()));
				} else {
					errorBean = new ErrorResponseBean(
							this.fI18n.getText("jemh.auditing.inbound.missing.auditevent", action, "" + id), handleMissingAuditItem(action));
				}
				response = Response.ok(errorBean).build();
			}
		}
		return response;
	}

	/**
	 * Parses the stored mail of an event into a javax.mail Message and returns it with the event
	 * as an EmailDetailEntity. The file existence check runs before the content read; a missing
	 * file and null content both give the missing-email bean with status 200. Read or parse
	 * failures are logged and give an empty 500.
	 */
	@GET
	@RequiresXsrfCheck
	@Path("/detail")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDetail(@QueryParam("id") final Integer id) {
		if (!isAuthorized()) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		Response response = null;
		final JEMHAuditEventEntity entity = fAos.getAuditEventById(id);
		final String action = "Details";
		
		ErrorResponseBean errorBean;
		if (entity != null) {
			try {
				// Only the processed audit file is checked here, never the original pre-processing
				// copy used by export.
				final File auditFile = fDataService.getAuditFile(entity);
				if (auditFile.exists()) {
					byte[] data = fDataService.getAuditMailContent(entity);
					if (data != null) {
						// The bytes are wrapped in a stream because MailMessageLoader reads the
						// message from an InputStream.
						final Message message = MailMessageLoader.loadMessage(new ByteArrayInputStream(data));
						response = Response.ok(new EmailDetailEntity(entity, message)).build();
					} else {
						errorBean = new ErrorResponseBean(this.fI18n.getText("jemh.auditing.inbound.missing.email.title", action),
								handleMissingEmail());
						response = Response.status(Status.OK).entity(errorBean).build();
					}
				} else {
					errorBean = new ErrorResponseBean(this.fI18n.getText("jemh.auditing.inbound.missing.email.title", action),
							handleMissingEmail());
					return Response.status(Status.OK).entity(errorBean).build();
				}
			} catch (final MessagingException | IOException e) {
				LOG.error(e.getLocalizedMessage(), e);
				response = Response.serverError().build();
			}
		} else {
			errorBean = new ErrorResponseBean(this.fI18n.getText("jemh.auditing.inbound.missing.auditevent", action, ""+id), handleMissingAuditItem(action));
			response = Response.status(Status.OK).entity(errorBean).build();
		}
		return response;
	}

	/**
	 * Converts the paging request into an IncomingMailSearchDto and returns one page of matching
	 * events as found by fAos. An IllegalArgumentException raised while building the DTO or
	 * searching maps to 400. Any other exception maps to 500 with a short snippet of the exception
	 * as body.
	 */
	@POST
	@Path("/page")
	@RequiresXsrfCheck
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response search(final IncomingMailPageRequestBean pageRequestBean) {
		Response response;
		if (!isAuthorized()) {
			response = Response.status(Status.UNAUTHORIZED).build();
		} else {
			try {
				final IncomingMailSearchDto searchDto = new IncomingMailSearchDto(pageRequestBean);
				final PagedResponseBean<AuditSearchResultBean> pagedResponse = fAos.getAuditEventsForSearch(searchDto);
				response = Response.ok(pagedResponse).build();
			} catch (IllegalArgumentException e) {
				LOG.error(e.getLocalizedMessage(), e);
				return Response.status(Status.BAD_REQUEST).build();
			} catch (Exception e) {
				LOG.error(e);
				response = Response.serverError().entity(EMHStringUtils.getExceptionSnippet(e)).build();
			}
		}
		return response;
	}

	/**
	 * Sends the stored mail of an event as a file attachment. The caller chooses between the
	 * processed mail and the original copy of a preprocessed event through the processed flag,
	 * which defaults to false.
	 */
	@GET
	@Path("download")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@RequiresXsrfCheck
	public Response export(@QueryParam("id") final int eventId, @QueryParam("atl_token") final String atlToken, 
			@QueryParam("processed") @DefaultValue("false") boolean processed) {
		if (!isAuthorized()) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		final JEMHAuditEventEntity eventEntity = fAos.getAuditEventById(eventId);
		final String action = "Export";
		
		Response response;
		// The audit configuration only decides the file extension: eml when exportAsEml is set,
		// otherwise txt.
		final String fileType = fAos.getAuditConfigEntity().isExportAsEml() ? "eml" : "txt";
		if (eventEntity != null) {
			File auditFile;
			// The original copy is served only when the caller did not ask for the processed mail
			// and the event was preprocessed; in every other case the processed audit file is
			// used.
			if (!processed && eventEntity.isPreprocessed()) {
				auditFile = fDataService.getOrigAuditFile(eventEntity);
			} else {
				auditFile = fDataService.getAuditFile(eventEntity);
			}
			if (auditFile.exists()) {
				// The name suffix follows the processed flag alone. Event 42 with processed=false
				// and eml export is named jemh-42_orig.eml; with processed=true and txt export it
				// is named jemh-42.txt.
				response = Response.ok(auditFile).header("Content-Disposition", "attachment; " + "filename=jemh-" + eventEntity.getID() 
							+ (processed ? "." + fileType : "_orig." + fileType)).build();
			} else {
				final ErrorResponseBean errorBean = new ErrorResponseBean(
						this.fI18n.getText("jemh.auditing.inbound.missing.email.title", action), handleMissingEmail());
				response = Response.status(Status.OK).entity(errorBean).build();
			}
		} else {
			final ErrorResponseBean errorBean = new ErrorResponseBean(
					this.fI18n.getText("jemh.auditing.inbound.missing.auditevent", action, "" + eventId), handleMissingAuditItem(action));
			response = Response.status(Status.OK).entity(errorBean).build();
		}
		return response;
	}

	/**
	 * Builds a support zip for one audit event from the parts selected by the query flags, with
	 * the issue description passed along. It returns an empty 200 when the zip file exists
	 * afterwards. Every failure, including any exception, comes back as an ErrorResponseBean with
	 * status 200.
	 */
	@POST
	@Path("/supportzip")
	@Produces({ MediaType.APPLICATION_JSON })
	@RequiresXsrfCheck
	public Response doGenerateSupportZip(@QueryParam("eventId") final int auditEventId, @QueryParam("origmail") final boolean includeOriginalEmail,
			@QueryParam("jemhprofile") boolean includeJemhProfile, @QueryParam("processreport") boolean includeProcessingReport, 
			@QueryParam("issuedescription") String issueDescription) {
		if (!isAuthorized()) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		final String action = "Generate Support ZIP";
		Response response;
		try {
			final JEMHAuditEventEntity eventEntity = fAos.getAuditEventById(auditEventId);
			if (eventEntity != null) {
				// Shared by the nothing-selected branch and the zip-failure branch; each puts a
				// single entry under the N/A key.
				Map<String, String[]> errorMessages = new HashMap<String, String[]>();
				// nothing selected
				if (!includeOriginalEmail && !includeJemhProfile && !includeProcessingReport) {
					errorMessages.put("N/A", new String[] { "Please select items to include in support zip" });
					final ErrorResponseBean errorBean = new ErrorResponseBean("No selections made", errorMessages);
					response = Response.status(Status.OK).entity(errorBean).build();
				} else {
					// The file is resolved before the selection checks, because its existence
					// decides between the missing-email branch and the build.
					final File auditFile = this.fDataService.getAuditFile(eventEntity);
					// the original mail and the processing report must both be included and present
					if (includeOriginalEmail && auditFile.exists()) {
						// A report that was not selected is treated the same as an absent one, so
						// origmail=true with processreport=false ends in the missing-report
						// explanation below.
						if (includeProcessingReport && eventEntity.getReport() != null) {
							int profileId = eventEntity.getProfileId();
							JEMHProfileEntity profileEntity = null;
							// A requested profile that cannot be used does not stop the build: the
							// flag is cleared, profileEntity stays null and the zip is still
							// generated without a profile.
							if (includeJemhProfile) {
								// A profile id of zero or below means the event has no profile
								// recorded.
								if (profileId > 0) {
									profileEntity = this.fAos.getProfileById(profileId);
									if (profileEntity == null) {
										includeJemhProfile = false;
										LOG.warn("Referred Profile (" + profileId + ") could not be found, perhaps it was removed.");
									}
								} else {
									includeJemhProfile = false;
									LOG.warn(
											"No Profile was set on the audit event, possibly JEMH did not have a chance to run yet (eg FolderClosed)");
								}
							}
							// The manager receives the possibly cleared profile flag, the current
							// user, the exporter and the export format taken from the audit
							// configuration.
							File supportZip = fSupportZipManager.getSupportZip(eventEntity, getLoggedInUser(), fProfileExporter, profileEntity,
									includeOriginalEmail, includeJemhProfile, includeProcessingReport, issueDescription, fAos.getAuditConfigEntity().isExportAsEml());
							// if all good zip is created
							if (supportZip.exists()) {
								// Success is judged only by the returned file existing; the file
								// itself is fetched later through the GET on the same path.
								response = Response.ok().build();
							} else {
								errorMessages.put("N/A", new String[] { "Unable to create JEMH support zip file, please review the logs for more information" });
								final ErrorResponseBean errorBean = new ErrorResponseBean("Unknown error", errorMessages);
								response = Response.status(Status.OK).entity(errorBean).build();
							}
						} else {
							// emailPresent is passed as true here, so handleExportFailure adds
							// only the missing-report section.
							final ErrorResponseBean errorBean = new ErrorResponseBean(
									this.fI18n.getText("jemh.auditing.inbound.report.missing.title", action), handleExportFailure(true, false, fJiraStaticAccessor.getDatabaseType(), action));
							response = Response.status(Status.OK).entity(errorBean).build();
						}			
					} else {
						// Reached when the original mail was not selected or its file is absent.
						// Since reportPresent is passed as true, only the email section is built;
						// for example origmail=false with processreport=true lands here.
						final ErrorResponseBean errorBean = new ErrorResponseBean(
								this.fI18n.getText("jemh.auditing.inbound.missing.email.title", action),
								handleExportFailure(false, true, fJiraStaticAccessor.getDatabaseType(), action));
						response = Response.status(Status.OK).entity(errorBean).build();
					}
				}
			} else {
				final ErrorResponseBean errorBean = new ErrorResponseBean(
						this.fI18n.getText("jemh.auditing.inbound.missing.auditevent", action, "" + auditEventId), handleMissingAuditItem(action));
				response = Response.status(Status.OK).entity(errorBean).build();
			}
		} catch (Exception e) {
			// Any exception, including one from the lookups, becomes an ErrorResponseBean titled
			// with the exception class name, still with status 200.
			LOG.error(e.getLocalizedMessage(), e);
			final Map<String, String[]> errorMessages = new HashMap<String, String[]>();
			errorMessages.put("N/A",
					new String[] { "Unable to specify exception " + e.getLocalizedMessage() + " . Refer to logs for details" });
			final ErrorResponseBean errorBean = new ErrorResponseBean(e.getClass().getName(), errorMessages);
			response = Response.status(Status.OK).entity(errorBean).build();
		}

		return response;
	}

	/**
	 * Downloads the current user's support zip. The file name is the user's key passed through
	 * filterForFileName, plus .zip, inside the support home directory. When the file is absent, or
	 * any step throws, the body is a JSON object with a message property explaining why, and the
	 * status is 200 rather than 404 or 500.
	 */
	@GET
	@Path("/supportzip")
	@Produces({ MediaType.APPLICATION_OCTET_STREAM })
	@RequiresXsrfCheck
	public Response getJemhSupportZip() {
		if (!isAuthorized()) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		final JSONObject jsonResponse = new JSONObject();
		Response response;
		try {
			final ApplicationUser currentUser = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
			final String fileName = fSupportZipManager.filterForFileName(currentUser.getKey());
			final File supportZip = new File(fDataService.getSupportHome(), fileName + ".zip");
			if (supportZip.exists()) {
				// The file name in Content-Disposition is quoted, so a name containing spaces is
				// kept whole.
				response = Response.ok(supportZip, MediaType.APPLICATION_OCTET_STREAM)
						.header("Content-Disposition", "attachment; filename=\"" + supportZip.getName() + "\"").build();
			} else {
				jsonResponse.put(MESSAGE, "File [" + supportZip.getName() + "] not found");
				response = Response.status(Status.OK).entity(jsonResponse.toString()).build();
			}
		} catch (Exception e) {
			// Filling the JSON can itself throw JSONException; that is only logged, and the
			// response then carries whatever the object holds at that point, possibly an empty
			// object.
			try {
				jsonResponse.put(MESSAGE, "Error during JEMH support zip download: " + e.getLocalizedMessage());
			} catch (JSONException e1) {
				LOG.error("unable to add json mnsg about zip generation failure", e1);
			}
			response = Response.status(Status.OK).entity(jsonResponse.toString()).build();
		}
		return response;
	}

	/**
	 * Unlike most endpoints here, deletion also requires isTokenValid to accept the atl_token. An
	 * unknown id gives 404, and an IOException from fAos.delete gives 500 with the exception
	 * snippet as body.
	 */
	@DELETE
	@Path("delete")
	@Produces({ MediaType.APPLICATION_JSON })
	@RequiresXsrfCheck
	public Response delete(@QueryParam("id") final int eventId, @QueryParam("atl_token") final String atlToken) {
		Response response;
		if (!isAuthorized() || !isTokenValid(atlToken)) {
			response = Response.status(Status.UNAUTHORIZED).build();
		} else {
			final JEMHAuditEventEntity event = fAos.getAuditEventById(eventId);
			if (event != null) {
				try {
					fAos.delete(event);
					response = Response.ok().build();
				} catch (IOException e) {
					response = Response.serverError().entity(EMHStringUtils.getExceptionSnippet(e)).build();
				}
			} else {
				response = Response.status(Status.NOT_FOUND).build();
			}
		}
		return response;
	}

	/**
	 * Copies the stored mail of an event into a new test case email. It stamps the event's profile
	 * id, the current time and the current user's key on it, saves it and returns its id. A
	 * missing event or mail file gives the usual error bean with status 200.
	 */
	@RequiresXsrfCheck
	@POST
	@Path("testcase")
	public Response createTestCase(@QueryParam("id") final int eventId) {
		if (!isAuthorized()) {
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		}
		final String action = "Create Test case";
		try {
			final JEMHAuditEventEntity event = fAos.getAuditEventById(eventId);
			if (event != null) {
				final File auditFile = fDataService.getAuditFile(fAos.getAuditEventById(eventId));
				if (auditFile.exists()) {
					final byte[] content = fDataService.getAuditMailContent(event);
					// The description is the translated imported-from-history text followed by "
					// ID " and the event id; for event 42 it ends in "ID 42".
					JEMHTestCaseEmailEntity createdTestcase = fAos.addTestCaseEmail(content, fI18n.getText("jemh.testcases.operation.importedFromHistory") + " ID " + event.getID());
					// These fields are set after addTestCaseEmail returns, and the save() call
					// that follows is what stores them with the new entity.
					createdTestcase.setProfileId(event.getProfileId());
					createdTestcase.setCreated(Timestamp.from(Instant.now()));
					createdTestcase.setCreatedBy(getLoggedInUser().getKey());
					createdTestcase.save();
					// The body holds only the id of the new test case, which the client can use to
					// open it.
					return Response.ok(createdTestcase.getID()).build();
				} else {
					final ErrorResponseBean errorBean = new ErrorResponseBean(
							this.fI18n.getText("jemh.auditing.inbound.missing.email.title", action), handleMissingEmail());
					return Response.status(Status.OK).entity(errorBean).build();
				}
			} else {
				final ErrorResponseBean errorBean = new ErrorResponseBean(
						this.fI18n.getText("jemh.auditing.inbound.missing.auditevent", action, ""+eventId), handleMissingAuditItem(action));
				return Response.status(Status.OK).entity(errorBean).build();
			}
		} catch (final IOException e) {
			// An IOException from the file lookup or the content read is returned as a FormResult
			// error message, not an ErrorResponseBean, with status 200.
			final FormResult result = new FormResult();
			result.addMessage(new FormMessage(FormMessageType.ERROR, "Exception during test case create: " + e.getLocalizedMessage()));
			return Response.status(Status.OK).entity(result).build();
		}
	}
	
	/**
	 * Renders the event through the report manager's template and returns the HTML; a null render
	 * result gives 404. Exceptions are not caught here and propagate to the REST framework.
	 */
	@GET
	@RequiresXsrfCheck
	@Path("/htmlreport")
	@Produces({ MediaType.TEXT_HTML })
	public Response doGenerateHtmlReport(@QueryParam("id") final int auditEventId) throws Exception {
		if (!isAuthorized()) {
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		}
		final JEMHAuditEventEntity entity = fAos.getAuditEventById(auditEventId);
		final String renderedHtml = fReportManager.renderTemplate(entity);
		Response response;
		if (renderedHtml != null) {
			response = Response.ok(renderedHtml).build();
		} else {
			response = Response.status(Status.NOT_FOUND).build();
		}
		return response;
	}

	/**
	 * Removes the audit events through fAos.deleteAllAuditEvents() once both the authorization
	 * check and the atl_token check pass; success is an empty 200.
	 */
	@RequiresXsrfCheck
	@DELETE
	@Path("/")
	public Response deleteAllAuditEvents(@QueryParam("atl_token") final String atlToken) {
		Response response = null;
		if (!isAuthorized() || !isTokenValid(atlToken)) {
			response = Response.noContent().status(Status.UNAUTHORIZED).build();
		} else {
			fAos.deleteAllAuditEvents();
			response = Response.ok().build();
		}
		return response;
	}

	/**
	 * This returns a check on the presence of both the processed email and the processing report of an audit event,
	 * but it does not export.
	 * 
	 * @param eventId
	 *            The audit event id.
	 * @return A response with some extra data to indicate availability
	 */
	@GET
	@RequiresXsrfCheck
	@Path("/check/auditevent")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response checkAuditEvent(@QueryParam("id") final int eventId, @QueryParam("action") final String action) {

		if (!isAuthorized()) {
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		}
		Response response;

		try {
			final JEMHAuditEventEntity event = fAos.getAuditEventById(eventId);
			if (event != null) {
				// Both flags start false and are set independently, so handleExportFailure can
				// tell which part is missing. For example, a report that is present with an absent
				// file gives emailPresent=false and reportPresent=true, and only the email section
				// is built.
				boolean email = false;
				boolean report = false;
				if (event.getReport() != null) {
					report = true;
				}

				// The event is fetched a second time for the file lookup; the same id is used, so
				// the same stored file is checked.
				final File auditFile = fDataService.getAuditFile(fAos.getAuditEventById(eventId));
				if (auditFile.exists()) {
					email = true;
				}
				if (email && report) {
					response = Response.ok().build();

				} else {
					// The action query parameter is passed on so the explanation names the
					// operation the UI was about to run.
					final ErrorResponseBean resultBean = new ErrorResponseBean(
							this.fI18n.getText("jemh.auditing.inbound.export.failure.title"), 
							handleExportFailure(email, report, fJiraStaticAccessor.getDatabaseType(), action)); 
					
					response = Response.status(Status.OK).entity(resultBean).build();

				}
			} else {
				final ErrorResponseBean resultBean = new ErrorResponseBean(
						this.fI18n.getText("jemh.auditing.inbound.missing.auditevent", action, ""+eventId), handleMissingAuditItem(action));
				response = Response.status(Status.OK).entity(resultBean).build();
			}

		} catch (Exception e) {
			// Any exception becomes an ErrorResponseBean titled with the exception class and
			// carrying its message under N/A, with status 200.
			Map<String, String[]> errorMessages = new HashMap<String, String[]>();
			errorMessages.put("N/A", new String[] { e.getLocalizedMessage() });
			final ErrorResponseBean resultBean = new ErrorResponseBean(
					e.getClass().getName(),
					errorMessages);
			response = Response.status(Status.OK).entity(resultBean).build();
		}
		return response;
	}	
	
	/**
	 * This returns a check on the ability for export of the original JEMH processed email, but it does not export.
	 * 
	 * @param eventId
	 *            The audit event id.
	 * @return A response with some extra data to indicate availability
	 */
	@GET
	@RequiresXsrfCheck
	@Path("/check/email")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response checkEmail(@QueryParam("id") final int eventId, @QueryParam("action") final String action) {

		if (!isAuthorized()) {
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		}
		Response response;

		try {
			final JEMHAuditEventEntity event = fAos.getAuditEventById(eventId);
			if (event != null) {
				// Only the existence of the processed audit file is checked; the mail content is
				// not read.
				final File auditFile = fDataService.getAuditFile(fAos.getAuditEventById(eventId));
				if (auditFile.exists()) {
					response = Response.ok().build();
				} else {
					final ErrorResponseBean resultBean = new ErrorResponseBean(
							this.fI18n.getText("jemh.auditing.inbound.missing.email.title", action), handleMissingEmail());
					response = Response.status(Status.OK).entity(resultBean).build();
				}
			} else {
				final ErrorResponseBean resultBean = new ErrorResponseBean(
						this.fI18n.getText("jemh.auditing.inbound.missing.auditevent", action, ""+eventId), handleMissingAuditItem(action));
				response = Response.status(Status.OK).entity(resultBean).build();
			}
		} catch (Exception e) {
			// Exceptions are reported the same way as in checkAuditEvent: class name as title,
			// message under N/A, status 200.
			Map<String, String[]> errorMessages = new HashMap<String, String[]>();
			errorMessages.put("N/A", new String[] { e.getLocalizedMessage() });
			final ErrorResponseBean resultBean = new ErrorResponseBean(
					e.getClass().getName(),
					errorMessages);
			response = Response.status(Status.OK).entity(resultBean).build();
		}
		return response;
	}
	
	/**
	 * This returns a check on the ability for for JEMH processing report for an audit email.
	 * 
	 * @param eventId
	 *            The audit event id.
	 * @return A response with some extra data to indicate availability
	 */
	@GET
	@RequiresXsrfCheck
	@Path("/check/report")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response checkReport(@QueryParam("id") final int eventId, @QueryParam("action") final String action) {

		if (!isAuthorized()) {
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		}
		Response response;
		try {
			final JEMHAuditEventEntity event = fAos.getAuditEventById(eventId);
			if (event != null) {
				// Only the presence of report text on the entity is checked; the database type
				// matters only for the explanation built when it is missing.
				if (event.getReport() != null) {
					response = Response.ok().build();
				} else {
					final ErrorResponseBean resultBean = new ErrorResponseBean(
							this.fI18n.getText("jemh.auditing.inbound.report.missing.title", action), 
							handleMissingReport(action, fJiraStaticAccessor.getDatabaseType()));
					response = Response.status(Status.OK).entity(resultBean).build();
				}
			} else {
				final ErrorResponseBean resultBean = new ErrorResponseBean(
						this.fI18n.getText("jemh.auditing.inbound.missing.auditevent", action, ""+eventId), handleMissingAuditItem(action));
				response = Response.status(Status.OK).entity(resultBean).build();
			}
		} catch (Exception e) {
			Map<String, String[]> errorMessages = new HashMap<String, String[]>();
			errorMessages.put("N/A", new String[] { e.getLocalizedMessage() }); 
			final ErrorResponseBean resultBean = new ErrorResponseBean(e.getClass().getName(), errorMessages);
			response = Response.status(Status.OK).entity(resultBean).build();
		}
		return response;
	}	
	
	/**
	 * Handle the export failure by providing information for helping to debug and resolve this
	 * 
	 * @param emailPresent if there is a processed email present for export
	 * @param reportPresent if there is a report present for export
	 * @param dbType the db type
	 * @param action the action paramater which originally initiated the call
	 * @return a map full of information for the UI
	 */
	private Map<String, String[]> handleExportFailure(boolean emailPresent, boolean reportPresent, DatabaseType dbType, String action) {
		// A LinkedHashMap keeps insertion order, so the general N/A description comes first,
		// followed by each section heading and then that section's detail entries.
		LinkedHashMap<String, String[]> errorMessages = new LinkedHashMap<String, String[]>();
		errorMessages.put("N/A", new String[] { fI18n.getText("jemh.auditing.inbound.export.failure.description",
				"<a class=\"aui-button aui-button-link\" href=\"https://vendor-docs.example/wiki/spaces/JEMH/pages/2850849/Enabling+JEMH+logging\">" + fI18n.getText("jemh.auditing.inbound.export.failure.logging") + "</a>") });
		if (!emailPresent) {
			// A heading entry carries null instead of detail lines, which sets it apart from the
			// entries below it.
			errorMessages.put(fI18n.getText("jemh.auditing.inbound.export.failure.title.missingEmail"), null);
			errorMessages.put(fI18n.getText("jemh.auditing.inbound.export.failure.exception.folderClosedException"),
					new String[] { "IMAP batch sizes too low: <a class=\"aui-button aui-button-link\" href=\"https://vendor-docs.example/wiki/spaces/JEMH/pages/57606174/Download+performance+of+POP+vs+IMAP\">Vendor KB</a>",
							"Atlassian background info:<a class=\"aui-button aui-button-link\" href=\"https://confluence.atlassian.com/jirakb/imap-mail-fails-with-folderclosedexception-in-logs-in-jira-server-385319403.html\">KB</a>" });
			errorMessages.put(fI18n.getText("jemh.auditing.inbound.export.failure.exception.messageRemovedException"), new String[] { "Atlassian background info:<a class=\"aui-button aui-button-link\" href=\"https://confluence.atlassian.com/jirakb/jira-stops-processing-incoming-mail-with-messageremovedexception-errors-in-logs-696386015.html\">KB</a>" });
			errorMessages.put(fI18n.getText("jemh.auditing.inbound.export.failure.exception.ioexception"), new String[] { fI18n.getText("jemh.auditing.inbound.export.failure.other.filePath"), fI18n.getText("jemh.auditing.inbound.export.failure.other.deleted") });
		}
		if (!reportPresent) {
			errorMessages.put(fI18n.getText("jemh.auditing.inbound.export.failure.report.missing.title"), null);
			// For the MYSQL database type the report section uses the unsupported-characters
			// texts; any other type gets the generic unknown-cause text, filled with the logging
			// link, the action and the support link.
			if (dbType.equals(DatabaseType.MYSQL)) {
				errorMessages.put(fI18n.getText("jemh.auditing.inbound.report.missing.unsupported.characters"), new String[] {
						fI18n.getText("jemh.auditing.inbound.report.missing.unsupported.characters.detail", "<a class=\"aui-button aui-button-link\" href=\"https://vendor-docs.example/wiki/spaces/KB/pages/314867719/MYSQL+exception+-+Caused+by+java.sql.SQLException+Incorrect+string+value\">Vendor KB</a>"), "Atlassian background info:<a class=\"aui-button aui-button-link\" href=\"https://confluence.atlassian.com/jirakb/jira-does-not-work-with-emoji-4-byte-characters-429919955.html\">KB</a>" });
			} else {
				errorMessages.put(fI18n.getText("jemh.auditing.inbound.report.missing.unkown"), new String[] { fI18n.getText("jemh.auditing.inbound.report.missing.unkown.detail", "<a class=\"aui-button aui-button-link\" href=\"https://vendor-docs.example/wiki/spaces/JEMH/pages/2850849/Enabling+JEMH+logging\">" + fI18n.getText("jemh.auditing.inbound.export.failure.logging") + "</a>", action, "<a class=\"aui-button aui-button-link\" href=\"https://vendor-docs.example/servicedesk/customer/portal/1\">" + fI18n.getText("jemh.auditing.inbound.report.missing.support") + "</a>") });
			}
		}
		return errorMessages;
	}
	
	/**
	 * Specific handler to an issue with the the email not being found.
	 * @return a map full of informatio
	 */
	private Map<String, String[]> handleMissingEmail() {
		// Holds the same detail entries as the email section of handleExportFailure, but they
		// follow an email-specific description under N/A and there is no null heading entry.
		LinkedHashMap<String, String[]> errorMessages = new LinkedHashMap<String, String[]>();
		errorMessages.put("N/A", new String[] { fI18n.getText("jemh.auditing.inbound.email.missing.description",
				"<a class=\"aui-button aui-button-link\" href=\"https://vendor-docs.example/wiki/spaces/JEMH/pages/2850849/Enabling+JEMH+logging\">" + fI18n.getText("jemh.auditing.inbound.export.failure.logging") + "</a>") });
		errorMessages.put(fI18n.getText("jemh.auditing.inbound.export.failure.exception.folderClosedException"),
				new String[] { "IMAP batch sizes too low: <a class=\"aui-button aui-button-link\" href=\"https://vendor-docs.example/wiki/spaces/JEMH/pages/57606174/Download+performance+of+POP+vs+IMAP\">Vendor KB</a>",
						"Atlassian background info: <a class=\"aui-button aui-button-link\" href=\"https://confluence.atlassian.com/jirakb/imap-mail-fails-with-folderclosedexception-in-logs-in-jira-server-385319403.html\">KB</a>" });
		errorMessages.put(fI18n.getText("jemh.auditing.inbound.export.failure.exception.messageRemovedException"), new String[] { "Atlassian background info: <a class=\"aui-button aui-button-link\" href=\"https://confluence.atlassian.com/jirakb/jira-stops-processing-incoming-mail-with-messageremovedexception-errors-in-logs-696386015.html\">KB</a>" });
		errorMessages.put(fI18n.getText("jemh.auditing.inbound.export.failure.exception.ioexception"), new String[] { fI18n.getText("jemh.auditing.inbound.export.failure.other.filePath"), fI18n.getText("jemh.auditing.inbound.export.failure.other.deleted") });
		return errorMessages;
	}
	
	/** 
	 * Specific handler to missing results related to the report.
	 * @return a map full of information
	 */
	private Map<String, String[]> handleMissingReport(String action, DatabaseType dbType) {
		// Unlike handleExportFailure, the N/A description is added only for MYSQL; other database
		// types get just the generic unknown-cause entry, which names the action.
		Map<String, String[]> errorMessages = new LinkedHashMap<String, String[]>();
		if (dbType.equals(DatabaseType.MYSQL)) {
			errorMessages.put("N/A", new String[] { fI18n.getText("jemh.auditing.inbound.report.missing.description",
					"<a class=\"aui-button aui-button-link\" href=\"https://vendor-docs.example/wiki/spaces/JEMH/pages/2850849/Enabling+JEMH+logging\">" + fI18n.getText("jemh.auditing.inbound.export.failure.logging") + "</a>") });
			errorMessages.put(fI18n.getText("jemh.auditing.inbound.report.missing.unsupported.characters"), new String[] {
					fI18n.getText("jemh.auditing.inbound.report.missing.unsupported.characters.detail", "<a class=\"aui-button aui-button-link\" href=\"https://vendor-docs.example/wiki/spaces/KB/pages/314867719/MYSQL+exception+-+Caused+by+java.sql.SQLException+Incorrect+string+value\">Vendor KB</a>"), "Atlassian background info: <a class=\"aui-button aui-button-link\" href=\"https://confluence.atlassian.com/jirakb/jira-does-not-work-with-emoji-4-byte-characters-429919955.html\">KB</a>" });
		} else {
			errorMessages.put(fI18n.getText("jemh.auditing.inbound.report.missing.unkown"), new String[] { 
					fI18n.getText("jemh.auditing.inbound.report.missing.unkown.detail", "<a class=\"aui-button aui-button-link\" href=\"https://vendor-docs.example/wiki/spaces/JEMH/pages/2850849/Enabling+JEMH+logging\">" + fI18n.getText("jemh.auditing.inbound.export.failure.logging") + "</a>", action, "<a class=\"aui-button aui-button-link\" href=\"https://vendor-docs.example/servicedesk/customer/portal/1\">" + fI18n.getText("jemh.auditing.inbound.report.missing.support") + "</a>") });
		}
		return errorMessages;
	}
	
	/**
	 * Specific error handler for missing audit items.
	 * @return a map full of information
	 */
	private Map<String, String[]> handleMissingAuditItem(String action) {
		// A single entry whose translated detail text takes the logging link, the action and the
		// support link as its three arguments; the action comes from the calling endpoint.
		Map<String, String[]> errorMessages = new LinkedHashMap<String, String[]>();
		errorMessages.put(fI18n.getText("jemh.auditing.inbound.report.missing.unkown"), new String[] { 
				fI18n.getText("jemh.auditing.inbound.missing.auditevent.details", "<a class=\"aui-button aui-button-link\" href=\"https://vendor-docs.example/wiki/spaces/JEMH/pages/2850849/Enabling+JEMH+logging\">" + fI18n.getText("jemh.auditing.inbound.export.failure.logging") + "</a>", action, "<a class=\"aui-button aui-button-link\" href=\"https://vendor-docs.example/servicedesk/customer/portal/1\">" + fI18n.getText("jemh.auditing.inbound.report.missing.support") + "</a>") });
		return errorMessages;
	}

}
