/* Host stand-in (stubs/): the service management app's CustomerRequest; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.request;

public interface CustomerRequest
{
}
