/*
 * Handles a form POST that sends a test notification from the workflow UI, either as an ad hoc
 * message or through a named transport provider. runTest first passes the support check and the
 * inherited authorization check. It then folds the form fields into a context map, taking subject
 * and content either from the override fields or from a cached template set. For a transport key
 * other than "default-email" with an issue, it renders subject and body itself and queues a
 * transport item to send at once; otherwise it hands the context to the ad hoc message manager.
 * Afterwards it can add the content as an issue comment, and private helpers turn attachments and
 * field-id lists into strings for the context.
 */
package com.rentavan.jira.emh.rest.ui.workflow;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.IssueService.IssueResult;
import com.atlassian.jira.bc.issue.IssueService.UpdateValidationResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.extension.transport.DefaultTransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider.TransportContentType;
import com.rentavan.jira.emh.api.integration.beans.PostFunctionConfigBean.ATTACHMENT_SELECTION_METHOD;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.postfunction.SendMessageByJEMHPostFunctionFactory;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.adhoc.AdHocCommentBuilder;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHTransportQueueManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.NoRecipientsException;
import com.rentavan.jira.emh.service.UnhandledException;
import com.rentavan.jira.emh.service.msg.IJEMHAdhocMessageManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/api/workflow/notification")
@Produces(MediaType.APPLICATION_JSON)
public class Notification extends AbstractJEMHResource {
	private static final Logger LOG = Logger.getLogger(Notification.class);

	private final JEMHSupport fEmhSupport;
	private final IJEMHAdhocMessageManager fAdHocMailMgr;
	private final AttachmentManager fAttachmentManager;
	private final AdHocCommentBuilder fAdHocCommentBuilder;

	private final CustomFieldManager fCustomFieldManager;
	private final JiraAuthenticationContext fJac;
	private final IssueService fIssueService;
	private final IJEMHTemplateManager fTemplateManager;
	/**
	 * Receives the transport-provider items that runTest builds on its non-default transport path.
	 */
	private IJEMHTransportQueueManager fTransportQueue;

	public Notification(IJEMHActiveObjectService activeObjectService, JEMHDataService dataService,
			@ComponentImport PluginLicenseManager plm, JiraDataAccessor jiraDataAccessor,
			IJEMHAdhocMessageManager adHocMailMgr, AdHocCommentBuilder acb, IJEMHTemplateManager templateManager,
			IJEMHTransportQueueManager transportQueue, IJEMHVelocityManager velocityManager) {

		// The base class gets its authentication and permission services from ComponentAccessor,
		// not from injection, and the same authentication context is kept again in fJac.
		super(activeObjectService, dataService, jiraDataAccessor, ComponentAccessor.getJiraAuthenticationContext(),
				ComponentAccessor.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(), plm,
				velocityManager);
		// Built here from the injected services; runTest asks it whether support is enabled before
		// it does anything else.
		fEmhSupport = new JEMHSupport(activeObjectService, dataService, jiraDataAccessor, plm, velocityManager);
		fAdHocMailMgr = adHocMailMgr;
		fAttachmentManager = ComponentAccessor.getAttachmentManager();
		fAdHocCommentBuilder = acb;
		fCustomFieldManager = ComponentAccessor.getCustomFieldManager();
		fJac = ComponentAccessor.getJiraAuthenticationContext();
		fIssueService = ComponentAccessor.getIssueService();
		fTemplateManager = templateManager;
		fTransportQueue = transportQueue;
	}

