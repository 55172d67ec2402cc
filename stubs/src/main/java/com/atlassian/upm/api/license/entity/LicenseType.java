/* Host stand-in (stubs/): the plugin manager (UPM)'s LicenseType; only the members this plug-in calls. */
package com.atlassian.upm.api.license.entity;

public enum LicenseType
{
	COMMERCIAL
}
