/* Host stand-in (stubs/): the service management app's ServiceDeskServiceException; only the members this plug-in calls. */
package com.atlassian.servicedesk.api;

public class ServiceDeskServiceException extends RuntimeException
{
}
