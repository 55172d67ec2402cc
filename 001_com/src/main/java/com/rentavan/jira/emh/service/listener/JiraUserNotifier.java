/*
 * Decides, for one issue event and one listener project mapping, whether Jira users are mailed and
 * with which templates. handleNotification drops the event if a required comment is missing. It
 * then runs the mapping's event selector script, if one is set, which can ignore the event
 * (tagging recent attachments), replace its event id, or add a second event id to process.
 * processEventWithId resolves the effective event id against the Jira and customer template
 * mappings, looks up the notification scheme, and hands everything to createJiraUserEmail. When
 * group restrictions apply, it passes a UserFilter that either accepts each recipient for Jira
 * mail or delegates them to NonJiraUserNotifier; the caller's attachment set and tracker are
 * shared by every call.
 */
package com.rentavan.jira.emh.service.listener;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.EntityPropertyUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.service.EventSelectorResult;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.INotificationHistoryManager;
import com.rentavan.jira.emh.service.NotificationTracker;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnJsdProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping.GroupRestrictionCondition;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * The public entry point filters and remaps the event, and the private method selects templates
 * and recipients; per-event data lives only in locals and the anonymous filter, never in the
 * fields.
 */
public class JiraUserNotifier implements INotificationHandler
{
	public static final Logger LOG = Logger.getLogger(JiraUserNotifier.class);

	/**
	 * Collaborators are set once in the constructor and passed unchanged to every
	 * NonJiraUserNotifier created for a delegated recipient.
	 */
	private IJEMHTemplateManager fTemplateSetManager;
	private IJEMHMessageManager fMailManager;

	private JiraDataAccessor fJiraDataAccessor;
	private IJEMHActiveObjectService fAos;

	private PermissionManager fPermissionManager;
	private APIAccessor fApiAccessor;
	private INotificationHistoryManager fNotificationHistoryManager;

	/**
	 * Stores each injected collaborator as given; no argument is checked here.
	 */
	public JiraUserNotifier(JiraDataAccessor jda,
			@ComponentImport PermissionManager pm, 
			IJEMHTemplateManager templateSetManager,
			IJEMHMessageManager mailManager,
			IJEMHActiveObjectService aos,
			APIAccessor apiAccessor,
			INotificationHistoryManager notificationHistoryManager) {
		fJiraDataAccessor = jda;
		fPermissionManager = pm;
		fTemplateSetManager = templateSetManager;
		fMailManager = mailManager;
		fAos = aos;
		fApiAccessor = apiAccessor;
		fNotificationHistoryManager = notificationHistoryManager;
	}

	@Override
	public String getName() {
		return "JIRA User Notifier";
	}

