/* Host stand-in (stubs/): the plugin manager (UPM)'s LicenseError; only the members this plug-in calls. */
package com.atlassian.upm.api.license.entity;

public enum LicenseError
{
	EXPIRED
}
