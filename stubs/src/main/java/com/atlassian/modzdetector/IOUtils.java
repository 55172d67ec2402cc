/* Host stand-in (stubs/): the Atlassian platform's IOUtils; only the members this plug-in calls. */
package com.atlassian.modzdetector;

public class IOUtils
{
}
