/*
 * Adapts Jira Service Management services into the plugin's own API for request types, portals,
 * organizations, approvals, comments, transitions, permissions and portal security settings. The
 * constructor looks up the service-desk services once from the OSGi container and stores them in
 * fields that every other method reads. Most lookups catch ServiceDeskServiceException, log it at
 * debug level and return a sentinel such as -1, null, false or an empty list instead of throwing.
 * Calls that must see the caller as a portal customer go through runInCustomerContext, and checks
 * that must see full Jira roles go through runOutOfCustomerContext. Portal security settings are
 * read and written through local REST calls that report problems into the inbound report.
 */
package com.rentavan.jira.emh.engine.support.api;

import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.ServiceDeskServiceException;
import com.atlassian.servicedesk.api.approval.Approval;
import com.atlassian.servicedesk.api.approval.ApprovalDecisionType;
import com.atlassian.servicedesk.api.approval.ApprovalQuery;
import com.atlassian.servicedesk.api.approval.ApprovalService;
import com.atlassian.servicedesk.api.comment.ServiceDeskComment;
import com.atlassian.servicedesk.api.comment.ServiceDeskCommentService;
import com.atlassian.servicedesk.api.customer.CustomerContextService;
import com.atlassian.servicedesk.api.customer.NoExceptionsCallable;
import com.atlassian.servicedesk.api.feedback.RequestFeedbackDetails;
import com.atlassian.servicedesk.api.feedback.RequestFeedbackDetailsService;
import com.atlassian.servicedesk.api.notification.CustomerNotificationSubscriptionService;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.organization.UsersInOrganizationQuery;
import com.atlassian.servicedesk.api.permission.ServiceDeskPermissionService;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.portal.PortalService;
import com.atlassian.servicedesk.api.request.CustomerRequest;
import com.atlassian.servicedesk.api.request.CustomerRequestIssueQuery;
import com.atlassian.servicedesk.api.request.ServiceDeskCustomerRequestService;
import com.atlassian.servicedesk.api.request.participant.RequestParticipantService;
import com.atlassian.servicedesk.api.request.participant.RequestParticipantUpdateParameters;
import com.atlassian.servicedesk.api.request.transition.CustomerTransition;
import com.atlassian.servicedesk.api.request.transition.CustomerTransitionExecutionParameters;
import com.atlassian.servicedesk.api.request.transition.CustomerTransitionQuery;
import com.atlassian.servicedesk.api.request.transition.CustomerTransitionService;
import com.atlassian.servicedesk.api.request.type.CustomerRequestType;
import com.atlassian.servicedesk.api.request.type.CustomerRequestTypeQuery;
import com.atlassian.servicedesk.api.request.type.CustomerRequestTypeService;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.requesttype.RequestTypeQuery;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;
import com.atlassian.servicedesk.api.user.CheckedUser;
import com.atlassian.servicedesk.api.user.UserFactory;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.integration.beans.PortalSecuritySettingsBean;
import com.rentavan.jira.emh.api.integration.beans.RequestTypeBean;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EntityPropertyUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.log4j.Logger;

public class DefaultJsdApi implements IJemhJsdApi {

	/**
	 * Shared by all instances; most failures here are logged only at debug level, so enable debug
	 * to see why a lookup returned a sentinel.
	 */
	private static final Logger LOG = Logger.getLogger(DefaultJsdApi.class);

	// Key that indicates that Project permission is granted to Portal Users:
	private static final String JSM_PORTAL_PERMISSION_KEY = "sd.customer.portal.only";

	/**
	 * The authentication context and the service-desk services below are assigned only in the
	 * constructor and are read by the methods without any further lookup.
	 */
	private JiraAuthenticationContext fJac;
	private RequestTypeService fRequestTypeService;
	private PortalService fPortalService;
	private ServiceDeskManager fServiceDeskManager;
	private ServiceDeskCommentService fCommentService;
	private CustomerContextService fCustomerContextService;
	private CustomerRequestTypeService fCustomerRequestTypeService;
	private UserFactory fJSDUserFactory;
	private OrganizationService fOrganizationService;
	private ServiceDeskCustomerRequestService fCustomerRequestService;
	private ApprovalService fApprovalService;
	private ServiceDeskPermissionService fServiceDeskPermissionService;
	private CustomerTransitionService fCustomerTransitionService;
	private RequestFeedbackDetailsService fRequestFeedbackService;
	private RequestParticipantService fRequestParticipantService;
	private CustomerNotificationSubscriptionService fCustomerNotificationSubscriptionService;

