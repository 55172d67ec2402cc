/*
 * Post-processes the field map taken from an inbound email, so that recipients, the sender and
 * directive-named users end up in Jira Service Management request participants and in the
 * configured Jira-user, non-Jira-user and CC-address custom fields. fixupCustomFieldsAndOperations
 * is the entry point. It may first add the sender straight to the related issue as a participant,
 * then walks the profile's addressee handling entries, running the participant path before the
 * custom field path and feeding the first path's non-Jira address list into the second. Both paths
 * gather users from directive values, final recipients and the sender, drop blacklisted,
 * catch-address and inactive accounts, apply auto-join groups and write arrays or lists back into
 * the shared map, merging with the related issue's stored values on update. setReporter and
 * setMappedProjectMapping must be called before the entry point, because it reads the state they
 * set.
 */
package com.rentavan.jira.emh.engine.fixup;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.cache.request.RequestCacheController;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.EMHCustomFieldHelper;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JemhAddresseeLocator;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;
import com.rentavan.jira.emh.service.projectmapping.ProjectMappingAutoJoinGroupsAudience;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Each instance holds state for a single message: the message, its metadata, the configuration and
 * the related issue are captured at construction, while the reporter and project mapping are set
 * afterwards through setters.
 */
public class EmailCustomFieldAndJsmFixer
{
    /** logger for this class. */
    private static final Logger LOG = Logger.getLogger(EmailCustomFieldAndJsmFixer.class);

    /**
     * First custom field of the service desk participants type. It stays null when the constructor
     * gets no JiraDataAccessor or the lookup finds nothing, and then fixupJSDRequestParticipants
     * returns an empty list without touching the map.
     */
    private CustomField CUST_PARTICIPANT_FIELD;

    private final UserManager fUserManager;
    private final GroupManager fGroupManager;
    private final JiraDataAccessor fJda;
    private final JiraAuthenticationContext fAuthContext;
    private final CustomFieldManager fCustomFieldManager;
    private final EMHMailAndUserUtils fEMHMailAndUserUtils;
    private final IJEMHFieldProcessorContext fContext;
    private final IJEMHInboundReport fReport;
    private final APIAccessor fApiAccessor;
    /**
     * Issue the message relates to, or null while a new issue is being created. Its presence
     * selects merging with stored field values over plain setting in the participant, non-Jira and
     * Jira-user writers below.
     */
    private final Issue fLocalRelatedIssue;
    private final JemhAddresseeLocator fJemhAddresseeLocator;

    private IJEMHRuntimeConfig fConfig;
    private IJEMHMessageMetaData fMessageMetaData;
    /**
     * Stays null until setMappedProjectMapping is called, and while null the uninvolved-sender
     * condition in fixupCustomFieldsAndOperations is false.
     */
    private ProjectMappingItemBean fMappedProjectMapping;
    /**
     * Passed to updateUserListsFromAllRecipientsAndSender in both paths; null until setReporter is
     * called.
     */
    private ApplicationUser fReporter = null;
    private Message fMessage;

    /**
     * If non-null, e-mail addresses excluded from JSM participant handling
     * that are always kept as non-Jira users.
     */
    private Set<String> fExcludedJSMUserEmailsForNonJiraUse = null;

    /**
     * The context and config must be non-null, because the message and its metadata are pulled
     * from them here. Later calls work from these captured values rather than reading the context
     * again.
     */
    public EmailCustomFieldAndJsmFixer(UserManager userManager,
                                       GroupManager groupManager,
                                       JiraDataAccessor jda,
                                       JiraAuthenticationContext authContext,
                                       CustomFieldManager customFieldManager,
                                       EMHMailAndUserUtils eMHMailAndUserUtils,
                                       IJEMHFieldProcessorContext context,
                                       IJEMHRuntimeConfig config,
                                       IJEMHInboundReport report,
                                       APIAccessor apiAccessor,
                                       Issue localRelatedIssue)
    {
        fUserManager = userManager;
        fGroupManager = groupManager;
        fJda = jda;

        // The participants field is looked up only when a data accessor is supplied; without one,
        // the participant path does nothing.
        if (fJda != null)
        {
            CUST_PARTICIPANT_FIELD = EMHCustomFieldHelper.getFirstCfOfType("com.atlassian.servicedesk:sd-request-participants");
        }

        fAuthContext = authContext;
        fCustomFieldManager = customFieldManager;
        fEMHMailAndUserUtils = eMHMailAndUserUtils;

        fContext = context;
        fMessage = fContext.getMessage();

        fConfig = config;
        fMessageMetaData = fConfig.getMessageMetaData();

        fReport = report;
        fApiAccessor = apiAccessor;
        fLocalRelatedIssue = localRelatedIssue;
        // A new addressee locator per instance, used only for the catch-address checks in the
        // custom field path.
        fJemhAddresseeLocator = new JemhAddresseeLocator();
    }



    /**
     * Runs the steps in a fixed order: sender as participant, request participants, toWatcher
     * addresses, then custom fields. The order matters because processUsers may rewrite
     * _jemh_nonJiraWatchers before the toWatcher step reads it, and because the non-Jira list
     * built by the first two steps is consumed only by the toCustomField step. Throws
     * InvalidDirectiveDataException from that last step when an unprivileged sender can be stored
     * neither as a Jira user nor as an address.
     */
    public void fixupCustomFieldsAndOperations(Map<String, Object> extractedFieldMap)
            throws InvalidDirectiveDataException
    {
        // A related issue in the context means the mail is a comment on an existing issue.
        boolean isCommenting = fContext.getRelatedIssue() != null;
        boolean isExternalCommentsEnabled = fConfig.isJsdExternalCommentsEnabled();
        // The mapping counts as defined only when it is set and carries a project key, and the
        // uninvolved-sender flag is read only in that case.
        boolean projectMappingDefined = fMappedProjectMapping != null && fMappedProjectMapping.getProjectKey() != null;
        boolean isAddUninvolvedSender = projectMappingDefined && fMappedProjectMapping.isAddUninvolvedSenders();
        boolean isAddOrgMemberAsReqPart = fConfig.isAddOrgMemberAsReqPart();

        // The sender is added when a comment on a project-mapped issue arrives with external
        // comments and uninvolved senders enabled, or whenever organization members are configured
        // as participants, whatever the other flags say. addSenderAsRequestParticipant then runs
        // its own checks. Example: a new-issue mail with isAddOrgMemberAsReqPart true still calls
        // the method, which returns at once because fLocalRelatedIssue is null.
        if ((isCommenting && isExternalCommentsEnabled && projectMappingDefined && isAddUninvolvedSender) || isAddOrgMemberAsReqPart)
        {
            addSenderAsRequestParticipant();
        }

        // With no handling entries configured, none of the addressee steps run, and only the
        // sender step above can have any effect.
        String[] addresseeHandling = fConfig.getCCHandling();
        List<String> targetNonJiraUsers = new ArrayList<>();

        // First adjust handling recipient addresses...
        if (addresseeHandling != null)
        {
            // Whether the service desk API is present decides if toJSDRequestParticipants is
            // honoured at all; without the API that entry is ignored without any report.
            boolean isJsdInstalled = fApiAccessor.getJsdApi() != null;

            // first handle the toJSDRequestParticipants
            for (String handlingAction : addresseeHandling)
            {
                // to deliver jsd request participants, JSD must be installed
                if (isJsdInstalled && handlingAction.trim().equals("toJSDRequestParticipants"))
                {
                    // fixup the non-stipulated fields from the header... to/cc
                    // get processed into the request
                    // participants.
                    targetNonJiraUsers = fixupJSDRequestParticipants(extractedFieldMap);
                    // The returned list replaces the empty one, and only the first
                    // toJSDRequestParticipants entry counts, so listing it twice has no extra
                    // effect.
                    break;
                }
            }

            // Watcher addresses are carried into the non-Jira list only when Treat Unprivileged As
            // Non-Jira is on, a _jemh_nonJiraWatchers entry exists and toWatcher is among the
            // handling entries. They are appended after any addresses returned by the participant
            // step, and at that point the CSV may already have been pruned by processUsers.
            if (fConfig.isTreatUnprivilegedAsNonJira() && extractedFieldMap.containsKey("_jemh_nonJiraWatchers"))
            {
                // Add unprivileged request participants to targetNonJiraUsers
                for (String handlingAction : addresseeHandling)
                {
                    if (handlingAction.trim().equals("toWatcher"))
                    {
                        String nonJiraWatchersCSV = (String) extractedFieldMap.get("_jemh_nonJiraWatchers");

                        // An empty CSV adds nothing; otherwise the values come from
                        // EMHStringUtils.splitAndTrim.
                        if (!nonJiraWatchersCSV.isEmpty())
                        {
                            String[] nonJiraWatchers = EMHStringUtils.splitAndTrim(nonJiraWatchersCSV);
                            targetNonJiraUsers.addAll(Arrays.asList(nonJiraWatchers));
                        }

                        break;
                    }
                }
            }

            // Unlike the loops above, this one has no break, so each toCustomField entry triggers
            // its own run of the custom field path with the same non-Jira list.
            for (String handlingAction : addresseeHandling)
            {
                if (handlingAction.trim().equals("toCustomField"))
                {
                    String ccHandlingJiraUsersCustomFieldId = fConfig.getCCHandlingJiraUsersCFId();
                    String ccHandlingNonJiraUsersCustomFieldId = fConfig.getCCHandlingNonJiraUsersCFId();
                    String ccNonJiraEmailAddressesCFId = fConfig.getCCEmailAddressesCFId();

                    // When all three field ids are unset there is nowhere to write, and this is
                    // noted in the inbound report instead of failing the message.
                    if (ccHandlingJiraUsersCustomFieldId == null && ccHandlingNonJiraUsersCustomFieldId == null && ccNonJiraEmailAddressesCFId == null)
                    {
                        String msg = "No custom fields for addressee handling have been defined "
                                + "in the profile, so cannot send addressees to custom fields as "
                                + "per handling configuration";
                        LOG.info(msg);
                        fReport.addMessage("Field Processor", msg);
                    }
                    else
                    {
                        LOG.debug("fixing up CC -> custom field [jiraUsers=" + ccHandlingJiraUsersCustomFieldId
                                + ", nonJiraUsers=" + ccHandlingNonJiraUsersCustomFieldId + "]");
                        // Jira users, non-Jira addresses and CC addresses each go to their own
                        // field, and a null id makes the called method skip just that field.
                        fixupValidCustomFieldRecipientUsers(ccHandlingJiraUsersCustomFieldId, ccHandlingNonJiraUsersCustomFieldId, ccNonJiraEmailAddressesCFId, targetNonJiraUsers, extractedFieldMap);
                    }
                }
            }
        }
    }



