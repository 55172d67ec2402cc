/* Host stand-in (stubs/): the service management app's CustomerNotificationSubscriptionService; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.notification;

import java.net.URI;
import com.atlassian.jira.issue.Issue;
import com.atlassian.servicedesk.api.user.CheckedUser;

public interface CustomerNotificationSubscriptionService
{
	URI getUnsubscribeCustomerNotificationUri(CheckedUser user, Issue issue);

	boolean isSubscribedCustomerNotifications(CheckedUser user, Issue issue);
}