	/**
	 * Order matters: the comment gate runs first, then the selector script, then one or two calls
	 * to processEventWithId. An ignored event returns before any processing.
	 */
	@Override
	public void handleNotification(IssueEvent issueEvent, JEMHLsnConfigEntity listenerConfig, 
			JEMHLsnProjMapping mapping, 
			NotificationHistoryIssueTabBean notification, 
			Set<Long> attachmentsReferredForTagging, NotificationTracker notificationTracker) {

		Issue issue = issueEvent.getIssue();
		String issueKey = issue.getKey();
		int issueEventId = issueEvent.getEventTypeId().intValue();
		
		final Comment comment = issueEvent.getComment();
		// The mapping flag alone does not stop the event; the event id must also appear in the
		// mapping's comment-required list. Example: a list of "1, 13", event 13 and no comment
		// means return; event 2 without a comment continues.
		boolean requireComment = mapping.isJiraReqCommentToNotify();

		if (requireComment && comment==null) {
			if (isMappingRequiresCommentToNotify(mapping, issueEventId))
			{
				// comment required for this event, but no comment given, ignore event
				LOG.debug("No comment present, is required to notify JIRA users ["+issueEvent.getIssue().getProjectObject().getKey()+"], ignoring event: "+issueEventId);
				return;
			}
		}
		
		// Without a script, the original event id goes straight to processEventWithId. With one,
		// the result can end the call, swap the id, or add a derived event.
		if (mapping.getJiraEventSelectorScript() != null)
		{
			EventSelectorResult bean = 
					fMailManager.runEventSelectorScript(issueEvent, mapping.getJiraEventSelectorScript()); 

			// Ignoring ends the call, so neither the derived event nor the original is processed.
			if (bean.isIgnoreEvent()) {
				String reasonStr = bean.getReason(); 
				LOG.debug("JiraEventSelectorScript ignored eventID ["+issueEventId+"], reason: " + (reasonStr!=null?reasonStr:"not given"));
				
				// Tagging only matters when the mapping inlines or attaches files, since the tags
				// keep attachments from a skipped event out of later mails.
				if (bean.isIgnoreUnsentAttachments() &&
						(mapping.isInlineImageAttachments() || mapping.isIncludeAttachments() ) )
				{
					// we need to find attachments added to the issue before the current issueEvent
					// to tag them so they are not inlined or attached
					LOG.info("Ignoring (tagging) issue attachments");
					// Attachments are matched by age rather than by event: anything created in the
					// last 3,600,000 ms counts. Example: at 10:00, an attachment created at 09:30
					// is tagged and one from 08:59 is not.
					Timestamp oneHourAgo = new Timestamp(System.currentTimeMillis() - (60*60*1000));
					Collection<Attachment> allAtts = issue.getAttachments();
					for (Iterator<Attachment> iterator = allAtts.iterator(); iterator.hasNext();) {
						Attachment anAtt = iterator.next();
						if (anAtt.getCreated().after(oneHourAgo))
						{
								// Attachments already carrying an EVENT tag are skipped, so only
								// new ids are added to the caller's shared set.
								if (!fAos.isAttachmentTagged(anAtt, JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT))
								{
									LOG.debug("Will tag referred untagged attachment [id="+anAtt.getId()+", name="+anAtt.getFilename()+"] added as part of ignored event id:" + issueEventId);
									attachmentsReferredForTagging.add(anAtt.getId());
								}
						}
					}
				}
				return;
			} else if (bean.getTargetEventId() > 0){
				if (bean.getEventBroadcastMethod() == EventSelectorResult.EventBroadcastMethod.useDerivedEventInstead) {
					String reasonStr = bean.getReason();
					LOG.debug("JiraEventSelectorScript selected [" + issueKey + "] eventID ["+bean.getTargetEventId()+"] INSTEAD of the current one [" + issueEventId+ "], reason: " + (reasonStr!=null?reasonStr:"not given"));
					// Reassigning the local id means the single final processEventWithId call
					// handles the derived id instead of the original.
					issueEventId = bean.getTargetEventId();								
				} else if (bean.getEventBroadcastMethod() == EventSelectorResult.EventBroadcastMethod.useDerivedEventAsWell){
					// In this mode the derived event is processed first; execution then falls
					// through to the final call, which processes the original id as well.
					String reasonStr = bean.getReason();
					LOG.debug("JiraEventSelectorScript selected [" + issueKey + "] eventID ["+bean.getTargetEventId()+"] AS WELL as the current one [" + issueEventId + "], reason: " + (reasonStr!=null?reasonStr:"not given"));
					
					// process the new event
					this.processEventWithId(issueEvent, mapping, notification, attachmentsReferredForTagging, (long)bean.getTargetEventId(), notificationTracker);								
        		}						
			} else {
				// The script ran but set neither ignore nor a positive id, so only the original
				// event is processed.
				LOG.debug("JiraEventSelectorScript The script completed without setting a valid eventId through:  $result.setTargetEventId(12000)");
			}
		} 
		
		// then process current event as well
		processEventWithId(issueEvent, mapping, notification, attachmentsReferredForTagging, (long)issueEventId, notificationTracker);

	}

