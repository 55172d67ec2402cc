/*
 * Keeps notification source audit records in line with issue changes: when an issue is moved its
 * records get the new issue and project key, and when it is deleted its records are removed. Every
 * other event type is ignored, as are null events and events without an issue. No send-mail check
 * is made here, so these updates happen whether or not the event sends mail. The bean registers
 * with the event publisher after construction and unregisters on destroy.
 */
package com.rentavan.jira.emh.service.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.service.IJEMHNotificationSourceAuditingService;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationSourceAuditEntity;

import java.util.List;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotificationSourceEventListener implements InitializingBean, DisposableBean
{
	private final EventPublisher fEventPublisher;
	private final IJEMHNotificationSourceAuditingService fNotificationSourceAuditingService;

	@Autowired
	public NotificationSourceEventListener(@ComponentImport EventPublisher eventPublisher,
                                           IJEMHNotificationSourceAuditingService notificationSourceAuditingService
                                          )
	{
		fEventPublisher = eventPublisher;
		fNotificationSourceAuditingService = notificationSourceAuditingService;
	}

	@Override
	public void destroy()
	{
		fEventPublisher.unregister( this );
	}

	@Override
	public void afterPropertiesSet()
	{
		fEventPublisher.register( this );
	}

	@EventListener
	public void onIssueEvent( IssueEvent event )
	{
		// Keep notification source records in step with moved and deleted issues
		if (event != null)
		{
			final Issue issue = event.getIssue();
			if (issue != null)
			{
				// Event type ids are boxed Longs, so equals compares the values, where == would
				// compare object references.
				if( event.getEventTypeId().equals( EventType.ISSUE_MOVED_ID ) )
				{
					updateNotificationSourceEntitiesWithNewIssueKey( issue );
				}
				else if (event.getEventTypeId().equals(EventType.ISSUE_DELETED_ID))
				{
					// Remove the notification source records of the deleted issue
					fNotificationSourceAuditingService.deleteNotificationSourceAuditEntitiesForIssue(issue);
				}
			}
		}
	}


	/**
	 * Records are looked up by issue id, which a move keeps, so records still holding the old key
	 * are found and rewritten with the key the moved issue now has.
	 */
	private void updateNotificationSourceEntitiesWithNewIssueKey( Issue issue )
	{
		if( issue != null )
		{
			// Update the issue and project key in notification sources associated
			// with the issue as it was moved
			List<JEMHNotificationSourceAuditEntity> entitiesForIssue = fNotificationSourceAuditingService.getNotificationSourceAuditEntitiesForIssueId( issue.getId() );
			// A null list is treated like an empty one and nothing is saved.
			if( entitiesForIssue != null )
			{
				for( JEMHNotificationSourceAuditEntity entity : entitiesForIssue )
				{
					entity.setIssueKey( issue.getKey() );
                    Project project = issue.getProjectObject();
                    // Without a project the record keeps its old project key while its issue key
                    // is still changed.
                    if( project != null )
                    {
                        entity.setProjectKey( project.getKey() );
                    }
                    // Each entity is saved on its own, so an exception part way through leaves
                    // earlier records updated and later ones untouched.
                    entity.save();
				}
			}
		}
	}
}