    /**
     * Builds the request participant value for the participant path and returns the addresses that
     * could not be treated as Jira users, so the custom field path can store them. Jira users come
     * from the participant field's own value in the map plus the final recipients, and
     * processUsers writes the result into the map.
     */
    private List<String> fixupJSDRequestParticipants(Map<String, Object> extractedFieldMap)
    {
        LOG.debug("Fixing up Request Participants");
        Project project = null;   
        // The project later decides whether participants are written. On update it comes from the
        // related issue; on creation it comes from the 'project' map value matched
        // case-insensitively by key, and a null result suppresses participant writing.
        if (fLocalRelatedIssue != null)
        {
            project = fLocalRelatedIssue.getProjectObject();
        }
        else
        {
            String mapProject = (String) extractedFieldMap.get("project");
            project = ComponentAccessor.getProjectManager().getProjectObjByKeyIgnoreCase(mapProject);
        }

        List<ApplicationUser> targetJiraUsers = new ArrayList<>();
        List<String> targetNonJiraUsers = new ArrayList<>();

        if (CUST_PARTICIPANT_FIELD != null)
        {
            // The directive value may be keyed by the field's untranslated name or by its id, and
            // the name wins when both are present.
            String userlistStr = (String) extractedFieldMap.get(CUST_PARTICIPANT_FIELD.getUntranslatedName());
            if (userlistStr == null)
            {
                userlistStr = (String) extractedFieldMap.get(CUST_PARTICIPANT_FIELD.getId());
            }

            String[] blacklistRecipients = fConfig.getBlacklistRecipients();
            if (userlistStr != null)
            {
                // Values are split on commas without trimming and each is resolved through
                // getUserByValue. An unresolved value is reported and dropped, never kept as a
                // non-Jira address.
                String[] currValues = userlistStr.split(",");

                // resolve each value to a Jira user
                for (int i = 0; i < currValues.length; i++)
                {
                    String currValue = currValues[i];
                    ApplicationUser aUser = fEMHMailAndUserUtils.getUserByValue(currValue);
                    if (aUser != null)
                    {
                        // Blacklisted users are dropped, and inactive ones may go to the non-Jira
                        // list instead.
                        addIfNotBlacklisted(targetJiraUsers, targetNonJiraUsers, blacklistRecipients, aUser);
                    }
                    else
                    {
                        String msg = "Unable to find user by value "
                                                + "[" + currValue + "] so cannot be "
                                                + "added to request participants";
                        LOG.error(msg);
                        fReport.addMessage("Field Processor", msg);
                    }
                }
            }

            // The same two lists then collect final recipients and the sender before being
            // filtered and written.
            processPotentialJSMRequestParticipantsAndNonJiraParticipants(extractedFieldMap, project, targetJiraUsers,
                                                                         targetNonJiraUsers, blacklistRecipients);
        }

        // Returned so the caller can hand the non-Jira addresses to the custom field path.
        return targetNonJiraUsers;
    }



    /*
     * Runs through the final recipients and sender, working out which ones
     * become JSM request participants and which ones remain non-Jira
     * participants.
     */
    private void processPotentialJSMRequestParticipantsAndNonJiraParticipants(Map<String, Object> extractedFieldMap,
                                                                              Project project, List<ApplicationUser> targetJiraUsers,
                                                                              List<String> targetNonJiraUsers,
                                                                              String[] blacklistRecipients)
    {
        // Each final recipient key that resolves to a user passes through the blacklist and
        // activity checks, while keys with no user are skipped without a report.
        Set<String> finalRecipientUserKeys = fMessageMetaData.getFinalRecipientUserKeys();
        if (!finalRecipientUserKeys.isEmpty())
        {
            for (String aUserKey : finalRecipientUserKeys)
            {
                ApplicationUser aUser = fUserManager.getUserByKey(aUserKey);
                if (aUser != null)
                {
                    addIfNotBlacklisted(targetJiraUsers, targetNonJiraUsers, blacklistRecipients, aUser);
                }
            }
        }

        // The shared helper adds the remaining recipients and the sender into the two lists. The
        // creation flag is true when there is no related issue; this call passes the project and
        // true as the last argument, whereas the custom field path passes null and false.
        fEMHMailAndUserUtils.updateUserListsFromAllRecipientsAndSender(targetJiraUsers, targetNonJiraUsers,
                                                                       fLocalRelatedIssue == null, fReporter, project,
                                                                       true);


        // auto-join groups are applied after the header based recipients
        // have been filtered into the target users
        if (fConfig.isCreateUsers() && extractedFieldMap.get("_jemh_AutoJoinGroups") != null
                && extractedFieldMap.get("_jemh_AutoJoinGroupsAudience") != null)
        {
            // Mapping auto-join runs before processUsers removes users, so users it removes later,
            // such as the sender or reporter if present, can still be joined here.
            autoJoinGroupForUsersIfNeeded(targetJiraUsers,
                                          (String) extractedFieldMap.get("_jemh_AutoJoinGroups"),
                                          (String) extractedFieldMap.get("_jemh_AutoJoinGroupsAudience"));
        }

        // Participants are written only when at least one Jira user remains and the project is a
        // service desk project; otherwise only the informational log below runs.
        if (!targetJiraUsers.isEmpty())
        {
            if (project != null && EMHProjectAuthUtils.isJSDProject(project))
            {
                try
                {
                    // A MessagingException from the sender lookup is reported with an exception
                    // snippet, and the participant value in the map is left as it was.
                    processUsers(targetJiraUsers, extractedFieldMap);
                }
                catch (MessagingException me)
                {
                    LOG.error("Messaging exception during fixupJSDRequestParticipants() : " + me.getLocalizedMessage(), me);
                    fReport.addFormattedMessage("Exception", "Messaging exception during fixupJSDRequestParticipants()", EMHStringUtils.getExceptionSnippet(me),
                                                                         IJEMHInboundReport.EntryFormat.pre);
                }
            }
            else
            {
                LOG.info("No project found be found defined, not related issue in a project?!");
            }
        }



        // Just for informational purposes to make it clear what has happened
        String nonJiraCustomFieldId = fConfig.getCCHandlingNonJiraUsersCFId() != null
                && !fConfig.getCCHandlingNonJiraUsersCFId().isEmpty()
                        ? fConfig.getCCHandlingNonJiraUsersCFId()
                        : "undefined";
        String message = "Non Jira user list to add to the custom field _Assign non jira-user Email to "
                + "Text CustomField_: [" + nonJiraCustomFieldId + "] found via "
                + "_Profile > Email Addressee Processing > Addressee Processing: ";
        if (!targetNonJiraUsers.isEmpty())
        {
            LOG.info(message + "[" + String.join(",", targetNonJiraUsers) + "]");
        }
        else
        {
            LOG.info(message + "Resolved as empty");
        }
    }



