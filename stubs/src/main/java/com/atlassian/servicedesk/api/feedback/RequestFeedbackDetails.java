/* Host stand-in (stubs/): the service management app's RequestFeedbackDetails; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.feedback;

public interface RequestFeedbackDetails
{
}
