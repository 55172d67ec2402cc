package com.rentavan.jira.emh.engine.support.api;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.approval.Approval;
import com.atlassian.servicedesk.api.approval.ApprovalDecisionType;
import com.atlassian.servicedesk.api.comment.ServiceDeskComment;
import com.atlassian.servicedesk.api.customer.NoExceptionsCallable;
import com.atlassian.servicedesk.api.feedback.RequestFeedbackDetails;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.request.CustomerRequest;
import com.atlassian.servicedesk.api.request.transition.CustomerTransition;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.integration.beans.PortalSecuritySettingsBean;
import com.rentavan.jira.emh.api.integration.beans.RequestTypeBean;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Instances come from APIAccessor.getJsdApi, which returns null when JSM cannot be loaded, so
 * callers must check before use. The "not found" values differ between methods: getServiceDeskId
 * and getCustomerOrg return 0, while getPortalId returns -1.
 */
public interface IJemhJsdApi {

    /**
     *
     * @return list of RequestTypeBeans for all known issues
     *
     */
    List<RequestTypeBean> getAllRequestTypes() ;

    /**
     *
     * @param project the project to get request types for
     * @return list of RequestTypeBeans for the provided project
     *
     */
    List<RequestTypeBean> getRequestTypesForProject(Project project) ;

    /**
     *
     * @param project the project to get request types for
     * @param issueTypeId the type of issue to get request types for
     * @return list of RequestTypeBeans for the provided project and issue type id
     *
     */
    List<RequestTypeBean> getRequestTypesForIssueType(Project project, String issueTypeId);

    /**
     *
     * @param project the project to fetch a serviceDeskId for
     *
     * @return 0 if not found, or the associated service desk id
     */
    int getServiceDeskId(Project project);

    /**
     *
     * @param ctxtUser
     * @param project
     * @return -1 if no portal exists
     */
    int getPortalId(ApplicationUser ctxtUser, Project project);

    /**
     * Gets list of organizations for the project
     *
     * Returned as a KeyValuePair
     *
     * Key: organization ID
     * Value: organization name
     *
     * @param ctxtUser
     * @param project
     */
    List<KeyValuePair> getAllOrganizations(ApplicationUser ctxtUser, Project project);

    /**
     * Returns the organizationId of the organization 'customerId' is a member of... or zero if they are not part of an organization
     *
     * @param ctxtUser
     * @param customerId
     * @return the organizationId of the organization 'customerId' is a member of... or zero if they are not part of an organization
     */
    int getCustomerOrg(ApplicationUser ctxtUser, int customerId);

    /**
     * Returns organizationId of the organization named "organizationName" that 'customerId' is a member of... or zero if they are not part of an organization
     * that matches
     *
     * @param ctxtUser
     * @param customerId
     * @param organizationName
     * @return organizationId of the organization named "organizationName" that 'customerId' is a member of... or zero if they are not part of an organization
     * that matches
     */
    int getCustomerOrg(ApplicationUser ctxtUser, int customerId, String organizationName);

    /**
     * Returns organizationId of the organization with ID 'organizationId' that 'customerId' is a member of... or zero if they are not part of an organization
     * that matches
     *
     * @param ctxtUser
     * @param customerId
     * @param organizationId
     * @return organizationId of the organization with ID 'organizationId' that 'customerId' is a member of... or zero if they are not part of an organization
     * that matches
     */
    int getCustomerOrg(ApplicationUser ctxtUser, int customerId, int organizationId);

    /**
     * Fetch a list of users in an organisation (as identified by org)
     *
     * @param ctxtUser
     * @param org
     * @return a listof users in the org, or empty if none found
     */
    List<ApplicationUser> getCustomersFromOrg(ApplicationUser ctxtUser, CustomerOrganization org);


    /**
     *
     *
     * @param ctxtUser
     * @param issue
     * @param wantDetails
     */
    CustomerRequest getCustomerRequestForIssue(ApplicationUser ctxtUser, Issue issue, boolean wantDetails);


    /**
     * As per JSD API
     *
     * @param ctxtUser
     * @param issue
     * @param approvalName - the name of the approval
     * @return null if not found or an approval exists and is determined by this method in a meaningful way
     */
    Approval getApprovalForIssueByName(ApplicationUser ctxtUser, Issue issue, String approvalName);

    /**
     * Notes: Requires JSD API *and* To make this call, you'd need to have the relevant project permissions applied to the user identified by "ctxtUser"
     *
     * @param approval the approvalId to answer
     * @param ctxtUser the user to perform the answer as
     * @param decision the decision type to apply
     * @return true - approval answered, false - approval was not answered
     */
    boolean answerApproval(Approval approval, ApplicationUser ctxtUser, ApprovalDecisionType decision);


    /**
     *
     * @param ctxtUser
     * @param comment
     * @return null if not a service desk comment, else the service desk comment reference that "comment" references
     */
    ServiceDeskComment getServiceDeskCommentForComment(final ApplicationUser ctxtUser, Comment comment);

    /**
     * Determines if the provided context user is an agent for the input project (thus can enter comments etc)
     * note that the project is required to be enabled for use as a Service Desk
     *
     * @param project
     * @param ctxtUser
     * @return whether ctxtUser is an agent for the project
     */
    boolean isAgentForProject(final Project project, ApplicationUser ctxtUser);


    /**
     * Determines if ctxtUser (registered customer or unregistered customer) is a collaborator on the provided issue
     * Notes: Requires JSD API
     *
     * @param ctxtUser
     * @param issue
     * @return true - the user is a collaborator
     */
    boolean isCollaborator(final ApplicationUser ctxtUser, final Issue issue);