    /**
     * Filters the candidate users and writes the request participants value into the map under the
     * participants field's untranslated name. Precondition: CUST_PARTICIPANT_FIELD is non-null,
     * which holds because the only caller runs inside that check. Users are removed in this order:
     * sender, issue reporter, then catch addresses; auto-join and the write follow.
     */
    private void processUsers(List<ApplicationUser> targetJiraUsers, Map<String, Object> extractedFieldMap)
            throws MessagingException
    {
        LOG.info("Filtering Request Participants");
        ApplicationUser aUser;
        // The privileged user is only checked for presence here. A missing one is reported and
        // processing carries on.
        ApplicationUser contextUser = fConfig.getPrivilegedUser();
        if (contextUser == null)
        {
            String msg = "Cannot test JSM Open Access as " + "'Profile > Security > Privileged User' is not defined/cannot be found.";
            LOG.info(msg);
            fReport.addMessage("Jira Service Management", msg);
        }

        // request participants cannot be the sender nor the reporter, so
        // remove them from the target users.
        String sender = fEMHMailAndUserUtils.getUserByEmail(fMessageMetaData.getFrom());
        // getUserByEmail returns a username, which is compared with getName. Only the first
        // matching entry is removed, and the loop breaks at once, so the iterator is never
        // advanced after the list has changed.
        if (sender != null)
        {
            for (Iterator<ApplicationUser> iterator = targetJiraUsers.iterator(); iterator.hasNext();)
            {
                aUser = iterator.next();
                if (aUser.getName().equals(sender))
                {
                    targetJiraUsers.remove(aUser);
                    break;
                }
            }
        }



        // On update, the issue reporter is removed the same way, matching on name; on creation
        // there is no reporter to compare against.
        if (fLocalRelatedIssue != null)
        {
            ApplicationUser issueReporterUser = fLocalRelatedIssue.getReporter();

            if (issueReporterUser != null)
            {
                for (Iterator<ApplicationUser> iterator = targetJiraUsers.iterator(); iterator.hasNext();)
                {
                    ApplicationUser targetParticipantUser = iterator.next();
                    if (targetParticipantUser.getName().equals(issueReporterUser.getName()))
                    {
                        targetJiraUsers.remove(targetParticipantUser);
                        break;
                    }
                }
            }
        }

        // catch emails should be checked at this point, and removed as needed
        // before creating the request participants.
        for (Iterator<ApplicationUser> iterator = targetJiraUsers.iterator(); iterator.hasNext();)
        {
            // Here iterator.remove is used because iteration continues after a removal. Each email
            // is parsed, and only its first address is compared with the catch addresses; a user
            // whose address matches is dropped.
            try
            {
                aUser = iterator.next();
                String userEmail = aUser.getEmailAddress();

                if (userEmail != null && !userEmail.trim().isEmpty())
                {
                    InternetAddress[] values = InternetAddress.parse(userEmail);
                    if (values != null && (values.length > 0))
                    {
                        InternetAddress userEmailAddr = values[0];

                        if (userEmailAddr != null)
                        {
                            if (fEMHMailAndUserUtils.isAddressJemhAddresseeMatch(userEmailAddr))
                            {
                                LOG.debug("Removing user " + aUser.getName()
                                                          + " from request participants due to catch email match");
                                iterator.remove();
                            }
                        }
                    }
                    else
                    {
                        // A parse that yields no addresses, or a user without an email, is
                        // reported, but the user is kept as a participant.
                        fReport.addMessage("General",
                                                     "Whilst processing recipients, unable to "
                                                             + "parse email address [" + userEmail + "] into an "
                                                             + "InternetAddress.  Cannot consdier for catchemail "
                                                             + "address match/removal.");
                    }
                }
                else
                {
                    fReport.addMessage("General",
                                                 "Whilst processing recipients, the user [key="
                                                         + aUser.getKey() + ", username=" + aUser.getUsername()
                                                         + "] was found to have NO Email");
                }
            }
            catch (AddressException e)
            {
                // A malformed address is logged at warn level and the user stays in the list.
                LOG.warn("Error parsing user email address", e);
            }
        }

        // All filtered users may have been dropped, in which case nothing is written and the
        // watcher pruning below is skipped.
        if (!targetJiraUsers.isEmpty())
        {

            // make sure we auto join any groups if needed...
            autoJoinGroupForUsersIfNeeded(targetJiraUsers);

            // Auto-join here uses only the profile condition, because the one-argument overload
            // passes no mapping groups. Participants are then stored by username in list order,
            // and each one is reported.
            int j = 0;
            String[] userArr = new String[targetJiraUsers.size()];
            for (ApplicationUser targetJiraUser : targetJiraUsers)
            {
                aUser = targetJiraUser;
                userArr[j++] = aUser.getName();

                fReport.addMessage("Jira Service Management", "Adding request participant: " + aUser.getName());
            }

            // Unlike other custom field handling - request participants are
            // merged with the existing value on update, on creation they are
            // simply set.
            if (fLocalRelatedIssue != null)
            {
                // On update, current participants are read from the first field of the
                // participants type on the issue; if no such field exists, nothing is written to
                // the map.
                CustomField requestParticipantsField = EMHCustomFieldHelper.getFirstCfOfType("com.atlassian.servicedesk:sd-request-participants");
                if (requestParticipantsField != null)
                {
                    Object currentValue = requestParticipantsField.getValue(fLocalRelatedIssue);

                    @SuppressWarnings("unchecked")
                    Collection<ApplicationUser> asObjs = (Collection<ApplicationUser>) currentValue;
                    // A null current value means the issue has no participants yet, so the new
                    // names are set alone.
                    if (asObjs != null)
                    {
                        // dump into a hashset so we don't get double
                        // entries
                        HashSet<String> uniqueNames = new HashSet<>();

                        // existing ones first
                        for (Iterator<ApplicationUser> iterator = asObjs.iterator(); iterator.hasNext();)
                        {
                            aUser = iterator.next();
                            uniqueNames.add(aUser.getName());
                        }

                        // The HashSet drops duplicate names but loses order, so the combined array
                        // is in hash order. Example: existing [alice, bob] and new [bob, carol]
                        // give three names, with bob once.
                        LOG.debug("Existing request participants: " + EMHStringUtils.toCSV(uniqueNames));
                        LOG.debug("New request participants: " + EMHStringUtils.toCSV(userArr));
                        // now everybody who is new
                        uniqueNames.addAll(Arrays.asList(userArr));
                        String[] combined = new String[uniqueNames.size()];
                        uniqueNames.toArray(combined);
                        extractedFieldMap.put(CUST_PARTICIPANT_FIELD.getUntranslatedName(), combined);
                    }
                    else
                    {
                        extractedFieldMap.put(CUST_PARTICIPANT_FIELD.getUntranslatedName(), userArr);
                    }
                }
            }
            else
            {
                // On creation there is nothing stored to merge with, so the names are set
                // directly.
                extractedFieldMap.put(CUST_PARTICIPANT_FIELD.getUntranslatedName(), userArr);
            }

            // If treat unpriv as non jira is enabled, we want to remove request
            // participants from Non-Jira Recipients field

            if (fConfig.isTreatUnprivilegedAsNonJira())
            {
                if (extractedFieldMap.get(CUST_PARTICIPANT_FIELD.getUntranslatedName()) != null
                        && extractedFieldMap.get("_jemh_nonJiraWatchers") != null)
                {
                    String[] addresseeHandling = fConfig.getCCHandling();
                    String nonJiraWatcherCSV = (String) extractedFieldMap.get("_jemh_nonJiraWatchers");

                    for (String handlingAction : addresseeHandling)
                    {
                        if (handlingAction.trim().equals("toWatcher"))
                        {
                            String[] requestParticipants = (String[]) extractedFieldMap.get(CUST_PARTICIPANT_FIELD.getUntranslatedName());
                            List<String> targetNonJiraWatchers = new ArrayList<>(Arrays.asList(nonJiraWatcherCSV.split(",")));

                            LOG.debug("Removing duplicate Request Participants from Non-Jira Recipients field for under privileged users as "
                                    + "[Treat Under-Privileged Users As Non Jira] is enabled");

                            for (String requestParticipantName : requestParticipants)
                            {
                                // Each participant username is looked up again to get its email;
                                // names with no account leave the watcher list unchanged.
                                aUser = fUserManager.getUserByName(requestParticipantName);
                                if (aUser != null)
                                {
                                    String aUserEmail = aUser.getEmailAddress();
                                    targetNonJiraWatchers.removeAll(Collections.singleton(aUserEmail));
                                }
                            }

                            String targetNonJiraWatchersCSV = EMHStringUtils.toCSV(targetNonJiraWatchers);
                            LOG.debug("Existing Non-Jira watchers: " + nonJiraWatcherCSV);
                            LOG.debug("New Non-Jira watchers: " + targetNonJiraWatchersCSV);
                            // The rewritten CSV is what fixupCustomFieldsAndOperations reads in
                            // its later toWatcher step.
                            extractedFieldMap.put("_jemh_nonJiraWatchers", targetNonJiraWatchersCSV);
                        }
                    }
                }
            }
        }
    }