	/**
	 * Resolves all collaborators eagerly, so a missing service makes construction fail rather than
	 * leaving a half-usable object behind.
	 */
	public DefaultJsdApi() {
		fJac = ComponentAccessor.getJiraAuthenticationContext();

		// The IllegalStateExceptions thrown inside this block are caught by the Exception handler
		// below and re-thrown with a "JSM not found: " prefix, so callers see one message shape
		// for every missing service.
		try {
			fRequestTypeService = ComponentAccessor
					.getOSGiComponentInstanceOfType(RequestTypeService.class);
			fCustomerRequestTypeService = ComponentAccessor
					.getOSGiComponentInstanceOfType(CustomerRequestTypeService.class);
			fPortalService = ComponentAccessor
					.getOSGiComponentInstanceOfType(PortalService.class);
			fServiceDeskManager = ComponentAccessor
					.getOSGiComponentInstanceOfType(ServiceDeskManager.class);
			fCommentService = ComponentAccessor
					.getOSGiComponentInstanceOfType(ServiceDeskCommentService.class);
			fCustomerContextService = ComponentAccessor
					.getOSGiComponentInstanceOfType(CustomerContextService.class);
			fJSDUserFactory = ComponentAccessor
					.getOSGiComponentInstanceOfType(UserFactory.class);
			fOrganizationService = ComponentAccessor
					.getOSGiComponentInstanceOfType(OrganizationService.class);
			fCustomerRequestService = ComponentAccessor
					.getOSGiComponentInstanceOfType(ServiceDeskCustomerRequestService.class);
			fApprovalService = ComponentAccessor
					.getOSGiComponentInstanceOfType(ApprovalService.class);
			fServiceDeskPermissionService = ComponentAccessor
					.getOSGiComponentInstanceOfType(ServiceDeskPermissionService.class);
			fCustomerTransitionService = ComponentAccessor
					.getOSGiComponentInstanceOfType(CustomerTransitionService.class);
			fRequestFeedbackService = ComponentAccessor
					.getOSGiComponentInstanceOfType(RequestFeedbackDetailsService.class);
			fRequestParticipantService = ComponentAccessor
					.getOSGiComponentInstanceOfType(RequestParticipantService.class);
			fCustomerNotificationSubscriptionService = ComponentAccessor
					.getOSGiComponentInstanceOfType(CustomerNotificationSubscriptionService.class);

			// Each of these checks stops construction at the first null service in this order, so
			// the message names only the first one missing.
			if (fRequestTypeService == null) {
				throw new IllegalStateException("RequestTypeService not found");
			}
			if (fCommentService == null) {
				throw new IllegalStateException("ServiceDeskCommentService not found");
			}
			if (fOrganizationService == null) {
				throw new IllegalStateException("OrganizationService not found");
			}
			if (fCustomerRequestService == null) {
				throw new IllegalStateException("CustomerRequestService not found");
			}
			if (fApprovalService == null) {
				throw new IllegalStateException("Approval Service not found");
			}
			if (fServiceDeskPermissionService == null) {
				throw new IllegalStateException("Permission Service not found");
			}
			if (fCustomerTransitionService == null) {
				throw new IllegalStateException("Customer transition service not found");
			}
			if (fRequestFeedbackService == null) {
				throw new IllegalStateException("Request feedback service not found");
			}
			if (fRequestParticipantService == null) {
				throw new IllegalStateException("Request participant service not found");
			}
			if (fCustomerNotificationSubscriptionService == null) {
				throw new IllegalStateException("Customer Notification Subscription service not found");
			}
		} catch (Exception e) {
			throw new IllegalStateException("JSM not found: " + e.getLocalizedMessage());
		} catch (NoClassDefFoundError e) {
			throw new IllegalStateException("JSM not installed: " + e.getLocalizedMessage());
		}
	}

	/**
	 * A null query makes getRequestTypes build a default query with no service-desk filter, so
	 * request types from every service desk visible to the logged-in user are returned.
	 */
	@Override
	public List<RequestTypeBean> getAllRequestTypes() {
		return getRequestTypes(null);
	}

	/**
	 * Returns an empty list when the project has no service desk or the lookup throws; otherwise
	 * the query is limited to that desk and asks for security override.
	 */
	@Override
	public List<RequestTypeBean> getRequestTypesForProject(Project p) {
		ServiceDesk matchingServiceDesk = null;
		try {
			matchingServiceDesk = fServiceDeskManager.getServiceDeskForProject(p);
		} catch (ServiceDeskServiceException e) {
			LOG.debug("Exception getting service desk for project", e);
		}
		if (matchingServiceDesk != null) {
			RequestTypeQuery requestTypeQuery = fRequestTypeService.newQueryBuilder()
					.serviceDesk(matchingServiceDesk.getId()).requestOverrideSecurity(true).build();
			return getRequestTypes(requestTypeQuery);
		}
		return new ArrayList<>();
	}

	/**
	 * Filters by matching the issue type id's decimal text against issueTypeId ignoring case; for
	 * example a bean with issue type 10002 is kept when issueTypeId is "10002". A null issueTypeId
	 * gives an empty list, and a null project widens the search to all request types.
	 */
	@Override
	public List<RequestTypeBean> getRequestTypesForIssueType(Project project, String issueTypeId) {
		List<RequestTypeBean> associatedRequestTypes = new ArrayList<>();
		List<RequestTypeBean> requestTypes = project != null ? getRequestTypesForProject(project)
				: getAllRequestTypes();
		if (issueTypeId != null) {
			for (RequestTypeBean requestTypeBean : requestTypes) {
				long requestTypeId = requestTypeBean.getIssueTypeId();
				String stringRequestTypeId = Long.toString(requestTypeId);
				if (stringRequestTypeId.equalsIgnoreCase(issueTypeId)) {
					associatedRequestTypes.add(requestTypeBean);
				}
			}
		}
		return associatedRequestTypes;
	}

	/**
	 * Builds the query for the next page: it carries over only the service-desk id from the
	 * previous query, forces security override and sets the new start and limit. Any other
	 * criteria on the old query are not copied.
	 */
	private RequestTypeQuery getUpdatedQuery(RequestTypeQuery query, int start, int limit) {
		RequestTypeQuery.Builder builder = fRequestTypeService.newQueryBuilder();

		Optional<Integer> deskIdOpt = query.serviceDesk();
		deskIdOpt.ifPresent(builder::serviceDesk);

		builder.requestOverrideSecurity(true);
		builder.pagedRequest(SimplePagedRequest.paged(start, limit));
		return builder.build();
	}

