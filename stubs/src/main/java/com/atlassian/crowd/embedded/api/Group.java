/* Host stand-in (stubs/): the user directory (Crowd)'s Group; only the members this plug-in calls. */
package com.atlassian.crowd.embedded.api;

public interface Group
{

	String getName();
}