    /*
     * Adds the sender as a Request Participant of the related issue when:
     *  - there is a related issue in a JSM project
     *  - the JSM api is available
     *  - the sender has a Jira account and is not an agent
     *  - a default reporter is defined and the issue has a customer request type
     *  - the sender is an organization member on the issue (if configured)
     *    or is not already a customer for the issue
     */
    private void addSenderAsRequestParticipant()
    {
        // Among the early exits, only the missing Jira account and the missing default reporter
        // are written to the inbound report, and a missing request type is reported in the else
        // branch below. The other exits at most log, or return silently.
        if (fLocalRelatedIssue == null)
        {
            return;// nothing to do.
        }

        Project project = fLocalRelatedIssue.getProjectObject();
        if (!EMHProjectAuthUtils.isJSDProject(project))
        {
            return;
        }

        IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
        if (jsdApi == null)
        {
            LOG.warn("Cannot add sender as request participant as API unavailable");
            return;
        }

        try
        {
            // first, the only one we can add is the actual sender...
            InternetAddress fromAddress = fMessageMetaData.getFrom();
            if (fromAddress == null)
            {
                return;
            }

            // The sender is matched to an account by the bare address, without its display name.
            ApplicationUser theSender = fEMHMailAndUserUtils.getUserByEmailStr(fromAddress.getAddress());

            if (theSender == null)
            {// nobody to add as a participant
                fReport.addMessage("Jira Service Management", "Cannot add sender to request participants field, no Jira account found for ["
                        + fromAddress.getAddress() + "]");
                LOG.info("Unable to locate Jira account for [" + fromAddress.getAddress() + "]");
                return;
            }

            // Ok, if the sender is an agent, we skip adding
            // the request participant.
            boolean isAgent = EMHProjectAuthUtils.isServiceDeskAgent(theSender, project, jsdApi);
            if (isAgent)
            {
                LOG.info("Sender (" + theSender.getUsername()
                        + ") is an agent therefore will not be added to request participants");
                return;// nothing to do/can't add the sender...
            }

            // The default reporter is both the account the add is performed as and the account
            // used for the request type check, so without it nothing can proceed.
            ApplicationUser defaultReporter = fConfig.getDefaultReporterUserKey() != null
                    ? fUserManager.getUserByKey(fConfig.getDefaultReporterUserKey())
                    : null;
            if (defaultReporter == null)
            {
                // then we cannot add the request participant no
                // matter what... so no folly in doing
                // the processing.
                fReport.addMessage("Custom Fields",
                                   "Unable to add the sender as a request participant, no "
                                           + "[Profile > User > Default Reporter User] defined");
                return;
            }

            // use the default reporter to check the customer request type.
            if (jsdApi.isCustomerRequestTypeSet(fContext.getRelatedIssue(), defaultReporter))
            {
                boolean isUserInOrgOnIssue = validateUserInOrgOnIssue(theSender);

                // Example: with org-member adding on and the sender in one of the issue's
                // organizations, the sender is added even when already a customer for the issue.
                // With it off, the sender is added only when isCustomerForIssue returns false.
                if ((fConfig.isAddOrgMemberAsReqPart() && isUserInOrgOnIssue)
                        || !jsdApi.isCustomerForIssue(theSender, fLocalRelatedIssue))
                {
                    // The logged-in user is swapped to the default reporter for the add and
                    // restored in the finally block, so the request's identity is unchanged
                    // afterwards even when the add throws. Any failure is reported, not rethrown.
                    ApplicationUser loggedInUser = fAuthContext.getLoggedInUser();
                    Set<ApplicationUser> usersToAdd = new HashSet<>();
                    usersToAdd.add(theSender);
                    try
                    {
                        fAuthContext.setLoggedInUser(defaultReporter); // any
                                                                       // user
                                                                       // with
                                                                       // the
                                                                       // right
                                                                       // perms
                                                                       // will
                                                                       // do
                                                                       // the
                                                                       // trick
                        jsdApi.addUsersToRequestParticipants(defaultReporter, fLocalRelatedIssue, usersToAdd);

                        fReport.addMessage("Jira Service Management",
                                                     "[" + theSender.getUsername() + "] added as request "
                                                             + "participant for [" + fLocalRelatedIssue.getKey() + "]");
                        LOG.info(theSender.getEmailAddress() + " added as a request participant to [" + fLocalRelatedIssue.getKey() + "]");
                    }
                    catch (Exception e)
                    {
                        fReport.addMessage("Exception", "Exception adding users to request participants", e);
                    }
                    finally
                    {
                        fAuthContext.setLoggedInUser(loggedInUser);
                    }
                }
            }
            else
            {
                // reflect in the report the reason
                // why we couldn't add the request participant.
                String msg = "Unable to add sender [" + theSender.getUsername() + "] to customer "
                                         + "Request Participants field.  Issue ["
                                         + fLocalRelatedIssue.getKey() + "] has no CustomerRequestType (type:"
                                         + "com.atlassian.servicedesk:vp-origin" + ")";
                fReport.addMessage("Jira Service Management", msg);
                fReport.addMessage("Hints", msg);
            }
        }
        catch (MessagingException e)
        {
            // A MessagingException from reading the From address is logged at debug level and
            // reported, and is never passed to the caller.
            String msg = "Unexpected MessagingException during adding sender as a request participant";
            LOG.debug(msg, e);
            fReport.addMessage("Jira Service Management", msg, e);
        }
    }



    /**
     * Answers whether the sender's email equals, ignoring case, the email of any customer in the
     * organizations set on the related issue, as listed for the privileged user. An empty customer
     * list, for example when no privileged user is set, gives false.
     */
    private boolean validateUserInOrgOnIssue(ApplicationUser theSender)
    {
        boolean isUserInOrg = false;
        List<ApplicationUser> organizationUsers = getUserListOfOrganization(fConfig.getPrivilegedUser(), fLocalRelatedIssue);
        for (ApplicationUser user : organizationUsers)
        {
            if (user.getEmailAddress().equalsIgnoreCase(theSender.getEmailAddress()))
            {
                isUserInOrg = true;
                break;
            }
        }
        return isUserInOrg;
    }



    /**
     * Collects the customers of every organization in the issue's Organizations field, read
     * through the service desk API as the privileged user. Returns an empty list when the
     * privileged user, the API, the field or its value is missing, and only a missing privileged
     * user is reported, as a hint and an error log. A customer in two organizations appears twice,
     * which does not change the caller's email search.
     */
    private List<ApplicationUser> getUserListOfOrganization(ApplicationUser privilegedUser, Issue issue)
    {
        List<ApplicationUser> users = new ArrayList<>();

        if (privilegedUser != null)
        {
            IJemhJsdApi iJemhJsdApi = fApiAccessor.getJsdApi();

            if (iJemhJsdApi != null)
            {
                CustomField organizationField = null;
                List<CustomField> customFieldList = fCustomFieldManager.getCustomFieldObjects();

                // finding Organization custom field here
                for (CustomField cf : customFieldList)
                {
                    // The field is found by comparing each custom field's name key with
                    // 'Organizations', and the first match wins.
                    if (cf.getNameKey().equals("Organizations"))
                    {
                        organizationField = cf;
                        break;
                    }
                }
                
                // check organization field is defined or not
                if (organizationField != null)
                {
                    @SuppressWarnings("unchecked")
                    ArrayList<CustomerOrganization> customerOrganizationList = (ArrayList<CustomerOrganization>) issue.getCustomFieldValue(organizationField);

                    // getting users from issue organization to add to requestParticipants
                    if (customerOrganizationList != null)
                    {
                        // Each organization's customers are appended in the order the
                        // organizations appear in the field.
                        for (CustomerOrganization org : customerOrganizationList)
                        {
                            users.addAll(iJemhJsdApi.getCustomersFromOrg(privilegedUser, org));
                        }
                    }
                }

                return users;
            }
        }
        else
        {
            fReport.addMessage("Hints",
                               "Privileged user [" + privilegedUser + "] could not be located as " + "not set in the Security configuration."
                                               + " Adding sender (member of an organization)"
                                               + " to request participants will be skipped.");
            LOG.error("Privileged user missing/not set, adding sender"
                    + " (member of an organization)" + " to request participants will be skipped.");
        }

        return users;
    }



