/* Host stand-in (stubs/): the Atlassian platform's LicenseType; only the members this plug-in calls. */
package com.atlassian.license;

public interface LicenseType
{
}
