package com.rentavan.jira.emh.service;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.mail.util.MailAttachmentsManager;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.engine.support.EMHCustomFieldHelper;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.EntityPropertyUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.service.listener.NonJiraUserNotifier;
import com.rentavan.jira.emh.service.listener.TemplateSelectionBean;
import com.rentavan.jira.emh.service.listener.UserFilter;
import com.rentavan.jira.emh.service.msg.IJEMHAdhocMessageManager;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.stereotype.Component;

/**
 * Spring component that turns one issue event into queued mail for the Jira users named by a
 * notification scheme, then for service project request participants, organisation members and
 * extra individual addresses, sharing one set of already-notified recipients so nobody is mailed
 * twice.
 */
@Component
public class DefaultJEMHMessageManager implements IJEMHMessageManager {

	private static final Logger LOG = Logger
			.getLogger(DefaultJEMHMessageManager.class);

	private final JiraDataAccessor fJiraDataAccessor;

	private final CommentManager fCommentManager;

	private final PermissionManager fPermissionManager;

	private final IJEMHTemplateManager fJemhTemplateSetManager;

	private final IJEMHActiveObjectService fActiveObjectsService;

	private final IJEMHNotificationSourceAuditingService fNotificationEventAuditService;

	private final IJEMHNotificationRecipientAuditingService fNotificationRecipientAuditingService;

	private final INotificationHistoryManager fNotificationHistoryManager;

	private final IJEMHAdhocMessageManager fAdhocMessageManager;

	private final IJEMHGenericContextProvider fGenericContextProvider;

	private final APIAccessor fApiAccessor;

	private final MessageMgrUtils fMessageMgrUtils;

	private final IJEMHUsageService fUsageService;

	/**
	 * Selects which template variant renderJiraUserJEMHMailQueueItem uses; only JIRA is passed for
	 * scheme entities in this method.
	 */
	private enum NotificationTemplateType {
		JIRA, JSD
	}

	/**
	 * Tags the kind of extra recipients handed to notifyAdditionalRecipientsAsJiraRecipients after
	 * the scheme entities are processed.
	 */
	private enum NotificationRecipientType {
		JSD_ORGANISATIONS, JSD_REQUEST_PARTICIPANTS, ADDITIONAL_RECIPIENT_ADDRESSES
	}