    /**
     * Determines if ctxtUser is an agent for the provided issue (note: service desk environment only)
     *
     * Notes: Requires JSD API
     *
     * @param ctxtUser
     * @param issue
     * @return true if an agent on the JSD project the issue belongs to
     */
    boolean isServiceDeskAgent(final ApplicationUser ctxtUser, final Issue issue);

    /**
     * Determines if ctxtUser can create a public comment on the provided issue
     *
     * Notes: Requires JSD API
     *
     * @param ctxtUser
     * @param issue
     * @return true - can add public comment
     */
    boolean canCreatePublicComment(final ApplicationUser ctxtUser, final Issue issue);


    /**
     * Determines if ctxtUser can create an internal comment on the provided issue
     *
     * Notes: Requires JSD API
     *
     * @param ctxtUser
     * @param issue
     * @return true - can add internal ie not public comment
     */
    boolean canCreateInternalComment(final ApplicationUser ctxtUser, final Issue issue);


    /**
     *  * Notes: Requires JSD API
     *
     * @param ctxtUser
     * @param issue
     * @return list of transitions available to ctxtUser
     */
    PagedResponse<CustomerTransition> getCustomerTransitionsForIssue(final ApplicationUser ctxtUser, final Issue issue);

    /**
     * Get feedback details for the specified JSD portal...if they exist
     * Notes: Requires JSD API
     *
     * @param ctxtUser - the user searching
     * @param issue - the issue searching
     */
    RequestFeedbackDetails getRequestFeedbackDetails(ApplicationUser ctxtUser, Issue issue);

    /**
     * Notes: Requires JSD API
     * @param ctxtUser - the user searching
     * @param issue - the issue searching
     */
    boolean isCustomerForIssue(final ApplicationUser ctxtUser, final Issue issue) ;

    /**
     * Notes: Requires JSD API
     * @param participant2check
     * @param issue
     * @return true - participant is a portal user for the projectId for the reporter in the provided issueId
     */
    boolean isPortalUserToNotify(final ApplicationUser participant2check,
                                 final Issue issue) ;

    /**
     * Takes a Project where isCustomerForIssue takes an Issue. A caller without an issue can use
     * this overload.
     */
    boolean isCustomerForProject(final ApplicationUser ctxtUser, final Project project) ;

    /**
     * @param from
     * @param issue
     * @param nOption
     * @param isPublic2Set
     */
    boolean isCommentToBePublic(final ApplicationUser from, final Issue issue, final IJEMHRuntimeConfig nOption, final Boolean isPublic2Set);

    /**
     * JSD implementation of logic from default JEMH "addParticipant"
     */
    void addUsersToRequestParticipants(final ApplicationUser ctxtUser, final Issue issue, final Set<ApplicationUser> applicationUsers);

    /**
     * Execute a transition on a jira-service-management issue
     * Returns an optional of the updated issue.
     */
    Optional<Issue> executeCustomerTransition(final ApplicationUser user, final Issue issue, final int transitionId);

    /**
     * Run the given callable as the System user in the customer context (ie allowing access to servicedesk functions intended for customer contexts).
     */
    <T> T runInCustomerContext(final NoExceptionsCallable<T> callable);

    /**
     * Run the given runnable as the System user in the customer context.
     * @see #runInCustomerContext(NoExceptionsCallable)
     */
    void runInCustomerContext(final Runnable runnable);

    /**
     * Is the current thread running in the customer context
     */
    boolean isInCustomerContext();

    /**
     * Execute the given callable as the System user in the agent (ie administration) context.
     */
    <T> T runOutOfCustomerContext(final NoExceptionsCallable<T> callable);

    /**
     * Is a Jira Service Desk request type set for the specified issue?
     */
    boolean isCustomerRequestTypeSet(final Issue issue, final ApplicationUser user);

    /**
     * Builds the link a customer can use to unsubscribe from notifications.
     * 
     * @param user   The user who will be unsubscribed
     * @param issue  The issue to be unsubscribed from
     * @return       The unsubscribe UI link
     */
    URI getUnsubscribeCustomerNotificationUri(final ApplicationUser user, final Issue issue);

    /**
     * 
     * @param commentUser - The user that made the comment
     * @param comment - The comment to check
     * @return True if customer profile should be notified
     */
    boolean isPublicComment(final ApplicationUser commentUser, final Comment comment);

    /**
     * 
     * @param issue - The issue to link to
     * @param recipient - The user the link is meant for
     */
    String getJsdIssueLink(final Issue issue, final ApplicationUser recipient);

    /**
     * The parameter type is ArrayList, not List, so a caller holding another List type must copy
     * it first.
     */
    String createJsdRecipientsSharedWithList(final ArrayList<String> recipients, final int maxRecipients);

    /**
     * Shares the ArrayList parameter shape and int limit of the recipients variant above.
     */
    String createJsdOrganizationsSharedWithList(final ArrayList<String> organizations, final int maxOrganizations);

    /**
     * isSoftwareProject and isBusinessProject take an Issue, while isJsdProject takes a Project.
     */
    boolean isSoftwareProject(final Issue issue);

    boolean isBusinessProject(final Issue issue);

    boolean isJsdProject(final Project project);

    /**
     * The returned bean is the type that setServiceDeskCustomerPermissions accepts as
     * workingSettings.
     */
    PortalSecuritySettingsBean getServiceDeskCustomerPermissions(IJEMHInboundReport inb, ApplicationUser user, Project project);

    void setServiceDeskCustomerPermissions(PortalSecuritySettingsBean workingSettings, IJEMHInboundReport inb, ApplicationUser user, Project project);

    /**
     * Takes no user argument; the check is made only from the permission key and the project.
     */
    boolean isProjectPermissionEnabledForPortalUser(ProjectPermissionKey projectPermissionKey, Project project);
}
