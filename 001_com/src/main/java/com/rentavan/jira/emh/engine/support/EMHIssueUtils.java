/*
 * Applies the directive values that inbound email processing left in a shared field map to a Jira
 * issue that is being created or updated. Some values go into IssueInputParameters: summary,
 * description, issue type, reporter, assignee, priority, versions, components, labels, security
 * level and custom fields. Once the issue exists, other values act on it directly: attachments,
 * worklogs, watchers, links, votes, comments and service-management approvals. A null related
 * issue means the issue is being created, and nearly every method branches on that. Results leave
 * as input-parameter values, as messages and REJECTED outcomes in the inbound report, and as
 * ISSUE_UPDATED or ISSUE_COMMENTED events queued in the event sink. setupAttachments must run
 * before setupComment, because it fills the attachment lists that setupComment appends.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.core.AtlassianCoreException;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.visibility.Visibility;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.index.IndexingFailureException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.DefaultIssueLinkTypeManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.DefaultAssigneeException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowException;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.mail.MailUtils;
import com.atlassian.servicedesk.api.approval.Approval;
import com.atlassian.servicedesk.api.approval.ApprovalDecisionType;
import com.atlassian.servicedesk.api.customer.NoExceptionsCallable;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.engine.EMHEventWrapper;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.IssueProcessingException;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils.IssueCreationMethod;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IEmailEventTypeSink;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JiraCompatibilityService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHBlacklistingEntity;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Class to handle all optional elements an update can exert
 * on the system once a Message is mapped to a Project, Action and Operation (Create/Update).
 *
 */
public class EMHIssueUtils {

	private static final Logger LOG = Logger.getLogger(EMHIssueUtils.class);

	/**
	 * Built in the constructor from the same config, report and cache services; it resolves users
	 * from directive values, applies comment prefix templates, strips blacklisted URLs and reads
	 * priority headers for the methods below.
	 */
	private final EMHMailAndUserUtils fMailUtils;
	private EMHCustomFieldHelper fEMHCustomFieldHelper;
	private final CustomFieldManager fCustomFieldManager;
	private JEMHModuleFactory fModuleProvider;
	private JiraDataAccessor fJiraDataAccessor;
	private final ConstantsManager fConstantsManager;
	private final IJEMHRuntimeConfig fConfig;
	/**
	 * The extracted field map shared with the helpers built here. It is read for every directive
	 * and also written to: setupSummary removes the summary keys it used, setupDescription removes
	 * the description key on its create fallback, and setupWatchers writes the non-Jira recipient
	 * field back into it.
	 */
	private final Map<String, Object> fMap;
	/**
	 * The original mail message, taken from the _jemh_RawMessage map key. It supplies the sent
	 * date, From address, priority headers and comment prefixes, so those steps depend on that key
	 * having been populated.
	 */
	private Message fRawMessage;
	/**
	 * Null while an issue is being created and the existing issue on update; almost every setup
	 * method and both permission helpers branch on this value.
	 */
	private Issue fRelatedIssue = null;
	/**
	 * Resolved from parentIssueKey, which may hold either an Issue or a key string; when set,
	 * setupIssueType restricts the choice to sub-task types.
	 */
	private Issue fParentIssue = null;
	/**
	 * Cached result of getApplicableReporter. It stays null when the default reporter path is
	 * taken, so that path is evaluated again on every later call.
	 */
	private ApplicationUser fApplicableReporter = null;
	private String fDefaultReporterUserKey = null;
	/**
	 * User resolved from emailSenderAsUser. It replaces the checked user in userHasPermission when
	 * the profile routes security checks through the sender, and it is the user checked for
	 * MOVE_ISSUES before an issue type migration.
	 */
	private ApplicationUser fIdentifiedEmailSender = null;
	private final boolean fIsUseEmailSenderForSecurirtyChecks;
	/**
	 * Collects the events this processing produces: ISSUE_UPDATED when a field or link changes and
	 * ISSUE_COMMENTED after commenting, possibly several times for one message.
	 */
	private IEmailEventTypeSink fRelatedIssueEvents;
	private I18nHelper fI18n;
	/**
	 * Space-separated wiki markup for attachments saved by setupAttachments: thumbnails here and
	 * file links in the next field. Each stays null until something is added, and setupComment
	 * reads both to decide whether to append an attachments table.
	 */
	private String fAttachImgList = null;
	private String fAttachFileList = null;
	/**
	 * These flags back isWorklogOrWorkflowCommentCreated; setupWorklogNew raises the worklog flag
	 * when the worklog it created carries a comment.
	 */
	private boolean fWorkflowCommentCreated = false;
	private boolean fWorklogCommentCreated = false;
	private GroupManager fGroupManager;
	private IJEMHInboundReport fReport;
	private APIAccessor fApiAccessor;

	private ProjectManager fProjectManager;
	private ProjectComponentManager fProjectComponentManager;

	/**
	 * Consulted by filterArchivedComponents to decide which matched components are archived and
	 * must be dropped.
	 */
	private JiraCompatibilityService fJiraCompatService;
	
	/**
	 * Active-objects service used by getProjectSubjectBlacklistOutcome to fetch the project's
	 * subject blacklist entries.
	 */
	private IJEMHActiveObjectService fAos;

	/**
	 * Records how a link type string matched an existing link type: by its name, by its inward
	 * description, by its outward description, or not at all. processIssueLinks uses this value to
	 * decide which of the two issues becomes the link source.
	 */
	private enum IssueLinkTypeValue {
		NAME, INWARD, OUTWARD, UNKNOWN;
	}

	/**
	 * Constructor
	 * 
	 * @param jda
	 *            the Jira data accessor
	 * @param config
	 *            the runtime configuration
	 * @param relatedIssue
	 *            the issue being updated, null during creation
	 * @param extractedFieldMap
	 *            the map of extracted field values
	 * @param relatedEvents
	 * @param report 
	 */
	public EMHIssueUtils(final JiraDataAccessor jda, final IJEMHRuntimeConfig config, final Issue relatedIssue, final Map<String, Object> extractedFieldMap, final IEmailEventTypeSink relatedEvents, IJEMHInboundReport report, MessageMgrUtils msgMgrUtils, final APIAccessor apiAccessor, IJEMHActiveObjectService aos, final IJEMHCacheManager cacheManager, final JiraCompatibilityService jiraCompatibilityService, IJEMHGenericContextProvider genericContextProvider) {

		fJiraDataAccessor = jda;
		fI18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		fReport = report;
		// Created early because getApplicableReporter and the sender lookup below both resolve
		// users through it.
		fMailUtils = new EMHMailAndUserUtils(config, report, msgMgrUtils, cacheManager, aos, apiAccessor, genericContextProvider);
		fModuleProvider = new JEMHModuleFactory(ComponentAccessor.getPluginAccessor());

		fApiAccessor = apiAccessor;

		fJiraCompatService = jiraCompatibilityService;

		fConfig = config;

		// parentIssueKey may already hold an Issue or only a key string; a string is looked up
		// ignoring case, and any other type leaves fParentIssue null.
		Object parentIssueObj = extractedFieldMap.get("parentIssueKey");
		if (parentIssueObj != null) {
			if (parentIssueObj instanceof Issue) {
				fParentIssue = (Issue) parentIssueObj;
			} else if (parentIssueObj instanceof String) {
				fParentIssue = ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase((String) parentIssueObj);
			}
		}
		fMap = extractedFieldMap;

		fRelatedIssueEvents = relatedEvents;

		fCustomFieldManager = ComponentAccessor.getCustomFieldManager();
		fConstantsManager = ComponentAccessor.getConstantsManager();
		fGroupManager = JiraDataAccessor.getAccessor().getGroupManager();
		
		fProjectManager = ComponentAccessor.getProjectManager();
		fProjectComponentManager = ComponentAccessor.getProjectComponentManager();

		fRelatedIssue = relatedIssue;
		// The default reporter key must be read before getApplicableReporter runs, because that
		// method compares the chosen user string against it.
		fDefaultReporterUserKey = config.getDefaultReporterUserKey();
		// Resolving the reporter here may already add hint messages and a REJECTED outcome to the
		// report when no usable reporter exists, so those entries appear as soon as this object is
		// constructed.
		fApplicableReporter = getApplicableReporter();
		
		// A sender id that resolves to no user only logs a warning; fIdentifiedEmailSender then
		// stays null and the sender substitution in userHasPermission is skipped.
		String senderId = (String)extractedFieldMap.get("emailSenderAsUser");
		if (senderId != null ) {
			fIdentifiedEmailSender = fMailUtils.getUserByValue(senderId);
			if (fIdentifiedEmailSender == null) {
				LOG.warn("The email sender could not be found by ID: " + extractedFieldMap.get("emailSenderAsUser"));
			}
		}
		
		fIsUseEmailSenderForSecurirtyChecks = fConfig.isUseEmailSenderForSecurityChecks();

		// The custom field helper takes the reporter just resolved, so it must be built after
		// getApplicableReporter; it shares the same map, report and event sink.
		fEMHCustomFieldHelper = new EMHCustomFieldHelper(fConfig, fMap, fMailUtils, fCustomFieldManager, fReport, fRelatedIssue, fApplicableReporter, fRelatedIssueEvents, fModuleProvider, fGroupManager, fApiAccessor);

		fRawMessage = (Message)fMap.get("_jemh_RawMessage");

		fAos = aos;
		
	}

	// *************************************************************************************************
	// * Methods for handling stored components from the parameter map
	// *************************************************************************************************

	/**
	 * Method to process any attachments on the map and attach them to the
	 * issue. Applicability: Create and Edit
	 * 
	 * @param forUpdate
	 *            the issue being worked on post save
	 * @return the change items for the added attachments
	 */
	public Collection<ChangeItemBean> setupAttachments(Issue forUpdate) {
		LOG.debug("setupAttachments()");

		Collection<ChangeItemBean> attachCIB = new ArrayList<ChangeItemBean>();
		// Nothing happens unless the map holds attachments and the saved issue is supplied. On
		// create the acting user is the issue's creator; on update it is the applicable reporter,
		// which may be null.
		final Object attachmentsValue = fMap.get("_param_attachments");
		if (attachmentsValue != null && forUpdate != null) {
			ApplicationUser contextUser = null;
			if (fRelatedIssue == null) {
				// creation - use the issue creator
				contextUser = forUpdate.getCreator();
			} else {
				// update - use the applicable reporter
				if (fApplicableReporter != null) {
					contextUser = fApplicableReporter;
				}
			}

			// On create hasProjectPermission returns true for any non-null user and project, so
			// this check only has effect on update. There, a failed CREATE_ATTACHMENTS check may
			// still pass through the Service Desk Customers role fallback.
			final boolean reporterCannotCreateAttachments = !this.hasProjectPermission(ProjectPermissions.CREATE_ATTACHMENTS, forUpdate.getProjectObject(), contextUser, fRelatedIssue == null);

			// A missing user or a missing permission skips every attachment and returns an empty
			// list. The reason is written to the report, but the message is not rejected.
			if ((contextUser == null) || reporterCannotCreateAttachments) {
				String msg = "Cannot add attachments, reporter " + ((contextUser == null) ? "to use for attachment operations not found" : "[" + contextUser + "] does not have CREATE_ATTACHMENTS permission for project");
				fReport.addMessage("Attachments", msg);
				return attachCIB;
			}

			if (attachmentsValue instanceof MailUtils.Attachment[]) {
				MailUtils.Attachment[] atts = (MailUtils.Attachment[]) attachmentsValue;
				LOG.debug(new StringBuilder().append("have ").append(atts.length).append(" attachments stored against key: ").append("_param_attachments").toString());
				if (atts.length > 0) {
					EMHAttachmentUtils au = new EMHAttachmentUtils(fReport, fConfig);
					List<MailUtils.Attachment> createdAtts = new ArrayList<>();
					// The attachment helper fills createdAtts with the attachments it actually
					// saved, and only those entries get markup below; an empty change list returns
					// before any markup or comment is built.
					Collection<ChangeItemBean> attachmentCIBS = au.setupAttachments(forUpdate, fRelatedIssueEvents, createdAtts, fReport, contextUser, fMap);
					if (attachmentCIBS.isEmpty()) {
						return attachCIB; // nothing was attached
					}
					attachCIB.addAll(attachmentCIBS);
					
					boolean linkImages = fConfig.isAddAttachImgLinks();
					boolean linkFiles = fConfig.isAddAttachFileLinks();
					StringBuilder attachImgList = new StringBuilder();
					StringBuilder attachFileList = new StringBuilder();
									
					// Each saved attachment with a filename becomes wiki markup. If image linking
					// is on and it looks like an image, it becomes ' !name|thumbnail!'; otherwise,
					// if file linking is on, it becomes ' [^name]'. With image linking off, images
					// fall through to the file list. For example, saved files a.png and b.pdf with
					// both options on give the image list '!a.png|thumbnail!' and the file list
					// '[^b.pdf]' after trimming.
					for (MailUtils.Attachment anAtt : createdAtts) {
						if (anAtt.getFilename() != null) {
							if (linkImages && isImage(anAtt)) {
								attachImgList.append(" !").append(decode(anAtt.getFilename())).append("|thumbnail!");
							} else if (linkFiles) {
								attachFileList.append(" [^").append(decode(anAtt.getFilename())).append("]");
							}
						}
					}
										
					// Only non-empty lists are stored, so setupComment can test these fields for
					// null to decide whether an attachments table is needed.
					String str = attachImgList.toString().trim();
					if (str.length() > 0) {
						fAttachImgList = str;
					}

					str = attachFileList.toString().trim();
					if (str.length() >0) {
						fAttachFileList = str;
					}

					/*
					 * If this is a JSD project, create a comment referencing
					 * the attachment(s) of the new customer request
					 */
					if (EMHProjectAuthUtils.isJSDProject(forUpdate.getProjectObject())) {
						// Only a new request in a service-management project gets the extra
						// comment listing its attachments; on update no comment is created here.
						if (fRelatedIssue == null) {
							createJsdAttachmentIssueCreationComment(createdAtts, forUpdate);
						}
					}
					
				}
			} else {
				LOG.error("Unexpected object type stored under attachment key: " + "_param_attachments" + " = " + attachmentsValue.getClass());
			}
		} else {
			LOG.debug("No attachments stored against key: " + "_param_attachments");
		}

		return attachCIB;
	}

	/**
	 * Creates a comment referencing for attachment(s) uploaded when creating a
	 * customer request. Has no effect if attachment has already been referenced
	 * in the issue description
	 * 
	 * @param createdAtts   attachments created
	 * @param issue         the issue
	 */
	private void createJsdAttachmentIssueCreationComment(List<MailUtils.Attachment> createdAtts, Issue issue) {

		if (createdAtts == null || createdAtts.isEmpty()) {
			return;
		}

		// Counts the attachments not already mentioned in the issue description; the comment is
		// only created when at least one remains.
		int attachmentsReferredInComment = 0;

		StringBuilder commentBodyBuilder = new StringBuilder();

		for (MailUtils.Attachment createdAttachment : createdAtts) {

			if (createdAttachment.getFilename() != null) {
				if (!attachmentIsReferredInIssueDescription(createdAttachment, issue)) {

					// Each line is ' [^name] _(size)_' followed by a newline, with the size text
					// from FileUtils.byteCountToDisplaySize; for example, a 2048-byte file shows
					// as '2 KB'.
					String fileSize = FileUtils.byteCountToDisplaySize(createdAttachment.getContents().length);
					commentBodyBuilder.append(" [^").append(decode(createdAttachment.getFilename()))
							.append("] _(").append(fileSize).append(")_ \n");
					attachmentsReferredInComment++;
				}

			}

		}

		String commentBody = commentBodyBuilder.toString();

		if (attachmentsReferredInComment > 0 && !commentBody.trim().isEmpty()) {
			CommentManager commentMgr = ComponentAccessor.getCommentManager();
			// The true argument requests properties for a public comment. The comment is authored
			// by the applicable reporter, timestamped now, and carries no group or role
			// restriction.
			Map<String, JSONObject> commentProps = EntityPropertyUtils.generateJsdCommentProperties(true);
			// create a comment with the newly added attachments
			Comment createdComment = commentMgr.create(issue, fApplicableReporter, commentBody, null, null,
					new Date(), commentProps, false);

			if (createdComment != null) {
				fReport.addMessage("Jira Service Management",
						"Successfully created comment referring attachments uploaded during issue creation");
			}
		}

	}

	/**
	 * A plain substring test of the raw filename against the description. A null description gives
	 * false, and the filename is not decoded first, so an encoded-word name only matches text that
	 * contains the same encoded form.
	 */
	private boolean attachmentIsReferredInIssueDescription(MailUtils.Attachment attachment, Issue issueToCheck) {

		String issueDescription = issueToCheck.getDescription();

		boolean attachmentIsReferred = issueDescription != null && issueDescription.contains(attachment.getFilename());

		return attachmentIsReferred;
	}

	/**
	 * Only values wrapped as RFC 2047 encoded words, starting with '=?' and ending with '?=', are
	 * passed to MimeUtility.decodeText. Anything else, and any value whose charset is unsupported,
	 * is returned unchanged.
	 */
	private String decode(String filename) {
		if (filename != null && filename.startsWith("=?") && filename.endsWith("?=")) {
			try {
				filename = MimeUtility.decodeText(filename);
			} catch (UnsupportedEncodingException e) {
				LOG.error("UnsupportedEncodingException during decode: " + e.getLocalizedMessage(), e);
			}
		}

		return filename;
	}

	/**
	 * Returns <code>true</code> if the provided attachment looks like an image
	 * 
	 * @param att attachment to test
	 * @return <code>true</code> the attachment looks like an image
	 */
	private boolean isImage(MailUtils.Attachment att) {
		// A content type that contains 'image' in any case is enough. Otherwise the lower-cased
		// filename extension is tested against jpg, jpeg, gif, png, tiff and svg. A null content
		// type returns false without looking at the name, so such attachments are linked as files.
		String contentType = att.getContentType();
		if (contentType != null) {
			String lcType = contentType.toLowerCase();

			if (lcType.indexOf("image") != -1) {
				return true;
			}

			String fn = att.getFilename().toLowerCase();
			/*
			 * lets fallback on file extension, basic check at the moment, could pull out
			 * stream into BufferedImage and call ImageIO.read(is) etc.
			 */
			if (fn != null) {
				if (fn.endsWith(".jpg") || fn.endsWith(".jpeg") || fn.endsWith(".gif") || fn.endsWith(".png") || fn.endsWith(".tiff") || fn.endsWith(".svg")) {
					return true;
				} else {
					LOG.info("isImage() unknown extension: " + fn);
				}
			} else {
				LOG.info("isImage() filename was null, just linking.");
			}
		}

		return false;

	}

	/**
	 * Creates a service context for the applicable reporter
	 * 
	 * @return the service context
	 */
	private JiraServiceContext getJiraServiceContext() {
		// Each call gets a fresh error collection, so errors recorded by one service call do not
		// carry into another context; the user is the applicable reporter.
		ErrorCollection errorCollection = new SimpleErrorCollection();
		return new JiraServiceContextImpl(fApplicableReporter, errorCollection);
	}

	/**
	 * Method to set up any worklog information and attach to the issue update
	 * Applicability: Create and Edit
	 * 
	 * @return an empty collection of change items
	 */
	public Collection<ChangeItemBean> setupWorklog() {
		Collection<ChangeItemBean> worklogCIB = new ArrayList<>();
		LOG.debug("setupWorklog()");

		// The worklog service acts as the logged-in user, so the applicable reporter is made the
		// logged-in user for the duration of the call. The previous user is restored in finally,
		// even if worklog creation throws.
		JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
		ApplicationUser current = jac.getLoggedInUser();

		try {
			jac.setLoggedInUser(fApplicableReporter);

			setupWorklogNew();
		} finally {
			jac.setLoggedInUser(current);
		}

		// The returned list is always empty; worklog outcomes show up only in the report and in
		// the worklog comment flag.
		return worklogCIB;
	}

	/**
	 * Set the new original (work) estimate of a task
	 * 
	 * @param iip the IssueInputParameters
	 */
	public void setupWorkEstimate(final IssueInputParameters iip) {
		// The raw workEstimate string is passed to Jira unparsed as the original estimate, in
		// whatever duration form Jira accepts. A NullPointerException from the setter is reported
		// with the supplied value instead of being propagated.
		final String unprocessedDate = (String)fMap.get("workEstimate");
		if (unprocessedDate != null) {

			try {
				iip.setOriginalEstimate(unprocessedDate);

			} catch (NullPointerException e) {
				final String msg = "The work estimate field [workEstimate] couldn't be set with the supplied value" + unprocessedDate;
				fReport.addMessage("Worklog", msg, e);
			}
		}
	}

