/* Host stand-in (stubs/): the Atlassian platform's AtlassianCoreException; only the members this plug-in calls. */
package com.atlassian.core;

public class AtlassianCoreException extends Exception
{
}
