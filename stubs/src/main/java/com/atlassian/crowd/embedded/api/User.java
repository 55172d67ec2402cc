/* Host stand-in (stubs/): the user directory (Crowd)'s User; only the members this plug-in calls. */
package com.atlassian.crowd.embedded.api;

public interface User
{
	String getName();
}