	/**
	 * Pages through request types as the logged-in user and, for each one, fetches the matching
	 * customer request type as an unchecked user to read its key value. Each RequestTypeBean
	 * combines both sources.
	 */
	private List<RequestTypeBean> getRequestTypes(RequestTypeQuery query) {
		List<RequestTypeBean> allTypes = new ArrayList<>();
		if (fRequestTypeService == null) {
			LOG.error("Request type service not available");
			return allTypes;
		}

		// The caller's query is used for the first page only; later pages use the query rebuilt by
		// getUpdatedQuery.
		RequestTypeQuery reqTypeQuery = query != null ? query : fRequestTypeService.newQueryBuilder().build();
		try {
			PagedResponse<RequestType> pagedResponse;
			do {
				pagedResponse = fRequestTypeService.getRequestTypes(fJac.getLoggedInUser(),
						reqTypeQuery);
				// One extra service call per request type to resolve its customer-facing key, so
				// large desks cost one call per type on top of the page calls.
				for (RequestType aRequestType : pagedResponse) {
					CustomerRequestTypeQuery crtq = fCustomerRequestTypeService.newQueryBuilder()
							.requestType(aRequestType).requestOverrideSecurity(true).build();
					CustomerRequestType matchingCustomerRequestType = fCustomerRequestTypeService
							.getCustomerRequestType(fJSDUserFactory.getUncheckedUser(), crtq);

					int id = aRequestType.getId();
					String name = aRequestType.getName();
					String desc = aRequestType.getDescription();
					int portalId = aRequestType.getPortalId();
					long iconId = aRequestType.getIconId();
					long issueTypeId = aRequestType.getIssueTypeId();
					String keyVal = matchingCustomerRequestType.getValue();

					allTypes.add(
							new RequestTypeBean(id, portalId, keyVal, iconId, issueTypeId, name, desc));
				}
				// The next start is the current start plus the number of items received, with the
				// same limit; for example start 0, limit 50 and 50 items gives start 50 for the
				// next page.
				reqTypeQuery = getUpdatedQuery(reqTypeQuery,
						pagedResponse.getPagedRequest().getStart() + pagedResponse.size(),
						pagedResponse.getPagedRequest().getLimit());
			} while (pagedResponse.hasNextPage());

		} catch (ServiceDeskServiceException e) {
			LOG.debug("Exception loading service project Request Types", e);
		}

		return allTypes;
	}

	/**
	 * Returns -1 when the project is null, has no service desk, or the lookup throws; callers must
	 * treat -1 as "not a service project".
	 */
	@Override
	public int getServiceDeskId(Project project) {
		int id = -1;
		ServiceDesk matchingServiceDesk = null;
		if (project != null) {
			try {
				matchingServiceDesk = fServiceDeskManager.getServiceDeskForProject(project);
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception getting Service Desk for project: " + project.getKey(), e);
			}
			if (matchingServiceDesk != null) {
				id = matchingServiceDesk.getId();
			}
		}
		return id;
	}

