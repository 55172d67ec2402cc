/* Host stand-in (stubs/): the service management app's CustomerContextService; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.customer;

public interface CustomerContextService
{
	<T> T runInCustomerContext(NoExceptionsCallable<T> callable);

	void runInCustomerContext(Runnable runnable);

	boolean isInCustomerContext();

	<T> T runOutOfCustomerContext(NoExceptionsCallable<T> callable);
}
