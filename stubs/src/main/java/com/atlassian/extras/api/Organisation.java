/* Host stand-in (stubs/): the host's licence library (extras) Organisation; only the members this plug-in calls. */
package com.atlassian.extras.api;

public interface Organisation
{
	String getName();
}