	/**
	 * Needs both a user and a project; the portal is resolved as seen by that user, and -1 means
	 * none was found or the lookup failed.
	 */
	@Override
	public int getPortalId(ApplicationUser user, Project project) {
		int portalId = -1;
		Portal matchingPortal = null;
		if (user != null && project != null) {
			try {
				matchingPortal = fPortalService.getPortalForProject(user, project);
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception getting Portal with user " + user.getName()
						+ " ID for project:" + project.getKey(), e);
			}
			if (matchingPortal != null) {
				portalId = matchingPortal.getId();
			}
		}
		return portalId;
	}

	/**
	 * Takes the first organization of the first result page for the desk, not one chosen by name
	 * or id. Any desk id of 0 or more is accepted, and -1 comes back when there are no
	 * organizations or the call fails.
	 */
	@Override
	public int getCustomerOrg(ApplicationUser securityContextUser, int serviceDeskId) {
		int customerOrgId = -1;
		if (securityContextUser != null && serviceDeskId > -1) {
			PagedResponse<CustomerOrganization> customerOrganizations = null;
			try {
				customerOrganizations = fOrganizationService.getOrganizations(securityContextUser,
						fOrganizationService.newOrganizationsQueryBuilder()
								.serviceDeskId(serviceDeskId).build());
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception getting Organization for customer:" + securityContextUser.getKey(), e);
			}
			if (customerOrganizations != null) {
				Optional<CustomerOrganization> first = customerOrganizations.findFirst();
				if (first.isPresent()) {
					CustomerOrganization organization = first.get();
					if (organization != null) {
						customerOrgId = organization.getId();
					}
				}
			}
		}
		return customerOrgId;
	}

	/**
	 * Matches on trimmed names ignoring case, so " Sales " matches "sales". A null name returns -1
	 * without any service call.
	 */
	@Override
	public int getCustomerOrg(ApplicationUser fApplicableReporter, int serviceDeskId, String organisationName) {
		return (organisationName != null) ?
				getOrganization(fApplicableReporter,
						serviceDeskId,
						customerOrganization -> customerOrganization.getName().trim()
								.equalsIgnoreCase(organisationName.trim())) :
				-1;
	}

	/**
	 * Matches on exact organization id; returns the same id if it exists on the desk, otherwise
	 * -1.
	 */
	@Override
	public int getCustomerOrg(ApplicationUser fApplicableReporter, int serviceDeskId, int orgId) {
		return getOrganization(fApplicableReporter,
				serviceDeskId,
				customerOrganization -> customerOrganization.getId() == orgId);
	}

	/**
	 * Collects every member of the organization in pages of 50, advancing the start by the page
	 * size while the response says there is a next page. A failure on any page stops paging and
	 * returns the users gathered so far.
	 */
	@Override
	public List<ApplicationUser> getCustomersFromOrg(ApplicationUser fUser, CustomerOrganization organization) {
		List<ApplicationUser> userList = new ArrayList<>();
		int startIdx = 0;
		int pageLimit = 50;

		boolean keepSearching;

		do {
			keepSearching = false;
			UsersInOrganizationQuery query = fOrganizationService.newUsersInOrganizationQuery()
					.customerOrganization(organization)
					.pagedRequest(SimplePagedRequest.paged(startIdx, pageLimit))
					.build();

			try {
				PagedResponse<ApplicationUser> usersInOrganization = fOrganizationService.getUsersInOrganization(fUser, query);
				for (ApplicationUser user : usersInOrganization) {
					userList.add(user);
				}
				if (usersInOrganization.hasNextPage()) {
					// Advances by the fixed page limit, not by the count received; with 50 per
					// page the second request starts at 50, the third at 100.
					startIdx += pageLimit;
					keepSearching = true;
				}
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception getting users for [" + organization + "]", e);
			}
		} while (keepSearching);

		return userList;
	}

	/**
	 * Scans organization pages of 50 for the desk and returns the id of the first one the
	 * predicate accepts, or -1. Paging stops as soon as a match is found, so later pages are never
	 * fetched.
	 */
	private int getOrganization(ApplicationUser user, int serviceDeskId, Predicate<CustomerOrganization> predicate) {
		int id = -1;
		int startIdx = 0;
		int pageLimit = 50;
		boolean keepSearching;

		do {
			keepSearching = false;
			OrganizationsQuery query = fOrganizationService.newOrganizationsQueryBuilder()
					.serviceDeskId(serviceDeskId)
					.pagedRequest(SimplePagedRequest.paged(startIdx, pageLimit))
					.build();
			try {
				PagedResponse<CustomerOrganization> organizations = fOrganizationService.getOrganizations(user, query);
				for (CustomerOrganization organization : organizations) {
					if (predicate.test(organization)) {
						id = organization.getId();
						// This break leaves only the for loop; the id != -1 test below is what
						// prevents fetching another page.
						break;
					}
				}
				if (id == -1 && organizations.hasNextPage()) {
					startIdx += pageLimit;
					keepSearching = true;
				}
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception getting Organization for customer:" + user.getKey(), e);
			}
		} while (keepSearching);

		return id;
	}

	/**
	 * Lists every organization as id text paired with name, paging by 50. With a null project the
	 * query gets a null desk id; with a project that has no desk it gets the -1 returned by
	 * getServiceDeskId.
	 */
	@Override
	public List<KeyValuePair> getAllOrganizations(ApplicationUser user, Project project) {
		List<KeyValuePair> ret = new ArrayList<>();

		int startIdx = 0;
		int pageLimit = 50;
		Integer serviceDeskId = (project != null) ? getServiceDeskId(project) : null;
		boolean keepSearching;

		do {
			keepSearching = false;
			OrganizationsQuery query = fOrganizationService.newOrganizationsQueryBuilder()
					.serviceDeskId(serviceDeskId)
					.pagedRequest(SimplePagedRequest.paged(startIdx, pageLimit))
					.build();

			try {
				PagedResponse<CustomerOrganization> response = fOrganizationService.getOrganizations(user, query);

				// A null response is treated as an empty, final page, ending the loop.
				if (response != null) {
					for (CustomerOrganization anOrg : response) {
						ret.add(new KeyValuePair(Integer.toString(anOrg.getId()), anOrg.getName()));
					}
					if (response.hasNextPage()) {
						startIdx += pageLimit;
						keepSearching = true;
					}
				}
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception getting Organizations for user:" + user.getKey(), e);
			}
		} while (keepSearching);
		return ret;
	}

	/**
	 * Looks up the customer request linked to the issue by its id, running the query in customer
	 * context as the given user. Returns null when either argument is null, no request exists, or
	 * the service throws.
	 */
	@Override
	public CustomerRequest getCustomerRequestForIssue(ApplicationUser user,
			Issue issue,
			boolean overrideSecurity) {
		CustomerRequest requestForIssue = null;
		if (issue != null && user != null) {
			CustomerRequestIssueQuery requestQuery = fCustomerRequestService.newIssueQueryBuilder()
					.issue(issue.getId()).build();
			final NoExceptionsCallable<CustomerRequest> callable = () -> fCustomerRequestService
					.getCustomerRequest(user, requestQuery);

			try {
				requestForIssue = fCustomerContextService.runInCustomerContext(callable);
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception getting Customer Request for issue: " + issue.getKey(), e);
			}

		}
		return requestForIssue;
	}

	/**
	 * Only the approvals in the single response returned for the issue are scanned; the first
	 * whose name equals approvalName ignoring case wins, and null means none matched or the query
	 * failed.
	 */
	@Override
	public Approval getApprovalForIssueByName(ApplicationUser reporter, Issue issue, String approvalName) {
		Approval matchingApproval = null;
		if (reporter != null && issue != null && approvalName != null) {
			ApprovalQuery query = fApprovalService.newQueryBuilder().issue(issue.getId()).build();
			PagedResponse<Approval> queryResponse = null;

			try {
				queryResponse = fApprovalService.getApprovals(reporter, query);
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception getting Approvals for user: " + reporter.getKey(), e);
			}

			if (queryResponse != null) {
				for (Approval anApproval : queryResponse) {
					if (anApproval.getName().equalsIgnoreCase(approvalName)) {
						matchingApproval = anApproval;
						break;
					}
				}
			}
		}
		return matchingApproval;
	}

	/**
	 * Answers only after canUserAnswerApproval confirms permission, so a user without the right
	 * gets false without an attempt. True means the service call returned without throwing.
	 */
	@Override
	public boolean answerApproval(Approval approvalToAnswer,
			ApplicationUser reporter,
			ApprovalDecisionType decisionType) {
		boolean approvalAnsweredSuccessfully = false;
		if (approvalToAnswer != null && reporter != null && decisionType != null) {
			// The helper returns false instead of throwing when the permission check itself fails,
			// so unboxing here sees a value from the helper.
			Boolean userCanAnswerApproval = canUserAnswerApproval(reporter, approvalToAnswer);

			if (userCanAnswerApproval) {
				try {
					fApprovalService.answerApproval(reporter, approvalToAnswer, decisionType);
					approvalAnsweredSuccessfully = true;
				} catch (ServiceDeskServiceException e) {
					LOG.debug("Exception triggering approval: " + approvalToAnswer.getId()
							+ "as user: " + reporter.getKey(), e);
				}
			}
		}
		return approvalAnsweredSuccessfully;
	}

	/**
	 * Before the lookup, the Jira comment is handed to
	 * EntityPropertyUtils.createJsdCommentPropertiesFromJiraCommentProperties; the service-desk
	 * comment is then fetched in customer context as contextUser. Null comes back on null input or
	 * service failure.
	 */
	@Override
	public ServiceDeskComment getServiceDeskCommentForComment(ApplicationUser contextUser, Comment comment) {
		ServiceDeskComment matchingComment = null;
		if (contextUser != null && comment != null) {
			EntityPropertyUtils.createJsdCommentPropertiesFromJiraCommentProperties(comment);
			try {
				matchingComment = fCustomerContextService.runInCustomerContext(
						() -> fCommentService.getServiceDeskCommentByJiraComment(contextUser, comment));
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Error retrieving service project comment: ", e);
			}
		}
		return matchingComment;
	}

	/**
	 * Defaults to false, so a null argument or a failing permission call both read as "cannot
	 * answer".
	 */
	private Boolean canUserAnswerApproval(ApplicationUser contextUser, Approval approvalToCheck) {
		Boolean canUserAnswerApproval = false;
		if (contextUser != null && approvalToCheck != null) {
			try {
				canUserAnswerApproval = fApprovalService.canAnswerApproval(contextUser,
						approvalToCheck);
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception checking if user: " + contextUser.getKey()
						+ "can answer approval: " + approvalToCheck.getId(), e);
			}
		}
		return canUserAnswerApproval;
	}

	/**
	 * A user counts as an agent only when the project has a service desk, the user can browse the
	 * project, and the service-desk permission service says agent. The agent check runs in
	 * customer context.
	 */
	@Override
	public boolean isAgentForProject(Project project, ApplicationUser userToCheck) {

		boolean isAgent = false;
		if (project != null && userToCheck != null) {
			try {
				ServiceDesk matchingServiceDesk = fServiceDeskManager.getServiceDeskForProject(project);


				final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
				final boolean hasBrowse = permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, userToCheck);


				// Browse permission is computed before the desk null check, so it is evaluated
				// even for non-service projects.
				if (matchingServiceDesk != null && hasBrowse) {

					isAgent = fCustomerContextService
							.runInCustomerContext(() -> fServiceDeskPermissionService.isAgent(userToCheck,
									matchingServiceDesk));
				}
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception checking if user [" + userToCheck.getKey()
						+ "] is agent for project: " + project.getKey(), e);
			}
		}
		return isAgent;
	}

	/**
	 * True when the user holds any application role and can browse the issue's project; evaluated
	 * out of customer context so role and permission checks see the full Jira view of the user.
	 */
	@Override
	public boolean isCollaborator(ApplicationUser user, Issue issue) {
		final ApplicationRoleManager applicationRoleManager = ComponentAccessor.getComponentOfType(ApplicationRoleManager.class);
		final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();

		return runOutOfCustomerContext(() -> applicationRoleManager.hasAnyRole(user)
				&& permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user));
	}

	/**
	 * Requires, in order, a service-desk licence count that is not exceeded, the user being
	 * allowed to use the service-desk application, browse permission on the issue and the agent
	 * permission key from EntityPropertyUtils. The && chain stops at the first failing test.
	 */
	@Override
	public boolean isServiceDeskAgent(ApplicationUser user, Issue issue) {
		final ApplicationAuthorizationService appAuthService = (ApplicationAuthorizationService) ComponentAccessor.getComponentOfType(ApplicationAuthorizationService.class);
		final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
		final boolean hasValidAgentLicense = !appAuthService.isExceeded(ApplicationKeys.SERVICE_DESK) && appAuthService.canUseApplication(user, ApplicationKeys.SERVICE_DESK);

		return hasValidAgentLicense && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user) &&
				permissionManager.hasPermission(EntityPropertyUtils.SERVICEDESK_AGENT, issue, user);
	}

	/**
	 * Agents and customers of the issue may add public comments; the customer check is skipped
	 * when the agent check already passes.
	 */
	@Override
	public boolean canCreatePublicComment(ApplicationUser user, Issue issue) {
		return isServiceDeskAgent(user, issue) || isCustomerForIssue(user, issue);
	}

	/**
	 * Agents and collaborators may add internal comments; both checks run out of customer context.
	 */
	@Override
	public boolean canCreateInternalComment(ApplicationUser user, Issue issue) {
		return runOutOfCustomerContext(() -> isServiceDeskAgent(user, issue) || isCollaborator(user, issue));
	}

	/**
	 * Returns the transitions a customer may run on the issue, fetched in customer context as
	 * contextUser; null on null input or service failure, so callers must check before iterating.
	 */
	@Override
	public PagedResponse<CustomerTransition> getCustomerTransitionsForIssue(ApplicationUser contextUser, Issue issue) {
		PagedResponse<CustomerTransition> response = null;
		if (contextUser != null && issue != null) {
			CustomerTransitionQuery query = fCustomerTransitionService.newQueryBuilder().issue(issue.getId()).build();
			try {
				response = fCustomerContextService.runInCustomerContext(
						() -> fCustomerTransitionService.getCustomerTransitions(contextUser, query));
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception getting Customer transitions", e);
			}
		}
		return response;
	}

	/**
	 * Fetches feedback details for the recipient on the issue without switching context; null when
	 * an argument is null or the service throws.
	 */
	@Override
	public RequestFeedbackDetails getRequestFeedbackDetails(ApplicationUser recipient, Issue issue) {
		RequestFeedbackDetails feedbackDetails = null;
		if (recipient != null && issue != null) {
			try {
				feedbackDetails = fRequestFeedbackService.getRequestFeedbackDetails(recipient, issue);

			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception getting request feedback details", e);
			}
		}
		return feedbackDetails;
	}

	/**
	 * Delegates to the service-desk permission service in customer context; false on null input or
	 * failure.
	 */
	@Override
	public boolean isCustomerForIssue(ApplicationUser user, Issue issue) {
		boolean isCustomer = false;
		if (user != null && issue != null) {
			try {
				isCustomer = fCustomerContextService
						.runInCustomerContext(
								() -> fServiceDeskPermissionService.isCustomer(user, issue));
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception checking if user is a customer", e);
			}
		}
		return isCustomer;
	}

	/**
	 * A project customer here is a user who can browse the project, holds some application role,
	 * and is not an agent for the project. The role check is skipped without browse, and agents
	 * with browse and a role get false.
	 */
	@Override
	public boolean isCustomerForProject(ApplicationUser user, Project project) {

		boolean isCustomer = false;
		if (user != null && project != null) {
			try {

				final ApplicationRoleManager applicationRoleManager = ComponentAccessor.getComponentOfType(ApplicationRoleManager.class);
				final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
				final boolean hasBrowse = permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user);

				if (hasBrowse) {
					isCustomer = runOutOfCustomerContext(
							() -> applicationRoleManager.hasAnyRole(user)) && !isAgentForProject(project, user);

				}
			} catch (ServiceDeskServiceException e) {
				LOG.debug("Exception checking if user is a customer", e);
			}
		}
		return isCustomer;
	}

	/**
	 * Decides comment visibility by author kind. Agent: an explicit directive wins, otherwise the
	 * configured agent visibility. Customer who is also a collaborator: the configured
	 * collaborator visibility. Customer only: public. Collaborator only or neither: not public.
	 * For example an agent with isInternalViaDirective TRUE gets false whatever the config says.
	 */
	@Override
	public boolean isCommentToBePublic(ApplicationUser author, Issue issue, IJEMHRuntimeConfig config, Boolean isInternalViaDirective) {
		boolean ret = false;
		if (isServiceDeskAgent(author, issue)) {
		/* User is Agent */
			if (isInternalViaDirective != null) {
				// an explicit directive wins: isPublic = !isInternal
				ret = !isInternalViaDirective.booleanValue();
			} else {
				// Only the PUBLIC value yields true; any other configured visibility, including
				// null, makes the comment internal.
				ret = IJEMHDataTypes.JsdCommentVisibilityType.PUBLIC.equals(config.getAgentCommentVisibility());
			}
		} else {
			// Both checks always run for non-agents because the branches below need both answers.
			final boolean isCollab = this.isCollaborator(author, issue);
			final boolean isCustomer = this.isCustomerForIssue(author, issue);
			if (isCollab && isCustomer) {
			/* User is both collab and customer (collabs can see internal comments) */
				ret = IJEMHDataTypes.JsdCommentVisibilityType.PUBLIC.equals(config.getCollabCommentVisibility());
			} else {
				if (!isCollab && isCustomer) {
				/* User is Customer */
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Adds the given users as participants on the issue's customer request as contextUser. Does
	 * nothing when an argument is null or the issue has no customer request, and a service failure
	 * is only logged, so callers get no signal either way.
	 */
	@Override
	public void addUsersToRequestParticipants(ApplicationUser contextUser, Issue issue, Set<ApplicationUser> usersToAdd) {
		if (contextUser != null && issue != null && usersToAdd != null) {
			CustomerRequest customerRequestForIssue = getCustomerRequestForIssue(contextUser, issue, true);
			if (customerRequestForIssue != null) {
				RequestParticipantUpdateParameters updateParameters = fRequestParticipantService.newUpdateBuilder()
						.customerRequest(customerRequestForIssue)
						.requestParticipants(usersToAdd)
						.build();

				try {
					fRequestParticipantService.addRequestParticipants(contextUser, updateParameters);
				} catch (ServiceDeskServiceException e) {
					LOG.debug("Exception adding users to request participants: ", e);
				}
			}
		}
	}

	/**
	 * Runs a customer transition by id in customer context and returns the issue the service
	 * returns. Ids of zero or below, null arguments, issues without a customer request, or a
	 * service failure all give an empty Optional.
	 */
	@Override
	public Optional<Issue> executeCustomerTransition(ApplicationUser contextUser, Issue issue, int transitionId) {
		Optional<Issue> response = Optional.empty();
		if (contextUser != null && issue != null && transitionId > 0) {
			CustomerRequest customerRequest = getCustomerRequestForIssue(contextUser, issue, false);
			if (customerRequest != null) {
				CustomerTransitionExecutionParameters parameters = fCustomerTransitionService.newExecuteParameterBuilder()
						.request(customerRequest)
						.transitionId(transitionId)
						.build();
				try {
					Issue transitionedIssue = fCustomerContextService.runInCustomerContext(
							() -> fCustomerTransitionService.executeCustomerTransition(contextUser, parameters));
					response = Optional.of(transitionedIssue);
				} catch (ServiceDeskServiceException e) {
					LOG.debug("Exception executing customer transition: ", e);
				}

			}
		}
		return response;
	}

	/**
	 * Thin pass-throughs to the customer context service so callers can switch context without
	 * depending on it directly.
	 */
	@Override
	public <T> T runInCustomerContext(NoExceptionsCallable<T> callable) {
		return fCustomerContextService.runInCustomerContext(callable);
	}

	@Override
	public void runInCustomerContext(Runnable runnable) {
		fCustomerContextService.runInCustomerContext(runnable);
	}

	@Override
	public boolean isInCustomerContext() {
		return fCustomerContextService.isInCustomerContext();
	}

	@Override
	public <T> T runOutOfCustomerContext(NoExceptionsCallable<T> callable) {
		return fCustomerContextService.runOutOfCustomerContext(callable);
	}

	/**
	 * True exactly when a customer request can be found for the issue as the given user, which
	 * also depends on that user being able to see it.
	 */
	@Override
	public boolean isCustomerRequestTypeSet(Issue relatedIssue, ApplicationUser defaultReporterUser) {
		CustomerRequest customerRequest = getCustomerRequestForIssue(defaultReporterUser, relatedIssue, true);

		return customerRequest != null;
	}

	/**
	 * Wraps the plain Jira user as a service-desk checked user before asking for the customer's
	 * unsubscribe link.
	 */
	@Override
	public URI getUnsubscribeCustomerNotificationUri(ApplicationUser user, Issue issue) {
		CheckedUser checkedUser = fJSDUserFactory.wrap(user);
		return fCustomerNotificationSubscriptionService.getUnsubscribeCustomerNotificationUri(checkedUser, issue);
	}

	/**
	 * Wraps the user the same way and reports whether that customer is subscribed to notifications
	 * for the issue.
	 */
	@Override
	public boolean isPortalUserToNotify(ApplicationUser user, Issue issue) {
		CheckedUser checkedUser = fJSDUserFactory.wrap(user);
		return fCustomerNotificationSubscriptionService.isSubscribedCustomerNotifications(checkedUser, issue);
	}

	/**
	 * False when the service-desk comment cannot be resolved, so a lookup failure reads as "not
	 * public".
	 */
	@Override
	public boolean isPublicComment(ApplicationUser contextUser, Comment comment) {
		ServiceDeskComment serviceDeskComment = getServiceDeskCommentForComment(contextUser, comment);
		return serviceDeskComment != null && serviceDeskComment.isPublic();
	}

	/**
	 * Joins the base URL, the portal path, the portal id and the issue key; for portal 3 and issue
	 * ABC-12 the result ends in "/servicedesk/customer/portal/3/ABC-12". If no portal is found, -1
	 * is used as the portal id.
	 */
	@Override
	public String getJsdIssueLink(Issue issue, ApplicationUser user) {
		// <baseurl>/servicedesk/customer/portal/<portalId>/<issueKey>
		final Project project = issue.getProjectObject();
		final int portalId = this.getPortalId(user, project);
		final String issueKey = issue.getKey();
		final ApplicationProperties applicationProperties =
				ComponentAccessor.getApplicationProperties();
		final String basePath = applicationProperties.getString("jira.baseurl");
		final StringBuilder sb = new StringBuilder();
		sb.append(basePath);
		sb.append("/");
		sb.append("servicedesk/customer/portal/");
		sb.append(portalId);
		sb.append("/");
		sb.append(issueKey);
		return sb.toString();
	}

	/**
	 * Only style 0 is handled; any other style returns a fixed message instead of names.
	 */
	@Override
	public String createJsdRecipientsSharedWithList(ArrayList<String> allRecipients, int style) {
		if (style == 0) {
			final StringBuilder ret = new StringBuilder("This is shared with: ");
			return iterateNames(allRecipients, ret, style);
		}
		return "No Style, cannot find Recipients";
	}

	/**
	 * Same rules as the recipients list, with an organizations prefix.
	 */
	@Override
	public String createJsdOrganizationsSharedWithList(ArrayList<String> allOrganizations, int style) {
		if (style == 0) {
			final StringBuilder ret = new StringBuilder("This is shared with Organizations: ");
			return iterateNames(allOrganizations, ret, style);
		}
		return "No Style, cannot find Organizations";
	}

	/**
	 * Appends a readable list of names to the prefix. With fewer than four names they are joined
	 * as "a", "a and b" or "a, b and c"; an empty list leaves only the prefix. With four or more,
	 * the first three are shown and the rest counted, so five names give "a, b, c and 2 other
	 * people." and four give "a, b, c and 1 other person.".
	 */
	private String iterateNames(ArrayList<String> recipients, StringBuilder ret, int styleId) {
		if (styleId == 0) {
			int count = recipients.size();
			int i = 0;
			boolean needsComma = false;
			boolean finalUser = false;
			// If less than 4 user names, we show them:
			if (count < 4) {
				for (String recipient : recipients) {
					// finalUser is set while handling the second-to-last name, so the last name is
					// preceded by " and " in place of a comma.
					if (finalUser) {
						needsComma = false; // reset to false for last item
						ret.append(" and ");
					}
					if (needsComma) {
						ret.append(", ");
					}
					ret.append(recipient);
					needsComma = true;
					// next item is the last one
					if (i == count - 2) {
						finalUser = true;
					}
					i++;
				}
			} else { // OK, too many users - shows 3, and how many others:
				for (String recipient : recipients) {
					if (i < 3) {
						if (needsComma) {
							ret.append(", ");
						}
						ret.append(recipient);
						needsComma = true;
						i++;
						// count is reduced for each shown name, so when the fourth name is reached
						// it holds the number of names not shown.
						count--;
						continue;
					} else {
						ret.append(" and ");
						ret.append(count);
						if (count == 1) {
							ret.append(" other person.");
						} else {
							ret.append(" other people.");
						}

						// Returns at the fourth name, so names beyond the fourth are never
						// visited.
						return ret.toString();
					}
				}
			}
		}
		return ret.toString();
	}

	/**
	 * Reads the portal security settings of a service project through a local REST GET as
	 * runAsUser. Returns null for a null or non-JSM project, a null JSON response, or a failed
	 * call; a JSON parse error instead yields a bean built with its no-argument constructor. Every
	 * error is logged and added to the report.
	 */
	@Override
	public PortalSecuritySettingsBean getServiceDeskCustomerPermissions(IJEMHInboundReport report, ApplicationUser runAsUser, Project project) {
		PortalSecuritySettingsBean result = null;

		if (project != null) {
			if (EMHProjectAuthUtils.isJSDProject(project)) {

				int serviceDeskId = 1;
				// The path is built from the project key; for project ABC it is
				// "/rest/servicedesk/1/servicedesk/ABC/settings/requestsecurity".
				final String partUrl = "/rest/servicedesk/1" + "/" + "servicedesk/" + project.getKey() + "/settings/requestsecurity";
				try {
					JSONObject jsonObj = InvokeLocalRestHelper.invokeLocalGet(report, partUrl, runAsUser);
					if (jsonObj != null) {
						try {
							result = new PortalSecuritySettingsBean(jsonObj);
						} catch (JSONException e) {
							String msg = "Unable to query Portal Securtiy Settings, using 'open' default.  JSON error parsing response from JSM url: " + partUrl + " as [" + runAsUser.getUsername() + "], got error: " + e.getLocalizedMessage();
							LOG.error(msg, e);
							report.addMessage("Jira Service Management", msg);
							result = new PortalSecuritySettingsBean();

						}
						// Reached only with a non-null result, either parsed or the fallback bean
						// from the catch above.
						LOG.debug("JSM Project [" + project.getKey() + "] serviceDeskOpenAccess(): " + result.isServiceDeskOpenAccess());
					} else {
						LOG.warn("Got null jsonObj for invokeLocal: " + partUrl);
					}

				} catch (ResponseException e) {
					String msg = "Problem invoking JSM url: " + partUrl + " as [" + runAsUser.getUsername() + "] got error: " + e.getLocalizedMessage();
					// The extra hint is added only when the error message text contains "403".
					if (e.getMessage().indexOf("403") != -1) {
						msg += " (403 can indicate JSM license is invalid, eg Eval/Timebomb expiry - try the url shown in a browser)";
					}
					LOG.error(msg, e);
					report.addMessage("Jira Service Management", msg);
				} catch (Exception e) {
					String msg = "Unhandled exception calling JSM url: " + partUrl + " as [" + runAsUser.getUsername() + "], got error: " + e.getLocalizedMessage();
					LOG.error(msg, e);
					report.addMessage("Jira Service Management", msg);
				}


			} else {
				LOG.error("Project is not JSM: " + project.getKey());
			}
		}
		return result;
	}

	/**
	 * Writes the four security flags from the bean as a JSON payload to the same local REST path
	 * with a POST. No JSM-project check is made here, unlike the getter. Failures are logged and
	 * added to the report, and the method returns nothing either way.
	 */
	@Override
	public void setServiceDeskCustomerPermissions(PortalSecuritySettingsBean settings, IJEMHInboundReport report, ApplicationUser runAsUser, Project project) {
		int serviceDeskId = 1;
		final String partUrl = "/rest/servicedesk/1" + "/" + "servicedesk/" + project.getKey() + "/settings/requestsecurity";
		try {

			JSONObject payload = new JSONObject();

			payload.put("manageEnabled", settings.isManageEnabled());
			payload.put("autocompleteEnabled", settings.isAutocompleteEnabled());
			payload.put("serviceDeskOpenAccess", settings.isServiceDeskOpenAccess());
			payload.put("serviceDeskPublicSignup", settings.isServiceDeskPublicSignup());

			InvokeLocalRestHelper.invokeLocalPost(report, partUrl, runAsUser, payload, 5000);
		} catch (ResponseException e) {
			String msg = "problem invoking JSM url: " + partUrl + " as [" + runAsUser.getUsername() + "] got error: " + e.getLocalizedMessage();
			if (e.getMessage().indexOf("403") != -1) {
				msg += " (403 can indicate JSM license is invalid, eg Eval/Timebomb expiry - try the url shown in a browser)";
			}
			LOG.error(msg, e);
			report.addMessage("Jira Service Management", msg);
		} catch (Exception e) {
			String msg = "Unhandled exception calling JSM url: " + partUrl + " as [" + runAsUser.getUsername() + "], got error: " + e.getLocalizedMessage();
			LOG.error(msg, e);
			report.addMessage("Jira Service Management", msg);
		}
	}

	/**
	 * Decides by the issue's project, delegating to EMHProjectAuthUtils.
	 */
	@Override
	public boolean isSoftwareProject(Issue issue) {
		Project project = issue.getProjectObject();
		return EMHProjectAuthUtils.isSoftwareProject(project);
	}

	/**
	 * Decides by the issue's project, delegating to EMHProjectAuthUtils.
	 */
	@Override
	public boolean isBusinessProject(Issue issue) {
		Project project = issue.getProjectObject();
		return EMHProjectAuthUtils.isBusinessProject(project);
	}

	@Override
	public boolean isJsdProject(Project project) {
		return EMHProjectAuthUtils.isJSDProject(project);
	}

	/**
	 * Scans the project's permission scheme for entries granting the given permission and returns
	 * true if any entry's type equals the portal-only key. False for null arguments, a project
	 * without a scheme, or no such entry.
	 */
	@Override
	public boolean isProjectPermissionEnabledForPortalUser(ProjectPermissionKey permission, Project targetProject) {
		boolean portalUsersHavePermission = false;

		final PermissionSchemeManager schemeManager = ComponentAccessor.getPermissionSchemeManager();

		if (permission != null && targetProject != null) {
			// The scheme manager is obtained before the null checks, but the scheme is only looked
			// up when both arguments are present.
			Scheme permissionScheme = schemeManager.getSchemeFor(targetProject);
			if (permissionScheme != null) {
				List<SchemeEntity> permissionEntities = permissionScheme.getEntitiesByType(permission);
				if (permissionEntities != null && !permissionEntities.isEmpty()) {
					for (SchemeEntity permissionEntity : permissionEntities) {
						// The first portal-user grant found is enough, so the scan stops at it.
						if (JSM_PORTAL_PERMISSION_KEY.equals(permissionEntity.getType())) {
							String msg = "Project Permission [" + permission.permissionKey() + "] found for portal users in Project [" + targetProject.getKey() + "]";
							LOG.debug(msg);
							portalUsersHavePermission = true;
							break;
						}
					}
				}
			} else {
				String msg = "No Permission scheme set for Project [" + targetProject.getKey() + "] Cannot project has no permissions for portal users";
				LOG.debug(msg);
			}
		}

		return portalUsersHavePermission;
	}
}