    /**
     * Must be called before fixupCustomFieldsAndOperations for the reporter to reach
     * updateUserListsFromAllRecipientsAndSender.
     */
    public void setReporter(ApplicationUser reporter)
    {
        fReporter = reporter;
    }



    public void addIfNotBlacklisted(List<ApplicationUser> targetJiraUsers, List<String> targetNonJiraUsers,
                                    String[] blacklistRecipients, ApplicationUser aUser)
    {
        boolean blacklisted = isBlacklisted(blacklistRecipients, aUser);
        String userEmailAddress = aUser.getEmailAddress();
        String username = aUser.getUsername();

        if (!blacklisted)
        {
            if (aUser.isActive())
            {
                if (!targetJiraUsers.contains(aUser))
                {
                    targetJiraUsers.add(aUser);
                }
            }
            else
            {
                String errorMessage = "Jira user [" + username + "] recipient "
                                      + "[" + userEmailAddress + "] is INACTIVE and cannot be set "
                                      + "in a Jira User fields. ";

                if (fConfig.isTreatUnprivilegedAsNonJira())
                {
                    String msg = errorMessage + "It will be treated as non-jira (due to "
                                              + "Profile > Security > Flexible Reporter)";
                    LOG.debug(msg);
                    fReport.addMessage("Hints", msg);

                    if (userEmailAddress != null && !userEmailAddress.isEmpty())
                    {
                        if (!targetNonJiraUsers.contains(userEmailAddress))
                        {
                            targetNonJiraUsers.add(aUser.getEmailAddress());
                        }
                    }
                    else
                    {
                        LOG.debug(" Profile > Security > Flexible Reporter is enabled, however "
                                + "Jira user [" + username + "] does not have a valid email address "
                                + "(resolved as null or empty)! They will not be added "
                                + "to the set CC Handling Non-Jira Field");

                        fReport.addMessage("Hints", msg);
                    }
                }
                else
                {
                    String msg = errorMessage + "To handle as non-jira email only, set: "
                            + "Profile > Security > Flexible Reporter";
                    LOG.debug(msg);
                    fReport.addMessage("Hints", msg);
                }
            }
        }
    }



    public boolean isBlacklisted(String[] blacklistRecipients, ApplicationUser aUser)
    {
        boolean blacklisted = false;

        if (blacklistRecipients != null && blacklistRecipients.length > 0)
        {
            String userEmail = aUser.getEmailAddress();

            // check for blacklist...
            for (String blacklistRecipient : blacklistRecipients)
            {
                if (userEmail.equalsIgnoreCase(blacklistRecipient) || userEmail.matches(blacklistRecipient))
                {
                    String msg = "Jira user [" + aUser.getName() + "] recipient "
                            + "[" + aUser.getEmailAddress() + "] will be ignored due "
                            + "to expression: " + blacklistRecipient;
                    LOG.debug(msg);
                    fReport.addMessage("Jira Service Management", msg);
                    blacklisted = true;
                    break;
                }
            }
        }
        return blacklisted;
    }



    /**
     * Applies the profile's auto-join condition alone; with no mapping groups or audience, the
     * project mapping group step is skipped.
     */
    public void autoJoinGroupForUsersIfNeeded(List<ApplicationUser> ccUsers)
    {
        autoJoinGroupForUsersIfNeeded(ccUsers, null, null);
    }



    /**
     * Adds the given users to auto-join groups according to the configured
     * auto-join condition and the project mapping groups and audience.
     */
    public void autoJoinGroupForUsersIfNeeded(List<ApplicationUser> ccUsers, String mappingGroups,
                                              String projectAudience)
    {
        // A null user list is ignored. The project audience and the profile condition are
        // combined: either one can select all users or only users without groups, and the
        // without-groups choice takes precedence when both apply.
        if (ccUsers != null)
        {
            Set<ApplicationUser> usersToAdd = new HashSet<>();
            Set<ApplicationUser> usersWithoutGroups = new HashSet<>();
            boolean applyForAllUsers = (projectAudience != null
                                            && projectAudience.equalsIgnoreCase(ProjectMappingAutoJoinGroupsAudience.ALL.name()))
                    || (fConfig.getAutoJoinGroupCond() != null && fConfig.getAutoJoinGroupCond()
                            .equals(IJEMHDataTypes.UserAutoJoinGroupCondition.forAllJiraUsers));
            // same as the above, just so we gain some clarity with our
            // known
            // conditions
            boolean applyForAllWithoutGroups = (projectAudience != null && projectAudience.equalsIgnoreCase(
                                                                                                            ProjectMappingAutoJoinGroupsAudience.ALL_WITHOUT_GROUPS.name()))
                    || (fConfig.getAutoJoinGroupCond() != null && fConfig.getAutoJoinGroupCond()
                            .equals(IJEMHDataTypes.UserAutoJoinGroupCondition.onCreationOrForUsersWithoutGroups));

            // usersWithoutGroups is filled only in this branch, from the groups each user has
            // before any joining below.
            if (applyForAllWithoutGroups)
            {
                // collect the users that currently have no groups
                LOG.debug("Fixing new watchers group membership (for JIRA users without groups)");
                for (ApplicationUser user : ccUsers)
                {
                    if (fGroupManager.getGroupsForUser(user).isEmpty())
                    {
                        usersWithoutGroups.add(user);
                    }
                }

                usersToAdd.addAll(usersWithoutGroups);
            }
            else if (applyForAllUsers)
            {
                LOG.debug("Fixing new watchers group membership (for all JIRA users)");
                usersToAdd.addAll(ccUsers);
            }

            // All joining below depends on a non-null profile condition, so with none nothing
            // changes even when a project audience was given. Example: audience ALL with no
            // profile condition fills usersToAdd but joins no one.
            IJEMHDataTypes.UserAutoJoinGroupCondition autoJoinCondition = fConfig.getAutoJoinGroupCond();
            if (autoJoinCondition != null)
            {
                // i.e. all user assignment
                if (autoJoinCondition.equals(IJEMHDataTypes.UserAutoJoinGroupCondition.forAllJiraUsers))
                {
                    // handle all Jira Users Case
                    LOG.debug("Fixing new watchers group membership (for all JIRA users)");
                    // For forAllJiraUsers, the users in usersToAdd are joined, and that set is the
                    // without-groups subset when the project audience is ALL_WITHOUT_GROUPS. Each
                    // failure is logged and the loop moves on to the next user.
                    for (Iterator<ApplicationUser> iterator = usersToAdd.iterator(); iterator.hasNext();)
                    {
                        ApplicationUser aUser = iterator.next();
                        if (aUser != null)
                        {
                            try
                            {
                                LOG.info("Asserting auto-join group membership for : " + aUser.getName());
                                fEMHMailAndUserUtils.assertAutoJoinGroupMembership(aUser);
                            }
                            catch (Exception e)
                            {
                                // Should never happen, but just in case
                                LOG.error("UnhandledException in autoJoinGroupForUsersIfNeeded:forAllJiraUsers "
                                        + "(Unable to add user auto-join groups for pre-existing user)", e);
                            }
                        }
                    }
                }
                else if (autoJoinCondition.equals(IJEMHDataTypes.UserAutoJoinGroupCondition.onCreationOrForUsersWithoutGroups))
                {
                    // only users without any groups
                    LOG.debug("Fixing new watchers group membership (for JIRA users without groups)");
                    // For onCreationOrForUsersWithoutGroups, only users who had no groups are
                    // joined. The set is always filled at this point, because this condition also
                    // sets applyForAllWithoutGroups.
                    for (Iterator<ApplicationUser> iterator = usersWithoutGroups.iterator(); iterator.hasNext();)
                    {
                        ApplicationUser aUser = iterator.next();
                        if (aUser != null)
                        {
                            try
                            {
                                LOG.info("Asserting auto-join group membership for : " + aUser.getName());
                                fEMHMailAndUserUtils.assertAutoJoinGroupMembership(aUser);
                            }
                            catch (Exception e)
                            {
                                // Should never happen, but just in case
                                LOG.error("UnhandledException in autoJoinGroupForUsersIfNeeded:onCreationOrForUsersWithoutGroups "
                                        + "(Unable to add user auto-join groups for pre-existing user)", e);
                            }
                        }
                    }
                }

                // auto-join the project mapping groups
                if (fConfig.isCreateUsers() && fConfig.isAutoJoinNewUsersGroup() && mappingGroups != null && projectAudience != null)
                {
                    // Mapping groups are comma-separated names used without trimming, and a name
                    // that does not resolve to a group is logged and skipped. Under
                    // ALL_WITHOUT_GROUPS, membership is read again here, after the profile step
                    // above may have changed it.
                    String[] groupSplit = mappingGroups.split(",");
                    for (ApplicationUser user : usersToAdd)
                    {
                        // only assign groups if not ALL_WITHOUT_GROUPS or user
                        // without group
                        if (user != null && (!projectAudience.equalsIgnoreCase(ProjectMappingAutoJoinGroupsAudience.ALL_WITHOUT_GROUPS.name())
                                                || fGroupManager.getGroupsForUser(user) == null || fGroupManager.getGroupsForUser(user).isEmpty()))
                        {
                            for (String group : groupSplit)
                            {
                                Group matchingGroup = fGroupManager.getGroup(group);

                                if (matchingGroup != null)
                                {
                                    // Users already in a group are not added again. Each addition
                                    // is reported, and a failure is logged without stopping the
                                    // remaining users or groups.
                                    if (!fGroupManager.isUserInGroup(user, matchingGroup))
                                    {
                                        String msg = "Adding user [" + user.getName() + "/"
                                                                 + user.getEmailAddress() + "] to group [" + group + "]";
                                        LOG.debug(msg);
                                        fReport.addMessage("General", msg);
                                        try
                                        {
                                            fGroupManager.addUserToGroup(user, matchingGroup);
                                            LOG.debug("Succeeded in adding user to group: " + matchingGroup.getName());
                                        }
                                        catch (Exception e)
                                        {
                                            // Should never happen, but just in
                                            // case
                                            LOG.error("Unhandled Exception during applyAutoJoinGroups: "
                                                    + e.getLocalizedMessage(), e);
                                        }
                                    }
                                }
                                else
                                {
                                    LOG.error("Group [" + group + "] does not exist anymore, can't add user");
                                }
                            }
                        }
                    }

                    // Clears the request-scoped caches after the mapping groups are applied, so
                    // later lookups in the same request do not return memberships from before the
                    // joins.
                    RequestCacheController.clearAll();
                }
            }
        }
    }



