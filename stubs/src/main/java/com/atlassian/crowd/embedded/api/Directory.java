/* Host stand-in (stubs/): the user directory (Crowd)'s Directory; only the members this plug-in calls. */
package com.atlassian.crowd.embedded.api;

public interface Directory
{
	Long getId();

	String getName();
}
