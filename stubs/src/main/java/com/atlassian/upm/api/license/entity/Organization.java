/* Host stand-in (stubs/): the plugin manager (UPM)'s Organization; only the members this plug-in calls. */
package com.atlassian.upm.api.license.entity;

public interface Organization
{
	String getName();
}
