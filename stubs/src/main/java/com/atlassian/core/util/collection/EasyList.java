/* Host stand-in (stubs/): the Atlassian platform's EasyList; only the members this plug-in calls. */
package com.atlassian.core.util.collection;

public class EasyList
{
}
