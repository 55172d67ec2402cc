/* Host stand-in (stubs/): the shared access layer (SAL)'s LifecycleAware; only the members this plug-in calls. */
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware
{
	void onStart();

	/** A no-op unless overridden: implementers written before stop hooks existed have none. */
	default void onStop()
	{
	}
}