    /**
     * Must be set before fixupCustomFieldsAndOperations to enable the uninvolved-sender condition.
     */
    public void setMappedProjectMapping(ProjectMappingItemBean pm)
    {
        this.fMappedProjectMapping = pm;
    }



    /**
     * The non jira user handling and requestor handling is more involved. This
     * method copes with the specifics of the custom field CC Handling. Whilst
     * it is also similar in some ways to the regular non-jira user handling,
     * is still different enough to warrant a dedicated method and approach.
     * 
     * @throws InvalidDirectiveDataException if an unprivileged Jira sender
     *             cannot be treated as an email user, or the non-Jira sender
     *             address custom field cannot be found
     */
    private void fixupValidCustomFieldRecipientUsers(String configuredJiraUserCustomFieldId, String configuredNonJiraUserCustomFieldId, String ccNonJiraEmailAddressesCFId,
                                                     List<String> targetNonJiraUsers, Map<String, Object> extractedFieldMap)
            throws InvalidDirectiveDataException
    {
        // Populate Jira and Non-Jira users with data from ccusers directive
        List<ApplicationUser> targetJiraUsers = new ArrayList<>();
        // Jira users start empty here, while the non-Jira list arrives already holding what the
        // participant and toWatcher steps found.
        String[] blacklistRecipients = fConfig.getBlacklistRecipients();

        // Users named in the ccusers directive are resolved one untrimmed comma-separated value at
        // a time. Catch-address users are filtered out before the blacklist check, and unresolved
        // values are reported rather than kept as addresses.
        if (extractedFieldMap.get("ccusers") != null)
        {
            String userlistStr = (String) extractedFieldMap.get("ccusers");

            if (userlistStr != null)
            {
                String[] currValues = userlistStr.split(",");

                // resolve each value to a Jira user
                for (int i = 0; i < currValues.length; i++)
                {
                    String currValue = currValues[i];
                    ApplicationUser aUser = fEMHMailAndUserUtils.getUserByValue(currValue);
                    if (aUser != null)
                    {
                        // Check the ccaddress isn't a catch email address
                        if (!fJemhAddresseeLocator.isAddressCatchEmailMatch(fConfig, aUser.getEmailAddress()))
                        {
                            // Check the ccaddress isn't blacklisted
                            addIfNotBlacklisted(targetJiraUsers, targetNonJiraUsers, blacklistRecipients, aUser);
                        }
                        else
                        {
                            LOG.debug("Filtering user (" + aUser.getUsername() + ") from CC parsing "
                                    + "due to Catch Email Address match");
                        }
                    }
                    else
                    {
                        String msg = "Unable to find user by value "
                                + "[" + currValue + "] so cannot be "
                                + "added via ccusers directive";
                        LOG.error(msg);
                        fReport.addMessage("Field Processor", msg);
                    }
                }
            }
        }

        // find the Jira accts raw

        Set<String> userKeys = fMessageMetaData.getFinalRecipientUserKeys();
        // Final recipients pass the same catch-address and blacklist filters, and keys with no
        // user are logged as errors. An active user reached both through ccusers and here is
        // stored once, because addIfNotBlacklisted checks the list first.
        if (userKeys != null && !userKeys.isEmpty())
        {
            for (String aUserKey : userKeys)
            {
                // want to try for all the matches here. if matched, we want the
                // user account.
                ApplicationUser aUser = fUserManager.getUserByKey(aUserKey);
                if (aUser != null)
                {
                    // Check the ccaddress isn't a catch email address
                    if (!fJemhAddresseeLocator.isAddressCatchEmailMatch(fConfig, aUser.getEmailAddress()))
                    {
                        // Check the ccaddress isn't blacklisted
                        addIfNotBlacklisted(targetJiraUsers, targetNonJiraUsers, blacklistRecipients, aUser);
                    }
                    else
                    {
                        LOG.debug("Filtering user (" + aUser.getUsername() + ") from CC parsing "
                                + "due to Catch Email Address match");
                    }
                }
                else
                {
                    LOG.error("User not found by key: " + aUserKey);
                }
            }
        }

        // add the remaining recipients and the sender to the Jira and
        // non-Jira user lists
        fEMHMailAndUserUtils.updateUserListsFromAllRecipientsAndSender(targetJiraUsers, targetNonJiraUsers,
                                                                       fLocalRelatedIssue == null, fReporter, null, false);

        // if auto join is needed, we hit this now.
        if (fConfig.isCreateUsers() && extractedFieldMap.get("_jemh_AutoJoinGroups") != null
                && extractedFieldMap.get("_jemh_AutoJoinGroupsAudience") != null)
        {
            // Mapping auto-join covers the users gathered so far, including the recipients and
            // sender added by updateUserListsFromAllRecipientsAndSender, and runs before an
            // unprivileged sender may be removed below.
            autoJoinGroupForUsersIfNeeded(targetJiraUsers,
                                          (String) extractedFieldMap.get("_jemh_AutoJoinGroups"),
                                          (String) extractedFieldMap.get("_jemh_AutoJoinGroupsAudience"));
        }

        // the toCustomField action goes through this code path, so it too
        // needs to handle unprivileged senders.
        String[] ccHandling = fConfig.getCCHandling();

        // With Treat Unprivileged As Non-Jira on, a sender who has an account, would create as a
        // non-Jira sender with the default reporter and lacks browse permission is taken out of
        // the Jira users and handled by address instead. The step is skipped unless the 'project'
        // map value resolves through the data accessor.
        if (fConfig.isTreatUnprivilegedAsNonJira())
        {
            // fetch sender project context
            String projectStr = (String) extractedFieldMap.get("project");
            Project projectObj = fJda.getProjectByNameOrKey(projectStr);

            if (projectObj != null)
            {
                try
                {
                    InternetAddress address = fMessageMetaData.getFrom();
                    String username = fEMHMailAndUserUtils.getUserByEmail(address);

                    if (username != null)
                    {
                        ApplicationUser user = fUserManager.getUserByName(username);
                        if (user != null)
                        {
                            // Creation is recognised by the absence of an 'issueKey' map entry,
                            // not by the related issue.
                            boolean duringCreation = extractedFieldMap.get("issueKey") == null;
                            boolean senderEmailCfDefined = fConfig.getNonJiraUserSenderEmailAddressCFId() != null;

                            boolean participantEmailCfDefined = fConfig.getCCHandlingNonJiraUsersCFId() != null;

                            // toCustomField is matched exactly here, without the trimming used in
                            // fixupCustomFieldsAndOperations.
                            boolean toCustomField = false;
                            if (ccHandling != null)
                            {
                                for (int j = 0; j < ccHandling.length; j++)
                                {
                                    if (ccHandling[j].equals("toCustomField"))
                                    {
                                        toCustomField = true;
                                        break;
                                    }
                                }
                            }

                            // This reads the same setting tested at the top of this branch, so it
                            // is true here.
                            boolean flexibleReporterEnabled = fConfig.isTreatUnprivilegedAsNonJira();
                            boolean treatUnprivAsJira = fConfig.getUnprivReporterAction() != null
                                    && fConfig.getUnprivReporterAction().equalsIgnoreCase(IJEMHDataTypes.UnprivilegedReporterAction.jira.name());
                            EMHProjectAuthUtils.IssueCreationMethod creationMethod = EMHProjectAuthUtils.determineCreationMethod(user, projectObj,
                                                                                                                                 fApiAccessor.getJsdApi(),
                                                                                                                                 flexibleReporterEnabled,
                                                                                                                                 treatUnprivAsJira);
                            // Only the asNonJiraSenderWithDefaultReporter outcome leads on; any
                            // other creation method leaves the sender among the Jira users.
                            if (creationMethod == EMHProjectAuthUtils.IssueCreationMethod.asNonJiraSenderWithDefaultReporter)
                            {// only the browse permission is checked here
                                // Browse permission is checked on the related issue's project on
                                // update, and on the map's project on creation.
                                Project permissionCheckProject = fLocalRelatedIssue != null
                                        ? fLocalRelatedIssue.getProjectObject()
                                        : projectObj;
                                if (permissionCheckProject != null && !EMHProjectAuthUtils.hasProjectPermission(ProjectPermissions.BROWSE_PROJECTS,
                                                                                                                permissionCheckProject, user))
                                {
                                    // Removal uses ApplicationUser equality. Next, on creation
                                    // with a sender address field, the sender goes to the sender
                                    // fields; otherwise, with toCustomField and a non-Jira
                                    // participant field, the address joins the non-Jira list.
                                    // Failing both, an InvalidDirectiveDataException stops the
                                    // message.
                                    targetJiraUsers.remove(user);

                                    // create wholly as a non-jira user
                                    // (which means via the non jira sender).

                                    String addressStr = address.getAddress();

                                    /*
                                     * if during creation, we send the sender to
                                     * the sender CFs if we have them, we don't
                                     * complete ALL our custom fields
                                     */
                                    if (duringCreation && senderEmailCfDefined)
                                    {
                                        String cfId = fConfig.getNonJiraUserSenderEmailAddressCFId();
                                        extractedFieldMap.put(cfId, addressStr);

                                        boolean senderNameCfDefined = fConfig.getNonJiraUserSenderNameCFId() != null;

                                        // set the sender name where present into
                                        // the custom field - first check the sender
                                        // name CF is present.
                                        if (senderNameCfDefined)
                                        {
                                            if (address.getPersonal() != null && (address.getPersonal().trim().length() > 0))
                                            {
                                                extractedFieldMap.put(fConfig.getNonJiraUserSenderNameCFId(), address.getPersonal());
                                            }
                                        }
                                    }
                                    else if (toCustomField && participantEmailCfDefined)
                                    {// regular run
                                     // also duplicate any addressees
                                        targetNonJiraUsers.add(addressStr);// just
                                                                           // means
                                                                           // we
                                                                           // don't
                                                                           // lose
                                                                           // the
                                                                           // address
                                    }
                                    else
                                    {
                                        // this is the failure case:
                                        // - we either get not enough CFs
                                        // - or
                                        // - the account does not have
                                        // appropriate permissions
                                        throw new InvalidDirectiveDataException(
                                                                                "Sender JIRA account holder ["
                                                                                        + user.getName() + "/"
                                                                                        + address.getAddress()
                                                                                        + "] does not have "
                                                                                        + "create permission in this project ["
                                                                                        + projectObj.getKey()
                                                                                        + "] and "
                                                                                        + "email custom fields are not defined to "
                                                                                        + "enable treating as an email user");
                                    }
                                }
                            }
                        }
                    }
                }
                catch (MessagingException me)
                {
                    // something broke when dealing with unpriv users... log the
                    // error during processing:
                    LOG.error("MessagingException in fixupValidCustomFieldRecipientUsers (Unable to extract "
                            + "/handler sender as non-jira user)",
                              me);
                }
            }
        }

        // sanity check: if during creation, sender is a) a jira account holder
        // and b) has no create perms,
        // when trying to assign they will be considered an email address
        // because they can't [create in] or [browse the] project.
        // We need to ensure they are not CC'd with their email address.
        removeSenderFromNonJiraIfAlreadyReferredByCf(targetNonJiraUsers);

        // Jira users are stored as a List of ApplicationUser under the configured id. On update,
        // auto-join is applied and the list is merged with the field's stored value so existing
        // users stay; on creation the gathered list is stored as is. Nothing is written when the
        // id is unset or no Jira user remains.
        if (configuredJiraUserCustomFieldId != null
                && !targetJiraUsers.isEmpty())
        {
            // We want to merge if we are updating
            if (fLocalRelatedIssue != null)
            {
                autoJoinGroupForUsersIfNeeded(targetJiraUsers);

                // just always do the merge on existing/update:
                mergeJiraUsers(configuredJiraUserCustomFieldId, targetJiraUsers);
            }

            extractedFieldMap.put(configuredJiraUserCustomFieldId, targetJiraUsers);
        }

        // always include the excluded JSM users as non-Jira users
        boolean hasExcludedJSMUsersForNonJiraUse = fExcludedJSMUserEmailsForNonJiraUse != null && !fExcludedJSMUserEmailsForNonJiraUse.isEmpty();
        // The non-Jira field is written when there are gathered addresses or excluded addresses to
        // keep, merged with the stored value on update.
        if (configuredNonJiraUserCustomFieldId != null
                && (!targetNonJiraUsers.isEmpty() || hasExcludedJSMUsersForNonJiraUse))
        {
            List<String> mergedList = mergeNonJiraUsers(configuredNonJiraUserCustomFieldId, targetNonJiraUsers);

            // remove the non-jira addresses matching a blacklist expression
            if (!mergedList.isEmpty() && blacklistRecipients != null && blacklistRecipients.length > 0)
            {
                // Blacklist filtering runs after merging, so it also removes matching addresses
                // that were already stored on the issue. Each address is checked against every
                // expression by case-insensitive equality or whole-string regex match.
                List<String> toRemove = new ArrayList<>();
                for (Iterator<String> iterator = mergedList.iterator(); iterator.hasNext();)
                {
                    String aNonJiraUser = iterator.next();
                    for (int i = 0; i < blacklistRecipients.length; i++)
                    {
                        if (aNonJiraUser.equalsIgnoreCase(blacklistRecipients[i]) || aNonJiraUser.matches(blacklistRecipients[i]))
                        {
                            LOG.debug("Non-JIRA user recipient [" + aNonJiraUser
                                    + "] will be ignored due to blacklisting expression: " + blacklistRecipients[i]);
                            toRemove.add(aNonJiraUser);
                        }
                    }
                }

                LOG.info("Initially Found : " + mergedList.size() + " nonJiraUsers");
                LOG.info("Removing " + toRemove.size() + " nonJiraUsers through blacklist recipient regexps: " + EMHStringUtils.toCSV(blacklistRecipients));
                mergedList.removeAll(toRemove);
                LOG.info("After removal have : " + mergedList.size() + " nonJiraUsers");
            }

            // The merged list is turned into a String array through
            // EMHStringUtils.extractMultipleValuesFrom before being stored.
            String[] nonJiraUsersAsArray = EMHStringUtils.extractMultipleValuesFrom(mergedList);

            extractedFieldMap.put(configuredNonJiraUserCustomFieldId, nonJiraUsersAsArray);
        }

        // store the CC addresses involved if configured - can't be any
        // blacklisted ones within the list either
        if (ccNonJiraEmailAddressesCFId != null && !fConfig.isCreateUsers())
        {
            // first fetch out the CC header...
            try
            {
                Address[] ccRecipients = fMessage.getRecipients(Message.RecipientType.CC);
                if (ccRecipients != null)
                {
                    Set<String> uniqueCcAddresses = new HashSet<>();
                    for (int i = 0; i < ccRecipients.length; i++)
                    {
                        InternetAddress raw = (InternetAddress) ccRecipients[i];

                        if (raw != null && raw.getAddress() != null)
                        {
                            InternetAddress santized = FromAddressExtractor.sanitizeAddress(raw);

                            if (!fEMHMailAndUserUtils.isAddressJemhAddresseeMatch(santized))
                            {
                                // inserting in lower case always because it is
                                // nasty when we get dupes
                                // when it is all over the place.
                                String smtpAddress = santized.getAddress().toLowerCase();

                                String username = fEMHMailAndUserUtils.getUserByEmail(santized);
                                if (username == null)
                                {
                                    boolean canAdd = true;

                                    // skip addresses matching a blacklist
                                    // expression
                                    if (blacklistRecipients != null && blacklistRecipients.length > 0)
                                    {
                                        for (int j = 0; j < blacklistRecipients.length; j++)
                                        {
                                            // This check uses only whole-string regex matching
                                            // against the lowercased address, without the
                                            // case-insensitive equality test used elsewhere.
                                            if (smtpAddress.matches(blacklistRecipients[j]))
                                            {
                                                canAdd = false;
                                                break;
                                            }
                                        }
                                    }

                                    if (canAdd)
                                    {
                                        uniqueCcAddresses.add(smtpAddress);
                                    }
                                }
                            }
                        }
                    }

                    List<String> ccOnlyList = new ArrayList<>(uniqueCcAddresses);
                    if (!ccOnlyList.isEmpty())
                    {
                        // Merging with the stored value keeps earlier CC addresses on update and
                        // sorts the result.
                        List<String> mergedList = mergeNonJiraUsers(ccNonJiraEmailAddressesCFId, ccOnlyList);

                        String[] ccOnlyListAsArray = EMHStringUtils.extractMultipleValuesFrom(mergedList);
                        extractedFieldMap.put(ccNonJiraEmailAddressesCFId, ccOnlyListAsArray);
                    }
                }
            }
            catch (MessagingException e)
            {
                LOG.error("MessagingException in fixupValidCustomFieldRecipientUsers (store the CC addresses "
                        + "involved if configured )", e);
            }
        }
    }