	/**
	 * Order matters: scheme entities are processed first, then request participants, then
	 * organisations, then individual addresses, and each stage skips anyone already in
	 * actualRecipients. Any exception aborts the rest and is rethrown as MessagingException, but
	 * mail already enqueued stays queued and no history is saved.
	 */
	@Override
	public void createJiraUserEmail(JEMHLsnProjMapping mapping,
			IssueEvent issueEvent, Scheme notificationScheme,
			TemplateSelectionBean templateSet,
			NotificationHistoryIssueTabBean notification,
			Set<Long> attachmentsReferredForTagging, UserFilter userFilter,
			NotificationTracker notificationTracker) throws MessagingException {
		// A null event or an event without an issue sends nothing and records no history.
		if (null != issueEvent && null != issueEvent.getIssue()) {
			int issueEventId = issueEvent.getEventTypeId().intValue();
			String issueKey = issueEvent.getIssue().getKey();
			LOG.info(">> Send JiraUserEmail for event [" + issueEventId + " ] to many recipients, issue event user is: "
					+ (issueEvent.getUser() != null ? issueEvent.getUser().getName() : "empty"));

			try {
				Comment comment = issueEvent.getComment();
				Issue issue = issueEvent.getIssue();
				NotificationSchemeManager notificationSchemeManager = ComponentAccessor
						.getNotificationSchemeManager();
				Collection<SchemeEntity> allEntities = notificationScheme
						.getEntities();
				// Only the entities registered for this event type are kept, in the order the
				// scheme manager returns them, matched by id against the scheme's own entity
				// objects.
				List<GenericValue> gv = notificationSchemeManager.getEntities(
						notificationSchemeManager.getScheme(notificationScheme.getId()),
						issueEvent.getEventTypeId());
				Collection<SchemeEntity> notificationSchemeEntities = new ArrayList<>();
				for (GenericValue eventSchemeGV : gv) {
					long eventSchemeGVId = eventSchemeGV.getLong("id");
					SchemeEntity matchingEntity = null;
					for (SchemeEntity anEntityObject : allEntities) {
						if (anEntityObject.getId() == eventSchemeGVId) {
							matchingEntity = anEntityObject;
							break;
						}
					}
					// An id with no matching entity is logged and skipped rather than failing the
					// event.
					if (matchingEntity != null)
						notificationSchemeEntities.add(matchingEntity);
					else {
						LOG.error("unable to locate scheme entity with id #"
								+ eventSchemeGVId);
					}
				}
				// keep track of the actual recipients
				Set<NotificationRecipient> actualRecipients = new HashSet<>();
				// Users already mailed through the non-Jira user filter; later stages drop them
				// again, and they are kept out of the history addressee list.
				List<ApplicationUser> filteredNonJiraUsers = new ArrayList<>();

				// Filled by the rendering calls with addresses to mail individually; it is only
				// read after all scheme entities, participants and organisations are done.
				final Set<InternetAddress> individualAddressesToNotify = new HashSet<>();

				final JEMHLsnConfigEntity listenerConfig = fActiveObjectsService
						.getListenerConfiguration();
				// Used for dealing where a notification scheme entity has very a HUGE list
				// of recipients

				final int maxNotificationSchemeEntityEvents = listenerConfig
						.getJiraNotifyEntityMax();
				// A null action string leaves the action null, and that null is passed on to
				// filterForOnlyNotificationSchemeRecipients.
				final String maxNotificationSchemeEntityActionStr = listenerConfig
						.getEntityMaxAction();

				final int maxNotificationSchemeEntityAdHocTemplateId = listenerConfig
						.getEntityMaxAdhocTmpl();


				IJEMHDataTypes.EntitySchemeNotificaitonMaxHandling maxNotificationSchemeEntityAction = null;
				if (maxNotificationSchemeEntityActionStr != null)
					maxNotificationSchemeEntityAction = IJEMHDataTypes.EntitySchemeNotificaitonMaxHandling
							.valueOf(maxNotificationSchemeEntityActionStr);

				// valueOf throws for a null or unknown condition name, which the outer catch turns
				// into a MessagingException, so nothing further is sent for this event.
				final IJEMHDataTypes.NotifyMeConditions condition = IJEMHDataTypes.NotifyMeConditions
						.valueOf(mapping.getNotifyMeCondition());
				final boolean notifyMeAlways = condition == IJEMHDataTypes.NotifyMeConditions.always;
				final boolean notifyForEvent = condition == IJEMHDataTypes.NotifyMeConditions.forSelectedEvents;
				boolean eventListed = false;
				if (notifyForEvent) {
					String csv = mapping.getNotifyMeEvents();
					if (csv != null) {
						// Entries are compared as exact strings and are not trimmed. For event 2,
						// "1,2,13" matches, while "1, 2" does not because the entry is " 2".
						String[] values = csv.split(",");
						for (String value : values) {
							if (("" + issueEventId).equals(value)) {
								eventListed = true;

								break;
							}
						}

					}
				}
				// && binds tighter than ||, so this reads: always, or (selected events and this
				// event is listed).
				final boolean profileIsOverrideUserNotifySelf = notifyMeAlways || notifyForEvent && eventListed;

				ApplicationUser issueEventUser = issueEvent.getUser();
				// With no event user, the comment author is used when the event has a comment. The
				// reporter is used only when the issue has no comments at all. An issue that has
				// comments but an event without one leaves the user null.
				if (null == issueEventUser) {
					LOG.debug("Received event " + issueEventId
							+ " for issue " + issueKey
							+ " but eventUser was null");
					if (comment != null) {
						issueEventUser = comment.getAuthorApplicationUser();
						if (null != issueEventUser) {
							LOG.debug("Received event "
									+ issueEventId + " for issue "
									+ issueKey
									+ " using comment owner as eventUser "
									+ issueEventUser.getName());
						}

					} else {
						List<Comment> comments = fCommentManager.getComments(issue);
						if (null == comments || comments.isEmpty()) {
							LOG.debug("using reporter as change relates to an issue without comments (created?)");
							issueEventUser = issue.getReporterUser();
							if (null != issueEventUser) {
								LOG.debug("Received event "
										+ issueEventId + " for issue "
										+ issueKey
										+ " using reporter as eventUser "
										+ issueEventUser.getName());
							}
						}
					}
				}
				// A null user means self-notification below never adds anyone, while the scheme
				// entities are still processed.
				if (null == issueEventUser) {
					LOG.debug("No issueEventUser found, will not be able to notify 'self' of the action");

				}

				// The acting user is added at most once across all entities, to the first entity
				// reached while the override is on.
				boolean issueEventUserNotified = false;
				String subject = null;
				boolean eventEntitiesFound = false;
				final boolean commentExists = issueEvent.getComment() != null;
				final boolean isDefaultReporterCommentAuthor = commentExists
						&& EntityPropertyUtils.isCommentCreatedByDefaultReporter(issueEvent
								.getComment());
				final boolean isEventJSDPrivateComment = commentExists
						&& EntityPropertyUtils.isJSDInternalComment(issueEvent);

				// Set even when the entity turns out null, so the "no recipients" log below only
				// fires when the event has no entities.
				for (SchemeEntity notificationSchemeEntity : notificationSchemeEntities) {
					eventEntitiesFound = true;
					// Null entities are skipped but still count as found.
					if (notificationSchemeEntity == null)
						continue;
					String notificationSchemeType = notificationSchemeEntity
							.getType();
					LOG.debug("Processing Notification Scheme type: ----------------- "
							+ notificationSchemeType);
					Set<NotificationRecipient> intendedRecipients = fMessageMgrUtils.getActiveRecipients(
							issueEvent, notificationSchemeEntity);
					if (notificationSchemeType
							.equalsIgnoreCase("Single_Email_Address")) {
						for (NotificationRecipient notifRecipient : intendedRecipients) {
							// just determine if the person is really a non-JIRA
							// user
							String notifRecipientAddressStr = notifRecipient
									.getEmail();
							// An address with no Jira account is sent down the non-Jira path. An
							// address that belongs to a user replaces the whole recipient set with
							// that single user.
							ApplicationUser associatedUser = getUserByEmailStr(notifRecipientAddressStr);
							if (associatedUser == null) {
								// hand the address to the non-JIRA user notifier and remove it
								// from the recipient list
								InternetAddress recipientEmailAddress = null;
								try {
									NonJiraUserNotifier njun = new NonJiraUserNotifier(
											fJiraDataAccessor,
											fPermissionManager, fJemhTemplateSetManager,
											this, fActiveObjectsService, fApiAccessor, fNotificationHistoryManager);
									// Only the first parsed address is used. A parse failure is
									// rethrown and aborts notification for the whole event.
									recipientEmailAddress = InternetAddress
											.parse(notifRecipientAddressStr)[0];
									njun.handleDelegatedNonJiraNotification(issueEvent, mapping, notification,
											recipientEmailAddress, attachmentsReferredForTagging, notificationTracker);
									intendedRecipients.remove(notifRecipient);
									continue;
								} catch (AddressException ae) {
									String msg = "AddressException, Failed to parse single email address notification entity: "
											+ ae.getLocalizedMessage();
									LOG.error(msg, ae);
									throw new MessagingException(msg, ae);
								}
							} else {
								// transform this NotificationRecipient
								// (angle-addr) into a JIRA user NotificationRecipient (addr-spec)
								intendedRecipients.clear();
								// The account's own recipient form is used from here on, so later
								// duplicate and permission checks see it as that user.
								intendedRecipients.add(new NotificationRecipient(associatedUser));
								continue;
							}
						}
					}

					// Handle the case where the user does not figure in this email
					// scheme necessarily, but they are nonetheless notified of their
					// own actions!
					if (!issueEventUserNotified
							&& profileIsOverrideUserNotifySelf) {
						// A user already mailed by an earlier entity is not added again.
						for (NotificationRecipient aRecipient : actualRecipients) {
							if (aRecipient.getUser().equals(issueEventUser)) {
								issueEventUserNotified = true;
								break;
							}
						}
						if (!issueEventUserNotified) {
							if (null != issueEventUser) {
								LOG.debug("OverrideUserNotifySelf:  Adding notification for user ["
										+ issueEventUser.getName()
										+ "/"
										+ issueEventUser.getEmailAddress()
										+ " as its not yet notified, this is regardless of SchemeEntity.");
								intendedRecipients
										.add(new NotificationRecipient(
												issueEventUser));
								issueEventUserNotified = true;
							}
						}
					}

					// Read per entity, so a change in the auditing setting can take effect part
					// way through one event.
					final boolean auditingEnabled = fNotificationEventAuditService.isNotificationSourceAuditingEnabled();

					// handle the case where there is no template set returned,
					// and a default should be generated
					if (null == templateSet) {
						// With no template set, every recipient gets the fallback default subject,
						// text and HTML for this event type. subject is never set on this path, so
						// the history records a null subject.
						LOG.debug("No TemplateSet defined");
						LOG.debug("Notification scheme recipients found: " + intendedRecipients.size());
						if (!intendedRecipients.isEmpty()) {
							// first, remove recipients already notified
							fMessageMgrUtils.removeDuplicates(notificationSchemeEntity,
									actualRecipients, intendedRecipients);
							LOG.debug("removed duplicates, and then there were: " + intendedRecipients.size());
							// remove disabled domains
							fMessageMgrUtils.removeDisabledDomains(intendedRecipients);
							LOG.debug("removed disabled domains, and then there were: " + intendedRecipients.size());
							// remove non-JIRA users already handled by the user filter
							fMessageMgrUtils.removeAlreadyFilteredNonJiraRecipients(filteredNonJiraUsers,
									intendedRecipients);

							// remove the initiating user if so configured
							fMessageMgrUtils.removeInitiatingUserIfNeeded(profileIsOverrideUserNotifySelf,
									issueEvent.getUser(), intendedRecipients,
									actualRecipients);
							LOG.debug("removed initiating user, and then there were: " + intendedRecipients.size());
							if (issue.getSecurityLevelId() != null) {
								fMessageMgrUtils.removeUsersWithoutIssueSecurity(intendedRecipients,
										issue);
								LOG.debug("removed users due to issue security, and then there were: " + intendedRecipients.size());
							}

							// for service projects, apply the portal users' notification preferences
							// to the current reporter
							if (EMHProjectAuthUtils.isJSDProject(issue
									.getProjectObject())
									&& notificationSchemeType
									.equalsIgnoreCase("current_reporter")) {
								fMessageMgrUtils.portalUserNotificationPrefRemoval(intendedRecipients,
										issue);
							}
							if (comment != null) {
								fMessageMgrUtils.removeUsersWithoutCommentSecurity(intendedRecipients,
										comment);
								LOG.debug("removed users due to comment security, and then there were: " + intendedRecipients.size());
							}

							if (mapping.isRequireBrowseIssue()) {
								fMessageMgrUtils.removeUsersWithoutBrowseIssueSecurity(
										issue, intendedRecipients);
								LOG.debug("removed users due to lack of BROWSE_ISSUE, and then there were: " + intendedRecipients.size());
							}

							if (isEventJSDPrivateComment) {
								fMessageMgrUtils.removeNonAgentsFromNotifyList(issue, intendedRecipients,
										comment);
								LOG.debug("removed customers due to internal JSM comment, and then there were: " + intendedRecipients.size());
							}
							if (comment != null
									&& mapping.isFilterMentionedUsers()) {
								fMessageMgrUtils.removeMentionedUsers(
										intendedRecipients, comment);
								LOG.debug("removed mentioned users and then there were: " + intendedRecipients.size());
							}
							// also, work out the other filters
							if (null != userFilter) {
								LOG.debug("Applying Non JIRA user filter");
								// Clears the filter's record of earlier runs, so getNotifiedUsers
								// below reports only the users from this entity.
								userFilter.flushNotifiedUsers();
								Set<NotificationRecipient> rejectedUsers = filterRecipients(
										intendedRecipients, userFilter);
								intendedRecipients.removeAll(rejectedUsers);

								List<ApplicationUser> notifiedUsers = userFilter
										.getNotifiedUsers();
								if (!notifiedUsers.isEmpty()) {
									filteredNonJiraUsers.addAll(notifiedUsers);

									for (ApplicationUser user : notifiedUsers) {
										if (user != null) {
											LOG.debug("User "
															+ user.getKey()
															+ " : "
															+ user.getEmailAddress()
															+ " already notified through filter, adding to already notified user list");
											actualRecipients
													.add(new NotificationRecipient(
															user));
										}
									}

								}

								LOG.debug("removed " + rejectedUsers.size()
										+ " filtered users, including "
										+ notifiedUsers.size()
										+ " notified users (eg non-jira), and then there were: "
										+ intendedRecipients.size());
							}

							if (LOG.isInfoEnabled())
								logIntendedRecipients(intendedRecipients, notificationSchemeEntity);

							if (!intendedRecipients.isEmpty()) {
								LOG.debug("After all that there were: " + intendedRecipients.size());
								// Without a project lead, the recipients go on unfiltered. Unlike
								// the template-set branch, this filter runs whenever a lead
								// exists, without first checking the recipient count against the
								// maximum.
								ApplicationUser remoteUser = issueEvent
										.getProject().getProjectLead();
								if (null != remoteUser) {
									Map<String, Object> projLeadContext = fGenericContextProvider
											.getGenericContext(remoteUser);

									intendedRecipients = fMessageMgrUtils
											.filterForOnlyNotificationSchemeRecipients(
													issueEvent,
													maxNotificationSchemeEntityEvents,
													maxNotificationSchemeEntityAdHocTemplateId,
													maxNotificationSchemeEntityAction,
													notificationSchemeEntity,
													intendedRecipients,
													fAdhocMessageManager,
													projLeadContext);
								}
								// Fallback templates are fetched once per entity with a null
								// template set id, not once per recipient.
								String defaultSubjectTemplate = fJemhTemplateSetManager
										.getFallbackDefaultSubject(null,
												TemplateSetBean.TemplateSetType.issueevent,
												issueEvent.getEventTypeId().intValue());

								String defaultHtmlTemplate = fJemhTemplateSetManager
										.getFallbackTransportIssueEventContent(null,
												TemplateSetBean.TemplateSetType.issueevent,
												issueEvent.getEventTypeId().intValue());
								String defaultTextTemplate = fJemhTemplateSetManager
										.getFallbackDefaultText(null,
												TemplateSetBean.TemplateSetType.issueevent,
												issueEvent.getEventTypeId().intValue());
								for (NotificationRecipient aRecipient : intendedRecipients) {
									// A failure for one recipient is logged and the loop goes on
									// with the others.
									try {
										SingleMailQueueItem mailQueueItem = createDefaultJiraUserEmail(
												mapping, issueEvent,
												aRecipient, defaultSubjectTemplate,
												defaultTextTemplate,
												defaultHtmlTemplate,
												notificationSchemeEntity, attachmentsReferredForTagging, individualAddressesToNotify);
										// A null item means the mail was not produced, and it is
										// logged as inhibited.
										if (null != mailQueueItem) {
											fUsageService.recordOutboundUsageAndAddToMailQueue(mailQueueItem, issue);
											if (auditingEnabled)
												fNotificationRecipientAuditingService.auditMailQueueItem(
														mailQueueItem,
														notificationTracker,
														"default-email");
											actualRecipients
													.add(aRecipient);

											LOG.debug("Enqueing JIRA user mail SUCCESS for event [" + issueEventId + "] on issue " + issueEvent.getIssue().getKey() + " for "
													+ aRecipient.getUser().getUsername()
													+ " / " + aRecipient.getEmail());
										} else {
											LOG.info("Mail for default content mail event [" + issueEventId + "] on issue [" + issue.getKey()
													+ "] sending was INHIBITED (reason: not available) " +
													"for [ for " + aRecipient.getUser().getUsername()
													+ " / " + aRecipient.getEmail() + "]");
										}
									} catch (Exception e) {
										String msg = "Unhandled Exception; Enqueueing JIRA user mail FAILED for event #"
												+ issueEventId + " on issue " + issueKey
												+ " for user "
												+ aRecipient.getUser().getUsername()
												+ " / " + aRecipient.getEmail() + " due to: "
												+ e.getLocalizedMessage();
										LOG.error(msg, e);
									}
								}

								// Every recipient that reached this point is recorded, including
								// those whose mail was inhibited or failed. Later entities and the
								// participant, organisation and address stages therefore skip
								// them.
								actualRecipients.addAll(intendedRecipients);
								LOG.debug("Added " + intendedRecipients.size() + " recipients to running total of actual: " + actualRecipients.size());

							} else {
								LOG.debug("After all that there were none!");
							}

						}
					} else {
                        //there are template sets, but before doing anything, remove duplicates, remove disabled domains
                        // and remove ineligible users (removing initiating user, viewCommentSecurity, BROWSE_ISSUE and JSDPrivate permission)
                        fMessageMgrUtils.removeDuplicates(notificationSchemeEntity, actualRecipients,
                                intendedRecipients);
						// Same removals as the default path, but mentioned users are removed after
						// the user filter instead of before it, and issue security comes after
						// comment security.
						LOG.debug("completed removeDuplicates(), and then there were: " + intendedRecipients.size());
                        fMessageMgrUtils.removeDisabledDomains(intendedRecipients);
						LOG.debug("completed removeDisabledDomains(), and then there were: " + intendedRecipients.size());
                        fMessageMgrUtils.removeAlreadyFilteredNonJiraRecipients(filteredNonJiraUsers, intendedRecipients);

						// The raw event user is used here, not the comment-author or reporter
						// fallback worked out above.
						ApplicationUser initiatingUser = issueEvent.getUser();
                        fMessageMgrUtils.removeInitiatingUserIfNeeded(profileIsOverrideUserNotifySelf,
                                initiatingUser, intendedRecipients, actualRecipients);
						LOG.debug("completed removeInitiatingUserIfNeeded(), and then there were: " + intendedRecipients.size());

                        // for service projects, apply the portal users' notification preferences
                        // to the current reporter
                        if (EMHProjectAuthUtils.isJSDProject(issue
								.getProjectObject())
								&& notificationSchemeType
								.equalsIgnoreCase("current_reporter")) {
							fMessageMgrUtils.portalUserNotificationPrefRemoval(intendedRecipients, issue);
						}
                        if (comment != null) {
							fMessageMgrUtils.removeUsersWithoutCommentSecurity(
									intendedRecipients, comment);
							LOG.debug("completed removeUsersWithoutCommentSecurity(), and then there were: " + intendedRecipients.size());
						}

						// Make sure to remove users who cannot see the issue because of issue security level
						if (issue.getSecurityLevelId() != null) {
							fMessageMgrUtils.removeUsersWithoutIssueSecurity(intendedRecipients,
									issue);
							LOG.debug("removed users due to issue security, and then there were: " + intendedRecipients.size());
						}

						if (mapping.isRequireBrowseIssue()) {
							fMessageMgrUtils.removeUsersWithoutBrowseIssueSecurity(
									issue, intendedRecipients);
							LOG.debug("removed users due to lack of BROWSE_ISSUE, and then there were: " + intendedRecipients.size());
						}
						if (isEventJSDPrivateComment) {
							fMessageMgrUtils.removeNonAgentsFromNotifyList(issue, intendedRecipients,
									comment);

							LOG.debug("removed users due to private JSM comment and lack of Service Desk Team role membership, and then there were: " + intendedRecipients.size());
						}

						// Flushed first so the notified list holds only users from this entity's
						// filtering.
						if (null != userFilter) {
							userFilter.flushNotifiedUsers();
							Set<NotificationRecipient> rejectedUsers = filterRecipients(
									intendedRecipients, userFilter);
							intendedRecipients.removeAll(rejectedUsers);
							List<ApplicationUser> notifiedUsers = userFilter
									.getNotifiedUsers();
							if (!notifiedUsers.isEmpty()) {
								filteredNonJiraUsers.addAll(notifiedUsers);

								for (ApplicationUser user : notifiedUsers) {
									if (user != null) {
										LOG.debug("User "
														+ user.getKey()
														+ " : "
														+ user.getEmailAddress()
														+ " already notified through filter, adding to already notified user list");
										actualRecipients
												.add(new NotificationRecipient(
														user));
									}
								}
							}
						}
						// Only users who are still intended are affected; users the filter already
						// mailed stay in actualRecipients.
						if (comment != null
                                && mapping.isFilterMentionedUsers()) {
                            fMessageMgrUtils.removeMentionedUsers(
                                    intendedRecipients, comment);
                            LOG.debug("removed mentioned users and then there were: " + intendedRecipients.size());
                        }

						// done processing all the filters, removing filtered
						// users now. Move on to send the emails for each
						// recipient
						LOG.debug("completed filterRecipients(), and then there were: " + intendedRecipients.size());
                        if (!intendedRecipients.isEmpty()) {
							LOG.debug("After all that there were: " + intendedRecipients.size());

							// Handle a large number of email addresses specified explicitly in the
							// notification scheme entity
                            if (maxNotificationSchemeEntityEvents > 0
									&& intendedRecipients.size() > maxNotificationSchemeEntityEvents) {

								// need to send an 'adhoc' template to the project lead
								// to sort out the notification scheme entity.
								ApplicationUser remoteUser = issueEvent
										.getProject().getProjectLead();
								// Entered only when the cap is positive and exceeded. For example,
								// a cap of 50 with 120 recipients reaches this point, while a cap
								// of 0 or less never does. Without a project lead, the full list
								// is still sent.
								if (null != remoteUser) {
									Map<String, Object> projLeadContext = fGenericContextProvider
											.getGenericContext(remoteUser);

									intendedRecipients = fMessageMgrUtils
											.filterForOnlyNotificationSchemeRecipients(
													issueEvent,
													maxNotificationSchemeEntityEvents,
													maxNotificationSchemeEntityAdHocTemplateId,
													maxNotificationSchemeEntityAction,
													notificationSchemeEntity,
													intendedRecipients,
													fAdhocMessageManager,
													projLeadContext);
								}

							}

                            // The issue context is built once per entity and shared by every
                            // recipient's rendering.
                            Map<String, Object> ctxParams = fMessageMgrUtils.getContextForIssue(
									issueEvent, fGenericContextProvider);

                            // The cast fails if the context holds something other than a
                            // MailAttachmentsManager under this key. A missing key gives null.
                            MailAttachmentsManager matt = (MailAttachmentsManager) ctxParams.get("attachmentsManager");
                            // render the mails for all remaining intended recipients
                            Set<SingleMailQueueItem> mailQueueItems = renderJiraUserJEMHMailQueueItem(
                                    issueEvent, templateSet, intendedRecipients,
                                    mapping.getBccJiraAddressees(),
                                    notificationSchemeEntity, ctxParams,
                                    mapping, matt, attachmentsReferredForTagging, NotificationTemplateType.JIRA,
									individualAddressesToNotify);
                            // A null result adds nobody to actualRecipients, so later stages may
                            // still reach these users.
                            if(mailQueueItems != null){
                                LOG.debug("Rendered " + mailQueueItems.size() + " mailQueueItems event [" +
                                        issueEventId + "] on issue [" + issueEvent.getIssue().getKey() + "] for " + intendedRecipients.size() + " (intended) recipients: " +
                                        fMessageMgrUtils.getCsvRecipients(intendedRecipients));
                                for(SingleMailQueueItem mailQueueItem : mailQueueItems){
                                    if (mailQueueItem != null) {
                                        // The first subject rendered across all entities is kept.
                                        // It is reused for participants, organisations and
                                        // addresses, and stored in the history.
                                        if(subject == null){
                                            // we'll use the first subject as an indication of what was sent
                                            subject = mailQueueItem.getSubject();
                                        }
										fUsageService.recordOutboundUsageAndAddToMailQueue(mailQueueItem, issue);
										if (auditingEnabled)
                                            fNotificationRecipientAuditingService
                                                    .auditMailQueueItem(
                                                            mailQueueItem,
                                                            notificationTracker,
                                                            "default-email");
                                        LOG.debug("Enqueing JIRA user mail SUCCESS for event [" + issueEventId + "] on issue " + issueEvent.getIssue().getKey() + " for " + mailQueueItem.getEmail().getTo());
                                    }
                                }
                                // All intended recipients are recorded, not only those whose item
                                // was non-null.
                                actualRecipients.addAll(intendedRecipients);
                                LOG.debug("Added " + intendedRecipients.size() + " recipients to running total of actual: " + actualRecipients.size());
                            }
						}
					}
				}

				// JSD request participants
				if (null != fApiAccessor.getJsdApi() && mapping.isUseJsdParticipants()) {
					// participants are considered for unrestricted comments, for private comments
					// made by the default reporter, for listed events, or for events without a
					// comment when so configured

					boolean allowNotifyJSDParticipants = false;
					// With a comment, participants are allowed for an unrestricted comment, or for
					// a private one written by the default reporter. Without a comment, they are
					// allowed when the event is listed for notify-me or when the mapping enables
					// no-comment notification.
					if (comment != null) {
						if (!fMessageMgrUtils.isRestrictedCommentPresent(comment) ||
								(isEventJSDPrivateComment && isDefaultReporterCommentAuthor)) {
							allowNotifyJSDParticipants = true;
						}
					}
					else if (notifyForEvent && eventListed) {
						allowNotifyJSDParticipants = true;
					}
					else if (mapping.isNotifyJsdPartsNoComment()) {
						allowNotifyJSDParticipants = true;
					}

					if (allowNotifyJSDParticipants) {
						if (comment != null) {
							LOG.debug("Service project comment ["
									+ (isEventJSDPrivateComment ? "private"
									: "public") + "] by ["
									+ comment.getAuthorApplicationUser()
											.getUsername()
									+ "] being processed for delivery to request participants");
						}
						// The first field of the request participants type is used. If there is
						// none, participants are silently skipped.
						CustomField requestParticipantsCF = EMHCustomFieldHelper
								.getFirstCfOfType("com.atlassian.servicedesk:sd-request-participants");
						if (requestParticipantsCF != null) {
							Set<NotificationRecipient> jsdParticipants = new HashSet<>();

							// The field value is assumed to be a list of users; any other type
							// fails the cast and aborts the event.
							@SuppressWarnings("unchecked")
							List<ApplicationUser> existingUsers = (List<ApplicationUser>) requestParticipantsCF
									.getValue(issue);


							if (null != existingUsers && !existingUsers.isEmpty()) {
								for (ApplicationUser aUser : existingUsers) {
									String aUserName = aUser.getName();
									boolean matched = false;
									// Matching is by user name against everyone already mailed, so
									// a participant who is also a watcher gets one mail.
									for (NotificationRecipient aRecipient : actualRecipients) {
										String recipientUserName = aRecipient
												.getUser().getName();
										if (recipientUserName.equals(aUserName)) {
											LOG.debug("The request participant ["
													+ aRecipient
													+ "] was already notified, perhaps the user a watcher also?");
											matched = true;
											break;
										}
									}
									if (!matched) {

										// always send them the update, unless
										// there is a private comment
										boolean userShouldBeNotified = false;
										// For a private comment, participants are mailed when the
										// default reporter wrote it. Otherwise only agents or Team
										// role members qualify, and of those only when the
										// override is on, or when the participant is the comment's
										// author and has notify-me switched on. Other agents stay
										// unnotified.
										if (isEventJSDPrivateComment) {
											if (isDefaultReporterCommentAuthor) {
												LOG.debug("The request participant ["
														+ aUser.getName()
														+ "] is ALLOWED for notification as the private comment found was made by the default reporter");
												// a private comment by the default
												// reporter always goes to participants
												userShouldBeNotified = true;
											} else {
												// An agent is someone with the agent permission in
												// the issue's project; membership of the Team role
												// counts the same way.
												boolean isJsdAgent = fPermissionManager
														.hasPermission(
																EntityPropertyUtils.SERVICEDESK_AGENT,
																issue.getProjectObject(),
																aUser);

												boolean hasTeamRole = EntityPropertyUtils.isUserInProjectRole(aUser, issue.getProjectObject(),
														EntityPropertyUtils.getJSMTeamRole());

												if (!isJsdAgent && !hasTeamRole) {
													LOG.debug("The request participant ["
															+ aUser.getName()
															+ "] is BLOCKED for notification as they are not an agent");

												} else {
													LOG.debug("The request participant ["
															+ aUser.getName()
															+ "] is ALLOWED for notification as they are an agent / collaborator in Team Role");
													// user should be notified
													// because they are a
													// service project agent,
													// otherwise they will not
													// get anything at all
													if (profileIsOverrideUserNotifySelf) {
														LOG.debug("EventListener set to notify user ["
																+ aUser.getName()
																+ "] regardless of user preferences");
														userShouldBeNotified = true;
													} else {
														// The latest editor takes precedence over the
														// original author, so whoever last changed the
														// comment is treated as its author.
														ApplicationUser commentUser = comment.getUpdateAuthorApplicationUser() != null
																? comment.getUpdateAuthorApplicationUser()
																: comment
																		.getAuthorApplicationUser();
														if (aUser.getKey()
																.equals(commentUser
																		.getKey())) {
															boolean isNotifyMe =
																	fJiraDataAccessor.isNotifyMeOfMyActions(commentUser);

															LOG.debug("User preference ["
																	+ aUser.getName()
																	+ "] for RequestPartcipant set to notifyself? : "
																	+ isNotifyMe);
															// the comment author follows their own
															// notify-me preference
															userShouldBeNotified = isNotifyMe;
														}
													}

												}
											}
										} else {
											LOG.debug("The request participant ["
													+ aUser.getName()
													+ "] is ALLOWED for notification as there is no private comment related to this event. Checking user preferences");

											// With a public comment, the comment's author follows
											// their own notify-me preference. A participant who is
											// a customer on the issue follows their portal
											// preference. Any other participant is not mailed.
											if (null != comment) {
												ApplicationUser commentUser = comment.getUpdateAuthorApplicationUser() != null
														? comment.getUpdateAuthorApplicationUser()
														: comment
														.getAuthorApplicationUser();
												if (aUser.getKey().equals(
														commentUser.getKey())) {
													boolean isNotifyMe =
															fJiraDataAccessor.isNotifyMeOfMyActions(commentUser);
													if (isNotifyMe) {
														LOG.debug("Obeying user preferences ["
																+ commentUser.getUsername()
																+ "]  to notify of own actions");
														userShouldBeNotified = true;
													} else {
														LOG.debug("Not notifying request participant of their own actions: ["
																+ commentUser.getUsername() + "]");
														userShouldBeNotified = false;
													}
												} else {
													IJemhJsdApi iJemhJsdApi = fApiAccessor.getJsdApi();
													if (iJemhJsdApi.isCustomerForIssue(aUser, issue)) {
														userShouldBeNotified =
																iJemhJsdApi.isPortalUserToNotify(aUser, issue);
													}
												}
											} else {
												// Events without a comment reach here only through
												// the event list or the no-comment setting, and then
												// every unmatched participant is mailed.
												userShouldBeNotified = true;
											}
										}
										if (userShouldBeNotified)
											jsdParticipants
													.add(new NotificationRecipient(
															aUser));
										else {
											LOG.info("User [" + aUser + "] not to be notified as per user's notification preference");
										}
									}
								}
								// Participants pass only issue security, disabled domains and the
								// user filter here. The comment security, browse and mention
								// removals used for scheme recipients are not applied.
								if (issue.getSecurityLevelId() != null) {
									fMessageMgrUtils.removeUsersWithoutIssueSecurity(jsdParticipants, issue);
									LOG.debug("removed users due to issue security, and then there were: " + jsdParticipants.size());
								}
								int beforeSize = jsdParticipants.size();
								fMessageMgrUtils.removeDisabledDomains(jsdParticipants);
								int afterSize = jsdParticipants.size();
								if (beforeSize != afterSize) {
									LOG.debug("Removed " + (beforeSize - afterSize)
											+ " entries due to EventListener Disabled Domains, "
											+ afterSize + " recipients remain");
								}

								if (null != userFilter) {
									// Flushed so that only users filtered out of the participants
									// are added to the already-notified lists.
									userFilter.flushNotifiedUsers();
									Set<NotificationRecipient> rejectedUsers = filterRecipients(
											jsdParticipants, userFilter);
									jsdParticipants.removeAll(rejectedUsers);

									List<ApplicationUser> notifiedUsers = userFilter
											.getNotifiedUsers();
									if (!notifiedUsers.isEmpty()) {
										filteredNonJiraUsers.addAll(notifiedUsers);

										for (ApplicationUser user : notifiedUsers) {
											if (user != null) {
												LOG.debug("User "
																+ user.getKey()
																+ " : "
																+ user.getEmailAddress()
																+ " already notified through filter, adding to already notified user list");
												actualRecipients
														.add(new NotificationRecipient(
																user));
											}
										}

									}
								}
								if (!jsdParticipants.isEmpty()) {
									notifyAdditionalRecipientsAsJiraRecipients(
											NotificationRecipientType.JSD_REQUEST_PARTICIPANTS,
											jsdParticipants,
											actualRecipients, issueEvent,
											templateSet, mapping,
											attachmentsReferredForTagging,
											subject, notificationTracker, individualAddressesToNotify);
								}
							} else {
								LOG.debug("No request participants found on "
										+ issue.getKey());
							}
						}
					}
				}

				// JIRA Service Desk Organization contacts
				if (null != fApiAccessor.getJsdApi() && EMHProjectAuthUtils
						.isJSDProject(issue.getProjectObject()) && mapping.isUseJsdOrganizations()) {

					// Organisations are used only in service projects, and only when the service
					// desk API is available and the mapping enables them.
					Set<NotificationRecipient> recipientsFromOrganization =
							fMessageMgrUtils.getUserListOfOrganization(issue);

					if (!recipientsFromOrganization.isEmpty()) {
                        Set<NotificationRecipient> usersAlreadyNotified = new HashSet<>();
						// Organisation members are matched to earlier recipients by exact email
						// string equality, so a difference in letter case counts as a different
						// person.
						for (NotificationRecipient recipient : recipientsFromOrganization) {
							for (NotificationRecipient actualRecipient : actualRecipients) {
								if (recipient.getEmail()
										.equals(actualRecipient.getEmail())) {
									usersAlreadyNotified.add(recipient);
									break;
								}
							}
						}
						if(!usersAlreadyNotified.isEmpty()){
							LOG.debug("Organization notification - removing users already notified: "+fMessageMgrUtils.getCsvRecipients(usersAlreadyNotified));
							recipientsFromOrganization.removeAll(usersAlreadyNotified);
						}
						if(!recipientsFromOrganization.isEmpty()){
							// Already-notified users are removed first; for a private comment,
							// members who are not agents are then removed as well.
							if (isEventJSDPrivateComment) {
								fMessageMgrUtils.removeNonAgentsFromNotifyList(issue,
										recipientsFromOrganization, comment);
								LOG.debug("removed users due to private JSM comment and lack of Service Desk Team role membership, and then there were: " + recipientsFromOrganization.size());
							}

							notifyAdditionalRecipientsAsJiraRecipients(
									NotificationRecipientType.JSD_ORGANISATIONS,
									recipientsFromOrganization, actualRecipients,
									issueEvent, templateSet, mapping,
									attachmentsReferredForTagging, subject, notificationTracker, individualAddressesToNotify);
						}
					}

				}

				// using just email Addresses from profile
				Set<NotificationRecipient> additionalRecipients = new HashSet<>();

				// Individual addresses are collected during rendering. An address is skipped when
				// it exactly equals an email already mailed, and is compared case-sensitively.
				for (InternetAddress address : individualAddressesToNotify) {
					String anEmailAddress = address.getAddress();
					boolean matched = false;
					for (NotificationRecipient aRecipient : actualRecipients) {
						if (anEmailAddress.equals(aRecipient.getEmail())) {
							LOG.debug("The Additional Individual Recipient ["
									+ aRecipient
									+ "] was already notified, perhaps the user a watcher also?");
							matched = true;
							break;
						}
					}
					if (!matched) {
						// An address that belongs to an account is sent as that user. Otherwise it
						// is sent as a bare email recipient.
						ApplicationUser recipientUser = getUserByEmailStr(anEmailAddress);
						if (null != recipientUser) {
							additionalRecipients.add(new NotificationRecipient(
									recipientUser));
						} else {
							additionalRecipients
									.add(new NotificationRecipient(
											anEmailAddress));
						}
					}
				}

				if (!additionalRecipients.isEmpty()) {
					notifyAdditionalRecipientsAsJiraRecipients(
							NotificationRecipientType.ADDITIONAL_RECIPIENT_ADDRESSES,
							additionalRecipients, actualRecipients, issueEvent,
							templateSet, mapping, attachmentsReferredForTagging,
							subject, notificationTracker, individualAddressesToNotify);
				}

				if (!eventEntitiesFound) {

					LOG.debug("FYI, the event [" + issueEventId + "] triggered by [" +
							(issueEvent.getUser() != null ?
									(issueEvent.getUser().getUsername() + "/" + issueEvent.getUser().getEmailAddress())
									: "not found")
							+ "] doesn't have any notification  recipients associated with it in notification scheme [id="
							+ notificationScheme.getId() + " name=" + notificationScheme.getName() + "]");
				}

				// Only recipients with a user that has an email address are listed, by user name.
				// Bare email recipients and users mailed through the non-Jira filter are left out.
				if (null != notification) {

					List<String> actualAddresses = new ArrayList<>();
					for (NotificationRecipient nr : actualRecipients) {
						ApplicationUser nrUser = nr.getUser();
						if (nrUser != null
								&& nrUser.getEmailAddress() != null) {

							if (!filteredNonJiraUsers.isEmpty() && filteredNonJiraUsers.contains(nrUser)) {
								// must NOT add this non-jira filtered user to the string
								LOG.debug("Ignoring non-jira-user filtered user: " + nrUser.getName());
							} else {
								actualAddresses.add(nrUser.getName());
							}
						}
					}

					// When nobody qualifies, the CSV is empty and the existing addressee value on
					// the bean is kept.
					String csv = EMHStringUtils.toCSV(actualAddresses);

					if (csv.length() > 0) {
						notification.setJiraAddresseeUsers(csv);
					}

					// at this point we are only concerned about the 'generic' field
					// of the message as the entire idea here is to generate a low
					// resolution message for the notification history
					notification.setSubject(subject);

					fNotificationHistoryManager
							.saveNotificationHistoryEntity(notification);
				}
			} catch (Exception e) {
				String msg = "Unhandled Exception (" + e.getClass().getName() + ") Enqueueing JIRA user mail FAILED for event #"
						+ issueEventId + " on issue " + issueKey
						+ " : " + e.getLocalizedMessage();
				LOG.error(msg, e);

				throw new MessagingException(msg, e);
			}
		} else {
			// Nothing is sent and no history entry is written.
			LOG.debug("Null issueEvent or Issue");
		}
	}

}