	/**
	 * Splits the mapping's comma-separated event ids, trims each, and returns true on the first
	 * one equal to the event id. A null list gives false. A non-numeric entry makes
	 * Integer.parseInt throw NumberFormatException out of handleNotification.
	 */
	private boolean isMappingRequiresCommentToNotify(JEMHLsnProjMapping mapping, int issueEventId) {
		boolean required = false;
		String csvEvents = mapping.getJiraReqCommentEvents();
		if (csvEvents != null)
		{
			String []arr = csvEvents.split(",");
			for (int i=0; i<arr.length;i++)
			{
				if (Integer.parseInt(arr[i].trim()) == issueEventId)
				{
					required = true;
					break;
				}
			}
		}
		return required;
	}

	/**
	 * Turns one event id into a mail request. It computes the effective id, rebuilds the event if
	 * needed, finds matching template sets, loads the scheme, and calls createJiraUserEmail with
	 * or without a recipient filter. Exceptions from template matching onwards are caught and
	 * logged.
	 */
	private void processEventWithId(IssueEvent inputIssueEvent, JEMHLsnProjMapping mapping,
			NotificationHistoryIssueTabBean notification, Set<Long> attachmentsReferredForTagging, final long issueEventId,
			NotificationTracker notificationTracker)
	{
		int notificationSchemeId = mapping.getNotificationSchemeId();

		IssueEvent issueEvent = inputIssueEvent;

		// an event that has a comment may be configured to be treated as another event id
		long effectiveEventId = issueEventId;
		// A positive treat-as id overrides the event id only when the event has a comment.
		// Example: a setting of 10001 turns event 2 with a comment into 10001, while event 2
		// without a comment stays 2.
		if (mapping.getJiraTreatEvWithCommentsAs() > 0 && issueEvent.getComment() !=null) {

			LOG.debug("Treating event id ["+effectiveEventId+"] with a comment as event id: "+mapping.getJiraTreatEvWithCommentsAs());
			effectiveEventId = mapping.getJiraTreatEvWithCommentsAs();
		}

		// A new IssueEvent copying every part of the input but the type id is built only when the
		// ids differ, so the event handed on carries the effective id rather than the original.
		if (effectiveEventId != inputIssueEvent.getEventTypeId().longValue()){ 
			issueEvent = new IssueEvent(
					inputIssueEvent.getIssue(),
					inputIssueEvent.getUser(),
					inputIssueEvent.getComment(),
					inputIssueEvent.getWorklog(),
					inputIssueEvent.getChangeLog(),
					inputIssueEvent.getParams(),
					Long.valueOf(effectiveEventId));			
		}

		LOG.debug("JiraUserNotifier: Got event ["+effectiveEventId+"] for issue: "+issueEvent.getIssue().getKey()+", has notification scheme: "+notificationSchemeId);

		// Scheme id 0 means none is configured; return before any template matching or lookup.
		if (notificationSchemeId == 0) {
			LOG.info("No notfication scheme defined in JEMH Issue Listener for project : " + 
					issueEvent.getProject().getKey());
			return;
		}



		Scheme notificationScheme;
		try 
		{
			LOG.info("given LsnProjMapping: id="+mapping.getID()+", mapping for project: "+mapping.getProjectKeys());

			// These four default flags, plus the two custom template sets, are bundled into the
			// TemplateSelectionBean.
			boolean isJiraDefault = false;
			boolean isCustomerJiraDefault = false;
			boolean isJSDDefault = false;
			boolean isCustomerJSDDefault = false;

			JEMHLsnJiraProjTemplMapping [] jiraTemplateMappings = mapping.getJiraTemplateMappings();

			JEMHTemplateSetEntity templateSet = null;
			// Set by a match in either loop below; the unfiltered path sends only when it is true,
			// and the filter checks it before the Jira-user conditions.
			boolean isEventEnabledForUsers = false;

			if (jiraTemplateMappings != null) {

				LOG.debug("Jira User Notifications: Looking for eventId= "+effectiveEventId+" in jiraTemplateMappings.");

				// The first mapping whose event matches wins via break. Template set id -1 sets
				// isJiraDefault and -2 sets isJSDDefault; any other id is resolved to a template
				// set whose own event must equal the effective id. Example: a set with id 5 and
				// event 2 matches effective id 2.
				for (JEMHLsnJiraProjTemplMapping jiraTemplateMapping : jiraTemplateMappings)
				{
					int tsId = jiraTemplateMapping.getTemplateSetId(); 
					if (tsId == -1) // -1 maps to 'default' template set
					{
						int evId = jiraTemplateMapping.getEventId();

						if (effectiveEventId == evId)
						{
							LOG.info("Matched for DEFAULT Jira templateSet with eventID: "+evId);
							isEventEnabledForUsers = true;
							isJiraDefault = true;
							break;
						}
					}
					else if (tsId == -2) // -2 maps to 'default' service project template set
					{
						int evId = jiraTemplateMapping.getEventId();

						if (effectiveEventId == evId)
						{
							LOG.info("Matched for DEFAULT service project templateSet with eventID: "+evId);
							isEventEnabledForUsers = true;
							isJSDDefault = true;
							break;
						}
					}
					else {
						// A null from the cache means the referenced set is missing; that is
						// logged as an error and the loop moves on to the next mapping.
						JEMHTemplateSetEntity aTemplateSet = fTemplateSetManager.getCachedTemplateSetById(tsId);
						if (aTemplateSet != null) {

							if (aTemplateSet.getIssueEvent() == effectiveEventId)
							{
								LOG.debug("Matched for CUSTOM templateSet (id="+aTemplateSet.getID()+", eventId="+aTemplateSet.getIssueEvent()+") with issueEvent: "+effectiveEventId);
								templateSet =  aTemplateSet;
								isEventEnabledForUsers = true;
								break;
							} else {
								LOG.debug("No system event Matched for templateSet (id="+aTemplateSet.getID()+", eventId="+aTemplateSet.getIssueEvent()+") with issueEvent: "+effectiveEventId+".  Events declared in email-template-id-mapping.xml must be 'created' in JIRA!");
							}
						} else {
							LOG.error("The TemplateSet #"+tsId+" cannot be found (deleting it whilst referenced shouldn't be possible - please check, and raise a bug report).  This event will not fire a notification.");
						}
					}
				}
			}

			// Same shape as the Jira loop, but here -2 sets isCustomerJSDDefault, -1 sets
			// isCustomerJiraDefault, and a custom match fills customerTemplateSet.
			JEMHLsnJsdProjTemplMapping [] jsdTemplateMappings = mapping.getJsdTemplateMappings();
			JEMHTemplateSetEntity customerTemplateSet = null;

			if (jsdTemplateMappings != null) {

				LOG.debug("Customer notifications: Looking for eventId= "+effectiveEventId);

				for (JEMHLsnJsdProjTemplMapping jsdTemplateMapping : jsdTemplateMappings)
				{
					int tsId = jsdTemplateMapping.getTemplateSetId(); 
					if (tsId == -2) // -2 maps to 'default' template set
					{
						int evId = jsdTemplateMapping.getEventId();

						if (effectiveEventId == evId)
						{
							LOG.info("Matched for DEFAULT Jira templateSet with eventID: "+evId);
							isEventEnabledForUsers = true;
							isCustomerJSDDefault = true;
							break;
						}
					}
					else if (tsId == -1) // -1 maps to 'default' service project template set
					{
						int evId = jsdTemplateMapping.getEventId();

						if (effectiveEventId == evId)
						{
							LOG.info("Matched for DEFAULT service project templateSet with eventID: "+evId);
							isEventEnabledForUsers = true;
							isCustomerJiraDefault = true;
							break;
						}
					}
					else {
						JEMHTemplateSetEntity aTemplateSet = fTemplateSetManager.getCachedTemplateSetById(tsId);
						if (aTemplateSet != null) {

							if (aTemplateSet.getIssueEvent() == effectiveEventId)
							{
								LOG.debug("Matched for templateSet (id="+aTemplateSet.getID()+", eventId="+aTemplateSet.getIssueEvent()+") with issueEvent: "+effectiveEventId);
								customerTemplateSet =  aTemplateSet;
								isEventEnabledForUsers = true;
								break;
							} else {
								LOG.debug("No system event Matched for templateSet (id="+aTemplateSet.getID()+", eventId="+aTemplateSet.getIssueEvent()+") with issueEvent: "+effectiveEventId+".  Events declared in email-template-id-mapping.xml must be 'created' in JIRA!");
							}
						} else {
							LOG.error("The TemplateSet #"+tsId+" cannot be found (deleting it whilst referenced shouldnt be possible - please check, and raise a bug report).  This event will not fire a notification.");
						}
					}
				}
			}


			// Built even when nothing matched, in which case both sets are null and every flag is
			// false.
			TemplateSelectionBean tsBean = new TemplateSelectionBean(templateSet,
					customerTemplateSet,
					isJiraDefault,
					isJSDDefault,
					isCustomerJiraDefault, 
					isCustomerJSDDefault);

			LOG.info("looking up notification scheme: "+notificationSchemeId);
			// The scheme id is widened to long for the lookup; a null result skips all sending,
			// with only the log line above recording it.
			notificationScheme = ComponentAccessor.getNotificationSchemeManager().getSchemeObject(
					(long) notificationSchemeId);

			LOG.info("notification scheme found?: "+(notificationScheme != null));

			// Read outside the scheme branch so the anonymous filter can capture it as an
			// effectively final local.
			GroupRestrictionCondition restrictionCondition = mapping.getGroupRestrictionCond();

			// Also captured by the filter for its group-membership checks.
			final GroupManager groupManager = JiraDataAccessor.getAccessor().getGroupManager();

			if (notificationScheme != null) 
			{
				// Built from the mapping's comma-separated group names, trimmed. Names that no
				// longer resolve are logged and dropped, so a list holding only stale names
				// behaves like no restriction.
				final List<Group> restrictedGroups = new ArrayList<Group>();
				if (mapping.getGroupRestriction() != null)
				{
					String [] mappingRestrictedGroups = mapping.getGroupRestriction().split(",");
					for (String groupName : mappingRestrictedGroups)
					{
						Group restrictedGroup = groupManager.getGroup(groupName.trim());
						
						if (restrictedGroup == null) {
							LOG.error("Configured restrictedGroup no longer exists: " + groupName + ", ignoring.");
						} else { 
							restrictedGroups.add(restrictedGroup);
						}
					}
				}

				// The unfiltered path is taken only when no groups resolved and the condition is
				// not one of the two that apply even without groups. Example: no groups with
				// noGroupsOrGroupMemberIsNonJira still takes the filtered path.
				if (restrictedGroups.isEmpty() && 
						( 
								restrictionCondition != GroupRestrictionCondition.noGroupsOrGroupMemberIsNonJira
								&&  restrictionCondition != GroupRestrictionCondition.ifJiraSoftwareNoProductAccessIsNonJira
								)
						)
				{
					if (isEventEnabledForUsers) {
						LOG.info("no restricted group, triggering notification.");
						fMailManager.createJiraUserEmail(mapping, issueEvent, notificationScheme, 
								tsBean, notification, attachmentsReferredForTagging, notificationTracker);
					}

				} else {
					// The filtered path calls createJiraUserEmail even when no template matched
					// the event, because the filter can still delegate users to non-Jira mail.
					LOG.info("Restricted group present, triggering notification.");

					// Service project support counts as present when the API accessor returns a
					// JSD API. The customer and default-reporter flags below are computed once per
					// event and are used only in log lines.
					final boolean jsdIsInstalled = fApiAccessor.getJsdApi() != null;
					final Comment comment = issueEvent.getComment();
					Project project = issueEvent.getProject();

					final boolean isCommentMadeByCustomer;
					final boolean isCommentMadeByDefaultReporter;

					if (jsdIsInstalled && EMHProjectAuthUtils.isJSDProject(project))
					{		
						final ProjectRole customerRole = EntityPropertyUtils.getJSMCustomerRole();
						isCommentMadeByCustomer = comment != null ? EntityPropertyUtils.isUserInProjectRole(comment.getAuthorApplicationUser(), project, customerRole) : false;
						isCommentMadeByDefaultReporter = comment != null? EntityPropertyUtils.isCommentCreatedByDefaultReporter(comment) : false;
					} else {
						// not a JSD project, no need to consider JSD agent/customer/etc
						isCommentMadeByCustomer = false;
						isCommentMadeByDefaultReporter = false;
					}

					// These final copies let the anonymous filter capture the possibly rebuilt
					// event and the enabled flag.
					final IssueEvent finalizedIssueEvent = issueEvent;
					final boolean finalIsEventEnabledForJiraUsers = isEventEnabledForUsers;
					fMailManager.createJiraUserEmail(mapping, finalizedIssueEvent, notificationScheme, 
							tsBean, notification, attachmentsReferredForTagging, new UserFilter() {

								// Holds the users the filter delegated to non-Jira mail.
								// getNotifiedUsers returns it, and flushNotifiedUsers replaces it
								// with a new empty list.
								private List<ApplicationUser> notifiedUsers = new ArrayList<ApplicationUser>();
							
						@Override
						public List<ApplicationUser> getNotifiedUsers() {
							return notifiedUsers;
						}

								/*
								 * A filtered user is either accepted for a JIRA user notification or
								 * delegated to a non-JIRA notification, never both.
								 */
								@Override
								public boolean accept(ApplicationUser userToConsiderForNotification) {

									// Three states: null means no rule decided yet, and null
									// becomes FALSE before returning. Inactive users skip every
									// rule and are rejected.
									Boolean isAcceptedForJiraUserNotification = null;

									// check that the user is in the correct group
									if (userToConsiderForNotification.isActive()) {

										// Group-based rules apply only when at least one
										// restricted group resolved; otherwise the two no-group
										// conditions further down are checked.
										if (!restrictedGroups.isEmpty()) {

											// Gives the first restricted group, in configured
											// order, that the user belongs to, or null.
											Group matchedRestrictedGroup = getMatchingRestrictedGroupForUser(userToConsiderForNotification, restrictedGroups);
											boolean isGroupMember = matchedRestrictedGroup != null;

											boolean isJSDProject = jsdIsInstalled && EMHProjectAuthUtils.isJSDProject(finalizedIssueEvent.getProject());

											// Counts as an agent only in a service project where
											// the user holds the SERVICEDESK_AGENT permission in
											// the event's project.
											boolean isAgent = isJSDProject && fPermissionManager.hasPermission(EntityPropertyUtils.SERVICEDESK_AGENT, project, userToConsiderForNotification);

											// A null condition is treated like
											// mustHaveGroupToNotify. Example: a member of a
											// restricted group is accepted, and a non-member is
											// rejected.
											if (finalIsEventEnabledForJiraUsers &&
													(
													restrictionCondition == null || restrictionCondition == GroupRestrictionCondition.mustHaveGroupToNotify)
													){
												isAcceptedForJiraUserNotification = isGroupMember;
												LOG.info("JIRA notification (condition: mustHaveGroupToNotify) : "+matchedRestrictedGroup + ", acceptedForNotification: " + isAcceptedForJiraUserNotification);

											} else if (finalIsEventEnabledForJiraUsers &&
													restrictionCondition == GroupRestrictionCondition.mustNotHaveGroupToNotify) {
												// The inverse rule: a non-member is accepted and a
												// member is rejected.
												isAcceptedForJiraUserNotification = !isGroupMember;
												LOG.info("JIRA notification (condition: mustNotHaveGroupToNotify) : "+matchedRestrictedGroup + ", acceptedForNotification: " + isAcceptedForJiraUserNotification);

											} else if ( (!isAgent && restrictionCondition == GroupRestrictionCondition.groupMemberIsNonJira) ||
													restrictionCondition == GroupRestrictionCondition.noGroupsOrGroupMemberIsNonJira) {

												// unlucky, recipient user does not fit criteria for JIRA user notification, process non-jira
												boolean isNoGroupUser = (restrictionCondition == GroupRestrictionCondition.noGroupsOrGroupMemberIsNonJira) && 
														groupManager.getGroupsForUser(userToConsiderForNotification).isEmpty();

												// Under noGroupsOrGroupMemberIsNonJira, a user with
												// no groups at all also counts as non-Jira. Example:
												// a restricted-group member gets false and is
												// delegated. Under groupMemberIsNonJira, agents skip
												// this branch entirely.
												isAcceptedForJiraUserNotification = (!isGroupMember && !isNoGroupUser);
												if (isAcceptedForJiraUserNotification == false) {
													LOG.info("JIRA notification (condition: groupMemberIsNonJira||noGroupsOrGroupMemberIsNonJira) : true");
													// Each delegation builds a new NonJiraUserNotifier
													// from the same collaborators and sends to the
													// user's email as a single address. An
													// AddressException is logged, and the user is then
													// neither recorded nor accepted.
													NonJiraUserNotifier njun = new NonJiraUserNotifier(fJiraDataAccessor, fPermissionManager, 
															fTemplateSetManager, fMailManager, fAos, fApiAccessor, fNotificationHistoryManager);
													try {

														njun.handleDelegatedNonJiraNotification(finalizedIssueEvent, mapping, notification, 
																new InternetAddress(userToConsiderForNotification.getEmailAddress()), 
																attachmentsReferredForTagging, notificationTracker);

														// Recorded only after a successful delegation, so
														// this list holds the users who got non-Jira mail in
														// place of Jira mail.
														notifiedUsers.add(userToConsiderForNotification);

													} catch (AddressException e) {
														LOG.error("format of recipient address is not valid: "+userToConsiderForNotification.getEmailAddress(), e);
													}
												}
											}

											// A fallback for service projects when no rule decided
											// and the event is enabled. Everyone is accepted
											// unless the comment is internal, in which case only
											// agents are accepted. Example: a customer gets
											// nothing for an internal comment.
											if (finalIsEventEnabledForJiraUsers && isAcceptedForJiraUserNotification == null && isJSDProject) {
												boolean isPrivateComment = EntityPropertyUtils.isJSDInternalComment(finalizedIssueEvent);

												// if its a JSD project and the comment isnt private
												if (!isPrivateComment) {
													isAcceptedForJiraUserNotification = Boolean.TRUE;
													LOG.debug("Recipient accepted for notification ["+userToConsiderForNotification.getName()+"] "+isAcceptedForJiraUserNotification+" (isMadeByCustomerRole: "+isCommentMadeByCustomer
															+", isMadeByDefaultReporter="
															+isCommentMadeByDefaultReporter+", isJSDPrivateComment: "
															+isPrivateComment);
												} else if (isAgent) {
													isAcceptedForJiraUserNotification = Boolean.TRUE;
													LOG.debug("Agent recipient accepted for Private Comment notification ["
															+userToConsiderForNotification.getName()+"] "+isAcceptedForJiraUserNotification+" (isMadeByCustomerRole: "+isCommentMadeByCustomer
															+", isMadeByDefaultReporter="
															+isCommentMadeByDefaultReporter);
												}
											}

										} else if (restrictionCondition == GroupRestrictionCondition.noGroupsOrGroupMemberIsNonJira) {

											// With no resolved restricted groups under this
											// condition, any user in at least one group is
											// accepted; a user in no group is delegated to
											// non-Jira mail.
											boolean val = !groupManager.getGroupsForUser(userToConsiderForNotification).isEmpty();
											isAcceptedForJiraUserNotification = val;
											if (isAcceptedForJiraUserNotification == false) {
												LOG.info("JIRA notification (condition: noGroupsOrGroupMemberIsNonJira) : true");
												NonJiraUserNotifier njun = new NonJiraUserNotifier(fJiraDataAccessor, fPermissionManager, 
														fTemplateSetManager, fMailManager, fAos, fApiAccessor, fNotificationHistoryManager);
												try {

													njun.handleDelegatedNonJiraNotification(finalizedIssueEvent, mapping, notification, 
															new InternetAddress(userToConsiderForNotification.getEmailAddress()), 
															attachmentsReferredForTagging, notificationTracker);

													notifiedUsers.add(userToConsiderForNotification);
												} catch (AddressException e) {
													LOG.error("format of recipient address is not valid: "+userToConsiderForNotification.getEmailAddress(), e);
												}
											}
											
										} else if (restrictionCondition == GroupRestrictionCondition.ifJiraSoftwareNoProductAccessIsNonJira) {
											// The user is accepted only with the right to use the
											// project as computed by isHasRightToUse; otherwise
											// the user is delegated to non-Jira mail.
											isAcceptedForJiraUserNotification = EMHProjectAuthUtils.isHasRightToUse(project, userToConsiderForNotification);
											if (isAcceptedForJiraUserNotification == false) {
												LOG.info("JIRA notification (condition: jiraUserNotifications) : true");
												NonJiraUserNotifier njun = new NonJiraUserNotifier(fJiraDataAccessor, fPermissionManager, 
														fTemplateSetManager, fMailManager, fAos, fApiAccessor, fNotificationHistoryManager);
												try {

													njun.handleDelegatedNonJiraNotification(finalizedIssueEvent, mapping, notification, 
															new InternetAddress(userToConsiderForNotification.getEmailAddress()), 
															attachmentsReferredForTagging, notificationTracker);

													notifiedUsers.add(userToConsiderForNotification);
												} catch (AddressException e) {
													LOG.error("format of recipient address is not valid: "+userToConsiderForNotification.getEmailAddress(), e);
												}
											}
										}


									} else {
										LOG.debug("User is inactive, wont be notified:"+userToConsiderForNotification.getName()+" / "+userToConsiderForNotification.getEmailAddress());
									}

									// Users left undecided by every rule, and all inactive users,
									// are rejected.
									if (isAcceptedForJiraUserNotification == null) isAcceptedForJiraUserNotification = Boolean.FALSE;
										
									return isAcceptedForJiraUserNotification;

								}

								@Override
								public void flushNotifiedUsers() {
									// Starts a new list rather than clearing the old one, so a
									// list already returned by getNotifiedUsers keeps its
									// contents.
									notifiedUsers = new ArrayList<ApplicationUser>();
								}
					}, notificationTracker);
				}

				// end JIRA notification


			} // end if Notification Scheme
		} 
		catch (Exception e) {
			// The exception is logged and not rethrown, so in the as-well mode a failure on the
			// derived event does not stop the original event from being processed.
			LOG.error("Failed to handle Jira Notification, perhaps failure in scheme lookup for #"+notificationSchemeId+", error: " + e.getLocalizedMessage());
			if (e.getCause() != null){
				LOG.error("caused by: " + EMHStringUtils.getExceptionSnippet(e.getCause()), e);
			}
		}
	}

	/**
	 * Scans the restricted groups in order and returns the first one containing the user. It
	 * returns null for an empty list or when the user is in none of them.
	 */
	private Group getMatchingRestrictedGroupForUser(ApplicationUser userToConsiderForNotification, List<Group> restrictedGroups) {
		GroupManager groupManager = JiraDataAccessor.getAccessor().getGroupManager();
		Group matchedGroup = null;
		
		for (Group restrictedGroup : restrictedGroups)
		{
			if (groupManager.isUserInGroup(userToConsiderForNotification, restrictedGroup))
			{
				matchedGroup = restrictedGroup;
				break;
			}
		}
		return matchedGroup;
	}
}
