package com.rentavan.jira.emh.service;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationHistoryEntity;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Builds, checks and saves notification history beans that tie sent or received mail to an issue.
 */
public interface INotificationHistoryManager {

	/**
	 * This method will update the toField and CcField of the provided notification history bean
	 * based on email recipients in the input MIME.
	 * <p/>
	 * It will update the doNotDeleteInvolvedUsersSpecified field of the notification history bean
	 * to say it must preserve the users and associated referenced email addresses
	 * (deleteIfUserDeleted=true and size of list = 0 is no affect)
	 * <p>
	 * Note that this method will not update (clear and add) to and cc addresses if those
	 * fields have a size() > 0
	 * <p>
	 * The notification history entity/bean is not saved as no issueId is set - this method
	 * is to be called prior to an email being sent at which point the issueId would be known
	 * and can be set by the caller to allow the call to createOrUpdateNotificationHistory to
	 * resolve the email sent and created/updated on dates to the Jira Issue.
	 * 
	 * @param historyBean The notification history bean to be updated
	 * @param message The input MIME message
	 * @param mailUtils Email utility (internal) helper
	 * @param config The runtime config in use
	 * @param msgData Message meta data for the MIME
	 * @throws MessagingException
	 */
	void updateEmailAddresses(
			NotificationHistoryIssueTabBean historyBean,
			Message message,
			EMHMailAndUserUtils mailUtils,
			IJEMHRuntimeConfig config,
			IJEMHMessageMetaData msgData) throws MessagingException;

	/**
	 * 
	 * @param historyBean the notification history bean whose project settings are checked
	 *
	 * @return true if enabled else false
	 */

	boolean isNotificationHistoryEnabledForProject(
			NotificationHistoryIssueTabBean historyBean);

	/**
	 * Persists the bean. As the updateEmailAddresses note says, the issue id must be set on the
	 * bean first, or the history cannot be tied to an issue.
	 */
	void saveNotificationHistoryEntity(NotificationHistoryIssueTabBean auditEntity);

	/**
	 * Builds the bean from an issue, a MIME message and an audit entity; the next overload builds
	 * it from an issue event and a transport type.
	 */
	NotificationHistoryIssueTabBean createNotificationHistoryBean(
			final Issue issue,
			Message message,
			JEMHAuditEventEntity auditEntity,
			JEMHNotificationHistoryEntity.NotificationDirection direction);

	/**
	 * Both overloads take a direction; only this one also takes the transport type.
	 */
	public NotificationHistoryIssueTabBean createNotificationHistoryBean(
			final IssueEvent event,
			JEMHNotificationHistoryEntity.NotificationDirection direction,
			JEMHNotificationHistoryEntity.TransportType transportType);

}
