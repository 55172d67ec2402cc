/* Host stand-in (stubs/): the scheduler's SchedulerServiceException; only the members this plug-in calls. */
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception
{
}