	@POST
	@RequiresXsrfCheck
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/test")
	public Response runTest(@Context HttpServletRequest req, @FormParam("transportKey") String transportKey,
			@FormParam("transportConfigId") int transportConfigId, @FormParam("issueKey") String issueKey,
			@FormParam("contentType") String contentTypeStr, @FormParam("adHocTemplate") String adHocTemplate,
			@FormParam("subjectOverride") String subjectOverride, @FormParam("contentOverride") String contentOverride,
			@FormParam("customContentMarkup") String customContentMarkup,
			@FormParam("customStyleId") String customStyleId, @FormParam("tolist") String toList,
			@FormParam("cclist") String ccList, @FormParam("bccist") String bccList,
			@FormParam("tolistcf") List<String> toListCf, @FormParam("cclistcf") List<String> ccListCf,
			@FormParam("bcclistcf") List<String> bccListCf,
			@FormParam("toListEntities") List<String> toListEntities,
			@FormParam("ccListEntities") List<String> ccListEntities,
			@FormParam("bccListEntities") List<String> bccListEntities, @FormParam("recipients") String recipients,
			@FormParam("senderAddress") String senderAddress,
			@FormParam("senderPersonal") String senderPersonal,
			@FormParam("transitionAttachmentsCf") String transitionAttachmentsCf,
			@FormParam("attachmentSelectionMethod") String attachmentSelectionMethod,
			@FormParam("recentAttachmentWindow") String recentAttachmentWindow,
			@FormParam("addContentAsComment") String addContentAsComment,
			@FormParam("adhocAutocommentTemplate") int adhocAutocommentTemplate,
			@FormParam("commentSecurityRole") String commentSecurityRole,
			@FormParam("sendCommentEvent") String sendCommentEvent,
			@FormParam("mailHeaderScript") String mailHeaderScript) {

		// Any exception from the support check is treated as support being disabled: both give 406
		// Not Acceptable with no body.
		try {
			if (!fEmhSupport.isSupportEnabled())
				return Response.status(Response.Status.NOT_ACCEPTABLE).build();
		} catch (Exception e1) {
			return Response.status(Response.Status.NOT_ACCEPTABLE).build();
		}

		Response r = null;
		if (!isAuthorized()) {
			r = Response.status(Response.Status.UNAUTHORIZED).build();
		} else {

			// transientVars carries only the issue object, and context carries every other
			// setting; the ad hoc path passes both maps on.
			Map<String, Object> transientVars = new HashMap<String, Object>();
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("adHocNotificationType", IJEMHDataTypes.AdHocNotificationType.POST_FUNCTION.name());

			// valueOf needs the exact constant name, such as "text" or "html"; any other value
			// throws.
			TransportContentType contentType = TransportContentType.valueOf(contentTypeStr);
			Integer templateSetId = Integer.valueOf(adHocTemplate);
			// A template set id of 0 means no template, so subject and content come from the
			// override fields; any other id loads that set, which must exist.
			if (templateSetId.intValue() == 0) {
				if (subjectOverride != null && subjectOverride.trim().length() > 0) {
					// Line breaks in the subject become single spaces, so "Status\r\nupdate "
					// becomes "Status update".
					context.put("subjectOverride", subjectOverride.replaceAll("\r\n|\r|\n", " ").trim());
				}
				if (contentOverride != null && contentOverride.trim().length() > 0) {
					context.put("contentOverride", contentOverride.trim());
				}

			} else {
				// get the template and ignore content override

				JEMHTemplateSetEntity ts = fTemplateManager.getCachedTemplateSetById(templateSetId);
				if (ts == null) {
					String msg = "The Adhoc templateset referred is missing: " + templateSetId;
					LOG.error(msg);
					return Response.serverError().status(Response.Status.NOT_ACCEPTABLE).entity(msg).build();
				}
				if (ts.getSubject() != null) {
					context.put("subjectOverride", ts.getSubject().replaceAll("\r\n|\r|\n", " ").trim());
				}
				// With a template set, the content override is the set's text or HTML part,
				// whichever matches contentType. A missing or empty part gives 500, and any other
				// content type gives 406.
				if (contentType == TransportContentType.text) {
					String text = ts.getText();
					if (text == null || text.isEmpty()) {

						return Response.serverError()
								.entity("No content in template for content type: " + contentType.name()).build();
					}
					context.put("contentOverride", text.trim());

				} else if (contentType == TransportContentType.html) {
					String html = ts.getHtml();
					if (html == null || html.isEmpty()) {

						return Response.serverError()
								.entity("No content in template for content type: " + contentType.name()).build();
					}
					context.put("contentOverride", html.trim());

				} else {
					LOG.error("Unexpected contentType: " + contentTypeStr);
					return Response.status(Response.Status.NOT_ACCEPTABLE).build();
				}
			}

			if (recipients != null && recipients.trim().length() > 0) {
				context.put("recipients", recipients.trim());
			}

			Issue issueObj = null;
			// The lookup ignores case, so "abc-1" finds ABC-1; the issue goes into transientVars
			// under "issue".
			if (issueKey != null && issueKey.length() > 0) {
				issueObj = ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase(issueKey);
				transientVars.put("issue", issueObj);
			}

			if (toList != null && toList.trim().length() > 0) {
				context.put("tolist", toList.trim());
			}
			if (ccList != null && ccList.trim().length() > 0) {
				context.put("cclist", ccList.trim());
			}
			if (bccList != null && bccList.trim().length() > 0) {
				context.put("bcclist", bccList.trim());
			}
			// Custom-field and entity recipient lists are added only when an issue was resolved.
			// Each list becomes a comma-separated string.
			if (issueObj != null) {
				if (toListCf != null && !toListCf.isEmpty()) {
					context.put("tolistcf", toCfIdCsv(toListCf));
				}
				if (ccListCf != null && !ccListCf.isEmpty()) {
					context.put("cclistcf", toCfIdCsv(ccListCf));
				}
				if (bccListCf != null && !bccListCf.isEmpty()) {
					context.put("bcclistcf", toCfIdCsv(bccListCf));
				}
				if (toListEntities != null && !toListEntities.isEmpty()) {
					context.put("toListEntities", toCfIdCsv(toListEntities));
				}
				if (ccListEntities != null && !ccListEntities.isEmpty()) {
					context.put("ccListEntities", toCfIdCsv(ccListEntities));
				}
				if (bccListEntities != null && !bccListEntities.isEmpty()) {
					context.put("bccListEntities", toCfIdCsv(bccListEntities));
				}
			}

			if (contentType != null) {
				context.put("contentType", contentType);
			}

			// Markup defaults to "velocity" when the field is absent; customStyleId is stored even
			// when null.
			if (customContentMarkup == null) {
				context.put("customContentMarkup", "velocity");
			} else {
				context.put("customContentMarkup", customContentMarkup);
			}

			context.put("customStyleId", customStyleId);

			if (transportKey != null && !transportKey.isEmpty()) {
				context.put("transportKey", transportKey.trim());
			}

			if (senderAddress != null && !senderAddress.isEmpty()) {
				context.put("senderAddress", senderAddress.trim());
			}

			if (senderPersonal != null && !senderPersonal.isEmpty()) {
				context.put("senderPersonal", senderPersonal.trim());
			}

			List<String> issueAttachments = null;
			ATTACHMENT_SELECTION_METHOD selectMethod = ATTACHMENT_SELECTION_METHOD.valueOf(attachmentSelectionMethod);
			// Stored trimmed here; the recent-attachments branch below reads it back from the
			// context.
			if (recentAttachmentWindow != null) {
				context.put("recentAttachmentWindow", recentAttachmentWindow.trim());
			}

			// Attachments are gathered only when the selection method is not none and an issue was
			// resolved.
			if (selectMethod != ATTACHMENT_SELECTION_METHOD.none && issueObj != null) {

				if (selectMethod == ATTACHMENT_SELECTION_METHOD.transition) {
					issueAttachments = getTransitionAttachments(issueObj, transitionAttachmentsCf);
				} else if (selectMethod == ATTACHMENT_SELECTION_METHOD.recent) {
					String limit = (String) context.get("recentAttachmentWindow");
					// The window is read as milliseconds, and an empty value falls back to the
					// factory default; "60000", for example, selects attachments created in the
					// last minute.
					issueAttachments = getRecentIssueAttachments(issueObj, limit == null || limit.isEmpty()
							? SendMessageByJEMHPostFunctionFactory.DEFAULT_RECENT_ATTACHMENTS_WINDOW_VALUE : Integer.parseInt(limit));
				} else if (selectMethod == ATTACHMENT_SELECTION_METHOD.all) {
					issueAttachments = getAllIssueAttachments(issueObj);
				}

			}
			// An empty or null selection leaves "issueAttachments" out of the context entirely.
			if (issueAttachments != null && !issueAttachments.isEmpty()) {
				context.put("issueAttachments", issueAttachments);
			}

			// addContentAsComment
			boolean isAddContentAsComment = false;
			// Both flags accept "true" or "on" in any case; "on" is what an HTML checkbox posts
			// when it is ticked.
			if (addContentAsComment != null && !addContentAsComment.isEmpty()) {
				isAddContentAsComment = addContentAsComment.equalsIgnoreCase("true")
						|| addContentAsComment.equalsIgnoreCase("on");
			}
			boolean isSendCommentEvent = false;
			if (sendCommentEvent != null && sendCommentEvent.trim().length() > 0) {
				isSendCommentEvent = sendCommentEvent.equalsIgnoreCase("true")
						|| sendCommentEvent.equalsIgnoreCase("on");
			}

			context.put("transportConfigId", transportConfigId);
			context.put("adHocTemplate", templateSetId);

			if (mailHeaderScript != null && mailHeaderScript.trim().length() > 0) {
				context.put("mailHeaderScript", mailHeaderScript);
			}

			try {
				// A null transportKey takes the ad hoc path, the same as "default-email". Every
				// other key goes to a transport provider and needs a resolved issue.
				if (transportKey != null && !transportKey.equals("default-email")) {
					if (issueObj != null) {
						// create an EMH-native transport message,
						// so let's figure out the subject and body

						TransportContentType type = TransportContentType.valueOf(contentTypeStr);
						String subjectTemplateText = null;
						String bodyTemplateText = null;
						// On the transport path a non-blank contentOverride form field wins even
						// when a template set was chosen, and the subject override is used only
						// together with it.
						if (contentOverride != null && contentOverride.trim().length() > 0) {
							if (subjectOverride != null && subjectOverride.trim().length() > 0) {
								subjectTemplateText = subjectOverride;
							}
							bodyTemplateText = contentOverride;

						} else if (templateSetId > 0) {
							// This branch uses the uncached getTemplateSetById, while the
							// context-building step above used the cached lookup.
							JEMHTemplateSetEntity ts = fTemplateManager.getTemplateSetById(templateSetId);
							if (ts == null) {
								String msg = "The Adhoc templateset referred is missing: " + templateSetId;
								LOG.error(msg);
								return Response.serverError().status(Response.Status.NOT_ACCEPTABLE).entity(msg).build();
							}

							subjectTemplateText = ts.getSubject();
							// Only html selects the HTML part; every other type uses the text
							// part.
							if (TransportContentType.html == type) {

								bodyTemplateText = ts.getHtml();

							} else {

								bodyTemplateText = ts.getText();
							}
						}

						// The subject is always rendered as text, whatever type the body uses.
						String subject = fAdHocMailMgr.createTransportMessage(subjectTemplateText,
								TransportContentType.text.name(), issueObj);

						String content = fAdHocMailMgr.createTransportMessage(bodyTemplateText, type.name(), issueObj);
						// The item carries no issue event (-1), no notification scheme (-1) and no
						// recipient user keys. It is flagged to send immediately.
						int issueEventId = -1;
						long projectId = issueObj.getProjectId();
						long notificationSchemeId = -1;
						String[] recipientUserKeys = null;
						boolean sendImmediately = true;

						fTransportQueue.addItem(new DefaultTransportNotificationItem(subject, content, type,
								transportKey, transportConfigId, notificationSchemeId, issueEventId, issueKey, projectId,
								recipientUserKeys, sendImmediately));

					} else {
						// With no issue only an error is logged; control still reaches the 200 OK
						// response below.
						LOG.error("cannot send Transport notification, no issue in context");
					}
				} else {
					fAdHocMailMgr.sendAdHocMessage(templateSetId, transientVars, context);
				}

				// The comment is written only after the send step returns without one of the
				// caught exceptions, and it needs both an issue and the flag.
				if (issueObj != null && isAddContentAsComment) {
					fAdHocCommentBuilder.buildComment(issueObj, context, adhocAutocommentTemplate, commentSecurityRole,
							isSendCommentEvent);
				}

				r = Response.status(Response.Status.OK).build();
			} catch (NoRecipientsException e) {
				r = Response.serverError().status(Response.Status.NOT_ACCEPTABLE)
						.entity("No recipients found, unable to send.  Check custom fields and issue entities selected.")
						.build();
			} catch (UnhandledException e) {
				r = Response.serverError().status(Response.Status.NOT_ACCEPTABLE)
						.entity("Unhandled error: " + e.getLocalizedMessage()).build();
			}
		}

		return r;
	}