	/*
	 * Internal call to process the worklog. The applicable reporter
	 * is expected to be the logged in user
	 */
	private void setupWorklogNew() {

		LOG.debug("setupWorklog");

		// wl.params holds the worklog values parsed earlier. If the params, the worklog service or
		// a reporter is missing, the method does nothing and adds no report entry.
		Map<String, String> params = (Map<String, String>) fMap.get("wl.params");
		WorklogService worklogService = ComponentAccessor.getComponent(WorklogService.class);

		if (params == null || worklogService == null || fApplicableReporter == null) {
			return;
		}

		// With time tracking disabled, a worklog directive rejects the whole message instead of
		// being silently dropped.
		if (!worklogService.isTimeTrackingEnabled()) {
			String msg = "Unable to create worklog as Time Tracking is not enabled";
			fReport.addMessage("Hints", msg);
			fReport.setOutcome(ProcessingOutcome.REJECTED);
			return;
		}else {			
			EMHWorklogUtils wlu = new EMHWorklogUtils(getJiraServiceContext(), fRelatedIssue, worklogService, params, (String) fMap.get("comment"), fReport);

			try {
				// Visibility is derived from the params and the profile's default worklog role and
				// group before validation, so validation checks the final restriction; group-level
				// visibility is allowed only when the profile enables it.
				Visibility visibility = wlu.getWorklogCommentVisibility(params, fConfig.isCommentLevelVisibilityForGroupsEnabled(), fConfig.getDefaultWorklogSecurityRole(), fConfig.getDefaultWorklogSecurityGroup());
				WorklogResult result = wlu.validateCreateWorklog(visibility);
				
				// A null validation result skips creation. An IssueProcessingException from any of
				// these steps is reported and rejects the message.
				if (result != null) {
					wlu.createWorklog(result);
					if (result.getWorklog().getComment() != null) {
						fWorklogCommentCreated = true;
					}
				}
			} catch (IssueProcessingException e) {
				fReport.addMessage("Exception", "Unable to create worklog", e);
				fReport.setOutcome(ProcessingOutcome.REJECTED);
			}
		}
	}

	/**
	 * Purpose: Apply any Jira Workflow directives to an issue.
	 * 
	 * @param currentIssue the issue of interest
	 * @param isCreate whether the issue is being created
	 * @return a (empty) list if the workflow changed, otherwise null
	 */
	public List<ChangeItemBean> setupWorkflow(Issue currentIssue, boolean isCreate) {
		List<ChangeItemBean> cibs = null;
		
		ApplicationUser emailSenderUser = null;

		// Here the email sender is looked up by username through the user manager, whereas the
		// constructor resolves it through the mail utilities; an unknown name gives the workflow
		// helper a null sender.
		String username = (String) fMap.get("emailSenderAsUser");
		if (username != null) {
			emailSenderUser = ComponentAccessor.getUserManager().getUserByName(username);
		}

		IssueServiceWorkflowSupport isws = new IssueServiceWorkflowSupport(fConfig, fReport, emailSenderUser, fMap, fApiAccessor);
		
		boolean workflowChanged = isws.applyWorkflow(currentIssue, isCreate);
		// Callers can tell 'no workflow change' (null) from 'workflow applied' (an empty list); no
		// change items are recorded for the transition itself.
		if (workflowChanged) {
			cibs = new ArrayList<ChangeItemBean>();
		}
		
		return cibs;
	}

	/**
	 * Purpose: Method to set up issue voting if configured and handle vote
	 * status changes by calling the VoteManager
	 * 
	 * @return a collection capturing any vote changes made to the ticket
	 */
	public Collection<ChangeItemBean> setupVote() {
		LOG.debug("setupVote()");

		Collection<ChangeItemBean> voteCIB = new ArrayList<ChangeItemBean>();

		String voteStr = (String) fMap.get("vote");
		if (voteStr == null) {
			return voteCIB;
		}

		if (!fConfig.isIssueVotingEnabled()) {
			String msg = "Issue voting is not enabled from the Jira Admin console";
			fReport.addMessage("Directives", msg);
			return voteCIB;
		}

		// On create hasPermission returns true for any non-null reporter, so a vote directive on a
		// new issue passes this check and is then turned away further down with a report message.
		if (!hasPermission(ProjectPermissions.BROWSE_PROJECTS, fRelatedIssue, fApplicableReporter)) {
			String msg = "Unable to vote on issue, reporter [" + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found") + "] doesn't have the BROWSE permission";
			fReport.addMessage("Directives", msg);
			return voteCIB;
		}

		LOG.debug("Setting up Vote");

		ApplicationUser emailUserObj = getApplicableReporter();
		if (emailUserObj == null) {
			String msg = "During vote on [" + fRelatedIssue.getKey() + "], the updater was found to not exist in Jira.";
			fReport.addMessage("Directives", msg);
			return voteCIB;
		}

		// The current vote state and the requested value decide the action. Not yet voted plus
		// true adds a vote, and already voted plus false removes it. The other two combinations
		// are only reported. The issue's own reporter is never allowed to vote, and anything other
		// than 'true' (ignoring case) parses as false.
		boolean hasAlreadyVoted = (fRelatedIssue != null) && ComponentAccessor.getVoteManager().hasVoted(emailUserObj, fRelatedIssue);
		boolean votedVal = Boolean.parseBoolean(voteStr);

		if (fRelatedIssue == null) {
			String msg = "You [" + emailUserObj.getName() + "] cannot vote for an issue during creation";
			fReport.addMessage("Directives", msg);
		} else if (fRelatedIssue.getReporter() != null && emailUserObj.getName().equals(fRelatedIssue.getReporter().getUsername())) {
			String msg = "You [" + emailUserObj.getName() + "] cannot vote for an issue [" + fRelatedIssue.getKey() + "], you have reported.";
			fReport.addMessage("Directives", msg);
		} else if (!hasAlreadyVoted && votedVal == false) {
			String msg = "During vote on [" + fRelatedIssue.getKey() + "], the updater was found not have already voted, and tried to set value that evaluated to false.";
			fReport.addMessage("Directives", msg);
		} else if (hasAlreadyVoted && votedVal == true) {
			String msg = "During vote on [" + fRelatedIssue.getKey() + "], the updater was found not have already voted, and tried to vote again, which is not allowed";
			fReport.addMessage("Directives", msg);
		} else {
			// doUpdate
			if (votedVal) {
				ComponentAccessor.getVoteManager().addVote(emailUserObj, fRelatedIssue);
			} else {
				ComponentAccessor.getVoteManager().removeVote(emailUserObj, fRelatedIssue);
			}

			// The change item records the previous and new vote state as the strings 'true' and
			// 'false'; for example, 'false' to 'true' when a vote is added. One ISSUE_UPDATED
			// event is queued per change.
			ChangeItemBean votedCIB = new ChangeItemBean("jira", "votes", "" + hasAlreadyVoted, "" + votedVal);
			voteCIB.add(votedCIB);
			fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
		}

