/* Host stand-in (stubs/): the service management app's NoExceptionsCallable; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.customer;

public interface NoExceptionsCallable<T>
{
	T call();
}