	/**
	 * Returns the attachment ids held in the given custom field, then clears that field on the
	 * issue. A null field id, or an id with no custom field, returns null and changes nothing. The
	 * field id must parse as a long. The update runs as the logged-in user without dispatching an
	 * event. A failed clear is only logged at debug level, and the ids already read are still
	 * returned.
	 */
	private List<String> getTransitionAttachments(Issue issueObj, String transitionAttachmentsCf) {
		List<String> ret = null;
		if (transitionAttachmentsCf != null) {
			CustomField cf = fCustomFieldManager.getCustomFieldObject(Long.valueOf(transitionAttachmentsCf));
			if (cf != null) {
				ret = (List<String>) cf.getValue(issueObj);

				// then clear the field value

				ApplicationUser changeUser = fJac.getLoggedInUser();
				IssueInputParameters iip = new IssueInputParametersImpl();
				// Keeping existing values means only this field changes; the null array clears it.
				iip.setRetainExistingValuesWhenParameterNotProvided(true);
				iip.addCustomFieldValue(cf.getIdAsLong(), (String[]) null);

				UpdateValidationResult uvr = fIssueService.validateUpdate(changeUser, issueObj.getId(), iip);
				IssueResult ir = uvr.isValid()
						? fIssueService.update(changeUser, uvr, EventDispatchOption.DO_NOT_DISPATCH, false)
						: null;
				if (ir != null && ir.isValid()) {
					LOG.debug("Removed remaining transition custom field value");
				} else {

					StringBuilder sb = new StringBuilder();

					// Errors come from the update if it ran, or from the validation result if
					// validation failed.
					ErrorCollection errors = ir != null ? ir.getErrorCollection() : uvr.getErrorCollection();
					int idx = 1;
					Iterator<String> errorIterator = errors.getErrorMessages().iterator();
					while (errorIterator.hasNext()) {
						// The counter advances only between items, so messages A, B and C read "1)
						// A, 2) B, 3) C".
						sb.append("" + idx + ") " + errorIterator.next());
						if (errorIterator.hasNext()) {
							sb.append(", ");
							idx++;
						}
					}

					LOG.debug("Failed to remove remaining transition custom field value: " + sb.toString());
				}
			}
		}
		return ret;
	}