		return voteCIB;
	}

	/**
	 * Method to determine the user to use for report. The priority is as
	 * follows: 1) reporter set in the message 2) emailSenderAsUser, set
	 * automatically unless configured not to
	 * 
	 * Takes into account JEMH default reporter (which can force all messages to
	 * use a single user independent of the derived reporter)
	 * 
	 * @return the resolved reporter to use
	 */
	public ApplicationUser getApplicableReporter() {

		// A resolved user is cached in fApplicableReporter, so only the first successful lookup
		// reads the map. A failed lookup is not cached, so every later call repeats its report
		// messages and REJECTED outcome.
		if (fApplicableReporter == null) {

			final boolean isDefaultOverrideReporter = fConfig.isDefaultReporterOverridesDerivedReporter();

			String userStr = null;
			final String givenReporterIDStr = (String) fMap.get("reporter");
			final String userIDFromEmailStr = (String) fMap.get("emailSenderAsUser");

			/*
			 * determine overriding reporter, if set the default is forced as
			 * the acting reporter. Default reporter exists and it overrides so
			 * must be set
			 */
			if (isDefaultOverrideReporter && fDefaultReporterUserKey != null) {
				userStr = fDefaultReporterUserKey;
			} else if (givenReporterIDStr != null) {
				userStr = givenReporterIDStr;
			} else {
				userStr = userIDFromEmailStr;
			}

			/*
			 * if the userStr could not be retrieved or set i.e. no default /
			 * reporter / derived reporter was set, then log appropriate error
			 */
			if ((fDefaultReporterUserKey != null) && ((userStr == null) || (userStr.equals(fDefaultReporterUserKey)))) {
				
				// The default reporter is returned when it is configured and either no candidate
				// was found or the chosen candidate is the default key itself. Example: a default
				// key is set, there is no override, and neither a reporter directive nor a sender
				// id is present. userStr is then null and the default reporter is returned, and
				// this result is not cached.
				return getDefaultReporter();

			} else if (userStr == null) {

				// Without a default reporter and without any candidate, the message is rejected
				// here.
				fReport.addMessage("Hints", "No valid reporter specified (or set as profile default reporter) through the field [" + "reporter" + "]");
				fReport.setOutcome(ProcessingOutcome.REJECTED);

				return null;
			}

			// A candidate string that resolves to no user also rejects the message; the string is
			// reported exactly as given.
			fApplicableReporter = fMailUtils.getUserByValue(userStr);
			if (fApplicableReporter == null) {
				fReport.addMessage("Hints", "Nominated reporter [" + userStr + "] specified through the field [" + "reporter" + "] was not valid");

				fReport.setOutcome(ProcessingOutcome.REJECTED);

				return null;
			}
		}

		return fApplicableReporter;
	}

	private ApplicationUser getDefaultReporter() {

		if (fDefaultReporterUserKey != null) {
			// Looks up the configured default key. A key that no longer resolves to a user is
			// reported and null is returned, so every caller must handle a missing default.
			ApplicationUser defaultReporter = fMailUtils.getUserByKey(fDefaultReporterUserKey);
			if (defaultReporter != null) {
				return defaultReporter;
			}

			fReport.addMessage("User", "The default reporter user [" + fDefaultReporterUserKey + "] was not found");
		}

		return null;
	}

	/**
	 * Purpose: Method to set up any watchers to be added to the ticket
	 * 
	 * Format: A directive called "watchers", where the value is either the
	 * "username" of the user, or their numeric ID
	 * 
	 * watchers = user, ...
	 * 
	 * Example: watchers = user1, user2
	 * 
	 * @param project 
	 * @param issueForUpdate
	 *            the current issue being updated
	 */
	public List<ChangeItemBean> setupWatchers(Project project, Issue issueForUpdate) {
		
		List<ChangeItemBean> changedWatchers = new ArrayList<ChangeItemBean>();

		ApplicationUser contextUser;

		if (project != null) {

			LOG.info("setupWatchers() : project=" + project.getKey());

			// Permissions are checked for the issue creator on create and for the applicable
			// reporter on update. On create, hasProjectPermission grants every permission
			// regardless of the duringCreation flag passed below.
			if (fRelatedIssue == null) {
				// creation - use the issue creator
				contextUser = issueForUpdate.getCreator();
			} else {
				// update - use the applicable reporter
				contextUser = fApplicableReporter;
			}

			final boolean doesntHaveManageWatcherPermission = !hasProjectPermission(ProjectPermissions.MANAGE_WATCHERS, project, contextUser, (issueForUpdate == null));

			// With flexible reporter handling on, an unprivileged user cannot change watchers at
			// all, and the method stops before the watcher clean-up below.
			if (fConfig.isTreatUnprivilegedAsNonJira() && doesntHaveManageWatcherPermission) {
				String msg = "Security > Flexible Reporter is set and the user [" + ((contextUser != null) ? contextUser.getName() : "no user found") + "] doesnt have MANAGE_WATCHERS in project [" + project.getKey() + "], no watchers will be added";
				fReport.addMessage("General", msg);
				return changedWatchers;
			}

			WatcherManager wm = ComponentAccessor.getWatcherManager();
			
			UserManager userManager = ComponentAccessor.getUserManager();
			UserPreferencesManager preferencesManager = ComponentAccessor.getUserPreferencesManager();
			
			/*
			 * Remove the default reporter from the watchers list as this is
			 * most likely unwanted.
			 */
			final String defRepUserKey = fConfig.getDefaultReporterUserKey();
			
			// Two clean-ups run on the existing watchers before new ones are added. First, on
			// create, when the sender is not wanted as a watcher, the applicable reporter is
			// removed from the watchers Jira added automatically. Second, the profile default
			// reporter is removed if it is watching.
			final Collection<String> currentWatcherKeys = wm.getWatcherUserKeys(issueForUpdate);
			if (currentWatcherKeys != null) {
			
				/*
				 * Jira adds the reporter as a watcher, so if the sender is not
				 * wanted as a watcher, remove them again during creation.
				 */
				if (!currentWatcherKeys.isEmpty() && !fConfig.isAddSenderAsWatcher()) {
					if (fRelatedIssue == null) {
						LOG.info("Removing JIRA added reporter as watcher, see: https://kb.example/wiki/spaces/KB/pages/3205758992/Cant+stop+reporter+being+added+as+a+watcher+JEMH-790");
						for (String aWatcher : currentWatcherKeys) {
						
							// Only the first watcher whose key equals the applicable reporter's
							// key is removed; the log line that follows is written for each
							// non-matching watcher checked before it.
							ApplicationUser aWatcherUser = userManager.getUserByKey(aWatcher);
							/* exact match on the user key */
							if ((aWatcherUser != null) && fApplicableReporter.getKey().equals(aWatcherUser.getKey())) {
								wm.stopWatching(aWatcherUser, issueForUpdate);
								break;
							}
							LOG.info("Couldnt find watcher [" + aWatcher + "] to remove");
						}
					}
				}
				
				if (!currentWatcherKeys.isEmpty()) {
					for (String aWatcher : currentWatcherKeys) {
						// The default reporter key is matched ignoring case. After it stops
						// watching, its user.autowatch.disabled preference is set to true so Jira
						// does not add it back on later actions; a failure to save that preference
						// is only logged.
						if (aWatcher.equalsIgnoreCase(defRepUserKey)) {
						
							ApplicationUser user = userManager.getUserByKey(aWatcher);
							wm.stopWatching(user, issueForUpdate);
							
							/* disable future changes */
							if (!preferencesManager.getPreferences(user).getBoolean("user.autowatch.disabled")) {
								try {
									preferencesManager.getPreferences(user).setBoolean("user.autowatch.disabled", true);
								} catch (AtlassianCoreException e) {
									LOG.info("Failed to disable user autowatch through user preferences: " + e.getLocalizedMessage(), e);
								}
							}
							
							break;
						}
					}
				}				
			}
			
			// The watchers value may arrive as a list of users, an array of usernames or a single
			// username. Blank names and names with no matching user are dropped, and any other
			// type is logged and ignored.
			Object watchersValue = fMap.get("watchers");
			List<ApplicationUser> userlist = null;
			if (watchersValue != null) {
				if (watchersValue instanceof List) {
					userlist = (List<ApplicationUser>) watchersValue;
				} else if (watchersValue instanceof String[]) {
					userlist = new ArrayList<ApplicationUser>();
					String[] arr = (String[]) watchersValue;
					for (String s : arr) {
						if (s != null && s.trim().length() > 0) {
							ApplicationUser u = ComponentAccessor.getUserManager().getUserByName(s);
							if (u != null) {
								userlist.add(u);
							}
						}
					}
				} else if (watchersValue instanceof String) {
					userlist = new ArrayList<ApplicationUser>();
					ApplicationUser u = ComponentAccessor.getUserManager().getUserByName((String) watchersValue);
					if (u != null) {
						userlist.add(u);
					}
				} else {
					LOG.error("Unknown type passed to setupWatchers: " + watchersValue.toString() + " class=" + watchersValue.getClass().getName());
				}
			}

			LOG.debug("setupWatchers");

			// No candidates, or watching turned off in the profile, ends the method with no change
			// items and no report message.
			if ((userlist == null) || userlist.isEmpty()) {
				return changedWatchers;
			} else if (!fConfig.isIssueWatchingEnabled()) {
				return changedWatchers;
			}

			if (!fConfig.isIssueWatchingEnabled()) {

				String msg = "Can't add watchers, watching is not enabled via the Jira Console";
				fReport.addMessage("General", msg);

				return changedWatchers;
			}

			/* a check of the intended action */
			if (doesntHaveManageWatcherPermission) {

				// On update, a user without MANAGE_WATCHERS cannot add watchers even when flexible
				// reporter handling is off; on create this check always passes.
				String msg = "Can't add watchers, the reporter [" + ((fApplicableReporter != null) ? fApplicableReporter.getUsername() : "no user found") + "] does not have the MANAGE_WATCHER_LIST permission for the issue [" + issueForUpdate.getKey() + "]";
				fReport.addMessage("General", msg);

				return changedWatchers;
			}
			
			
			/*
	         * MANAGE_WATCHERS is true for JSD users, so filter the
	         * candidates according to the request participant filter.
	         */          
			if ( fRelatedIssue != null && ( (!userlist.isEmpty()) 
					&& EMHProjectAuthUtils.isJSDProject(project)) 
					    && (fApiAccessor.getJsdApi() != null)) {
				if (fConfig.getJsdRequestParticipantFilter() != null) {
					List<ApplicationUser> toRemove = new ArrayList<>();
					IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER jsdRequestParticipantFilter = fConfig.getJsdRequestParticipantFilter();
					if (jsdRequestParticipantFilter == IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.requireCustomerRole) {
						ProjectRole sdRole = EntityPropertyUtils.getJSMCustomerRole();
						for (ApplicationUser aUser : userlist) {
							boolean isCustomer = EntityPropertyUtils.isUserInProjectRole(aUser, project, sdRole);
							if (isCustomer){
								/* this person will be filtered out as a customer */
								toRemove.add(aUser);
							}
						}
					} else if (jsdRequestParticipantFilter == IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.requireOnlyCustomerRole) {
						ProjectRole customerRole = EntityPropertyUtils.getJSMCustomerRole();
						for (ApplicationUser aUser : userlist) {
							boolean isCustomer = EntityPropertyUtils.isUserInProjectRole(aUser, project, customerRole);
							if (isCustomer) {
								/*
								 * They are a customer; only filter them if they are not
								 * also admin, dev or team member of the project.
								 */
								ProjectRole adminRole = EntityPropertyUtils.getJSMAdminRole();
								boolean isAdmin = EntityPropertyUtils.isUserInProjectRole(aUser, project, adminRole);
								
								ProjectRole devRole = EntityPropertyUtils.getJSMDevRole();
								boolean isDev = EntityPropertyUtils.isUserInProjectRole(aUser, project, devRole);
								
								ProjectRole teamRole = EntityPropertyUtils.getJSMTeamRole();
								boolean isTeam = EntityPropertyUtils.isUserInProjectRole(aUser, project, teamRole);
								
								if (!isAdmin && !isDev && !isTeam) {
									/* only a customer, filter them. */
									toRemove.add(aUser);
								}													
							}
						}
					} else if (jsdRequestParticipantFilter == IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.requireNoUseJIRA){					
						for (ApplicationUser aUser : userlist) {
							boolean hasUseJira = ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.USE, aUser);
							if (!hasUseJira) {
								/* filter them */
								toRemove.add(aUser);
							}
						}
					} 
					
					
					if (!toRemove.isEmpty()) {
						LOG.debug("removed " + toRemove.size() + " users from watcher list as they are already request participants");
						// The list is edited in place; when the watchers value was a List taken
						// from the map, that list in the map shrinks as well.
						userlist.removeAll(toRemove);
					}
				}
			}

			
			
			for (ApplicationUser aUser : userlist) {
				if (aUser != null) {
					
					// The profile default reporter is never added as a watcher; its key is matched
					// ignoring case.
					if (defRepUserKey != null) {
						if (aUser.getKey().equalsIgnoreCase(defRepUserKey)) {
							LOG.info("Not adding user [" + aUser.getName() + "] its the same as the Profile default reporter (generally not desired).  The proxy account is not expected to interact with issues, change its email address to be 'proxy.disabled@localhost.localdomain (and set that in the Event Listener > Disabled Domains to stop notifications)");
							continue;
						}
					}
					
					boolean hasBrowsePermission = false;
					
					// In a service-management project the BROWSE check runs outside the customer
					// context, so the user's ordinary project permissions are checked; elsewhere
					// it runs directly. userHasPermission may check the identified email sender
					// instead of this user.
					if (EMHProjectAuthUtils.isJSDProject(project) && (fApiAccessor.getJsdApi() != null)) {
						IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
						if (jsdApi != null) {
							hasBrowsePermission = (boolean) jsdApi.runOutOfCustomerContext(() -> {
								return userHasPermission(aUser, ProjectPermissions.BROWSE_PROJECTS, issueForUpdate);
							});
						}					
					} else {
						hasBrowsePermission = userHasPermission(aUser, ProjectPermissions.BROWSE_PROJECTS, issueForUpdate);						
					}
					
					if (hasBrowsePermission) {
						// Users who already watch are skipped, so they produce neither a change
						// item nor an event.
						boolean isAlreadyWatching = wm.isWatching(aUser, issueForUpdate);
						if (!isAlreadyWatching) {
							LOG.debug("Adding user [" + aUser + "] as a watcher to: " + issueForUpdate.getKey());
							
							boolean worked = false;
							int errCnt = 0;
							IndexingFailureException ex = null;
							// startWatching is retried when Jira's reindex fails. The condition
							// errCnt++ < 5 allows up to six attempts, with sleeps of 1, 2, 3, 4, 5
							// and 6 seconds after successive failures. After the last failure the
							// saved exception is thrown out of the method. An interrupt during a
							// sleep restores the thread's interrupt flag, and the loop carries on.
							do {
								try {
									wm.startWatching(aUser, issueForUpdate);
									changedWatchers.add(new ChangeItemBean("jira",
											"watcher",
											"",
											aUser.getKey()));
									worked = true;
								} catch (IndexingFailureException e) {
									ex = e;
									LOG.error("Internal Jira reindex error during WatcherManager.startWatching() [try " + (errCnt + 1) + "/5 with increasing delay between tries] See: https://kb.example/wiki/spaces/KB/pages/3202383898/Handle+re-index+failure+during+watcher+setup+JEMH-7180", e);
									try {
										Thread.sleep(1000 + (errCnt * 1000));
									} catch (InterruptedException e1) {
										LOG.error("interrupted", e1);
										Thread.currentThread().interrupt();
									}
								}
							} while ((!worked) && errCnt++ < 5);
							
							if (!worked) {
								LOG.error("Jira failed to index", ex);
								throw ex;
							}
							fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
						}
					} else {
						// Users who cannot browse the issue are handled in one of three ways. With
						// flexible handling off, a Jira USE user is reported and skipped. With
						// flexible handling on, the user is treated as a non-Jira recipient.
						// Otherwise the user is ignored with only a log line.
						if (userHasGlobalPermission(aUser, GlobalPermissionKey.USE)
								&& !fConfig.isTreatUnprivilegedAsNonJira()) {
							String msg = "User (" + aUser.getUsername() + ") is able to USE JIRA but not able to BROWSE the issue (is the users GROUP in the Projects Roles?) : " + issueForUpdate.getKey() + ", ignoring as a watcher.";
							fReport.addMessage("General", msg);
						} else if (fConfig.isTreatUnprivilegedAsNonJira()) {

							String msg = "User (" + aUser.getUsername() + ") is not able to be added to the Watchers field for issue : " + issueForUpdate.getKey() + ". Treating user as Non-Jira recipient as 'Treat Unprivileged As Non Jira' is enabled";
							fReport.addMessage("General", msg);

							/*
							 * add Non-WatcherUser to cc handling non jira users field if it's set
							 */
							if (fConfig.getCCHandlingNonJiraUsersCFId() != null && !fConfig.getCCHandlingNonJiraUsersCFId().isEmpty()) {
								String nonJiraRecipientFieldId = fConfig.getCCHandlingNonJiraUsersCFId();
								Object nonJiraRecipientsCSVObject = fMap.get(nonJiraRecipientFieldId);
								String nonJiraRecipientsCSV = null;
								if (nonJiraRecipientsCSVObject instanceof String) {
									nonJiraRecipientsCSV = (String) nonJiraRecipientsCSVObject;
								} else if (nonJiraRecipientsCSVObject instanceof String[]) {
									String[] nonJiraRecipients = (String[]) nonJiraRecipientsCSVObject;
									StringBuilder sb = new StringBuilder();
									for (String nonJiraRecipient : nonJiraRecipients) {
										sb.append(nonJiraRecipient).append(",");
									}
									nonJiraRecipientsCSV = sb.toString();
								}

								if (nonJiraRecipientsCSV == null || nonJiraRecipientsCSV.isEmpty()) {
									fMap.put(nonJiraRecipientFieldId, aUser.getEmailAddress());
									changedWatchers.add(new ChangeItemBean("custom", nonJiraRecipientFieldId, nonJiraRecipientsCSV, aUser.getEmailAddress()));
								} else {
									// Duplicate detection is an exact, case-sensitive match on the
									// split tokens. The trailing comma from the array form adds no
									// empty token, because String.split drops trailing empty
									// strings.
									List<String> nonJiraRecipients = new ArrayList<>(Arrays.asList(nonJiraRecipientsCSV.split(",")));
									if (!nonJiraRecipients.isEmpty() && nonJiraRecipients.contains(aUser.getEmailAddress())) {
										// already in list - do nothing
									} else {
										String address = aUser.getEmailAddress();
										nonJiraRecipients.add(address);
										String newRecipientsCSV = EMHStringUtils.toCSV(nonJiraRecipients);
										fMap.put(nonJiraRecipientFieldId, newRecipientsCSV);
										changedWatchers.add(new ChangeItemBean("custom", nonJiraRecipientFieldId, nonJiraRecipientsCSV, newRecipientsCSV));
									}
								}

							}
						} else {
							LOG.info("Silently ignoring fact that the user (" + aUser.getUsername() + ") doesn't have right to USE JIRA, therefore cannot be a watcher");
						}
					}
				}
			}
		} else {
			LOG.info("setupWatchers() : project=NOT FOUND");
		}

		return changedWatchers;
	}
	


	private boolean userHasGlobalPermission(ApplicationUser aUser, GlobalPermissionKey permission) {
		
		GlobalPermissionManager gpm = ComponentAccessor.getGlobalPermissionManager();
		return gpm.hasPermission(permission, aUser);		
	}

	
	private boolean userHasPermission(ApplicationUser user, ProjectPermissionKey permission, Issue issue) {
		
		boolean hasPermission;
		// When the profile routes security checks through the email sender and that sender was
		// identified, the sender's permission is checked in place of the given user, so every
		// candidate gets the same answer. The check is project-wide for the issue's project, with
		// the issue-creation flag set to true.
		if (fIsUseEmailSenderForSecurirtyChecks && fIdentifiedEmailSender != null) {
			user = fIdentifiedEmailSender;
		}

		PermissionManager pm = ComponentAccessor.getPermissionManager();
		hasPermission = pm.hasPermission(permission,
				issue.getProjectObject(),
				user,
				true);
		
		return hasPermission;
	}

	/**
	 * Method to process the linked issues map and update the issue
	 * 
	 * @param updateIssue
	 *            the issue object to update
	 * @return the change items for any issue links added
	 */
	public List<ChangeItemBean> setupLinkedIssues(MutableIssue updateIssue) {
		LOG.debug("setupLinkedIssues()");

		List<ChangeItemBean> changedLinks = new ArrayList<>();

		Object linkIssue = fMap.get("linkto");
		if (linkIssue == null) {
			return changedLinks;
		}

		IssueLinkManager ilm = ComponentAccessor.getIssueLinkManager();
		// Both the profile switch and Jira's global linking switch must be on; otherwise the
		// directive is reported and ignored.
		if (!fConfig.isIssueLinkingEnabled() || !ilm.isLinkingEnabled()) {
			String msg = "Issue Linking is not enabled from the Jira Admin console";
			fReport.addMessage("General", msg);
			return changedLinks;
		}

		// On create hasPermission returns true for any non-null reporter, so only updates are
		// restricted here; a null reporter fails in both cases.
		if (!hasPermission(ProjectPermissions.LINK_ISSUES, updateIssue, fApplicableReporter)) {
			String msg = "Unable to link Issue [" + updateIssue.getKey() + "]";
			fReport.addMessage("General", msg);
			return changedLinks;
		}

		String defaultLinkType = fConfig.getDefaultIssueLinkType();

		IssueManager im = ComponentAccessor.getIssueManager();

		// the value is treated as a CSV of link definitions
		DefaultIssueLinkTypeManager iltm = ComponentAccessor.getComponentOfType(DefaultIssueLinkTypeManager.class);
		// The link type manager is fetched by its concrete class. If it is unavailable, the linkto
		// value is ignored and only an error is logged.
		if (iltm != null) {

			String val = (String) fMap.get("linkto");
			if (val != null && val.trim().length() > 0) {

				// linkto is a CSV of entries shaped [direction:]ISSUE[/linkType].
				// 'from:ABC-1/blocks' gives direction 'from', issue 'ABC-1' and type 'blocks'.
				// 'ABC-2' gives direction 'to' and a null type, so linkIssues falls back to the
				// profile default type. An entry with more than one '/' has its type ignored. The
				// direction is lower-cased, and the issue key is trimmed.
				String[] links = val.split(",");
				for (int i = 0; i < links.length; i++) {
					links[i] = links[i].trim();
					// links[i] will contain either just an issue or an optional
					// direction:issue/linkType style definition
					String[] encodedData = links[i].split("/");

					String issueID = null;
					String issueDirection = "to";
					String linkType = null;

					if (encodedData.length >= 1) {
						String[] issueAndDirection = encodedData[0].split(":");
						if (issueAndDirection.length == 1) {
							// no direction given, use the default of 'to'
							issueID = issueAndDirection[0].trim();
						} else if (issueAndDirection.length >= 2) {
							// lets trap the value
							issueDirection = issueAndDirection[0].toLowerCase();
							issueID = issueAndDirection[1].trim();
						}

						if (encodedData.length == 2) {
							// lets set the link value, processed further down
							linkType = encodedData[1].trim();
						}

						// Do the linking
						MutableIssue relatedIssue = (MutableIssue) im.getIssueObject(issueID);
						// Keys that resolve to no issue are skipped without a report message. Each
						// linked issue needs its own LINK_ISSUES check, and a change item is
						// recorded once linkIssues returns.
						if (relatedIssue != null) {

							if (!hasPermission(ProjectPermissions.LINK_ISSUES, relatedIssue, fApplicableReporter)) {
								String msg = "Unable to link to linked Issue [" + relatedIssue.getKey() + "]";
								fReport.addMessage("General", msg);
							} else {
								// do operation
								linkIssues(defaultLinkType, ilm, iltm, issueDirection, linkType, updateIssue, relatedIssue);

								changedLinks.add(new ChangeItemBean("jira", "issuelinks", null, "direction:" + issueDirection + ", linktype:" + linkType + ", relatedIssue:" + relatedIssue.getKey()));
							}
						}
					}
				}
			}
		} else {
			LOG.error("Unable to get hold of the DefaultIssueLinkTypeManager, unable to process linkto field");
		}

		return changedLinks;
	}

	/**
	 * Purpose: Utility method to link a main and destination issue
	 * 
	 * @param defaultLinkType
	 * @param ilm
	 * @param iltm
	 * @param issueDirection
	 * @param linkType
	 * @param sourceIssue
	 * @param destinationIssue
	 */
	private void linkIssues(String defaultLinkType, IssueLinkManager ilm, DefaultIssueLinkTypeManager iltm, String issueDirection, String linkType, MutableIssue sourceIssue, MutableIssue destinationIssue) {

		Long sourceId = sourceIssue.getId();
		Long destinationId = destinationIssue.getId();

		IssueLinkTypeValue resolvedLinkTypeValue = IssueLinkTypeValue.UNKNOWN;

		// The requested type is tried first and the profile default second. If only the default
		// resolves, linkType is replaced by it so that the lookup and messages below use the
		// default's text. If neither matches, a report message is added and no link is created.
		IssueLinkTypeValue processedLinkTypeValue = getEvaluatedIssueLinkTypeValue(iltm, linkType);
		IssueLinkTypeValue defaultLinkTypeValue = getEvaluatedIssueLinkTypeValue(iltm, defaultLinkType);
		
		if (!processedLinkTypeValue.equals(IssueLinkTypeValue.UNKNOWN)) {
			/* if we've found a link type value use it, */
			resolvedLinkTypeValue = processedLinkTypeValue;
		} else if (!defaultLinkTypeValue.equals(IssueLinkTypeValue.UNKNOWN)) {
			/* else see if we've found a link type value from the default	*/
			resolvedLinkTypeValue = defaultLinkTypeValue;
			linkType = defaultLinkType;
		}  
		
		IssueLinkType resolvedIssueLinkType = getResolvedIssueLinkType(iltm, linkType, resolvedLinkTypeValue);
		if (resolvedIssueLinkType == null || resolvedLinkTypeValue.equals(IssueLinkTypeValue.UNKNOWN)) {
			String msg = "Unable to find matching link issue type [" + linkType + "]";
			fReport.addMessage("General", msg);
		} else {
			LOG.debug("IssueLinkType will be: " + resolvedIssueLinkType.getName() + "which has the Inward value of: [" + resolvedIssueLinkType.getInward() + "] Outward value of: [" + resolvedIssueLinkType.getOutward() + "]");
			Long issueLinkTypeId = resolvedIssueLinkType.getId();
			// Every link is created with sequence 1, and the link type is passed by id.
			Long sequence = (long) 1;

			processIssueLinks(ilm, issueDirection, linkType, sourceIssue, destinationIssue, sourceId, destinationId, resolvedLinkTypeValue, resolvedIssueLinkType, issueLinkTypeId, sequence);
		}
	}

	private void processIssueLinks(IssueLinkManager ilm, String issueDirection, String linkType, MutableIssue sourceIssue, MutableIssue destinationIssue, Long sourceId, Long destinationId, IssueLinkTypeValue resolvedLinkTypeValue, IssueLinkType resolvedIssueLinkType, Long issueLinkTypeId, Long sequence) {
		// The direction and the matched side decide which issue is the link source. With 'to', an
		// outward or name match links source to destination, and an inward match links destination
		// to source. With any other direction the outward and inward cases swap, while a name
		// match still links source to destination. For example, if 'is blocked by' is an inward
		// description, 'from:ABC-1/is blocked by' links the updated issue to ABC-1. Each success
		// queues one ISSUE_UPDATED event; a CreateException is reported and that link skipped.
		try {
			/*
			 * Process the issue link based on the direction inward or outward
			 * to decide which parameters will be treated as source and
			 * destination in the createIssueLink method
			 */
			if (issueDirection.equalsIgnoreCase("to")) {
				if (resolvedLinkTypeValue.equals(IssueLinkTypeValue.OUTWARD)) {
					setIssueTypeLinkOnDestinationIssue(ilm, sourceIssue, destinationIssue, sourceId, destinationId, resolvedIssueLinkType, issueLinkTypeId, sequence);
				} else if (resolvedLinkTypeValue.equals(IssueLinkTypeValue.INWARD)) {
					seIssueTypeLinkOnSourceIssue(ilm, sourceIssue, destinationIssue, sourceId, destinationId, resolvedIssueLinkType, issueLinkTypeId, sequence);
				} else {
					/* link type matched by name, link from source to destination */
					setIssueTypeLinkOnDestinationIssue(ilm, sourceIssue, destinationIssue, sourceId, destinationId, resolvedIssueLinkType, issueLinkTypeId, sequence);
				} 
			} else {
				if (resolvedLinkTypeValue.equals(IssueLinkTypeValue.OUTWARD)) {
					seIssueTypeLinkOnSourceIssue(ilm, sourceIssue, destinationIssue, sourceId, destinationId, resolvedIssueLinkType, issueLinkTypeId, sequence);
				} else if (resolvedLinkTypeValue.equals(IssueLinkTypeValue.INWARD)) {
					setIssueTypeLinkOnDestinationIssue(ilm, sourceIssue, destinationIssue, sourceId, destinationId, resolvedIssueLinkType, issueLinkTypeId, sequence);
				} else {
					/* link type matched by name, link from source to destination */
					setIssueTypeLinkOnDestinationIssue(ilm, sourceIssue, destinationIssue, sourceId, destinationId, resolvedIssueLinkType, issueLinkTypeId, sequence);
				}
			}
			
			//post update events
			fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
			
		} catch (CreateException e) {
			String msg = "Unable to create issue link ["+linkType+"] from issue: [" + sourceIssue.getKey() + "] to: issue=[" + destinationIssue.getKey() + "]";
			fReport.addMessage("General", msg);
		}
	}

	
	private IssueLinkTypeValue getEvaluatedIssueLinkTypeValue(IssueLinkTypeManager iltm, String linkTypeValue) {
		
		// A name match stops the scan at once, but outward and inward matches keep scanning, so a
		// later type's match overwrites an earlier one. When a single type's outward and inward
		// text are equal, INWARD wins because it is checked second. For example, with type A
		// outward 'relates to' and type B inward 'relates to', the value 'relates to' evaluates to
		// INWARD. A null value matches nothing and stays UNKNOWN.
		Collection<IssueLinkType> allTypes = iltm.getIssueLinkTypes();
		IssueLinkTypeValue result = IssueLinkTypeValue.UNKNOWN;

		for (IssueLinkType anIssueLinkType : allTypes) {
			if (anIssueLinkType.getName().equals(linkTypeValue)) {
				result = IssueLinkTypeValue.NAME;
				break;
			} else {
				if (anIssueLinkType.getOutward().equals(linkTypeValue)){
					result = IssueLinkTypeValue.OUTWARD;
				}
				
				if (anIssueLinkType.getInward().equals(linkTypeValue)) {
					result = IssueLinkTypeValue.INWARD;
				}
			}			
		}
		
		return result;
	}
	
	private IssueLinkType getResolvedIssueLinkType(IssueLinkTypeManager iltm,
			String linkTypeValue, IssueLinkTypeValue linkTypeValueToSearchFor) {
		
		Collection<IssueLinkType> allTypes = iltm.getIssueLinkTypes();
		IssueLinkType result = null;

		// Scans in the manager's list order and returns the first type that matches on the side
		// already identified; UNKNOWN returns null without scanning.
		if (!linkTypeValueToSearchFor.equals(IssueLinkTypeValue.UNKNOWN)) {
			for (IssueLinkType anIssueLinkType : allTypes) {
				if ((linkTypeValueToSearchFor.equals(IssueLinkTypeValue.NAME)) && (anIssueLinkType.getName().equals(linkTypeValue))) {
					LOG.debug("LinkType match found by value name: [" + linkTypeValue + "]");
					result = anIssueLinkType;
					break;
				} else if ((linkTypeValueToSearchFor.equals(IssueLinkTypeValue.OUTWARD)) && (anIssueLinkType.getOutward().equals(linkTypeValue))) {
					LOG.debug("LinkType match found by value outward: [" + linkTypeValue + "]");
					result = anIssueLinkType;
					break;
				} else if ((linkTypeValueToSearchFor.equals(IssueLinkTypeValue.INWARD)) && (anIssueLinkType.getInward().equals(linkTypeValue))) {
					LOG.debug("LinkType match found by value inward: [" + linkTypeValue + "]");
					result = anIssueLinkType;
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Creates the link with the updated issue as source and the linked issue as destination; the
	 * updated issue's reporter is passed as the acting user.
	 */
	private void setIssueTypeLinkOnDestinationIssue(IssueLinkManager ilm, MutableIssue sourceIssue, MutableIssue destinationIssue, Long sourceId, Long destinationId, IssueLinkType ilt, Long issueLinkTypeId, Long sequence) throws CreateException {
		LOG.debug(String.format(CREATE_ISSUE_LINK_TYPE_MSG, sourceIssue.getKey(), destinationIssue.getKey(), ilt.getName()));
		ilm.createIssueLink(sourceId, destinationId, issueLinkTypeId, sequence, sourceIssue.getReporter());
	}
	
	private static final String CREATE_ISSUE_LINK_TYPE_MSG = "Creating issue link from %s  to %s of type: %s";

	/**
	 * Same as above with the ends swapped: the linked issue becomes the link source and the
	 * updated issue the destination.
	 */
	private void seIssueTypeLinkOnSourceIssue(IssueLinkManager ilm, MutableIssue sourceIssue, MutableIssue destinationIssue, Long sourceId, Long destinationId, IssueLinkType ilt, Long issueLinkTypeId, Long sequence) throws CreateException {
		LOG.debug(String.format(CREATE_ISSUE_LINK_TYPE_MSG, sourceIssue.getKey(), destinationIssue.getKey(), ilt.getName()));
		ilm.createIssueLink(destinationId, sourceId, issueLinkTypeId, sequence, sourceIssue.getReporter());
	}
	
	/**
	 * Update the labels of an issue update
	 * 
	 * @param iip
	 *            the IssueInputParameters to set the labels on
	 * @return an empty list of change items
	 */
	public List<ChangeItemBean> setupLabels(IssueInputParameters iip) {
		LOG.debug("setupLabels()");
		List<ChangeItemBean> changedLabelsCIB = new ArrayList<ChangeItemBean>();

		final Object o = fMap.get("labels");

		/*
		 * Auto-labeling is only applied during creation.
		 */

		AutoLabelSupport labelSupport = new AutoLabelSupport(fConfig, fApplicableReporter, fRelatedIssue, fMap);
		// Labels are gathered in order: first the directive labels (an array as given, or a string
		// split on commas), then on create the auto-label candidates for the configured capture
		// mode, then optional suggestions, then on create the sender domain.
		ArrayList<String> labelArray = new ArrayList<String>();

		if (o instanceof String[]) {
			String[] mapLabels = (String[]) o;
			Collections.addAll(labelArray, mapLabels);
		} else if (o instanceof String) {
			/* user supplied labels (normal & during create) */
			String[] mapLabels = ((String) o).split(",");
			Collections.addAll(labelArray, mapLabels);
		}

		if (fRelatedIssue == null) {
			/* auto labels on create */
			String[] autoLabels = labelSupport.getLabelCandidates(fConfig.getAutoLabelCaptureMode());
			if (autoLabels != null) {
				Collections.addAll(labelArray, autoLabels);
			}
		}

		String[] labels = null;
		if (!labelArray.isEmpty()) {
			labels = labelArray.toArray(new String[] {});
		}

		boolean addSuggestionLabels = fConfig.isAutoLabelAddSuggestions();
		boolean addUniqueOriginalTokens = fConfig.isAutoLabelAddUniqueOriginals();
		
		// Suggestions only extend an existing label set, so with no directive or auto labels none
		// are added; the profile also decides whether unique original tokens are kept.
		if (addSuggestionLabels && labels != null) {
			labels = labelSupport.addSuggestedLabels(labels, addUniqueOriginalTokens);
		}

		boolean addSenderDomains = fConfig.isAutoLabelSenderDomain();
		// The sender domain is added only on create, only when it passes the whitelist and does
		// not match the blacklist, and only when the profile stores sender domains as labels
		// rather than elsewhere.
		if (addSenderDomains && fRelatedIssue == null) {
			String senderDomain = labelSupport.getSenderDomain();
			if (senderDomain != null) {
				boolean isWhitelistMatch = AutoLabelSupport.isSenderDomainPassWhitelist(fConfig, senderDomain);
				boolean isBlacklistMatch = AutoLabelSupport.isSenderDomainPassBlacklist(fConfig, senderDomain);
				if (isWhitelistMatch && !isBlacklistMatch) {

					if (fConfig.getAutoLabelSenderStorage() == IJEMHDataTypes.AutoLabelSenderStorage.label) {
						labels = labelSupport.addSenderDomains(labels);
					} else {
						LOG.debug("Not saving sender domain, storage selected was: " + fConfig.getAutoLabelSenderStorage());
					}
				}
			}
		}
		
		if (labels  != null && labels.length > 0) {
			/* now prep and set labels */
			Set<String> endLabels = new LinkedHashSet<>();
			// On update the issue's current labels are re-read and kept first, then the new labels
			// are appended; the LinkedHashSet drops duplicates and keeps order. For existing
			// labels a and b and supplied 'b,c', the result is a, b, c.
			if (fRelatedIssue != null) {
				/* Find the current labels and keep them */
				IssueManager issueMgr = ComponentAccessor.getIssueManager();
				MutableIssue mutableIssue = (MutableIssue) issueMgr.getIssueObject(fRelatedIssue.getId());
				if (mutableIssue != null) {
					for (Label existing : mutableIssue.getLabels()) {
						endLabels.add(existing.getLabel());
					}
				}
			}
			endLabels.addAll(Arrays.asList(labels));

			// Labels are written straight into the action parameter map instead of through a
			// setter; the returned list is always empty.
			Map<String, String[]> actionParameters = iip.getActionParameters();
			actionParameters.put("labels", endLabels.toArray(new String[] {}));
		}
		return changedLabelsCIB;
	}

	/**
	 * Update the summary for an issue
	 * 
	 * @param p
	 *            the related project
	 * @param iip
	 *            the input parameters
	 * @return the blacklist outcome if a project subject blacklist matched, otherwise null
	 */
	public BlacklistOutcomeBean setupSummary(Project p, IssueInputParameters iip) {
		LOG.debug("setupSummary()");

		String updatedSummary = (String) fMap.get("summary");

		// The project subject blacklist is checked first. A match returns a DROPPED outcome and
		// leaves the summary untouched; null means processing continues.
		BlacklistOutcomeBean outcome = getProjectSubjectBlacklistOutcome(p);
		if (outcome != null) {
			LOG.debug("Late running check against Project [" + p.getKey() + "] subject blacklists matched");
			return outcome;
		}

		if (fRelatedIssue != null) {

			/*
			If the summary is not set, presume that the email makes no
			statement on the matter and its a subsequent reply.
			 */
			if ((updatedSummary != null) && (updatedSummary.trim().length() > 0)) {
				/* remove any line feeds */
				updatedSummary = updatedSummary.replace("\n", "");

				/*
				if summary header and email subject header are the same then ignore
				 */
				boolean summaryIsSameAsEmailTitle = false;
				// On update, a summary equal to the mail subject is treated as the ordinary reply
				// summary and ignored; it is compared after line feeds are removed.
				String mailSubject = fConfig.getMessageMetaData().getSubject();
				if (mailSubject != null) {
					summaryIsSameAsEmailTitle = mailSubject.equals(updatedSummary);
				} else {
					LOG.debug("The mailSubject was null");
				}

				ApplicationUser reporter = getApplicableReporter();
				boolean hasEditPermission = true;
				// Edit permission is only checked when there is no parent issue key and a reporter
				// exists; otherwise hasEditPermission stays true and the update is allowed.
				if ((fMap.get("parentIssueKey") == null) && (reporter != null)) {
					LOG.debug("Applicable reporter is: " + reporter.getName());

					PermissionManager mgr = ComponentAccessor.getPermissionManager();
					IssueManager issueMgr = ComponentAccessor.getIssueManager();

					// re-query the issue for the permission check
					LOG.debug("Looking up issue: " + fRelatedIssue.getKey());

					MutableIssue mutableIssue = (MutableIssue) issueMgr.getIssueObject(fRelatedIssue.getId());

					LOG.debug("Checking applicableReporter has edit perm: " + reporter.getName());
					hasEditPermission = mgr.hasPermission(ProjectPermissions.EDIT_ISSUES, mutableIssue, reporter);
				}

				if (!hasEditPermission) {
					LOG.debug("User doesn't have edit permission, and Strict JIRA perms enforced");
					String detail = null;
					if (reporter != null) {
						detail = reporter.getName() + " / " + reporter.getEmailAddress();
					}
					String msg = "During summary update on [" + fRelatedIssue.getKey() + "], the updater was found to not have EDIT_ISSUE permission: " + detail;
					fReport.addMessage("Hints", msg);

					fReport.setOutcome(ProcessingOutcome.REJECTED);
					updatedSummary = null;
				} else {
					if (summaryIsSameAsEmailTitle == false) {
						//see if summary value changes
						LOG.debug("Summary is different, prepping for update");

						final String oldSummary = fRelatedIssue.getSummary();
						LOG.debug("oldSummary: " + ((oldSummary != null) ? oldSummary : "null"));

						// Only a changed summary longer than 255 characters is cut, to its first
						// 254: a 300-character summary becomes 254 characters, while one of
						// exactly 255 is kept.
						if ((!updatedSummary.equals(oldSummary)) && (updatedSummary.length() > 255)) {
							updatedSummary = updatedSummary.substring(0, 254);
						}
					} else {
						updatedSummary = null;
					}
				}
			}
		}

		// On create, or when a parent key is present, a missing summary falls back to
		// _jemh_FallbackSummary; on a plain update a missing summary leaves the current one in
		// place.
		if ((updatedSummary == null) && ((fRelatedIssue == null) || (fMap.get("parentIssueKey") != null))) {
			/*
			 * The original subject (default update summary) was already
			 * stripped of its issue id
			 */
			updatedSummary = (String) fMap.get("_jemh_FallbackSummary");
		}

		if (updatedSummary != null) {
			/* if there is no supplied summary, we allow the original summary to remain */
			fMap.remove("summary");
			// Both keys are removed once a summary is applied, so later processing of the same map
			// cannot apply them again.
			fMap.remove("_jemh_FallbackSummary");

			iip.setSummary(updatedSummary);
		}

		return null;
	}
	
	private BlacklistOutcomeBean getProjectSubjectBlacklistOutcome(Project p) {
		BlacklistOutcomeBean bean = null;
		if (p != null) {
			final String subject = fConfig.getMessageMetaData().getSubject();
			if (subject != null) {
				// Each blacklist entry that has a project and an expression is tried against the
				// whole subject with String.matches, so the expression must match the full
				// subject. The first match wins and yields a DROPPED outcome carrying its id and
				// expression. No project or no subject gives no outcome.
				final JEMHBlacklistingEntity[] projectBlacklistSubjects = fAos.getAllBlacklistEntitiesOfType(IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject, p);
				if (projectBlacklistSubjects.length > 0) {
					for (JEMHBlacklistingEntity projectBlacklistSubject : projectBlacklistSubjects) {
						if ((projectBlacklistSubject != null) && (projectBlacklistSubject.getProject() != null)) {
							final String regexp = projectBlacklistSubject.getSubjectRegexp();
							if ((regexp != null) && (subject.matches(regexp))) {
								//matched!
								final String reason = "[" + p.getKey() + "] Project defined Subject blacklist, with Subject: [" + subject + "], matching expression #" + projectBlacklistSubject.getID() + " [" + regexp + "]";
								bean = new BlacklistOutcomeBean(ProcessingOutcome.DROPPED, subject, reason, projectBlacklistSubject.getID(), regexp);
								break;
							}
						}
					}
				}
			}
		}

		return bean;
	}

	/**
	 * Update the description for an issue
	 * 
	 * @param iip
	 *            the input parameters
	 * @param velocityManager
	 *            used for comment prefixes
	 */
	public void setupDescription(IssueInputParameters iip, IJEMHVelocityManager velocityManager) {
		LOG.debug("setupDescription()");

		String updatedDescription = (String) fMap.get("description");
		if ((updatedDescription != null) && (updatedDescription.trim().length() > 0)) {
			ApplicationUser reporter = getApplicableReporter();
			PermissionManager mgr = ComponentAccessor.getPermissionManager();
			// On create, hasEditPermission is false but is never consulted, so a description
			// directive is always applied as is, without comment prefixes.
			final boolean hasEditPermission = (fRelatedIssue != null) && (mgr.hasPermission(ProjectPermissions.EDIT_ISSUES, fRelatedIssue, reporter));

			// On update, a description directive from a user without EDIT_ISSUES rejects the
			// message; otherwise it is applied and an update event is queued.
			if ((fRelatedIssue != null) && (!hasEditPermission)) {
				String msg = "During description update on [" + fRelatedIssue.getKey() + "], the updater [" + ((reporter != null) ? reporter.getName() + " / " + reporter.getEmailAddress() : "no user found") + "] was found to not have EDIT_ISSUE permission.";
				fReport.addMessage("Hints", msg);
				fReport.setOutcome(ProcessingOutcome.REJECTED);
			} else {
				/*
				 * do update
				 */
				fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
				iip.setDescription(updatedDescription);
			}
		} else if (fRelatedIssue == null) {
			/*
			 * On create, use the comment as the description, falling back to the description field.
			 */
			String description = (String) fMap.get("comment");
			// Without a description directive on create, the mail body ('comment') becomes the
			// description, falling back to the description key, which this fallback then removes
			// from the map. The text passes through the comment prefix templates; if that throws,
			// the unprefixed text is used.
			if (description == null) {
				description = (String) fMap.get("description");
				fMap.remove("description");
			}

			if ((description != null) && (description.trim().length() > 0)) {
				try {
					description = fMailUtils.updateCommentWithPrefixes(fRawMessage, fRelatedIssue, description, velocityManager);
					iip.setDescription(description);
				} catch (MessagingException e) {
					LOG.error("MessagingException during setupDescription: " + e.getLocalizedMessage(), e);
					iip.setDescription(description);
				}
			}
		}
	}

	/**
	 * @param iip
	 *            the input parameters
	 */
	public void setupEnvironment(IssueInputParameters iip) {
		LOG.debug("setupEnvironment()");

		String updatedEnvironment = (String) fMap.get("environment");
		// Any non-null environment value is applied and queues an update event, even an empty
		// string.
		if (updatedEnvironment != null) {
			fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
			iip.setEnvironment(updatedEnvironment);
		}
	}

	/**
	 * Method to process the body of the email and set as the default comment
	 * 
	 * @param velocityManager
	 *            used for comment prefixes
	 * @return the created comment, or null
	 */
	public Comment setupComment(IJEMHVelocityManager velocityManager) {

		Comment comment = null;

		Message message = (Message) fMap.get("_jemh_RawMessage");
		IssueManager issueMgr = ComponentAccessor.getIssueManager();

		// Comments are only made on an existing issue; without one the message is rejected.
		if (fRelatedIssue != null) {
			ApplicationUser applicableReporter = getApplicableReporter();
			/* determine the reporter of the comment, potential for override */
			ApplicationUser reporter = applicableReporter;
			boolean hasCommentPermission = false;

			String availableBody = (String) fMap.get("comment");

			String body = availableBody;
			// A null body skips comment creation without any report message.
			if (body != null) {
				body = body.trim();

				// An empty body is replaced by the profile default comment, which skips URL
				// blacklisting. A non-empty body has blacklisted URLs removed for the project
				// named in the map. With an empty body and no default comment, the body stays
				// empty and only a report message results.
				if ((body.trim().length() == 0) && (fConfig.getDefaultComment() != null)) {
					String msg = "Message contained no body, using Profile default comment";
					LOG.debug(msg);
					fReport.addMessage("General", msg);
					body = fConfig.getDefaultComment();
				} else {
					//remove all black listed URLs
					String projectKey = (String) fMap.get("project");
					Project project = null;
					if (projectKey != null) {
						project = fProjectManager.getProjectObjByKeyIgnoreCase(projectKey);
					}
					body = fMailUtils.removeBlacklistUrls(project, body);
				}

				if (body.isEmpty() == false) {

					try {
						// Prefix templates are applied using the raw message; if that fails, the
						// unprefixed body is kept and only logged.
						body = fMailUtils.updateCommentWithPrefixes(message, fRelatedIssue, body, velocityManager);
					} catch (MessagingException e) {
						LOG.error("MessagingException during setupComment getting body: " + e.getLocalizedMessage(), e);
					}

					// When setupAttachments built links, a '-----' separator and an attachments
					// table are appended, with an images row and a files row as present; for
					// example, a row '||<images label>|!a.png|thumbnail!|'.
					if ((fAttachFileList != null) || (fAttachImgList != null)) {

						final StringBuilder content = new StringBuilder();
						content.append(body).append("\n-----");

						final String attachmentsStr = fI18n.getText("jemh.common.attachments");
						content.append("\nh5. ").append(attachmentsStr);
						if (fAttachImgList != null) {
							final String imagesStr = fI18n.getText("jemh.common.images");
							content.append("\n||").append(imagesStr).append("|").append(fAttachImgList).append("|");
						}

						if (fAttachFileList != null) {
							final String filesStr = fI18n.getText("jemh.common.files");
							content.append("\n||").append(filesStr).append("|").append(fAttachFileList).append("|");
						}
						body = content.toString();
					}

					if (reporter != null) {
						// The comment is created on a fresh copy of the issue read by key; a null
						// applicable reporter instead rejects the message.
						final Issue actualIssue = issueMgr.getIssueObject(fRelatedIssue.getKey());

						// Service-management projects get a comment with public or internal
						// properties when that API is present; a MessagingException there rejects
						// the message. Other projects get a standard comment with group or role
						// visibility.
						if ((fRelatedIssue != null) 
								&& (fApiAccessor.getJsdApi() != null)
								&& EMHProjectAuthUtils.isJSDProject(fRelatedIssue.getProjectObject())) {
							try {
								comment = createJsdComment(reporter, body, actualIssue);
							} catch (MessagingException e) {
								fReport.addMessage("Exception", "Exception occurred during From address retrieval", e);
								fReport.setOutcome(ProcessingOutcome.REJECTED);
							}
						} else {
							comment = createStandardJiraComment(reporter, body, actualIssue);
						}
						
						if (comment != null) {
							/*
							 * add the comment email sender to the comment entity props
							 */
							tagCommentWithSenderInfo(comment);
						}

						LOG.debug("adding event ISSUE_COMMENTED");
						// ISSUE_COMMENTED is queued even when no comment was created, for example
						// when visibility rules rejected it.
						fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_COMMENTED_ID));
					} else {
						String msg = null;
						if (fRelatedIssue == null) {
							msg = "During issue creation/comment update on [subject=" + fMap.get("summary") + "], the updater was found to not exist in Jira.";
						} else {
							msg = "During comment update on [" + fRelatedIssue.getKey() + "], the updater was found to not exist in Jira.";
						}

						fReport.addMessage("Hints", msg);

						fReport.setOutcome(ProcessingOutcome.REJECTED);
					}
				} else {
					String msg = "No body found in message to create a comment with";
					LOG.debug(msg);
					fReport.addMessage("General", msg);
				}
			}
		} else {
			String msg = "No related issue identified to comment on";
			fReport.addMessage("Hints", msg);
			fReport.setOutcome(ProcessingOutcome.REJECTED);
		}
		return comment;
	}

	private Comment createJsdComment(ApplicationUser reporter, String body, Issue actualIssue) throws MessagingException {
		
		Comment jsdComment = null;
		// Without a From address, no comment is made and null is returned after logging.
		InternetAddress senderAddress = FromAddressExtractor.getFromAddress(fRawMessage, fConfig.getFromAddressParseOrder());
		if (senderAddress != null) {

			
			// When the reporter is the default reporter but the sender address differs from the
			// reporter's email, the default reporter is acting for a non-Jira sender, and the
			// comment is always public.
			boolean isDefaultReporter = reporter.getKey().equalsIgnoreCase(fConfig.getDefaultReporterUserKey());
			boolean isEmailSenderDefault = reporter.getEmailAddress().equalsIgnoreCase(senderAddress.getAddress());

			boolean isDefaultReporterForNonJiraUser = isDefaultReporter && !isEmailSenderDefault;

			Map<String, JSONObject> commentProps;
			if (isDefaultReporterForNonJiraUser) {
				/* public, as the default reporter acts for a non-Jira sender */
				commentProps = EntityPropertyUtils.generateJsdCommentProperties(true);
			} else {
				/*
				 * Decide if we want to create an internal or external comment
				 */

				/* internalComment=Directive for on the fly adjustments */
				String internalCommentDirective = (String) fMap.get("internalComment");
				// The internalComment directive is passed as a three-state value. When it is
				// absent the value is null and the API applies its own rule; otherwise it is the
				// parsed boolean, where anything but 'true' ignoring case is false.
				Boolean isInternalViaDirective = internalCommentDirective != null ? Boolean.parseBoolean(internalCommentDirective) : null;

				final boolean commentToBePublic =  fApiAccessor.getJsdApi().isCommentToBePublic(reporter, actualIssue, fConfig, isInternalViaDirective);

				commentProps = EntityPropertyUtils.generateJsdCommentProperties(commentToBePublic);
			}
			CommentManager commentMgr = ComponentAccessor.getCommentManager();

			// Created with the current time and the computed properties; service-management
			// comments get no group or role restriction.
			jsdComment = commentMgr.create(actualIssue, reporter, body, null, null, new Date(), commentProps, false);

		} else {
			LOG.error("Mail has no sender, cannot create JSD comment.");
		}
		return jsdComment;

	}

	private Comment createStandardJiraComment(ApplicationUser reporter, String body, Issue actualIssue) {
		
		Comment comment = null;

		CommentManager commentManager = ComponentAccessor.getCommentManager();

		Project issueProject = actualIssue.getProjectObject();
		// The viewable directive overrides the profile's default comment visibility; either value
		// may name a project role or a group.
		String viewableRoleOrGroup = (String) fMap.get("viewable");
		if (viewableRoleOrGroup == null ) {
			viewableRoleOrGroup = fConfig.getDefaultCommentVisibility();
		}
		boolean isViewableRoleOrGroupValid = false;
		boolean groupExists = false;
		boolean roleExists = false;
		boolean commentCreatorIsMemberOfRole = false;
		boolean commentCreatorIsMemberOfGroup = false;

		if ((viewableRoleOrGroup != null) && (viewableRoleOrGroup.trim().length() > 0)) {
			String groupLevel = null;
			Long roleLevelId = null;

			ProjectRoleManager projectRoleManager = ComponentAccessor.getComponentOfType(ProjectRoleManager.class);
			// A role is first looked up with the manager's string lookup, then by case-insensitive
			// name across all roles; with several case-insensitive matches, the last one wins.
			ProjectRole role = projectRoleManager.getProjectRole(viewableRoleOrGroup);

			/*
             * support retrieving the role by name through the
			 * full list of roles
			 */
			if (role == null) {
				/* try by name  and this time through the list */
				Collection<ProjectRole> projectRoles = projectRoleManager.getProjectRoles();
				for (ProjectRole projectRole : projectRoles) {
					if (projectRole.getName().equalsIgnoreCase(viewableRoleOrGroup)) {
						role = projectRole;
					}
				}
			}

			if (role != null) {
				roleExists = true;
				isViewableRoleOrGroupValid = true;
				
				ProjectRoleActors roleActors = projectRoleManager.getProjectRoleActors(role, issueProject);
				// A resolved role gives one of three results. If the reporter is an actor, a
				// role-restricted comment is created below. If not, and visibility is mandatory,
				// the message is rejected with no comment. If not, and visibility is optional, an
				// unrestricted comment is created at once.
				if (roleActors.contains(reporter)) {
					commentCreatorIsMemberOfRole = true;
					roleLevelId = role.getId();
					
					LOG.debug("setupComment(), the given comment viewable value [" + viewableRoleOrGroup + "] was resolvable to a project role [name=" + role.getName() +", id=" + roleLevelId +"]");
				}else if (fConfig.isCommentVisibilityOptional() == false){				
					String msg = "A comment viewable value was set [" + viewableRoleOrGroup + "], but the comment creator is not a member of the defined role \nCheck if your \"Viewable by Group/Role\" in your Default Project Mapping or Current Project Mapping > Comment Section has a roles/groups set.\nThe current project mapping used restricts comments to these Groups/Roles\nMore information here: https://kb.example/wiki/spaces/KB/pages/1797586967/Default+Project+Mapping+and+unwanted+inheritance+causing+inbound+mail+to+be+forwarded";
					fReport.addMessage("Hints", msg);
					fReport.setOutcome(ProcessingOutcome.REJECTED);
					
					LOG.debug("setupComment(), the given comment reporter is not a member of the role [" + role.getName() + "] comment visibility ignored");
				}else{
					LOG.debug("Creating comment with no visibility constraint");
					comment = commentManager.create(actualIssue, reporter, body, null, null, false);
				}
			} else {
				LOG.debug("setupComment(), the given comment viewable value [" + viewableRoleOrGroup + "] was not resolvable to a project role (thats fine btw).");
			}

			// The group path runs only when no role matched: an exact group lookup first, then a
			// case-insensitive match among the applicable reporter's own groups. Its three results
			// mirror the role path, with membership tested for the reporter argument.
			if (!isViewableRoleOrGroupValid) {
				LOG.debug("As not a role, looking up [" + viewableRoleOrGroup + "] as a group: ");
				GroupManager gm = fGroupManager;
				Group aGroup = gm.getGroup(viewableRoleOrGroup);

				/* lets  see if the group resolves by name as an alternative */
				if ((aGroup == null) && (fApplicableReporter != null)) {

					LOG.debug("The group/role is not a group either: [" + viewableRoleOrGroup + "], looking up groups for applicable reporter: " + fApplicableReporter.getUsername());

					/* match the value against the names of the reporter's groups */ 
					Set<Group> groups = ComponentAccessor.getUserUtil().getGroupsForUser(fApplicableReporter.getName());
					if (groups != null) {
						for (Group group : groups) {
							LOG.debug("Checking group ["+group.getName()+"] for match agaist: " + viewableRoleOrGroup);
							if (group.getName().equalsIgnoreCase(viewableRoleOrGroup)) {
								aGroup = group;
								break;
							}
						}
					}

				}

				if (aGroup != null) {

					groupExists = true;
					isViewableRoleOrGroupValid = true;
					
					Collection<ApplicationUser> groupMembers = gm.getUsersInGroup(aGroup);
					if (groupMembers.contains(reporter)) {
						commentCreatorIsMemberOfGroup = true;
						groupLevel = viewableRoleOrGroup;						
					}else if (fConfig.isCommentVisibilityOptional() == false){				
						String msg = "A comment viewable value was set [" + viewableRoleOrGroup + "] but the comment creator is not a member of the defined group";
						fReport.addMessage("Hints", msg);
						fReport.setOutcome(ProcessingOutcome.REJECTED);						
						
						LOG.debug("setupComment(), the given comment reporter is not a member of the group [" + aGroup.getName() + "] comment visibility ignored");
					} else {
						LOG.debug("Creating comment with no visibility constraint");
						comment = commentManager.create(actualIssue, reporter, body, null, null, false);
					}
					
				} else {
					LOG.debug("setupComment(), the given comment viewable value [" + viewableRoleOrGroup + "] was not resolvable to a group");
				}
			}

			// A value that is neither a role nor a group rejects the message. At most one comment
			// is created on any path: an unrestricted one from an optional branch, or a restricted
			// one here carrying either the group name or the role id, with the other left null.
			if (!isViewableRoleOrGroupValid) {

				String msg = "A comment viewable value was set [" + viewableRoleOrGroup + "] , but it could not be resolve to either a project role or a group, treating as a cause for rejection.";
				fReport.addMessage("Hints", msg);
				fReport.setOutcome(ProcessingOutcome.REJECTED);				
				
			} else if (groupExists && commentCreatorIsMemberOfGroup || roleExists && commentCreatorIsMemberOfRole) {

				LOG.debug("Creating comment with visibility constraint");
				comment = commentManager.create(actualIssue, reporter, body, groupLevel, roleLevelId, false);
			}
		} else {
			LOG.debug("Creating comment with no visibility constraint");
			// No visibility value at all gives an unrestricted comment.
			comment = commentManager.create(actualIssue, reporter, body, null, null, false);
		}
		
		return comment;

	}

	/**
	 * Special extract of the sender address tagging onto the newly created comment.
	 * @param comment the created comment
	 */
	private void tagCommentWithSenderInfo(Comment comment) {
		/*
		 * add from sender address to comment to support templateset outbound content
		 */
		try {
			// Only messages with a From address are tagged. The author tags the comment when it
			// holds EDIT_OWN_COMMENTS or EDIT_ALL_COMMENTS. Otherwise the default reporter tags it
			// on the author's behalf, but only if it exists, is a different user and holds
			// EDIT_ALL_COMMENTS. If none of these hold, a report message explains which condition
			// failed.
			InternetAddress senderAddress = FromAddressExtractor.getFromAddress(fRawMessage, fConfig.getFromAddressParseOrder());
			if (senderAddress != null) {
				ApplicationUser commentAuthor = comment.getAuthorApplicationUser();
				
				// hasPermission grants everything during creation, but this runs after
				// setupComment, which needs an existing issue, so these are real Jira checks.
				boolean authorCanEdit = commentAuthor != null && (
						this.hasPermission(ProjectPermissions.EDIT_OWN_COMMENTS, comment.getIssue(), commentAuthor) ||
						this.hasPermission(ProjectPermissions.EDIT_ALL_COMMENTS, comment.getIssue(), commentAuthor) 
						);
				
				if (authorCanEdit) {
					//add with sender address
					LOG.debug("Tagging comment with email user sender address: " + senderAddress + " as Sender");
					EntityPropertyUtils.tagComment(comment, commentAuthor, fRawMessage, fConfig, fReport, fMailUtils);
				} else {
					//act in the role of defaultReporter
					ApplicationUser defaultReporter = getDefaultReporter();
					boolean defaultReporterCanEdit = defaultReporter != null && this.hasPermission(ProjectPermissions.EDIT_ALL_COMMENTS, comment.getIssue(), defaultReporter);
					
					if (	defaultReporter != null && 
							(commentAuthor == null || !(defaultReporter.getKey().equals(commentAuthor.getKey()))) && 
							defaultReporterCanEdit) {
						//nominate the user on behalf of the commentAuthor
						
						LOG.debug("Tagging comment with email user sender address: " + senderAddress + " as Default Reporter");
						EntityPropertyUtils.tagComment(comment, defaultReporter, fRawMessage, fConfig, fReport, fMailUtils);
						
					} else {								
						//otherwise we have nobody acting under the commentAuthor, or the comment is created under the defaultReporter
						StringBuilder tagMessage = new StringBuilder();
												
						tagMessage.append("Could not add email sender address as Comment Entity Property, for use in outbound notification Template Sets. ");
						
						tagMessage.append("Comment author [").append(commentAuthor != null ? commentAuthor.getUsername() : "null").append("] does not have permission to edit comments on the Project [" + comment.getIssue().getProjectObject().getKey() + "]. ");
						
						if (defaultReporter == null) {
							tagMessage.append("The Default Reporter has not been defined. A Default Reporter is used to add Comment Entity Properties on behalf of users who lack the EDIT_OWN_COMMENT, or EDIT_ALL_COMMENTS project permissions.");
						} else if (commentAuthor != null && defaultReporter.getKey().equals(commentAuthor.getKey())) {
							tagMessage.append("The Comment author [" + commentAuthor.getUsername() + "] is also the Default Reporter, and cannot add Comment Entity Properties on behalf of other users. Users without the EDIT_OWN_COMMENTS project permission will no be able to add Comment Entity Properties to the comment.");
						} else {
							tagMessage.append("The Default Reporter [").append(defaultReporter.getUsername()).append("] lacks the EDIT_ALL_COMMENTS project permission, and cannot add Comment Entity Properties on behalf of the author [").append(commentAuthor != null ? commentAuthor.getUsername() : "null").append("].");
						}
						
						final String msg = tagMessage.toString();
						fReport.addMessage("General", msg);
						LOG.debug(msg);
					}

				}			
			}
		}catch (MessagingException e) {
			LOG.error("MessagingException during tagCommentWithSenderInfo: " + e.getLocalizedMessage(), e);
			fReport.addMessage("General", "Unable to tag comment with sender information", e);
		}
	}

	/**
	 * Update any custom fields on the supplied message which has
	 * custom.fieldName as a prefix.
	 * 
	 * @param project related project
	 * @param iip the IssueInputParameters
	 */
	public void setupCustomFields(Project project, IssueInputParameters iip) {
		
		LOG.debug("setupCustomFields()");

		// The email sent-date field is filled only on create. The message's Sent date is formatted
		// with Jira's date-time picker pattern in the application's default locale, falling back
		// to the JVM locale. A message without a Sent date leaves the field unset with no message.
		if (fRelatedIssue == null) {
			/* Get supplied email date if configured */
			String emailSentDateCFId = fConfig.getEmailSentDateCFId();
			if (emailSentDateCFId != null) {

				Locale locale = ComponentAccessor.getApplicationProperties().getDefaultLocale();
				if (locale == null) {
					LOG.debug("Using Java Default Locale: Application Properties default locale null");
					locale = Locale.getDefault();
				}

				try {
					Date sentDate = fRawMessage.getSentDate();

					if (sentDate != null) {

						final String dateFormatValue = ComponentAccessor.getApplicationProperties().getDefaultBackedText("jira.date.time.picker.java.format");
						if (dateFormatValue != null) {
							DateFormat formatter = new SimpleDateFormat(dateFormatValue, locale);
							String dateAsStr = formatter.format(sentDate);
	
							CustomField cf = fCustomFieldManager.getCustomFieldObject(emailSentDateCFId);
							if (cf != null) {
								iip.addCustomFieldValue(cf.getId(), new String[] { dateAsStr });
							} else {
								fReport.addMessage("General", "The SentDate could not be set, as the referred field was not found: " + emailSentDateCFId);
							}
						} else {
							LOG.error("Unable to locate " + "jira.date.time.picker.java.format" + " format for use with emailSentDate [cfId="+emailSentDateCFId+"] with value: " + new SimpleDateFormat().format(sentDate));
						}
					}
				} catch (MessagingException e) {
					LOG.error("MessagingException during setupCustomFields: " + e.getLocalizedMessage(), e);
					fReport.addMessage("General", "The SentDate could not be extracted from the email", e);
				}
			}
		}

		if (project != null) {
			// All remaining custom fields are delegated to the helper, which shares the map and
			// report, and only when a project is known.
			fEMHCustomFieldHelper.setupCustomFields(iip, fApplicableReporter);
		}
	}

	/**
	 * Method to identify and update the issue security level of the related issue if applicable
	 */
	public void setupIssueSecurityLevel() {
		LOG.debug("setupIssueSecurityLevel()");

		// Works only on an existing issue and stores the change directly on it, not through input
		// parameters; a project without an issue security scheme is left unchanged.
		Project project = fRelatedIssue.getProjectObject();
		Scheme scheme = fJiraDataAccessor.getIssueSecuritySchemeFor(project);

		if (scheme != null) {
			LOG.debug("Project [" + project.getKey() + "] has security scheme [" + scheme.getName() + "]");

			IssueSecurityLevelManager islm = fJiraDataAccessor.getIssueSecurityLevelManager();

			// A profile level name is matched ignoring case among the levels visible to the
			// privileged user; without a profile level the project default is used. If the name
			// matches no visible level, securityLevelId stays null and null is stored on the
			// issue.
			String securityLevel = fConfig.getIssueSecurityLevel();
			Long securityLevelId = null;
			if (securityLevel != null) {
				ApplicationUser privilegedUser = fConfig.getPrivilegedUser();
				List<IssueSecurityLevel> secLevels = islm.getUsersSecurityLevels(project, privilegedUser);

				for (IssueSecurityLevel issueSecurityLevel : secLevels) {
					if (issueSecurityLevel.getName().equalsIgnoreCase(securityLevel)) {
						LOG.info("Matched security level:" + issueSecurityLevel.getName());

						securityLevelId = issueSecurityLevel.getId();
						break;
					}
				}
			} else {
				LOG.info("Using default security level for project [" + project.getKey() + "]");
				securityLevelId = islm.getDefaultSecurityLevel(project);
			}

			LOG.info("setting issue with securitLevelId: " + securityLevelId);
			MutableIssue mi = (MutableIssue) ComponentAccessor.getIssueManager().getIssueObject(fRelatedIssue.getId());
			mi.setSecurityLevelId(securityLevelId);
			mi.store();
		}
	}

	/**
	 * Will work to set the supplied Issue Type and Migrate the Issue Workflow
	 * State.
	 * @param project the project of interest
	 * @param iip the IssueInputParameters
	 */
	public void setupIssueType(Project project, IssueInputParameters iip) {
		LOG.debug("setupIssueType()");

		/* lets get the issue type / status param, and the current state */
		String issueTypeVal = (String) fMap.get("issueType");
		// issueType and issueType.status drive this method; on update nothing happens unless an
		// issue type is supplied.
		String statusVal = (String) fMap.get("issueType.status");

		if (fRelatedIssue != null) {
			if (issueTypeVal == null) {
				/* if not provided on update exit */
				return;
			}
		}

		IssueType oldIssueType = null;
		if (fRelatedIssue != null) {
			if (fRelatedIssue.getIssueType() != null) {
				oldIssueType = fRelatedIssue.getIssueType();
			}
		}

		IssueType issueType = null;

		// If we have a parent issue, filter below for sub-task issue types
		if (fParentIssue != null) {

			// With a parent issue, only sub-task types are considered. With no value the project's
			// first sub-task type is taken; otherwise a type must match by name, translated name
			// or id, ignoring case. The method always returns after this block, so status
			// directives never apply to sub-tasks.
			if (project != null) {
				LOG.debug("As parent issue determined, attempting to set sub-task issue type");

				IssueTypeSchemeManager itsm = ComponentAccessor.getIssueTypeSchemeManager();
				Collection<IssueType> issueSubtasks = itsm.getSubTaskIssueTypesForProject(project);

				for (IssueType aSubtaskType : issueSubtasks) {
					if ((issueTypeVal == null) || aSubtaskType.getName().equalsIgnoreCase(issueTypeVal) || aSubtaskType.getNameTranslation().equalsIgnoreCase(issueTypeVal) || aSubtaskType.getId().equalsIgnoreCase(issueTypeVal)) {
						issueType = aSubtaskType;
						break;
					}
				}
			}

			if (issueType != null) {
				LOG.info("Setting subtask issuetype: " + issueType.getName());
				iip.setIssueTypeId(issueType.getId());
			} else {
				// if we reach here, the issueTypeVal didnt match a
				// subtask, so issue type not allowed
				LOG.info("No valid subtask issue type was found" + ((issueTypeVal != null) ? " for provided value: " + issueTypeVal : ""));
				String detail = "NO PROJECT";
				if (project != null) {
					detail = "[" + project.getKey() + "]";
				}
				fReport.addMessage("Directives", "No sub-task issue type was found for [" + issueTypeVal + "] in project: " + detail);
			}

			return;
		}

		if (issueTypeVal != null) {
			LOG.debug("supplied issueTypeVal: [" + issueTypeVal + "]");
		}

		/*
		 * doesnt apply for sub-tasks here, they get handled and return early
		 */
		IssueTypeSchemeManager itsm = ComponentAccessor.getIssueTypeSchemeManager();
		if (project != null) {

			Collection<IssueType> validIssues = itsm.getIssueTypesForProject(project);
			
			if (issueType == null) {
				// Standard types match by name ignoring case, by trimmed translated name exactly,
				// or by id ignoring case. The loop does not break, so the last matching type wins,
				// and the match is re-read through the constants manager.
				for (IssueType aType : validIssues) {
				    
					if ((aType == null) || (aType.getName() == null)) {
						LOG.debug("Typename was null");
						continue;
					}
					String typeName = aType.getName();
					typeName = typeName.trim();
					
					String translatedTypeName = aType.getNameTranslation();
					if (translatedTypeName != null) {
						translatedTypeName = translatedTypeName.trim();
					}
					
					String typeID = aType.getId();
	
					if ((issueTypeVal != null) &&((typeName.equalsIgnoreCase(issueTypeVal))
							|| ((translatedTypeName != null) && (translatedTypeName.equals(issueTypeVal)))
							|| (typeID.equalsIgnoreCase(issueTypeVal)))) {
						
						/*
						 *  We are only supporting non-sub-type to
						 *  non-subtype type migration for now.
						 */
						issueType = fConstantsManager.getIssueType(aType.getId());                            
					}
				}
			}
		}

		// An update requires EDIT_ISSUES, otherwise the directive is reported and ignored; on
		// create hasPermission grants it to any non-null reporter.
		if (issueTypeVal != null) {
			/* first of all lets make sure the person can even do this. */
			if ((fRelatedIssue != null)
					&& !this.hasPermission(ProjectPermissions.EDIT_ISSUES, fRelatedIssue, fApplicableReporter)) {
				String msg = "Unable to set the given issueType [" + issueTypeVal + "], the reporter [" + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found") + "] does not have the EDIT_ISSUE permission.";
				fReport.addMessage("Directives", msg);
				return;
			}
			
			// An unknown type on create falls back to the project default type or the first
			// standard type. On update the current type and workflow state are kept. Either way
			// the case is reported and an update event is queued.
			if (issueType == null) {

				if (project == null) {
					String msg = "No project has been defined yet so cannot derive issue type from project";
					fReport.addMessage("Directives", msg);

					LOG.debug(msg);
					return;
				}

				String msg = "Supplied Issue Type Value [" + issueTypeVal + "] was not found in Project [" + project.getKey() + "]. ";

				/*
				 * Issue type set but not found for 'create' case; Use project default
				 */
				if (fRelatedIssue == null) {
					issueType = getDefaultIssueType(itsm, project);
					if (issueType != null) {
						/*
						 * Use project default issue type as fallback
						 */
						iip.setIssueTypeId(issueType.getId());
					}
				} else {
					msg += "Retaining original issue type [" + fRelatedIssue.getIssueType().getName() + "] and workflow state.";
				}

				fReport.addMessage("Directives", msg);

				LOG.warn(msg);
				fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
			} else {

				// A status cannot be applied on create, so supplying one swaps the resolved type
				// for the project default type and sets it here.
				if (fRelatedIssue == null) {
					/*
					 * Cannot apply status field for create
					 */
					if ((statusVal != null) && (!statusVal.isEmpty())) {
						String msg = "Supplied Status not allowed on create! Cannot migrate to Issue Type with name [" + issueType.getName() + "] and ID ["
								+ issueType.getId() + "] on create. Due to Supplied Status being found. Default issue type will be used instead...";
						fReport.addMessage("Directives", msg);
						LOG.debug(msg);
						issueType = getDefaultIssueType(itsm, project);
						if (issueType != null) {
							iip.setIssueTypeId(issueType.getId());
						}
					}
				} else {
					/*
					 * The rest of these checks only apply to issue update operation
					 */
					if (oldIssueType == null) {
						String msg = "Original issue type of the issue was not found! Aborting issue type migration.";
						fReport.addMessage("Directives", msg);
						LOG.warn(msg);
						return;
					}

					// On update, the supplied type and status choose the path. The same type with
					// no status is only reported. A new type with no status keeps the current
					// status, if the new workflow has it. A supplied status is resolved first, and
					// the migration is skipped when it cannot be found.
					if (oldIssueType.getId().equals(issueType.getId()) && ((statusVal == null) || (statusVal.isEmpty()))) {
						/*
						 * Supplied issue type was the same as old issue type with no supplied Status found
						 */
						final String msg = "Supplied issue type [" + issueTypeVal + "] was the same as old issue type with name [" + issueType.getName() + "] and id [" + issueType.getId() + "] with no supplied Status found.";
						fReport.addMessage("Directives", msg);
						LOG.debug(msg);
					} else {
						if ((statusVal == null) || (statusVal.isEmpty())) {
							/*
							 * We have found a different Issue Type than the old Issue Type
							 * and we have not found a supplied Status value.
							 * We now want to maintain the original Status if it exists in the new Issue Type Workflow
							 * and put the issue into such Status.
							 */
							final Long currentIssueId = fRelatedIssue.getId();
							Status oldStatus = fRelatedIssue.getStatus();

							migrateIssueTypeWithStatus(currentIssueId, oldIssueType, issueType, project, iip, oldStatus);
							return;

						} else {
							/*
							 * If we have found a Status, we want to check if it exists in 
							 * the newIssueType's Workflow and if so, we want to move to that workflow to that Status.
							 */

							Status newStatus = getStatusFromSuppliedValue(project, statusVal, issueType, issueTypeVal);

							if (newStatus != null) {
								final Long currentIssueId = fRelatedIssue.getId();
								/*
								 * Now we have a new Issue Type and a Status ID which we are reasonably sure will be present 
								 * in the New Issue Type's workflow continue
								 */
								migrateIssueTypeWithStatus(currentIssueId, oldIssueType, issueType, project, iip, newStatus);
								return;
							}
						}
					}
				}
			}
		} else {
			/* No issue type value, lets see if we have a status. */

			if ((statusVal != null) && (issueTypeVal == null)){
				// A status without an issue type is reported and ignored; on create with neither
				// directive, the project's default type is used when it has one.
				String msg = "Unable to set the supplied Status value [" + statusVal + "]." +
						" Cannot find a supplied Issue Type value." +
						" NOTE: Status directive issueType.status requires an accompanying issueType directive to be set.";
				fReport.addMessage("Directives", msg);
				LOG.debug(msg);
				return;   				
			} else if (fRelatedIssue == null) {
				/*
				 * No issue type was provided on create, so use the project's
				 * default issue type if it has one.
				 * NOTE - The project default issue type may not be one which is valid on
				 * creation.
				 */
				IssueType projectDefaultIssueType = itsm.getDefaultIssueType(project);

				if (projectDefaultIssueType != null) {
					String projectName = (project.getName() != null) ? project.getName() : "";

					LOG.debug("Setting project defined default [" + projectName + "] issue type: " + projectDefaultIssueType.getName());
					issueType = projectDefaultIssueType;
				}
			}
		}

		// The type is only written here when no status was supplied; status paths set it inside
		// migrateIssueTypeWithStatus or not at all. If nothing set a type, a hint warns that
		// Jira's project default applies.
		if ((issueType != null) && ((statusVal == null) || statusVal.isEmpty())) {			
			/* set the CUSTOM ISSUE TYPE */
			iip.setIssueTypeId(issueType.getId());
		} else if (iip.getIssueTypeId() == null) {
			String msg = "No issue type has been set up, the default for the project will be used, which may have custom field requirements for issue creation...";
			fReport.addMessage("General", msg);
		}
		LOG.debug("setupIssueType() complete");
	}

	/**
	 * Will migrate an existing Issue from one Issue Type to another with a specified Status Id.
	 * @param issueId the issue ID to migrate
	 * @param oldIssueType the old issue type
	 * @param newIssueType the new issue type
	 * @param project the project of interest
	 * @param iip the IssueInputParameters
	 * @param newStatus the new Status
	 */

	private void migrateIssueTypeWithStatus(Long issueId, IssueType oldIssueType, IssueType newIssueType, Project project, IssueInputParameters iip, Status newStatus) {
		// The issue is reloaded by id so the workflow manager acts on a mutable copy; the
		// permission check that follows uses the related issue.
		MutableIssue anIssue = JiraDataAccessor.getAccessor().getIssueManager().getIssueObject(issueId);

		String newStatusId = newStatus.getId();
		String errorMsg = "Unable to set the supplied Issue Type [" + newIssueType.getName() + "] with id [" + newIssueType.getId() + "] ";

		/*
		 * the email sender needs the MOVE_ISSUES permission before performing the migrate operation
		 */
		if (this.hasPermission(ProjectPermissions.MOVE_ISSUES, fRelatedIssue, fIdentifiedEmailSender) && (anIssue != null)) {

			// MOVE_ISSUES is checked for the identified email sender, not the applicable reporter;
			// a missing sender fails the check and the issue keeps its type and state.
			WorkflowSchemeManager workflowSchemeManager = JiraDataAccessor.getAccessor().getWorkflowSchemeManager();
			WorkflowManager workflowManager = JiraDataAccessor.getAccessor().getWorkflowManager();

			String currentStatusId = fRelatedIssue.getStatus().getId();

			String originalWorkflowName = workflowSchemeManager.getWorkflowName(project, oldIssueType.getId());
			String newWorkflowName = workflowSchemeManager.getWorkflowName(project, newIssueType.getId());

			// The new workflow comes from the project's workflow scheme for the new type; the
			// target status must be one of that workflow's linked statuses, compared by id.
			JiraWorkflow newWorkflow = workflowManager.getWorkflow(newWorkflowName);
			Status newWorkflowStatus = null;

			if (newWorkflow != null) {
				List<Status> statuses = newWorkflow.getLinkedStatusObjects();

				for (Status aStatus : statuses) {
					if (aStatus.getId().equals(newStatusId)) {
						newWorkflowStatus = aStatus;
						break;
					}
				}

				if (newWorkflowStatus == null) {
					String msg = "Unable to set the supplied Issue Type [" + newIssueType.getName() + "], with Status. No Status found with name [" + newStatus.getName() + "] and ID [" + newStatusId
							+ "] in the Workflow related to the new Issue Type, workflow name [" + newWorkflowName + "]. The issue will retain the previous "
							+ "issue type and workflow state.";
					fReport.addMessage("Directives", msg);
					LOG.error(msg);
				} else {
					try {

						if ((currentStatusId != null) && (!currentStatusId.isEmpty())) {

							// When both type and status are unchanged, only the type id is set
							// again. Otherwise the issue is migrated to the new workflow and
							// status, the type id is set and an update event is queued. A
							// WorkflowException leaves the type and state as they were and is
							// reported.
							if ((currentStatusId.equals(newWorkflowStatus.getId())) && (newIssueType.getId().equals(fRelatedIssue.getIssueType().getId()))) {
								iip.setIssueTypeId(newIssueType.getId());
								String msg = "Both supplied Issue Type and Status are the same as original." +
										" Supplied Issue Type with name [" + newIssueType.getName() + "] was the same as old issue type with name [" + fRelatedIssue.getIssueType().getName() + "] and id [" + fRelatedIssue.getIssueType().getId() + "]." +
										"Supplied Status [" + newWorkflowStatus.getName() + "] was the same as old Status with name ["+ fRelatedIssue.getStatus().getName() + "]"+ " and id [" + fRelatedIssue.getStatus().getId() +"].";								
								fReport.addMessage("Directives", msg);
								LOG.debug(msg);
							} else {
								workflowManager.migrateIssueToWorkflow(anIssue, newWorkflow, newWorkflowStatus);
								iip.setIssueTypeId(newIssueType.getId());

								//adding an event because as soon as we migrate the issueType we will get this diff
								fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));

								String msg = "Attempted to migrate issue to new Issue Type [" + newIssueType.getName() + "] with id [" + newIssueType.getId() + "] with the status ["
										+ newWorkflowStatus.getName() + "] with id [" + newWorkflowStatus.getId() + "]";
								LOG.debug(msg);
								fReport.addMessage("Directives", msg);
							}
						} else {
							String msg = errorMsg + "Status with ID [" + newStatusId + "] there was an error with trying to retrieve the current status of the issue. The issue will retain the previous issue type and workflow state.";
							fReport.addMessage("Directives", msg);
							LOG.error(msg);
						}

					} catch (WorkflowException we) {
						String msg = errorMsg + "Workflow of new Issue Type [" + newIssueType.getName() + "] Workflow Name [" + newWorkflowName + "] is not compatible with the old Issue Type ["
								+ oldIssueType.getName() + "] Workflow Name [" + originalWorkflowName + "] The issue will retain the previous issue type and workflow state.";
						LOG.error(msg, we);
						fReport.addMessage("Directives", msg);
					}
				}
			} else {
				String msg = "There was an error changing to the issue type [" + newIssueType + "] workflow for this issue type cannot be found. The issue will retain the previous issue type and workflow state.";
				LOG.error(msg);
				fReport.addMessage("Directives", msg);
			}
		} else {
			String msg = errorMsg + "Status with ID [" + newStatusId + "] the emailSender [" + ((fIdentifiedEmailSender != null) ? fIdentifiedEmailSender.getName() : "no user found") + "] does not have the MOVE_ISSUES permission for project [" + project.getKey() + "]. The issue will retain the previous issue type and workflow state.";
			LOG.error(msg);
			fReport.addMessage("Directives", msg);
		}
		
		LOG.debug("setupIssueType() complete.");
	}

	/**
	 * Get the Default Issue Type. 
	 * First checks the project's default issue type mapping, then falls back to the first non sub-task issue type of the project.
	 * @param itsm the IssueTypeSchemeManager reference
	 * @param project the related project
	 * @return defaultProjectIssueType
	 */
	private IssueType getDefaultIssueType(IssueTypeSchemeManager itsm, Project project) {
		/*
		 * We will first use Jira Project's default Issue Type mapping if it exists.
		 */
		IssueType defaultProjectIssueType = null;
		// Tries the scheme's default type first, then the first non-sub-task type in the project's
		// list. Each choice is reported, and null is returned with a message if the project has no
		// standard type.
		defaultProjectIssueType = itsm.getDefaultIssueType(project);
		/*
		 * If we have not found the Jira Project's default Issue Type, we will use the
		 * first Issue Type found which is not a sub-issue type from the available Issue
		 * Types in that Project.
		 */
		if (defaultProjectIssueType == null) {
			Collection<IssueType> projectIssueTypes = itsm.getIssueTypesForProject(project);

			for (IssueType issueType2 : projectIssueTypes) {
				if (!issueType2.isSubTask()) {
					defaultProjectIssueType = issueType2;
					break; // no need to check anymore, don't want loads of default issue types.
				}
			}

			if (defaultProjectIssueType != null) {
				final String msg = "Falling back to JIRA default by not setting one. Resolved to Issue Type with name [" + defaultProjectIssueType.getName() + "] and id [" + defaultProjectIssueType.getId()
						+ "].";

				LOG.warn(msg);
				fReport.addMessage("Directives", msg);
			}
		} else {
			final String msg = "Falling back to project's default Issue Type with name [" + defaultProjectIssueType.getName() + "] and id [" + defaultProjectIssueType.getId() + "].";

			LOG.warn(msg);
			fReport.addMessage("Directives", msg);
		}

		if (defaultProjectIssueType == null) {
			final String msg = "Unable to find a default issue type in Project [" + project.getKey() + "].";

			LOG.warn(msg);
			fReport.addMessage("Directives", msg);
		}

		return defaultProjectIssueType;
	}

	/**
	 * Get the new status to be used from the supplied Status and Issue Type
	 * @param project the related project
	 * @param statusVal the supplied Status
	 * @param issueType the supplied Issue Type
	 * @param issueTypeVal the issue type value
	 * @return newStatus
	 */
	private Status getStatusFromSuppliedValue(Project project, String statusVal, IssueType issueType, String issueTypeVal) {

		Status foundStatus = null;

		final String defaultMsg = "The issue will attempt progress using provided default issue type in project mapping "
				+ "(if provided; uses Jira default issue type if not) during create. Or for issue update/comment will "
				+ "progress as normal using the original issue type's workflow...";

		if ((statusVal != null) && !(statusVal.isEmpty())) {

			if ((issueType != null) && ((issueTypeVal != null) && (!issueTypeVal.isEmpty()))) {

				/*
				 * Grab the workflow linked to the new Issue Type in the Project
				 */

				JiraWorkflow issueTypeWorkflow = JiraDataAccessor.getAccessor().getWorkflowManager().getWorkflow(project.getId(), issueType.getId());

				/*
				 * Try to get by Status ID however may not be ID and probably user inputted string
				 */
				Status tempStatus = JiraDataAccessor.getAccessor().getStatusManager().getStatus(statusVal);

				// The value is first tried as a status id across all statuses, so an id is
				// accepted without checking here that it belongs to the workflow;
				// migrateIssueTypeWithStatus checks that later. Otherwise it must equal a status
				// name in the new type's workflow exactly, case included.
				if (tempStatus == null) {
					/*
					 * Further Status search by Status name.
					 */
					List<Status> allIssueTypeStatuses = issueTypeWorkflow.getLinkedStatusObjects();

					for (Status status : allIssueTypeStatuses) {
						/*
						 * Should be 1 status in a workflow with a particular name.
						 */
						if (status.getName().equals(statusVal)) {
							foundStatus = status;
							break;
						}
					}
				} else {
					foundStatus = tempStatus;
				}

				if (foundStatus == null) {
					String msg = "Supplied Status value [" + statusVal + "] was not found in resolved Issue Type [" + issueType.getName() + "] Workflow ["
							+ issueTypeWorkflow.getName() + "] " + defaultMsg;
					fReport.addMessage("Directives", msg);
					LOG.error(msg);
				}

			} else {
				String msg = "Supplied Status value [" + statusVal + "] was not found due to having no related Issue Type resolved. " + defaultMsg;
				fReport.addMessage("Directives", msg);
				LOG.error(msg);
			}

		} else {
			String msg = "No supplied Status value was found!" + defaultMsg;
			fReport.addMessage("Directives", msg);
			LOG.error(msg);
		}

		return foundStatus;
	}

	/**
	 * Update the due date of an issue
	 * 
	 * @param iip the IssueInputParameters
	 */
	public void setupDueDate(IssueInputParameters iip) {
		LOG.debug("setupDueDate()");

		final String suppliedFormat = (String)fMap.get("dueDateFormat");
		final String unprocessedDate = (String)fMap.get("dueDate");
		// The optional dueDateFormat is given to EMHDateUtils, which returns the pattern used to
		// parse the value; a null pattern skips the field with no message.
		if (unprocessedDate != null) {

			EMHDateUtils emhd = new EMHDateUtils(fConfig, fReport);
			emhd.setSuppliedDateFormatString(suppliedFormat);

			final String candidateDateFormat = emhd.getDateFormatStringFor(unprocessedDate);
			if (candidateDateFormat != null) {
				try {
					
					// Parsing and reformatting both use the current user's locale, or the JVM
					// default when that is null.
					Locale locale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
					if (locale == null) {
						locale = Locale.getDefault();
					}

					LOG.debug("Parsing supplied dueDate [" + unprocessedDate + "] with identified format [" + candidateDateFormat + "] with locale " + locale.toString());
					DateFormat formatter = new SimpleDateFormat(candidateDateFormat, locale);
					Date convertedDate = formatter.parse(unprocessedDate);
					/* Parsed */

					/* Re-format to Jira Date format and assign the new value */
					final String jiraDateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedText("jira.date.picker.java.format");
					// If the detected pattern already equals Jira's date picker pattern, the
					// original text is passed through unchanged. Otherwise the parsed date is
					// re-rendered in that pattern; for example, a value parsed with 'dd.MM.yyyy'
					// is emitted in the picker pattern.
					if (jiraDateFormat.equals(candidateDateFormat)) {
						/* same, just assign */
						String msg = "Setting converted dueDate from [" + unprocessedDate + "] through Jira date format [" + jiraDateFormat + "]";
						LOG.debug(msg);
						fReport.addMessage("Field Processor", msg);

						iip.setDueDate(unprocessedDate);
					} else {
						DateFormat jiraFormatter = new SimpleDateFormat(jiraDateFormat, locale);
						final String formattedConvertedDate = jiraFormatter.format(convertedDate);
						/* format and assign */
						String msg = "Setting converted dueDate from [" + unprocessedDate + "] to [" + formattedConvertedDate + "] through Jira date format [" + jiraDateFormat + "]";
						LOG.debug(msg);
						fReport.addMessage("Field Processor", msg);

						//Set as string
						iip.setDueDate(formattedConvertedDate);
					}

				} catch (NullPointerException npe) {
					// Each failure is reported and leaves the due date unset: a
					// NullPointerException, an IllegalArgumentException from an invalid pattern,
					// or a ParseException from a value that does not fit the pattern.
					String msg = "NullPointerException.  The due date set by the field [dueDate] couldn't be processed as there was no ["+"dueDateFormat"+"] SimpleDateFormat value or configured default";
					fReport.addMessage("General", msg, npe);
				} catch (IllegalArgumentException ia) {
					String msg = "IllegalArgumentException. The due date set by the field [dueDate] couldn't be processed with the due date format [" + 
							unprocessedDate + " / " + candidateDateFormat +
							"] set by the field [" + "dueDateFormat" + "]";
					fReport.addMessage("General", msg);
				} catch (ParseException e) {
					String msg = "ParseException: The due date set by the field [dueDate] couldn't be processed with the due date format [" +
							unprocessedDate + " / " + candidateDateFormat +
							"] set by the field [" + "dueDateFormat" + "]";
					fReport.addMessage("General", msg);
				}
			}
		}
	}

	public void setupAffectsAndFixVersions(Project project, final IssueInputParameters iip) {
		
		if (project != null) {

			LOG.info("setupAffectsAndFixVersions() : project=" + project.getKey());

			String fixVersionsProp = (String) fMap.get("fixVersions");
			String affectsVersionsProp = (String) fMap.get("affectsVersions");

			// Returns when both directives are blank, so an existing issue keeps its versions.
			if ((fixVersionsProp == null) || (fixVersionsProp.trim().length() == 0)) {
				/* prevent overriding existing value with wild card */
				if (((affectsVersionsProp == null) || (affectsVersionsProp.trim().length() == 0))) {
					return;
				}
			}

			// On create, hasProjectPermission grants this to any non-null reporter and project; on
			// update EDIT_ISSUES is required.
			if (!this.hasProjectPermission(ProjectPermissions.EDIT_ISSUES, project, fApplicableReporter, (fRelatedIssue == null))) {
				String msg = "Unable to set the affects and fix versions, the reporter [" + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found") + "] does not have the SCHEDULE_ISSUE permission.";
				fReport.addMessage("General", msg);
				return;
			}

			final Collection<Version> applicableVersions = project.getVersions();
			
			/* Lets process the fixForVersions first. */
			List<Long> fixForVersionIds = new ArrayList<>();
			if ((fixVersionsProp != null) && (fixVersionsProp.trim().length() > 0)) {

				// Names are matched ignoring case against the project's versions. Unmatched names
				// are reported along with the available versions, and only matched ids are set; if
				// every name fails, an empty id array is set.
				String[] matchFixVersion = fixVersionsProp.split(",");
				for (int i = 0; i < matchFixVersion.length; i++) {

					matchFixVersion[i] = matchFixVersion[i].trim();
					boolean matched = false;

					for (Version aVer : applicableVersions) {
						if (aVer.getName().equalsIgnoreCase(matchFixVersion[i])) {
							LOG.debug("FixVersion match found: " + aVer.getName());

							fixForVersionIds.add(aVer.getId());
							matched = true;
							break;
						}
					}

					if (matched == false) {

						String msg = "setupAffectsAndFixVersions(): fixForVersion [" + matchFixVersion[i] + "]" + " not found in project [" + project.getKey() + ",available: " + EMHStringUtils.toCSV(applicableVersions);
						
						fReport.addMessage("General", msg);
					}
				}
				iip.setFixVersionIds(fixForVersionIds.toArray(new Long[] {}));
			}

			/* Lets process the affected versions now, fixForVersions already done */
			List<Long> affectsVersionIds = new ArrayList<>();
			if ((affectsVersionsProp != null) && (affectsVersionsProp.trim().length() > 0)) {

				String[] matchAffectedVersion = affectsVersionsProp.split(",");
				for (String s : matchAffectedVersion) {
					s = s.trim();
					boolean matched = false;

					for (Version aVer : applicableVersions) {
						if (aVer.getName().equalsIgnoreCase(s)) {
							LOG.debug("AffectedVersion match found: " + aVer.getName());

							affectsVersionIds.add(aVer.getId());
							matched = true;
							break;
						}
					}

					if (matched == false) {

						String msg = "setupAffectsAndFixVersions(): affectsVersion [" + s + "]" + " not found in project [" + project.getKey() + ",available: " + EMHStringUtils.toCSV(applicableVersions);
						fReport.addMessage("General", msg);
					}
				}
				iip.setAffectedVersionIds(affectsVersionIds.toArray(new Long[] {}));
			}

			// An update event is queued whenever either directive is present, even if no version
			// matched.
			fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
		} else {
			LOG.info("setupAffectsAndFixVersions() : project=NOT FOUND");
		}
	}
	
	// *************************************************************************************************
	// * Methods for setting up project fields
	// *************************************************************************************************

	/**
	 * Determine and set the reporter for the issue
	 * @param issueProject the related project
	 * @param iip the IssueInputParameters
	 */
	public void setupReporter(Project issueProject, IssueInputParameters iip) {
		LOG.debug("setupReporter()");
		
		boolean hasDefaultReporter = fDefaultReporterUserKey != null;
		boolean isDefaultReporterOverridesDerivedReporter = fConfig.isDefaultReporterOverridesDerivedReporter();		
		
		String reporterKeyVal = null;

		Object parentIssueKeyObj = fMap.get("parentIssueKey");
		// Here 'create-like' means a new issue or a message carrying a parent issue key; only a
		// plain update without a reporter directive returns at once.
		reporterKeyVal = (String) fMap.get("reporter");

		/*
		 * On update with no reporter directive, leave the reporter alone.
		 */
		if ((reporterKeyVal == null) && (fRelatedIssue != null) && (parentIssueKeyObj == null)) {
			return;
		}
		
		ApplicationUser u = null;
		ApplicationUser defaultReporter = null;
		
		// An exception while looking up the default reporter key rejects the message and ends the
		// method.
		if (hasDefaultReporter) {			
			try {
				defaultReporter = ComponentAccessor.getUserManager().getUserByKey(fDefaultReporterUserKey);
			} catch (Exception e) {
				String msg = "The default reporter [" + fDefaultReporterUserKey + "] should have existed (is set to overrride derived reporter), but cannot be found";
				fReport.addMessage("Exception", msg, e);
				fReport.setOutcome(ProcessingOutcome.REJECTED);
				
				return;
			}
		}
		
		// On create-like paths without a reporter directive, the email sender id becomes the
		// candidate.
		if (((fRelatedIssue == null) || (parentIssueKeyObj != null)) && (reporterKeyVal == null)) {			
			/* we only allow reporter to be emailSender if it wasnt explicitly set */
			reporterKeyVal = (String) fMap.get("emailSenderAsUser");
			
			LOG.debug("during create, no overriding reporter set, using email sender id: " + reporterKeyVal);			
		} 
		
		// The candidate is looked up when one exists and either this is a plain update, there is
		// no default reporter, or the default does not override derived reporters; otherwise u is
		// the default reporter. For example, on create with a default reporter set to override,
		// the sender is ignored and the default reporter becomes u.
		if ((((fRelatedIssue != null) && (parentIssueKeyObj == null)) || (reporterKeyVal != null)) &&
				(((fRelatedIssue != null) && (parentIssueKeyObj == null)) || !hasDefaultReporter || !isDefaultReporterOverridesDerivedReporter))
		{
			if (reporterKeyVal != null) {
				/* lookup the reportKey if its not empty */
				reporterKeyVal = reporterKeyVal.trim();
				LOG.debug("during comment, found reporterKeyVal: " + reporterKeyVal);

				u = fMailUtils.getUserByValue(reporterKeyVal);
				if (u == null) {
					String msg = "The given reporter [" + reporterKeyVal + "] should have existed, but cannot be found";
					fReport.addMessage("General", msg);
				}
				
				//if this reporter exists but is inactive then the reporter should be ignored,
				//but if there is a default reporter set then that reporter should be used.
				if (u != null) {
					// An inactive candidate is replaced by the default reporter when one exists;
					// with no default it is kept, and it can still be set as the reporter below.
					if (!u.isActive()) {
						if (defaultReporter == null) {
							LOG.info("The intended reporter [" + u.getName() + "] is inactive and cannot create issues.  There is no defaultReporter so the message will be rejected.");
						} else {
							LOG.info("The intended reporter [" + u.getName() + "] is inactive and cannot create issues.  There is a defaultReporter so the message will be created under that userID.");
							u = defaultReporter;							
						}
					}
				}
			}
		} else {
			//no reporter to look up, or the default reporter overrides the derived reporter
			LOG.debug("during create, found reporterKeyVal: " + reporterKeyVal);
			u = defaultReporter;
		}
	
		/* determine the final reporter allocation */				
		if (u != null) {
			final boolean flexibleReporterEnabled = fConfig.isTreatUnprivilegedAsNonJira();
			final boolean treatUnprivAsJira =  fConfig.getUnprivReporterAction() != null &&
					fConfig.getUnprivReporterAction().equalsIgnoreCase(IJEMHDataTypes.UnprivilegedReporterAction.jira.name());
			// The creation method is decided from the user, the project, the service-management
			// API and the flexible reporter settings; an unprivileged-reporter action of 'jira' is
			// passed as treatUnprivAsJira.
			IssueCreationMethod method = 
					EMHProjectAuthUtils.determineCreationMethod(u, issueProject, fApiAccessor.getJsdApi(), flexibleReporterEnabled, treatUnprivAsJira);
			boolean canTreatUnprivilegedAsNonJira = fConfig.isTreatUnprivilegedAsNonJira() && defaultReporter != null;
			
			// Only create-like paths write a reporter into the input parameters; on a plain update
			// the lookup above can only report a user that cannot be found.
			if (((fRelatedIssue == null) || (parentIssueKeyObj != null)) ) {
				//create
				if ( (method != IssueCreationMethod.asSender && canTreatUnprivilegedAsNonJira) || method == IssueCreationMethod.asSenderViaCustomerContextService) {

					// This branch runs for the customer-context method, or when a method other
					// than asSender meets flexible handling with a default reporter. Proxied
					// creation keeps u, a non-Jira sender gets the default reporter, and
					// customer-context creation first checks CREATE_ISSUE inside the customer
					// context. Any other method here sets no reporter. Each setting path adds a
					// hint when more than one active user shares the address.
					if (method == IssueCreationMethod.proxiedCreateWithDefaultReporter) {
						/* hint when the reporter email address is shared by several active users */
						int activeUsersWithEmail = getOccurrencesOfUserEmail(u);
						if (activeUsersWithEmail > 1) {
							fReport.addMessage("Hints", "The provided Reporter email value [" + u.getEmailAddress() + "] is used by " + activeUsersWithEmail + " Active Users. For this issue, JEMH has chosen the user (" + u.getName() + ") as this was the" + " first active user found. User Email Addresses should be unique!");
						}
						
						iip.setReporterId(u.getName());
					} else if (method == IssueCreationMethod.asNonJiraSenderWithDefaultReporter && defaultReporter != null) {
						//set the reporter to the default reporter
						
						/* hint when the reporter email address is shared by several active users */
						int activeUsersWithEmail = getOccurrencesOfUserEmail(defaultReporter);
						if (activeUsersWithEmail > 1) {
							fReport.addMessage("Hints", "The provided Reporter email value [" + defaultReporter.getEmailAddress() + "] is used by " + activeUsersWithEmail + " Active Users. For this issue, JEMH has chosen the user (" + u.getName() + ") as this was the" + " first active user found. User Email Addresses should be unique!");
						}
						
						iip.setReporterId(defaultReporter.getName());
					}
					else if (method == IssueCreationMethod.asSenderViaCustomerContextService) {
						IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
						if (jsdApi != null) {
							ApplicationUser creatingUser = u;
							boolean hasCreatePermission = (boolean) jsdApi.runInCustomerContext((NoExceptionsCallable) () ->{
								return EMHProjectAuthUtils.isUserCanCreateIssues(issueProject, creatingUser);
							});
							
							if (!hasCreatePermission) {
								String msg = "The given reporter [" + u.getName() + "] cannot create issues in the given project [" + issueProject.getKey() + "] as the reporter does not have the CREATE_ISSUE permission";
								fReport.addMessage("Hints", msg);									
								fReport.setOutcome(ProcessingOutcome.REJECTED);
							} else {
								/* hint when the reporter email address is shared by several active users */
								final int activeUsersWithEmail = getOccurrencesOfUserEmail(u);
								if (activeUsersWithEmail > 1) {
									fReport.addMessage("Hints", "The provided Reporter email value [" + u.getEmailAddress() + "] is used by " + activeUsersWithEmail + " Active Users. For this issue, JEMH has chosen the user (" + u.getName() + ") as this was the" + " first active user found. User Email Addresses should be unique!");
								}
								
								iip.setReporterId(u.getName());
							}							
						} else {
							/*
							 * can't treat like standard JIRA under these circumstances. Therefore, fail.
							 */
							fReport.addMessage("Jira Service Management", "Issue creation method was determined to be " +
									IssueCreationMethod.asSenderViaCustomerContextService.name() +
									" but Service Management API is not available, issue creation will fail");
							
							fReport.setOutcome(ProcessingOutcome.REJECTED);
						}
						
					}
				} else {		
					/* hint when the reporter email address is shared by several active users */
					final int activeUsersWithEmail = getOccurrencesOfUserEmail(u);
					if (activeUsersWithEmail > 1) {
						fReport.addMessage("Hints", "The provided Reporter email value [" + u.getEmailAddress() + "] is used by " + activeUsersWithEmail + " Active Users. For this issue, JEMH has chosen the user (" + u.getName() + ") as this was the" + " first active user found. User Email Addresses should be unique!");
					}
					
					// The plain path always sets u. Unless flexible handling with a default
					// reporter is available, it then rejects the message when u lacks CREATE_ISSUE
					// or has no access to the project's application.
					iip.setReporterId(u.getName());
					
					/* treatUnpriv is off, check the reporter can create in the project */
					if (canTreatUnprivilegedAsNonJira == false && issueProject != null) {
						boolean canCreateIssue = EMHProjectAuthUtils.isUserCanCreateIssues(issueProject, u);
						if (!canCreateIssue) {
							String msg = "The given reporter [" + u.getName() + "] cannot create issues in the given project [" + issueProject.getKey() + "] as the reporter does not have the CREATE_ISSUE permission";
							fReport.addMessage("Hints", msg);
							
							fReport.setOutcome(ProcessingOutcome.REJECTED);
						}
						
						boolean hasRightToUse = EMHProjectAuthUtils.isHasRightToUse(issueProject, u);
						if (!hasRightToUse) {
							String msg = "The given reporter [" + u.getName() + "] cannot create issues in the given project [" + issueProject.getKey() + "] the reporter does not have access to the Application [" + issueProject.getProjectTypeKey().getKey() + "]";
							fReport.addMessage("Hints", msg);
							
							fReport.setOutcome(ProcessingOutcome.REJECTED);
						}
						
					}
				}
			} 
		} else {
			// A reporter that cannot be found on create is reported but not rejected here.
			if (fRelatedIssue == null) {
				// we cant find the user
				fReport.addMessage("General", "The provided reporter [" + reporterKeyVal + "] cannot be found");
			}
		}
	}

	/**
	 * Get the number of active users with the same email address as the supplied user (including that user).
	 * @param user the user email to check occurrences of
	 * @return the number of active user accounts using that email address
	 */
	private int getOccurrencesOfUserEmail(ApplicationUser user) {

		int numOfUsers = 0;
		String userEmail = user.getEmailAddress();

		if (userEmail != null) {
			// Counts active users whose address equals the given one ignoring case, re-checking
			// each key the search returns. The user itself is included, so a unique address gives
			// 1, and a null address gives 0.
			UserSearchService userSearchService = ComponentAccessor.getComponent(UserSearchService.class);
			Iterable<String> userKeysByEmail = userSearchService.findUserKeysByEmail(userEmail);

			for (String s : userKeysByEmail) {
				ApplicationUser appUser = ComponentAccessor.getUserManager().getUserByKey(s);
				if (appUser != null && appUser.getEmailAddress() != null && appUser.getEmailAddress().equalsIgnoreCase(userEmail) && appUser.isActive()) {
					numOfUsers++;
				}
			}
		}

		return numOfUsers;
	}
	
	/**
	 * Update the assignee
	 * @param project the related project of interest
	 * @param iip the IssueInputParameters
	 */
	public void setupAssignee(Project project, IssueInputParameters iip) {

		if (project != null) {

			LOG.info("setupAssignee() : project=" + project.getKey());

			try {
				// An assignee directive wins. A string is resolved through the mail utilities, and
				// an ApplicationUser is used as is. An unresolvable string is reported, and no
				// assignee is set.
				Object assigneeVal = fMap.get("assignee");

				if (assigneeVal != null) {
					/* was set via map */

					String message = "Assignee set via Directive, using for IIP";
					if (assigneeVal instanceof String) {
						final ApplicationUser au = fMailUtils.getUserByValue((String) assigneeVal);
						if (au != null) {
							LOG.debug(message);

							iip.setAssigneeId(au.getUsername());
							return;
						} else {
							fReport.addMessage("General", "The provided assignee [" + assigneeVal + "] could not be found (as a username)");
						}
					} else if (assigneeVal instanceof ApplicationUser) {
						LOG.debug(message);
						iip.setAssigneeId(((ApplicationUser) assigneeVal).getUsername());
					}
					return;
				} else if (fRelatedIssue == null && fConfig.isEnableAutomaticIssueAssignee() == true && iip.getAssigneeId() == null) {
					/*
					 * Automatically set an Assignee on the issue based on the project setup of the project.
					 * Components could be involved.
					 */
					LOG.info("No assignee directives found and Automatic Issue Assignee is enabled");
					if (iip.getProjectId() != null) {

						ApplicationUser autoAssignee = null;

						// Automatic assignment applies only on create, when the profile enables it
						// and nothing has set an assignee yet. With components set: if any
						// component lets Jira resolve an assignee itself, nothing is set here;
						// otherwise the first assignable component lead is chosen, then the
						// assignable project lead. Without components, only the project lead is
						// tried.
						Project relatedProject = fProjectManager.getProjectObj(iip.getProjectId());						
						if (relatedProject != null ) { 
							if (iip.getComponentIds() != null){
								List<Long> setComponentIds = Arrays.asList(iip.getComponentIds());
								Collection<ProjectComponent> matchingSetComponents = fProjectComponentManager.getComponents(setComponentIds);
								if (matchingSetComponents != null) {
									boolean assigneeInSetComponents = false;
									for (ProjectComponent aProjectComponent : matchingSetComponents) {
										if (assigneeResolvableByJIRA(aProjectComponent, relatedProject, matchingSetComponents)){
											assigneeInSetComponents = true;
											String message = "JIRA will choose assignee from set components";
											fReport.addMessage("General", message);
											LOG.info(message);
											break;										
										}
									}
									
									if (!assigneeInSetComponents) {
										autoAssignee = getAssigneeForProject(relatedProject, matchingSetComponents);
									}
								}									
							}else{
								autoAssignee = getAssigneeForProject(relatedProject, null);
							}
						}

						if (autoAssignee!= null) {
							iip.setAssigneeId(autoAssignee.getUsername());
						}
					}

				}
			} catch (Exception ex) {
				// Any exception during assignment is logged and swallowed, so assignment problems
				// do not stop processing.
				LOG.error("Unexpected exception during setupAssignee on [" + project.getKey() + "] : " + ex.getLocalizedMessage(), ex);
			}

			LOG.info("setupAssignee: completed");
		} else {
			LOG.info("setupAssignee() : project=NOT FOUND");
		}
	}

	/*
	 * Whether Jira itself can resolve an assignee from the given component.
	 */
	private boolean assigneeResolvableByJIRA(ProjectComponent component, Project project,
			Collection<ProjectComponent> matchingSetComponents) {

		/* assignee types: 0 = project default, 1 = component lead, 2 = project lead */		
		boolean compLead = false;
		boolean projDefault = false;
		boolean projLead = false;
		
		// A component-lead type needs a lead with ASSIGNABLE_USER. A project-default type needs
		// Jira to return a default assignee without error. A project-lead type needs the lead to
		// be assignable. Any other type gives false. This is only reached on create, where
		// hasProjectPermission returns true for any non-null user and project.
		if (component.getAssigneeType() == 1L) {	
			
			if (component.getComponentLead() != null) {
				if (this.hasProjectPermission(ProjectPermissions.ASSIGNABLE_USER, project, component.getComponentLead(), true)) {
					compLead = true;				
				}	
			}

		} else if (component.getAssigneeType() == 0L) {
			/* project has VALID default assignee */
			if (hasValidDefaultAssignee(project, matchingSetComponents)) {
				projDefault = true;
			}

		} else if (component.getAssigneeType() == 2L) {
			if (project != null) {
				if (this.hasProjectPermission(ProjectPermissions.ASSIGNABLE_USER, project, project.getProjectLead(), true)) {
					projLead = true;				
				}
			}
			
		}

		return compLead || projDefault || projLead;

	}

	private boolean hasValidDefaultAssignee(Project project, Collection<ProjectComponent> matchingSetComponents) {
		boolean valid = false;
		
		try {
			if (project != null) {
				// A DefaultAssigneeException counts as having no valid default and is only logged
				// at debug level.
				ApplicationUser projectDefaultAssignee = fProjectManager.getDefaultAssignee(project, matchingSetComponents);
				valid = projectDefaultAssignee != null;
			}
		} catch (DefaultAssigneeException dae) {
			LOG.debug("When checking for valid default assignee for JIRA project: " + dae.getLocalizedMessage());
		}
		return valid;
	}
	
	/**
	 * Get assignee for the given Project.
	 * @param project the related project
	 * @param matchingSetComponents the components set on the issue, may be null
	 * @return assignee
	 */
	private ApplicationUser getAssigneeForProject(Project project, Collection<ProjectComponent> matchingSetComponents) {

		ApplicationUser assignee = null;
		
		// The first component lead that passes ASSIGNABLE_USER wins, in the collection's order,
		// and the project lead is the fallback. A project lead that fails the check is reported,
		// and null is returned.
		if (matchingSetComponents != null) {
			for (ProjectComponent aProjectComponent : matchingSetComponents) {
				
				if (aProjectComponent.getComponentLead() != null) {
					final boolean isComponentLeadAssignable = this.hasProjectPermission(ProjectPermissions.ASSIGNABLE_USER,
							project,
							aProjectComponent.getComponentLead(),
							true);
					if (isComponentLeadAssignable) {
						assignee = aProjectComponent.getComponentLead();
						final String message = "Automatic Issue Assignee: using first found component lead from set components as assignee";
						fReport.addMessage("General", message);
						LOG.info(message);
						break;
					}
				}
			}	
		}			
		
		if ((assignee == null) && (project != null)) {			
			ApplicationUser projectLead = project.getProjectLead();
			
			if (projectLead != null) {
				final boolean isProjectLeadAssignable = this.hasProjectPermission(ProjectPermissions.ASSIGNABLE_USER,
						project,
						projectLead,
						true);
				
				if (isProjectLeadAssignable) {
					assignee = projectLead;					
					final String message = "Automatic Issue Assignee: using project lead [" + projectLead.getUsername() + "] as assignee";
					fReport.addMessage("General", message);
					LOG.info(message);
				} else {
					final String message = "Automatic Issue Assignee: tried to set Project Lead as assignee but user not found or is not assignable user";
					fReport.addMessage("General", message);
					LOG.info(message);
				}				
			}
		}

		return assignee;		
	}

	/**
	 * Setup component(s)
	 * @param project the related project of interest
	 * @param iip the IssueInputParameters
	 */
	public void setupComponents(Project project, IssueInputParameters iip) {
		LOG.debug("setupComponents()");
		Object componentVal = fMap.get("components");

		// On update without a components directive, or whenever the project is unknown, nothing
		// changes.
		if ((project == null) || ((componentVal == null) && (fRelatedIssue != null))) {
			//if not on create only update if not null
			return;
		}

		List<ProjectComponent> componentList = new ArrayList<>();
		Collection<ProjectComponent> projectComponents = project.getProjectComponents();

		if (componentVal != null) {
			/* loop through given names */
			String[] values = EMHStringUtils.extractMultipleValuesFrom(componentVal);

			// The directive may carry several values. Each trimmed value is matched against the
			// project's components by numeric id or by name ignoring case, taking the first match.
			// Archived matches are then dropped with a report message. For components A (id 10)
			// and B (id 11), '10, b' selects both.
			for (int i = 0; i < values.length; i++) {
				values[i] = values[i].trim();
				if (values[i] != null) {
					for (ProjectComponent aComponent : projectComponents) {
						long id = aComponent.getId();
						String name = aComponent.getName();

						LOG.debug("Checking known project component: id=" + id + ", name=" + name);
						if (String.valueOf(id).equalsIgnoreCase(values[i]) || name.equalsIgnoreCase(values[i])) {
							LOG.debug("Found match for component name/id: '" + name + "' in project '" + project.getName() + "'");
							componentList.add(aComponent);
							break;
						}
					}
				}
			}

			componentList = filterArchivedComponents(componentList);

			if (componentList.isEmpty()) {
				String msg = "The components specified by the field [components] could not be found in the project ["
						+ project.getName() + "], may use the configured default component if set.  Valid values are: "
						+ EMHStringUtils.toCSV(values);
				fReport.addMessage("General", msg);
			}
		}

		// On create the ids are set directly. On update they are set, with an update event, only
		// when the names differ from the current components. An empty result sets nothing, so an
		// unmatched directive leaves the existing components.
		if (!componentList.isEmpty()) {
			if (fRelatedIssue == null) {
				// do the setting
				Long[] componentIdArr = new Long[componentList.size()];
				int idx = 0;
				for (ProjectComponent projectComponent : componentList) {
					componentIdArr[idx++] = projectComponent.getId();
				}
				iip.setComponentIds( componentIdArr );						
			} else {
				Collection<ProjectComponent> oldComponents = fRelatedIssue.getComponents();

				if (componentValuesAreDifferent(oldComponents, componentList )) {
					Long[] componentIdArr = new Long[componentList.size()];
					int idx = 0;
					for (ProjectComponent projectComponent : componentList) {
						componentIdArr[idx++] = projectComponent.getId();
					}
					iip.setComponentIds( componentIdArr );		
					fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
				}
			}
		}
	}

	private List<ProjectComponent> filterArchivedComponents(List<ProjectComponent> toFilter) {
		
		// Returns a new list and leaves the argument untouched; a null argument yields an
		// immutable empty list.
		if (toFilter != null) {
			List<ProjectComponent> filteredComponents = new ArrayList<>();
			for (ProjectComponent component : toFilter) {
				if (fJiraCompatService.isComponentArchived(component)) {
					fReport.addMessage("Issue Parameters", "Filtering archived component: " + component.getName());
				} else {
					filteredComponents.add(component);
				}
			}
			return filteredComponents;
		}
		
		return Collections.emptyList();
	}

	private boolean componentValuesAreDifferent(Collection<ProjectComponent> oldComponents, List<ProjectComponent> componentList) {
		boolean different = false;

		// Compares by size and by name: old {A,B} against new {B,A} counts as equal, {A,B} against
		// {A,C} differs, and any change in size differs. Both null counts as equal.
		if (((oldComponents != null) && (componentList == null)) || ((oldComponents == null) && (componentList != null))) {
			different = true;
		} else if (oldComponents != null) {

			if (oldComponents.size() == componentList.size()) {
				for (ProjectComponent aComponent : componentList) {

					String name = aComponent.getName();
					boolean matched = false;

					for (ProjectComponent anotherComponent : oldComponents) {

						if (name.equals(anotherComponent.getName())) {
							matched = true;
							break;
						}
					}

					if (!matched) {
						different = true;
						break;
					}
				}
			} else {
				different = true;
			}
		}

		return different;
	}

	/**
	 * Purpose: Method to retrieve the priority of an existing issue and update
	 * 
	 * @param project 
	 * @param ip
	 *            the input parameters
	 */
	public void setupPriority(Project project, IssueInputParameters ip) {

		LOG.debug("setupPriority()");
		String priorityVal = (String)fMap.get("priority");
		// On update the priority is only touched when a priority directive is present.
		if ((fRelatedIssue != null) && (priorityVal == null)) {
			//on update only set if priority set in directives
			return;
		}

		// When no priority resolves, Jira's global default priority is used; on update this
		// fallback is reported along with the unmatched value.
		Priority priority = getValidPriority(priorityVal, project);
		if ((fRelatedIssue == null) && (priority == null)) {
			/* shouldnt happen, project will have a default priority */
			LOG.info("falling back to defaultPriorityObject, should never happen");
			priority = ComponentAccessor.getConstantsManager().getDefaultPriority();
		} else if (priority == null) {
			priority = ComponentAccessor.getConstantsManager().getDefaultPriority();
			String msg = "The given priority [" + priorityVal + "] could not be found, falling back to default: " + priority.getName();
			fReport.addMessage("General", msg);
		}

		Priority oldpriorty = null;
		if (fRelatedIssue != null) {
			oldpriorty = fRelatedIssue.getPriority();
		}

		String oldPriority = (oldpriorty != null) ? oldpriorty.getName() : "";
		String newPriority = priority.getName();
		
		// The id is set only when the names differ, and an update event is queued only on update;
		// on create the old name is empty, so any resolved priority is set.
		if (EMHStringUtils.valuesAreDifferent(oldPriority, newPriority)) {
			ip.setPriorityId(priority.getId());
			if (fRelatedIssue != null) {
				///No events required during create.
				fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
			}
		}
	}

	/**
	 * On create, check for an X-Priority header and get the matching priority,
	 * otherwise use the supplied value or fall back to the defaults
	 * @param priorityVal 
	 * @param project 
	 *
	 */
	private Priority getValidPriority(String priorityVal, Project project) {
		Priority priority = null;

		// Resolution order: first, on create with X-Priority support on, the header mapping. Then
		// the directive, by name and then by id, among the project's priorities. Then, on create,
		// the project scheme's default. Finally, on create, the profile's system default id.
		if ((fRelatedIssue == null) && (fConfig.isUseXpriorityHeader() == true)) {
			priority = getPriorityFromMessage(project);
		}

		if (priority == null) {
			
			if (priorityVal != null) {
				LOG.info("Attempting to use provided priority: " + priorityVal);
				priority = getPriorityFor(priorityVal, project);
				if (priority == null) {
					String msg = "Unable to set Priority Value [" + priorityVal + "]. This value is not valid for the project [" + project.getKey() + "]";
					LOG.info(msg);
					fReport.addMessage("Directives", msg);
				}
			}

			if ((priority == null) && (fRelatedIssue == null)) {
				priority = getDefaultPriority(project);
			}

			if ((priority == null) && (fRelatedIssue == null)) {
				/* fall back on the system default set in the profile */
				LOG.info("Setting system default priority.");								
				final String id = fConfig.getDefaultSystemPriority();
				priority = ComponentAccessor.getConstantsManager().getPriorityObject(id);
			}
		}
		
		return priority;
	}

	private Priority getDefaultPriority(Project project) {
		Priority priority = null;

		// Reads the default option of the priority scheme for the project's context as an id and
		// turns it into a Priority; no default, or an unknown id, gives null.
		PrioritySchemeManager prioritySchemeManager = ComponentAccessor.getOSGiComponentInstanceOfType(PrioritySchemeManager.class);
		String defPriorityId = prioritySchemeManager.getDefaultOption(new ProjectContext(project.getId()));

		if (defPriorityId != null) {
			Priority projectDefault = prioritySchemeManager.getPriority(defPriorityId);

			if (projectDefault != null) {
				String msg = "Setting project JIRA default priority: " + projectDefault.getName();
				LOG.info(msg);
				fReport.addMessage("General", msg);
				priority = projectDefault;
			}
		}

		return priority;
	}

	/**
	 * @param project
	 * @return priority
	 */
	private Priority getPriorityFromMessage(Project project) {

		Priority priority = null;
		try {
			Collection<Priority> collection = fJiraDataAccessor.getPriorities(project.getKey());

			// The mail utilities choose a priority id from the raw message among the project's
			// priorities, and null means no header matched; a MessagingException is logged and
			// also yields null.
			String id = fMailUtils.getPriority(fRawMessage, collection);

			if (id != null) {
				priority = ComponentAccessor.getConstantsManager().getPriorityObject(id);
				fReport.addMessage("Issue Parameters", "X-Header match found, resolving priority to: " + priority.getId());
			}
		} catch (MessagingException e) {
			LOG.error("MessagingException during getValidPriority: " + e.getLocalizedMessage(), e);
		}

		return priority;
	}

	//-------------------------------------------------------
	//     JIRA CLASS HELPER METHODS
	//-------------------------------------------------------

	/**
	 * Get the Priority of the given value.
	 * First search Project's Priorities with name of given value, 
	 * then if not find, search by ID of value. Return; otherwise null
	 * @param value the value
	 * @param project the related project
	 * @return the Priority
	 */
	private Priority getPriorityFor(String value, Project project) {

		Priority p = null;
		Collection<Priority> collection = fJiraDataAccessor.getPriorities(project.getKey());

		// Names win over ids: the value is first compared with each trimmed name ignoring case,
		// then with each id exactly. For priorities High (id 2) and Low (id 4), 'high ' returns
		// High and '4' returns Low.
		for (Priority aPriority : collection) {
			if (aPriority.getName().trim().equalsIgnoreCase(value.trim())) {
				p = aPriority;
				break;
			}
		}

		if (p == null) {
			for (Priority aPriority : collection) {
				if (aPriority.getId().equals(value)) {
					p = aPriority;
					break;
				}
			}
		}

		return p;
	}

	/**
	 * Method to check for issue permissions
	 * 
	 * @param permission
	 *            reference to a permission
	 * @param issue
	 *            the issue being checked
	 * @param reporter
	 *            the reporter to check
	 * @return whether the reporter has permission for the issue
	 */
	boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser reporter) {
		boolean hasPermission = false;
		// Returns false for a null user. During creation every permission is granted without
		// asking Jira, so checks in this class only restrict updates; on update Jira checks the
		// permission against the given issue.
		if (reporter != null) {

			if (fRelatedIssue == null) {
				//during creation the permission is granted
				hasPermission = true;
				LOG.debug("During create (with strictJiraPermissions=false), User [" + reporter.getName() + "] has permission [" + permission + "] : " + hasPermission);			
			} else {
				hasPermission = ComponentAccessor.getPermissionManager().hasPermission(permission, issue, reporter);
				LOG.debug("User [" + reporter.getName() + "] has permission [" + permission + "] : " + hasPermission);
			}
		}
		return hasPermission;
	}

	/**
	 * @param permission the permission to check
	 * @param proj the related project
	 * @param reporter the reporter to check
	 * @param duringCreation whether the supplied reporter is being checked while creating the resolved issue
	 * @return whether the reporter has the permission in the given project
	 */
	boolean hasProjectPermission(ProjectPermissionKey permission, Project proj, ApplicationUser reporter, boolean duringCreation) {
		boolean hasPermission = false;
		// Follows the same rule as hasPermission, also requiring a non-null project; on update the
		// duringCreation flag is passed through to Jira.
		if ((reporter != null) && (proj != null)) {

			if (fRelatedIssue == null) {
				//during creation the permission is granted
				hasPermission = true;
				LOG.debug("During issue creation (with strictJiraPermissions=false), User [" + reporter.getName() + "] has projectPermission [" + permission + "] : " + hasPermission);
			} else {
				hasPermission = ComponentAccessor.getPermissionManager().hasPermission(permission, proj, reporter, duringCreation);
				LOG.debug("User [" + reporter.getName() + "] has projectPermission [" + permission + "] : " + hasPermission);

				if (!hasPermission && ProjectPermissions.CREATE_ATTACHMENTS.equals(permission)) {
					/* of the permissions checked here, a service desk customer holds only create attachments:
					 * try again for that one but using Custom Service Desk Role - don't want no hard compile dependency	*/
					ProjectRoleManager prm = ComponentAccessor.getComponentOfType(ProjectRoleManager.class);
					// Only for CREATE_ATTACHMENTS, membership of the project role named 'Service
					// Desk Customers' can replace a failed check; if no role has that name, the
					// denial stands.
					ProjectRole customers = prm.getProjectRole("Service Desk Customers");
					if (customers != null) {
						hasPermission = prm.isUserInProjectRole(reporter, customers, proj);
						LOG.debug("User [" + reporter.getName() + "] has Service Desk Customer role ["+customers.getName()+"] : " + hasPermission);
					}
				}
			}
		}
		return hasPermission;
	}

	/**
	 * overriding the default security level for a specific issue
	 * 
	 * @param project the related project
	 * @param iip the IssueInputParameters
	 */
	public void setupSecurityLevel(Project project, IssueInputParameters iip) {
		LOG.debug("setupSecurityLevel()");

		if (project == null) {
			LOG.debug("no project defined, can't set a security level");
			return;
		}

		IssueSecurityLevelManager issm = ComponentAccessor.getIssueSecurityLevelManager();

		// Only levels visible to the applicable reporter in the project count; an update with none
		// visible, or with no securityLevel directive, changes nothing.
		final List<IssueSecurityLevel> projectSecLevels = issm.getUsersSecurityLevels(project, fApplicableReporter);

		String customLevelStr = (String) fMap.get("securityLevel");

		if ((fRelatedIssue != null) && projectSecLevels.isEmpty()) {
			return;
		}

		if ((fRelatedIssue != null) && (customLevelStr == null)) {
			return;
		}

		/* a level was requested but none are visible to the user */
		if ((customLevelStr != null) && projectSecLevels.isEmpty()) {

			// A directive with no visible levels is reported but does not reject the message.
			final String msg = "Unable to set custom security level [" + customLevelStr + "] on issue, security level list could not be retrieved for user [" + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found") + "] ";
			fReport.addMessage("General", msg);
			return;
		}

		Long setLevel = null;
		
		try {
			/* on update only an explicit level applies */
			if (customLevelStr != null || (fRelatedIssue == null && fConfig.getIssueSecurityLevel() != null)) {

				// A level is applied only for a directive, or on create when the profile names
				// one. Without SET_ISSUE_SECURITY the message is rejected; on create that
				// permission is always granted.
				if (!this.hasProjectPermission(ProjectPermissions.SET_ISSUE_SECURITY, project, fApplicableReporter, (fRelatedIssue == null))) {
					String msg = "Unable to set custom security level [" + customLevelStr + "] on issue, the reporter [" + 
							((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found") + 
							"] does not have the SET_ISSUE_SECURITY permission";
					fReport.addMessage("Hints", msg);
					fReport.setOutcome(ProcessingOutcome.REJECTED);
				} else {

					if ((projectSecLevels != null) && !projectSecLevels.isEmpty()) {
						
						/* determine the final security level to use */
						if (fRelatedIssue == null) {
							// On create the directive wins over the profile level; on update only
							// the directive is used. A null result leaves the input parameters
							// unchanged.
							String profileSecLevelStr = fConfig.getIssueSecurityLevel();
							
							if (customLevelStr != null) {
								setLevel = seutpCustomSecurityLevel(projectSecLevels, customLevelStr);
							} else if (profileSecLevelStr != null) {
								//otherwise use the set default
								setLevel = seutpCustomSecurityLevel(projectSecLevels, profileSecLevelStr);
							} else {
								setLevel = issm.getDefaultSecurityLevel(project);
								if (setLevel != null) {
									LOG.debug("No custom or profile security level, using project default: " + setLevel);
								}
							}				
						} else if (customLevelStr != null) {							
							setLevel = seutpCustomSecurityLevel(projectSecLevels, customLevelStr);
						}
					}

					if (setLevel != null) {
						iip.setSecurityLevelId(setLevel);
					}
				}
			}
		} catch (Exception e) {
			// Any exception is reported and swallowed, leaving the security level unset.
			String msg = "Unable to set custom security level [" + customLevelStr + "] on issue due to unhandled exception";
			fReport.addMessage("General", msg, e);
		}
	}

	private Long seutpCustomSecurityLevel(List<IssueSecurityLevel> projectSecLevels, String customLevelStr) {
		Long setLevel = null;	
		if ((projectSecLevels != null) && !projectSecLevels.isEmpty()) {

			/*
			 * Match the security level value directive, first as an id, then by name.
			 */
			try {
				// A numeric value is matched only as an id. For example, '10001' with no visible
				// level of that id is reported and yields null without trying names. A non-numeric
				// value goes to the name lookup, which also accepts an id string.
				final Long arg = Long.valueOf(customLevelStr);
				
				for (IssueSecurityLevel anIssueSecurityLevel : projectSecLevels) {
					if (anIssueSecurityLevel.getId().longValue() == arg.longValue()) {
						setLevel = arg;
						break;
					}
				}

				if (setLevel == null) {
					List<Object> validValues = new ArrayList<Object>();
					for (IssueSecurityLevel level : projectSecLevels) {
						validValues.add("[id="+level.getId()+", name="+level.getName()+"]");
					}
					final String msg = "Unable to set Directive defined security level ["
							+ customLevelStr
							+ "] on issue, the value provided cannot be parsed as a Long type "
							+ "and is not a valid security level name (for the applicable reporter '"
							+ fApplicableReporter.getName()+"').  Check the membership of the security level. "
									+ " Valid (visible) security levels are: " + EMHStringUtils.toCSV(validValues);
					fReport.addMessage("General", msg);
				}

			} catch (NumberFormatException nfe) {
				//not a number, lets try and match the name
				if (!projectSecLevels.isEmpty()) {
					final IssueSecurityLevel matchedSecurityLevel = getProjectSecLevel(projectSecLevels,
							customLevelStr);

					if (matchedSecurityLevel != null) {
						setLevel = matchedSecurityLevel.getId();
					} else {
						// (else) setLevel stays null.

						List<Object> validValues = new ArrayList<Object>();
						for (IssueSecurityLevel level : projectSecLevels) {
							validValues.add("[id="+level.getId()+", name="+level.getName()+"]");
						}
						final String msg = "Unable to set Directive defined security level ["
								+ customLevelStr
								+ "] on issue, the value provided cannot be parsed as a Long type "
								+ "and is not a valid security level name (for the applicable reporter '"
								+ fApplicableReporter.getName()+"').  Check the membership of the security level. "
										+ " Valid (visible) security levels are: " + EMHStringUtils.toCSV(validValues);
						fReport.addMessage("General", msg);
					}
				}
			}
		}
		return setLevel;
	}

	private IssueSecurityLevel getProjectSecLevel(List<IssueSecurityLevel> projectSecLevels,
			String customLevelStr) {
		final IssueSecurityLevel matchedSecurityLevel;
		IssueSecurityLevel sl = null;
		// Returns the first visible level whose name equals the value ignoring case, or whose id
		// renders exactly as the value; null when none does.
		for (IssueSecurityLevel secLevel : projectSecLevels) {
			LOG.debug("Got level: " + secLevel.getName());
			if (secLevel.getName().equalsIgnoreCase(customLevelStr) || secLevel.getId().toString().equals(customLevelStr)) {
				sl = secLevel;
				break;
			}
		}

		matchedSecurityLevel = sl;
		return matchedSecurityLevel;
	}

	/**
	 * True if a worklog comment or a workflow comment has been created on the issue
	 * @return true if a WL or WF comment has been created.
	 */
	public boolean isWorklogOrWorkflowCommentCreated() {
		return fWorkflowCommentCreated || fWorklogCommentCreated;
	}

	public void setupJsdApprovals(Issue issue) {
		// Runs only with the service-management API present and a jsd.approval name. A missing
		// decision, or one that ApprovalDecisionType.forKey rejects, is reported; the latter lists
		// the valid enum names.
		IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
		if (jsdApi == null) {
			LOG.debug("Skipping approval as Service Management API is unavailable");
			return;
		} else {
			
			String approvalName = (String)fMap.get("jsd.approval");
			String approvalDecision = (String) fMap.get("jsd.approval.decision");
			
			if (approvalName == null) {
				return;
			} 

			if (approvalDecision == null) {
				fReport.addMessage("Jira Service Management", "Skipping set up of approvals as Approval Decision was not provided");
				return;
			}

			ApprovalDecisionType decisionType;
			try {
				decisionType = ApprovalDecisionType.forKey(approvalDecision);
			} catch (IllegalArgumentException e) {
				String validDecisions = Arrays.asList(ApprovalDecisionType.values())
						.stream()
						.map(Enum::name)
						.collect(Collectors.joining(","));
				
				fReport.addMessage("Jira Service Management", "Failed to validate Approval Decision: ("
						+ approvalDecision + ") valid values are ("
						+ validDecisions + ")");
				
				return;
			}
	
			
			ApplicationUser applicableReporter = getApplicableReporter();
			// The approval is looked up by name on the issue as the applicable reporter and
			// answered as that user; success or failure is only reported and never rejects the
			// message.
			Approval matchedApproval = jsdApi.getApprovalForIssueByName(applicableReporter, issue, approvalName);
			
			if (matchedApproval != null) {
				fReport.addMessage("Jira Service Management", "Running approval as user: " + applicableReporter.getUsername());
				boolean approvalSuccess = jsdApi.answerApproval(matchedApproval, applicableReporter, decisionType);
				if (approvalSuccess) {
					fReport.addMessage("Jira Service Management", "Executed approval (" + matchedApproval.getName() + ") successfully");
				} else {
					fReport.addMessage("Jira Service Management", "Error executing approval : " + matchedApproval.getName());
				}							
				
			} else {
				fReport.addMessage("Jira Service Management", "Unable to locate approval with name: (" + approvalName + ")"
						+ ", is a valid Customer Request Type set?");
			}
			
		}		
	}
	
	/**
	 * If the issue is being created in a JSD project,
	 * sets the communication channel to "Email", otherwise no op
	 * @param project the related project of interest
	 * @param iip the IssueInputParameters
	 */
	public void setupJsdEmailChannel(Project project, IssueInputParameters iip) {
		
		// For service-management projects with the API present, sets the issue property
		// request.channel.type to the JSON object {"value":"email"}; other projects are left
		// unchanged.
		if (EMHProjectAuthUtils.isJSDProject(project) && (fApiAccessor.getJsdApi() != null)) {	
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode rootNode = mapper.createObjectNode();
			rootNode.put("value", "email");			
			iip.addProperty("request.channel.type", rootNode);
		}	
	}
	
	
}