    /**
     * Merges the given addresses with the existing value of the custom field
     * on update, dropping case-insensitive duplicates.
     * 
     * @return the excluded JSM user addresses and the merged addresses, sorted
     */
    private List<String> mergeNonJiraUsers(String configuredNonJiraUserCustomFieldId, List<String> extractedEmailNonJiraUsers)
    {
        // The result is built from excluded addresses, then new addresses, then stored ones, and
        // is sorted at the end, so the input order is not kept.
        List<String> ret = new ArrayList<>();

        // first, clone back the excluded users, if extant.
        if (fExcludedJSMUserEmailsForNonJiraUse != null)
        {
            // Excluded addresses are added as they are, ahead of and apart from the duplicate
            // checks below.
            ret.addAll(fExcludedJSMUserEmailsForNonJiraUse);
        }

        // then, deal with the extracted addresses. This could be empty or null,
        // so we handle those cases
        if (extractedEmailNonJiraUsers != null)
        {
            if (fLocalRelatedIssue != null)
            {
                // avoid adding duplicates, compared case insensitively
                CustomFieldManager cfManager = ComponentAccessor.getCustomFieldManager();
                CustomField cf = cfManager.getCustomFieldObject(configuredNonJiraUserCustomFieldId);
                if (cf != null)
                {
                    Object oldValue = cf.getValue(fLocalRelatedIssue);
                    if (oldValue instanceof String)
                    {
                        // perform the csv, need to cope with "," in the fields
                        String[] oldValuesAsArray = EMHStringUtils.extractMultipleValuesFrom(oldValue);

                        // Stored values go through a HashSet, so exact repeats among them are
                        // dropped.
                        HashSet<String> uniqueAddresses = new HashSet<>(Arrays.asList(oldValuesAsArray));
                        List<String> toAdd = new ArrayList<>();

                        for (Iterator<String> iterator = extractedEmailNonJiraUsers.iterator(); iterator.hasNext();)
                        {
                            boolean exists = false;
                            String aNewAddress = iterator.next();
                            for (Iterator<String> iterator2 = uniqueAddresses.iterator(); iterator2.hasNext();)
                            {
                                String anExistingAddress = iterator2.next();
                                if (anExistingAddress.equalsIgnoreCase(aNewAddress))
                                {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists)
                            {
                                toAdd.add(aNewAddress);
                            }
                        }

                        ret.addAll(toAdd);
                        ret.addAll(uniqueAddresses);
                    }
                    else
                    {
                        ret.addAll(extractedEmailNonJiraUsers);
                    }
                }
            }
            else
            {
                // issue creation -> clear duplicates from new mails and assign
                List<String> candidates = new ArrayList<>();

                for (Iterator<String> iterator = extractedEmailNonJiraUsers.iterator(); iterator.hasNext();)
                {
                    boolean exists = false;
                    String aNewAddress = iterator.next();
                    for (Iterator<String> iterator2 = candidates.iterator(); iterator2.hasNext();)
                    {
                        String anExistingAddress = iterator2.next();
                        if (anExistingAddress.equalsIgnoreCase(aNewAddress))
                        {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists)
                    {
                        candidates.add(aNewAddress);
                    }
                }

                ret.addAll(candidates);
            }
        }

        if (ret.size() > 0)
        {
            // Sorting uses String natural order, which is case-sensitive, so an address starting
            // with an uppercase letter sorts before lowercase ones.
            Collections.sort(ret);
        }

        return ret;
    }



    /**
     * Adds the existing users of a list type custom field to the target users.
     */
    private void mergeJiraUsers(String configuredJiraUserCustomFieldId, List<ApplicationUser> targetJiraUsers)
    {
        // first we look at the field to see if it is a list type... if a list
        // we do the trick, else we flow
        CustomField cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(configuredJiraUserCustomFieldId);

        // Only a List value is merged: the target list is rebuilt as the stored users followed by
        // the new users not already stored, keeping the stored order. Example: stored [alice, bob]
        // and target [bob, carol] become [alice, bob, carol]. For a missing field or any non-list
        // value, including an empty field, the target list stays as it was.
        if (cf != null)
        {
            // this should be a List<ApplicationUser> if we attempt to grab it
            // like a user field.
            Object oldValue = cf.getValue(fLocalRelatedIssue);

            if (oldValue instanceof List<?>)
            {
                List<ApplicationUser> newUsers = new ArrayList<>();
                @SuppressWarnings("unchecked")
                List<ApplicationUser> oldValueList = (List<ApplicationUser>) oldValue;

                for (Iterator<ApplicationUser> iterator = targetJiraUsers.iterator(); iterator.hasNext();)
                {
                    ApplicationUser aUser = iterator.next();
                    if (!oldValueList.contains(aUser))
                    {
                        LOG.info("Merging JIRA acct holder : " + aUser.getName());
                        newUsers.add(aUser);
                    }
                }

                targetJiraUsers.clear();
                targetJiraUsers.addAll(oldValueList);
                targetJiraUsers.addAll(newUsers);
            }
        }
    }



    /**
     * Removes from the non-Jira users any address already held in the
     * non-Jira sender address custom field of the related issue.
     * 
     * @throws InvalidDirectiveDataException if the configured non-Jira sender
     *             address custom field cannot be found
     */
    private void removeSenderFromNonJiraIfAlreadyReferredByCf(List<String> targetNonJiraUsers)
            throws InvalidDirectiveDataException
    {
        List<String> toDelete = new ArrayList<>();

        String nonJiraSenderAddressCFId = fConfig.getNonJiraUserSenderEmailAddressCFId();
        if (nonJiraSenderAddressCFId != null && fLocalRelatedIssue != null)
        {
            CustomField nonJiraSenderCf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(nonJiraSenderAddressCFId);
            if (nonJiraSenderCf == null)
            {
                throw new InvalidDirectiveDataException("The non-JIRA sender address custom field "
                                                                        + "[ID: " + nonJiraSenderAddressCFId + "] cannot be found.");
            }
            else
            {
                Object value = nonJiraSenderCf.getValue(fLocalRelatedIssue);
                if (value instanceof String)
                {
                    // we can have a csv list in there....
                    String currVal = (String) value;
                    String[] vals = currVal.split(",");

                    for (int i = 0; i < vals.length; i++)
                    {
                        for (Iterator<String> iterator = targetNonJiraUsers.iterator(); iterator.hasNext();)
                        {
                            String aTargetUser = iterator.next();
                            if (aTargetUser.trim().equalsIgnoreCase(vals[i].trim()))
                            {
                                toDelete.add(aTargetUser);
                            }
                        }
                    }
                }
            }
        }

        // Deletions are collected first and removed afterwards, so the list is not changed while
        // it is being iterated; removeAll also removes every repeat of a collected address.
        targetNonJiraUsers.removeAll(toDelete);
    }
}