	/**
	 * Joins the entries with commas, adding no spaces and no trimming. For example,
	 * ["10001","10002"] gives "10001,10002", and an empty list gives an empty string.
	 */
	private String toCfIdCsv(List<String> addresseeCfList) {
		StringBuilder outBuff = new StringBuilder();
		Iterator<String> iterator = addresseeCfList.iterator();
		while (iterator.hasNext()) {
			String addresses = iterator.next();
			outBuff.append(addresses);
			if (iterator.hasNext()) {
				outBuff.append(",");
			}
		}
		return outBuff.toString();
	}

	private List<String> getRecentIssueAttachments(Issue issue, int millisWindow) {
		List<String> attKeys = new ArrayList<String>();
		// The cutoff is now minus the window. With now at 1,000,000 ms and a window of 60,000 ms,
		// the cutoff is 940,000.
		long createdAfter = System.currentTimeMillis() - millisWindow;
		List<Attachment> attachments = fAttachmentManager.getAttachments(issue);
		Iterator<Attachment> iterator = attachments.iterator();
		while (iterator.hasNext()) {
			Attachment att = iterator.next();
			// The test is strict, so an attachment created exactly at the cutoff is left out. Ids
			// are kept as decimal strings.
			if (att.getCreated().getTime() > createdAfter) {
				attKeys.add("" + att.getId());
			}
		}
		return attKeys;
	}

	/**
	 * Returns the id of every attachment on the issue as a decimal string, whatever its age.
	 */
	private List<String> getAllIssueAttachments(Issue issue) {
		List<String> attKeys = new ArrayList<String>();
		List<Attachment> attachments = fAttachmentManager.getAttachments(issue);
		Iterator<Attachment> iterator = attachments.iterator();
		while (iterator.hasNext()) {
			Attachment att = iterator.next();
			attKeys.add("" + att.getId());
		}
		return attKeys;
	}

}
